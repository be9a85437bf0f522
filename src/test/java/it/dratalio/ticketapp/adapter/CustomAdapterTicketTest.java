/*
 * Exercises the favourite heart on a showcase row end to end. Tapped while logged out, it offers
 * the login through a snackbar and changes nothing. Tapped while logged in, it asks the ticket
 * server to add or remove the favourite and mirrors the reply in the ticket table and in the row's
 * item. It reuses FirstActivityTest's download, open, list and waitFor helpers and reads
 * favourites back through fetchPreferiti.
 */
package it.dratalio.ticketapp.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivityTest;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomAdapterTicketTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    /**
     * Concatenates the uuids in column 33 of the favourite rows, so one favourite reads as its
     * uuid and none reads as the empty string.
     */
    private static String preferiti(MyDatabase db) {
        Cursor c = db.fetchPreferiti();
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(33));
        return s.toString();
    }

    @Test
    public void theHeartTogglesTheFavouriteOnTheServerAndInTheTable() throws Exception {
        Setup setup = Setup.getSetup();
        setup.setTkID("10001");
        setup.setLat(45.48);
        setup.setLon(9.175);
        // With sort type 2 and this position, the first row is tk-0003, the offer whose heart is
        // tapped below.
        setup.setSortingAdapterType(2);
        FirstActivityTest.download(setup);
        FirstActivity a = FirstActivityTest.open(null);
        ListView lv = FirstActivityTest.list(a, 0);
        FirstActivityTest.waitFor(() -> lv.getChildCount() > 0);
        View heart = lv.getChildAt(0).findViewById(R.id.img_preferito);
        MyDatabase db = MyDatabase.getInstance(setup);

        // logged out: the snackbar leads to the login
        heart.performClick();
        FirstActivityTest.waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The login intent is recorded on the application and not on the activity, so it is read
        // from the Setup shadow.
        Intent login = shadowOf(setup).getNextStartedActivity();
        assertEquals(MyLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", preferiti(db));

        setup.setTkStatusLogin("1");
        heart.performClick();
        // The add request runs in the background, so the test waits for the table to show the
        // favourite instead of checking right after the click.
        FirstActivityTest.waitFor(() -> preferiti(db).equals("tk-0003"));
        assertEquals("1", ((CustomAdapterTicket) lv.getAdapter()).getItem(0).getPreferito());

        // a reply that is no answer of the server changes nothing
        String url = CustomAdapterTicket.url_add_pref;
        // Points the add request at a page that answers with something other than the server's
        // reply. The old value is put back before the next real click.
        CustomAdapterTicket.url_add_pref = "http://" + server.address() + "/privacy?";
        heart.performClick();
        // execute() queues this empty task on AsyncTask's serial executor. When it finishes, any
        // task the click put on that executor has finished too, which lets the test check that
        // nothing changed.
        AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        FirstActivityTest.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
        CustomAdapterTicket.url_add_pref = url;
        assertEquals("tk-0003", preferiti(db));
        // A second tap with the real endpoint removes the favourite, leaving none and setting the
        // item's flag back to "0".
        heart.performClick();
        FirstActivityTest.waitFor(() -> preferiti(db).isEmpty());
        assertEquals("0", ((CustomAdapterTicket) lv.getAdapter()).getItem(0).getPreferito());
    }
}
