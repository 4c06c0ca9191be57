/*
 * Tests the speaker screen: the rows built for congress 1, the avatar each row gets and the viewer
 * a tap opens. It also checks the dialog for an empty list and the one shown inside the
 * withServer(null, …) block.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OradoresTest extends AppTest {

    @Test
    public void listsTheSpeakersAndATapOpensTheCv() {
        Oradores oradores = open(menu("1"), "Oradores", Oradores.class);
        LinearLayout rows = view(oradores, R.id.oradoresLayout);
        // The rows are added after setup returns, so the checks wait until both are there.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals(Arrays.asList("Dr. Juan Benítez", "Dra. María González"), texts(rows));
        ImageView man = rows.getChildAt(0).findViewById(R.id.avatarImageView);
        ImageView woman = rows.getChildAt(1).findViewById(R.id.avatarImageView);
        // Each avatar is checked by the resource it was created from: row 0 gets the male drawable
        // and row 1 the female one.
        assertEquals(R.drawable.avatar_hombre, shadowOf(man.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.avatar_mujer, shadowOf(woman.getDrawable()).getCreatedFromResId());

        rows.getChildAt(0).performClick();
        // The tap starts an ACTION_VIEW intent for the document viewer, with the CV's address
        // percent-encoded as its url parameter.
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://docs.google.com/viewer?url=http%3A%2F%2Flocalhost%3A8080%2Fcv%2Fjuan_benitez.pdf", viewer.getDataString());
    }

    @Test
    public void anEmptyListShowsTheNoDataDialog() {
        // Congress 9 gives an empty speaker list.
        prefs().edit().putString("congreso_id", "9").commit();
        Robolectric.buildActivity(Oradores.class).setup();
        assertDialog("Oradores", "Aún no hay datos cargados");
    }

    @Test
    public void serverDownRetriesThenShowsTheConnectionDialog() throws Exception {
        withServer(null, () -> {
            Robolectric.buildActivity(Oradores.class).setup();
            assertDialog("Error", "Verificar conexion a Internet");
        });
    }
}
