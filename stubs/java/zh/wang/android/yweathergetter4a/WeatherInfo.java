/*
 * Stand-in for yweathergetter4a, a client of a retired Yahoo weather service: plain holders of
 * the values the app reads.
 */
package zh.wang.android.yweathergetter4a;

public class WeatherInfo {
    public int currentTemp;
    public int currentCode;
    public final ForecastInfo forecastInfo1 = new ForecastInfo();

    public int getCurrentTemp() {
        return currentTemp;
    }

    public int getCurrentCode() {
        return currentCode;
    }

    public ForecastInfo getForecastInfo1() {
        return forecastInfo1;
    }

    public static class ForecastInfo {
        public int forecastTempHigh;
        public int forecastTempLow;

        public int getForecastTempHigh() {
            return forecastTempHigh;
        }

        public int getForecastTempLow() {
            return forecastTempLow;
        }
    }
}
