package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

/**
 * Profile of the signed-in user: name, e-mail, credits and city, as kept in Setup.
 */
public class MyProfile extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        ((TextView) findViewById(R.id.TK_nominativo)).setText(Setup.getSetup().getTkProfileName());
        ((TextView) findViewById(R.id.TK_email)).setText(Setup.getSetup().getTkProfileEmail());
        ((TextView) findViewById(R.id.TK_crediti)).setText(Setup.getSetup().getTkProfileCrediti() + " Crediti");
        ((TextView) findViewById(R.id.TK_citta)).setText(Setup.getSetup().getTkCitta());
    }
}
