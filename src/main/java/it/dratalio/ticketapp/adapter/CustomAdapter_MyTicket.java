/*
 * Binds each Ticket2 of the user's ticket list to a row that shows its data, a thumbnail cached on
 * disk or downloaded, and buttons whose visibility depends on the ticket's reservation and used
 * flags. From a row the user can open a booking screen, ask the server to delete the ticket, or
 * open a dialog with the ticket's details. For an unused ticket, tearing off the dialog's stub
 * plays a sound and animation, reports the ticket as used and then turns the dialog into a
 * feedback form. Server calls run in three AsyncTask inner classes that read their request data
 * from adapter fields (idt, url2, url2bis, urlUsa) and from the static progress dialog, so each
 * handler fills those fields before calling execute(). Each task keeps the messaggio of the last
 * element of a JSON array, and only "OK" leads to the local MyDatabase update or deletion; after a
 * deletion or a feedback the screen is restarted.
 */
package it.dratalio.ticketapp.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.FacebookSdk;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo1_TK_show.FirstActivity;
import it.dratalio.ticketapp.gruppo2_TK_detail.Prenota;
import it.dratalio.ticketapp.oggetti.Ticket2;
import it.dratalio.ticketapp.utility.DownloadImageTask;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapter_MyTicket extends ArrayAdapter<Ticket2> {


    private String km;
    // Progress Dialog
    private static ProgressDialog pDialog;
    /**
     * Built once, when the class is loaded, from Setup's server address and API endpoint, so Setup
     * must already be configured the first time this class is used. TicketUsato's request is this
     * URL plus &idticketemesso=<id>, stored in urlUsa.
     */
    public  static String url_usa_ticket = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=USA";

    /**
     * Feedback endpoint; inviaFeedback appends the url2 suffix to it.
     */
    public static  String url_invia_feed = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=INVIA_FEEDBACK";

    /**
     * Delete endpoint; eliminaTicket appends the url2bis suffix to it.
     */
    public static  String url_elimina_ticket = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=ELIMINA_TICKET";
    /**
     * Where the small offer images are; the tests point it at the ticket server stand-in.
     */
    public static String url_img_small = "https://s3.eu-west-2.amazonaws.com/example-bucket/img_offerte/small/";
    /**
     * Holds the last parsed response array. TicketUsato fills it from the "USA" key and
     * eliminaTicket reuses it for "ELIMINATO". Being static, it is shared by every adapter
     * instance.
     */
    static JSONArray myTicketUsato = null;
    /**
     * Last "FEEDBACK" array parsed by inviaFeedback.
     */
    static JSONArray myFeedback = null;
    /**
     * Holds the dialog most recently opened by any of the three dialog-opening handlers.
     * inviaFeedback dismisses this one on success, so it has to be the dialog the feedback was
     * sent from.
     */
    public Dialog modalWindow = null;
    /**
     * Query suffix for inviaFeedback, built by a send-feedback click just before the task starts.
     */
    public String url2 = "";
    /**
     * Query suffix for eliminaTicket, in the form &idticketemesso=<id>.
     */
    public String url2bis = "";
    /** The "used" request of the ticket torn last: url_usa_ticket with that ticket's id. */
    public String urlUsa = "";
    /**
     * Ticket id that the tasks' onPostExecute uses for the local database update or deletion.
     * Every row bind overwrites it, and each action handler sets it again to its own ticket right
     * before starting a task.
     */
    public String idt = "";
    private String codice_t="";

    /**
     * Must be an Activity, because handlers cast it to Activity to find the snackbar anchor and to
     * start or finish activities.
     */
    private Context context;

    private static FirebaseAnalytics mFirebaseAnalytics;




    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById. position records which list position the row shows now. The thumbnail loader
     * compares it to drop a result meant for a row that has since been reused, and reads the photo
     * address and uuid back from TK_FOTO and TK_uuid.
     */
    private class ViewHolder {
        public TextView TK_id;
        public TextView TK_codice;
        public TextView TK_FOTO;
        public TextView TK_uuid;
        public TextView TK_idsede;
        public TextView  TK_titolo;
        public TextView TK_titoloSup;
        public TextView TK_Luogo;
        public ImageView TK_image;
        public TextView TK_qta;
        public ProgressBar progress;
        public TextView TK_data_scadenza;
        public TextView TK_prezzo_listino;
        public TextView TK_prezzo_promo;
        public TextView TK_cweb;
        public TextView TK_usato;
        public TextView TK_lat;
        public TextView TK_lon;
        public int position;
        public RelativeLayout btGuarda;
        public RelativeLayout btPrenota;
        public RelativeLayout btVota;
        public RelativeLayout btNoVota;

    }


    // costruttore
    public CustomAdapter_MyTicket(Context context, int textViewResourceId, List<Ticket2> objects) {
        // ArrayAdapter keeps objects as the item list read by getItem. textViewResourceId only
        // goes to the superclass, because getView inflates its own layout.
        super(context, textViewResourceId, objects);
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All binding is delegated. getViewOptimize always builds the row itself and never falls
        // back to ArrayAdapter's default view.
        return getViewOptimize(position, convertView, parent);
    }

    /**
     * Binds one row in this order: reuse or inflate the row and its holder, copy the ticket
     * fields, choose which buttons show, attach click handlers, then show the cached thumbnail or
     * start its download. The handlers are replaced on every bind because they capture this call's
     * final ticket and position.
     */
    public View getViewOptimize(final int position, View convertView, final ViewGroup parent) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Setup.getSetup().getApplicationContext());



        ViewHolder holder = new ViewHolder();
        View rowView = convertView;

        // A null convertView means no recycled row is available. The row is inflated from
        // row_my_ticket without a parent, so it is not attached here, and every child is looked up
        // once.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_my_ticket, null);

            holder = new ViewHolder();
            holder.TK_id = (TextView) rowView.findViewById(R.id.TK_id);
            holder.TK_codice = (TextView) rowView.findViewById(R.id.TK_codice);
            holder.TK_FOTO = (TextView) rowView.findViewById(R.id.TK_foto);
            holder.TK_uuid = (TextView) rowView.findViewById(R.id.TK_uuid);
            holder.TK_idsede = (TextView) rowView.findViewById(R.id.TK_idsede);
            holder.TK_titolo = (TextView) rowView.findViewById(R.id.TK_titolo);
            holder.TK_titoloSup = (TextView) rowView.findViewById(R.id.TK_titoloSup);
            holder.TK_Luogo = (TextView) rowView.findViewById(R.id.TK_Luogo);
            holder.TK_image = (ImageView) rowView.findViewById(R.id.TK_image);
            holder.TK_qta = (TextView) rowView.findViewById(R.id.TK_qta);
            holder.TK_data_scadenza = (TextView) rowView.findViewById(R.id.txtDataScadenza);
            holder.progress = (ProgressBar) rowView.findViewById(R.id.progress_spinner);
            holder.TK_prezzo_listino = (TextView) rowView.findViewById(R.id.TK_prezzo_listino);
            holder.TK_prezzo_promo = (TextView) rowView.findViewById(R.id.TK_prezzo_promo);
            holder.TK_cweb = (TextView) rowView.findViewById(R.id.TK_cweb);
            holder.TK_usato = (TextView) rowView.findViewById(R.id.TK_usato);
            holder.TK_lat = (TextView) rowView.findViewById(R.id.TK_lat);
            holder.TK_lon = (TextView) rowView.findViewById(R.id.TK_lon);
            holder.btGuarda = (RelativeLayout) rowView.findViewById(R.id.vGuarda);
            holder.btPrenota = (RelativeLayout) rowView.findViewById(R.id.vPrenota);
            holder.btVota = (RelativeLayout) rowView.findViewById(R.id.vVota);
            holder.btNoVota = (RelativeLayout) rowView.findViewById(R.id.vNoVota);

            rowView.setTag(holder);
        } else {
            // A recycled row brings back the holder stored by setTag.
            holder = (ViewHolder) rowView.getTag();
        }

        // parametri Oggetto


                final Ticket2 ticket = getItem(position);

                // Also updated on reuse, so an earlier download started for this row sees a
                // different position and leaves the image alone.
                holder.position = position;


                holder.TK_id.setText(ticket.getId());
                holder.TK_codice.setText(ticket.getCodice());
                holder.TK_uuid.setText(ticket.getUuid());
                holder.TK_idsede.setText(ticket.getIdsede());
                holder.TK_qta.setText(ticket.getQta());
                holder.TK_cweb.setText(ticket.getcWeb());
                holder.TK_usato.setText(ticket.getUsato());
                holder.TK_lat.setText(ticket.getLat());
                holder.TK_lon.setText(ticket.getLon());
                holder.TK_titoloSup.setText(ticket.getConvenzionato());
                holder.TK_data_scadenza.setText(ticket.getDataScadenza());
                holder.TK_prezzo_listino.setText(ticket.getPrListino());
                holder.TK_prezzo_promo.setText(ticket.getPrPromo());
                holder.TK_FOTO.setText(ticket.getFoto());
                Log.w("DEV",ticket.getFoto());
                // getPrPromo must hold a parseable number, or Float.parseFloat throws and the row
                // fails to bind. Two decimals are shown with the default locale's separator: a
                // promo price of 12.5 renders as "<titoloSup> a 12.50€", or 12,50 in an Italian
                // locale.
                float ticketPss = Float.parseFloat(ticket.getPrPromo());
                holder.TK_titolo.setText(ticket.getTitoloSup()+" a "+String.format("%.2f",ticketPss)+"€");

                // This value changes with every bound row, which is why the action handlers
                // reassign idt to their own ticket before starting a task.
                idt = ticket.getId();
                holder.TK_Luogo.setText(ticket.getLuogo());
                codice_t = ticket.getCodice();
                    // Only the exact string "1" in the reservation flag shows the booking button;
                    // any other value hides it.
                    if(ticket.getPren_richiesta().contentEquals("1")) {
                        holder.btPrenota.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.btPrenota.setVisibility(View.GONE);
                    }

                // Defaults set on every bind, since a recycled row may still carry the previous
                // ticket's visibilities: feedback hidden, delete shown.
                holder.btVota.setVisibility(View.GONE);
                holder.btNoVota.setVisibility(View.VISIBLE);

                // A used ticket ("1") overrides the booking rule. With both flags "1", booking is
                // hidden and feedback is shown. With used "0" and reservation "1", only booking
                // and delete are shown.
                if (ticket.getUsato().contentEquals("1")) {
                    holder.btPrenota.setVisibility(View.GONE);
                    holder.btVota.setVisibility(View.VISIBLE);
                }
                // Opens the Prenota screen for this ticket, passing its uuid, its web code as
                // cod_pren, and its site id.
                holder.btPrenota.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, Prenota.class);
                        i.putExtra("uuid", ticket.getUuid());
                        i.putExtra("cod_pren", ticket.getcWeb());
                        i.putExtra("idsede", ticket.getIdsede());
                        context.startActivity(i);
                    }
                });

                // Deletes this ticket. A blocking, non-cancelable spinner is shown first. The
                // query goes into url2bis and the id into idt, both read by eliminaTicket when it
                // runs, so both must be set before execute().
                holder.btNoVota.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Showing progress dialog before sending http request
                        pDialog = new ProgressDialog(context);
                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pDialog.setTitle("Attendere Prego...");
                        pDialog.setMessage("Sto cancellando il ticket...");
                        pDialog.setCancelable(false);
                        pDialog.setProgress(0);
                        pDialog.show();


                        url2bis = "&idticketemesso=" + ticket.getId();
                        idt = ticket.getId();
                        new eliminaTicket().execute();
                    }
                });
                // Opens the feedback form directly, for a ticket already marked used. The dialog
                // is also stored in the modalWindow field so inviaFeedback can dismiss it.
                holder.btVota.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        final Dialog modalWindow = new Dialog(context, R.style.hidetitle);
                        CustomAdapter_MyTicket.this.modalWindow = modalWindow;
                        modalWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        modalWindow.setContentView(R.layout.fragment_usa_ticket);
                        // Back does not close the dialog; it closes through btDopo or through a
                        // successful send.
                        modalWindow.setCancelable(false);






                        // This second setContentView replaces the ticket layout set just above, so
                        // only the feedback form appears, flipping in over 700 ms.
                        modalWindow.setContentView(R.layout.activity_lascia_feedback_new);
                        YoYo.with(Techniques.FlipInY).duration(700).playOn(modalWindow.getWindow().getDecorView());
                        TextView txtValutazione = (TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtValutazione);
                        final RatingBar ratingBar = (RatingBar) modalWindow.getWindow().getDecorView().findViewById(R.id.ratingBar);
                        final TextView txtRecensione = (TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtRecensione);
                        Button btSendFeedback = (Button) modalWindow.getWindow().getDecorView().findViewById(R.id.btSendFeedback);
                        Button btDopo = (Button) modalWindow.getWindow().getDecorView().findViewById(R.id.btDopo);

                        ratingBar.setOnRatingBarChangeListener(


                                new RatingBar.OnRatingBarChangeListener() {
                                    @Override
                                    public void onRatingChanged(RatingBar ratingBar, float rating,
                                                                boolean fromUser) {


                                        // Gives each whole-star value its label; a value of 0
                                        // clears the label.
                                        if (rating == 0) {
                                            txtValutazione.setText("");
                                        }
                                        if (rating == 1) {
                                            txtValutazione.setText("PESSIMO");
                                        }
                                        if (rating == 2) {
                                            txtValutazione.setText("INSUFFICIENTE");
                                        }
                                        if (rating == 3) {
                                            txtValutazione.setText("ACCETTABILE");
                                        }
                                        if (rating == 4) {
                                            txtValutazione.setText("BUONO");
                                        }
                                        if (rating == 5) {
                                            txtValutazione.setText("ECCELLENTE");
                                        }

                                    }
                                });





                        // Closes without sending, so the ticket stays in the list and feedback can
                        // be given later.
                        btDopo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                modalWindow.dismiss();
                            }
                        });


                        btSendFeedback.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {



                                /**INSERIMENTO FEEDBACK**/

                                if (ratingBar.getRating() == 0) {
                                    // A zero rating blocks sending: the dialog shakes and a
                                    // snackbar asks for a satisfaction level.
                                    YoYo.with(Techniques.Shake).playOn(modalWindow.getWindow().getDecorView());
                                    Snackbar snackbar = Snackbar
                                            .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket),  "Seleziona il tuo livello di soddisfazione ...", Snackbar.LENGTH_LONG);
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                    lp.setMargins(0,0,0,0);
                                    snackbar.getView().setLayoutParams(lp);
                                    snackbar.show();

                                } else if (txtRecensione.getText().toString().contentEquals("") && ratingBar.getRating() <= 3) {
                                    // A rating of 3 or less needs a written review, while 4 or 5
                                    // may be sent with empty text. For example, 2 stars with no
                                    // text stops here, and 4 stars with no text goes on to send.
                                    YoYo.with(Techniques.Shake).playOn(modalWindow.getWindow().getDecorView());

                                    Snackbar snackbar = Snackbar
                                            .make(parent.getRootView().findViewById(R.id.RelativeLayoutMyTicket), "Ok, allora dimmi dove ho sbagliato ...", Snackbar.LENGTH_LONG);
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                    lp.setMargins(0,0,0,0);
                                    snackbar.getView().setLayoutParams(lp);
                                    snackbar.show();

                                } else {
                                    // Showing progress dialog before sending http request
                                    pDialog = new ProgressDialog(context);
                                    // The same blocking spinner that inviaFeedback dismisses in
                                    // onPostExecute.
                                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    pDialog.setTitle("Attendere Prego...");
                                    pDialog.setMessage("Sto inviando il feedback...");
                                    pDialog.setCancelable(false);
                                    pDialog.setProgress(0);
                                    pDialog.show();

                                    try {

                                        // Builds the suffix appended to url_invia_feed.
                                        // getRating() returns a float, so voto carries a decimal.
                                        // For qta 2, rating 4 and the review "ottimo servizio",
                                        // the suffix reads
                                        // &qta=2&codice=<code>&idutente=<user>&voto=4.0&commento=ottimo+servizio&idticketemesso=<id>.
                                        // UTF-8 is always available in Java, so the catch is not
                                        // reached in practice.
                                        url2 = "&qta=" + ticket.getQta() + "&codice=" + ticket.getCodice() + "&idutente=" + Setup.getSetup().getTkID() + "&voto=" + ratingBar.getRating()
                                                + "&commento=" + URLEncoder.encode(txtRecensione.getText().toString(), "UTF-8") + "&idticketemesso=" + ticket.getId();

                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    // idt must match the ticket in url2, because on success
                                    // inviaFeedback deletes the local record by idt.
                                    idt = ticket.getId();
                                    new inviaFeedback().execute();
                                }

                                /** FINE INSERIMENTO FEEDBACK**/

                            }
                        });



                        modalWindow.show();
                    }
                });

                // Tapping the thumbnail opens the full ticket dialog, where the stub of an unused
                // ticket can be torn off. btGuarda runs the same sequence, so a change to one flow
                // must be copied to the other.
                holder.TK_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Kept in the modalWindow field so that inviaFeedback can close it after
                        // this dialog turns into the feedback form.
                        final Dialog modalWindow = new Dialog(context, R.style.hidetitle);
                        CustomAdapter_MyTicket.this.modalWindow = modalWindow;
                        modalWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        modalWindow.setContentView(R.layout.fragment_usa_ticket);
                        modalWindow.setCancelable(false);


                        String fileName = ticket.getUuid() + ".jpg";


                        // Reads the same <uuid>.jpg file that the row's thumbnail cache writes. If
                        // the file is absent, decodeFile returns null and the image stays empty.
                        Bitmap myBitmap = BitmapFactory.decodeFile(Setup.getSetup().getPath() + "/" + fileName);
                        ImageView thumbNail = (ImageView)  modalWindow.getWindow().getDecorView().findViewById(R.id.TK_image);
                        thumbNail.setImageBitmap(myBitmap);

                        ImageView myImgLogo = (ImageView) modalWindow.getWindow().getDecorView().findViewById(R.id.TK_image_logo);
                        // The logo is requested from the server's pdfBG folder by ticket code with
                        // an _LG.jpg suffix and loaded asynchronously into the dialog's logo view.
                        String logoUrl = "https://" + Setup.getSetup().getServerAddress() + "/TICKET_NEW/pdfBG/" + ticket.getCodice() + "_LG.jpg";

                        DownloadImageTask imgIC = new DownloadImageTask(myImgLogo);
                        imgIC.execute(logoUrl);


                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtAzienda)).setText(ticket.getConvenzionato());
                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtValidoN)).setText(ticket.getQta() + " Ticket");

                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtOfferta)).setText(ticket.getTitoloSup());
                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtCodice)).setText(ticket.getcWeb());

                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtPrezzo)).setText("€" + String.format("%.2f", Float.parseFloat(ticket.getPrPromo())));
                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtPrezzoListino)).setText("invece di €" + String.format("%.2f", Float.parseFloat(ticket.getPrListino())));

                        TextView txtDataScadenza = ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtDataScadenza));

                        ImageView chiudi = (ImageView) modalWindow.getWindow().getDecorView().findViewById(R.id.chiudi);
                        chiudi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                modalWindow.dismiss();
                            }
                        });


                        // The expiry arrives as yyyy-MM-dd and is shown as dd/MM/yyyy with the
                        // same day, month and year. A value that fails to parse leaves the field
                        // empty instead of showing the raw text.
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        String data_scad = "";
                        try {
                            data_scad = df.format(formatter.parse(ticket.getDataScadenza()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        txtDataScadenza.setText(data_scad);






                        // The stub (talloncino) is the touch target for tearing off the ticket.
                        final RelativeLayout t = (RelativeLayout) modalWindow.getWindow().getDecorView().findViewById(R.id.talloncino);

                        // A used ticket shows no stub and gets no touch listener, so it cannot be
                        // torn a second time. INVISIBLE keeps the stub's space in the layout.
                        if (ticket.getUsato().contentEquals("1")) {

                            t.setVisibility(View.INVISIBLE);

                        } else {
                            // tearing off the stub marks the ticket as used
                            t.setOnTouchListener(new View.OnTouchListener() {

                                int primaY;
                                int prevY;
                                int prevX;
                                // 0 until the first press starts the tear, then 1, so later
                                // presses on the same dialog never replay the animation or the
                                // "used" request.
                                int touch = 0;

                                @Override
                                public boolean onTouch(final View view, MotionEvent event) {

                                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();


                                    // DOWN, UP and MOVE all return true, so the stub consumes the
                                    // whole gesture. Only a press starts anything, and dragging
                                    // does not move the stub.
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:

                                            // Only the first press gets through, because touch is
                                            // set to 1 at the end of this block.
                                            if ((Double.valueOf(Double.parseDouble("0")) < 1) && touch == 0) {


                                                // Plays the tearing sound. The player releases
                                                // itself when playback completes, so a press does
                                                // not leave a MediaPlayer behind.
                                                final MediaPlayer mp = MediaPlayer.create(view.getContext(), R.raw.strappo);
                                                mp.start();
                                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer player) {
                                                        player.release();
                                                    }
                                                });

                                                // Plays a 700 ms hinge animation on the stub. The
                                                // "used" request starts as the animation begins, and
                                                // the feedback form replaces the dialog content when
                                                // it ends, whatever the server answers.
                                                YoYo.with(Techniques.Hinge).withListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                        // urlUsa and idt are fields that TicketUsato reads
                                                        // later, so they are set just before execute().
                                                        urlUsa = url_usa_ticket + "&idticketemesso=" + ticket.getId();
                                                        idt = ticket.getId();
                                                        new TicketUsato().execute();
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {

                                                        // From here the dialog becomes the same feedback
                                                        // form as in the btVota handler, with the same
                                                        // rating labels and the same send rules.
                                                        modalWindow.setContentView(R.layout.activity_lascia_feedback_new);
                                                        YoYo.with(Techniques.FlipInY).duration(700).playOn(modalWindow.getWindow().getDecorView());
                                                        TextView txtValutazione = (TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtValutazione);
                                                        final RatingBar ratingBar = (RatingBar) modalWindow.getWindow().getDecorView().findViewById(R.id.ratingBar);
                                                        final TextView txtRecensione = (TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtRecensione);
                                                        Button btSendFeedback = (Button) modalWindow.getWindow().getDecorView().findViewById(R.id.btSendFeedback);
                                                        Button btDopo = (Button) modalWindow.getWindow().getDecorView().findViewById(R.id.btDopo);


                                                        btDopo.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                modalWindow.dismiss();
                                                            }
                                                        });


                                                        ratingBar.setOnRatingBarChangeListener(


                                                                new RatingBar.OnRatingBarChangeListener() {
                                                                    @Override
                                                                    public void onRatingChanged(RatingBar ratingBar, float rating,
                                                                                                boolean fromUser) {


                                                                        if (rating == 0) {
                                                                            txtValutazione.setText("");
                                                                        }
                                                                        if (rating == 1) {
                                                                            txtValutazione.setText("PESSIMO");
                                                                        }
                                                                        if (rating == 2) {
                                                                            txtValutazione.setText("INSUFFICIENTE");
                                                                        }
                                                                        if (rating == 3) {
                                                                            txtValutazione.setText("ACCETTABILE");
                                                                        }
                                                                        if (rating == 4) {
                                                                            txtValutazione.setText("BUONO");
                                                                        }
                                                                        if (rating == 5) {
                                                                            txtValutazione.setText("ECCELLENTE");
                                                                        }

                                                                    }
                                                                });



                                                        btSendFeedback.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {



                                                                /**INSERIMENTO FEEDBACK**/


                                                                if (ratingBar.getRating() == 0) {
                                                                    // A zero rating blocks sending, as in the btVota
                                                                    // form.
                                                                    YoYo.with(Techniques.Shake).playOn(modalWindow.getWindow().getDecorView());
                                                                    Snackbar snackbar = Snackbar
                                                                            .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket), "Seleziona il tuo livello di soddisfazione ...", Snackbar.LENGTH_LONG);
                                                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                                                    lp.setMargins(0,0,0,0);
                                                                    snackbar.getView().setLayoutParams(lp);
                                                                    snackbar.show();

                                                                } else if (txtRecensione.getText().toString().contentEquals("") && ratingBar.getRating() <= 3) {
                                                                    // A rating of 3 or less with an empty review blocks
                                                                    // sending.
                                                                    YoYo.with(Techniques.Shake).playOn(modalWindow.getWindow().getDecorView());


                                                                    Snackbar snackbar = Snackbar
                                                                            .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket), "Ok, allora dimmi dove ho sbagliato ...", Snackbar.LENGTH_LONG);
                                                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                                                    lp.setMargins(0,0,0,0);
                                                                    snackbar.getView().setLayoutParams(lp);
                                                                    snackbar.show();

                                                                } else {
                                                                    // Showing progress dialog before sending http request
                                                                    pDialog = new ProgressDialog(context);
                                                                    // The send branch matches the btVota form: spinner,
                                                                    // url2 suffix, idt, then inviaFeedback.
                                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                                    pDialog.setTitle("Attendere Prego...");
                                                                    pDialog.setMessage("Sto inviando il feedback...");
                                                                    pDialog.setCancelable(false);
                                                                    pDialog.setProgress(0);
                                                                    pDialog.show();

                                                                    try {

                                                                        url2 = "&qta=" + ticket.getQta() + "&codice=" + ticket.getCodice() + "&idutente=" + Setup.getSetup().getTkID() + "&voto=" + ratingBar.getRating()
                                                                                + "&commento=" + URLEncoder.encode(txtRecensione.getText().toString(), "UTF-8") + "&idticketemesso=" + ticket.getId();

                                                                    } catch (UnsupportedEncodingException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    idt = ticket.getId();
                                                                    new inviaFeedback().execute();
                                                                }

                                                                /** FINE INSERIMENTO FEEDBACK**/

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                }).duration(700).playOn(t);

                                                // Blocks any later press on this dialog's stub.
                                                touch = 1;
                                            }

                                            // Returning true on DOWN is what lets the view receive
                                            // the MOVE and UP events that follow.
                                            return true;

                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_MOVE:

                                            return true;

                                    }
                                    // Other actions, such as CANCEL, are not consumed.
                                    return false;
                                }
                            });
                        }
                        // The dialog is shown only while the hosting activity is still alive,
                        // because showing a dialog over a finishing activity can fail as its
                        // window goes away. BounceIn then plays on the shown window for 700 ms.
                        if (!((Activity) v.getContext()).isFinishing()) {
                            modalWindow.show();
                            YoYo.with(Techniques.BounceIn).duration(700).playOn(modalWindow.getWindow().getDecorView());
                        }
                    }
                });

                // Opens the same dialog as the thumbnail tap: ticket details, logo, expiry and,
                // for an unused ticket, the tearable stub that leads to the feedback form.
                holder.btGuarda.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stored in modalWindow so inviaFeedback can close it.
                        final Dialog modalWindow = new Dialog(context, R.style.hidetitle);
                        CustomAdapter_MyTicket.this.modalWindow = modalWindow;
                        modalWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        modalWindow.setContentView(R.layout.fragment_usa_ticket);
                        modalWindow.setCancelable(false);


                        String fileName = ticket.getUuid() + ".jpg";


                        Bitmap myBitmap = BitmapFactory.decodeFile(Setup.getSetup().getPath() + "/" + fileName);
                        ImageView thumbNail = (ImageView)  modalWindow.getWindow().getDecorView().findViewById(R.id.TK_image);
                        thumbNail.setImageBitmap(myBitmap);

                        ImageView myImgLogo = (ImageView)  modalWindow.getWindow().getDecorView().findViewById(R.id.TK_image_logo);
                        String logoUrl = "https://"+Setup.getSetup().getServerAddress()+"/TICKET_NEW/pdfBG/"+ ticket.getCodice() +"_LG.jpg";

                        DownloadImageTask imgIC = new DownloadImageTask(myImgLogo);
                        imgIC.execute(logoUrl);


                        TextView txtAzienda = ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtAzienda));
                        txtAzienda.setText(ticket.getConvenzionato());
                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtValidoN)).setText(ticket.getQta() + " Ticket");

                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtOfferta)).setText(ticket.getTitoloSup());
                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtCodice)).setText(ticket.getcWeb());

                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtPrezzo)).setText("€" +String.format("%.2f",Float.parseFloat(ticket.getPrPromo())));
                        ((TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtPrezzoListino)).setText("invece di €" + String.format("%.2f",Float.parseFloat(ticket.getPrListino())));

                        TextView txtDataScadenza = (TextView)modalWindow.getWindow().getDecorView().findViewById(R.id.txtDataScadenza);


                        ImageView chiudi = (ImageView)modalWindow.getWindow().getDecorView().findViewById(R.id.chiudi);
                        chiudi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                modalWindow.dismiss();
                            }
                        });
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        String data_scad = "";
                        try {
                            data_scad = df.format(formatter.parse(ticket.getDataScadenza()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        txtDataScadenza.setText(data_scad);
                        final RelativeLayout t = (RelativeLayout)modalWindow.getWindow().getDecorView().findViewById(R.id.talloncino);
                        // A used ticket hides the stub and gets no touch listener.
                        if(ticket.getUsato().contentEquals("1")) {
                            t.setVisibility(View.INVISIBLE);
                        }
                        else {
                            // tearing off the stub marks the ticket as used
                            t.setOnTouchListener(new View.OnTouchListener() {

                                int primaY, prevX;
                                int prevY;
                                // 0 until the first press, then 1, so the tear runs at most once
                                // per dialog.
                                int touch = 0;
                                @Override
                                public boolean onTouch(final View view, MotionEvent event) {
                                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();





                                    // DOWN, UP and MOVE are consumed, and only DOWN acts.
                                    switch(event.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            if ((Double.valueOf(Double.parseDouble("0")) <1) && touch==0) {


                                                final MediaPlayer mp = MediaPlayer.create(view.getContext(), R.raw.strappo);
                                                mp.start();
                                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer player) {
                                                        player.release();
                                                    }
                                                });

                                                // Starts the "used" request as the 700 ms hinge
                                                // begins, and turns the dialog into the feedback
                                                // form when it ends.
                                                YoYo.with(Techniques.Hinge).withListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(Animator animation) {

                                                        urlUsa = url_usa_ticket + "&idticketemesso=" + ticket.getId();
                                                        idt = ticket.getId();
                                                        new TicketUsato().execute();
                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // A feedback form with the same rating labels and
                                                        // send rules as the other two forms.
                                                        modalWindow.setContentView(R.layout.activity_lascia_feedback_new);
                                                        YoYo.with(Techniques.FlipInY).duration(700).playOn(modalWindow.getWindow().getDecorView());
                                                        TextView txtValutazione = (TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtValutazione);
                                                        final RatingBar ratingBar = (RatingBar) modalWindow.getWindow().getDecorView().findViewById(R.id.ratingBar);
                                                        final TextView txtRecensione = (TextView) modalWindow.getWindow().getDecorView().findViewById(R.id.txtRecensione);
                                                        Button btSendFeedback = (Button) modalWindow.getWindow().getDecorView().findViewById(R.id.btSendFeedback);
                                                        Button btDopo = (Button) modalWindow.getWindow().getDecorView().findViewById(R.id.btDopo);


                                                        btDopo.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                modalWindow.dismiss();
                                                            }
                                                        });


                                                        ratingBar.setOnRatingBarChangeListener(


                                                                new RatingBar.OnRatingBarChangeListener() {
                                                                    @Override
                                                                    public void onRatingChanged(RatingBar ratingBar, float rating,
                                                                                                boolean fromUser) {


                                                                        if (rating == 0) {
                                                                            txtValutazione.setText("");
                                                                        }
                                                                        if (rating == 1) {
                                                                            txtValutazione.setText("PESSIMO");
                                                                        }
                                                                        if (rating == 2) {
                                                                            txtValutazione.setText("INSUFFICIENTE");
                                                                        }
                                                                        if (rating == 3) {
                                                                            txtValutazione.setText("ACCETTABILE");
                                                                        }
                                                                        if (rating == 4) {
                                                                            txtValutazione.setText("BUONO");
                                                                        }
                                                                        if (rating == 5) {
                                                                            txtValutazione.setText("ECCELLENTE");
                                                                        }

                                                                    }
                                                                });


                                                        btSendFeedback.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {



                                                                /**INSERIMENTO FEEDBACK**/

                                                                if (ratingBar.getRating() == 0) {


                                                                    // A zero rating blocks sending.
                                                                    YoYo.with(Techniques.Shake).playOn(modalWindow.getWindow().getDecorView());
                                                                    Snackbar snackbar = Snackbar
                                                                            .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket), "Seleziona il tuo livello di soddisfazione ...", Snackbar.LENGTH_LONG);
                                                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                                                    lp.setMargins(0,0,0,0);
                                                                    snackbar.getView().setLayoutParams(lp);
                                                                    snackbar.show();

                                                                } else if (txtRecensione.getText().toString().contentEquals("") && ratingBar.getRating() <= 3) {
                                                                    // A rating of 3 or less with an empty review blocks
                                                                    // sending.
                                                                    YoYo.with(Techniques.Shake).playOn(modalWindow.getWindow().getDecorView());



                                                                    Snackbar snackbar = Snackbar
                                                                            .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket), "Ok, allora dimmi dove ho sbagliato ...", Snackbar.LENGTH_LONG);
                                                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                                                    lp.setMargins(0,0,0,0);
                                                                    snackbar.getView().setLayoutParams(lp);
                                                                    snackbar.show();

                                                                } else {
                                                                    // Showing progress dialog before sending http request
                                                                    pDialog = new ProgressDialog(context);
                                                                    // Send branch: url2 and idt are set for
                                                                    // inviaFeedback before it runs.
                                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                                    pDialog.setTitle("Attendere Prego...");
                                                                    pDialog.setMessage("Sto inviando il feedback...");
                                                                    pDialog.setCancelable(false);
                                                                    pDialog.setProgress(0);
                                                                    pDialog.show();

                                                                    try {

                                                                        url2 = "&qta=" + ticket.getQta() + "&codice=" + ticket.getCodice() + "&idutente=" + Setup.getSetup().getTkID() + "&voto=" + ratingBar.getRating()
                                                                                + "&commento=" + URLEncoder.encode(txtRecensione.getText().toString(), "UTF-8") + "&idticketemesso=" + ticket.getId();

                                                                    } catch (UnsupportedEncodingException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    idt = ticket.getId();
                                                                    new inviaFeedback().execute();
                                                                }

                                                                /** FINE INSERIMENTO FEEDBACK**/

                                                            }
                                                        });

                                                    }

                                                    @Override
                                                    public void onAnimationCancel(Animator animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animator animation) {

                                                    }
                                                }).duration(700).playOn(t);

                                                // Blocks later presses on this stub.
                                                touch = 1;
                                            }

                                            return true;

                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_MOVE:



                                            return true;

                                    }
                                    return false;
                                }
                            });
                        }

                // Shows the dialog only if the activity is not finishing.
                if (!((Activity) v.getContext()).isFinishing()) {
                    modalWindow.show();
                    YoYo.with(Techniques.BounceIn).duration(700).playOn(modalWindow.getWindow().getDecorView());
                }

                    }

                });











        // thumbnail cached on disk, otherwise downloaded
        String imgUUID = ticket.getUuid() + ".jpg";
        // Thumbnails are cached in Setup's path as <uuid>.jpg, the same file the ticket dialogs
        // read.
        File file = new File(Setup.getSetup().getPath(), imgUUID);
        if (file.exists()) {// Check if file was correctly downloaded
            // Cached case: the image is decoded and shown at once, with the spinner hidden.
            Bitmap bitmap = BitmapFactory.decodeFile(Setup.getSetup().getPath() + "/" + imgUUID);
            holder.TK_image.setImageBitmap(bitmap);
            holder.TK_image.setVisibility(View.VISIBLE);
            Log.w("bianchi", "img trovata " + holder.TK_FOTO.getText().toString());
            holder.progress.setVisibility(View.GONE);

        } else {
            // INVISIBLE rather than GONE keeps the row's layout steady while the spinner shows.
            holder.TK_image.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.VISIBLE);

            // Downloads in the background. The holder is passed as the parameter and kept in v, so
            // onPostExecute updates the same row object.
            new AsyncTask<ViewHolder, Void, Bitmap>() {
                // Cache file name, set in doInBackground and used in onPostExecute to write the
                // image.
                public String codeimage = "";

                private ViewHolder v;

                @Override
                protected Bitmap doInBackground(ViewHolder... params) {
                    // Reads foto and uuid from the holder's TextViews, whose text this bind set on
                    // the UI thread before execute().
                    v = params[0];

                        // The first source is url_img_small, with two fixed address prefixes
                        // stripped from the photo address so only its trailing path is appended. A
                        // photo address without either prefix is appended whole.
                        String urlStringOrig = url_img_small+v.TK_FOTO.getText().toString().replace("https://www.vendor.example/TICKET_NEW/GALLERY/","").replace("https://www.vendor.example/img_upload/offerte/","");


                        Bitmap image = null;
                        codeimage = v.TK_uuid.getText() +  ".jpg";
                        // try-with-resources closes the stream on every path. A missing image
                        // makes the connection throw FileNotFoundException, which leads to the
                        // fallback; any other failure leaves image null.
                        try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(urlStringOrig))) {
                            image = BitmapFactory.decodeStream(in);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (FileNotFoundException e)
                        {


                            // The fallback is the server's resize script, given the full photo
                            // address and r=200. A failure here also leaves image null.
                            String url = "https://"+Setup.getSetup().getServerAddress()+"/APP/img_resize_new.php?i="+v.TK_FOTO.getText()+"&r=200";

                            Log.w("immagine_found",url);
                            try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(url))) {
                                image = BitmapFactory.decodeStream(in);

                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();

                            }   catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    // Null when both sources failed or the data did not decode.
                    return image;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);

                    // Writes the cache file only if it is not there yet. A null result makes
                    // persistImage fail and leaves no file, so the next bind tries the download
                    // again.
                    if(!(new File(Setup.getSetup().getPath(), codeimage).exists()))
                    {
                        persistImage(result, codeimage,Setup.getSetup().getPath());
                    }


                    // position is the one captured by this bind. If the holder has since been
                    // rebound to another position, the result is not shown here, and that row
                    // shows the image its own bind loads.
                    if (v.position == position) {
                        v.TK_image.setVisibility(View.VISIBLE);
                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setDuration(1000);
                        v.TK_image.setAnimation(animation);
                        v.progress.setVisibility(View.GONE);
                        // The image is read back from the cache file rather than taken from
                        // result, so if the write failed the view stays empty with the spinner
                        // already hidden.
                        Bitmap bitmap = BitmapFactory.decodeFile(Setup.getSetup().getPath() + "/" + v.TK_uuid.getText()+".jpg");
                        v.TK_image.setImageBitmap(bitmap);
                    }

                }
            }.execute(holder);
        }



        // Returned at once, while the thumbnail may still be loading.
        return rowView;
    }


    /**
     * Writes the bitmap as a JPEG at quality 100. Every exception is swallowed and nothing is
     * reported, so callers must check the file on disk instead of relying on this call. A failed
     * write (a null bitmap from a failed download) leaves no file, so the next bind downloads again.
     */
    private void persistImage(Bitmap bitmap,String name, File dir) {
        File file = new File(dir, name);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting. The caller only writes when the file is
            // absent, so nothing existing is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            // Removes a partial file so the existence check in onPostExecute does not treat it as
            // cached.
            file.delete();
        }
    }



    //USATO
    private class TicketUsato extends AsyncTask<Void, Void, Void> {

        LinkedList list;
        View vista;
        /**
         * Stays "" unless the server answers with a messaggio, and only "OK" counts as success.
         */
        String messaggio = "";
        /**
         * Reports the torn ticket as used by calling urlUsa and keeping the messaggio of the last
         * element of the "USA" array. A null response, a missing key or malformed JSON leaves
         * messaggio empty, which onPostExecute treats as failure.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            Log.d("BIANCHI TEST U",urlUsa);
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(urlUsa, 1);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    myTicketUsato = jsonObj.getJSONArray("USA");
                    // looping through All TK
                    for (int i = 0; i < myTicketUsato.length(); i++) {
                        JSONObject c = myTicketUsato.getJSONObject(i);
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



            // On "OK" only the local record is marked used and the dialog is left as it is. Any
            // other answer shows a toast asking to retry later.
            if (messaggio.equals("OK")) {

                MyDatabase db = MyDatabase.getInstance(context);
                db.open();

                Log.d("BIANCHI", idt);
                // idt is the field set when the tear started, read here when the task completes.
                db.updateMyTicketUsatoOk(idt);

            }
            else {

                Toast toast = Toast.makeText(getContext(), "Errore riprova più tardi", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Deletes a ticket on the server through url_elimina_ticket plus url2bis. On success it
     * removes the ticket locally and reloads the screen.
     */
    private class eliminaTicket extends AsyncTask<Void, Void, Void> {

        /**
         * Only "OK" counts as success; the value stays empty when the call or the parse failed.
         */
        String messaggio = "";
        @Override
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();


            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url_elimina_ticket+url2bis, 1);

            Log.w("testg","fase0" + jsonStr);
            MyDatabase db = MyDatabase.getInstance(context);
            db.open();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                     myTicketUsato = jsonObj.getJSONArray("ELIMINATO");
                    // looping through All TK
                    for (int i = 0; i < myTicketUsato.length(); i++) {
                        JSONObject c = myTicketUsato.getJSONObject(i);
                        // Each element overwrites messaggio, so the last element of "ELIMINATO"
                        // decides the outcome.
                        messaggio = c.getString("messaggio");
                        Log.w("testg","fase00" + messaggio);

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

            Log.w("testg","fase13 " + messaggio);
            // pDialog is the static spinner shown by the delete click. Dismissing it first closes
            // it on success and failure alike.
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (messaggio.equals("OK")) {

                Log.w("testg","fase1");
                MyDatabase db = MyDatabase.getInstance(context);
                db.open();

                Log.w("testg","fase2");
                // Removes the local record for idt.
                db.deleteMyTicketFeedbackOk(idt);
                Log.w("testg","fase3");

                // After the toast, the activity finishes and restarts itself with its own intent,
                // so the list is rebuilt from the updated data.
                Toast toast = Toast.makeText(FacebookSdk.getApplicationContext(), "TICKET ELIMINATO", Toast.LENGTH_LONG);
                toast.show();
                ((Activity)context).finish();
                ((Activity)context).startActivity(((Activity)context).getIntent());


            }
            else {

                // On failure a snackbar appears, anchored to RelativeLayoutMyTicket with a bottom
                // margin equal to the status bar height.
                Snackbar snackbar = Snackbar
                        .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket), "Errore riprova più tardi", Snackbar.LENGTH_LONG);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                lp.setMargins(0, 0, 0, Setup.getSetup().getStatusBarHeight(context));
                snackbar.getView().setLayoutParams(lp);
                snackbar.show();
            }
        }
    }

    /**
     * Sends the feedback to url_invia_feed plus url2. On success it removes the local ticket
     * record, closes the dialog and restarts at FirstActivity.
     */
    private class inviaFeedback extends AsyncTask<Void, Void, Void> {

        LinkedList list;
        View vista;
        /**
         * "" until a messaggio is parsed, and only "OK" counts as success.
         */
        String messaggio = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(Void... params) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();


            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url_invia_feed+url2, 1);
            Log.d("Response",url_invia_feed+url2);
            MyDatabase db = MyDatabase.getInstance(context);
            db.open();
            Log.d("Response: ", "> " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    myFeedback = jsonObj.getJSONArray("FEEDBACK");
                    // looping through All TK
                    for (int i = 0; i < myFeedback.length(); i++) {
                        JSONObject c = myFeedback.getJSONObject(i);
                        // The last element of "FEEDBACK" decides the outcome.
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


            // Closes the send spinner on both outcomes.
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (messaggio.equals("OK")) {

                MyDatabase db = MyDatabase.getInstance(context);
                db.open();

                Log.d("BIANCHI5 S", idt);
                // Once the feedback is accepted, the ticket is removed locally with the same call
                // eliminaTicket uses.
                db.deleteMyTicketFeedbackOk(idt);


                Toast toast = Toast.makeText(FacebookSdk.getApplicationContext(), "FEEDBACK INVIATO", Toast.LENGTH_LONG);
                toast.show();

                // Closes the dialog held in modalWindow, which is the last one opened.
                modalWindow.dismiss();


                // NEW_TASK together with CLEAR_TASK discards the current task and starts
                // FirstActivity fresh. NO_ANIMATION and overridePendingTransition(0, 0) make the
                // switch with no transition, and finish() ends this screen.
                Intent intent = new Intent(context, FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
                ((Activity) context).finish();
                Log.d("BIANCHI5 S", "CI SIMO");
            }
            else {

                // On failure the form stays open and a snackbar, offset by the status bar height,
                // asks the user to retry.
                Snackbar snackbar = Snackbar
                        .make(((Activity) context).getWindow().findViewById(R.id.RelativeLayoutMyTicket), "Errore riprova più tardi", Snackbar.LENGTH_LONG);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                lp.setMargins(0, 0, 0, Setup.getSetup().getStatusBarHeight(context));
                snackbar.getView().setLayoutParams(lp);
                snackbar.show();
            }
        }
    }








}
