/*
 * Stand-in for the Android support library's FragmentActivity (not served by a registry reachable
 * here): its fragment manager is the framework's.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * The framework manager, not the support FragmentManager type.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
