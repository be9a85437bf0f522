/*
 * Checks the favourites screen. An offer marked as favourite in the local table is listed and
 * opens its detail screen, and leaving the screen while the favourites still load must close the
 * loading dialog.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import static it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivityTest.await;
import static it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivityTest.offersOfMilano;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PreferitiTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void theFavouritesAreListedAndOneOpens() throws Exception {
        offersOfMilano();
        // Marks one of the Milano offers as a favourite directly in the local table, so exactly
        // one row is expected.
        MyDatabase.getInstance(Setup.getSetup()).updatePreferito("tk-0003", "1");

        Preferiti preferiti = Robolectric.buildActivity(Preferiti.class).setup().get();
        ListView list = preferiti.findViewById(R.id.ListViewDemo);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(preferiti).getNextStartedActivity();
        assertEquals(OffertaDettaglio.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the offer's uuid as the "uuid" extra.
        assertEquals("tk-0003", detail.getExtras().get("uuid").toString());
    }

    @Test
    public void leavingWhileTheFavouritesLoadClosesTheirDialog() {
        PausedExecutorService background = new PausedExecutorService();
        // From here the background work of every AsyncTask waits in this executor, so the loading
        // dialog is still up when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<Preferiti> screen = Robolectric.buildActivity(Preferiti.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();

        screen.pause().stop().destroy();
        // Only now does the background work run; idling the main looper then delivers its result
        // to the destroyed screen, which must leave the dialog closed.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }
}
