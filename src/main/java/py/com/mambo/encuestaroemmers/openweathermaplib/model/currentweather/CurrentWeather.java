/*
 * Parses the JSON answer of the current-weather call into its main temperatures and its list of
 * weather conditions. The constructor throws JSONException when "main", "weather" or any field
 * read below is missing or of the wrong kind. The helper turns that exception into a failure
 * callback.
 */
package py.com.mambo.encuestaroemmers.openweathermaplib.model.currentweather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current weather of one place, as OpenWeatherMap's /weather answer gives it.
 */
public class CurrentWeather {
    private final Main main;
    private final List<Weather> weather = new ArrayList<>();

    public CurrentWeather(JSONObject json) throws JSONException {
        main = new Main(json.getJSONObject("main"));
        JSONArray weatherArray = json.getJSONArray("weather");
        // Conditions keep the array's order, and an empty array gives an empty list.
        for (int i = 0; i < weatherArray.length(); i++) {
            weather.add(new Weather(weatherArray.getJSONObject(i)));
        }
    }

    public Main getMain() {
        return main;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    /** Temperatures in the units the request asked for. */
    public static class Main {
        private final double temp;
        private final double tempMin;
        private final double tempMax;

        Main(JSONObject json) throws JSONException {
            // getDouble throws on a missing key, so temp, temp_min and temp_max are all required.
            temp = json.getDouble("temp");
            tempMin = json.getDouble("temp_min");
            tempMax = json.getDouble("temp_max");
        }

        public double getTemp() {
            return temp;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMax() {
            return tempMax;
        }
    }

    /** One weather condition and its icon code. */
    public static class Weather {
        private final String icon;

        Weather(JSONObject json) throws JSONException {
            // Only the icon code is kept from each condition.
            icon = json.getString("icon");
        }

        public String getIcon() {
            return icon;
        }
    }
}
