/*
 * Booking screen for a ticket the user already owns, built on DownloadSlide2. After the parent's
 * setup it reads the venue id from the intent, makes the Prenota button dial telefono_x_call and
 * starts GetTelefonoSede. That task fetches the merchant's venues from the server. On the main
 * thread it then sets telefono_x_call and its label to the phone of the matching venue.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.utility.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Booking of a ticket already downloaded (from "I miei ticket"): the booking step of the download
 * flow for that ticket. The phone is the one of the ticket's venue (idsede), looked up among the
 * merchant's venues; "Prenota" calls it, and after the call the calendar dialog follows.
 */
public class Prenota extends DownloadSlide2 {

    /**
     * Venue id of the owned ticket, compared as text with each venue's id.
     */
    String idsede;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        idsede = getIntent().getStringExtra("idsede");

        // Set after super.onCreate, so this listener replaces any listener the parent put on the
        // same button.
        findViewById(R.id.btPrenota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callnumber(telefono_x_call);
            }
        });
        // The task reads idConvenzionato when it runs in the background, and returns null if it is
        // still unset at that moment.
        new GetTelefonoSede().execute();
    }

    /**
     * The offer (by uuid, read by DownloadSlide2) gives the merchant, SEDI gives the merchant's
     * venues: the ticket's venue gives the phone.
     */
    private class GetTelefonoSede extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String telefono = null;
            if (idConvenzionato == null) {
                return null;
            }
            String jsonStr = new ServiceHandler().makeServiceCall("https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=SEDI&idc=" + idConvenzionato, 1);
            if (jsonStr != null) {
                try {
                    JSONArray sedi = new JSONObject(jsonStr).getJSONArray("SEDI");
                    // There is no break: if several venues carry the same id, the last one's phone
                    // is kept, and with no match the result stays null.
                    for (int i = 0; i < sedi.length(); i++) {
                        JSONObject s = sedi.getJSONObject(i);
                        if (s.getString("id").contentEquals(idsede)) {
                            telefono = s.getString("telefono");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return telefono;
        }

        @Override
        protected void onPostExecute(String telefono) {
            // A null result leaves the phone already shown and dialled unchanged. It comes from no
            // merchant, no answer, bad JSON or no matching venue.
            if (telefono != null) {
                telefono_x_call = telefono;
                ((TextView) findViewById(R.id.telefono_x_call)).setText(telefono);
            }
        }
    }
}
