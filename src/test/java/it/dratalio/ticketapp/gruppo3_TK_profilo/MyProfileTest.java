/*
 * Checks, under Robolectric and with the ticket server rule around each test, that the profile
 * screen shows the signed-in user held in the Setup singleton. A second test checks that a city
 * picked from the full list reaches the screen, Setup and the local database. That test drives two
 * activities by hand: it takes the intent MyProfile started for a result, builds ListaCittaAll
 * from it, clicks a row and hands the result back.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void showsTheSignedInUser() {
        // The values go into Setup before the activity is built, because the assertions below
        // expect them on screen right after setup().
        Setup setup = Setup.getSetup();
        setup.setTkProfileName("Anna Verdi");
        setup.setTkProfileEmail("anna@example.org");
        setup.setTkProfileCrediti("30");
        setup.setTkCitta("bologna");

        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();

        assertEquals("Anna Verdi", ((TextView) profile.findViewById(R.id.TK_nominativo)).getText().toString());
        assertEquals("anna@example.org", ((TextView) profile.findViewById(R.id.TK_email)).getText().toString());
        // Credits carry a suffix, so "30" shows as "30 Crediti".
        assertEquals("30 Crediti", ((TextView) profile.findViewById(R.id.TK_crediti)).getText().toString());
        assertEquals("bologna", ((TextView) profile.findViewById(R.id.TK_citta)).getText().toString());
    }

    @Test
    public void theCityChosenAmongAllBecomesTheUsersCity() throws Exception {
        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
        profile.findViewById(R.id.TK_citta).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        ListaCittaAll cities = Robolectric.buildActivity(ListaCittaAll.class, pick).setup().get();
        ListView list = cities.findViewById(R.id.ListViewDemo);
        // The city list fills its adapter later, so the test waits for it; await also runs the
        // main looper meanwhile.
        MyTicketActivityTest.await(() -> list.getAdapter() != null);
        // all seven cities by region: Campania/Napoli, Emilia-Romagna/Bologna, Lazio/Roma, ...
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        // Robolectric does not pass the picker's result back by itself, so the test delivers it
        // with the same intent that started the picker.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("Roma", ((TextView) profile.findViewById(R.id.TK_citta)).getText().toString());
        assertEquals("Roma", Setup.getSetup().getTkCitta());
        Cursor c = MyDatabase.getInstance(profile).fetchMyCity();
        c.moveToFirst();
        assertEquals("Roma", c.getString(0));
    }
}
