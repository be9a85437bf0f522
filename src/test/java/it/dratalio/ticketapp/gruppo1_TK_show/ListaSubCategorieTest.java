/*
 * Tests the sub-category picker. With Milano coordinates and the ristorazione category set in
 * Setup, it first downloads offers through FirstActivityTest.download and then opens
 * ListaSubCategorie. It taps the second of the picker's two rows and checks that Setup stores
 * Sushi. It then checks that FirstActivity, opened from the started intent, shows only tk-0003 on
 * its third page.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import static it.dratalio.ticketapp.gruppo1_TK_show.FirstActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.oggetti.Categorie2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListaSubCategorieTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void choosingASubCategoryNarrowsTheCategoryPage() throws Exception {
        Setup setup = Setup.getSetup();
        setup.setTkCitta("Milano");
        setup.setLat(45.48);
        setup.setLon(9.175);
        setup.setCategoria("ristorazione");
        // The download finishes before the screen is built, so the picker starts with the offers
        // already fetched for the category set above.
        FirstActivityTest.download(setup);
        ListaSubCategorie screen = Robolectric.buildActivity(ListaSubCategorie.class).setup().get();
        ListView list = screen.findViewById(R.id.ListViewDemo);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Sushi", ((Categorie2) adapter.getItem(1)).getCategoria2());
        // The click goes to the row view itself rather than through performItemClick, and Setup is
        // checked right after with no wait.
        adapter.getView(1, null, list).performClick();

        assertEquals("Sushi", setup.getCategoria2());
        FirstActivity main = Robolectric.buildActivity(FirstActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Index 2 picks the list on FirstActivity's third page, the one expected to show the
        // narrowed offers.
        ListView page = FirstActivityTest.list(main, 2);
        waitFor(() -> page.getAdapter() != null);
        assertEquals(Arrays.asList("tk-0003"), FirstActivityTest.uuids(page));
    }
}
