/*
 * Tests the filter screen against the main screen. Each test sets Setup's filter state, opens
 * FiltriActivity and acts on one control. It then checks the values written back to Setup and,
 * through applica, the main list those filters produce. Drags on the range bars are built from raw
 * motion events, and downloads and list access use FirstActivityTest's helpers.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltriActivityTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    private Setup setup;

    @Before
    public void milano() {
        // Runs before each test with the same user id and position as FirstActivityTest, so the
        // orders and distances expected here match those there.
        setup = Setup.getSetup();
        setup.setTkID("10001");
        // by the Sushi Zen offer (tk-0003)
        setup.setLat(45.48);
        setup.setLon(9.175);
    }

    /** Applies the filters and gives the list of the main screen's page they return to. */
    private static ListView applica(FiltriActivity filtri, int pagina) throws InterruptedException {
        filtri.findViewById(R.id.btApplica).performClick();
        // Apply only records the intent for the main screen, so the test builds that screen from
        // the recorded intent itself.
        FirstActivity main = Robolectric.buildActivity(FirstActivity.class, shadowOf(filtri).getNextStartedActivity()).setup().get();
        ListView list = FirstActivityTest.list(main, pagina);
        FirstActivityTest.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static void trascina(View barra, float daX, float aX) {
        // Sends down, move and up events at mid-height from daX to aX within 100 ms. All three
        // share the same down time, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        float y = barra.getHeight() / 2f;
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, daX, y, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, aX, y, 0));
        barra.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, aX, y, 0));
    }

    @Test
    public void sortChoiceReordersTheMainList() throws Exception {
        FirstActivityTest.download(setup);
        setup.setCategoria("Vetrina");
        setup.setSortingAdapterType(2);
        FiltriActivity filtri = Robolectric.buildActivity(FiltriActivity.class).setup().get();

        // Tapping the newest choice changes the sort type from 2 to 3 on its own, before Apply is
        // pressed.
        filtri.findViewById(R.id.selNuovi).performClick();

        assertEquals(3, setup.getSortingAdapterType());
        // newest first (by most downloaded they were tk-0003, tk-0001, tk-0004, tk-0002)
        assertEquals(Arrays.asList("tk-0002", "tk-0004", "tk-0001", "tk-0003"), FirstActivityTest.uuids(applica(filtri, 0)));
    }

    @Test
    public void radiusChangesWhatVicinoLists() throws Exception {
        FirstActivityTest.download(setup);
        setup.setCategoria("Vicino a te");
        FiltriActivity filtri = Robolectric.buildActivity(FiltriActivity.class).setup().get();
        View km = filtri.findViewById(R.id.rangeKm);
        // Takes a third of the bar's height as the horizontal inset of its track, so the usable
        // width is the bar width minus twice that inset.
        float bordo = km.getHeight() / 3f;

        // Starts in the middle and ends 3/100 of the way along the track, which the label reads as
        // 3 Km. For a bar 300 px wide and 30 px high, bordo is 10 and the drag ends at 10 + 280 ×
        // 3 / 100 = 18.4 px.
        trascina(km, km.getWidth() / 2f, bordo + (km.getWidth() - 2 * bordo) * 3 / 100);

        assertEquals("3 Km", ((TextView) filtri.findViewById(R.id.txtKm)).getText().toString());
        assertEquals(3, setup.getTk_ricerca_km());
        // tk-0004, 4.8 km away, is left out
        assertEquals(Arrays.asList("tk-0003", "tk-0001", "tk-0002"), FirstActivityTest.uuids(applica(filtri, 1)));
    }

    @Test
    public void resetRestoresTheDefaults() {
        setup.setCategoria("ristorazione");
        setup.setSortingAdapterType(2);
        setup.setTk_ricerca_km(10);
        setup.setCategoria2("Sushi");
        FiltriActivity filtri = Robolectric.buildActivity(FiltriActivity.class).setup().get();
        assertEquals("10 Km", ((TextView) filtri.findViewById(R.id.txtKm)).getText().toString());
        View prezzo = filtri.findViewById(R.id.rangePrezzo);
        // Drags the price bar's right end from its last pixel to the middle, and the maximum label
        // then reads € 250.
        trascina(prezzo, prezzo.getWidth() - 1, prezzo.getWidth() / 2f);
        assertEquals("€ 250", ((TextView) filtri.findViewById(R.id.txtMax)).getText().toString());

        // Reset restores the defaults without Apply being pressed and returns to the main screen,
        // keeping the category that was chosen.
        filtri.findViewById(R.id.btResetta).performClick();

        assertEquals(6, setup.getSortingAdapterType());
        assertEquals(50, setup.getTk_ricerca_km());
        assertEquals(0, setup.getTk_prezzo_min());
        assertEquals(500, setup.getTk_prezzo_max());
        assertEquals("", setup.getCategoria2());
        // The applied-filters counter also goes back to 0.
        assertEquals(0, setup.getTkFiltriApplicati());
        Intent next = shadowOf(filtri).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ristorazione", next.getStringExtra("categoriaReturn"));
    }
}
