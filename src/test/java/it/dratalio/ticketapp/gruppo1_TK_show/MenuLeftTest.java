/*
 * Tests the side menu for a signed-in user. The @Before step puts a name, credits and login status
 * "1" into Setup. The first test opens the menu from FirstActivity's menu button, checks the
 * slide-in animation and the header, and then uses tap to open a fresh menu for each entry and
 * check its target screen and "link" extra. The second test checks that signing out drops the
 * Facebook token, stores status "0" and opens the login screen.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyProfile;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivity;
import it.dratalio.ticketapp.gruppo3_TK_profilo.Preferiti;
import it.dratalio.ticketapp.static_page.Router;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuLeftTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    /**
     * Runs before each test, so every menu built below shows this profile.
     */
    @Before
    public void signedIn() {
        Setup.getSetup().setTkStatusLogin("1");
        Setup.getSetup().setTkProfileName("Mario Rossi");
        Setup.getSetup().setTkProfileCrediti("120");
    }

    /** Taps the view in a new menu and gives the screen it opened; the menu closes. */
    private static Intent tap(int id) {
        // Each tap gets a new menu because every tap is expected to finish it; a finishing menu
        // cannot be reused for the next entry.
        MenuLeft menu = Robolectric.buildActivity(MenuLeft.class).setup().get();
        menu.findViewById(id).performClick();
        assertTrue(menu.isFinishing());
        // Returns the intent the tapped entry started, for the caller to check.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void opensFromTheMainScreenWithTheProfileAndEachEntryReachesItsScreen() {
        FirstActivity main = Robolectric.buildActivity(FirstActivity.class).setup().get();
        main.findViewById(R.id.btMenu).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuLeft.class.getName(), open.getComponent().getClassName());
        // it slides in over the main screen
        assertEquals(R.anim.left_slide_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());

        // The menu is built from the intent the main screen sent, as a real launch would do.
        MenuLeft menu = Robolectric.buildActivity(MenuLeft.class, open).setup().get();
        assertEquals("Mario Rossi", ((TextView) menu.findViewById(R.id.TK_nominativo)).getText().toString());
        // The stored credits value 120 is shown with " Crediti" appended.
        assertEquals("120 Crediti", ((TextView) menu.findViewById(R.id.TK_crediti)).getText().toString());

        // Each row holds the view id to tap, the expected screen class and the expected "link"
        // extra. A null there means no link extra, because getStringExtra returns null for a
        // missing key. The Router entries share one class and differ only by their link.
        Object[][] entries = {
                {R.id.btScaricati, MyTicketActivity.class, null},
                {R.id.btPreferiti, Preferiti.class, null},
                {R.id.TK_nominativo, MyProfile.class, null},
                {R.id.btFaq, Router.class, "centro-assistenza"},
                {R.id.btContatti, Router.class, "contatti"},
                {R.id.btPubblicaTicket, Router.class, "pubblica-un-ticket"},
                {R.id.btPremium, Router.class, "diventa-premium"},
                {R.id.btPrivacy, Router.class, "privacy"}};
        for (Object[] entry : entries) {
            Intent next = tap((Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            assertEquals(entry[2], next.getStringExtra("link"));
        }
    }

    @Test
    public void signingOutLeavesFacebookAndOpensTheLogin() {
        // A current Facebook token is set first, so the test can see sign-out clear it.
        AccessToken.setCurrentAccessToken(new AccessToken("token", "10001"));

        Intent next = tap(R.id.btEsci);

        assertEquals(MyLoginActivity.class.getName(), next.getComponent().getClassName());
        // "0" is the signed-out counterpart of the "1" set in signedIn.
        assertEquals("0", Setup.getSetup().getTkStatusLogin());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
