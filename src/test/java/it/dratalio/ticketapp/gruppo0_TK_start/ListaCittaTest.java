/*
 * Opens the city list, which fills from the ticket server in the background, and taps its second
 * row. The pick is checked both as the activity's result and as the city saved in MyDatabase.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.TicketServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListaCittaTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void theServerCitiesAreListedByRegionAndTheTappedOneIsReturned() throws Exception {
        ListaCitta activity = Robolectric.buildActivity(ListaCitta.class).setup().get();
        ListView list = activity.findViewById(R.id.ListViewDemo);
        // Polls for up to 20 s, idling the main looper between sleeps, until the background load
        // sets the list's adapter.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals("cities with offers, sorted by region", 4, list.getAdapter().getCount());
        // Row 1 is the second city in region order. Building its view straight from the adapter
        // reads the region label without waiting for the list to lay out its children.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Emilia-Romagna", ((TextView) row.findViewById(R.id.btRegion)).getText().toString());
        // Both the position and the id are 1, matching the row just built.
        list.performItemClick(row, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Bologna", shadowOf(activity).getResultIntent().getStringExtra("result"));
        Cursor city = MyDatabase.getInstance(activity).fetchMyCity();
        city.moveToFirst();
        assertEquals("Bologna", city.getString(0));
    }
}
