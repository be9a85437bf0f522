/*
 * Shows a category-filtered, sortable list of tickets read from the local SQLite store, and lets
 * the user pull to refresh it from the server. On creation the fragment starts a GetTicketsFromDb
 * task that queries MyDatabase on a background thread, builds Ticket objects with a distance from
 * the user's position, and drops those beyond the configured radius. An anonymous onPostExecute
 * override then runs on the main thread, sorts the tickets by the mode stored in Setup and binds
 * them to the list view. A pull-to-refresh first runs GetTickets against the server for the
 * current user and, once that finishes, repeats the same local load and binding before stopping
 * the spinner. Tapping a row opens its landing link in an external viewer when that text is a
 * valid URL, and otherwise opens the OffertaDettaglio screen with the row's id, uuid, code and
 * photo name.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.dratalio.ticketapp.GetTickets;
import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapterTicket;
import it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio;
import it.dratalio.ticketapp.oggetti.Ticket;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

/**
 * Fragment with one list screen per category. The category comes from newInstance's arguments, and
 * the list is rebuilt from the database each time a GetTicketsFromDb task completes.
 */
public class FragmentCategorie extends Fragment {
    /**
     * Built once, when the class is initialised, from the Setup singleton's server address, API
     * endpoint and city, so later changes to those settings do not alter this string.
     */
    public static String url = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=TK&qricerca=" + Setup.getSetup().getTkCitta() +"";
    /**
     * Formatted distance of the row being read in doInBackground, reset for every cursor row: an
     * empty string first, then "0" or a one-decimal kilometre value.
     */
    private String km;
    /**
     * The user's position. It is reused for every row, and its latitude and longitude are set from
     * Setup just before each distance is measured.
     */
    private Location loc = new Location("network");
    /**
     * The ticket's position, overwritten with each row's parsed coordinates. Both Location objects
     * are shared by all rows of a task instead of being allocated per row.
     */
    private Location loc2 = new Location("network");
    /**
     * Overwritten by doInBackground with the city from Setup and then cleared to an empty string,
     * so the query always receives an empty city.
     */
    public String citta = "";
    /**
     * Search text copied from Setup on each database load and passed to fetchTicketByAll as the
     * first filter.
     */
    public String cerca = "";
    /**
     * Category filter. It is empty until newInstance or the fragment arguments set it, and it is
     * read on the background thread when the query is built.
     */
    public String categoria = "";


    /**
     * The argument is stored in categoria and in the fragment's arguments, which a rebuilt fragment
     * reads it back from; doInBackground passes it to fetchTicketByAll as the category filter.
     */
    public static Fragment newInstance(String categoria) {
        FragmentCategorie f = new FragmentCategorie();
        f.categoria = categoria;
        Bundle args = new Bundle();
        args.putString("categoria", categoria);
        f.setArguments(args);

        // Logs the chosen category under the FRAGMENT_CAT tag as the instance is created.
        Log.d("FRAGMENT_CAT",f.categoria);

        return f;
    }


    /**
     * Inflates the list layout, wires pull-to-refresh, and starts an immediate local load. The
     * view is returned before that load finishes, and rows appear once the task's onPostExecute
     * binds the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Restoring the category from the arguments matters when the system recreates the fragment
        // through its no-argument constructor: the field would otherwise keep its empty default,
        // and the query would not filter by category.
        if (getArguments() != null) categoria = getArguments().getString("categoria");
        // The user id is read once, when the view is created, and the refresh listener below
        // reuses that same value on every pull.
        final String userId = Setup.getSetup().getTkID();
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        // The spinner cycles through these four colours, which alternate between dark and light
        // orange, while a refresh is running.
        swipeLayout.setColorScheme(android.R.color.holo_orange_dark,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_dark,
                android.R.color.holo_orange_light);


        // On a pull gesture, the download runs first and the local reload runs only inside its
        // completion callback, so the list is read from the database after GetTickets has finished
        // its own post-execute step.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh URL filters by the user id through the idutente parameter instead of
                // the city query used by the static url field.
                String newUrl = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=TK&idutente=" + userId + "";


                // getActivity() is evaluated when the user pulls, not when the view was created,
                // so it reflects the fragment's attachment at that moment.
                new GetTickets(getActivity(), newUrl) {

                    @Override
                    protected void onPostExecute(Void result) {
                        // Calling super keeps GetTickets' own completion handling, which runs
                        // before the local reload is started.
                        super.onPostExecute(result);

                        // A fresh GetTicketsFromDb is created for every refresh, because an
                        // AsyncTask instance can be executed only once. rootView is passed so
                        // doInBackground can store it in vista for this callback.
                        new GetTicketsFromDb() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            // Runs on the main thread with the list that doInBackground filled. It
                            // reads the vista field set in doInBackground, since AsyncTask makes
                            // the background thread's writes visible to onPostExecute.
                            @Override
                            protected void onPostExecute(final LinkedList listanomi) {
                                try {
                                    /* Creo l'adapter con la mia lista di nomi (linked list) */
                                    final ListView lv = (ListView) vista.findViewById(R.id.ListViewDemo);
                                    // The adapter takes the ticket list and the row layout.
                                    // Sorting is applied before the adapter is attached to the
                                    // list view.
                                    CustomAdapterTicket adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, listanomi);

                                    // The comparator reads the sort mode from Setup on every
                                    // comparison instead of once per sort.
                                    adapter.sort(new Comparator<Ticket>() {
                                        @Override
                                        public int compare(Ticket o1, Ticket o2) {
                                            // x1/x2 give a descending order, where the larger
                                            // value comes first, and y1/y2 give an ascending
                                            // order. For example, ratings 4 and 2 under case 1
                                            // return x1 = -1, so the ticket rated 4 is placed
                                            // before the one rated 2.
                                            int x1 = -1;
                                            int x2 = 1;
                                            int y1 = 1;
                                            int y2 = -1;
                                            int sort = Setup.getSetup().getSortingAdapterType();
                                            // Case 1 puts the highest rating first, 2 the most
                                            // downloads, 3 the newest insertion date, 4 the
                                            // nearest expiry, 5 the shortest distance. Any other
                                            // value puts the highest evidenza first. A date that
                                            // does not parse counts as 1 January 1970.
                                            switch(sort)
                                            {
                                                case 1:
                                                    Integer voto1 = o1.getMediaVoti();
                                                    Integer voto2 = o2.getMediaVoti();

                                                    // Comparing Integer values unboxes them, so a null
                                                    // from the getter would throw a
                                                    // NullPointerException. The catch at the end of this
                                                    // callback would absorb it, and the list would be
                                                    // left unbound.
                                                    if (voto1 > voto2) {
                                                        return x1;

                                                    } else if (voto1 < voto2) {
                                                        return x2;
                                                    }
                                                    return 0;
                                                case 2:
                                                    Integer scarica1 = o1.getScaricati();
                                                    Integer scarica2 = o2.getScaricati();

                                                    if (scarica1 > scarica2) {
                                                        return x1;

                                                    } else if (scarica1 < scarica2) {
                                                        return x2;
                                                    }
                                                    return 0;
                                                case 3:
                                                    //DAL
                                                    SimpleDateFormat dateFormatDal = new SimpleDateFormat("yyyy-MM-dd");

                                                    Date dalS1 = new Date(0);
                                                    try {
                                                        // The insertion date is parsed with the pattern
                                                        // yyyy-MM-dd. Each comparison creates its own
                                                        // SimpleDateFormat, which avoids sharing that
                                                        // non-thread-safe class.
                                                        dalS1 = dateFormatDal.parse(o1.getDataInserimento());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    Date dalS2 = new Date(0);
                                                    try {
                                                        dalS2 = dateFormatDal.parse(o2.getDataInserimento());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // A later insertion date returns x1 = -1, so the
                                                    // newest tickets come first.
                                                    if (dalS1.compareTo(dalS2) > 0) {
                                                        return x1;

                                                    } else if (dalS1.compareTo(dalS2) < 0) {
                                                        return x2;
                                                    }
                                                    return 0;
                                                case 4:
                                                    //SCADENZA
                                                    SimpleDateFormat dateFormatScadenza = new SimpleDateFormat("yyyy-MM-dd");

                                                    Date scadenzaS1 = new Date(0);
                                                    try {
                                                        scadenzaS1 = dateFormatScadenza.parse(o1.getDataScadenza());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    Date scadenzaS2 = new Date(0);
                                                    try {
                                                        scadenzaS2 = dateFormatScadenza.parse(o2.getDataScadenza());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Here a later expiry returns y1 = 1, the reverse of
                                                    // case 3, so the ticket expiring soonest comes
                                                    // first.
                                                    if (scadenzaS1.compareTo(scadenzaS2) > 0) {
                                                        return y1;

                                                    } else if (scadenzaS1.compareTo(scadenzaS2) < 0) {
                                                        return y2;
                                                    }
                                                    return 0;
                                                case 5:
                                                    // Distances were computed in doInBackground. Rows
                                                    // without valid coordinates carry 0.0 and therefore
                                                    // sort ahead of every located ticket.
                                                    double distanza1 = o1.getDistanza();
                                                    double distanza2 = o2.getDistanza();

                                                    if (distanza1 > distanza2) {
                                                        return y1;

                                                    } else if (distanza1 < distanza2) {
                                                        return y2;
                                                    }
                                                    return 0;
                                                default:

                                                    Integer prior1 = o1.getEvidenza();
                                                    Integer prior2 = o2.getEvidenza();

                                                    if (prior1 > prior2) {
                                                        return x1;

                                                    } else if (prior1 < prior2) {
                                                        return x2;
                                                    }
                                                    return 0;
                                            }

                                        }
                                    });


                                    // The adapter is notified before it is attached to the list
                                    // view, so this call only marks the data as current;
                                    // setAdapter below is what displays the rows.
                                    adapter.notifyDataSetChanged();
                                    // Setting the divider height to zero and the divider to null
                                    // removes the separator lines between ticket rows.
                                    lv.setDividerHeight(0);
                                    lv.setDivider(null);
                                    lv.setAdapter(adapter);

                                    //Evidenzio se la lista è vuota
                                    final TextView resultText = (TextView) vista.findViewById(R.id.resultText);
                                    // An empty list shows the no-results message. Otherwise the
                                    // message is cleared, so a message left over from an earlier
                                    // empty load disappears after a successful refresh.
                                    if(listanomi.isEmpty()) {
                                        resultText.setText("Nessun risultato trovato");

                                    } else {
                                        resultText.setText("");
                                    }

                                    // Each click reads the clicked row's own TextViews rather than
                                    // the ticket list, so the data passed on comes from the bound
                                    // row view.
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override

                                        /** Rendo la mia riga cliccabile per passare ai dettagli*/
                                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                long id) {


                                            // The landing link is read from the row view. A
                                            // non-empty valid URL is sent to an external viewer,
                                            // and every other case falls through to the detail
                                            // screen.
                                            TextView landing = (TextView) view.findViewById(R.id.TK_landing);

                                            Log.w("TESTCOL",landing.getText().toString());

                                            if (!landing.getText().toString().equals("")){

                                                // A non-empty text that URLUtil does not accept as a
                                                // URL is treated like an empty one and opens the
                                                // detail screen instead of a viewer.
                                                if (URLUtil.isValidUrl(landing.getText().toString())){
                                                    // ACTION_VIEW with the parsed URI hands the link to
                                                    // whatever application on the device handles that
                                                    // scheme.
                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    i.setData(Uri.parse(landing.getText().toString()));
                                                    startActivity(i);

                                                } else {
                                                    // The detail screen receives four extras, id, uuid,
                                                    // codice and foto, each passed as the CharSequence
                                                    // returned by getText.
                                                    Intent iDettaglio = new Intent(getActivity(), OffertaDettaglio.class);
                                                    // Passo l'id all'altro contesto
                                                    TextView idSelected = (TextView) view.findViewById(R.id.TK_id);
                                                    iDettaglio.putExtra("id", idSelected.getText());
                                                    //Passo l'uuid all'altro scontext
                                                    TextView uuidSelected = (TextView) view.findViewById(R.id.TK_uuid);
                                                    iDettaglio.putExtra("uuid", uuidSelected.getText());
                                                    //Passo il codice all'altro contesto
                                                    TextView codiceSelected = (TextView) view.findViewById(R.id.TK_codice);
                                                    iDettaglio.putExtra("codice", codiceSelected.getText());
                                                    //Passo il nome della foto all'altro contesto
                                                    TextView fotoSelected = (TextView) view.findViewById(R.id.TK_foto);
                                                    iDettaglio.putExtra("foto", fotoSelected.getText());
                                                    startActivity(iDettaglio);
                                                }
                                            } else {
                                                // This is the same detail-screen launch as the
                                                // invalid-URL branch, used when the row has no
                                                // landing text at all.
                                                Intent iDettaglio = new Intent(getActivity(), OffertaDettaglio.class);
                                                // Passo l'id all'altro contesto
                                                TextView idSelected = (TextView) view.findViewById(R.id.TK_id);
                                                iDettaglio.putExtra("id", idSelected.getText());
                                                //Passo l'uuid all'altro scontext
                                                TextView uuidSelected = (TextView) view.findViewById(R.id.TK_uuid);
                                                iDettaglio.putExtra("uuid", uuidSelected.getText());
                                                //Passo il codice all'altro contesto
                                                TextView codiceSelected = (TextView) view.findViewById(R.id.TK_codice);
                                                iDettaglio.putExtra("codice", codiceSelected.getText());
                                                //Passo il nome della foto all'altro contesto
                                                TextView fotoSelected = (TextView) view.findViewById(R.id.TK_foto);
                                                iDettaglio.putExtra("foto", fotoSelected.getText());
                                                startActivity(iDettaglio);
                                            }
                                        }
                                    });
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // Fermo l'indicatore di refresh quando la lista è aggiornata
                                swipeLayout.setRefreshing(false);

                            }


                        }.execute(rootView);

                    }
                }.execute();
            }
        });

        // The first load reads only the local database, with no network request, so tickets
        // already stored appear immediately when the view is created.
        new GetTicketsFromDb() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // This callback matches the refresh callback's binding, except that it has no spinner
            // to stop and it logs under a different tag.
            @Override
            protected void onPostExecute(final LinkedList listanomi) {
                try {
                    /* Creo l'adapter con la mia lista di nomi (linked list) */
                    final ListView lv = (ListView) vista.findViewById(R.id.ListViewDemo);
                    // The adapter is created from the ticket list returned by doInBackground.
                    CustomAdapterTicket adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, listanomi);

                    // The ordering rules are the same as in the refresh path's comparator: cases
                    // 1, 2, 3 and the default put larger values first, while cases 4 and 5 put
                    // smaller values first.
                    adapter.sort(new Comparator<Ticket>() {
                        @Override
                        public int compare(Ticket o1, Ticket o2) {
                            int x1 = -1;
                            int x2 = 1;
                            int y1 = 1;
                            int y2 = -1;
                            // The mode is fetched on every comparison, so the order follows
                            // whatever the Setup singleton holds while the sort is running.
                            int sort = Setup.getSetup().getSortingAdapterType();
                            switch(sort)
                            {
                                case 1:
                                    Integer voto1 = o1.getMediaVoti();
                                    Integer voto2 = o2.getMediaVoti();

                                    if (voto1 > voto2) {
                                        return x1;

                                    } else if (voto1 < voto2) {
                                        return x2;
                                    }
                                    return 0;
                                case 2:
                                    Integer scarica1 = o1.getScaricati();
                                    Integer scarica2 = o2.getScaricati();

                                    if (scarica1 > scarica2) {
                                        return x1;

                                    } else if (scarica1 < scarica2) {
                                        return x2;
                                    }
                                    return 0;
                                case 3:
                                    //DAL
                                    SimpleDateFormat dateFormatDal = new SimpleDateFormat("yyyy-MM-dd");

                                    Date dalS1 = new Date(0);
                                    try {
                                        // An unparsable insertion date leaves the epoch default in
                                        // place, so such tickets sort as the oldest.
                                        dalS1 = dateFormatDal.parse(o1.getDataInserimento());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    Date dalS2 = new Date(0);
                                    try {
                                        dalS2 = dateFormatDal.parse(o2.getDataInserimento());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    if (dalS1.compareTo(dalS2) > 0) {
                                        return x1;

                                    } else if (dalS1.compareTo(dalS2) < 0) {
                                        return x2;
                                    }
                                    return 0;
                                case 4:
                                    //SCADENZA
                                    SimpleDateFormat dateFormatScadenza = new SimpleDateFormat("yyyy-MM-dd");

                                    Date scadenzaS1 = new Date(0);
                                    try {
                                        // An unparsable expiry date likewise keeps the epoch
                                        // default, which makes such tickets sort first under the
                                        // ascending expiry order.
                                        scadenzaS1 = dateFormatScadenza.parse(o1.getDataScadenza());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    Date scadenzaS2 = new Date(0);
                                    try {
                                        scadenzaS2 = dateFormatScadenza.parse(o2.getDataScadenza());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    if (scadenzaS1.compareTo(scadenzaS2) > 0) {
                                        return y1;

                                    } else if (scadenzaS1.compareTo(scadenzaS2) < 0) {
                                        return y2;
                                    }
                                    return 0;
                                case 5:
                                    double distanza1 = o1.getDistanza();
                                    double distanza2 = o2.getDistanza();

                                    // Distances are compared as doubles. Equal distances return 0,
                                    // which leaves those tickets in their cursor order if the sort
                                    // is stable.
                                    if (distanza1 > distanza2) {
                                        return y1;

                                    } else if (distanza1 < distanza2) {
                                        return y2;
                                    }
                                    return 0;
                                default:

                                    Integer prior1 = o1.getEvidenza();
                                    Integer prior2 = o2.getEvidenza();

                                    if (prior1 > prior2) {
                                        return x1;

                                    } else if (prior1 < prior2) {
                                        return x2;
                                    }
                                    return 0;
                            }

                        }
                    });


                    // The adapter is refreshed before it is attached, as in the refresh path.
                    adapter.notifyDataSetChanged();
                    lv.setDividerHeight(0);
                    lv.setDivider(null);
                    lv.setAdapter(adapter);

                    //Evidenzio se la lista è vuota
                    final TextView resultText = (TextView) vista.findViewById(R.id.resultText);
                    // The empty-list message depends on the filtered list, so a query that
                    // returned rows which all fell outside the radius also shows it.
                    if(listanomi.isEmpty()) {
                        resultText.setText("Nessun risultato trovato");

                    } else {
                        resultText.setText("");
                    }

                    // Row clicks choose between the external link and the detail screen in the
                    // same way as after a refresh.
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override

                        /** Rendo la mia riga cliccabile per passare ai dettagli*/
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {

                            TextView landing = (TextView) view.findViewById(R.id.TK_landing);

                            Log.w("TESTCOL2",landing.getText().toString());

                            if (!landing.getText().toString().equals("")){

                                // URLUtil.isValidUrl decides which branch runs. Only text it
                                // accepts is opened with ACTION_VIEW.
                                if (URLUtil.isValidUrl(landing.getText().toString())){
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(landing.getText().toString()));
                                    startActivity(i);

                                } else {
                                    // The detail intent carries the row's id, uuid, code and photo
                                    // name, read from the TextViews in the clicked row.
                                    Intent iDettaglio = new Intent(getActivity(), OffertaDettaglio.class);
                                // Passo l'id all'altro contesto
                                TextView idSelected = (TextView) view.findViewById(R.id.TK_id);
                                iDettaglio.putExtra("id", idSelected.getText());
                                //Passo l'uuid all'altro contesto
                                TextView uuidSelected = (TextView) view.findViewById(R.id.TK_uuid);
                                iDettaglio.putExtra("uuid", uuidSelected.getText());
                                //Passo il codice all'altro contesto
                                TextView codiceSelected = (TextView) view.findViewById(R.id.TK_codice);
                                iDettaglio.putExtra("codice", codiceSelected.getText());
                                //Passo il nome della foto all'altro contesto
                                TextView fotoSelected = (TextView) view.findViewById(R.id.TK_foto);
                                iDettaglio.putExtra("foto", fotoSelected.getText());
                                startActivity(iDettaglio);
                                }
                            } else {
                                // An empty landing text also leads to the detail screen.
                                Intent iDettaglio = new Intent(getActivity(), OffertaDettaglio.class);
                            // Passo l'id all'altro contesto
                            TextView idSelected = (TextView) view.findViewById(R.id.TK_id);
                            iDettaglio.putExtra("id", idSelected.getText());
                            //Passo l'uuid all'altro contesto
                            TextView uuidSelected = (TextView) view.findViewById(R.id.TK_uuid);
                            iDettaglio.putExtra("uuid", uuidSelected.getText());
                            //Passo il codice all'altro contesto
                            TextView codiceSelected = (TextView) view.findViewById(R.id.TK_codice);
                            iDettaglio.putExtra("codice", codiceSelected.getText());
                            //Passo il nome della foto all'altro contesto
                            TextView fotoSelected = (TextView) view.findViewById(R.id.TK_foto);
                            iDettaglio.putExtra("foto", fotoSelected.getText());
                            startActivity(iDettaglio);
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // Binding failures are only printed, so the screen keeps whatever the list
                    // showed before.
                    e.printStackTrace();
                }


            }


        }.execute(rootView);



        // The view is returned while the database task may still be running; the rows appear once
        // that task's onPostExecute runs on the main thread.
        return rootView;

    }

    /** Classe asincrona che permette di creare la mia lista di nomi prendendo i dati dall'SQLite */
    private class GetTicketsFromDb extends AsyncTask<View, Void, LinkedList> {

        /* Preparo una linked list con i dati presenti nel mio database */
        LinkedList listanomi = new LinkedList();
        /**
         * Root view passed to execute. doInBackground stores it, and the anonymous onPostExecute
         * overrides use it to find the list and the message view.
         */
        View vista = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs on a background thread. It queries the tickets with the current filters, converts
         * each cursor row into a Ticket, and returns the list of those within the search radius,
         * or whatever was collected before an exception.
         */
        @Override
        protected LinkedList doInBackground(View... views) {
            // visualizza la riga
            vista = views[0];
            // verifica se ci sono nomi sul database SQLite da recuperare
            try {


                // ottiene il riferimento all'applicazione
                Setup myapp = (Setup) getActivity().getApplication();

                // recupereo il riferimento al dbhelper (leggo i record dal database)
                MyDatabase mydb = MyDatabase.getInstance(myapp.getApplicationContext());

                // The database is opened before the query.
                mydb.open();


                // The city and search text are copied from the application object into the
                // fragment's fields each time a load runs.
                citta = myapp.getTkCitta();
                cerca = myapp.getTkCerca();

                //La città non viene usata come filtro
                citta = "";

                //Recupero i ticket dal database con i filtri impostati
                final Cursor managedCursor = mydb.fetchTicketByAll(cerca,citta,categoria,myapp.getCategoria2());

                //Il cursore viene gestito dall'activity
                getActivity().startManagingCursor(managedCursor);

                // mi assicuro che il cursore non sia null
                if (managedCursor!=null && !managedCursor.isClosed()) {

                    // recupera i nomi dal database

                    if(managedCursor.moveToFirst()) {
                        // Columns are read by fixed position: 0 id, 1 codice, 2 titolo, 3 titoloSup,
                        // 4 categoria, 5 scaricati, 6 mediaVoti, 9 and 10 latitude and longitude, 14
                        // dataScadenza, 21 sottoCategorie, 22 dataInizioPubblicazione, 32 to 36
                        // evidenza, uuid, comune, preferito and foto, 38 idConvenzionato, 40 to 42
                        // pren_richiesta, link_landing and video. Any change to the column order of
                        // fetchTicketByAll must be mirrored here.
                        do {
                            // aggiunge il nome alla mia lista di nomi (Linked List)
                            Integer idTicket = managedCursor.getInt(0);
                            // Each value is read by its fixed column index in the cursor.
                            String codTicket = managedCursor.getString(1);
                            // The photo name comes from column 36, read here alongside the other
                            // row values.
                            String fotoTicket = managedCursor.getString(36);
                            String titoloTicket = managedCursor.getString(2);
                            String titoloSupTicket = managedCursor.getString(3);
                            String categoriaTicket = managedCursor.getString(4);
                            String sottoCategoriaTicket = managedCursor.getString(21);
                            // Coordinates are read as strings and parsed below, so a null or
                            // non-numeric value can be told apart from a real position.
                            String lat = managedCursor.getString(9);
                            String lon = managedCursor.getString(10);
                            Integer scaricatiTicket = managedCursor.getInt(5);
                            Integer mediaVotiTicket = managedCursor.getInt(6);
                            // senza coordinate valide la distanza resta 0
                            double distanza = 0.0;
                            // km is reset for every row, so a value from the previous row never
                            // carries over.
                            km = "";
                            try {
                                // Double.parseDouble throws NullPointerException for a null string
                                // and NumberFormatException for non-numeric text. Both are caught
                                // below, leaving distanza at 0.0.
                                loc2.setLatitude(Double.parseDouble(lat));
                                loc2.setLongitude(Double.parseDouble(lon));
                                // The user's latitude and longitude come from Setup and are set
                                // again for every row.
                                loc.setLatitude(Setup.getSetup().getLat());
                                loc.setLongitude(Setup.getSetup().getLon());
                                // km is set to "0" before the distance is measured, so it holds
                                // that value if distanceTo or the formatting fails.
                                km = "0";
                                // distanceTo returns metres as a float, and dividing by 1000 gives
                                // kilometres. For example, 2360 m becomes 2.36.
                                double newDistance = loc.distanceTo(loc2) / 1000.0F;

                                // The pattern #0.0 keeps one decimal place and at least one
                                // integer digit, so 2.36 formats as 2.4 and 0.04 formats as 0.0.
                                DecimalFormat df = new DecimalFormat("#0.0");

                                // Replacing a comma with a dot makes the string the same in
                                // locales that write the decimal separator as a comma.
                                km = df.format(newDistance).replace(",",".");
                                distanza = newDistance;

                            } catch (NullPointerException e) {
                                // A missing coordinate keeps distanza at 0.0, so the row still
                                // passes the radius check below whenever the limit is zero or
                                // more.
                                km = "0";
                            } catch (NumberFormatException e) {
                                // Text that does not parse as a number is handled the same way as
                                // a missing coordinate.
                                km = "0";
                            }

                            // The expiry date is kept as a string, and the comparator parses it
                            // with the pattern yyyy-MM-dd.
                            String scadenzaTicket = managedCursor.getString(14);

                            String inserimentoTicket = managedCursor.getString(22); //22

                            // The priority value is read as a string and passed to the Ticket
                            // constructor unchanged.
                            String evidenzaTicket = managedCursor.getString(32);
                            String uuidTicket = managedCursor.getString(33);

                            String comuneTicket = managedCursor.getString(34);
                            String preferitoTicket = managedCursor.getString(35);

                            // The column is read with getInt, so a null value in that column
                            // yields 0.
                            Integer idConvenzionatoTicket = managedCursor.getInt(38); //38

                            String prenRichiestaTicket = managedCursor.getString(40);
                            String landingTicket = managedCursor.getString(41);
                            String videoTicket = managedCursor.getString(42);

                            // Only tickets within the configured radius in kilometres are kept.
                            // For example, with a limit of 10, a ticket at 12.5 km is dropped
                            // while one at 9.8 km is added.
                            if (distanza <= Setup.getSetup().getTk_ricerca_km()) {

                                // The argument order must match the Ticket constructor's parameter
                                // list, because most of the arguments are strings and a swap would
                                // still compile.
                                listanomi.add(new Ticket(idTicket,
                                        uuidTicket,
                                        categoriaTicket,
                                        sottoCategoriaTicket,
                                        codTicket,
                                        titoloTicket,
                                        titoloSupTicket,
                                        fotoTicket,
                                        scaricatiTicket,
                                        mediaVotiTicket,
                                        lat,
                                        lon,
                                        distanza,
                                        scadenzaTicket,
                                        inserimentoTicket,
                                        evidenzaTicket,
                                        comuneTicket,
                                        preferitoTicket,
                                        idConvenzionatoTicket,
                                        prenRichiestaTicket,
                                        landingTicket,
                                        videoTicket));
                            }

                        } while (managedCursor.moveToNext());
                    }
                    // stopManagingCursor and close are reached only when the cursor was non-null
                    // and open, matching the check above.
                    getActivity().stopManagingCursor(managedCursor);
                    // Closing the cursor after stopManagingCursor releases it from this task and
                    // stops the activity from tracking it.
                    managedCursor.close();
                }
            } catch (CursorIndexOutOfBoundsException ce) {
                // A column index out of range stops the loop. The list returned still holds the
                // rows added before the failure.
                ce.printStackTrace();

            } catch ( NullPointerException e) {

                // This catch covers a null activity when the fragment has detached before the task
                // runs, and a null cursor method result. In those cases the list returned may be
                // empty or partial.
                e.printStackTrace();
            }

            // ritorna il risultato
            return listanomi;
        }
        /**
         * This base method stores the result. doInBackground returns the listanomi field itself,
         * so the assignment keeps the same list. The anonymous subclasses in onCreateView override
         * this method without calling super.
         */
        @Override
        protected void onPostExecute(final LinkedList listanomi) {
            super.onPostExecute(listanomi);

            this.listanomi = listanomi;

        }
    }

}
