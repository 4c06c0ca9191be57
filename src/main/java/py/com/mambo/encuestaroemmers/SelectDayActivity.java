/*
 * Loads the list of days for the congress saved in shared preferences and lets the user pick one.
 * onCreate shows a loading dialog that can't be cancelled, then starts a worker thread. That
 * thread fetches the day JSON through getDays, which builds an authenticated POST and passes it to
 * runHttpRequest for up to three attempts. The same thread loads the congress logo and name and
 * posts each change back with runOnUiThread; its last posted task fills the ListView and dismisses
 * the dialog. Tapping a day saves day_id and day_name to the preferences and opens
 * SelectCharlaActivity.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class SelectDayActivity extends Activity {

    /**
     * In this class it is only written by the item click handler, from the tapped row, just before
     * it is saved to preferences.
     */
    String day_id;
    SharedPreferences preferences;
    Ctx ctx;
    /**
     * Written on the worker thread before the UI Runnable that displays it is posted. It stays
     * null when the logo URL is unusable or the download or decode fails.
     */
    Bitmap logo;
    String logoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_day);
        this.ctx = new Ctx(this);
        this.preferences = this.ctx.preferences;
        // Only the final UI task, posted at the end of the worker thread, dismisses this dialog.
        // That task runs after both the success path and the JSONException path, so the screen
        // stays blocked until loading has ended.
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Cargando...");
        mDialog.setCancelable(false);
        mDialog.show();

        // Network calls run here and not on the main thread; every view change is pushed back to
        // the main thread with runOnUiThread.
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                final ArrayList<ListItem> daysArray = new ArrayList<ListItem>();

                try
                {
                    String congreso_id = SelectDayActivity.this.preferences.getString("congreso_id", "");
                    // getDays returns the response body, or an empty string when the request
                    // failed. If the next line can't parse the text as a JSON array, control jumps
                    // to the JSONException handler, skipping both the logo and the list building.
                    String days = SelectDayActivity.this.getDays(ctx.serverURL + "/get_dias/" + congreso_id);
                    JSONArray daysJsonArray = new JSONArray(days);

                    // Cleared first so that a bitmap from an earlier load is not shown when this
                    // load skips or fails the download.
                    SelectDayActivity.this.logo = null;
                    SelectDayActivity.this.logoUrl = SelectDayActivity.this.preferences.getString("congreso_logo", "");
                    final String nombreCongreso = SelectDayActivity.this.preferences.getString("congreso_name", "");
                    Log.d("logoUrl", SelectDayActivity.this.logoUrl);
                    // Only a non-empty URL ending in .png or .jpg is fetched. A value ending in
                    // .jpeg, or one with a query string after the extension, falls through to the
                    // bundled drawable.
                    if( !SelectDayActivity.this.logoUrl.isEmpty() && (SelectDayActivity.this.logoUrl.endsWith(".png") || SelectDayActivity.this.logoUrl.endsWith(".jpg") ) ){

                        String urlString = SelectDayActivity.this.logoUrl;
                        Log.d("urlString", urlString);
                        // A download or decode error is only printed and leaves logo null, so the
                        // ImageView below is cleared instead of showing the default drawable.
                        try {
                            URL url = new URL(urlString);
                            InputStream logoStream = url.openConnection().getInputStream();
                            SelectDayActivity.this.logo = BitmapFactory.decodeStream(logoStream);
                            logoStream.close();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        // nombreCongreso is final so these UI Runnables can capture it; both
                        // branches set the same name text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ImageView logoImageView = findViewById(R.id.logoCongreso);
                                logoImageView.setImageBitmap(SelectDayActivity.this.logo);

                                TextView nombreCongresoTextView = findViewById(R.id.nombreCongreso);
                                nombreCongresoTextView.setText(nombreCongreso);

                            }
                        });

                    } else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ImageView logoImageView = findViewById(R.id.logoCongreso);
                                logoImageView.setImageResource(R.drawable.roemmers);

                                TextView nombreCongresoTextView = findViewById(R.id.nombreCongreso);
                                nombreCongresoTextView.setText(nombreCongreso);

                            }
                        });
                    }

                    // An empty array shows the "no data yet" alert. The list setup below still
                    // runs with no rows and dismisses the progress dialog.
                    if (daysJsonArray.length() > 0) {

                        for(int i = 0; i < daysJsonArray.length(); i ++) {

                            // Each element needs "id" and "name" keys that can be read as strings.
                            // A missing key throws JSONException partway through the loop, and the
                            // rows added so far stay in daysArray and are shown.
                            String id = daysJsonArray.getJSONObject(i).getString("id");
                            String nombre = daysJsonArray.getJSONObject(i).getString("name");

                            ListItem listItem = new ListItem();
                            listItem.setName(nombre);
                            listItem.setId(id);

                            daysArray.add(listItem);

                        }

                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog error = new AlertDialog.Builder(SelectDayActivity.this).create();
                                error.setTitle("Días");
                                error.setMessage("Aún no existen datos cargados en el sistema");
                                error.show();

                            }
                        });

                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog error = new AlertDialog.Builder(SelectDayActivity.this).create();
                            error.setTitle("Servidor no localizable");
                            error.setMessage("No se ha logrado establecer conexión con el servidor");
                            error.show();

                        }
                    });

                }

                // Posted on every path that reaches this point, after any alert posted above, so
                // the adapter gets daysArray as it was built, possibly empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyAdapter adapter = new MyAdapter(SelectDayActivity.this, daysArray);
                        ListView dayListView = findViewById(R.id.listView);
                        dayListView.setAdapter(adapter);
                        dayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // position is used directly as an index into daysArray, the same
                                // list that was handed to MyAdapter.
                                ListItem listItem = daysArray.get(position);
                                day_id = listItem.getId();

                                SharedPreferences.Editor editor = SelectDayActivity.this.preferences.edit();
                                editor.putString("day_id", day_id);
                                editor.putString("day_name", listItem.getName());
                                // commit writes synchronously, so both values are stored before
                                // startActivity runs.
                                editor.commit();

                                Intent mainIntent = new Intent(SelectDayActivity.this, SelectCharlaActivity.class);
                                SelectDayActivity.this.startActivity(mainIntent);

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
     * Builds a POST with no body, carrying HTTP Basic credentials from string resources plus JSON
     * Content-Type and Accept headers. Any exception is printed and turned into an empty-string
     * result; this includes the IOException that runHttpRequest throws after its attempts.
     */
    public String getDays(String url){
        String SetServerString = "";
        try
        {

            HttpPost httpPost = new HttpPost(url);
            // Set the Basic Authentication for the request, with the account of the settings.
            String userName = getString(R.string.server_user);
            String password = getString(R.string.server_password);
            // Credentials are joined as "user:password", turned into bytes with the default
            // charset and Base64-encoded with NO_WRAP, so the header value stays on one line.
            String base64EncodedCredentials = "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            httpPost.setHeader("Authorization", base64EncodedCredentials);
            // Set the desired Accept and Content-Type for the response
            // Set to application/xml or application/json as desired
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");
            // Execute the POST request
            // Return the response string

            SetServerString = runHttpRequest(httpPost);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return SetServerString;

    }

    /**
     * Sends the request up to three times on one client with a 30000 ms connect timeout and
     * returns the body of the first 200 reply. For example, an IOException on attempt 1 and a 200
     * on attempt 2 returns that body, while three IOExceptions throw the third one. The client is
     * shut down before returning or throwing.
     */
    public String runHttpRequest(HttpPost httpPost) throws IOException {

        int retryCount = 0;
        IOException last = new IOException("No 200 reply from " + httpPost.getURI());
        HttpParams httpParams = new BasicHttpParams();
        // This limits only how long it may take to establish the connection, not the wait for the
        // reply.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpClient Client = new DefaultHttpClient(httpParams);

        while (retryCount < 3) {

            // Each attempt runs a fresh clone, since an aborted request can't be executed again.
            HttpPost attempt = null;
            try {

                attempt = (HttpPost) httpPost.clone();
                HttpResponse ServerResponse = Client.execute(attempt);
                // A non-200 status is not an exception, so it only uses up one attempt and leaves
                // last unchanged; the abort releases its connection.
                if(ServerResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BasicResponseHandler responseHandler = new BasicResponseHandler();

                    String body = responseHandler.handleResponse(ServerResponse);
                    Client.getConnectionManager().shutdown();
                    return body;
                }
                attempt.abort();

            } catch(IOException exception) {

                // Each IOException replaces last, so the most recent failure is the one thrown
                // after the loop.
                attempt.abort();
                last = exception;
            } catch (CloneNotSupportedException e) {
                // A clone failure is only printed; it still uses up an attempt through the
                // increment below and leaves last unchanged.
                e.printStackTrace();
            }

            retryCount++;

        } /*fin de while*/
        // If all 3 attempts got non-200 replies, last is still the exception it starts with,
        // which getDays catches like any other failure.
        Client.getConnectionManager().shutdown();
        throw last;
    }


    /**
     * Sends a plain GET with a default client and no credentials. A non-200 status returns null
     * without touching the logo field. Otherwise the decoded image is stored in logo and that
     * field is returned; after an exception, whatever logo currently holds is returned.
     */
    private Bitmap downloadBitmap(String url) {
        // initialize the default HTTP client object
        final DefaultHttpClient client = new DefaultHttpClient();

        //forming a HttpGet request
        final HttpGet getRequest = new HttpGet(url);
        try {

            HttpResponse response = client.execute(getRequest);

            //check 200 OK for success
            final int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode +
                        " while retrieving bitmap from " + url);
                return null;

            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    // getting contents from the stream
                    inputStream = entity.getContent();

                    // decoding stream data back into image Bitmap that android understands
                    logo = BitmapFactory.decodeStream(inputStream);

                } finally {
                    // The stream is closed and the entity consumed in finally, so the connection
                    // is released even when decoding throws.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // You Could provide a more explicit error message for IOException
            getRequest.abort();
            Log.e("ImageDownloader", "Something went wrong while" +
                    " retrieving bitmap from " + url + e.toString());
        }

        return logo;
    }

}
