/*
 * Fetches the congress list from the server by POST and shows it in a list. A tap stores the
 * picked congress in preferences and restarts the task at Splash. executeRequest builds a fresh
 * Volley queue for each attempt. On failure it calls itself again a second later, until its retry
 * count runs out. A success hands the JSON array to processCongresos, which builds the list items
 * and the click handler. The progress bar shows while a request is pending and hides once a list
 * is set or the last retry fails.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.IntentCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the congresses; a pick stores it and restarts the app at Splash, which loads its data.
 */
public class SelectCongresoActivity extends Activity {
    Ctx ctx;
    String TAG = "selectcongreso";
    ProgressBar mainProgressBar;
    ListView congresosListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_congreso);
        ctx = new Ctx(this);
        mainProgressBar = findViewById(R.id.mainProgressBar);
        congresosListView = findViewById(R.id.congresosListView);
        // The bar is made visible after queueing, but the answer is delivered later on the main
        // thread, so the callbacks still hide it.
        executeRequest("/get_congresos", 0);
        mainProgressBar.setVisibility(View.VISIBLE);
    }

    public void executeRequest(final String queryString, final int retryCount) {
        // Stopped once its request is answered.
        final RequestQueue queue = Volley.newRequestQueue(this);
        JsonArrayRequest myRequest = new JsonArrayRequest(Request.Method.POST, Ctx.getServerUrl() + queryString, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray responseJsonArray) {
                        queue.stop();
                        // An empty array shows the dialog but still goes through processCongresos,
                        // which sets an empty list, and then the bar is hidden.
                        if (responseJsonArray.length() == 0) {
                            ctx.displayDialog("Congresos", "Aún no hay datos cargados");
                        }
                        processCongresos(responseJsonArray);
                        mainProgressBar.setVisibility(View.INVISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d(TAG, "Error: " + error.getMessage());
                // retryCount starts at 0, so failures at 0, 1 and 2 each schedule another attempt,
                // and the failure at 3 shows the error: four attempts in all.
                if (retryCount < ctx.MAX_RETRY_COUNT) {
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            executeRequest(queryString, retryCount + 1);
                        }
                    }.start();
                } else {
                    ctx.displayDialog("Error", "Verificar conexion a Internet");
                    mainProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Each attempt waits up to 30 seconds per try, and Volley's own default retries and
        // backoff run before this error listener is reached.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(myRequest);
    }

    public void processCongresos(JSONArray congresosJsonArray) {
        final ArrayList<ListItem> congresosArray = new ArrayList<>();
        final ArrayList<String> logos = new ArrayList<>();
        try {
            // A JSONException ends the loop early, and the adapter is still set with whatever was
            // added before it.
            for (int i = 0; i < congresosJsonArray.length(); i++) {
                JSONObject congresoJson = congresosJsonArray.getJSONObject(i);
                ListItem listItem = new ListItem();
                listItem.setId(congresoJson.getString("id"));
                listItem.setName(congresoJson.getString("name"));
                congresosArray.add(listItem);
                // logos is filled in step with congresosArray, so one list position picks both the
                // item and its logo path.
                logos.add(congresoJson.getString("logo"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        congresosListView.setAdapter(new MyAdapter(this, congresosArray));
        congresosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem listItem = congresosArray.get(position);
                SharedPreferences.Editor editor = ctx.preferences.edit();
                editor.putString("congreso_id", listItem.getId());
                editor.putString("congreso_name", listItem.getName());
                // Stored as a full URL: SelectDayActivity downloads it as is.
                editor.putString("congreso_logo", Ctx.getServerUrl() + logos.get(position));
                // commit writes synchronously, so the values are stored before the restarted
                // Splash reads them.
                editor.commit();
                // Splash loads the picked congress and opens the main menu.
                startActivity(IntentCompat.makeRestartActivityTask(new ComponentName(SelectCongresoActivity.this, Splash.class)));
            }
        });
    }
}
