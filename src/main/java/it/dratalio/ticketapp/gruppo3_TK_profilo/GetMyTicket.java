/*
 * Background task that fetches the MYTICKET array for the signed-in user and rewrites the local
 * my-ticket table with it. The user is identified by the id and e-mail kept in Setup. Each
 * ticket's values are read in the order of MyDatabase.MYTICKET_COLUMNS, with each column name used
 * as the JSON key, and passed to insertMyTicket.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.utility.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the user's tickets from the server and replaces the local my-ticket table with them, so
 * that they can be shown offline. Without an answer the table keeps what it had.
 */
public class GetMyTicket extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    public GetMyTicket(Context context) {
        this.mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ServiceHandler sh = new ServiceHandler();
        // The e-mail is URI-encoded so that characters such as @ or + reach the server intact in
        // the query string.
        String jsonStr = sh.makeServiceCall("https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint()
                + "?CMD=MY_TICKET&idutente=" + Setup.getSetup().getTkID() + "&email=" + Uri.encode(Setup.getSetup().getTkProfileEmail()), 1);

        if (jsonStr != null) {
            try {
                JSONArray tickets = new JSONObject(jsonStr).getJSONArray("MYTICKET");
                MyDatabase db = MyDatabase.getInstance(mContext.getApplicationContext());
                db.open();
                // The old rows are deleted only after MYTICKET has been found. A JSONException
                // inside the loop ends it, leaving just the rows inserted so far.
                db.deleteMyTicket();
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.getJSONObject(i);
                    String[] values = new String[MyDatabase.MYTICKET_COLUMNS.length];
                    for (int c = 0; c < values.length; c++) {
                        values[c] = ticket.getString(MyDatabase.MYTICKET_COLUMNS[c]);
                    }
                    db.insertMyTicket(values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
        return null;
    }
}
