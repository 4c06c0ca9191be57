/*
 * Uploads every stored survey response not yet marked as sent, then moves to the closing screen.
 * onCreate opens the database through Ctx and starts a worker thread. sendResponsesFromDatabase
 * reads the unsent rows and posts them as one JSON array through runHttpRequest. It marks them
 * sent only after a 200 reply, then closes the database. When the upload ends, whether it worked
 * or not, the UI thread opens FinnishActivity and finishes this activity.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendingActivity extends Activity {

    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sending);

        this.ctx = new Ctx(this);
        // The database has to be open before the worker runs its query; sendResponsesFromDatabase
        // closes it in its finally block.
        this.ctx.connectDb();

        Thread sendThread = new Thread(new Runnable(){
            @Override
            public void run(){

                sendResponsesFromDatabase(ctx.serverURL + "/upload_response");

                // Runs after the upload returns whatever the outcome, so a failed upload still
                // leads to FinnishActivity while its rows stay unsent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Intent mainIntent = new Intent(SendingActivity.this, FinnishActivity.class);
                        SendingActivity.this.startActivity(mainIntent);

                        SendingActivity.this.finish();

                    }
                });

            }
        });
        sendThread.start();

    }

    /**
     * Each row from responses with sended=0 becomes one JSON object keyed by its column names, and
     * all rows are sent together as one array. For example, unsent rows with ids 4 and 9 give a
     * two-element array; after a 200 reply, updates run for id=4 and id=9. With no unsent rows an
     * empty array is posted. Returns the server body, or an empty string on failure.
     */
    public String sendResponsesFromDatabase(String url){
        String SetServerString = "";

        ArrayList<Map<String, String>> unsentResponses = ctx.queryList("select * from responses where sended=0");

        JSONArray jsonArray = new JSONArray();

        for(int i = 0; i < unsentResponses.size(); i++) {
            JSONObject jsonObject = new JSONObject(unsentResponses.get(i));

            jsonArray.put(jsonObject);

        }

        try
        {

            HttpPost httpPost = new HttpPost(url);
            // Set the Basic Authentication for the request, with the account of the settings.
            String userName = getString(R.string.server_user);
            String password = getString(R.string.server_password);
            String base64EncodedCredentials = "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            httpPost.setHeader("Authorization", base64EncodedCredentials);
            // Set the desired Accept and Content-Type for the response
            // Set to application/xml or application/json as desired
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            // Execute the POST request
            // Return the response string
            //With HttpEntity
            httpPost.setEntity(new StringEntity( jsonArray.toString(),HTTP.UTF_8 ));

            SetServerString = runHttpRequest(httpPost);


            // Reached only when runHttpRequest returns, which happens only on a 200 reply. If it
            // throws, no row is marked and all of them are sent again next time. If one update
            // throws partway, the rows before it stay marked and the rest do not.
            for(int i = 0; i < unsentResponses.size(); i++) {
                String response_id = unsentResponses.get(i).get("id");
                ctx.db.executeQuery("update responses set sended=1 where id=" + response_id);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closes the connection opened in onCreate on every path, including exceptions.
            ctx.closeDB();
        }

        return SetServerString;

    }

    /**
     * Same policy as the other screens: 3 attempts, 30000 ms connect timeout, and an IOException
     * thrown when no attempt got a 200.
     */
    public String runHttpRequest(HttpPost httpPost) throws IOException {

        int retryCount = 0;
        IOException last = new IOException("No 200 reply from " + httpPost.getURI());
        HttpParams httpParams = new BasicHttpParams();
        // This limits only how long it may take to connect, not the wait for the reply.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpClient Client = new DefaultHttpClient(httpParams);

        while (retryCount < 3) {

            // Each attempt runs a fresh clone, since an aborted request can't be executed again.
            HttpPost attempt = null;
            try {

                attempt = (HttpPost) httpPost.clone();
                HttpResponse ServerResponse = Client.execute(attempt);
                // A non-200 reply is not an exception and just uses up an attempt. After three
                // such replies the starting "No 200 reply" exception is thrown, and
                // sendResponsesFromDatabase catches it before its update loop.
                if(ServerResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BasicResponseHandler responseHandler = new BasicResponseHandler();

                    String body = responseHandler.handleResponse(ServerResponse);
                    Client.getConnectionManager().shutdown();
                    return body;
                }
                attempt.abort();

            } catch(IOException exception) {

                attempt.abort();
                // The newest IOException replaces last and is what gets thrown if no later attempt
                // succeeds.
                last = exception;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            retryCount++;

        } /*fin de while*/
        Client.getConnectionManager().shutdown();
        throw last;
    }

}
