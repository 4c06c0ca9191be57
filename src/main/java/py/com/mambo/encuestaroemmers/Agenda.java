/*
 * Shows a congress's agenda one day at a time. onCreate starts an authenticated POST for the
 * congress id stored in preferences, and the response is an array of days, each an array of
 * entries. The whole array is kept in fechasJsonArray. diaIndex picks the day that processAgenda
 * draws, and the arrow handlers move diaIndex and redraw. processAgenda also hides each arrow at
 * its end of the list, and that is what keeps diaIndex in range. Each row's button passes its own
 * entry to addCalendarEvent, which opens a calendar event editor for it.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agenda extends Activity {

    Ctx ctx;
    String TAG = "agenda";
    LinearLayout agendaLayout;
    ProgressBar mainProgressBar;
    /**
     * Outer array holds days and each inner array holds that day's entries with "fecha", "tema",
     * "disertante" and "duracion"; stays null until the first response.
     */
    JSONArray fechasJsonArray;
    /**
     * Zero-based index of the day on screen, shared by the response handler, processAgenda and
     * both arrow handlers.
     */
    int diaIndex = 0;

    TextView diaTextView;
    ImageButton avanzarFecha, retrocederFecha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        ctx = new Ctx(this);
        mainProgressBar = findViewById(R.id.mainProgressBar);
        agendaLayout = findViewById(R.id.agendaLayout);
        diaTextView = findViewById(R.id.diaTextView);
        avanzarFecha = findViewById(R.id.avanzarFecha);
        retrocederFecha = findViewById(R.id.retrocederFecha);
        String congreso_id = ctx.preferences.getString("congreso_id", "");
        // The request only queues here. Parsing happens in the response callback, which Volley
        // delivers on the main thread after onCreate returns, so the Joda init below still runs
        // before any date is parsed.
        executeRequest("/get_agenda/"+congreso_id, 0);
        mainProgressBar.setVisibility(View.VISIBLE);

        JodaTimeAndroid.init(this);

    }

    public void executeRequest(final String queryString, final int retryCount)
    {
        // Stopped once its request is answered.
        final RequestQueue queue = Volley.newRequestQueue(this);

        String url = Ctx.getServerUrl()+queryString;

        // Request a json response from the provided URL
        JsonArrayRequest myRequest = new JsonArrayRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray responseJsonArray) {
                        queue.stop();
                        if(responseJsonArray.length() == 0) {

                            // An empty response still goes on to getJSONArray(0), which throws;
                            // the catch below swallows it and the progress bar is hidden, leaving
                            // an empty list.
                            ctx.displayDialog("Agenda", "Aun no hay datos cargados");
                        }
                        try {
                            // Kept whole so the arrows can page between days without another
                            // request.
                            fechasJsonArray = responseJsonArray;
                            JSONArray dateJsonArray = responseJsonArray.getJSONArray(diaIndex);
                            processAgenda(dateJsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mainProgressBar.setVisibility(View.INVISIBLE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Log.d(TAG, "Error: " + error.getMessage());
                // Each failed attempt waits one second and calls this method again with
                // retryCount+1. Were the limit 3, attempts with counts 0 to 3 would run (four
                // requests) before the error dialog. Volley's own retry policy set below runs
                // inside every one of these attempts first.
                if(retryCount < ctx.MAX_RETRY_COUNT)
                {
                    CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {}
                        @Override
                        public void onFinish()
                        {
                            executeRequest(queryString, retryCount+1);
                        }
                    };
                    countDownTimer.start();
                }else
                {
                    ctx.displayDialog("Error", "Verificar conexion a Internet");
                    mainProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String credentials = getString(R.string.agenda_user) + ":" + getString(R.string.agenda_password);
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                Log.d("headerd", headers.keySet().toString());
                return headers;
            }
        };

        myRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        queue.add(myRequest);
    }

    public void processAgenda(JSONArray dateJsonArray)
    {
        // Clearing first makes paging replace the rows rather than append the new day below the
        // old one.
        if(agendaLayout.getChildCount() > 0)
            agendaLayout.removeAllViews();
        try {
            // The day heading comes from the first entry's "fecha" only and prints as day, Spanish
            // month name and four-digit year. An empty day array throws here, and the catch skips
            // the rows but still runs the arrow logic below.
            LocalDateTime ldt = LocalDateTime.parse(dateJsonArray.getJSONObject(0).getString("fecha"), DateTimeFormat.forPattern("Y-M-d H:mm:ss").withLocale(Locale.ENGLISH));
            Locale spanish = new Locale("es","ES");
            DateTimeFormatter fmt = DateTimeFormat.forPattern("d MMMM, yyyy").withLocale(spanish);
            String output = fmt.print(ldt);
            diaTextView.setText(output);

            for (int j = 0; j < dateJsonArray.length(); j++) {
                // Declared final so each row's click listener keeps its own entry and not the
                // loop's last one.
                final JSONObject agendaJson = dateJsonArray.getJSONObject(j);
                LocalDateTime localDateTime = LocalDateTime.parse(agendaJson.getString("fecha"), DateTimeFormat.forPattern("Y-M-d H:mm:ss").withLocale(Locale.ENGLISH));
                DateTimeFormatter horaFmt = DateTimeFormat.forPattern("H:mm").withLocale(spanish);
                String horaOutput = horaFmt.print(localDateTime);
                View child = getLayoutInflater().inflate(R.layout.agenda_row, agendaLayout, false);
                TextView nombreTextView = child.findViewById(R.id.textoAgenda);

                // Topic in bold, then the speaker on the next line; Html.fromHtml renders the
                // tags.
                String htmlTextoAgenda = "<b>"+agendaJson.getString("tema")+"˚</b><br>  "+agendaJson.getString("disertante")+"˚";
                nombreTextView.setText(Html.fromHtml(htmlTextoAgenda));
                TextView horaAgenda = child.findViewById(R.id.horaAgenda);
                horaAgenda.setText(horaOutput);
                final ImageButton addEventAgenda = child.findViewById(R.id.addEventAgenda);
                agendaLayout.addView(child);
                addEventAgenda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addCalendarEvent(agendaJson);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With three days, index 2 gives 3 <= 3, so the forward arrow hides on the last day; index
        // 1 gives 3 <= 2 false and it stays visible.
        if(fechasJsonArray.length() <= diaIndex+1){
            avanzarFecha.setVisibility(View.GONE);
        }else
        {
            avanzarFecha.setVisibility(View.VISIBLE);
        }

        if(diaIndex == 0){
            retrocederFecha.setVisibility(View.GONE);
        }else
        {
            retrocederFecha.setVisibility(View.VISIBLE);
        }
    }

    public void avanzarFecha(View view)
    {
        // No bounds check; this relies on processAgenda hiding the button on the last day.
        this.diaIndex = this.diaIndex+1;
        try {
            JSONArray dateJsonArray = fechasJsonArray.getJSONArray(diaIndex);
            processAgenda(dateJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void retrocederFecha(View view)
    {
        // No bounds check; this relies on processAgenda hiding the button when diaIndex is 0.
        this.diaIndex = this.diaIndex-1;
        try {
            JSONArray dateJsonArray = fechasJsonArray.getJSONArray(diaIndex);
            processAgenda(dateJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view)
    {
        this.finish();
    }

    public void addCalendarEvent(JSONObject agendaJson)
    {
        try {
            LocalDateTime localDateTime = LocalDateTime.parse(agendaJson.getString("fecha"), DateTimeFormat.forPattern("Y-M-d H:mm:ss").withLocale(Locale.ENGLISH));
            DateTimeFormatter horaFmt = DateTimeFormat.forPattern("Y-M-d H:mm:ss").withLocale(Locale.ENGLISH);
            String horaOutput = horaFmt.print(localDateTime);
            Log.d("horaOutput", horaOutput);
            // "duracion" is in minutes: 45 gives 45*60*1000 = 2,700,000 ms after the start. A
            // non-numeric value throws NumberFormatException, and no event is opened.
            int duracion = Integer.parseInt(agendaJson.getString("duracion"));
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            // toDateTime() reads the local time in the device's default time zone, so the calendar
            // gets that zone's epoch milliseconds.
            intent.putExtra("beginTime", localDateTime.toDateTime().getMillis());
            intent.putExtra("endTime", localDateTime.toDateTime().getMillis() + duracion*60*1000);
            intent.putExtra("title", agendaJson.getString("tema"));
            startActivity(intent);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

    }

}
