/*
 * Shows the signed-in user's name, e-mail, credits and city from Setup, and lets the city be
 * changed. Tapping the city starts ListaCittaAll for a result. When it returns OK, the chosen city
 * is written to the database, then to Setup, then to the label.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

/**
 * Profile of the signed-in user: name, e-mail, credits and city, as kept in Setup. Tapping the city
 * picks another one from every city (ListaCittaAll).
 */
public class MyProfile extends Activity {

    /**
     * Request code that ties the result in onActivityResult to the city picker.
     */
    private static final int SCEGLI_CITTA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The labels below are filled once here, e.g. 12 credits show as 12 Crediti; only the city
        // is refreshed later, in onActivityResult.
        setContentView(R.layout.activity_my_profile);

        ((TextView) findViewById(R.id.TK_nominativo)).setText(Setup.getSetup().getTkProfileName());
        ((TextView) findViewById(R.id.TK_email)).setText(Setup.getSetup().getTkProfileEmail());
        ((TextView) findViewById(R.id.TK_crediti)).setText(Setup.getSetup().getTkProfileCrediti() + " Crediti");
        TextView citta = (TextView) findViewById(R.id.TK_citta);
        citta.setText(Setup.getSetup().getTkCitta());
        citta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MyProfile.this, ListaCittaAll.class), SCEGLI_CITTA);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled picker, changes nothing.
        if (requestCode == SCEGLI_CITTA && resultCode == RESULT_OK) {
            // the chosen city becomes the user's city, as the other city screens store it
            String citta = data.getStringExtra("result");
            MyDatabase.getInstance(this).updateMyCity(citta);
            Setup.getSetup().setTkCitta(citta);
            ((TextView) findViewById(R.id.TK_citta)).setText(citta);
        }
    }
}
