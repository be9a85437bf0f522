/*
 * Drives the GetTickets download task against the local ticket server and reads the results back
 * through MyDatabase. A download replaces the whole ticket table, a failed or non-JSON reply
 * leaves the table as it was, and a decimal download count still lets the task finish uncancelled.
 * The run helper executes a task and pumps the main looper until the task is done. serverOffer
 * edits the server's data, which TicketServerRule resets before each test. The last test checks
 * which profile values Setup.onCreate restores from the preferences and from the database.
 */
package it.dratalio.ticketapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetTicketsTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    /**
     * Starts the task, then alternates idling the main looper with short sleeps so the background
     * work can end and onPostExecute can run on the main thread. After 20 s it stops waiting and
     * fails on the status check instead of hanging.
     */
    private static void run(AsyncTask<Void, ?, ?> task) throws InterruptedException {
        task.execute();
        long end = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void downloadFillsTheTicketTableAndTheNextOneReplacesIt() throws Exception {
        Setup setup = Setup.getSetup();
        // The search term is left empty here and appended per call, so the same query asks first
        // for Milano's offers and then for Roma's.
        String url = "https://" + setup.getServerAddress() + setup.getApiEndPoint() + "?CMD=TK&idutente=10001&qricerca=";
        MyDatabase db = MyDatabase.getInstance(setup);

        run(new GetTickets(setup, url + "Milano"));
        // An empty showcase filter counts every stored row, which is 4 after the Milano download.
        Cursor c = db.fetchTicketByVetrina("");
        assertEquals(4, c.getCount());
        // the readers' column order: read back one offer as the detail screen and the lists do
        c = db.fetchSingleTicket("tk-0001");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals("GINO", c.getString(1));
        assertEquals("Pizza e bibita", c.getString(2));
        assertEquals("ristorazione", c.getString(4));
        assertEquals(34, c.getInt(5));
        assertEquals(4, c.getInt(6));
        assertEquals("2030-06-30", c.getString(14));
        assertEquals("Pizzeria", c.getString(21));
        // Column 33 holds the offer's uuid and column 34 its city. CustomAdapterTicketTest reads
        // the uuid from the same position, so changing the table's column order breaks those
        // checks too.
        assertEquals("tk-0001", c.getString(33));
        assertEquals("Milano", c.getString(34));
        assertEquals("http://www.offers.example/TICKET_NEW/GALLERY/gino_1.jpg", c.getString(36));
        assertEquals(1, c.getInt(38));
        assertEquals("1", c.getString(40));
        // This one column is looked up by name, so the check covers the column's name as well as
        // the stored HTML text.
        assertEquals("<p>Presenta il codice del ticket alla cassa.</p>", c.getString(c.getColumnIndexOrThrow("descAdvance")));

        // The Roma download stores 3 rows and the count drops from 4 to 3, which shows the earlier
        // rows are removed and not kept alongside.
        run(new GetTickets(setup, url + "Roma"));
        c = db.fetchTicketByVetrina("");
        assertEquals(3, c.getCount());
        while (c.moveToNext()) assertEquals("Roma", c.getString(34));
    }

    /** The stand-in's offer i (in tickets.json's order), to change for one test; the rule resets it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> serverOffer(int i) throws Exception {
        // Loads the server class through the system class loader, as TicketServerRule does, so the
        // edit reaches the one shared instance the app talks to. The offerte list is read by
        // reflection and the returned map is live, so a put changes what the next request serves.
        Class<?> type = ClassLoader.getSystemClassLoader().loadClass("ticketserver.TicketServer");
        Field offerte = type.getDeclaredField("offerte");
        offerte.setAccessible(true);
        return ((List<Map<String, Object>>) offerte.get(type.getMethod("shared").invoke(null))).get(i);
    }

    @Test
    public void aFailedDownloadKeepsTheStoredTickets() throws Exception {
        Setup setup = Setup.getSetup();
        // Fills the table first, so the two failing downloads have stored rows to leave alone.
        run(new GetTickets(setup, "https://" + setup.getServerAddress() + setup.getApiEndPoint() + "?CMD=TK&idutente=10001&qricerca=Milano"));
        // no answer (nothing listens there), then an answer that is not JSON
        run(new GetTickets(setup, "https://127.0.0.1:1" + setup.getApiEndPoint() + "?CMD=TK&idutente=10001"));
        // This path answers, but not with the ticket JSON.
        run(new GetTickets(setup, "https://" + setup.getServerAddress() + "/privacy"));
        // The table still holds the 4 rows of the first download after both failures.
        assertEquals(4, MyDatabase.getInstance(setup).fetchTicketByVetrina("").getCount());
    }

    @Test
    public void aDecimalDownloadCountStillEndsInOnPostExecute() throws Exception {
        // Puts a value with a fraction on the first offer of the shared data, so the next request
        // serves it.
        serverOffer(0).put("scaricati", 34.5);
        Setup setup = Setup.getSetup();
        GetTickets task = new GetTickets(setup, "https://" + setup.getServerAddress() + setup.getApiEndPoint() + "?CMD=TK&idutente=10001");
        run(task);
        // an exception out of doInBackground cancels the task: the lists' onPostExecute would never run
        assertFalse(task.isCancelled());
    }

    @Test
    public void profileCityAndPositionSurviveARestartAndCompareByIdentity() {
        Setup setup = Setup.getSetup();
        // as an earlier run left them: the login in the preferences, the city and position in the database
        setup.getSharedPreferences("profilo", Setup.MODE_PRIVATE).edit()
                .putString("tkStatusLogin", new String("1")).putString("tkProfileName", "Mario Rossi").commit();
        MyDatabase db = MyDatabase.getInstance(setup);
        db.updateMyCity(new String("milano"));
        db.updateMyPos(45.46, 9.19);

        // Runs onCreate again on the existing application object, as a restart would, so Setup
        // reloads from what is stored.
        setup.onCreate();

        assertSame("1", setup.getTkStatusLogin());
        assertEquals("Mario Rossi", setup.getTkProfileName());
        assertSame("milano", setup.getTkCitta());
        assertEquals(9.19, setup.getLon(), 1e-9);
        // The download status is not carried over and reads "0" after the restart.
        assertSame("0", setup.getTkStatusDownload());
    }
}
