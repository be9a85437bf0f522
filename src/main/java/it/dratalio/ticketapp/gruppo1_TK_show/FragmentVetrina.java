/*
 * Lists tickets from the local database in a ListView, sorted by a user-selected key, with an
 * optional server download first and pull-to-refresh. onCreateView picks one of three paths: the
 * first download with a blocking dialog, a plain database read, or a refresh triggered by swiping.
 * The first and refresh paths run GetTickets and then GetTicketsFromDb, and the plain path runs
 * GetTicketsFromDb alone. GetTicketsFromDb reads cursor rows off the UI thread and keeps tickets
 * within 100 km of the device. Each path overrides its onPostExecute to build a
 * CustomAdapterTicket, sort it, bind it and wire row taps. All inputs come from the Setup
 * singleton, and the root view must be passed to execute because the callbacks find their views
 * through it.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

public class FragmentVetrina extends Fragment {

    /**
     * Takes no arguments and puts nothing in a Bundle; every input is read from the Setup
     * singleton when the view is created or when the tasks run.
     */
    public static Fragment newInstance() {
        return new FragmentVetrina();
    }

    /**
     * Static, so the last composed download address is shared by every instance of the fragment;
     * only the first-download branch of onCreateView assigns it, while pull-to-refresh builds its
     * own local address.
     */
    public static String url = "";

    /**
     * Distance to the current cursor row's ticket, formatted with one decimal and a dot separator;
     * reset to "0" and rewritten for each row read in doInBackground.
     */
    private String km;

    /**
     * Reused as the device position for every row; its latitude and longitude are set from Setup
     * just before each distance calculation.
     */
    private Location loc = new Location("network");
    /**
     * Reused as the current row's ticket position; its coordinates are overwritten row by row, so
     * it holds only the last parsed ticket.
     */
    private Location loc2 = new Location("network");


    /**
     * Search inputs copied from Setup by GetTicketsFromDb on its background thread; citta is
     * blanked straight after being read, and cat2 is only stored, since the search query reads the
     * category from Setup again.
     */
    public String citta = "";
    public String cerca = "";
    public String cat2 = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; this same root view is handed to every
        // GetTicketsFromDb run so that its onPostExecute can look up the list and the result
        // label.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Read once per view and captured by the refresh listener, so pull-to-refresh keeps using
        // the user id that Setup held when this view was created.
        final String IDUTENTE = Setup.getSetup().getTkID();

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_orange_dark, android.R.color.holo_orange_light, android.R.color.holo_orange_dark, android.R.color.holo_orange_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Same address shape as the first download: https, then the server address and API
                // endpoint from Setup, then CMD=TK and the captured user id as query parameters.
                String refreshUrl = "https://"+ Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=TK&idutente="+IDUTENTE;

                // Refresh chain: download with GetTickets, then, once its onPostExecute runs on
                // the UI thread, read the local database and rebuild the list; no progress dialog
                // is shown here, and the swipe spinner plays that role until setRefreshing(false)
                // below.
                new GetTickets(getActivity(), refreshUrl) {

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // Only the callbacks are overridden; doInBackground is inherited, so the
                        // query choice, column mapping and 100 km filter are identical on all
                        // three paths.
                        new GetTicketsFromDb(){
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            // This override does not call super, so the task's list field stays
                            // null on this path and the rows reach the adapter only through value.
                            @Override
                            protected void onPostExecute(LinkedList value) {
                                // vista was assigned in doInBackground; AsyncTask makes that write
                                // visible here on the UI thread.
                                final ListView listView = (ListView) vista.findViewById(R.id.ListViewDemo);

                                // A NullPointerException while building, sorting or binding is
                                // logged, for example a null Integer unboxed by the comparator or
                                // a missing view. Because setRefreshing(false) sits after the
                                // catch, the spinner still stops.
                                try {
                                    // A new adapter per load, so the list shown is replaced by the
                                    // fresh rows rather than appended to.
                                    final CustomAdapterTicket adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, value);
                                    adapter.sort(new Comparator<Ticket>() {
                                        @Override
                                        public int compare(Ticket lhs, Ticket rhs) {
                                            double distanza1 = 0, distanza2 = 0;
                                            Date date1 = new Date(0), date2 = new Date(0);

                                            // Read on every comparison, so the key is whatever
                                            // Setup holds at sort time: 1 votes, 2 downloads, 3
                                            // insertion date, 4 expiry date, 5 distance, and any
                                            // other value falls back to evidenza.
                                            Integer sorting = Setup.getSetup().getSortingAdapterType();
                                            // Dates are parsed as "yyyy-MM-dd" and compared as
                                            // Date values; one that does not parse counts as 1970.
                                            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");

                                            switch (sorting) {

                                                // Average vote, highest first: votes 4 against 2
                                                // return -1, so the ticket rated 4 sorts ahead; the
                                                // relational operators unbox the Integers, so a null
                                                // vote throws.
                                                case 1:
                                                    Integer m1 = lhs.getMediaVoti();
                                                    Integer m2 = rhs.getMediaVoti();
                                                    if (m1 > m2) {
                                                        return -1;
                                                    } else if (m1 < m2) {
                                                        return 1;
                                                    } else {
                                                        return 0;
                                                    }

                                                // Download count, highest first, with the same
                                                // unboxing of both Integers before comparing.
                                                case 2:
                                                    Integer s1 = lhs.getScaricati();
                                                    Integer s2 = rhs.getScaricati();
                                                    if (s1 > s2) {
                                                        return -1;
                                                    } else if (s1 < s2) {
                                                        return 1;
                                                    } else {
                                                        return 0;
                                                    }

                                                // Insertion date, newest first: the later date
                                                // compares greater and returns -1, moving it up the
                                                // list.
                                                case 3:
                                                    try {
                                                        date1 = curFormater.parse(lhs.getDataInserimento());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        date2 = curFormater.parse(rhs.getDataInserimento());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    if(date1.compareTo(date2) > 0){
                                                        return -1;
                                                    }else if (date1.compareTo(date2) < 0) {
                                                        return 1;
                                                    }else{
                                                        return 0;
                                                    }

                                                // Expiry date with the signs swapped relative to
                                                // case 3, so the ticket expiring soonest comes
                                                // first, and one whose date fails to parse sorts at
                                                // the very top.
                                                case 4:
                                                    try {
                                                        date1 = curFormater.parse(lhs.getDataScadenza());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        date2 = curFormater.parse(rhs.getDataScadenza());
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }

                                                    if(date1.compareTo(date2) > 0){
                                                        return 1;
                                                    }else if (date1.compareTo(date2) < 0) {
                                                        return -1;
                                                    }else{
                                                        return 0;
                                                    }

                                                // Distance in km as computed in doInBackground,
                                                // nearest first; rows whose coordinates could not be
                                                // parsed carry 0 and therefore lead the list.
                                                case 5:
                                                    distanza1 = lhs.getDistanza();
                                                    distanza2 = rhs.getDistanza();
                                                    if (distanza1 > distanza2) {
                                                        return 1;
                                                    } else if (distanza1 < distanza2) {
                                                        return -1;
                                                    } else {
                                                        return 0;
                                                    }

                                                // Fallback for any sort type outside 1 to 5:
                                                // evidenza compared as an Integer, higher first.
                                                default:
                                                    Integer l1 = lhs.getEvidenza();
                                                    Integer l2 = rhs.getEvidenza();
                                                    if (l1 > l2) {
                                                        return -1;
                                                    } else if (l1 < l2) {
                                                        return 1;
                                                    } else {
                                                        return 0;
                                                    }
                                            }

                                        }
                                    });
                                    adapter.notifyDataSetChanged();

                                    // Zero height together with a null divider removes the
                                    // separator lines between rows.
                                    listView.setDividerHeight(0);
                                    listView.setDivider(null);
                                    listView.setAdapter(adapter);

                                    TextView messResult = (TextView) vista.findViewById(R.id.resultText);
                                    // The label serves as the empty-state message; it is cleared
                                    // when rows exist so that an earlier message does not linger
                                    // after a refresh.
                                    if (value.isEmpty()) {
                                        messResult.setText("Nessun risultato trovato");
                                    } else {
                                        messResult.setText("");

                                    }



                                    // Re-set on every load; it reads the hidden TextViews of the
                                    // tapped row view rather than looking up the adapter item at
                                    // position.
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            TextView mTextView = (TextView) view.findViewById(R.id.TK_landing);
                                            // A row with a valid landing URL opens it through an
                                            // ACTION_VIEW intent handled by whatever app accepts
                                            // it; URLUtil.isValidUrl rejects text without a
                                            // recognised scheme prefix, so such rows fall through
                                            // to the detail screen.
                                            if (!mTextView.getText().equals("") && URLUtil.isValidUrl(mTextView.getText().toString())) {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(mTextView.getText().toString()));

                                                startActivity(i);
                                            } else {
                                                // Detail path: id, uuid, codice and foto are copied
                                                // from the row's TextViews as CharSequence extras
                                                // for OffertaDettaglio, reusing the one mTextView
                                                // variable for each field.
                                                mTextView = (TextView) view.findViewById(R.id.TK_id);
                                                Intent intent = new Intent(getActivity(), OffertaDettaglio.class);
                                                intent.putExtra("id", mTextView.getText());
                                                mTextView = (TextView) view.findViewById(R.id.TK_uuid);
                                                intent.putExtra("uuid", mTextView.getText());
                                                mTextView = (TextView) view.findViewById(R.id.TK_codice);
                                                intent.putExtra("codice", mTextView.getText());
                                                mTextView = (TextView) view.findViewById(R.id.TK_foto);
                                                intent.putExtra("foto", mTextView.getText());

                                                startActivity(intent);
                                            }

                                        }

                                    });
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // Reached whether or not the list was bound, so the swipe
                                // indicator is turned off even after a caught failure above.
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }.execute(rootView);
                    }
                }.execute();

            }
        });

        // First-download path, taken while the download flag in the Setup singleton reads "0". The
        // flag is set to "1" before the request starts, so later views of this fragment go to the
        // database-only else branch.
        if(Setup.getSetup().getTkStatusDownload() == "0") {
            Setup.getSetup().setTkStatusDownload("1");

            // Stored in the static url field and logged at warning level before the download task
            // receives it.
            url = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=TK&idutente=" + IDUTENTE;

            Log.w("DEBUG > " + getClass().getName(), url);

            // The dialog shown in onPreExecute stays up through the network task and the following
            // database read, and is dismissed only at the end of the database task's
            // onPostExecute.
            new GetTickets(getActivity(), url) {
                // Held by the anonymous GetTickets so the nested database task, created inside its
                // onPostExecute, can reach and dismiss it.
                ProgressDialog dialog;
                private Context mContext;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Log.w("COLONNA", "SONO QUI AL DIALOG");
                    dialog = new ProgressDialog(getActivity());

                    dialog.setMessage("Aggiornamento Ticket ....");
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Neither the back button nor a touch outside closes it, so the user waits
                    // until the whole download-and-read chain has finished.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setIndeterminate(true);
                    dialog.show();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    new GetTicketsFromDb(){
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(LinkedList value) {
                            // This is the only path that calls super, which stores the rows in the
                            // task's list field.
                            super.onPostExecute(value);

                            // List building is skipped if the fragment has lost its activity while
                            // the tasks ran, because the adapter and startActivity need one; the
                            // dialog is still dismissed below in that case.
                            if(getActivity() != null) {

                                final ListView listView = (ListView) vista.findViewById(R.id.ListViewDemo);

                                final CustomAdapterTicket adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, value);
                                adapter.sort(new Comparator<Ticket>() {
                                    @Override
                                    public int compare(Ticket lhs, Ticket rhs) {
                                        double distanza1 = 0, distanza2 = 0;
                                        Date date1 = new Date(0), date2 = new Date(0);

                                        // Same six-way rule as the refresh comparator, again read
                                        // from Setup on each comparison rather than once per sort.
                                        Integer sorting = Setup.getSetup().getSortingAdapterType();
                                        SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");

                                        switch (sorting) {

                                            // Average vote descending: the higher vote returns -1
                                            // and is placed first.
                                            case 1:
                                                Integer m1 = lhs.getMediaVoti();
                                                Integer m2 = rhs.getMediaVoti();
                                                if (m1 > m2) {
                                                    return -1;
                                                } else if (m1 < m2) {
                                                    return 1;
                                                } else {
                                                    return 0;
                                                }

                                            case 2:
                                                Integer s1 = lhs.getScaricati();
                                                Integer s2 = rhs.getScaricati();
                                                if (s1 > s2) {
                                                    return -1;
                                                } else if (s1 < s2) {
                                                    return 1;
                                                } else {
                                                    return 0;
                                                }

                                            // Insertion dates parsed as yyyy-MM-dd; a failed parse
                                            // leaves the Date(0) initial value, which sorts such a
                                            // ticket last under this newest-first order.
                                            case 3:
                                                try {
                                                    date1 = curFormater.parse(lhs.getDataInserimento());
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    date2 = curFormater.parse(rhs.getDataInserimento());
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }

                                                if(date1.compareTo(date2) > 0){
                                                    return -1;
                                                }else if (date1.compareTo(date2) < 0) {
                                                    return 1;
                                                }else{
                                                    return 0;
                                                }

                                            // Signs are reversed compared with case 3: the earlier
                                            // expiry returns -1, giving soonest-expiring first.
                                            case 4:
                                                try {
                                                    date1 = curFormater.parse(lhs.getDataScadenza());
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    date2 = curFormater.parse(rhs.getDataScadenza());
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }

                                                if(date1.compareTo(date2) > 0){
                                                    return 1;
                                                }else if (date1.compareTo(date2) < 0) {
                                                    return -1;
                                                }else{
                                                    return 0;
                                                }

                                            // Ascending distance; two tickets with equal distance,
                                            // such as two zeros from unparsable coordinates,
                                            // compare as 0.
                                            case 5:
                                                distanza1 = lhs.getDistanza();
                                                distanza2 = rhs.getDistanza();
                                                if (distanza1 > distanza2) {
                                                    return 1;
                                                } else if (distanza1 < distanza2) {
                                                    return -1;
                                                } else {
                                                    return 0;
                                                }

                                            // Any sort type other than 1 to 5 orders by evidenza,
                                            // higher first.
                                            default:
                                                Integer l1 = lhs.getEvidenza();
                                                Integer l2 = rhs.getEvidenza();
                                                if (l1 > l2) {
                                                    return -1;
                                                } else if (l1 < l2) {
                                                    return 1;
                                                } else {
                                                    return 0;
                                                }
                                        }

                                    }
                                });
                                adapter.notifyDataSetChanged();

                                listView.setDividerHeight(0);
                                listView.setDivider(null);
                                listView.setAdapter(adapter);

                                TextView messResult = (TextView) vista.findViewById(R.id.resultText);
                                // Empty result shows the no-results message, otherwise the label
                                // is cleared.
                                if (value.isEmpty()) {
                                    messResult.setText("Nessun risultato trovato");
                                } else {
                                    messResult.setText("");

                                }

                                // Same tap handling as the other two paths: external URL when the
                                // hidden landing field holds a valid one, otherwise the detail
                                // screen with four row fields as extras.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        TextView mTextView = (TextView) view.findViewById(R.id.TK_landing);
                                        if (!mTextView.getText().equals("") && URLUtil.isValidUrl(mTextView.getText().toString())) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(mTextView.getText().toString()));

                                            startActivity(i);

                                        } else {
                                            mTextView = (TextView) view.findViewById(R.id.TK_id);
                                            Intent intent = new Intent(getActivity(), OffertaDettaglio.class);
                                            intent.putExtra("id", mTextView.getText());
                                            mTextView = (TextView) view.findViewById(R.id.TK_uuid);
                                            intent.putExtra("uuid", mTextView.getText());
                                            mTextView = (TextView) view.findViewById(R.id.TK_codice);
                                            intent.putExtra("codice", mTextView.getText());
                                            mTextView = (TextView) view.findViewById(R.id.TK_foto);
                                            intent.putExtra("foto", mTextView.getText());

                                            startActivity(intent);

                                        }

                                    }

                                });
                            }
                            // Nulled after dismissing so it cannot be dismissed twice; dismissing
                            // once its window has gone throws IllegalArgumentException, which is
                            // only logged.
                            try {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute(rootView);
                }
            }.execute();
        }else{
            // Later views of the fragment: no network call and no dialog, only the local database
            // read and the same list setup as the other paths.
            new GetTicketsFromDb(){
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(LinkedList value) {
                    // Runs on the UI thread after doInBackground, so vista already holds the root
                    // view passed to execute below.
                    final ListView listView = (ListView) vista.findViewById(R.id.ListViewDemo);

                    // The catch covers a null view or a null field met during sorting, as on the
                    // refresh path; there is no spinner or dialog to stop afterwards.
                    try {
                        final CustomAdapterTicket adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, value);
                        adapter.sort(new Comparator<Ticket>() {
                            @Override
                            public int compare(Ticket lhs, Ticket rhs) {
                                double distanza1 = 0, distanza2 = 0;
                                Date date1 = new Date(0), date2 = new Date(0);

                                // Sort type is read per comparison, and the cases match the other
                                // two comparators.
                                Integer sorting = Setup.getSetup().getSortingAdapterType();
                                SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");

                                switch (sorting) {

                                    case 1:
                                        Integer m1 = lhs.getMediaVoti();
                                        Integer m2 = rhs.getMediaVoti();
                                        if (m1 > m2) {
                                            return -1;
                                        } else if (m1 < m2) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }

                                    case 2:
                                        Integer s1 = lhs.getScaricati();
                                        Integer s2 = rhs.getScaricati();
                                        if (s1 > s2) {
                                            return -1;
                                        } else if (s1 < s2) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }

                                    // Newest insertion date first, using the Date(0) starting
                                    // value for any date that fails to parse.
                                    case 3:
                                        try {
                                            date1 = curFormater.parse(lhs.getDataInserimento());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            date2 = curFormater.parse(rhs.getDataInserimento());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if(date1.compareTo(date2) > 0){
                                            return -1;
                                        }else if (date1.compareTo(date2) < 0) {
                                            return 1;
                                        }else{
                                            return 0;
                                        }

                                    // Soonest expiry first; the return signs are the reverse of
                                    // case 3.
                                    case 4:
                                        try {
                                            date1 = curFormater.parse(lhs.getDataScadenza());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            date2 = curFormater.parse(rhs.getDataScadenza());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if(date1.compareTo(date2) > 0){
                                            return 1;
                                        }else if (date1.compareTo(date2) < 0) {
                                            return -1;
                                        }else{
                                            return 0;
                                        }

                                    // Nearest ticket first by the distance in km stored on each
                                    // Ticket.
                                    case 5:
                                        distanza1 = lhs.getDistanza();
                                        distanza2 = rhs.getDistanza();
                                        if (distanza1 > distanza2) {
                                            return 1;
                                        } else if (distanza1 < distanza2) {
                                            return -1;
                                        } else {
                                            return 0;
                                        }

                                    // Evidenza, higher first, for every sort value not handled
                                    // above.
                                    default:
                                        Integer l1 = lhs.getEvidenza();
                                        Integer l2 = rhs.getEvidenza();
                                        if (l1 > l2) {
                                            return -1;
                                        } else if (l1 < l2) {
                                            return 1;
                                        } else {
                                            return 0;
                                        }
                                }

                            }
                        });
                        adapter.notifyDataSetChanged();

                        listView.setDividerHeight(0);
                        listView.setDivider(null);

                        listView.setAdapter(adapter);

                        TextView messResult = (TextView) vista.findViewById(R.id.resultText);
                        if (value.isEmpty()) {
                            messResult.setText("Nessun risultato trovato");
                        } else {
                            messResult.setText("");

                        }

                        // Row taps either open the landing URL or start OffertaDettaglio,
                        // depending on the row's hidden landing text.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                TextView mTextView = (TextView) view.findViewById(R.id.TK_landing);
                                // An empty or invalid landing text routes the tap to the detail
                                // screen instead of an external viewer.
                                if (!mTextView.getText().equals("") && URLUtil.isValidUrl(mTextView.getText().toString())) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(mTextView.getText().toString()));

                                    startActivity(i);

                                } else {
                                    // The four extras are read from hidden TextViews that the
                                    // adapter fills per row, so their ids must stay in the row
                                    // layout.
                                    mTextView = (TextView) view.findViewById(R.id.TK_id);
                                    Intent intent = new Intent(getActivity(), OffertaDettaglio.class);
                                    intent.putExtra("id", mTextView.getText());
                                    mTextView = (TextView) view.findViewById(R.id.TK_uuid);
                                    intent.putExtra("uuid", mTextView.getText());
                                    mTextView = (TextView) view.findViewById(R.id.TK_codice);
                                    intent.putExtra("codice", mTextView.getText());
                                    mTextView = (TextView) view.findViewById(R.id.TK_foto);
                                    intent.putExtra("foto", mTextView.getText());

                                    startActivity(intent);

                                }

                            }

                        });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }.execute(rootView);
        }

        return rootView;
    }

    private class GetTicketsFromJson extends AsyncTask<View, Void, LinkedList>{

        @Override
        protected LinkedList doInBackground(View... params) {
            return null;
        }
    }
    /**
     * Background reader shared by all three paths: doInBackground queries the local database and
     * turns rows into Ticket objects within 100 km, while callers override onPostExecute to bind
     * the result; vista carries the root view from execute to that callback.
     */
    private class GetTicketsFromDb extends AsyncTask<View, Void, LinkedList>{

        /**
         * Filled only when an onPostExecute override calls super, which only the first-download
         * path does.
         */
        LinkedList list= null;
        /**
         * Root view passed as the first execute argument; written off the UI thread and read in
         * onPostExecute.
         */
        View vista = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns a list that is empty rather than null when the query fails or yields no cursor;
         * rows stop being added at the first NullPointerException met inside the loop.
         */
        @Override
        protected LinkedList doInBackground(View... params) {
            Cursor c = null;
            LinkedList g = new LinkedList();

            // Only the first argument is used; running execute with no arguments would throw
            // ArrayIndexOutOfBoundsException here, outside the try.
            vista = params[0];

            // Singleton obtained with the Setup singleton as its context and opened before any
            // query is made.
            MyDatabase mDatabase = MyDatabase.getInstance(Setup.getSetup());
            mDatabase.open();

            try {
                citta = Setup.getSetup().getTkCitta();
                cerca = Setup.getSetup().getTkCerca();
                cat2 = Setup.getSetup().getCategoria2();

                // The city read from Setup is replaced at once, so the showcase query below is
                // always called with an empty city.
                citta = "";

                Log.d("query_", cerca);
                // Non-empty search text selects the combined search, with the category taken from
                // Setup; otherwise the showcase query runs. A null search text throws before the
                // null test is reached, and the outer catch then leaves the list empty.
                if (!cerca.contentEquals("") && cerca != null) {
                    c = mDatabase.fetchTicketByAll(cerca, "", "", Setup.getSetup().getCategoria2());

                } else {
                    c = mDatabase.fetchTicketByVetrina(citta);
                }


                // The activity manages the cursor while it is read; management stops and the
                // cursor is closed after the loop.
                getActivity().startManagingCursor(c);

                // A null cursor or one with no rows skips the loop, so the method returns an empty
                // list.
                if (c != null && c.moveToFirst()) {

                    do {
                        Double dist = 0.0;
                        Ticket t = null;
                        try {
                            // Columns are read by fixed position, so these indexes must match the
                            // column order of both queries; for example, the values stored as foto
                            // and landing come from positions 36 and 41.
                            Integer Id = c.getInt(0);
                            String codice = c.getString(1);
                            String foto = c.getString(36);
                            String titolo = c.getString(2);
                            String titoloSup = c.getString(3);
                            String categoria = c.getString(4);
                            String sottoCategoria = c.getString(21);
                            String latitudine = c.getString(9);
                            String longitudine = c.getString(10);
                            Integer scaricati = c.getInt(5);
                            Integer mediaVoti = c.getInt(6);
                            String scadenza = c.getString(14);
                            String inserimento = c.getString(22);
                            String evidenza = c.getString(32);
                            String uuid = c.getString(33);
                            String comune = c.getString(34);
                            String preferito = c.getString(35);
                            Integer idConvenzionato = c.getInt(38);
                            String pren_richiesta = c.getString(40);
                            String landing = c.getString(41);
                            String video = c.getString(42);

                            // Reset per row so that a failed coordinate parse leaves "0" rather
                            // than the previous row's figure.
                            km = "0";
                            try{
                                // Ticket position comes from the row's text coordinates and device
                                // position from Setup; a parse failure skips the remaining lines
                                // and leaves dist at 0.0.
                                loc2.setLatitude(Double.parseDouble(latitudine));
                                loc2.setLongitude(Double.parseDouble(longitudine));
                                loc.setLatitude(Setup.getSetup().getLat());
                                loc.setLongitude(Setup.getSetup().getLon());

                                // distanceTo returns metres as a float, so dividing by 1000 gives
                                // km: 12345 m becomes 12.345 km stored in dist.
                                dist = Double.valueOf(loc.distanceTo(loc2) / 1000);
                                // One decimal using the locale's separator, which the replace
                                // below turns into a dot: 12.345 km formats as 12,3 under an
                                // Italian locale and becomes 12.3.
                                DecimalFormat df = new DecimalFormat("#0.0");
                                km = df.format(loc.distanceTo(loc2) / 1000);
                                km = km.replace(",", ".");

                            }catch(NullPointerException | NumberFormatException e){
                                // missing or malformed coordinates keep the distance at 0
                            }

                            // only tickets within 100 km are listed
                            if (dist <= 100) {

                                // Built only for rows within range; the computed dist is passed in
                                // and later drives sort case 5.
                                t = new Ticket(
                                        Id,
                                        uuid,
                                        categoria,
                                        sottoCategoria,
                                        codice,
                                        titolo,
                                        titoloSup,
                                        foto,
                                        scaricati,
                                        mediaVoti,
                                        latitudine,
                                        longitudine,
                                        dist,
                                        scadenza,
                                        inserimento,
                                        evidenza,
                                        comune,
                                        preferito,
                                        idConvenzionato,
                                        pren_richiesta,
                                        landing,
                                        video
                                );
                                g.add(t);
                            }

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            // Stops reading and returns the tickets gathered so far.
                            return g;
                        }

                    } while (c.moveToNext());
                }

                // Reached only after the loop finishes; with a null cursor the close throws and
                // the outer catch returns the empty list.
                getActivity().stopManagingCursor(c);
                c.close();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Handed to onPostExecute on the UI thread.
            return g;
        }

        @Override
        protected void onPostExecute(LinkedList linkedList) {
            super.onPostExecute(linkedList);

            // Keeps the result on the task so callers that invoke super can read it later through
            // list.
            list = linkedList;
        }


    }
}
