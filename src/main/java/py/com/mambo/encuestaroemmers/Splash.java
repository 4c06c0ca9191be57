/*
 * Startup screen that fetches congress and banner data before choosing the first real screen.
 * onCreate initialises the Twitter SDK, shows a progress bar and calls executeRequest, which posts
 * the saved congreso_id as JSON through a new Volley queue. A reply is stored in shared
 * preferences, and after a fixed delay the app opens MenuPrincipal if a congress id is saved, or
 * SelectCongresoActivity if not. Errors are retried after a one-second pause until the Ctx limit
 * is reached, and then a dialog is shown.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.twitter.sdk.android.core.Twitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
	
	/**
	 * Delay in milliseconds, counted from the moment the reply is handled, not from onCreate.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	Ctx ctx;
	ProgressBar mainProgressBar;
	String TAG = "splash";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

        mainProgressBar = findViewById(R.id.mainProgressBar);
		this.ctx = new Ctx(this);
		
		Twitter.initialize(this);

		mainProgressBar.setVisibility(View.VISIBLE);
		this.executeRequest("/get_data", 0);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * retryCount is the number of calls already made during this startup; the first call passes 0.
	 */
	public void executeRequest(final String queryString, final int retryCount) {
		  
	    // A new queue is made on every call, including retries, and stopped once its request is
	    // answered.
	    final RequestQueue queue = Volley.newRequestQueue(this);
	    String url = Ctx.getServerUrl() + queryString;

	    JSONObject sendJson = new JSONObject();

	    try {

	    	// If no congress has been chosen yet, the default from getString is sent.
	    	sendJson.put("congreso_id", ctx.preferences.getString("congreso_id", ""));

	    } catch (JSONException e) {
			e.printStackTrace();
		}

	    JsonObjectRequest myRequest = new JsonObjectRequest(Request.Method.POST, url, sendJson,
	    		new Response.Listener<JSONObject>() {
	    	
	    		@Override
	        	    public void onResponse(JSONObject responseJsonObject) {
	    			
	        	        queue.stop();
	        	        Log.d(TAG, responseJsonObject.toString());

	        	        try {

	        	        	// Both "congreso" and "banners" must be present. If either is missing,
	        	        	// JSONException skips the commit and nothing is stored, but the
	        	        	// navigation below still happens.
	        	        	JSONObject congresoJson = responseJsonObject.getJSONObject("congreso");
	        	        	JSONArray bannersJson = responseJsonObject.getJSONArray("banners");

							SharedPreferences.Editor editor = ctx.preferences.edit();
					    	editor.putString("congreso_complete_data", congresoJson.toString());
					    	editor.putString("banners_complete_data", bannersJson.toString());
					    	editor.commit();

						} catch (JSONException e) {
							e.printStackTrace();
						}

						mainProgressBar.setVisibility(View.GONE);

						// The Handler is created on the main thread, where Volley delivers
						// responses, so the Runnable runs there after the delay.
						new Handler().postDelayed(new Runnable(){
							
						    @Override
				            	public void run() {
						    	
						    	Intent mainIntent = new Intent(Splash.this, SelectCongresoActivity.class);
						    	
						    	// The target screen depends on congreso_id already in preferences,
						    	// not on anything in this reply.
						    	String congresoActual = Splash.this.ctx.preferences.getString("congreso_id", "");
						    	
						    	if ( !congresoActual.isEmpty() ) {
						    		mainIntent = new Intent(Splash.this, MenuPrincipal.class);
						    	}
						    	
						    	Splash.this.startActivity(mainIntent);

						    	Splash.this.finish();
						    	
					    }

					}, SPLASH_DISPLAY_LENGTH);
	    				    			
	    		}
	    },

	    new Response.ErrorListener() {
	    
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            queue.stop();
		            Log.d(TAG, "Error: " + error.getMessage());
		            
		            // Because retryCount starts at 0, the request is made MAX_RETRY_COUNT + 1
		            // times in all before the dialog appears. Each retry waits for the timer and
		            // builds a new queue.
		            if (retryCount < ctx.MAX_RETRY_COUNT) {
		            	
		            	// One 1000 ms interval; onTick does nothing, and only onFinish does work.
		            	new CountDownTimer(1000, 1000) {
		            	
			            	public void onTick(long millisUntilFinished) {
			            	}
			            	
			            	public void onFinish() {
			                	Splash.this.executeRequest(queryString, retryCount + 1);
			            	}

			            }.start();
		            	
		            } else {
		            	
		            	ctx.displayDialog("Error", "Verificar conexion a Internet");
		            	
		            }
		            
		        }
		    
		   }
		
		) {

	    
			@Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> headers = new HashMap<String, String>();
	            // Basic credentials come from the same string resources the other screens use,
	            // joined as "user:password" and encoded with NO_WRAP.
	            String credentials = getString(R.string.server_user) + ":" + getString(R.string.server_password);
	            String auth = "Basic "
	                    + Base64.encodeToString(credentials.getBytes(),
	                    		Base64.NO_WRAP);
	            headers.put("Content-Type", "application/json");
	            headers.put("Authorization", auth);
	            return headers;
	        }
	    	
		}    	
		
		;
	   
		// On top of the outer retries, Volley itself retries each request before onErrorResponse
		// fires, using the Ctx socket timeout and its default retry count and backoff.
		myRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(myRequest);
		    
	}
	
}
