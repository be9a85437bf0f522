/*
 * Lists the tickets stored in the local database and holds background tasks that report a ticket
 * as used or send feedback to the server. onCreate styles the action bar, starts GetMyTicket, then
 * runs a subclass of GetMyTicketsFromDb that reads every row of fetchMyTicket off the main thread,
 * binds the rows to the list through CustomAdapter_MyTicket and, when the launching intent carries
 * a non-empty uuid extra, clicks the image of the first row. TicketUsato and inviaFeedback read
 * the instance fields idt, url2 and modalWindow and the static pDialog and mFirebaseAnalytics, so
 * these must be set before those tasks run. Both tasks count a call as a success only when
 * messaggio is "OK".
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapter_MyTicket;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;
import it.dratalio.ticketapp.oggetti.Ticket2;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTicketActivity extends AppCompatActivity
{
    /**
     * Both URLs are built once, when the class is loaded, from Setup's server address and API
     * endpoint, and they differ only in the CMD query value.
     */
    public static String url_usa_ticket = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=USA";
    public static String url_invia_feed = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=INVIA_FEEDBACK";
    /**
     * These hold the last arrays parsed from the USA and FEEDBACK replies; being static, they are
     * shared by every instance of the activity and by every task.
     */
    static JSONArray myTicketUsato = null;
    static JSONArray myFeedback = null;
    private static ProgressDialog pDialog;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set from the intent's uuid extra after the list is bound; a non-empty value makes the first
     * row's image get clicked.
     */
    String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestFeature must be called before setContentView, which is why this block runs before
        // the content is set further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#ffff8000"));
        }

        // The theme must supply an action bar, because getSupportActionBar returns null otherwise
        // and the calls below would throw.
        ActionBar actionBar2 = getSupportActionBar();

        actionBar2.setDisplayShowHomeEnabled(true);
        actionBar2.setDisplayShowTitleEnabled(false);
        actionBar2.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff8000")));
        View titolo = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_interna, null);
        actionBar2.setCustomView(titolo, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar2.setDisplayShowCustomEnabled(true);
        actionBar2.setElevation(0);

        // Once the inflated title is set as the custom view it sits inside the support Toolbar, so
        // its parent can be cast in order to clear the default content insets.
        Toolbar parent = (Toolbar) titolo.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setBackground(new ColorDrawable(Color.parseColor("#ffffffff")));

        setContentView(R.layout.activity_my_ticket2);

        TextView txt_titolo = (TextView) findViewById(R.id.txtAzienda);
        txt_titolo.setText("Ticket Scaricati");

        ImageView menu = (ImageView) findViewById(R.id.btBack);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final ImageButton btShare = (ImageButton) findViewById(R.id.btShare);
        // INVISIBLE hides the share button but keeps its space in the layout.
        btShare.setVisibility(View.INVISIBLE);


        new GetMyTicket(this).execute();
        // The anonymous subclass adds a blocking progress dialog and the list binding around the
        // database read done in doInBackground.
        new GetMyTicketsFromDb() {
            ProgressDialog dialog;
            private Context mContext;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(MyTicketActivity.this);
                dialog.setMessage("Sto Aggiornando i tuoi Ticket");
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog cannot be cancelled, not even by a touch outside it, so the user
                // waits until onPostExecute dismisses it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.show();

            }
            @Override
            protected void onPostExecute(LinkedList list) {
                final ListView lstView = (ListView) findViewById(R.id.ListViewDemo);
                try {
                    // The adapter receives the LinkedList that doInBackground returned, with one
                    // Ticket2 per database row.
                    CustomAdapter_MyTicket customAdapter = new CustomAdapter_MyTicket(MyTicketActivity.this, R.layout.row_my_ticket, list);
                    customAdapter.notifyDataSetChanged();
                    lstView.setAdapter(customAdapter);
                    lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View v, final int position, long id) {
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // This sits outside the try, so the dialog still closes when binding throws a
                // NullPointerException.
                dialog.dismiss();


                // Se l'intent porta un uuid, apre il primo ticket della lista
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    try {
                        // getString returns null when the key is absent; contentEquals then throws
                        // a NullPointerException, which the catch below absorbs, so no ticket is
                        // opened.
                        uuid = extras.getString("uuid");
                        if (!uuid.contentEquals("")) {

                            // This polls lstView.getCount() on a separate thread until the list
                            // has an item; the main thread does not join it and goes straight on.
                            new Thread(new Runnable() {
                                public void run() {
                                    while (lstView.getCount() == 0) {
                                    }
                                }
                            }).start();

                            // Builds a fresh view for position 0 with no parent and clicks its
                            // TK_image, so any click listener the adapter set on that image runs
                            // for the first ticket.
                            View v = lstView.getAdapter().getView(0, null, null);
                            ImageView im = (ImageView) v.findViewById(R.id.TK_image);
                            im.performClick();
                        }
                    }catch (NullPointerException e){e.printStackTrace();}
                }

            }
        }

                .execute();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only logs that the saved state was restored; nothing is read from the bundle.
        Log.v("debug", "ripresa");
    }

    /**
     * Calls url_usa_ticket; if the last USA entry's messaggio is "OK", it marks ticket idt as used
     * in the database and logs a Ticket_usato event. For example, with
     * {"USA":[{"messaggio":"KO"},{"messaggio":"OK"}]} the loop leaves "OK", because each entry
     * overwrites the one before it.
     */
    private class TicketUsato extends AsyncTask<Void, Void, Void> {
        LinkedList list;
        String messaggio = "";
        View vista;

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            Log.d("COLONNA TEST U", url_usa_ticket);
            // The request URL carries no ticket id; idt is used only for the local database
            // update.
            String jsonStr = sh.makeServiceCall(url_usa_ticket, 1);

            // A null reply leaves messaggio as "", so onPostExecute shows the error toast.
            if (jsonStr != null) {
                try {
                    final JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    myTicketUsato = jsonObj.getJSONArray("USA");

                    // looping through all entries
                    for (int i = 0; i < myTicketUsato.length(); i++) {
                        JSONObject c = myTicketUsato.getJSONObject(i);

                        messaggio = c.getString("messaggio");

                    }
                } catch (JSONException e) {
                    // A malformed body or an entry without messaggio stops the loop and leaves
                    // messaggio at the last value it was given.
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (messaggio.equals("OK")) {
                MyDatabase db = MyDatabase.getInstance(getApplicationContext());
                db.open();

                db.updateMyTicketUsatoOk(idt);

                Bundle bundle = new Bundle();

                // mFirebaseAnalytics must already be initialised; the event is sent with an empty
                // bundle.
                mFirebaseAnalytics.logEvent("Ticket_usato", bundle);

                Toast.makeText(getApplicationContext(), "TICKET USATO", Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(getApplicationContext(), "Errore riprova più tardi", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Id of the ticket that both TicketUsato and inviaFeedback update or delete in the local
     * database in their onPostExecute.
     */
    public String idt = "";

    /**
     * Sends feedback to url_invia_feed with url2 appended, so url2 must hold the extra query text
     * before execute is called. On "OK" it deletes the local feedback record for idt and restarts
     * the app at FirstActivity.
     */
    private class inviaFeedback extends AsyncTask<Void, Void, Void> {
        LinkedList list;
        String messaggio = "";
        View vista;

        public inviaFeedback() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response

            String jsonStr = sh.makeServiceCall(url_invia_feed + url2, 1);

            MyDatabase db = MyDatabase.getInstance(getApplicationContext());
            db.open();

            if (jsonStr != null) {
                try {
                    final JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    myFeedback = jsonObj.getJSONArray("FEEDBACK");

                    // looping through all entries
                    for (int i = 0; i < myFeedback.length(); i++) {
                        JSONObject c = myFeedback.getJSONObject(i);

                        messaggio = c.getString("messaggio");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // pDialog is static and must already exist here; it is closed before either outcome is
            // shown.
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (messaggio.equals("OK")) {
                MyDatabase db = MyDatabase.getInstance(getApplicationContext());
                db.open();

                db.deleteMyTicketFeedbackOk(idt);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.RelativeLayoutMyTicket), "FEEDBACK INVIATO", Snackbar.LENGTH_LONG);
                // Sets the Snackbar view's margins to zero before it is shown.
                final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) snackbar.getView().getLayoutParams();
                relativeParams.setMargins(0, 0, 0, 0);
                snackbar.getView().setLayoutParams(relativeParams);
                snackbar.show();
                // modalWindow must be non-null at this point; it is closed before navigating away.
                modalWindow.dismiss();
                Intent i = new Intent(MyTicketActivity.this, FirstActivity.class);
                // NEW_TASK together with CLEAR_TASK throws away the current back stack, so Back
                // from FirstActivity cannot return here. NO_ANIMATION and
                // overridePendingTransition(0, 0) turn off both transitions.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();

            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.RelativeLayoutMyTicket), "Errore riprova più tardi", Snackbar.LENGTH_LONG);
                final RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) snackbar.getView().getLayoutParams();
                relativeParams.setMargins(0, 0, 0, 0);
                snackbar.getView().setLayoutParams(relativeParams);
                snackbar.show();
            }
        }
    }

    public Dialog modalWindow = null;

    /**
     * Query suffix that inviaFeedback appends to url_invia_feed; it starts as empty.
     */
    public String url2 = "";

    /**
     * Reads every stored ticket into a LinkedList off the main thread; the base onPostExecute only
     * stores the result in list.
     */
    private class GetMyTicketsFromDb extends AsyncTask<View, Void, LinkedList> {
        LinkedList list;
        View vista;

        public GetMyTicketsFromDb() {
            // This assigns the field to itself, so list stays null until onPostExecute.
            this.list = list;
            this.vista = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LinkedList doInBackground(View... params) {
            LinkedList ticketList = new LinkedList();
            MyDatabase db = MyDatabase.getInstance(MyTicketActivity.this);
            db.open();

            Cursor c = null;
            c = db.fetchMyTicket();
            try {
                // startManagingCursor ties the cursor to the activity's lifecycle; the cursor is
                // not closed in this method.
                startManagingCursor(c);
            } catch (NullPointerException e) {
                System.out.println("COLONNA DB ERROR CURSOR");
            }
            // Columns are read by position, 0 through 18, so fetchMyTicket's column order must
            // match. An empty result skips the loop and returns an empty list.
            if (c.moveToFirst()) {
                do {

                    String IDTICKET = c.getString(0);
                    String TITOLO = c.getString(1);
                    String IMMAGINE = c.getString(2);
                    String BARCODE = c.getString(3);
                    String STATOCOUPON = c.getString(4);
                    String STATOUTENTE = c.getString(5);

                    String UUID = c.getString(6);
                    String IMAGEPATH = c.getString(7);
                    String DATAACQUISTO = c.getString(8);
                    String ORAACQUISTO = c.getString(9);

                    String IDTICKETDB = c.getString(10);
                    String CATEGORIE = c.getString(11);
                    String LAT = c.getString(12);

                    String LON = c.getString(13);
                    String CITTA = c.getString(14);
                    String DESCRIZIONE = c.getString(15);

                    String TIPOSTOCK = c.getString(16);
                    String SITOAZIENDA = c.getString(17);
                    String DETTAGLIO = c.getString(18);

                    // The argument order differs from the column order. For example, TITOLO
                    // (column 1) is passed 17th, IMMAGINE (column 2) second, and STATOUTENTE
                    // (column 5) comes before STATOCOUPON (column 4).
                    Ticket2 ticket = new Ticket2(IDTICKET, IMMAGINE, BARCODE, STATOUTENTE, STATOCOUPON, TIPOSTOCK, UUID, IMAGEPATH,DATAACQUISTO, ORAACQUISTO, IDTICKETDB, CATEGORIE, LAT, LON, CITTA, DESCRIZIONE, TITOLO, SITOAZIENDA,DETTAGLIO);

                    ticketList.add(ticket);
                } while (c.moveToNext());
            }

            return ticketList;
        }

        @Override
        protected void onPostExecute(LinkedList list) {
            super.onPostExecute(list);
            // The anonymous subclass in onCreate overrides this method without calling super, so
            // list is not set there.
            this.list = list;

        }
    }

}
