/*
 * Shows the reviews of one offer. onCreate reads the offer id and the merchant name from the
 * intent, sets the title and starts GetFeedback. GetFeedback fetches the FEEDBACK array off the
 * main thread and builds Feedback objects from it. The list, which may be empty, is bound to the
 * ListView in onPostExecute on the main thread, so the list stays blank until the request returns.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapter_Feedback;
import it.dratalio.ticketapp.oggetti.Feedback;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the reviews of one offer (extras "id": the offer's idTicket, "titolo": the merchant's name).
 */
public class FeedbackActivity extends Activity {

    /**
     * Set in onCreate before the task starts, and read by GetFeedback to build the request.
     */
    String idTicket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Bundle b = getIntent().getExtras();
        idTicket = b.getString("id");
        TextView txtTitolo = (TextView) findViewById(R.id.txtTitolo);
        txtTitolo.setText("Recensioni di " + b.getString("titolo"));

        new GetFeedback().execute();
    }

    private class GetFeedback extends AsyncTask<Void, Void, LinkedList<Feedback>> {

        @Override
        protected LinkedList<Feedback> doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall("https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=FEEDBACK&idTicket=" + idTicket, 1);
            // Returned even when the call or the parsing fails, so the adapter always gets a list,
            // which is empty in that case.
            LinkedList<Feedback> lista = new LinkedList<>();

            if (jsonStr != null) {
                // A JSONException stops the loop, and the reviews parsed before it are still
                // returned.
                try {
                    JSONArray feedback = new JSONObject(jsonStr).getJSONArray("FEEDBACK");
                    for (int i = 0; i < feedback.length(); i++) {
                        JSONObject c = feedback.getJSONObject(i);
                        String idImg = c.getString("idImg");
                        // Only a non-null id is turned into the reviewer's Graph picture URL, e.g.
                        // id 42 ends in /42/picture; a JSON null keeps the value read above.
                        if (!c.isNull("idImg"))
                            idImg = "https://graph.facebook.com/" + idImg + "/picture";
                        lista.add(new Feedback(c.getInt("idFeedback"), c.getString("dataInserimento"), idImg,
                                c.getString("nominativo"), c.getString("voto"), c.getString("commento")));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
            return lista;
        }

        @Override
        protected void onPostExecute(LinkedList<Feedback> lista) {
            ListView listView = (ListView) findViewById(R.id.ListViewFeedback);
            listView.setAdapter(new CustomAdapter_Feedback(FeedbackActivity.this, R.layout.row_feedback, lista));
        }
    }
}
