/*
 * Drives MyTicketActivity, the list of the user's downloaded tickets, against the server the rule
 * provides. Each test downloads tickets through the server's own commands, opens the screen,
 * clicks rows or dialogs, then checks the server, the local database and the started activities.
 * The static helpers call, await, download and offersOfMilano are shared with the other tests of
 * this package. Almost every step goes through await, because the screens load in the background
 * and only an idled main looper delivers their results.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import it.dratalio.ticketapp.GetTickets;
import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.adapter.CustomAdapter_MyTicket;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;
import it.dratalio.ticketapp.gruppo2_TK_detail.Prenota;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MyTicketActivityTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    /**
     * Set by open; a test must call open before it uses activity, list or row().
     */
    private MyTicketActivity activity;
    private ListView list;

    /** A ticket server request, as the app makes them. */
    static String call(String query) {
        // Builds the same https URL the app uses, from Setup's server address and API endpoint
        // plus the CMD query, and returns the server's answer as text for the assertions.
        return new ServiceHandler().makeServiceCall("https://" + Setup.getSetup().getServerAddress()
                + Setup.getSetup().getApiEndPoint() + "?CMD=" + query, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper and sleeping 20 ms each round so
        // posted UI work gets delivered; the final assertTrue fails the test on a timeout instead
        // of returning quietly.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Mario downloads one ticket of an offer (1001 is the first issued id). */
    static void download(String uuid, String codice) throws Exception {
        // Setup gets the same user and e-mail as the request, so screens opened later act as that
        // user. Issued ids count up per download: a first download gets 1001 and the next 1002,
        // which is why GINO-1002 is expected below.
        Setup.getSetup().setTkID("10001");
        Setup.getSetup().setTkProfileEmail("mario.rossi@example.com");
        call("SCARICA_TICKET2&crediti=10&email=mario.rossi@example.com&uuid=" + uuid + "&qta=1&codice=" + codice);
    }

    private void open(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume, but the adapter is set only later, hence the
        // wait.
        activity = Robolectric.buildActivity(MyTicketActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.ListViewDemo);
        await(() -> list.getAdapter() != null);
    }

    private View row() {
        // Builds a new view for position 0 with no view to recycle; it is not the row shown on
        // screen.
        return list.getAdapter().getView(0, null, list);
    }

    /** The offers of Milano in the local table, as the list screens download them. */
    static void offersOfMilano() throws InterruptedException {
        // Runs the app's own GetTickets task with a Milano search and waits until it has finished,
        // so its offers are in the local table before a screen reads them.
        GetTickets task = new GetTickets(Setup.getSetup(), "https://" + Setup.getSetup().getServerAddress()
                + Setup.getSetup().getApiEndPoint() + "?CMD=TK&idutente=10001&qricerca=Milano");
        task.execute();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Before
    public void thePlayerPlaysTheTearSound() {
        // Every source the media player gets is given media info, a 300 ms clip with no
        // preparation delay, so the tear sound can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @Test
    public void afterADownloadTheTicketsAreListedAndTheFirstOneOpens() throws Exception {
        download("tk-0004", "AURORA");
        download("tk-0001", "GINO");
        // The uuid extra makes the screen open that ticket's dialog at once, so the latest dialog
        // is GINO's rather than the first row's.
        open(new Intent(Setup.getSetup(), MyTicketActivity.class).putExtra("uuid", "tk-0001"));

        assertEquals(2, list.getAdapter().getCount());
        Dialog ticket = ShadowDialog.getLatestDialog();
        assertEquals("Pizzeria Da Gino", text(ticket, R.id.txtAzienda));
        assertEquals("GINO-1002", text(ticket, R.id.txtCodice));
        assertEquals("30/06/2030", text(ticket, R.id.txtDataScadenza));
        // The decimal separator depends on the locale, so both a dot and a comma are accepted.
        assertTrue(text(ticket, R.id.txtPrezzo).matches("€6[.,]50"));
    }

    @Test
    public void tearingTheStubUsesTheTicketOnTheServer() throws Exception {
        download("tk-0004", "AURORA");
        open(new Intent(Setup.getSetup(), MyTicketActivity.class));

        row().findViewById(R.id.TK_image).performClick();
        View stub = ShadowDialog.getLatestDialog().findViewById(R.id.talloncino);
        // A single ACTION_DOWN on the stub counts as the tear; no move or up event is sent.
        stub.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));

        // The server marks the ticket used in the background, so the test polls the MY_TICKET
        // listing until it reports usato 1.
        await(() -> call("MY_TICKET&idutente=10001").contains("\"usato\":\"1\""));
        // the next tear's request starts again from the bare command
        assertTrue(CustomAdapter_MyTicket.url_usa_ticket.endsWith("?CMD=USA"));
        // Column 4 of the local ticket row must follow the server and turn to "1" as well.
        await(() -> {
            Cursor c = MyDatabase.getInstance(activity).fetchMyTicket();
            return c.moveToFirst() && "1".equals(c.getString(4));
        });
        // the torn stub turns into the feedback form
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btSendFeedback) != null);
    }

    @Test
    public void aThumbnailThatFailsToLoadIsNotCachedEmpty() throws Exception {
        download("tk-0004", "AURORA");
        // no picture server answers
        CustomAdapter_MyTicket.url_img_small = "http://127.0.0.1:1/";
        open(new Intent(Setup.getSetup(), MyTicketActivity.class));

        View row = row();
        await(() -> row.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
        // A failed download must leave no tk-0004.jpg behind in Setup's path.
        assertFalse(new File(Setup.getSetup().getPath(), "tk-0004.jpg").exists());
    }

    @Test
    public void aUsedTicketIsRatedAndLeavesTheList() throws Exception {
        download("tk-0004", "AURORA");
        // Ticket 1001 is the one just downloaded, so it is already used when the screen opens.
        call("USA&idticketemesso=1001");
        open(new Intent(Setup.getSetup(), MyTicketActivity.class));

        View row = row();
        assertEquals(View.GONE, row.findViewById(R.id.vPrenota).getVisibility());
        row.findViewById(R.id.vVota).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.txtRecensione)).setText("Massaggio ottimo");
        form.findViewById(R.id.btSendFeedback).performClick();

        // Sending the feedback finishes the screen, starts FirstActivity and removes the ticket
        // from the local table.
        await(() -> activity.isFinishing());
        assertEquals(FirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, MyDatabase.getInstance(activity).countMyTicket());
        assertTrue(call("FEEDBACK&idTicket=4").contains("Massaggio ottimo"));
    }

    @Test
    public void aDeletedTicketLeavesTheServerAndTheList() throws Exception {
        download("tk-0009", "LIVE");
        open(new Intent(Setup.getSetup(), MyTicketActivity.class));

        // vNoVota on this row deletes the ticket: the screen restarts itself, and both the server
        // and the local lists end up empty.
        row().findViewById(R.id.vNoVota).performClick();

        await(() -> activity.isFinishing());
        assertEquals(MyTicketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, MyDatabase.getInstance(activity).countMyTicket());
        assertEquals("{\"MYTICKET\":[]}", call("MY_TICKET&idutente=10001"));
    }

    @Test
    public void aTicketThatNeedsBookingCallsItsVenueAndTheBookingGoesInTheCalendar() throws Exception {
        // The Milano offers, tk-0003 among them, must be in the local table before this download.
        offersOfMilano();
        download("tk-0003", "ZEN");
        open(new Intent(Setup.getSetup(), MyTicketActivity.class));

        row().findViewById(R.id.vPrenota).performClick();
        Intent booking = shadowOf(activity).getNextStartedActivity();
        assertEquals(Prenota.class.getName(), booking.getComponent().getClassName());
        // Granted before Prenota is built, because its button starts an ACTION_CALL intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ActivityController<Prenota> booked = Robolectric.buildActivity(Prenota.class, booking).setup();
        Prenota prenota = booked.get();
        TextView phone = prenota.findViewById(R.id.telefono_x_call);
        // The venue's phone arrives asynchronously, so the test waits until the field shows it.
        await(() -> phone.getText().toString().equals("02 5550202"));
        assertEquals("ZEN-1001", ((TextView) prenota.findViewById(R.id.txtCodicePrenotazione)).getText().toString());

        prenota.findViewById(R.id.btPrenota).performClick();
        Intent call = shadowOf(prenota).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02 5550202", call.getData().toString());

        // the call ends: back on the screen, the booking goes in the calendar
        ShadowTelephonyManager line = shadowOf(prenota.getSystemService(TelephonyManager.class));
        // The off-hook then idle pair counts as a finished call; the restart cycle below then
        // brings up the calendar dialog.
        line.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        line.setCallState(TelephonyManager.CALL_STATE_IDLE);
        booked.pause().stop().restart().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.btSegnaApp).performClick();
        Intent entry = shadowOf(prenota).getNextStartedActivityForResult().intent;
        assertEquals("Prenotazione Sushi Zen", entry.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Offerta scelta:\nSushi per due", entry.getStringExtra(CalendarContract.Events.DESCRIPTION));

        // once the screen is gone, a later call no longer arms the booking dialog
        booked.pause().stop().destroy();
        // After destroy, the same pair of call states must leave Setup's call flag false.
        line.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        line.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(Setup.getSetup().getPrenota_callStart());
    }
}
