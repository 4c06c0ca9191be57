/*
 * Stand-in for yweathergetter4a, a client of a retired Yahoo weather service: plain holders of
 * the values the app reads.
 */
package zh.wang.android.yweathergetter4a;

public class YahooWeather {
    private static final YahooWeather instance = new YahooWeather();

    public enum ErrorType {
        ConnectionFailed, NoLocationFound, ParsingFailed
    }

    public static YahooWeather getInstance() {
        return instance;
    }
}
