/*
 * Drives the main menu through AppTest's helpers. One test taps each labelled button and checks
 * which screen starts. The other counts the permissions the menu requests when it starts.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuPrincipalTest extends AppTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MenuPrincipal menu = menu("1");
        // Labels map to screens by their text, not by the class names: "Congreso" opens Dashboard,
        // "Congresos" opens the congress picker and "Encuesta" opens the talk list.
        open(menu, "Congreso", Dashboard.class);
        open(menu, "Oradores", Oradores.class);
        open(menu, "Agenda", Agenda.class);
        open(menu, "Fotos", Fotos.class);
        open(menu, "Congresos", SelectCongresoActivity.class);
        open(menu, "Encuesta", SelectCharlaActivity.class);
    }

    @Test
    public void asksOnlyForThePermissionsNotYetGranted() {
        MenuPrincipal menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // Nothing is granted yet, so all six permissions are asked for in one request.
        assertEquals(6, shadowOf(menu).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        menu = Robolectric.buildActivity(MenuPrincipal.class).setup().get();
        // Once the same six are granted, a fresh menu makes no request at all.
        assertNull(shadowOf(menu).getLastRequestedPermission());
    }
}
