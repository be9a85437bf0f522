/*
 * Shows a paged list of tickets from the server and opens a ticket's link or its detail screen
 * when a row is tapped. onCreateView sets up the layout, the loading indicator and the list, then
 * starts one GetTicketsFromJson task for the first page. Further tasks start from the
 * endless-scroll listener. Each task builds the request from the Setup singleton and parses the
 * "TICKET" array into Ticket objects on a background thread, writing every ticket to MyDatabase as
 * it goes. On the UI thread it then appends the rows to the shared adapter. The adapter and
 * swipeRefreshLayout fields are shared by all tasks, so they must be set in onCreateView before
 * any task runs.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapterTicket;
import it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio;
import it.dratalio.ticketapp.oggetti.Ticket;
import it.dratalio.ticketapp.utility.EndlessScrollListener;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.lang.reflect.Field;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTest extends Fragment {

    /**
     * Shared by every page task; each task appends its rows, so the list grows page after page and
     * nothing here ever clears it.
     */
    public CustomAdapterTicket adapter;
    /**
     * Used only for the first request in onCreateView; nothing in this class changes it, so the
     * first page always asks for offset 0.
     */
    public int offset = 0;
    /**
     * Used only as a loading indicator: tasks switch it on in onPreExecute and off in
     * onPostExecute.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Factory with no arguments; the fragment reads all its parameters from the Setup singleton
     * instead of from a Bundle.
     */
    public static Fragment newInstance() {
        return new FragmentTest();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_fragment_vicino, container, false);

        // get ListView object from xml
        final ListView listView = (ListView) rootView.findViewById(R.id.ListViewDemo);

        swipeRefreshLayout=(SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // All four arrow colours are transparent, so the default spinner arrow is invisible and
        // only the orange circle and the animation set below show.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.transparent, android.R.color.transparent, android.R.color.transparent, android.R.color.transparent);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.holo_orange_dark);


        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point deviceDisplay = new Point();
        display.getSize(deviceDisplay);


        int dim = deviceDisplay.x;
        // Puts the indicator at half the screen height; for a height of 1920 px, 1920 * 3 / 6 =
        // 960.
        int margin = deviceDisplay.y * 3 / 6;
        Log.w("COL_POSIZIONE", String.valueOf(deviceDisplay.y));
        Log.w("COL_POSIZIONE_2", String.valueOf(margin));
        // Start and end offsets are equal, so the indicator appears at the same vertical position
        // instead of sliding down from the top.
        swipeRefreshLayout.setProgressViewOffset(false, margin, margin);


        // replace the refresh spinner with the animated loading drawable
        try {
            // Reaches a private field of SwipeRefreshLayout by reflection. getDeclaredField
            // searches only the runtime class, so a missing field gives NoSuchFieldException,
            // which is caught and leaves the default spinner in place.
            Field f = swipeRefreshLayout.getClass().getDeclaredField("mCircleView");
            f.setAccessible(true);
            ImageView img = (ImageView) f.get(swipeRefreshLayout);
            img.setBackgroundResource(R.drawable.animation_loading_fox);
            // The cast needs animation_loading_fox to be a frame-animation drawable; any other
            // drawable type would throw ClassCastException, which the catch clauses do not cover.
            AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
            frameAnimation.start();

        } catch(NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        // A pull gesture only stops the indicator; it does not reload or clear the list.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

        );


        // create an adapter and bind the data
        adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        // Each further page asks for offset totalItemsCount, e.g. with 20 rows loaded the next
        // request uses offset 20.
        listView.setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                // Triggered only when new data needs to be appended to the list
                new GetTicketsFromJson(totalItemsCount, listView).execute(rootView);
            }
        });
        // Loads the first page right away; later pages come only from onLoadMore.
        new GetTicketsFromJson(offset, listView).execute(rootView);
        return rootView;
    }


    /**
     * Fetches the JSON encoded Tickets
     */
    public class GetTicketsFromJson extends AsyncTask<View, Void, LinkedList> {

        /**
         * Holds the array from the most recent response parsed by this task.
         */
        JSONArray biglietti = null;
        LinkedList ticketList;
        private ListView listx1;
        View vista = null;
        ProgressDialog pd;
        /**
         * Sent to the server as the offset parameter; it shadows the fragment's own offset field
         * inside this class.
         */
        int offset;
        String uuid;

        /**
         * listpassata is the ListView that gets the row click listener once the page has loaded.
         */
        public GetTicketsFromJson(int offset, ListView listpassata) {
            ticketList = ticketList;
            this.offset = offset;
            listx1 = listpassata;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The layout is enabled only while a task runs; onPostExecute disables it again, so
            // the user cannot pull the list between loads.
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected LinkedList doInBackground(View... views) {

            // A new list on each call, so each task returns only the rows of its own page.
            LinkedList ticketList1 = new LinkedList();
            vista = views[0];

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // With offset 20, the request ends in "?CMD=TK&idutente=…&offset=20&lat=…&lon=…". The
            // user id and coordinates come from Setup at the moment the task runs.
            String urlTicketDownload = "https://" + Setup.getSetup().getServerAddress()
                    + Setup.getSetup().getApiEndPoint() + "?CMD=TK"
                    + "&idutente=" + Setup.getSetup().getTkID()
                    + "&offset=" + String.valueOf(offset)
                    + "&lat=" + Setup.getSetup().getLat()
                    + "&lon=" + Setup.getSetup().getLon();

            Log.w("URLA", urlTicketDownload);


            // Making a request to urlTicketDownload and getting response
            String jsonStrTicketTotal = sh.makeServiceCall(urlTicketDownload, 1);
            // The database is opened on the background thread and closed after the loop;
            // JSONException and NumberFormatException are caught inside, so malformed JSON or a
            // non-numeric count still reaches db.close().
            MyDatabase db = MyDatabase.getInstance(getActivity());
            db.open();


            // A null response skips parsing; the task then returns an empty list and onPostExecute
            // appends nothing.
            if (jsonStrTicketTotal != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStrTicketTotal);

                    // A missing key or a non-numeric count in any entry stops the loop; tickets
                    // parsed before that entry stay in the list and in the database.
                    biglietti = jsonObj.getJSONArray("TICKET");

                    // looping through All Biglietti
                    for (int i = 0; i < biglietti.length(); i++) {


                        JSONObject e = biglietti.getJSONObject(i);

                        // getInt and getDouble throw JSONException when a value is not numeric,
                        // which ends the loop as the existing comment describes.
                        Integer idTicket = e.getInt("idTicket");
                        String categoria = e.getString("categoria");
                        String sottoCategoria = e.getString("sottoCategorie");
                        String titolo = e.getString("titolo");
                        String codice = e.getString("codice");
                        String titoloSup = e.getString("titoloSup");
                        String scaricati = e.getString("scaricati");
                        String mediaVoti = e.getString("mediaVoti");
                        String descrizione = e.getString("descrizione");
                        String indirizzo = e.getString("indirizzo");
                        String lat = e.getString("lat");
                        String lon = e.getString("lon");
                        String nominativo = e.getString("Nominativo");
                        String telefono = e.getString("telefono");
                        String sito = e.getString("sito");
                        String dataScadenza = e.getString("dataScadenza");
                        String prezzoListino = e.getString("prezzoListino");
                        // SEO is stored upper-cased.
                        String SEO = e.getString("SEO").toUpperCase();
                        String ordine = e.getString("ordine");
                        String sedi = e.getString("sedi");
                        String recapiti = e.getString("recapiti");
                        String zona = e.getString("zona");
                        String dataInizioPubblicazione = e.getString("dataInizioPubblicazione");
                        String img1 = e.getString("img1");
                        String img2 = e.getString("img2");
                        String img3 = e.getString("img3");
                        String img4 = e.getString("img4");
                        String img5 = e.getString("img5");
                        String img6 = e.getString("img6");
                        String img7 = e.getString("img7");
                        String img8 = e.getString("img8");
                        String img9 = e.getString("img9");
                        String evidenza = e.getString("evidenza");
                        String uuid = e.getString("uuid");
                        String comune = e.getString("comune");
                        String preferito = e.getString("preferito");
                        String foto = e.getString("foto");
                        Double importoOfferta = e.getDouble("importoOfferta");
                        Integer idConvenzionato = e.getInt("idConvenzionato");
                        String condizioni = e.getString("condizioni");
                        String pren_richiesta = e.getString("pren_richiesta");
                        String link_landing = e.getString("link_landing");
                        String video = e.getString("video");
                        String descAdvance = e.getString("descAdvance");
                        Double distanza = e.getDouble("distanza");

                        Log.d("URLALO_JSON", img1);


                        // getString returns the text "null" for a JSON null, and parsing that
                        // would throw NumberFormatException. Replacing it with "0" lets such
                        // tickets through. For mediaVoti "3.7" the Ticket gets (int) 3.7f = 3,
                        // while the database gets 3.7f.
                        if ("null".equals(mediaVoti)) mediaVoti = "0";
                        if ("null".equals(scaricati)) scaricati = "0";
                        // creo l'oggetto
                        Ticket t2 = new Ticket(idTicket, uuid, categoria, sottoCategoria, codice, titolo, titoloSup, foto,
                                Integer.parseInt(scaricati),
                                (int) Float.parseFloat(mediaVoti),
                                lat, lon, distanza, dataScadenza, dataInizioPubblicazione, evidenza, comune, preferito,
                                idConvenzionato, pren_richiesta, link_landing, video);


                        // The row is added to the list before the database insert, so the list and
                        // the database hold the same tickets up to any failing entry.
                        ticketList1.add(t2);


                        //INSERISCO I DATI NEL DB

                        db.insertTicket(idTicket, uuid, categoria, codice, titolo, titoloSup, Float.parseFloat(mediaVoti),
                                Integer.parseInt(scaricati), descrizione, indirizzo, lat, lon, nominativo, telefono, sito,
                                dataScadenza, prezzoListino, SEO, ordine, recapiti, sedi, zona, sottoCategoria, dataInizioPubblicazione, img1, img2, img3, img4, img5, img6, img7, img8, img9, evidenza, comune, preferito, foto, importoOfferta,
                                idConvenzionato, condizioni, pren_richiesta, link_landing, video, descAdvance);

                        Log.d("COLONNA", "Inserito " + nominativo + " " + i);


                    }

                } catch (final JSONException | NumberFormatException ex) {
                    ex.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            // Reached on every path: success, parse failure and null response.
            db.close();
            return ticketList1;
        }

        @Override
        protected void onPostExecute(LinkedList ticketList) {


            // Runs on the UI thread, so the adapter is changed only from there. The new page is
            // appended after the rows already loaded.
            adapter.addAll(ticketList);
            adapter.notifyDataSetChanged();

            // listener per il tap singolo
            listx1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long l) {

                    TextView lan1 = (TextView) v.findViewById(R.id.TK_landing);

                    // Rows whose TK_landing text is a non-empty URL accepted by URLUtil open that
                    // link. All other rows open the detail screen.
                    if (!lan1.getText().equals("") && URLUtil.isValidUrl(lan1.getText().toString())) {

                        // ACTION_VIEW lets the system choose the app that opens the link.
                        Intent i2 = new Intent(android.content.Intent.ACTION_VIEW);
                        i2.setData(Uri.parse(lan1.getText().toString()));
                        startActivity(i2);

                    } else {

                        // The extras are the CharSequence values shown in the row's TextViews, not
                        // Strings, so the receiver must read them as CharSequence.
                        Intent intent = new Intent(getActivity(), OffertaDettaglio.class);
                        // passiamo l'id
                        intent.putExtra("id", ((TextView) v.findViewById(R.id.TK_id)).getText());
                        intent.putExtra("uuid", ((TextView) v.findViewById(R.id.TK_uuid)).getText());
                        intent.putExtra("codice", ((TextView) v.findViewById(R.id.TK_codice)).getText());
                        intent.putExtra("foto", ((TextView) v.findViewById(R.id.TK_foto)).getText());
                        startActivity(intent);

                    }
                }
            });

            // Disabling after loading keeps the pull gesture off until the next page task starts.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(false);

        }


    }


}
