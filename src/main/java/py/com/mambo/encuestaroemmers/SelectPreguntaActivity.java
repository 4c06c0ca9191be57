/*
 * Lists the questions of the talk saved in shared preferences and lets the user open one. onCreate
 * shows the talk name and starts a worker thread. That thread calls getPreguntas, which sends an
 * authenticated POST through runHttpRequest, then parses the reply as a JSON array and builds
 * ListItem rows. Alerts and the final list setup are posted back with runOnUiThread, and that last
 * task also dismisses the loading dialog. Tapping a row stores the question id, its text and a
 * question index of "0", then opens QuestionActivity.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class SelectPreguntaActivity extends Activity {
	
	SharedPreferences preferences;
    /**
     * In this class it is only written by the item click handler, from the tapped row's id.
     */
    String pregunta_id;
    Ctx ctx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pregunta);
        this.ctx = new Ctx(this);
        this.preferences = this.ctx.preferences;
		
		// charla_id is captured by the worker Runnable below, which works because the variable is
		// never reassigned.
		String charla_id = this.preferences.getString("charla_id", "");
		String charla_name = this.preferences.getString("charla_name", "");

        // The talk name is shown before the request starts, so it appears even if loading fails.
        TextView dayNameTextView = findViewById(R.id.dayName);
        dayNameTextView.setText(charla_name);
        
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("Cargando...");
        mDialog.setCancelable(false);
        mDialog.show();
        
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
            	final ArrayList<ListItem> preguntasArray = new ArrayList<ListItem>();	
            	
                try
                {
                	
                    // The URL is the server base from Ctx plus "/get_questions/" and the talk id.
                    // getPreguntas returns an empty string on failure, and a reply that isn't a
                    // JSON array makes the next line throw into the JSONException handler.
                    String preguntas = SelectPreguntaActivity.this.getPreguntas(ctx.serverURL + "/get_questions/" + charla_id);
                    JSONArray preguntasJsonArray = new JSONArray(preguntas);
                    
                    Log.d("charlas", preguntasJsonArray.toString());
                    
                    // An empty array shows the "no data yet" alert. The list setup below still
                    // runs with no rows and dismisses the dialog.
                    if (preguntasJsonArray.length() > 0) {
                    	
                    	for(int i = 0; i < preguntasJsonArray.length(); i ++) {
                    		
                            // Each row uses "id" and, as its displayed name, the "text" key. A
                            // missing key throws and keeps only the rows built before it.
                            String id = preguntasJsonArray.getJSONObject(i).getString("id");
                            String nombre = preguntasJsonArray.getJSONObject(i).getString("text");
                            
                            ListItem listItem = new ListItem();
                            listItem.setName(nombre);
                            listItem.setId(id);
                            
                            preguntasArray.add(listItem);
                    		
                    	}
                    	
                    } else {

                    	runOnUiThread(new Runnable() {
							@Override
							public void run() {

		                    	AlertDialog error = new AlertDialog.Builder(SelectPreguntaActivity.this).create();
		                		error.setTitle("Preguntas");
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
		
	                    	AlertDialog error = new AlertDialog.Builder(SelectPreguntaActivity.this).create();
	                		error.setTitle("Servidor no localizable");
	        				error.setMessage("No se ha logrado establecer conexión con el servidor");
	        				error.show();
							
						}
					});

                }
               
                // Posted after any alert above on every path through the try, so the loading
                // dialog is dismissed whether the fetch worked or not.
                runOnUiThread(new Runnable() {
					@Override
					public void run() {
		                MyAdapter adapter = new MyAdapter(SelectPreguntaActivity.this, preguntasArray);
		                ListView preguntasListView = findViewById(R.id.preguntasListView);
		                preguntasListView.setAdapter(adapter);
		                preguntasListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    				public void onItemClick(AdapterView<?> parent, View view, int position, long id){

		    					ListItem listItem = preguntasArray.get(position);
		    					pregunta_id = listItem.getId();
    					    	
    							// These values go through a preferences file fetched by name with
    							// MODE_MULTI_PROCESS, not through the this.preferences field used
    							// to read the talk.
    							SharedPreferences preferences = getSharedPreferences("encuestaRoemmers", MODE_MULTI_PROCESS);
    							SharedPreferences.Editor editor = preferences.edit();
    							editor.putString("pregunta_id", pregunta_id);
								editor.putString("pregunta_text", listItem.getName());
								Log.d("text", listItem.getName());
								
								// Stored as the string "0" on every pick, overwriting any index
								// left from an earlier question.
								editor.putString("question_index", "0");
								
								// commit is synchronous, so the values are stored before
								// QuestionActivity is started.
								editor.commit();
								
		    					Intent mainIntent = new Intent(SelectPreguntaActivity.this, QuestionActivity.class);
		    					SelectPreguntaActivity.this.startActivity(mainIntent);
		    					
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
	 * Builds the same request as the other screens: a POST with no body, carrying Basic
	 * credentials from string resources and JSON headers. Any failure is printed and returned as
	 * an empty string; this includes the IOException that runHttpRequest throws after its
	 * attempts.
	 */
	public String getPreguntas(String url){
	    
    	String SetServerString = "";
        try
        {
        	
            HttpPost httpPost = new HttpPost(url);
            // Set the Basic Authentication for the request, with the account of the settings.
            String userName = getString(R.string.server_user);
            String password = getString(R.string.server_password);
            // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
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
     * At most 3 attempts, each on a fresh clone; if none raised IOException but none returned 200,
     * throw last throws the IOException it starts with, which getPreguntas catches.
     */
    public String runHttpRequest(HttpPost httpPost) throws IOException {

        int retryCount = 0;
        IOException last = new IOException("No 200 reply from " + httpPost.getURI());
        HttpParams httpParams = new BasicHttpParams();
        // This limits only how long it may take to connect, not the wait for the reply.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        // One client serves all three attempts and is shut down on both exits.
        HttpClient Client = new DefaultHttpClient(httpParams);

        while (retryCount < 3) {

            // Each attempt runs a fresh clone, since an aborted request can't be executed again.
            HttpPost attempt = null;
            try {

                attempt = (HttpPost) httpPost.clone();
                HttpResponse ServerResponse = Client.execute(attempt);
                // A non-200 status raises nothing, so it uses up one attempt and leaves last
                // unchanged, and the abort below releases the connection.
                if(ServerResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BasicResponseHandler responseHandler = new BasicResponseHandler();

                    String body = responseHandler.handleResponse(ServerResponse);
                    Client.getConnectionManager().shutdown();
                    return body;
                }
                attempt.abort();

            } catch(IOException exception) {

                // last holds the newest IOException, which is thrown if the remaining attempts
                // fail too.
                attempt.abort();
                last = exception;
            } catch (CloneNotSupportedException e) {
                // A clone failure is printed and still counts as an attempt.
                e.printStackTrace();
            }

            retryCount++;

        } /*fin de while*/
        Client.getConnectionManager().shutdown();
        throw last;
    }

}
