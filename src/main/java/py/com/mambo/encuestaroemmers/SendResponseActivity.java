/*
 * Confirmation screen: backToQuestions closes it and returns to the screen below, while
 * sendResponses starts SendingActivity.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.view.View;

public class SendResponseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_response);

	}
	
	public void backToQuestions(View view) {
		finish();
	}
	
	public void sendResponses(View view) {
        Intent intent = new Intent(getApplicationContext(), SendingActivity.class);

        // For a clean start
        ComponentName cn = intent.getComponent();
        // makeRestartActivityTask starts SendingActivity as the root of a new task, clearing the
        // screens that were stacked below.
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        startActivity(mainIntent);

		
	}
	
}
