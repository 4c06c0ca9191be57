/*
 * Shows the talks (charlas) of the congress stored in preferences and starts the survey for the
 * one the user taps. onCreate loads the congress logo, then a background thread posts to the
 * server with Apache HttpClient, parses the reply into ListItem objects and hands them to the UI
 * thread for the list. Tapping a talk stores it in preferences and sends a Volley request for its
 * first question. On a usable reply, processPreguntas saves that question and opens
 * QuestionActivity. The charla_id field ties the tap, the reply check and the saved question to
 * the same talk.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCharlaActivity extends Activity {

    SharedPreferences preferences;
    Ctx ctx;
    ProgressBar mainProgressBar;
    String TAG="selectcharla";

    /**
     * Id of the talk tapped last, written only on the UI thread by the item click listener;
     * onResponse compares it with the id each request was sent for, and processPreguntas saves it.
     */
    String charla_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_charla);

        ctx=new Ctx(this);
        preferences=ctx.preferences;

        // Falls back to an empty string when the key is absent; the value is only handed to
        // getCharlas.
        final String day_id=preferences.getString("day_id","");

        // Not cancelable, so the screen stays blocked until the UI runnable that fills the list
        // dismisses it, which happens on both the success and the error path.
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Cargando...");
        mDialog.setCancelable(false);
        mDialog.show();

        mainProgressBar=findViewById(R.id.mainProgressBar);


        JSONObject congresoJson;

        try {
            // With the empty default the JSONObject constructor throws JSONException, which is
            // caught, so only the logo is skipped and loading continues.
            congresoJson=new JSONObject(ctx.preferences.getString("congreso_complete_data",""));

            ImageView logoDashboard=findViewById(R.id.congresIcon);
            // The stored value is appended to serverURL as is, with no separator added between
            // them.
            Picasso.with(this).load(Ctx.serverURL + congresoJson.get("logo_dashboard")).into(logoDashboard);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Android rejects network calls on the main thread, so the blocking HttpClient request
        // runs here and every view change is posted back with runOnUiThread.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {

                // parse charlas
                final ArrayList<ListItem> charlasArray=new ArrayList<>();

                try {
                    // getCharlas returns "" on any failure, and new JSONArray("") throws
                    // JSONException, so a failed request ends in the server-not-found dialog
                    // rather than the no-data dialog.
                    JSONArray charlasJsonArray=new JSONArray(getCharlas(Ctx.serverURL+"/get_charlas_por_congreso",day_id));
                    // A reply of "[]" shows the no-data dialog; the list is still set below, with
                    // no rows.
                    if (charlasJsonArray.length()>0){
                        for (int i=0;i<charlasJsonArray.length();i++){
                            // getString throws when a key is missing; the catch then shows the
                            // server dialog, while items parsed before the bad entry stay in
                            // charlasArray and are still listed.
                            String id=charlasJsonArray.getJSONObject(i).getString("id");
                            String nombre=charlasJsonArray.getJSONObject(i).getString("name");
                            String descripcion=charlasJsonArray.getJSONObject(i).getString("description");

                            ListItem listItem=new ListItem();
                            listItem.setName(nombre);
                            listItem.setId(id);
                            listItem.setDescription(descripcion);

                            charlasArray.add(listItem);
                        }
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog error=new AlertDialog.Builder(SelectCharlaActivity.this).create();
                                error.setTitle("Charlas");
                                error.setMessage("Aún no existen datos cargados en el sistema");
                                error.show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog error=new AlertDialog.Builder(SelectCharlaActivity.this).create();
                            error.setTitle("Servidor no localizable");
                            error.setMessage("No se ha logrado establecer conexión con el servidor");
                            error.show();
                        }
                    });

                }

                // set values to listview
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after both the success and the error path, so the progress dialog
                        // always closes and the list shows whatever was parsed, possibly nothing.
                        MyAdapter adapter=new MyAdapter(SelectCharlaActivity.this,charlasArray);

                        ListView charlasListView=findViewById(R.id.charlasListView);
                        charlasListView.setAdapter(adapter);

                        charlasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // position indexes the same list that was handed to the adapter.
                                ListItem listItem= charlasArray.get(position);
                                // Set before the request is sent, so a later tap replaces it and
                                // makes replies for the earlier talk be ignored.
                                charla_id=listItem.getId();

                                SharedPreferences preferences=getSharedPreferences("encuestaRoemmers", Context.MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.putString("charla_id",charla_id);
                                editor.putString("charla_name",listItem.getName());
                                editor.putString("charla_description",listItem.getDescription());

                                // Resets the survey to the first question of the chosen talk.
                                editor.putString("question_index","0");

                                editor.commit();

                                mainProgressBar.setVisibility(View.VISIBLE);

                                // Starts at question index "0" with no retries used yet.
                                executeRequest("/get_question", charla_id, "0", 0);
                            }
                        });
                        mDialog.dismiss();
                    }
                });

            }
        });

        thread.start();

    }


    /**
     * Posts the JSON body {"congreso_id": value from preferences} with Basic authentication and
     * returns the response body. Any exception, including the one runHttpRequest throws after its
     * last attempt, is logged and gives an empty string, which the caller treats as a failed
     * request.
     */
    public String getCharlas(String url,String day_id){
        Log.d("url",url);
        String SetServerString = "";
        try {

            HttpPost httpPost = new HttpPost(url);

            String userName = getString(R.string.survey_user);
            String password = getString(R.string.survey_password);
            // Utilizamos el metodo de Authenticacion Basica
            String base64EncodedCredentials = "Basic "
                    + Base64.encodeToString((userName+":"+password).getBytes(), Base64.NO_WRAP);
            httpPost.setHeader("Authorization", base64EncodedCredentials);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            JSONObject obj = new JSONObject();
            obj.put("congreso_id", preferences.getString("congreso_id", ""));


            StringEntity params = new StringEntity(obj.toString(), "UTF-8");
            httpPost.setEntity(params);
            SetServerString = runHttpRequest(httpPost);


        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return SetServerString;
    }

    /**
     * Makes up to three attempts with one client, each allowed 30 s to connect and 30 s of socket
     * inactivity. It returns the body of the first 200 reply. Any other status, such as 201 or
     * 500, counts as a failed attempt.
     */
    public String runHttpRequest(HttpPost mainhttpPost) throws IOException {

        IOException last = new IOException("No 200 reply from " + mainhttpPost.getURI());
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        final HttpClient client = new DefaultHttpClient(httpParams);

        for (int i = 0; i < 3; i++) {
            try {
                // Each attempt sends a clone, so aborting one attempt's request leaves the
                // original usable for the next attempt.
                HttpPost tempPost = (HttpPost)mainhttpPost.clone();
                final HttpResponse response = client.execute(tempPost);

                int statusCode = response.getStatusLine().getStatusCode();
                Log.d("statusCode",""+statusCode);
                if (statusCode == HttpStatus.SC_OK) {
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String responseString = responseHandler.handleResponse(response);
                    // Releases the client's connections before returning, since the client is not
                    // used again.
                    client.getConnectionManager().shutdown();
                    return responseString;

                } else
                    tempPost.abort();

            } catch (IOException e) {
                Log.d("error request",e.toString());
                last = e;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

        }

        // Reached only after three failed attempts. If every attempt caught a
        // CloneNotSupportedException, or got a non-200 status without an IOException, last is
        // still the exception it starts with.
        client.getConnectionManager().shutdown();
        throw last;
    }


// go back button
    public void goBack(View view){
        finish();
    }







    /**
     * Posts a one-element array such as [{"charla_id":"7","question_index":"0"}] to the server URL
     * plus queryString. On error it schedules itself again after one second with retryCount + 1. A
     * call whose retryCount equals MAX_RETRY_COUNT shows the error dialog instead, so there are at
     * most MAX_RETRY_COUNT + 1 calls.
     */
    public void executeRequest(final String queryString, final String charla_id, final String questionIndex, final int retryCount){

        // A new request queue is created on every call, including each retry, and stopped once
        // its request is answered.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = Ctx.getServerUrl() + queryString;

        // prepare request
        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("charla_id",charla_id);
            jsonObject.put("question_index",questionIndex);

            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonArrayRequest myRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.POST,
                url,
                jsonArray,
                new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray responseJsonArray) {
                        // Each call owns its queue, so stopping it here ends that queue's threads
                        // whether or not the reply is used.
                        queue.stop();
                        // Only the reply for the talk tapped last is used; an earlier one is
                        // dropped.
                        if (!charla_id.equals(SelectCharlaActivity.this.charla_id)) {
                            return;
                        }
                        Log.d(TAG,responseJsonArray.toString());
                        Log.d("responseJsonArray",responseJsonArray.toString());

                        // do processing of json array
                        processPreguntas(responseJsonArray);
                        // A dropped stale reply leaves the bar visible; it is hidden when the
                        // reply for the current talk arrives or its retries run out.
                        mainProgressBar.setVisibility(ProgressBar.INVISIBLE);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.d(TAG, "Error: " + error.getMessage());

                        // retry
                        if (retryCount<ctx.MAX_RETRY_COUNT){
                            // Volley delivers errors on the main thread, so the timer is created
                            // there and onFinish calls executeRequest there after about one
                            // second.
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }
                                public void onFinish() {
                                    executeRequest(queryString,charla_id,questionIndex, retryCount + 1);
                                }
                            }.start();
                        }else {
                            // display error
                            ctx.displayDialog("Error","Verificar conexion a Internet");

                            mainProgressBar.setVisibility(ProgressBar.INVISIBLE);
                        }
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Rebuilt whenever Volley asks for headers, with the same Basic credentials that
                // getCharlas sends.
                Map<String, String> headers = new HashMap<String, String>();
                String userName = getString(R.string.survey_user);
                String password = getString(R.string.survey_password);
                String creds = String.format("%s:%s",userName,password);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", auth);
                Log.d("headerd",headers.keySet().toString());
                return headers;
            }
        };

        // Volley can also resend each request under this policy, using ctx.MY_SOCKET_TIMEOUT_MS as
        // the timeout, before the error listener runs. Those resends come on top of the
        // executeRequest retries.
        myRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(myRequest);
    }

    /**
     * Only the first element of the reply is used. An empty array shows a dialog and keeps the
     * user on this screen.
     */
    public void processPreguntas(JSONArray preguntaArray){
        if (preguntaArray.length() == 0){

            ctx.displayDialog("Preguntas", "Aún no existen preguntas cargadas en el sistema");

        }else {

            try {
                JSONObject primeraPregunta = preguntaArray.getJSONObject(0);
                SharedPreferences.Editor editor = ctx.preferences.edit();
                // A missing key throws JSONException; it is caught below, so nothing is committed
                // and no navigation happens.
                editor.putString("pregunta_id", primeraPregunta.getString("question_id"));
                editor.putString("pregunta_text", primeraPregunta.getString("question_text"));
                // This uses the field set on item click, which is the charla this response belongs
                // to, since executeRequest drops the replies for earlier taps.
                editor.putString("charla_id", charla_id);
                editor.putString("question_index", "0");
                // getString also returns non-string JSON values as text, so a boolean is stored as
                // "true" or "false".
                editor.putString("hasNext",primeraPregunta.getString("hasNext"));


                // commit writes synchronously, so the values are saved before QuestionActivity
                // starts.
                editor.commit();

                // This activity is not finished, so going back from the question screen returns to
                // the list.
                Intent mainIntent = new Intent(SelectCharlaActivity.this, QuestionActivity.class);
                startActivity(mainIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
