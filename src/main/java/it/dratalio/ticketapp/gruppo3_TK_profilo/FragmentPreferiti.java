/*
 * Shows the user's favourite tickets from the local database in a list and opens a ticket's detail
 * screen on tap. onCreateView inflates the layout into rootView. onViewCreated then starts a
 * GetTicketsFromDb task whose anonymous subclass adds the UI steps: a blocking spinner before the
 * query and, afterwards, the adapter and click handler on the list inside that root view. The
 * background step reads the favourites cursor into Ticket objects. The task, and through it its
 * dialog, are kept in the task field so that onDestroyView can cancel the one and close the other.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapterTicket;
import it.dratalio.ticketapp.gruppo2_TK_detail.OffertaDettaglio;
import it.dratalio.ticketapp.oggetti.Ticket;

import java.util.LinkedList;

public class FragmentPreferiti extends Fragment {
    public String url2 = "";
    public String idt = "";
    public Dialog modalWindow = null;
    private static FirebaseAnalytics mFirebaseAnalytics;
    View rootView;


    public static Fragment newInstance() {
        return new FragmentPreferiti();
    }

    private String codice_t = "";

    private static ProgressDialog pDialog;

    // The favourites' task of the current view; onDestroyView cancels it.
    private GetTicketsFromDb task;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base class only reads the database; this anonymous subclass adds the dialog and the
        // list binding. Being an inner class, its getActivity and startActivity calls go to this
        // fragment.
        task = new GetTicketsFromDb() {
            private Context mContext;

            // The user can't dismiss the dialog. Only onPostExecute (or onDestroyView) closes it,
            // so the screen stays blocked until the query returns.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Creating new instance of ProgressDialog and initialize it
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage("Aggiornamento Preferiti ....");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.show();
            }

            @Override
            protected void onPostExecute(LinkedList tickets) {
                    // vista is the root view that doInBackground took from execute's argument.
                    // AsyncTask runs onPostExecute only after doInBackground has returned, so
                    // vista is set by then.
                    ListView ticket_view = (ListView) vista.findViewById(R.id.ListViewDemo);
                    CustomAdapterTicket adapter = new CustomAdapterTicket(getActivity(), R.layout.row_ticket_new, tickets);
                    adapter.notifyDataSetChanged();
                    ticket_view.setAdapter(adapter);
                    ticket_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View groupView, int i, long id) {
                            // The extras are read from the text of views inside the tapped row,
                            // not from the tickets list, so they depend on what the adapter puts
                            // into the row layout.
                            Intent intent = new Intent(getActivity(), OffertaDettaglio.class);
                            intent.putExtra("id", ((TextView) groupView.findViewById(R.id.TK_id)).getText());
                            intent.putExtra("uuid", ((TextView) groupView.findViewById(R.id.TK_uuid)).getText());
                            intent.putExtra("codice", ((TextView) groupView.findViewById(R.id.TK_codice)).getText());
                            intent.putExtra("foto", ((TextView) groupView.findViewById(R.id.TK_foto)).getText());
                            startActivity(intent);
                        }
                    });
                    dialog.dismiss();


            }

        };
        // rootView is set in onCreateView, which runs before onViewCreated; it is passed to
        // execute and becomes the task's vista.
        task.execute(rootView);


    }

    /**
     * The view goes (rotation, leaving the screen): the task is cancelled, so its onPostExecute
     * never runs on a detached fragment, and its dialog is closed. A new view starts a new task.
     */
    @Override
    public void onDestroyView() {
        task.cancel(false);
        task.dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_ticket, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Setup.getSetup().getApplicationContext());

        return rootView;
    }


    /**
     * Loads favourite tickets on a background thread; the dialog field is created and shown only
     * by the subclass built in onViewCreated.
     */
    private class GetTicketsFromDb extends AsyncTask<View, Void, LinkedList> {

        LinkedList list;
        View vista = null;
        ProgressDialog dialog;

        public GetTicketsFromDb() {
            super();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected LinkedList doInBackground(View... view) {

            // Stays empty when the cursor is null or has no rows. If a NullPointerException stops
            // the loop partway, the tickets already added are still returned.
            LinkedList tickets = new LinkedList();
            vista = view[0];
            Cursor cursor = null;
            try {
                MyDatabase source;
                source = MyDatabase.getInstance(getActivity().getApplication().getApplicationContext());
                source.open();
                cursor = source.fetchPreferiti();
                Ticket t;

                getActivity().startManagingCursor(cursor);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Columns are read by fixed position, so these indices must match the
                            // column order of the query behind fetchPreferiti; for example, column
                            // 0 gives idEvento and column 35 the uuid.
                            Integer idEvento = cursor.getInt(0);
                            String codice = cursor.getString(1);
                            String descrizione = cursor.getString(36);
                            String localita = cursor.getString(2);
                            String Indirizzo = cursor.getString(3);
                            String nomeLocale = cursor.getString(4);
                            String nominvio = cursor.getString(21);
                            String image_url = cursor.getString(9);
                            String datarilascio = cursor.getString(10);

                            Integer prezzo = cursor.getInt(5);
                            Integer qta = cursor.getInt(6);
                            // No discount is read from the row; every ticket gets 0.0.
                            Double sconto = 0.0;
                            String datamax = cursor.getString(14);
                            String nummio = cursor.getString(22);
                            String lat = cursor.getString(32);
                            String lng = cursor.getString(33);
                            String prov = cursor.getString(34);
                            String uuid = cursor.getString(35);
                            Integer contatore = cursor.getInt(38);
                            String datapubb = cursor.getString(40);
                            String venditorewebtag = cursor.getString(41);
                            String registrazione = cursor.getString(42);
                            // The constructor's parameter order differs from the read order (lng
                            // comes second), so the arguments must stay in this sequence.
                            t = new Ticket(idEvento, lng, nomeLocale, nominvio, codice, localita, Indirizzo, descrizione, prezzo, qta, image_url, datarilascio, sconto, datamax, nummio, lat, prov, uuid, contatore, datapubb, venditorewebtag, registrazione);


                            tickets.add(t);


                        } while (cursor.moveToNext());
                    }
                }
                getActivity().stopManagingCursor(cursor);


            } catch (NullPointerException e) {
                // getActivity() returns null once the fragment is detached, so a
                // NullPointerException here ends the read and the list collected so far is
                // returned.
                e.printStackTrace();  }
            finally {
                // Closes the cursor whether the loop finished or was cut short.
                if (cursor != null) cursor.close();
            }

            return tickets;
        }


        @Override
        protected void onPostExecute(LinkedList dati2) {
            super.onPostExecute(dati2);
            this.list = dati2;

        }

    }


}
