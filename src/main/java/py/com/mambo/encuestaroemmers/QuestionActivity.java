/*
 * Shows one survey question. onCreate reads the talk id and question index from shared
 * preferences, fetches that question's options on a background thread, and fills the list and
 * question text back on the UI thread. A tapped option is remembered. nextQuestion saves it to the
 * local responses table and shows a banner for three seconds or until the banner is tapped. After
 * that, goNext either relaunches this activity with the index raised by one or opens
 * SendResponseActivity. Each question is a fresh instance; question_index and last_banner_index in
 * preferences carry progress from one to the next.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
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

public class QuestionActivity extends Activity{
    /**
     * Source of the preferences, server URL, dialogs and local database calls used below.
     */
    Ctx ctx;
    /**
     * Id of the last tapped option. It stays null until a tap, which nextQuestion checks.
     */
    String option_id;
    /**
     * Static, so one value is shared by every instance; each onCreate overwrites it from
     * preferences.
     */
    static String pregunta_id;
    SharedPreferences preferences;
    String charla_name;
    String charla_id;
    /**
     * Taken from the first option's "hasNext". In goNext, "1" leads to another question and
     * anything else ends the survey.
     */
    String hasNext;
    /**
     * First read from preferences, then replaced by the "question_id" the server returns. It keys
     * the saved and the already-sent responses.
     */
    String questionId;
    /**
     * Position of the question within the talk, kept as a string in preferences and defaulting to
     * "0". At "0" the back button is hidden.
     */
    String question_index;
    RelativeLayout containerLayout;
    String pregunta_text;
    String charla_description;

    ImageButton backQuestionButton;

    /**
     * Banner countdown. It is null until displayBanner starts one, and goNext and onDestroy cancel
     * it.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        ctx = new Ctx(this);
        ctx.connectDb();
        backQuestionButton = findViewById(R.id.backQuestionButton);
        containerLayout = findViewById(R.id.containerLayout);
        preferences = ctx.preferences;
        pregunta_id = this.questionId = preferences.getString("pregunta_id","");
        this.charla_name = preferences.getString("charla_name","");
        this.charla_id = preferences.getString("charla_id","");
        charla_description = preferences.getString("charla_description","");
        question_index = preferences.getString("question_index","0");

        // The first question has no previous one, so the back button is removed from the layout.
        if(question_index.equals("0")){
            backQuestionButton.setVisibility(View.GONE);
        }else{
            backQuestionButton.setVisibility(View.VISIBLE);
        }

        // Not cancelable, so the screen cannot be used before the options arrive. The success and
        // failure paths of the thread below both dismiss it.
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Cargando...");
        mDialog.setCancelable(false);
        mDialog.show();
        // Network I/O runs off the main thread; every view change is posted back with
        // runOnUiThread.
        Thread questionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ListItem> optionsArray = new ArrayList<ListItem>();
                try {
                     // If getQuestion fails it returns "", and new JSONArray("") throws, so the
                     // catch below dismisses the progress dialog and tells of the failure.
                     final JSONArray optionsJsonArray = new JSONArray(getQuestion(ctx.serverURL + "/get_question", charla_id, question_index));
                    // Each element is one option. The question's own fields are read later from
                    // element 0 only.
                    for(int i=0;i < optionsJsonArray.length();i++){
                        String id = optionsJsonArray.getJSONObject(i).getString("option_id");
                        String nombre = optionsJsonArray.getJSONObject(i).getString("option_text");
                        ListItem listItem = new ListItem();
                        listItem.setName(nombre);
                        listItem.setId(id);
                        optionsArray.add(listItem);
                    }

                    QuestionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no options the alert is shown, but the steps below still run.
                            // getJSONObject(0) then throws a JSONException that is caught, the
                            // list stays empty and the progress dialog is dismissed.
                            if (optionsJsonArray.length() == 0){
                                AlertDialog alertDialog = new AlertDialog.Builder(QuestionActivity.this).create();
                                alertDialog.setTitle("Info");
                                alertDialog.setMessage("Aun no existen preguntas para esta charla");
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        QuestionActivity.this.finish();
                                    }
                                });
                                alertDialog.show();
                            }

                            try {
                                hasNext = optionsJsonArray.getJSONObject(0).getString("hasNext");
                                questionId = optionsJsonArray.getJSONObject(0).getString("question_id");
                                // Counts responses already sent for this question, with the id
                                // escaped into the SQL. One or more means the survey was answered,
                                // and the alert closes the screen.
                                Map<String,String> alreadyDone = ctx.querySingleton("select count(1) as cant from responses where sended=1 and question_id=" + DatabaseUtils.sqlEscapeString(questionId));
                                if (Integer.parseInt(alreadyDone.get("cant")) > 0){
                                    AlertDialog alertDialog = new AlertDialog.Builder(QuestionActivity.this).create();
                                    alertDialog.setTitle("Info");
                                    alertDialog.setMessage("Ya respondio a la encuesta de esta charla");
                                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            QuestionActivity.this.finish();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Rows show only the option text, since these items carry no
                            // description.
                            MyAdapter adapter = new MyAdapter(QuestionActivity.this,optionsArray);
                            ListView questionListView = findViewById(R.id.questionListView);
                            questionListView.setAdapter(adapter);

                            TextView questionTextView = findViewById(R.id.questionText);
                            try {
                                questionTextView.setText(optionsJsonArray.getJSONObject(0).getString("question_text"));
                                hasNext = optionsJsonArray.getJSONObject(0).getString("hasNext");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A tap only records the choice; saving waits for nextQuestion.
                            questionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    ListItem listItem = optionsArray.get(position);
                                    option_id = listItem.getId();
                                }
                            });


                            mDialog.dismiss();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            ctx.displayDialog("Servidor no localizable", "No se ha logrado establecer conexión con el servidor");
                        }
                    });
                }


            }
        });
        questionThread.start();

    }

    /**
     * Builds the same authorized POST as getQuestion but with no body, and returns "" on any
     * failure.
     */
    public String getOptions(String url) {
        String SetServerString = "";

        try {
            // Create Request to server and get response

            HttpPost httpPost = new HttpPost(url);

            String userName = getString(R.string.company_user);
            String password = getString(R.string.company_password);
            // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
            String base64EncodedCredentials = "Basic "
                    + Base64.encodeToString((userName + ":" + password).getBytes(),Base64.NO_WRAP);
            httpPost.setHeader("Authorization", base64EncodedCredentials);
            httpPost.setHeader("Content-Type","application/json");
            httpPost.setHeader("Accept","application/json");
            SetServerString = runHttpRequest(httpPost);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return SetServerString;
    }

    /**
     * Posts a one-element JSON array, e.g. [{"charla_id":"5","question_index":"0"}], and returns
     * the reply body. It returns "" if building the request or every attempt fails.
     */
    public String getQuestion(String url, String charla_id, String questionIndex) {
        String SetServerString = "";

        try {
            // Create Request to server and get response

            HttpPost httpPost = new HttpPost(url);

            String userName = getString(R.string.company_user);
            String password = getString(R.string.company_password);
            String base64EncodedCredentials = "Basic "
                    + Base64.encodeToString((userName + ":" + password).getBytes(),Base64.NO_WRAP);
            httpPost.setHeader("Authorization", base64EncodedCredentials);
            httpPost.setHeader("Content-Type","application/json");
            httpPost.setHeader("Accept","application/json");
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("charla_id", charla_id);
            obj.put("question_index", questionIndex);
            jsonArray.put(obj);
            Log.d("url", url);
            Log.d("obj", jsonArray.toString());
            // The body is sent as UTF-8 JSON text.
            httpPost.setEntity(new StringEntity(jsonArray.toString(),"UTF-8"));
            SetServerString = runHttpRequest(httpPost);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return SetServerString;
    }

    /**
     * Up to 3 attempts, each on a clone because an aborted request can't be run again. A non-200
     * status aborts and retries. After 3 non-200 replies with no IOException, lastError is still
     * the IOException it starts with.
     */
    public String runHttpRequest(HttpPost mainhttpPost) throws IOException{
        IOException lastError = new IOException("No 200 reply from " + mainhttpPost.getURI());
        HttpParams httpParams = new BasicHttpParams();
        // Allows 30 s to connect and 30 s of read silence. Because the client is shared, these
        // limits apply to each of the three tries.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        HttpClient client = new DefaultHttpClient(httpParams);
        for (int i =0; i<3;i++){
            try {

                HttpPost httpPost = (HttpPost)mainhttpPost.clone();

                HttpResponse response = client.execute(httpPost);

                int statusCode = response.getStatusLine().getStatusCode();
                Log.d("statusCode", "" + statusCode);

                if (statusCode == HttpStatus.SC_OK) {
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String SetServerString = responseHandler.handleResponse(response);
                    // The client's connections are shut down on both exits: here on success, and
                    // after the loop on failure.
                    client.getConnectionManager().shutdown();
                    return SetServerString;
                }else{
                    httpPost.abort();
                }
            } catch (IOException e) {
                Log.d("error request", e.toString());
                lastError = e;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        client.getConnectionManager().shutdown();
        throw lastError;
    }

    /**
     * Lowers the stored index by one, e.g. "2" to "1", and restarts this activity for it; finish
     * leaves a single question screen on the stack. The button is hidden at index 0, so this path
     * does not take the index below zero.
     */
    public void previousQuestion(View view){
        Log.d("previous", "previous tapped");
        SharedPreferences.Editor editor = preferences.edit();
        String previousIndex = "" + (Integer.parseInt(question_index) - 1);
        editor.putString("question_index", previousIndex);
        // commit writes synchronously, so the new instance's onCreate already reads the changed
        // index.
        editor.commit();
        Intent mainIntent = new Intent(QuestionActivity.this, QuestionActivity.class);
        QuestionActivity.this.startActivity(mainIntent);
        finish();
    }

    /**
     * Needs a tapped option. It then saves that option and shows a banner, whose end or tap leads
     * to goNext.
     */
    public void nextQuestion(View view){
        if (option_id == null){
            AlertDialog alertDialog = new AlertDialog.Builder(QuestionActivity.this).create();
            alertDialog.setTitle("Info");
            alertDialog.setMessage("Por favor eliga una opción");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }else{
            saveOption();
            displayBanner();
        }
    }

    /**
     * An unsent answer for this question is replaced, not duplicated. With exactly one unsent row,
     * its option_id is updated; otherwise a new row with question_id and option_id is inserted.
     * Going back and answering again therefore changes the pending answer.
     */
    public void saveOption(){
        ContentValues data = new ContentValues();
        data.put("question_id", questionId);
        data.put("option_id", option_id);
        Map<String, String> res =  ctx.querySingleton("select count(1) as cant from responses where sended=0 and question_id=" + DatabaseUtils.sqlEscapeString(questionId));
        ctx.connectDb();
        if (Integer.parseInt(res.get("cant")) == 1) {
            // update
            ctx.db.executeQuery("update responses set option_id=" + DatabaseUtils.sqlEscapeString(option_id) + " where sended=0 and question_id=" + DatabaseUtils.sqlEscapeString(questionId));
        }else{
            //insert
            ctx.db.insertQuery("responses",data);
        }
        ctx.closeDB();
    }

    /**
     * Opens the send screen without finishing, so Back returns to this question.
     */
    public void endQuestions(View view){
        Intent mainIntent = new Intent(QuestionActivity.this, SendResponseActivity.class);
        QuestionActivity.this.startActivity(mainIntent);
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Banners come as a JSON array stored in preferences under "banners_complete_data". The one
     * after last_banner_index is laid over the question, and both the end of the timer and a tap
     * on the image lead to goNext.
     */
    public void displayBanner(){
        // The default of 0 means the first banner ever shown is index 1 when there are two or
        // more, and index 0 when there is only one.
        int lastBannerId = preferences.getInt("last_banner_index",0);

        try {
            // An empty or missing preference throws JSONException; the catch then moves on
            // without a banner.
            JSONArray bannersArray = new JSONArray(preferences.getString("banners_complete_data",""));
            JSONObject selectedBannerJson = selectBanner(bannersArray, lastBannerId);
            // No banners configured: skip straight to the next step
            if (selectedBannerJson == null) {
                goNext();
                return;
            }
            View bannerLayout = getLayoutInflater().inflate(R.layout.custom_banner, containerLayout, false);
            ImageButton closeButton = bannerLayout.findViewById(R.id.bannerImage);
            // The banner's url is relative and is appended to the server base. Picasso loads the
            // image asynchronously into the button.
            Picasso.with(QuestionActivity.this).load(Ctx.serverURL + selectedBannerJson.get("url")).into(closeButton);
            final TextView countdownTextView = bannerLayout.findViewById(R.id.countdownTextView);
            // Runs three seconds, ticking about once a second to update the label.
            countDownTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounded to whole seconds: 2999 ms shows "3".
                    String timerText = "" + Math.round(millisUntilFinished / 1000.0);
                    countdownTextView.setText(timerText);
                }

                @Override
                public void onFinish() {
                    countdownTextView.setText("0");
                    goNext();
                    QuestionActivity.this.finish();
                }
            }.start();

            // The banner image is also its close control: a tap skips the rest of the wait.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goNext();
                    QuestionActivity.this.finish();
                }
            });

            containerLayout.addView(bannerLayout);
        } catch (JSONException e) {
            e.printStackTrace();
            goNext();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A banner countdown still running must not move on after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Cancels any running countdown first, so a tap followed by the timer's end cannot start the
     * next screen twice. When hasNext is "1", it raises the stored index by one, e.g. "0" to "1",
     * and restarts this activity. Otherwise it opens SendResponseActivity. Both branches finish
     * this screen.
     */
    public void goNext(){
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (hasNext.equals("1")) {
            SharedPreferences.Editor editor = preferences.edit();
            String nextIndex = "" + (Integer.parseInt(question_index) + 1);
            editor.putString("question_index", nextIndex);
            editor.commit();
            Intent mainIntent = new Intent(QuestionActivity.this, QuestionActivity.class);
            QuestionActivity.this.startActivity(mainIntent);
            finish();
        } else {

            Intent mainIntent = new Intent(QuestionActivity.this, SendResponseActivity.class);
            QuestionActivity.this.startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Returns the first banner whose index is greater than lastId, wrapping to index 0 when there
     * is none. With 3 banners, lastId 2 yields index 0 and lastId 0 yields 1. An empty array gives
     * null and leaves the preference unchanged; otherwise the chosen index is saved as
     * last_banner_index.
     */
    public JSONObject selectBanner(JSONArray banners, int lastId) throws JSONException {
        JSONObject selectedBannerJson = null;
        int bannerId = lastId;
        for (int i = 0; i<banners.length();i++){
            JSONObject bannerJson = banners.getJSONObject(i);
            if(i > lastId){
                selectedBannerJson = bannerJson;
                bannerId = i;
                break;
            }
        }
        if(selectedBannerJson == null){
            // Wrap around to the first banner
            lastId = -1;
            for (int i = 0; i<banners.length();i++){
                JSONObject bannerJson = banners.getJSONObject(i);
                if(i > lastId){
                    selectedBannerJson = bannerJson;
                    bannerId = i;
                    break;
                }
            }
        }

        if (selectedBannerJson == null){
            return null;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("last_banner_index", bannerId);
        // apply writes in the background. The value is read again only when the next banner is
        // chosen.
        editor.apply();
        return selectedBannerJson;
    }
}
