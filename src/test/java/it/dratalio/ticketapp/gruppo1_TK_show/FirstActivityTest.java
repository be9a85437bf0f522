/*
 * Tests the main screen, FirstActivity, whose view pager holds one list per category tab. Most
 * tabs are fed from the ticket table a download fills, while the paged tab reads straight from the
 * ticket server. Every test starts from a fixed user and a Milano position with location granted.
 * The static helpers download, open, list, waitFor and uuids are shared with the filter and
 * adapter tests, which rely on their timeouts and the fragment tags they look up. Expected orders
 * depend on the server's data, which TicketServerRule resets for each test.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.zenvebex.backend.ProximityBackend;
import com.zenvebex.proximity.manager.Factory;
import com.zenvebex.proximity.manager.SdkTestApp;

import it.dratalio.ticketapp.GetTickets;
import it.dratalio.ticketapp.GetTicketsTest;
import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.adapter.CustomAdapterTicket;
import it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    private Setup setup;

    @Before
    public void setUp() {
        setup = Setup.getSetup();
        // Granted up front so opening the screen does not stop at a permission request; the
        // proximity test denies it again for its own check.
        shadowOf(setup).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setup.setTkID("10001");
        // Milano, by the Sushi Zen offer (tk-0003)
        setup.setLat(45.48);
        setup.setLon(9.175);
    }

    /**
     * Advances the main looper's clock by 20 ms and sleeps 20 ms on each pass, so posted
     * main-thread work and background threads both make progress. After 20 s it stops waiting,
     * runs whatever is pending once more, and fails if the condition still does not hold.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Fills the ticket table from the server as a download by the app does, and marks it filled. */
    public static void download(Setup setup) throws InterruptedException {
        // Sends no search term, so the table gets the offers of every city, Roma's included, and
        // not just Milano's.
        GetTickets task = new GetTickets(setup, "https://" + setup.getServerAddress() + setup.getApiEndPoint() + "?CMD=TK&idutente=10001");
        task.execute();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Setting the flag to "1" makes the screen read the table instead of downloading again.
        setup.setTkStatusDownload("1");
    }

    public static FirstActivity open(String categoria) {
        Intent i = new Intent(Setup.getSetup(), FirstActivity.class);
        // With a null category the intent carries no categoriaReturn extra, which gives the
        // default showcase tab.
        if (categoria != null) i.putExtra("categoriaReturn", categoria);
        return Robolectric.buildActivity(FirstActivity.class, i).setup().get();
    }

    public static ListView list(FirstActivity a, int page) {
        // FragmentPagerAdapter tags each page fragment with the pager id and the position. A page
        // that was never created yields null here and a NullPointerException on the next call.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return (ListView) f.getView().findViewById(R.id.ListViewDemo);
    }

    static List<String> uuids(ListView lv) {
        List<String> l = new ArrayList<>();
        CustomAdapterTicket adapter = (CustomAdapterTicket) lv.getAdapter();
        // A list whose adapter is not set yet gives an empty result instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) l.add(adapter.getItem(i).getUuid());
        return l;
    }

    @Test
    public void vetrinaDownloadsOnceThenReadsTheTable() throws Exception {
        setup.setSortingAdapterType(2);
        // No download is run first, so this screen has to download the offers itself.
        FirstActivity a = open(null);
        assertEquals("Vetrina", setup.getCategoria());
        ListView lv = list(a, 0);
        // the Milano offers (Bologna and the rest are past 100 km), most downloaded first
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(Arrays.asList("tk-0003", "tk-0001", "tk-0004", "tk-0002"), uuids(lv));

        // Once the table is emptied, a second screen shows no rows and the empty-result text, so
        // it reads the table and does not download again.
        MyDatabase.getInstance(setup).deleteTicket();
        FirstActivity b = open(null);
        ListView lv2 = list(b, 0);
        waitFor(() -> lv2.getAdapter() != null);
        assertEquals(0, lv2.getAdapter().getCount());
        // The result text sits two parents up from the list, above its SwipeRefreshLayout.
        assertEquals("Nessun risultato trovato", ((TextView) ((View) lv2.getParent().getParent()).findViewById(R.id.resultText)).getText().toString());
    }

    @Test
    public void vetrinaSortsAnOfferWithoutADateAsTheOldest() throws Exception {
        // Blanks the publication date of tk-0002, the server's second offer, before the screen's
        // own download reads it.
        GetTicketsTest.serverOffer(1).put("dataInizioPubblicazione", "");
        setup.setSortingAdapterType(3);
        ListView lv = list(open(null), 0);
        waitFor(() -> lv.getAdapter() != null);
        // newest first: April, March, January, then tk-0002 with no date
        assertEquals(Arrays.asList("tk-0004", "tk-0001", "tk-0003", "tk-0002"), uuids(lv));
    }

    @Test
    public void vicinoListsWithinTheRadiusNearestFirst() throws Exception {
        download(setup);
        // A 3 km radius around this position keeps three of the four Milano offers.
        setup.setTk_ricerca_km(3);
        FirstActivity a = open("Vicino a te");
        // The Vicino a te category opens on page 1 of the pager.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        ListView lv = list(a, 1);
        waitFor(() -> lv.getAdapter() != null);
        // tk-0004 is 4.8 km away
        assertEquals(Arrays.asList("tk-0003", "tk-0001", "tk-0002"), uuids(lv));
    }

    @Test
    public void categoryTabListsItsCategoryAndTheChosenSubCategory() throws Exception {
        download(setup);
        FirstActivity a = open("ristorazione");
        assertEquals("ristorazione", setup.getCategoria());
        ListView lv = list(a, 2);
        waitFor(() -> lv.getAdapter() != null);
        List<String> got = uuids(lv);
        // Sorted because only which offers appear is checked here, not the screen's order.
        got.sort(null);
        // tk-0004 is benessere, the Roma ones are past the 50 km radius
        assertEquals(Arrays.asList("tk-0001", "tk-0002", "tk-0003"), got);

        setup.setCategoria2("Sushi");
        // cat2Start hands the sub-category to the new screen, which shows it on the sub-category
        // button and narrows the category tab to it.
        Intent i = new Intent(setup, FirstActivity.class).putExtra("cat2Start", "Sushi");
        FirstActivity b = Robolectric.buildActivity(FirstActivity.class, i).setup().get();
        assertEquals("Sushi", ((TextView) b.findViewById(R.id.btSottoCategorie)).getText().toString());
        ListView lv2 = list(b, 2);
        waitFor(() -> lv2.getAdapter() != null);
        assertEquals(Arrays.asList("tk-0003"), uuids(lv2));
    }

    @Test
    public void categoryTabKeepsItsCategoryWhenTheScreenIsRebuilt() throws Exception {
        download(setup);
        Intent i = new Intent(setup, FirstActivity.class).putExtra("categoriaReturn", "benessere");
        ActivityController<FirstActivity> c = Robolectric.buildActivity(FirstActivity.class, i).setup();
        // recreate destroys the activity and builds a new one from its saved state, so this checks
        // that page 3 still shows benessere afterwards.
        c.recreate();
        ListView lv = list(c.get(), 3);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(Arrays.asList("tk-0004"), uuids(lv));
    }

    @Test
    public void pullToRefreshDownloadsAndShowsTheOffers() throws Exception {
        // Marks the table as downloaded while it is empty, so the list starts with no rows until
        // the refresh.
        setup.setTkStatusDownload("1");
        FirstActivity a = open(null);
        ListView lv = list(a, 0);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(0, lv.getAdapter().getCount());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) lv.getParent();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly instead of simulating a swipe; setRefreshing(true) first puts the layout
        // in the state a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(4, list(a, 0).getAdapter().getCount());
    }

    @Test
    public void pagedListLoadsTheNextPageAsItScrolls() throws Exception {
        // Tutti is page 6 and loads from the server page by page instead of from the table, so no
        // download is run first.
        FirstActivity a = open("Tutti");
        ListView lv = list(a, 6);
        // the server gives 5 offers a page: the second page follows the first
        waitFor(() -> lv.getAdapter().getCount() == 10);
        assertEquals(Arrays.asList("tk-0001", "tk-0002", "tk-0003", "tk-0004", "tk-0005",
                "tk-0006", "tk-0007", "tk-0008", "tk-0009", "tk-0010"), uuids(lv));
    }

    @Test
    public void pagedListEndsItsLoadOnADecimalDownloadCount() throws Exception {
        // Gives the third offer in the server's data a decimal download count.
        GetTicketsTest.serverOffer(2).put("scaricati", 58.5);
        FirstActivity a = open("Tutti");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(a, 6).getParent();
        // the page stops at that offer, and its spinner stops with it
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void tapOpensTheDetailOrTheLandingLink() throws Exception {
        download(setup);
        // Moves the position to Roma after the download, so the showcase picks Roma's offers from
        // the full table.
        setup.setLat(41.9);
        setup.setLon(12.48);
        setup.setSortingAdapterType(3);
        FirstActivity a = open(null);
        ListView lv = list(a, 0);
        // Waits for at least two laid-out rows, since both clicks below pass child views.
        waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 1);
        // Roma's offers, newest first: tk-0010, tk-0006 (with a landing page), tk-0005
        assertEquals(Arrays.asList("tk-0010", "tk-0006", "tk-0005"), uuids(lv));

        // An offer without a landing page opens the detail screen with its uuid as an extra.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(OffertaDettaglio.class.getName(), detail.getComponent().getClassName());
        assertEquals("tk-0010", detail.getExtras().getString("uuid"));

        // The second row has a landing page, so the tap opens a view intent on that page instead
        // of the detail screen.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.sistinanuovo.example/stagione", web.getDataString());
    }

    @Test
    public void theToolbarLeadsToTheMenuTheCityTheFiltersAndTheSubCategories() {
        setup.setTkStatusDownload("1");
        int[] buttons = {R.id.btMenu, R.id.txtCitySel, R.id.btFiltri, R.id.btSottoCategorie};
        Class<?>[] screens = {MenuLeft.class, ListaCitta2.class, FiltriActivity.class, ListaSubCategorie.class};
        // Opens a new screen for each button, because all but the menu button finish the activity
        // they are tapped on.
        for (int i = 0; i < buttons.length; i++) {
            FirstActivity a = open(null);
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // the menu returns to this screen; the others open a new one
            assertEquals(i > 0, a.isFinishing());
        }
    }

    @Test
    @Config(application = SdkTestApp.class)
    public void theLocationGrantStartsTheProximitySdk() throws Exception {
        // Both location permissions start out denied, so opening the screen has to request them.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(setup).denyPermissions(location);
        // The finally block stops the SDK timers and this backend even when an assertion fails, so
        // later tests do not inherit them.
        ProximityBackend backend = SdkTestApp.configuredBackend();
        try {
            assertFalse(Factory.getGeofenceManager(setup).isStarted());
            FirstActivity a = open(null);
            assertArrayEquals(location, shadowOf(a).getLastRequestedPermission().requestedPermissions);
            shadowOf(setup).grantPermissions(location);
            // Delivers request code 1 with both permissions granted, as the system would once the
            // user allows them; the SDK must be started by this callback.
            a.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertTrue(Factory.getGeofenceManager(setup).isStarted());
        } finally {
            SdkTestApp.stopTimers();
            backend.stop();
        }
    }
}
