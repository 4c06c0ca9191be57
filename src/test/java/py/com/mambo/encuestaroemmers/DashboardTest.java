/*
 * Robolectric tests of the Dashboard screen, reached through Splash and the main menu. They cover
 * the congress description, the weather text and the logo, and the map's camera, marker and
 * my-location layer. They also cover the fallbacks for empty text and coordinates, a failing
 * weather service and the mapping of weather codes to icons. Location permission is granted per
 * test before the screen opens.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import zh.wang.android.yweathergetter4a.WeatherInfo;

public class DashboardTest extends AppTest {

    /**
     * Returns the GoogleMap once the fragment hands it over. The one-element array lets the
     * callback lambda store the map, and waitFor runs the looper until it has.
     */
    static GoogleMap map(Dashboard dashboard) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) dashboard.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void showsTheCongressItsWeatherAndItsPlaceOnTheMap() {
        // Fine location is granted before opening, so the my-location layer is expected to be on.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Dashboard dashboard = open(menu("1"), "Congreso", Dashboard.class);
        assertEquals("Jornadas de actualización en cardiología clínica", texts(view(dashboard, R.id.descripcionCongreso)).get(0));
        assertEquals("Asunción", texts(view(dashboard, R.id.clima_viento)).get(0));
        TextView weather = view(dashboard, R.id.clima_descripcion);
        waitFor(() -> weather.getText().length() > 0);
        // The shipped record's minimum equals its temperature, so the minimum shown is 6 lower.
        assertEquals("25.0˚\n19.0˚ / 30.0˚", weather.getText().toString());
        ImageView logo = view(dashboard, R.id.logo_dashboard);
        // Waits for the logo to finish loading, which the test recognizes by a drawable 200 px
        // wide.
        waitFor(() -> logo.getDrawable() != null && logo.getDrawable().getIntrinsicWidth() == 200);

        GoogleMap map = map(dashboard);
        assertTrue(map.isMyLocationEnabled());
        // The camera must centre on the congress's own coordinates at zoom 12, within 1e-9
        // degrees.
        assertEquals(-25.282, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-57.563, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(12f, map.getCameraPosition().zoom, 0);
        MarkerOptions marker = map.getMarkers().get(0);
        assertEquals("Congreso", marker.getTitle());
        assertEquals("Centro de Convenciones Mariscal López", marker.getSnippet());
    }

    @Test
    public void emptyTextAndCoordinatesFallBackToTheNameAndTheDefaultPlace() {
        // Only coarse location is granted here. The test checks the text and the camera, not the
        // my-location layer.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Dashboard dashboard = open(menu("2"), "Congreso", Dashboard.class);
        assertEquals("Jornadas de Pediatría del Sur", texts(view(dashboard, R.id.descripcionCongreso)).get(0));
        GoogleMap map = map(dashboard);
        // With empty coordinates, the camera is expected at this default place.
        assertEquals(-25.3149389, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-57.5880602, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void withoutLocationPermissionTheMapStillShowsTheCongress() {
        // With no permission granted, my location stays off, yet the camera and marker are still
        // set.
        GoogleMap map = map(open(menu("1"), "Congreso", Dashboard.class));
        assertFalse(map.isMyLocationEnabled());
        assertEquals(-25.282, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Congreso", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void weatherFailureShowsAToast() {
        String weatherUrl = System.getProperty("openweathermap.url");
        // Points the weather base URL at port 1 on localhost, so the request is expected to fail
        // and raise the toast.
        System.setProperty("openweathermap.url", "http://localhost:1");
        try {
            open(menu("1"), "Congreso", Dashboard.class);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Datos del clima no disponibles", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("openweathermap.url", weatherUrl);
        }
    }

    @Test
    public void yahooWeatherCodesPickTheirIcons() {
        Dashboard dashboard = open(menu("1"), "Congreso", Dashboard.class);
        // Pairs of weather code and expected icon: 0 and 13 give icon 22, 26 and 30 give 27, 37
        // and 47 give 26, and 20 and 3200 give 32.
        int[][] codeToIcon = {{0, R.drawable.weather_icon_22}, {13, R.drawable.weather_icon_22}, {26, R.drawable.weather_icon_27},
                {30, R.drawable.weather_icon_27}, {37, R.drawable.weather_icon_26}, {47, R.drawable.weather_icon_26},
                {20, R.drawable.weather_icon_32}, {3200, R.drawable.weather_icon_32}};
        for (int[] pair : codeToIcon) {
            WeatherInfo info = new WeatherInfo();
            info.currentCode = pair[0];
            info.currentTemp = 21;
            info.forecastInfo1.forecastTempHigh = 28;
            info.forecastInfo1.forecastTempLow = 17;
            // Each WeatherInfo goes straight into the screen's callback without the network, and
            // the icon is checked after each call.
            dashboard.gotWeatherInfo(info, null);
            ImageView icon = view(dashboard, R.id.climaImageView);
            assertEquals("code " + pair[0], pair[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Only the last call's text is checked: the current temperature with no degree sign, then
        // high over low.
        assertEquals("21\n28˚ / 17˚", texts(view(dashboard, R.id.clima_descripcion)).get(0));
    }
}
