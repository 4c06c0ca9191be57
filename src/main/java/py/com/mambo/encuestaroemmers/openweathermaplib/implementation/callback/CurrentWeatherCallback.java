package py.com.mambo.encuestaroemmers.openweathermaplib.implementation.callback;

import py.com.mambo.encuestaroemmers.openweathermaplib.model.currentweather.CurrentWeather;

/**
 * Receives the current weather, or the reason it could not be had, on the main thread.
 */
public interface CurrentWeatherCallback {
    /**
     * Exactly one of the two is called for each request.
     */
    void onSuccess(CurrentWeather currentWeather);

    /**
     * Gets the network, status or parsing exception as thrown.
     */
    void onFailure(Throwable throwable);
}
