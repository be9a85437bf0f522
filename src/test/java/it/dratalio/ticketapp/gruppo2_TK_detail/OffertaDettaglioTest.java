/*
 * Tests the offer detail screen end to end against the rule's server. Before each test GetTickets
 * fetches the offers, and the test waits until the task has finished, so that detail screens can
 * look offers up by uuid. Small helpers open activities from intents, poll the main looper, read
 * texts, wait for lists of an exact size, click rows, take the next started intent and search a
 * view tree for text. The tests cover the shown fields, gallery, venues, related offers, reviews,
 * downloads with one or several venues, the signed-out and low-credit cases, the booking steps,
 * the waiting-tickets reminder and sharing.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import it.dratalio.ticketapp.GetTickets;
import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.adapter.CustomSwipeAdapterGallery;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OffertaDettaglioTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    /**
     * The shared Setup instance, also used as the Context for intents, views, the package manager
     * and the database.
     */
    private Setup setup;

    @Before
    public void loadOffers() {
        setup = Setup.getSetup();
        // The URL joins the server's address, Setup's API endpoint and a query for user 10001 with
        // an empty search.
        GetTickets task = new GetTickets(setup, "https://" + server.address() + setup.getApiEndPoint() + "?CMD=TK&idutente=10001&qricerca=");
        task.execute();
        // execute runs in the background; without this wait a detail could open before any offer
        // is stored.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * Polls for up to 20 seconds. Each round runs the tasks queued on the main looper, where
     * posted results are delivered, and then sleeps 20 ms. The final assertion fails the test if
     * the condition never held, and an interrupt also becomes a failure.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() takes the activity through create, start and resume with the given intent, since
     * Robolectric starts nothing on its own.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The offer to show is passed in the "uuid" extra.
     */
    private OffertaDettaglio open(String uuid) {
        return open(OffertaDettaglio.class, new Intent(setup, OffertaDettaglio.class).putExtra("uuid", uuid));
    }

    private void signIn(String id, String email, String crediti) {
        setup.setTkStatusLogin("1");
        setup.setTkID(id);
        setup.setTkProfileEmail(email);
        setup.setTkProfileCrediti(crediti);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits for an exact row count rather than any rows, so a partly filled list does not pass.
     */
    private static ListView list(Activity a, int id, int count) {
        ListView lv = (ListView) a.findViewById(id);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv;
    }

    private static void clickRow(ListView lv, int position) {
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static Intent started(Activity a) {
        // peek waits without consuming the intent; get then removes it, so a later call sees the
        // next started intent.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A depth-first search for any TextView whose text contains the string, for texts whose view
     * id the test does not use.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void anOfferShowsItsFieldsGalleryAndQuantity() {
        OffertaDettaglio a = open("tk-0001");

        assertEquals("Pizza e bibita\ninvece di 12€", text(a, R.id.txtNomeOfferta));
        assertEquals("Pizzeria Da Gino", text(a, R.id.txtNomeAzienda));
        assertEquals("Pizzeria Da Gino", text(a, R.id.txtAzienda));
        assertEquals("34", text(a, R.id.TK_ticket_scaricati));
        assertEquals("4.5 su 5", text(a, R.id.lblValutazione));
        assertEquals("Pizza margherita con bibita da Pizzeria Da Gino.", text(a, R.id.TK_descrizione).trim());
        assertTrue(text(a, R.id.TK_condizioni).startsWith("Valido tutti i giorni"));
        assertTrue(text(a, R.id.TK_scadenza).contains(" Giorni "));
        assertEquals("Chiama Ora", text(a, R.id.btScarica));
        // the offer's photo and its two gallery images
        assertEquals(3, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());

        // Two increments and one decrement must leave the quantity at 2.
        a.findViewById(R.id.btAggiungi).performClick();
        a.findViewById(R.id.btAggiungi).performClick();
        a.findViewById(R.id.btSottrai).performClick();
        assertEquals("2", text(a, R.id.txtQta));
    }

    @Test
    public void aJpegPictureInTheGalleryIsShownAsAPicture() {
        // Tests the gallery adapter directly: a .jpeg URL is instantiated as page 0 inside a
        // throwaway FrameLayout.
        ArrayList<String> foto = new ArrayList<>(Arrays.asList("https://" + server.address() + "/gino_1.jpeg"));
        View page = (View) new CustomSwipeAdapterGallery(setup, foto).instantiateItem(new FrameLayout(setup), 0);
        // For a .jpeg item the view with id vv must be GONE.
        assertEquals(View.GONE, page.findViewById(R.id.vv).getVisibility());
    }

    @Test
    public void theVenuesAreListedUnderTheMapAndOneOpensNavigation() {
        OffertaDettaglio a = open("tk-0001");
        LinearLayout venues = (LinearLayout) a.findViewById(R.id.sezIndirizzi);
        // The venue rows appear after the screen opens, so the test waits for both; the second
        // child's text is the address.
        waitFor(() -> venues.getChildCount() == 2);
        assertEquals("Corso Buenos Aires 40, Milano", ((TextView) venues.getChildAt(1)).getText().toString());

        venues.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must start an ACTION_VIEW to a maps URL holding the venue's
        // coordinates.
        Intent nav = started(a);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("https://maps.google.com/maps?&daddr=45.462,9.185", nav.getDataString());
    }

    @Test
    public void aRelatedOfferOfTheSameMerchantOpens() {
        OffertaDettaglio a = open("tk-0001");
        // The related list must hold exactly one row; tapping it starts another detail screen,
        // which is opened here from its intent.
        clickRow(list(a, R.id.ListViewCorrelati, 1), 0);

        OffertaDettaglio related = open(OffertaDettaglio.class, started(a));
        assertEquals("Menu famiglia\ninvece di 48€", text(related, R.id.txtNomeOfferta));
    }

    @Test
    public void theReviewsShowAndSeeAllListsThemAll() {
        OffertaDettaglio a = open("tk-0001");
        // The detail shows two reviews, and "see all" opens FeedbackActivity listing the same two.
        list(a, R.id.ListViewFeedback, 2);

        a.findViewById(R.id.lblVediTutti).performClick();
        FeedbackActivity all = open(FeedbackActivity.class, started(a));
        ListView reviews = list(all, R.id.ListViewFeedback, 2);
        assertEquals("Recensioni di Pizzeria Da Gino", text(all, R.id.txtTitolo));
        // Row 1 is built and its view tree searched, since the review text has no id the test
        // uses.
        assertTrue(shows(reviews.getAdapter().getView(1, null, reviews), "Buona, locale pieno il sabato."));
    }

    @Test
    public void downloadWithOneVenueTakesTheCreditsAndOpensMyTickets() {
        signIn("10001", "mario.rossi@example.com", "120");
        OffertaDettaglio a = open("tk-0004");
        a.findViewById(R.id.btScarica).performClick();

        assertEquals(MyTicketActivity.class.getName(), started(a).getComponent().getClassName());
        // One ticket of tk-0004 with its single venue takes 10 credits, so 120 becomes 110.
        assertEquals("110", setup.getTkProfileCrediti());
        MyDatabase db = MyDatabase.getInstance(setup);
        // The ticket is stored asynchronously; column 6 of the stored row holds the offer uuid.
        waitFor(() -> db.fetchMyTicket().getCount() == 1);
        Cursor c = db.fetchMyTicket();
        c.moveToFirst();
        assertEquals("tk-0004", c.getString(6));
    }

    @Test
    public void downloadWithSeveralVenuesAsksWhichOne() {
        signIn("10001", "mario.rossi@example.com", "120");
        OffertaDettaglio a = open("tk-0010");
        a.findViewById(R.id.btAggiungi).performClick();
        a.findViewById(R.id.btScarica).performClick();
        // With two venues a dialog holding a ListView asks which one; the wait covers both the
        // dialog and its list appearing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ListViewDemo) != null);
        Dialog choice = ShadowDialog.getLatestDialog();
        ListView venues = (ListView) choice.findViewById(R.id.ListViewDemo);
        assertEquals(2, venues.getAdapter().getCount());
        // Choosing the second venue must take credits from 120 to 100 and store that venue's
        // booking phone; column 5 of the stored ticket must read 10.
        clickRow(venues, 1);

        assertEquals(MyTicketActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("100", setup.getTkProfileCrediti());
        assertEquals("06 5550404", setup.getTelefono_x_prenotazione());
        MyDatabase db = MyDatabase.getInstance(setup);
        waitFor(() -> db.fetchMyTicket().getCount() == 1);
        Cursor c = db.fetchMyTicket();
        c.moveToFirst();
        assertEquals("10", c.getString(5));
    }

    @Test
    public void downloadWhileSignedOutLeadsToSignIn() {
        setup.setTkStatusLogin("0");
        OffertaDettaglio a = open("tk-0004");
        a.findViewById(R.id.btScarica).performClick();

        assertEquals(MyLoginActivity.class.getName(), started(a).getComponent().getClassName());
        // Signed out, the download sends the user to the login screen and closes the detail.
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutEnoughCreditsTheServersMessageShows() {
        // User 10002 has only 15 credits and raises the quantity once; the refusal text must
        // appear somewhere in the window.
        signIn("10002", "giulia.bianchi@example.com", "15");
        OffertaDettaglio a = open("tk-0004");
        a.findViewById(R.id.btAggiungi).performClick();
        a.findViewById(R.id.btScarica).performClick();

        waitFor(() -> shows(a.getWindow().getDecorView(), "CREDITI INSUFFICIENTI"));
        // On refusal nothing is started and the stored credits stay at 15.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("15", setup.getTkProfileCrediti());
    }

    @Test
    public void downloadOfAnOfferThatNeedsBookingReachesTheLastStep() {
        signIn("10001", "mario.rossi@example.com", "120");
        // tk-0003 leads to DownloadSlide2, which shows the booking phone and a code starting
        // "ZEN-". Its button opens DownloadSlide3, whose button opens MyTicketActivity with the
        // same uuid.
        OffertaDettaglio a = open("tk-0003");
        a.findViewById(R.id.btScarica).performClick();

        Intent booking = started(a);
        assertEquals(DownloadSlide2.class.getName(), booking.getComponent().getClassName());
        DownloadSlide2 slide2 = open(DownloadSlide2.class, booking);
        assertEquals("02 5550202", text(slide2, R.id.telefono_x_call));
        assertTrue(text(slide2, R.id.txtCodicePrenotazione).startsWith("ZEN-"));
        slide2.findViewById(R.id.btFatto).performClick();

        DownloadSlide3 slide3 = open(DownloadSlide3.class, started(slide2));
        slide3.findViewById(R.id.btMieiTicket).performClick();
        Intent myTickets = started(slide3);
        assertEquals(MyTicketActivity.class.getName(), myTickets.getComponent().getClassName());
        assertEquals("tk-0003", myTickets.getStringExtra("uuid"));
    }

    @Test
    public void withMoreThanThreeTicketsWaitingTheDetailRemindsOfThemOnceADay() {
        // Four ticket rows are stored directly, empty apart from an id in column 0, to give four
        // waiting tickets.
        String[] ticket = new String[MyDatabase.MYTICKET_COLUMNS.length];
        Arrays.fill(ticket, "");
        for (int i = 1; i <= 4; i++) {
            ticket[0] = String.valueOf(i);
            MyDatabase.getInstance(setup).insertMyTicket(ticket);
        }
        open("tk-0004");
        AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hai 4 ticket da usare o da valutare: la tua opinione aiuta gli altri a scegliere.", shadowOf(reminder).getMessage());
        // The reminder is dismissed with its negative button.
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Clears Robolectric's record of the latest dialog, so the next check sees only dialogs
        // from the second open, where none is expected.
        ShadowAlertDialog.reset();
        open("tk-0004");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareOpensTheChooserWithTheOffersLink() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.chat";
        app.activityInfo.name = "org.example.chat.Share";
        // Registers an app that handles plain-text ACTION_SEND, so the share has a target to
        // resolve.
        shadowOf(setup.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        OffertaDettaglio a = open("tk-0001");
        a.findViewById(R.id.btShare).performClick();

        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT, and that intent must target
        // the registered package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.chat", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text must start with a fixed prefix, the offer's title and description, and a link
        // to the server's ticket page; the assertion message prints the full text on failure.
        assertTrue(text, text.startsWith("Con DrataLio: \nPizza e bibita\nPizza margherita con bibita\nhttps://" + server.address() + "/ticket.php?idTicket=1&idOfferta=tk-0001&"));
        assertTrue(text, text.contains("~campaign=sharing"));
    }
}
