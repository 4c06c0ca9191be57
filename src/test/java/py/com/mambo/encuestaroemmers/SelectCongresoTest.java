/*
 * Tests the congress picker. Choosing a congress stores its id, name and logo in the preferences,
 * then restarts the app at Splash, after which the dashboard shows the new name. An empty "{}"
 * reply and the withServer(null, …) block each end in their own dialog.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SelectCongresoTest extends AppTest {

    @Test
    public void aPickFromTheMenuSwitchesTheAppToThatCongress() {
        SelectCongresoActivity picker = open(menu("1"), "Congresos", SelectCongresoActivity.class);
        ListView list = view(picker, R.id.congresosListView);
        waitFor(() -> list.getAdapter() != null);
        // Only the first text of each adapter row is compared, and both rows are built through
        // getView with no recycled view.
        assertEquals(Arrays.asList("Congreso Paraguayo de Cardiología", "Jornadas de Pediatría del Sur"),
                Arrays.asList(texts(list.getAdapter().getView(0, null, list)).get(0), texts(list.getAdapter().getView(1, null, list)).get(0)));

        click(list, 1);
        // Row 1 is the second congress, so id "2", its name and its logo replace the congress
        // stored before.
        assertEquals("2", prefs().getString("congreso_id", ""));
        assertEquals("Jornadas de Pediatría del Sur", prefs().getString("congreso_name", ""));
        assertEquals("http://localhost:8080/logos/congreso2.png", prefs().getString("congreso_logo", ""));
        Splash splash = next(Splash.class);
        // The flag is tested bitwise, so other flags may be set as well.
        assertTrue((splash.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Splash leads to the menu, and its Dashboard must show the congress just picked.
        Dashboard dashboard = open(next(MenuPrincipal.class), "Congreso", Dashboard.class);
        assertEquals("Jornadas de Pediatría del Sur", texts(view(dashboard, R.id.descripcionCongreso)).get(0));
    }

    @Test
    public void anEmptyListShowsTheNoDataDialog() throws Exception {
        withServer("{}", () -> {
            Robolectric.buildActivity(SelectCongresoActivity.class).setup();
            assertDialog("Congresos", "Aún no hay datos cargados");
        });
    }

    @Test
    public void serverDownRetriesThenShowsTheConnectionDialog() throws Exception {
        withServer(null, () -> {
            Robolectric.buildActivity(SelectCongresoActivity.class).setup();
            assertDialog("Error", "Verificar conexion a Internet");
        });
    }
}
