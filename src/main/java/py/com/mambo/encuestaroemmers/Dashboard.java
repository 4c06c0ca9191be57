/*
 * Fills the congress dashboard from the congress JSON stored in preferences: its logo, its
 * description, a current weather panel and a map marker at its coordinates. All of this sits in
 * one try block for JSONException. A missing stored value or a missing key such as "texto" or
 * "description" stops every step after it. The weather and the map load asynchronously and both
 * use the same resolved coordinates. gotWeatherInfo fills the same weather views from a different
 * weather source.
 */
package py.com.mambo.encuestaroemmers;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.encuestaroemmers.openweathermaplib.implementation.OpenWeatherMapHelper;
import py.com.mambo.encuestaroemmers.openweathermaplib.implementation.callback.CurrentWeatherCallback;
import py.com.mambo.encuestaroemmers.openweathermaplib.model.currentweather.CurrentWeather;

import zh.wang.android.yweathergetter4a.WeatherInfo;
import zh.wang.android.yweathergetter4a.YahooWeather;

public class Dashboard extends FragmentActivity {

    Ctx ctx;
    YahooWeather mYahooWeather = YahooWeather.getInstance();
    JSONObject congresoJson;
    TextView descripcionClima;
    TextView vientoClima;
    ImageView climaImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        ctx = new Ctx(this);

        try {
            // The "" default makes the JSONObject constructor throw, so with no stored data
            // nothing below runs.
            congresoJson = new JSONObject(ctx.preferences.getString("congreso_complete_data", ""));
            ImageView logoDashboard = findViewById(R.id.logo_dashboard);
            Picasso.with(this).load(ctx.serverURL+congresoJson.get("logo_dashboard")).into(logoDashboard);

            TextView descripcionTextView = findViewById(R.id.descripcionCongreso);
            String descripcionCongreso = congresoJson.getString("texto");
            // An empty "texto" falls back to the congress name.
            if(descripcionCongreso.length() == 0)
                descripcionCongreso = congresoJson.getString("name");
            descripcionTextView.setText(descripcionCongreso);

            descripcionClima = findViewById(R.id.clima_descripcion);
            vientoClima = findViewById(R.id.clima_viento);
            climaImageView = findViewById(R.id.climaImageView);


            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            String latitudString = congresoJson.getString("latitud");
            String longitudString = congresoJson.getString("longitud");
            Double latitude = 0.0;
            Double longitude = 0.0;

            // Empty coordinate strings get fixed fallback values, and the catch below uses the
            // same values when either string does not parse as a number.
            if(latitudString.length() == 0)
                latitudString = "-25.3149389";
            if(longitudString.length() == 0)
                longitudString = "-57.5880602";

            try {
                latitude = Double.parseDouble(latitudString);
                longitude = Double.parseDouble(longitudString);
            }catch (Exception e){
                e.printStackTrace();
                latitudString = "-25.3149389";
                longitudString = "-57.5880602";
                latitude = Double.parseDouble(latitudString);
                longitude = Double.parseDouble(longitudString);
            }

            String descripcion = congresoJson.getString("description");

            try {
                // The weather panel's second line shows the city name.
                vientoClima.setText(congresoJson.getString("ciudad"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            OpenWeatherMapHelper helper = new OpenWeatherMapHelper(getString(R.string.OPEN_WEATHER_MAP_API_KEY));
            helper.setUnits("metric");
            helper.setLang("es");
            helper.getCurrentWeatherByGeoCoordinates(latitude, longitude, new CurrentWeatherCallback() {
                @Override
                public void onSuccess(CurrentWeather currentWeather) {
                    Double tempMin = currentWeather.getMain().getTempMin();
                    if(tempMin == currentWeather.getMain().getTemp())
                        tempMin = tempMin - 6;
                    Double tempMax = currentWeather.getMain().getTempMax();
                    if(tempMax == currentWeather.getMain().getTemp())
                        tempMax = tempMax + 6;
                    // Shows the current temperature in bold, then "min˚ / max˚" on the next line.
                    String temperatureString = "<b style='font-size: large;'>"+currentWeather.getMain().getTemp()+"˚</b><br>"+tempMin+"˚ / "+tempMax+"˚";
                    descripcionClima.setText(Html.fromHtml(temperatureString));
                    // The icon code from the first weather entry fills in the service's image URL,
                    // and Picasso loads that image into the panel.
                    Picasso.with(Dashboard.this).load("http://openweathermap.org/img/wn/"+currentWeather.getWeather().get(0).getIcon()+"@2x.png").into(climaImageView);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Toast.makeText(Dashboard.this, "Datos del clima no disponibles", Toast.LENGTH_LONG).show();
                }
            });

            // The anonymous callback can only capture effectively final locals, and latitude and
            // longitude are reassigned above, so final copies are made.
            Double finalLatitude = latitude;
            Double finalLongitude = longitude;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    Log.d("mpapa", "mapa cargado");
                    LatLng congresoCoordinates = new LatLng(finalLatitude, finalLongitude);


                    // Only the user's own location needs a location permission; the congress shows
                    // without one.
                    if (ActivityCompat.checkSelfPermission(Dashboard.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Dashboard.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }
                    // Zoom in on the congress location.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(congresoCoordinates, 12f));

                    // The marker's snippet is the stored "description" text.
                    googleMap.addMarker(new MarkerOptions().title("Congreso").snippet(descripcion).position(congresoCoordinates));
                    Log.d("marker", "marker cargado");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void goBack(View view )
    {
        this.finish();
    }
    public void gotWeatherInfo(WeatherInfo weatherInfo,
                               YahooWeather.ErrorType errorType) {
        if(weatherInfo != null) {
            // Temperatures come from the first forecast entry, and the line shows the high before
            // the low.
            String maxima = ""+weatherInfo.getForecastInfo1().getForecastTempHigh();
            String minima = ""+weatherInfo.getForecastInfo1().getForecastTempLow();
            String temperatureString = "<b style='font-size: large;'>"+weatherInfo.getCurrentTemp()+"</b><br>"+maxima+"˚ / "+minima+"˚";
            descripcionClima.setText(Html.fromHtml(temperatureString));
            try {
                vientoClima.setText(congresoJson.getString("ciudad"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String weatherImageCode = "weather_icon_";
            int weatherCode = weatherInfo.getCurrentCode();
            String selectedCode = "";
            // Weather codes choose a drawable suffix: 0 to 13 give 22, 26 to 30 give 27, 37 to 47
            // give 26, and any other code gives 32. For example, code 28 selects
            // "weather_icon_27".
            if(0 <= weatherCode && weatherCode <= 13)
                selectedCode = "22";
            if(26 <= weatherCode && weatherCode <= 30)
                selectedCode = "27";
            if(37 <= weatherCode && weatherCode <= 47)
                selectedCode = "26";
            if(selectedCode.isEmpty())
                selectedCode = "32";
            weatherImageCode = weatherImageCode+selectedCode;
            // The drawable is looked up by name at runtime, so a renamed icon resource is not
            // caught at build time.
            int id = getResources().getIdentifier(weatherImageCode, "drawable", getPackageName());
            climaImageView.setImageResource(id);
        }
    }
}
