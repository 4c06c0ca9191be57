/*
 * Tests the launcher screen. With a stored congress id it saves that congress's full data and
 * banners in the preferences, then opens the menu. Without one it opens the picker and saves
 * nothing. Inside the withServer(null, …) block it ends in the connection dialog and starts no
 * screen.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTest {

    @Test
    public void launcherLoadsTheStoredCongressAndOpensTheMenu() throws Exception {
        prefs().edit().putString("congreso_id", "1").commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The manifest's launcher intent must point at Splash, and the test starts Splash through
        // that intent.
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(Splash.class, launch).setup();

        next(MenuPrincipal.class);
        assertEquals("Asunción", new JSONObject(prefs().getString("congreso_complete_data", "")).getString("ciudad"));
        // Congress 1 has two banners, stored as a JSON array string.
        assertEquals(2, new JSONArray(prefs().getString("banners_complete_data", "")).length());
    }

    @Test
    public void withoutCongressOpensThePicker() {
        Robolectric.buildActivity(Splash.class).setup();
        next(SelectCongresoActivity.class);
        assertEquals("", prefs().getString("congreso_complete_data", ""));
    }

    @Test
    public void serverDownRetriesThenShowsTheConnectionDialog() throws Exception {
        withServer(null, () -> {
            // The start time is read before the activity is built, so the elapsed check covers
            // every retry.
            long start = SystemClock.uptimeMillis();
            Robolectric.buildActivity(Splash.class).setup();
            assertDialog("Error", "Verificar conexion a Internet");
            // Three more tries, a second apart, come before the dialog.
            assertTrue(SystemClock.uptimeMillis() - start >= 3000);
            // After the dialog, no further screen is started.
            assertNull(shadowOf(app()).getNextStartedActivity());
        });
    }
}
