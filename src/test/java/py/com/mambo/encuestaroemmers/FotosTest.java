/*
 * Robolectric tests of the Fotos screen. They cover the hashtag heading and the photo grid for
 * congress 1, and the default #congreso search when the stored hashtag is missing or a single
 * character. They also cover the toast when no photos are found, and the toast and hidden spinner
 * when the search service cannot be reached.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FotosTest extends AppTest {

    @Test
    public void showsThePhotosOfTheHashtagWithoutRetweets() {
        Fotos fotos = open(menu("1"), "Fotos", Fotos.class);
        assertEquals("#cardio2026", texts(view(fotos, R.id.hashtag)).get(0));
        GridView grid = view(fotos, R.id.imageGrid);
        // The grid gets its adapter only after the search answers, so the test runs the looper
        // until then.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList("http://localhost:8080/media/foto1.png", "http://localhost:8080/media/foto2.png"),
                Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1)));
        // Only these two photos are expected, with retweets left out.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void aMissingOrOneCharacterHashtagSearchesTheDefaultOneAndNoPhotosShowAToast() {
        // No congreso_complete_data is stored in this test, so the hashtag is missing.
        Fotos noData = Robolectric.buildActivity(Fotos.class).setup().get();
        assertEquals("#congreso", texts(view(noData, R.id.hashtag)).get(0));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Aun no hay imagenes de #congreso filter:media -filter:retweets", ShadowToast.getTextOfLatestToast());
        // Clears the first toast so that the next wait sees only the toast from the second screen.
        ShadowToast.reset();

        // A hashtag of just "#" is one character long and must fall back the same way as a missing
        // one.
        prefs().edit().putString("congreso_complete_data", "{\"hashtag\":\"#\"}").commit();
        Fotos fotos = Robolectric.buildActivity(Fotos.class).setup().get();
        assertEquals("#congreso", texts(view(fotos, R.id.hashtag)).get(0));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Aun no hay imagenes de #congreso filter:media -filter:retweets", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSearchStopsTheSpinnerAndSaysSo() {
        String twitterUrl = System.getProperty("twitter.api.url");
        // Points the search base URL at port 1 on localhost, so the request fails.
        System.setProperty("twitter.api.url", "http://localhost:1");
        try {
            prefs().edit().putString("congreso_complete_data", "{\"hashtag\":\"#cardio2026\"}").commit();
            Fotos fotos = Robolectric.buildActivity(Fotos.class).setup().get();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Imagenes no disponibles", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, view(fotos, R.id.mainProgressBar).getVisibility());
        } finally {
            System.setProperty("twitter.api.url", twitterUrl);
        }
    }
}
