/*
 * Shows a closing screen that goes on to MenuPrincipal after ten seconds, or sooner on a tap on
 * the layout or through goToMain. Each early path and onDestroy remove the pending runnable, so
 * the menu opens only once.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

public class FinnishActivity extends Activity {
    Handler splashHandler;
    Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finnish);
        splashHandler = new Handler();
        splashRunnable = new Runnable(){

            @Override
            public void run() {
                Intent mainIntent = new Intent(FinnishActivity.this,
                        MenuPrincipal.class);
                // CLEAR_TOP removes the activities above MenuPrincipal when it is already on the
                // back stack, instead of stacking a new copy on top.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                FinnishActivity.this.startActivity(mainIntent);
                FinnishActivity.this.finish();
            }

        };

        // The delay is in milliseconds, so 10000 is ten seconds.
        splashHandler.postDelayed(splashRunnable,
                10000);

        RelativeLayout finnishLayout = findViewById(R.id.finnishLayout);
        finnishLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                splashHandler.removeCallbacks(splashRunnable);
                Intent mainIntent = new Intent(FinnishActivity.this,
                        MenuPrincipal.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                FinnishActivity.this.startActivity(mainIntent);
                FinnishActivity.this.finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left by back before the ten seconds: the delayed jump must not open the menu later.
        splashHandler.removeCallbacks(splashRunnable);
    }

    public void goToMain(View view){
        splashHandler.removeCallbacks(splashRunnable);
        Intent mainIntent = new Intent(FinnishActivity.this,
                MenuPrincipal.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        FinnishActivity.this.startActivity(mainIntent);
        FinnishActivity.this.finish();
    }
}
