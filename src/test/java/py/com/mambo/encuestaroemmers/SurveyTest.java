/*
 * Tests the survey flow from the choice of day and talk, through each question, to sending.
 * Choices go into the shared preferences, and each answer is a row in the local responses table
 * with a sended flag. Sending uploads the rows whose flag is 0. The helpers open a fresh database
 * handle per call and read adapter rows and response rows as strings, so a test can compare whole
 * lists. Several tests seed preferences or rows first and build a screen directly, skipping the
 * menu.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SurveyTest extends AppTest {

    /**
     * Each call makes and connects a new Ctx on the app context, so no handle is kept between
     * calls.
     */
    static Ctx db() {
        Ctx ctx = new Ctx(app());
        ctx.connectDb();
        return ctx;
    }

    /**
     * Inserts one response row straight into the table; sended 1 marks it as already uploaded and
     * 0 as pending.
     */
    static void saveResponse(String questionId, String optionId, int sended) {
        ContentValues values = new ContentValues();
        values.put("question_id", questionId);
        values.put("option_id", optionId);
        values.put("sended", sended);
        db().db.insertQuery("responses", values);
    }

    /**
     * Reads every row ordered by id and formats each as question:option:sended, so a pending
     * answer of option 2 to question 1001 becomes "1001:2:0".
     */
    static List<String> responses() {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> row : db().queryList("select * from responses order by id")) {
            rows.add(row.get("question_id") + ":" + row.get("option_id") + ":" + row.get("sended"));
        }
        return rows;
    }

    /**
     * Waits for the adapter, builds each row with no recycled view and joins its texts with "|",
     * so a talk row gives its title and then its speaker.
     */
    static List<String> rows(ListView list) {
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void dayPickStoresTheDayAndOpensTheTalks() {
        prefs().edit().putString("congreso_id", "1").putString("congreso_name", "Congreso Paraguayo de Cardiología")
                .putString("congreso_logo", "http://localhost:8080/logos/congreso1.png").commit();
        SelectDayActivity days = Robolectric.buildActivity(SelectDayActivity.class).setup().get();
        ListView list = view(days, R.id.listView);
        assertEquals(Arrays.asList("Jueves 5 de marzo", "Viernes 6 de marzo"), rows(list));
        // A day has no description: its dropdown row has one line, as its list row.
        assertEquals(Arrays.asList("Jueves 5 de marzo"), texts(((MyAdapter) list.getAdapter()).getDropDownView(0, null, list)));
        assertEquals("Congreso Paraguayo de Cardiología", texts(view(days, R.id.nombreCongreso)).get(0));
        ImageView logo = view(days, R.id.logoCongreso);
        assertEquals(96, logo.getDrawable().getIntrinsicWidth());

        click(list, 1);
        // Row 1 is the second day, stored with its id "12" and its name before the talk list
        // opens.
        assertEquals("12", prefs().getString("day_id", ""));
        assertEquals("Viernes 6 de marzo", prefs().getString("day_name", ""));
        next(SelectCharlaActivity.class);
    }

    @Test
    public void noDaysAndServerDownShowTheirDialogs() throws Exception {
        // Congress 9 has no days; this dialog's text differs from the one the speaker and congress
        // screens use for an empty list.
        prefs().edit().putString("congreso_id", "9").commit();
        Robolectric.buildActivity(SelectDayActivity.class).setup();
        assertDialog("Días", "Aún no existen datos cargados en el sistema");
        withServer(null, () -> {
            Robolectric.buildActivity(SelectDayActivity.class).setup();
            // Inside the withServer(null, …) block this screen shows its own dialog, not the
            // "Error" dialog of the other screens.
            assertDialog("Servidor no localizable", "No se ha logrado establecer conexión con el servidor");
        });
    }

    @Test
    public void aDayListThatFailsOnceLoadsOnTheRetry() throws Exception {
        // withFlakyServer is given a one-day list, and the screen must still end up with that
        // single row.
        withFlakyServer("[{\"id\":\"11\",\"name\":\"Jueves 5 de marzo\"}]", () -> {
            SelectDayActivity days = Robolectric.buildActivity(SelectDayActivity.class).setup().get();
            assertEquals(Arrays.asList("Jueves 5 de marzo"), rows(view(days, R.id.listView)));
        });
    }

    @Test
    public void talkWithoutQuestionsShowsADialogAndStays() {
        SelectCharlaActivity charlas = open(menu("1"), "Encuesta", SelectCharlaActivity.class);
        ListView list = view(charlas, R.id.charlasListView);
        assertEquals(Arrays.asList("Hipertensión arterial|Dr. Juan Benítez", "Insuficiencia cardíaca|Dra. María González"), rows(list));
        // The second talk has no questions, so a dialog shows and no screen is started.
        click(list, 1);
        assertDialog("Preguntas", "Aún no existen preguntas cargadas en el sistema");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void questionPickStoresItAndOpensTheQuestion() {
        prefs().edit().putString("charla_id", "101").putString("charla_name", "Hipertensión arterial").commit();
        SelectPreguntaActivity preguntas = Robolectric.buildActivity(SelectPreguntaActivity.class).setup().get();
        assertEquals("Hipertensión arterial", texts(view(preguntas, R.id.dayName)).get(0));
        ListView list = view(preguntas, R.id.preguntasListView);
        assertEquals(Arrays.asList("¿Cómo califica la charla?", "¿Recomendaría al orador?"), rows(list));
        click(list, 1);
        assertEquals("1002", prefs().getString("pregunta_id", ""));
        assertEquals("¿Recomendaría al orador?", prefs().getString("pregunta_text", ""));
        // question_index is "0" even though row 1 was picked; the question id and text come from
        // the picked row.
        assertEquals("0", prefs().getString("question_index", ""));
        next(QuestionActivity.class);
    }

    @Test
    public void answersAreSavedQuestionByQuestionUpToTheSendScreen() {
        SelectCharlaActivity charlas = open(menu("1"), "Encuesta", SelectCharlaActivity.class);
        ListView talks = view(charlas, R.id.charlasListView);
        rows(talks);
        click(talks, 0);
        QuestionActivity first = next(QuestionActivity.class);
        // Picking talk 0 stores talk id 101, the first question 1001, hasNext "1" and index "0"
        // before the first question screen opens.
        assertEquals(Arrays.asList("1001", "1", "0", "101"), Arrays.asList(prefs().getString("pregunta_id", ""),
                prefs().getString("hasNext", ""), prefs().getString("question_index", ""), prefs().getString("charla_id", "")));
        ListView options = view(first, R.id.questionListView);
        assertEquals(Arrays.asList("Excelente", "Buena", "Regular"), rows(options));
        assertEquals("¿Cómo califica la charla?", texts(view(first, R.id.questionText)).get(0));
        // The back button is gone on the first question and visible from the second on.
        assertEquals(View.GONE, view(first, R.id.backQuestionButton).getVisibility());

        find(first.getWindow().getDecorView(), "Siguiente").performClick();
        // Siguiente with no option chosen only shows this dialog; the single row seen after the
        // next tap shows nothing was saved here.
        assertDialog("Info", "Por favor eliga una opción");
        click(options, 1);
        find(first.getWindow().getDecorView(), "Siguiente").performClick();
        // Option row 1 is saved as option id 2, still unsent.
        assertEquals(Arrays.asList("1001:2:0"), responses());
        // The banner shows; a tap on it moves on at once.
        view(first, R.id.bannerImage).performClick();

        QuestionActivity second = next(QuestionActivity.class);
        assertEquals("1", prefs().getString("question_index", ""));
        assertEquals(Arrays.asList("Sí", "No"), rows(view(second, R.id.questionListView)));
        assertEquals(View.VISIBLE, view(second, R.id.backQuestionButton).getVisibility());
        // Terminar opens the send screen while the second question screen stays usable, so its
        // back button can be tapped next.
        open(second, "Terminar", SendResponseActivity.class);

        view(second, R.id.backQuestionButton).performClick();
        // Back reopens question 1001 as a new activity.
        QuestionActivity again = next(QuestionActivity.class);
        click(view(again, R.id.questionListView), 2);
        find(again.getWindow().getDecorView(), "Siguiente").performClick();
        // Choosing row 2 gives option 3, and 1001 still has a single row: the new answer replaces
        // the old one.
        assertEquals(Arrays.asList("1001:3:0"), responses());
        view(again, R.id.bannerImage).performClick();

        QuestionActivity last = next(QuestionActivity.class);
        click(view(last, R.id.questionListView), 0);
        find(last.getWindow().getDecorView(), "Siguiente").performClick();
        // After the banner's 3 s the last question opens the send screen.
        next(SendResponseActivity.class);
        // Row 0 of the last question is option 4, saved after the earlier answer.
        assertEquals(Arrays.asList("1001:3:0", "1002:4:0"), responses());
    }

    @Test
    public void anAlreadySentQuestionShowsItsDialog() {
        // A sended row for question 1001 is enough for the screen at index 0 of talk 101 to refuse
        // a second answer.
        saveResponse("1001", "1", 1);
        prefs().edit().putString("charla_id", "101").putString("question_index", "0").commit();
        Robolectric.buildActivity(QuestionActivity.class).setup();
        assertDialog("Info", "Ya respondio a la encuesta de esta charla");
    }

    @Test
    public void aQuestionThatCannotLoadClosesTheLoadingDialogAndSaysSo() throws Exception {
        withServer(null, () -> {
            Robolectric.buildActivity(QuestionActivity.class).setup();
            assertDialog("Servidor no localizable", "No se ha logrado establecer conexión con el servidor");
            // Every shown dialog is checked, so no ProgressDialog may still be showing alongside
            // the error.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
    }

    @Test
    public void withoutBannersNextMovesOnAtOnce() {
        // Only the talk and index are stored here, with no banner data, and Siguiente alone moves
        // to index 1 without a banner tap.
        prefs().edit().putString("charla_id", "101").putString("question_index", "0").commit();
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        ListView options = view(question, R.id.questionListView);
        rows(options);
        click(options, 0);
        find(question.getWindow().getDecorView(), "Siguiente").performClick();
        next(QuestionActivity.class);
        assertEquals("1", prefs().getString("question_index", ""));
    }

    @Test
    public void sendingUploadsTheUnsentRowsMarksThemAndFinishes() {
        saveResponse("1001", "2", 0);
        saveResponse("1002", "4", 0);
        // Question 2001's row is already sended, so only the other two rows are uploaded.
        saveResponse("2001", "6", 1);
        SendResponseActivity confirm = Robolectric.buildActivity(SendResponseActivity.class).setup().get();
        find(confirm.getWindow().getDecorView(), "Volver a las preguntas").performClick();
        // "Volver a las preguntas" only finishes the confirm screen.
        assertTrue(confirm.isFinishing());

        SendingActivity sending = open(confirm, "Enviar respuestas", SendingActivity.class);
        // The sending screen starts in a cleared task and then goes on to the finish screen by
        // itself.
        assertTrue((sending.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        next(FinnishActivity.class);
        assertEquals(Arrays.asList("1001", "1002"), Arrays.asList(server.uploads.get(0).optString("question_id"),
                server.uploads.get(1).optString("question_id")));
        assertEquals(2, server.uploads.size());
        // After the upload every row is sended 1; the third one already was.
        assertEquals(Arrays.asList("1001:2:1", "1002:4:1", "2001:6:1"), responses());
    }

    @Test
    public void aFailedUploadKeepsTheRowsUnsentAndStillFinishes() throws Exception {
        saveResponse("1001", "2", 0);
        withServer(null, () -> {
            Robolectric.buildActivity(SendingActivity.class).setup();
            next(FinnishActivity.class);
        });
        // The failed upload leaves the row at sended 0, though the finish screen still opens.
        assertEquals(Arrays.asList("1001:2:0"), responses());
    }

    @Test
    public void finishReturnsToTheMenuAfterTenSecondsOrAtOnceOnATap() {
        Robolectric.buildActivity(FinnishActivity.class).setup();
        MenuPrincipal menu = next(MenuPrincipal.class);
        // With no tap, the finish screen still opens the menu, whose intent carries exactly
        // FLAG_ACTIVITY_CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, menu.getIntent().getFlags());

        FinnishActivity finnish = Robolectric.buildActivity(FinnishActivity.class).setup().get();
        // A tap on the layout starts the menu at once and finishes the finish screen.
        view(finnish, R.id.finnishLayout).performClick();
        assertEquals(MenuPrincipal.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(finnish.isFinishing());
    }
}
