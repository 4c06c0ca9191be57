package py.com.mambo.encuestaroemmers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric against the stub server that is already running: launches the
 * manifest's launcher activity, follows the screens that open by themselves and prints each one's
 * class and texts. Not named like a test, so the suite does not run it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the manifest's launcher intent; each intent a screen starts becomes the next
        // one to build.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // The intent is handed over so the built activity sees its extras and flags.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Cleared so that the walk stops unless a screen starts another one within the wait.
            intent = null;
            // Up to 60 rounds of 100 ms looper time and 50 ms real sleep: about 6 s looper, 3 s
            // wall time per screen.
            for (int i = 0; i < 60 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                Intent started = shadowOf(app).getNextStartedActivity();
                // An intent without a component, such as a VIEW of a URL, cannot be built, so it
                // is ignored.
                intent = started != null && started.getComponent() != null ? started : null;
            }
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + AppTest.texts(activity.getWindow().getDecorView()));
            // Only the latest dialog is printed, and only while it is still showing.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
        }
    }
}
