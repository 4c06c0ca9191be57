/*
 * Main menu screen. On creation it asks at runtime for whichever of six network, location and
 * calendar permissions are not yet granted, and below Jelly Bean it also asks for log reading.
 * Each click handler opens one other screen on top of the menu.
 */
package py.com.mambo.encuestaroemmers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

public class MenuPrincipal extends Activity {
    /**
     * Request code for pedirPermiso. It goes up before each request, so the first missing
     * permission is asked under code 1, the next under 2, and so on while this activity lives.
     */
    int permisionCounter = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);

        // The batch request below is sent under request code 1.
        int PERMISSION_ALL = 1;
        String[] PERMISSIONS = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
        };

        // The batch is sent only when hasPermissions finds at least one of the six missing.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // READ_LOGS is asked for only on versions before Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (pedirPermiso(Manifest.permission.READ_LOGS, "Para reporte de errores")) {

            }
        }
    }

    /**
     * Each goTo handler starts its screen without finishing the menu, so Back returns here. The
     * View argument is the tapped view and is not read.
     */
    public void goToDashboard(View view){
        Intent mainIntent = new Intent(MenuPrincipal.this, Dashboard.class);
        MenuPrincipal.this.startActivity(mainIntent);
    }

    public void goToOradores(View view){
        Intent mainIntent = new Intent(MenuPrincipal.this, Oradores.class);
        MenuPrincipal.this.startActivity(mainIntent);
    }

    public void goToAgenda(View view){
        Intent mainIntent = new Intent(MenuPrincipal.this, Agenda.class);
        MenuPrincipal.this.startActivity(mainIntent);
    }

    public void goToFotos(View view){
        Intent mainIntent = new Intent(MenuPrincipal.this, Fotos.class);
        MenuPrincipal.this.startActivity(mainIntent);
    }

    public void goToCongresos(View view){
        Intent mainIntent = new Intent(MenuPrincipal.this, SelectCongresoActivity.class);
        MenuPrincipal.this.startActivity(mainIntent);
    }

    public  void goToCharlas(View view) {
        Intent mainIntent = new Intent(MenuPrincipal.this, SelectCharlaActivity.class);
        MenuPrincipal.this.startActivity(mainIntent);
    }

    /**
     * Returns true outright below Android M, and also when context or permissions is null.
     * Otherwise it returns false at the first permission not granted: location granted but
     * calendar not gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it shows the description
     * as a long toast, fires an asynchronous request and returns false, which means the user was
     * asked, not that the user refused.
     */
    public boolean pedirPermiso(String permision, String descripcion){
        boolean estaConcedido=true;
        if (ActivityCompat.checkSelfPermission(this, permision) != PackageManager.PERMISSION_GRANTED) {
            // Permission is missing: explain and request it.
            permisionCounter++;
            Toast.makeText(this, descripcion, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this,
                    new String[] {permision},
                    permisionCounter);
            estaConcedido=false;
        }
        return estaConcedido;
    }

}
