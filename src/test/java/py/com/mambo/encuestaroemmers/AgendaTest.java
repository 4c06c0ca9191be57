/*
 * Robolectric tests of the Agenda screen. They page through the days of congress 1 from the
 * shipped server data and hand a row to the calendar. They also check a row with no duration and a
 * congress with no agenda.
 */
package py.com.mambo.encuestaroemmers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AgendaTest extends AppTest {

    @Test
    public void showsADayAtATimeAndAddsARowToTheCalendar() {
        Agenda agenda = open(menu("1"), "Agenda", Agenda.class);
        LinearLayout rows = view(agenda, R.id.agendaLayout);
        View forward = view(agenda, R.id.avanzarFecha);
        View back = view(agenda, R.id.retrocederFecha);
        // Rows arrive after an asynchronous request, so the test runs the looper until the first
        // day's two rows are there.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("5 marzo, 2026", texts(view(agenda, R.id.diaTextView)).get(0));
        assertEquals(Arrays.asList("8:30", "Hipertensión arterial˚\nDr. Juan Benítez˚"), texts(rows.getChildAt(0)));
        assertEquals("10:30", texts(rows.getChildAt(1)).get(0));
        // On the first day only the forward control is expected to show.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(forward.getVisibility(), back.getVisibility()));

        forward.performClick();
        assertEquals("6 marzo, 2026", texts(view(agenda, R.id.diaTextView)).get(0));
        assertEquals(1, rows.getChildCount());
        // The test expects the second day to be the last, so forward hides and back shows.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(forward.getVisibility(), back.getVisibility()));
        back.performClick();
        assertEquals("5 marzo, 2026", texts(view(agenda, R.id.diaTextView)).get(0));

        // The row's add button must start a calendar edit intent with the topic as title and with
        // begin and end times.
        rows.getChildAt(0).findViewById(R.id.addEventAgenda).performClick();
        Intent event = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Hipertensión arterial", event.getStringExtra("title"));
        long begin = event.getLongExtra("beginTime", 0);
        // The expected begin is the row's 8:30 on the shown day, turned into millis in the default
        // time zone by Joda's LocalDateTime.toDateTime.
        assertEquals(new org.joda.time.LocalDateTime(2026, 3, 5, 8, 30).toDateTime().getMillis(), begin);
        // End is expected 45 minutes after begin, that is begin plus 2,700,000 ms.
        assertEquals(begin + 45 * 60 * 1000, event.getLongExtra("endTime", 0));
    }

    @Test
    public void aRowWithoutADurationOpensNoCalendarAndKeepsTheScreen() throws Exception {
        // Serves a single row whose duracion and disertante are empty strings.
        withServer("{\"congresos\":[{\"id\":\"1\",\"agenda\":[{\"fecha\":\"2026-3-5 8:30:00\",\"tema\":\"Apertura\",\"disertante\":\"\",\"duracion\":\"\"}]}]}", () -> {
            prefs().edit().putString("congreso_id", "1").commit();
            Agenda agenda = Robolectric.buildActivity(Agenda.class).setup().get();
            LinearLayout rows = view(agenda, R.id.agendaLayout);
            waitFor(() -> rows.getChildCount() == 1);
            rows.getChildAt(0).findViewById(R.id.addEventAgenda).performClick();
            assertNull(shadowOf(app()).getNextStartedActivity());
            assertFalse(agenda.isFinishing());
        });
    }

    @Test
    public void anEmptyAgendaShowsItsDialog() {
        // The test expects congress 9 to have no agenda in the shipped data, so the screen's empty
        // dialog appears.
        prefs().edit().putString("congreso_id", "9").commit();
        Robolectric.buildActivity(Agenda.class).setup();
        assertDialog("Agenda", "Aun no hay datos cargados");
    }
}
