/*
 * Robolectric test of the city picker. It seeds the shared Setup with a current city, a download
 * status and coordinates, then waits for the city list to fill. It taps the Roma row and checks
 * that the choice is saved. Finally it opens FirstActivity from the intent the picker started and
 * checks which offers that activity's first list holds. The polling and list-reading helpers come
 * from FirstActivityTest.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import static it.dratalio.ticketapp.gruppo1_TK_show.FirstActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.oggetti.Cities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListaCitta2Test {

    /**
     * Every test in the class runs with this rule active; other tests build their request URLs
     * from its address().
     */
    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void changingCityListsTheNewCitysOffers() throws Exception {
        Setup setup = Setup.getSetup();
        setup.setTkCitta("Milano");
        // All Setup values are written before the activity is built, because Setup.getSetup()
        // returns the instance the screens read.
        setup.setTkStatusDownload("1");
        // the user stands in Roma
        setup.setLat(41.9);
        setup.setLon(12.48);
        ListaCitta2 screen = Robolectric.buildActivity(ListaCitta2.class).setup().get();
        ListView list = screen.findViewById(R.id.ListViewDemo);
        // The list fills asynchronously, so the test polls until rows exist; reading the adapter
        // sooner could give null or zero rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        int roma = 0;
        while (!((Cities) adapter.getItem(roma)).getProvincia().equals("Roma")) roma++;
        // A freshly built row view is passed as the clicked view, and the row's position doubles
        // as its id.
        list.performItemClick(adapter.getView(roma, null, list), roma, roma);
        // Picking a city finishes the picker; waiting for that ensures the choice is stored before
        // Setup is checked.
        waitFor(screen::isFinishing);

        assertEquals("Roma", setup.getTkCitta());
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Robolectric does not launch the next screen by itself, so the started intent is replayed
        // into a new FirstActivity.
        FirstActivity main = Robolectric.buildActivity(FirstActivity.class, next).setup().get();
        ListView vetrina = FirstActivityTest.list(main, 0);
        waitFor(() -> vetrina.getAdapter() != null);
        List<String> offers = FirstActivityTest.uuids(vetrina);
        // Sorting makes the check independent of the order in which the offers arrive.
        offers.sort(null);
        assertEquals(Arrays.asList("tk-0005", "tk-0006", "tk-0010"), offers);
    }
}
