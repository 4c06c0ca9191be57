/*
 * Screen that lists the speakers of the congress chosen earlier, whose id it reads from shared
 * preferences. onCreate shows a progress bar and calls executeRequest, which posts to the server
 * with Basic credentials. On failure, executeRequest calls itself again after a one-second delay
 * until the retry limit is reached. A JSON array that arrives goes to processOradores, which adds
 * one tappable row per speaker; a tap opens that speaker's CV through an external document viewer
 * with a view intent.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Oradores extends Activity {
    Ctx ctx;
    String TAG = "oradores";
    ProgressBar mainProgressBar;
    LinearLayout oradoresLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oradores);
        ctx = new Ctx(this);
        mainProgressBar = findViewById(R.id.mainProgressBar);
        oradoresLayout = findViewById(R.id.oradoresLayout);
        // A missing id leaves the path as just "/get_oradores/".
        String congreso_id = ctx.preferences.getString("congreso_id","");
        // The first attempt carries retryCount 0. The progress bar then stays visible until a
        // reply is processed or the last retry fails.
        executeRequest("/get_oradores/" + congreso_id,0);
        mainProgressBar.setVisibility(View.VISIBLE);
    }

    public void goBack(View view){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void executeRequest(final String queryString, final int retryCount){
        // Stopped once its request is answered.
        final RequestQueue queue = Volley.newRequestQueue(this);
        // queryString is appended to the server base, so a congreso_id of 7 gives the base
        // followed by "/get_oradores/7".
        String serverUrl = Ctx.getServerUrl() + queryString;
        // POST with no body. The reply must be a JSON array; one that does not parse is delivered
        // to the error listener instead.
        JsonArrayRequest myRequest = new JsonArrayRequest(Request.Method.POST, serverUrl,null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray responseJsonArray) {
                queue.stop();
                // An empty array still reaches processOradores, which then adds no rows, so the
                // dialog is the only feedback.
                if (responseJsonArray.length() == 0){
                    ctx.displayDialog("Oradores", "Aún no hay datos cargados");
                }
                processOradores(responseJsonArray);
                mainProgressBar.setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                queue.stop();
                Log.d(TAG, "Error: " + error.getMessage());
                // retryCount starts at 0 and rises by one per failure, so with a limit of n the
                // request is sent at most n+1 times. The timer below serves only as a one-second
                // delay: onTick does nothing, and onFinish starts the next attempt on a fresh
                // queue.
                if(retryCount < ctx.MAX_RETRY_COUNT){
                    (new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            executeRequest(queryString, retryCount+1);
                        }
                    }).start();

                }else{
                    ctx.displayDialog("Error", "Verificar conexion a Internet");
                    mainProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Basic auth built from string resources. NO_WRAP keeps the encoded value free of
                // line breaks, which a header value cannot contain.
                String credentials = getString(R.string.company_user) + ":" + getString(R.string.company_password);
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(),Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                Log.d("headerd", headers.keySet().toString());
                return headers;
            }
        };
        // Each attempt also has Volley's own timeout and default retries before the error listener
        // runs.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myRequest);
    }

    public void processOradores(JSONArray oradoresJsonArray){
        // A JSONException on one entry, such as a missing "genero", skips only that speaker's row.
        for (int i=0;i<oradoresJsonArray.length();i++){
            try {
                final JSONObject oradorJson = oradoresJsonArray.getJSONObject(i);
                // The row is inflated with attachToRoot false and added below, so rows appear in
                // array order.
                View child = getLayoutInflater().inflate(R.layout.orador_linear_row, oradoresLayout, false);
                TextView nombreTextView = child.findViewById(R.id.nombreOradorTextView);
                nombreTextView.setText(oradorJson.getString("nombre"));
                // Any genero other than exactly "Masculino", including other letter case, gets the
                // female avatar.
                boolean esHombre = oradorJson.getString("genero").equals("Masculino");
                ImageView avatarImage = child.findViewById(R.id.avatarImageView);
                if(esHombre){
                    avatarImage.setImageResource(R.drawable.avatar_hombre);
                }else{
                    avatarImage.setImageResource(R.drawable.avatar_mujer);
                }
                oradoresLayout.addView(child);
                child.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          try {
                              // cv_path is read at tap time from the captured entry. The full CV
                              // URL is percent-encoded so it can travel as a single query
                              // parameter of the viewer.
                              String urlEncoded = URLEncoder.encode(Ctx.getServerUrl() + oradorJson.getString("cv_path"),"UTF-8");
                              urlEncoded = "http://docs.google.com/viewer?url=" + urlEncoded;
                              Uri uri = Uri.parse(urlEncoded);
                              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                              startActivity(intent);

                          } catch (JSONException e) {
                              e.printStackTrace();
                          } catch (UnsupportedEncodingException e) {
                              e.printStackTrace();
                          }
                      }
                  });
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
