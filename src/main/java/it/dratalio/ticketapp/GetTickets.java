/*
 * Downloads a JSON ticket list from a URL on a background thread and rewrites the local ticket
 * table with it. The constructor keeps the context and URL. onPreExecute builds a spinner dialog
 * on the UI thread. doInBackground fetches the reply through ServiceHandler, parses the TICKET
 * array and inserts each entry through the MyDatabase singleton between open and close.
 * onPostExecute dismisses the dialog. The task returns no result, so callers see the outcome only
 * through the database.
 */
package it.dratalio.ticketapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import it.dratalio.ticketapp.utility.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTickets extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the TICKET array parsed in the last run; it stays null if the reply was null or had no
     * such array.
     */
    JSONArray tickets = null;
    View vista = null;
    /**
     * Built in onPreExecute and released in onPostExecute, both on the UI thread. It is set to
     * null after dismissal so it is dismissed only once.
     */
    ProgressDialog dialog;
    private String mUrl;
    private Context mContext;



    public GetTickets(Context context, String Url) {
        this.mContext=context;
        this.mUrl = Url;
        Log.d("COLONNA URL",mUrl);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground; the dialog is indeterminate and cannot be
        // cancelled by the back key or a touch outside it.
        dialog = new ProgressDialog(mContext);
        dialog.setMessage("Aggiornamento Ticket ....");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
    }


    @Override
    protected Void doInBackground(Void... params) {
        // Creating service handler class instance
        ServiceHandler sh = new ServiceHandler();

        // Making a request to url and getting response
        String jsonStr = sh.makeServiceCall(mUrl, 1);

        // The shared database instance is given the application context rather than the context
        // held by the task.
        MyDatabase ticketDatasource = MyDatabase.getInstance(mContext.getApplicationContext());

        // Rows are cleared only once the response holds a ticket list. A null response or a reply
        // that is not one keeps the stored tickets.
        ticketDatasource.open();
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                // Getting JSON Array node
                tickets = jsonObj.getJSONArray("TICKET");
                // Clearing waits until getJSONArray has succeeded. If a later entry fails to
                // parse, the table keeps only the entries inserted before it.
                ticketDatasource.deleteTicket();

                // looping through all tickets
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.getJSONObject(i);

                    // getInt and getDouble throw JSONException when a key is missing or not
                    // numeric, and getString throws when a key is missing; either way, every
                    // remaining entry is skipped.
                    Integer idTicket = ticket.getInt("idTicket");
                    String categoria= ticket.getString("categoria");
                    String sottoCategorie = ticket.getString("sottoCategorie");
                    String titolo = ticket.getString("titolo");
                    String codice = ticket.getString("codice");
                    String titoloSup = ticket.getString("titoloSup");
                    String scaricati = ticket.getString("scaricati");
                    String mediaVoti = ticket.getString("mediaVoti");
                    String descrizione = ticket.getString("descrizione");
                    String indirizzo = ticket.getString("indirizzo");
                    String lat = ticket.getString("lat");
                    String lon = ticket.getString("lon");
                    String Nominativo = ticket.getString("Nominativo");
                    String telefono = ticket.getString("telefono");
                    String sito = ticket.getString("sito");
                    String dataScadenza =  ticket.getString("dataScadenza");
                    String prezzoListino = ticket.getString("prezzoListino");
                    String SEO = ticket.getString("SEO").toUpperCase();
                    String ordine = ticket.getString("ordine");
                    String sedi = ticket.getString("sedi");
                    String recapiti = ticket.getString("recapiti");
                    String zona = ticket.getString("zona");
                    String dataInizioPubblicazione = ticket.getString("dataInizioPubblicazione");
                    String img1 = ticket.getString("img1");
                    String img2 = ticket.getString("img2");
                    String img3 = ticket.getString("img3");
                    String img4 = ticket.getString("img4");
                    String img5 = ticket.getString("img5");
                    String img6 = ticket.getString("img6");
                    String img7 = ticket.getString("img7");
                    String img8 = ticket.getString("img8");
                    String img9 = ticket.getString("img9");
                    String evidenza = ticket.getString("evidenza");
                    String uuid = ticket.getString("uuid");
                    String comune = ticket.getString("comune");
                    String preferito = ticket.getString("preferito");
                    String foto = ticket.getString("foto");
                    Double importoOfferta = ticket.getDouble("importoOfferta");
                    Integer idConvenzionato = ticket.getInt("idConvenzionato");
                    String condizioni = ticket.getString("condizioni");
                    String pren_richiesta = ticket.getString("pren_richiesta");
                    String link_landing = ticket.getString("link_landing");
                    String video = ticket.getString("video");
                    String descAdvance = ticket.getString("descAdvance");

                    Log.d("URLALO_JSON",img1);

                    // A JSON null read through getString comes back as the text "null", which is
                    // mapped to zero: mediaVoti "null" gives 0.0f, and "4.5" gives 4.5f.
                    String media = "0";
                    if ("null".equals(mediaVoti))
                        media = "0";
                    else media=mediaVoti;
                    // The download count gets the same mapping: "null" becomes 0, and "12" stays
                    // 12.
                    String scaricamenti = "0";
                    if (!"null".equals(scaricati))
                        scaricamenti=scaricati;

                    // Non-numeric media or scaricamenti make parseFloat or parseInt throw
                    // NumberFormatException, which ends the loop like a JSONException.
                    ticketDatasource.insertTicket(idTicket,uuid, categoria, codice, titolo, titoloSup, Float.parseFloat(media), Integer.parseInt(scaricamenti),
                                                  descrizione, indirizzo, lat, lon, Nominativo, telefono, sito, dataScadenza,
                                                  prezzoListino, SEO, ordine, recapiti, sedi, zona, sottoCategorie,
                                                  dataInizioPubblicazione, img1, img2, img3, img4, img5, img6, img7, img8, img9,
                                                  evidenza,comune,preferito,foto, importoOfferta,idConvenzionato,condizioni,pren_richiesta,
                                                  link_landing,video,descAdvance);

                    Log.d("COLONNA", "Inserito " + Nominativo + " " + i);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
        }
        // Reached on the success path, on the null-reply path and after a caught parse failure, so
        // the database is closed in each of these cases.
        ticketDatasource.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; it is logged and ignored.
            if ((dialog != null)) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
