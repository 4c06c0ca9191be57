/*
 * Shows recent tweet images for the congress hashtag in a grid. onCreate builds the search query
 * from the stored congress JSON, and then HttpAsyncTask sends the search. Its callback hands the
 * result to processResult, which keeps the first media URL of each tweet and sets the grid
 * adapter. The progress bar stays visible until processResult or the failure callback hides it.
 */
package py.com.mambo.encuestaroemmers;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.SearchService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class Fotos extends Activity {
    private static final String SEARCH_RESULT_TYPE = "recent";
    /**
     * Upper limit on the number of tweets asked for in the single search request.
     */
    private static final int SEARCH_COUNT = 100;
    String searchQuery;
    GridView imageGrid;
    ProgressBar mainProgressBar;
    TwitterApiClient twitterApiClient;
    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotos);
        ctx = new Ctx(this);
        twitterApiClient = TwitterCore.getInstance().getApiClient();

        imageGrid = findViewById(R.id.imageGrid);
        mainProgressBar = findViewById(R.id.mainProgressBar);
        mainProgressBar.setVisibility(View.VISIBLE);

        JSONObject congresoJson = null;
        try {
            congresoJson = new JSONObject(ctx.preferences.getString("congreso_complete_data","{}"));
            String hashtag = congresoJson.optString("hashtag");
            // No stored data or hashtag, or a hashtag of zero or one character, falls back to
            // "#congreso".
            if(hashtag.length() <= 1)
                hashtag = "#congreso";
            searchQuery = hashtag;
            // Asks only for tweets that carry media and leaves out retweets.
            searchQuery = searchQuery+" filter:media -filter:retweets";
            TextView hashtagTextView = findViewById(R.id.hashtag);
            hashtagTextView.setText(hashtag);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the stored data is no JSON, searchQuery is still null when the search runs.
        new HttpAsyncTask().execute("");
    }

    public void processResult(Result<Search> result)
    {
        ArrayList<String> imageUrlArray = new ArrayList<>();
        // Only the first media item of each tweet is used, so a tweet with four photos adds one
        // URL.
        for(int i = 0; i < result.data.tweets.size();i++){
            Tweet tweet = result.data.tweets.get(i);
            if(tweet.extendedEntities.media.size() > 0){
                imageUrlArray.add(tweet.extendedEntities.media.get(0).mediaUrl);
            }
        }
        if(imageUrlArray.size() == 0)
        {
            // An empty list still goes on to set an empty adapter and hide the progress bar.
            Toast.makeText(this, "Aun no hay imagenes de "+searchQuery, Toast.LENGTH_LONG).show();
        }
        RelativeLayout mainFotosLayout = findViewById(R.id.mainFotosLayout);
        imageGrid.setAdapter(new CustomPhotoTweetAdapter(this, imageUrlArray, mainFotosLayout));
        mainProgressBar.setVisibility(View.GONE);
    }

    public void goBack(View view)
    {
        this.finish();
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            Log.d("empezando", "httpasyyntask");
            SearchService searchService = twitterApiClient.getSearchService();
            // The remaining search parameters are passed as null. enqueue returns at once, so
            // doInBackground finishes and "acabo" is logged before any result arrives, and all UI
            // work happens in the callbacks.
            Call<Search> search = searchService.tweets(searchQuery, null, null, null, SEARCH_RESULT_TYPE, SEARCH_COUNT, null, null, null, null);
            search.enqueue(new Callback<Search>() {
                @Override
                public void success(Result<Search> result) {
                    //handle succes
                    mainProgressBar.setVisibility(View.VISIBLE);
                    processResult(result);
                }

                @Override
                public void failure(TwitterException exception) {
                    //handle fail
                    exception.printStackTrace();
                    mainProgressBar.setVisibility(View.GONE);
                    Toast.makeText(Fotos.this, "Imagenes no disponibles", Toast.LENGTH_LONG).show();
                }
            });

            return "acabo";
        }

        // onPostExecute logs the result of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            Log.d("result", result);
        }
    }

}
