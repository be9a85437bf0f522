package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.dratalio.ticketapp.MyDatabase;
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

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void changingCityDownloadsItsOffersAndReturnsToTheMainScreen() throws Exception {
        Setup.getSetup().setTkCitta("Milano");
        ListaCitta2 screen = Robolectric.buildActivity(ListaCitta2.class).setup().get();
        ListView list = screen.findViewById(R.id.ListViewDemo);
        Attesa.finche(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        int roma = 0;
        while (!((Cities) adapter.getItem(roma)).getProvincia().equals("Roma")) roma++;
        list.performItemClick(adapter.getView(roma, null, list), roma, roma);
        Attesa.finche(screen::isFinishing);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Roma", next.getStringExtra("cityStart"));
        assertEquals("Roma", Setup.getSetup().getTkCitta());
        Cursor c = MyDatabase.getInstance(screen).fetchTicketByVetrina("");
        assertEquals(3, c.getCount());
        while (c.moveToNext()) assertEquals("Roma", c.getString(34));
    }
}
