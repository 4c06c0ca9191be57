/*
 * Builds a current-weather URL from coordinates, units, language and key, fetches it on a new
 * thread and parses the body into a CurrentWeather. The result goes to the callback, posted on the
 * main looper. So does any exception raised on the way, whether from the connection, a status
 * other than 200 or the JSON. setUnits and setLang only affect requests made after they are
 * called.
 */
package py.com.mambo.encuestaroemmers.openweathermaplib.implementation;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import py.com.mambo.encuestaroemmers.openweathermaplib.implementation.callback.CurrentWeatherCallback;
import py.com.mambo.encuestaroemmers.openweathermaplib.model.currentweather.CurrentWeather;

/**
 * Asks OpenWeatherMap for the current weather. The base URL is the system property
 * "openweathermap.url", by default the real service.
 */
public class OpenWeatherMapHelper {
    private final String apiKey;
    /**
     * These defaults are sent when setUnits or setLang is not called.
     */
    private String units = "standard";
    private String lang = "en";

    public OpenWeatherMapHelper(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /** GETs /data/2.5/weather on a worker thread and calls back on the main thread. */
    public void getCurrentWeatherByGeoCoordinates(double latitude, double longitude, final CurrentWeatherCallback callback) {
        // Coordinates are appended in Java's double formatting: latitude -25.282 and longitude
        // -57.563 give lat=-25.282&lon=-57.563.
        final String url = System.getProperty("openweathermap.url", "https://api.openweathermap.org")
                + "/data/2.5/weather?lat=" + latitude + "&lon=" + longitude + "&units=" + units
                + "&lang=" + lang + "&appid=" + apiKey;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CurrentWeather currentWeather = new CurrentWeather(new JSONObject(get(url)));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(currentWeather);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 becomes an exception that carries the code, and the caller passes
            // it to onFailure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. The body is decoded as UTF-8
            // whatever the response declares.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs after a successful read or a failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
