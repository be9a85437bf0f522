package it.dratalio.ticketapp.gruppo3_TK_profilo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Test
    public void showsTheSignedInUser() {
        Setup setup = Setup.getSetup();
        setup.setTkProfileName("Anna Verdi");
        setup.setTkProfileEmail("anna@example.org");
        setup.setTkProfileCrediti("30");
        setup.setTkCitta("bologna");

        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();

        assertEquals("Anna Verdi", ((TextView) profile.findViewById(R.id.TK_nominativo)).getText().toString());
        assertEquals("anna@example.org", ((TextView) profile.findViewById(R.id.TK_email)).getText().toString());
        assertEquals("30 Crediti", ((TextView) profile.findViewById(R.id.TK_crediti)).getText().toString());
        assertEquals("bologna", ((TextView) profile.findViewById(R.id.TK_citta)).getText().toString());
    }
}
