/*
 * Shows the full detail screen for one offer, found in the local database by the "uuid" intent
 * extra, and lets a logged-in user download it as a ticket. onCreate reads the offer row once and
 * fills the header, gallery, texts and expiry countdown. It also stores idTicket, uuid,
 * idConvenzionato, prenotazione and categoria in fields that the background tasks read later. It
 * then starts GetTicketsFromDb for related offers and GetFeedback for reviews, while onMapReady
 * fetches the merchant's locations and plots them. The download button fetches the same locations,
 * may ask the user to pick one, assigns urlDownload and only then runs GetDownloadTickets, which
 * reads that field and navigates away on success.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.viewpagerindicator.CirclePageIndicator;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapterTicket;
import it.dratalio.ticketapp.adapter.CustomAdapter_Feedback;
import it.dratalio.ticketapp.adapter.CustomAdapter_sedi;
import it.dratalio.ticketapp.adapter.CustomSwipeAdapterGallery;
import it.dratalio.ticketapp.gruppo3_TK_profilo.GetMyTicket;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyTicketActivity;
import it.dratalio.ticketapp.oggetti.Feedback;
import it.dratalio.ticketapp.oggetti.Sedi;
import it.dratalio.ticketapp.oggetti.Ticket;
import it.dratalio.ticketapp.utility.DownloadImageTask;
import it.dratalio.ticketapp.utility.RateItDialogFragment;
import it.dratalio.ticketapp.utility.RememberGiveFeedback;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffertaDettaglio extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Map given by onMapReady; only the location task started there adds markers to it and moves
     * its camera.
     */
    private GoogleMap mMap;
    CustomSwipeAdapterGallery adapter;
    /**
     * Static, so every instance of this activity shares it; each GetFeedback run replaces it with
     * the FEEDBACK array of the latest reply.
     */
    static JSONArray feedback;
    /**
     * Filled from column 0 of the offer row; the feedback query and the "see all" screen both take
     * it, so it must be set before GetFeedback starts.
     */
    public String idTicket;
    String codice;
    String foto;
    /**
     * Taken from the "uuid" extra; it keys the offer lookup, the related-offer query, the download
     * URL and the share link, and stays null when the intent carries no extras.
     */
    String uuid;
    /**
     * Read from the "idConvenzionato" column; the location queries and the related-offer query use
     * it, so the tasks that read it depend on onCreate having filled it from the cursor first.
     */
    Integer idConvenzionato;
    /**
     * Value of the "pren_richiesta" column; 1 changes the button label and sends a successful
     * download to the booking screen instead of the ticket list.
     */
    public Integer prenotazione;
    /**
     * Assigned by the download handlers right before GetDownloadTickets runs, because that task
     * reads the URL from this field rather than taking it as a parameter.
     */
    public String urlDownload="";
    /**
     * Holds the last "messaggio" read from a download reply; on failure it is shown in the
     * snackbar, so a reply with no entries leaves the previous text in place.
     */
    public String messaggio="";
    /**
     * Static holder of the SCARICA_TICKET array from the most recent download reply.
     */
    static JSONArray MyTicket;

    public Setup application;

    /**
     * Main image URL after its host prefix is rewritten; it becomes a gallery picture and the
     * image attached to the shared link.
     */
    public  String photo_share="";

    /**
     * Static and fetched again on every onCreate, so all instances log through the same analytics
     * object.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Category from column 4 of the offer row, forwarded to the screen opened after a successful
     * download.
     */
    String categoria;

    /**
     * Request code for the share chooser; onActivityResult only passes results on to the
     * superclass.
     */
    final static int REQUEST_SHARE_RESULT = 0;

    /**
     * Interstitial requested in onCreate; its listener shows it as soon as an ad arrives.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Where the offers' images and logos are; the tests point it at the ticket server stand-in.
     */
    public static String url_media = "https://media.offers.example/";



    /**
     * Builds the whole screen in one pass: window and action bar styling, ads, the offer row from
     * the local database, the tasks for related offers, feedback and map, and the feedback prompt
     * at the end. Views are looked up before the cursor loop because the loop and the listeners it
     * installs write into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView further down, because Android rejects
        // window features once content is set; on older versions the status bar keeps its default
        // color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ffff8000"));
        }
        Log.d("APPLICAZIONEX","ok 1");


        // A "Ticket_view" event with an empty bundle is logged every time the screen is created,
        // including each recreation of the activity.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("Ticket_view", params);

        // The action bar is used without a null check, so the activity theme has to provide one.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff8000")));
        Log.d("APPLICAZIONEX","ok 2");


        // Inflated with a null root; its layout comes from the ActionBar.LayoutParams given when
        // it is set as the custom view, centered and full height.
        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.custom_actionbar_interna, null);
        bar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER));
        bar.setDisplayShowCustomEnabled(true);

        bar.setElevation(0);

        Log.i("APPLICAZIONEX", "ok 3");

        // The custom view's parent is cast to Toolbar and its content insets are zeroed so the
        // custom bar spans the full width; this relies on the support action bar hosting custom
        // views in a Toolbar.
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
        parent.setBackground(new ColorDrawable(Color.parseColor("#ffffffff")));


        setContentView(R.layout.activity_offerta_dettaglio);


        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("COLONNINA","OKKKKK");
            }
        });
        // The request starts at once and the ad is shown from onAdLoaded whenever it arrives; the
        // isLoaded check below only covers an ad that is already available at that moment.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.d("COLONNINA","MOSTRALO");
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked() {
            }


        });

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("COLONNINA", "The interstitial wasn't loaded yet.");
        }


        Log.i("APPLICAZIONEX", "ok 4");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Log.i("APPLICAZIONEX", "ok 5");
        // Only the "uuid" extra is read here; the related-offer click also puts "id", "codice" and
        // "foto", which this code does not read.
        Bundle b = getIntent().getExtras();

        if(b!=null) {
            uuid = b.getString("uuid");
            Log.i("COLONNA_RECEIVE",uuid);
        }

        Log.d("APPLICAZIONEX","ok 6");


        ViewPager vp = (ViewPager) findViewById(R.id.view_pager);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ImageView imgShare = (ImageView)findViewById(R.id.btShare);
        ImageView imgSottrai = (ImageView)findViewById(R.id.btSottrai);
        ImageView imgAggiungi = (ImageView)findViewById(R.id.btAggiungi);
        Button button_download = (Button)findViewById(R.id.btScarica);

        ImageView btback = (ImageView)findViewById(R.id.btBack);
        ImageView img = (ImageView)findViewById(R.id.TK_image_logo);

        final TextView TKnomeAzienda=(TextView)findViewById(R.id.txtAzienda);
        final TextView TKscadenza=(TextView)findViewById(R.id.TK_scadenza);
        final TextView txtscaricati=(TextView)findViewById(R.id.TK_ticket_scaricati);
        final TextView lblValutazione=(TextView)findViewById(R.id.lblValutazione);
        final TextView txtAzienda=(TextView)findViewById(R.id.txtNomeAzienda);
        final TextView txtOfferta=(TextView)findViewById(R.id.txtNomeOfferta);
        final TextView TKsitoweb=(TextView)findViewById(R.id.btSitoWeb);
        final TextView prenotazione_obb=(TextView)findViewById(R.id.TK_prenotazione_obb);
        final View linea_h_4=findViewById(R.id.linea_h_4);

        final TextView crediti=(TextView)findViewById(R.id.TK_crediti);
        final TextView TKcodice=(TextView)findViewById(R.id.TK_codice);
        final TextView txtQta=(TextView)findViewById(R.id.txtQta);
        final TextView tkcondizioni=(TextView)findViewById(R.id.TK_condizioni);
        final TextView descadv=(TextView)findViewById(R.id.TK_testoAdv);

        Log.d("APPLICAZIONEX","ok 7");

        // shareIntent returns before any share chooser exists; the chooser is started later from
        // the link callback, and the returned value is dropped here.
        imgShare.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(final View pView) {
                shareIntent();
            }
        });

        // The decrement keeps the quantity at least 1: "3" becomes "2", and "1" stays "1".
        // parseInt relies on txtQta holding plain digits, which these two handlers keep true.
        imgSottrai.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View pView)
            {

                Integer prod = Integer.parseInt (txtQta.getText().toString ());
                if(prod>1) {
                    prod = prod - 1;
                    txtQta.setText(String.valueOf(prod));
                }
            }

        });


        // The increment caps the quantity at 10: "9" becomes "10", and "10" stays "10". The value
        // is later sent as qta in the download URL.
        imgAggiungi.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View pView)
            {
                Integer prod = Integer.parseInt (txtQta.getText().toString ());
                if(prod<10) {
                    prod = prod + 1;
                    txtQta.setText(String.valueOf(prod));
                }
            }

        });


        btback.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View pView)
            {
                OffertaDettaglio.this.onBackPressed();
            }

        });



        Log.d("APPLICAZIONEX","ok 8");

        progressBar.setVisibility(View.INVISIBLE);

        // The map arrives asynchronously in onMapReady; the layout must contain a
        // SupportMapFragment with id map, or the cast result is null.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        button_download.setBackgroundResource(R.drawable.roundedbutton);

        Log.d("APPLICAZIONEX","ok 9");

        //galleria immagini
        final ArrayList<String> foto = new ArrayList<String>();

            // Gallery URLs are gathered in display order: column 42 when it is longer than six
            // characters, then the rewritten main image, then the non-empty entries of columns 23
            // to 31. The list is handed to the pager adapter at the end of each loop pass.
            MyDatabase db = MyDatabase.getInstance(getApplicationContext());
            db.open();
            // The cursor is managed by the activity while open and is released and closed after
            // the loop, together with db; the background tasks open their own database instance.
            Cursor cursorticket = db.fetchSingleTicket(uuid);
            startManagingCursor(cursorticket);

            // fetchSingleTicket is expected to return one row. If it returned several, each row
            // would refill the same views, install new listeners and start new tasks, and the last
            // row would win. With no row, the views keep their layout defaults and no task is
            // started.
            if (cursorticket.moveToFirst()) {
                do {
                    Log.d("APPLICAZIONEX","ok 10");
                    idTicket = cursorticket.getString(0);
                    // The length test keeps only values of seven or more characters, e.g.
                    // "a12.jpg" is added and "abc.jp" is not.
                    if(cursorticket.getString(42).length()>6){
                        foto.add(cursorticket.getString(42));
                        Log.d("TESTSS 42", cursorticket.getString(42));
                    }

                    // Column 36 is normalized by replacing the http and https forms of two older
                    // image folder prefixes with url_media plus "img_offerte/". For example, a
                    // value with one of those prefixes that ends in "x.jpg" becomes url_media +
                    // "img_offerte/x.jpg". Values that match none pass through unchanged, and the
                    // result is added even when empty.
                    photo_share=cursorticket.getString(36);
                    photo_share=photo_share.replace(
                            "http://www.offers.example/TICKET_NEW/GALLERY/",
                            url_media+"img_offerte/"
                    );
                    photo_share=photo_share.replace(
                            "https://www.offers.example/TICKET_NEW/GALLERY/",
                            url_media+"img_offerte/"
                    );
                    photo_share=photo_share.replace(
                            "https://www.offers.example/img_upload/offerte/",
                            url_media+"img_offerte/"
                    );
                    photo_share=photo_share.replace(
                            "http://www.offers.example/img_upload/offerte/",
                            url_media+"img_offerte/"
                    );
                    foto.add(photo_share);
                    Log.d("TESTSS 36", photo_share);
                    // Columns 23 to 31 hold bare file names that get the url_media image folder
                    // prefix; column 28 instead gets the configured server address with the
                    // "/TICKET_NEW/GALLERY/" path. Empty columns add nothing, so the gallery size
                    // varies from offer to offer.
                    if(cursorticket.getString(23).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(23));
                    }
                    if(cursorticket.getString(24).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(24));
                    }
                    if(cursorticket.getString(25).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(25));
                    }
                    if(cursorticket.getString(26).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(26));
                    }
                    if(cursorticket.getString(27).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(27));
                    }
                    if(cursorticket.getString(28).length()>0){
                        foto.add("https://"+Setup.getSetup().getServerAddress()+"/TICKET_NEW/GALLERY/"+cursorticket.getString(28));
                    }
                    if(cursorticket.getString(29).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(29));
                    }
                    if(cursorticket.getString(30).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(30));
                    }
                    if(cursorticket.getString(31).length()>0){
                        foto.add(url_media+"img_offerte/"+cursorticket.getString(31));
                    }
                    Log.d("APPLICAZIONEX","ok 11");
                    // These reads go by column position, so they depend on the column order
                    // returned by fetchSingleTicket; the later reads by name use
                    // getColumnIndexOrThrow and fail loudly instead.
                    String TKdescrizione=cursorticket.getString(7);
                    String TKScad=cursorticket.getString(14);
                    String TKprezzoOld=cursorticket.getString(15);
                    String TKlogo=cursorticket.getString(1);
                    String nomeAzienda=cursorticket.getString(11);
                    String sitoweb=cursorticket.getString(13);
                    categoria=cursorticket.getString(4);
                    // An empty website hides both the link and its separator line, so the site
                    // click handler never sees an empty value.
                    if(sitoweb.length()==0)
                    {
                        TKsitoweb.setVisibility(View.GONE);  //fai sparire
                        linea_h_4.setVisibility(View.GONE);
                    }
                    String TKtagAPP=cursorticket.getString(18);
                    String TKtagSAL=cursorticket.getString(19);
                    // split takes a regular expression, so the pipe is escaped to split on a
                    // literal "|" rather than on an empty alternation.
                    String[] out = TKtagAPP.split("\\|");
                    String[] out2 = TKtagSAL.split("\\|");
                    String TKscaricatiVAL=cursorticket.getString(5);
                    String TKvalutazioneVAL=cursorticket.getString(6);
                    String TKtitolo;
                    // The old price must be exactly "0" for the title to show alone; otherwise it
                    // is appended on a new line, e.g. title "Pizza" with old price "12" gives
                    // "Pizza\ninvece di 12€". A value such as "0.00" still gets the suffix because
                    // the comparison is textual.
                    if(TKprezzoOld.contentEquals("0"))
                    {
                        TKtitolo=cursorticket.getString(2);
                    }else{
                        TKtitolo = cursorticket.getString(2) + "\ninvece di "+cursorticket.getString(15) + "€";
                    }

                    Log.w("TEST-BUG",TKtitolo);

                    // The returned index is not kept; the call only throws
                    // IllegalArgumentException when the row has no "titoloSup" column.
                    cursorticket.getColumnIndexOrThrow("titoloSup");
                    idConvenzionato = cursorticket.getInt(cursorticket.getColumnIndexOrThrow("idConvenzionato"));
                    prenotazione = cursorticket.getInt(cursorticket.getColumnIndexOrThrow("pren_richiesta"));
                    prenotazione_obb.setText(prenotazione.toString());
                    String condizioni = cursorticket.getString(cursorticket.getColumnIndexOrThrow("condizioni"));
                    // The conditions and the advanced description are stored as HTML and rendered
                    // as styled text.
                    tkcondizioni.setText(Html.fromHtml(condizioni));

                    String advance=cursorticket.getString(cursorticket.getColumnIndexOrThrow("descAdvance"));
                    descadv.setText(Html.fromHtml(advance));

                    txtscaricati.setText(TKscaricatiVAL);
                    lblValutazione.setText(TKvalutazioneVAL+" su 5");
                    TKnomeAzienda.setText(nomeAzienda);
                    txtAzienda.setText(nomeAzienda);
                    txtOfferta.setText(TKtitolo);

                    TextView txtDesc = (TextView) findViewById(R.id.TK_descrizione);
                    txtDesc.setText(Html.fromHtml(TKdescrizione));

                    // The Integer is unboxed for the comparison, so an offer that needs a booking
                    // shows "Chiama Ora" and all others show "Usa Subito".
                    if(prenotazione==1)
                        button_download.setText("Chiama Ora");
                    else
                        button_download.setText("Usa Subito");

                    Log.d("APPLICAZIONEX","ok 12");

                    for (int i=0;i<out.length;i++)
                    {
                    }

                    // The logo image is url_media + "img_logo/" + column 1 + "_LG.jpg"; the same
                    // column 1 value is later shown in TKcodice and sent as codice when
                    // downloading.
                    String urlPic_s3=url_media+"img_logo/"+TKlogo+"_LG.jpg";

                    new DownloadImageTask(img).execute(urlPic_s3);

                    Log.d("APPLICAZIONEX","ok 13");
                    // Created after idConvenzionato and uuid are set, because its doInBackground
                    // queries related offers with them. The root view is passed so doInBackground
                    // can store it in vista, where this onPostExecute finds the list and its
                    // label; super is not called, so lista is assigned here.
                    new GetTicketsFromDb()
                    {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                        }

                        @Override
                        protected void onPostExecute(LinkedList result) {
                                lista=result;

                                ListView listView = (ListView)vista.findViewById(R.id.ListViewCorrelati);
                                TextView TKFeedback=(TextView)vista.findViewById(R.id.lbl_correlati);

                                CustomAdapterTicket mSchedule = new CustomAdapterTicket (OffertaDettaglio.this, R.layout.row_ticket_new, lista);
                                mSchedule.notifyDataSetChanged();

                                listView.setDividerHeight(0);
                                listView.setDivider(null);

                                listView.setAdapter(mSchedule);

                                // The list sits inside a ScrollView, so its height is set by hand
                                // to the first row's measured height times the row count, e.g. 4
                                // rows of 220 px give 880 px. This assumes every row is as tall as
                                // the first. The layout params cast requires the list's parent to
                                // be a RelativeLayout.
                                if(mSchedule.getCount()>0){
                                    int totalHeight = 0;
                                    ListAdapter listAdapter = listView.getAdapter();

                                    View listItem = listAdapter.getView(0, null, listView);
                                    // measure(0, 0) passes UNSPECIFIED with size 0 on both axes,
                                    // letting the row report its natural size.
                                    listItem.measure(0, 0);

                                    totalHeight = listItem.getMeasuredHeight() * mSchedule.getCount();

                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                                    params.height = totalHeight;
                                    listView.setLayoutParams(params);

                                    Log.d("colonna_heigh",String.valueOf(totalHeight));

                                }else{
                                    // With no related offers, both the list and its heading are
                                    // removed from the layout.
                                    listView.setVisibility(View.GONE);
                                    TKFeedback.setVisibility(View.GONE);
                                }

                                // Tapping a related offer opens another instance of this screen,
                                // reading its keys from hidden TextViews in the row; the new
                                // instance looks the offer up by the "uuid" extra.
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                        Intent conn = new Intent(OffertaDettaglio.this, OffertaDettaglio.class);
                                        TextView TxtId = (TextView) view.findViewById(R.id.TK_id);
                                        conn.putExtra("id",TxtId.getText());
                                        TextView Txtuuid = (TextView) view.findViewById(R.id.TK_uuid);
                                        conn.putExtra("uuid",Txtuuid.getText());
                                        TextView Txtcodice = (TextView) view.findViewById(R.id.TK_codice);
                                        conn.putExtra("codice",Txtcodice.getText());
                                        TextView Txtfoto = (TextView) view.findViewById(R.id.TK_foto);
                                        conn.putExtra("foto",Txtfoto.getText());
                                        startActivity(conn);


                                    }
                                });
                        }
                        }.execute(getWindow().getDecorView().getRootView());

                    Log.d("APPLICAZIONEX","ok 14");

                    // "See all" opens FeedbackActivity for this offer, titled with the company
                    // name.
                    TextView TVediTutti = (TextView) findViewById(R.id.lblVediTutti);
                    TVediTutti.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent inten = new Intent(OffertaDettaglio.this, FeedbackActivity.class);
                            inten.putExtra("id",idTicket);
                            inten.putExtra("titolo",nomeAzienda);
                            startActivity(inten);
                        }
                    });


                    // Feedback is fetched from the server for idTicket. A non-empty list gets its
                    // full height from getTotalHeightofListView; an empty one hides the list, its
                    // heading and the "see all" link. A NullPointerException while doing this is
                    // caught and dropped, so the log line after it still runs.
                    new GetFeedback()
                    {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            Log.d("APPLICAZIONEX", "ok 15");
                        }

                        @Override
                        protected void onPostExecute(LinkedList result) {



                            try {
                                lista=result;

                                ListView feedback = (ListView)vista.findViewById(R.id.ListViewFeedback);

                                CustomAdapter_Feedback mSchedule = new CustomAdapter_Feedback(OffertaDettaglio.this, R.layout.row_feedback, lista);
                                TextView TKFeedback=(TextView)vista.findViewById(R.id.lbl_feedback);
                                feedback.setAdapter(mSchedule);
                                mSchedule.notifyDataSetChanged();

                                if(mSchedule.getCount()>0){
                                    OffertaDettaglio.getTotalHeightofListView(feedback);
                                }else{
                                    feedback.setVisibility(View.GONE);
                                    TKFeedback.setVisibility(View.GONE);
                                    TVediTutti.setVisibility(View.GONE);
                                }

                                lista.isEmpty();
                            } catch (NullPointerException e) {
                            }
                            Log.d("APPLICAZIONEX", "ok 16");
                        }
                    }.execute(getWindow().getDecorView().getRootView());

                    // The credits label is always "10", the same amount the download URLs send as
                    // crediti.
                    crediti.setText("10");

                    // A download first fetches the merchant's locations, then either asks which
                    // location to use or downloads straight away. The "Ticket_download" event is
                    // logged on every tap, before the request finishes and even when the user
                    // turns out not to be logged in.
                    button_download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Log.d("COLONNAXX7", "SCARICA TICKET");

                            Log.d("COLONNAXX7", "INIZIO RECUPERO TICKET DA DB");

                            new AsyncTask<Integer, Void, LinkedList<Sedi>>() {
                                Dialog pd;
                                JSONArray sedi = null;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    // The progress dialog cannot be cancelled, so the screen stays
                                    // blocked until onPostExecute dismisses it.
                                    pd = ProgressDialog.show(OffertaDettaglio.this, "", "Attendi...", false, false);
                                }

                                @Override
                                protected LinkedList<Sedi> doInBackground(Integer... integers) {
                                    LinkedList<Sedi> lista = new LinkedList<>();

                                    // Creating service handler class instance
                                    ServiceHandler sh = new ServiceHandler();

                                    // Same SEDI request and parsing as the map task: the
                                    // configured server address and endpoint, with idConvenzionato
                                    // passed as idc.
                                    String serverAddress, apiEndpoint;
                                    serverAddress = Setup.getSetup().getServerAddress();
                                    apiEndpoint = Setup.getSetup().getApiEndPoint();

                                    Log.d("COLONNA_URL", "https://" + serverAddress + apiEndpoint + "?CMD=SEDI&idc=" + integers[0]);
                                    // Making a request to url and getting response
                                    String jsonStr = sh.makeServiceCall("https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=SEDI&idc=" + integers[0], 1);
                                    // A null response leaves the list empty. Every entry needs id,
                                    // indirizzo, lat, lon and telefono; a missing key throws
                                    // JSONException, which ends parsing but keeps the entries
                                    // already read.
                                    if (jsonStr != null) {
                                        try {

                                            Integer id;
                                            String indirizzo, lat, lon, telefono;
                                            JSONObject jsonObj = new JSONObject(jsonStr);
                                            sedi = jsonObj.getJSONArray("SEDI");


                                            for (int i = 0; i < sedi.length(); i++) {
                                                JSONObject c = sedi.getJSONObject(i);

                                                id = c.getInt("id");
                                                indirizzo = c.getString("indirizzo");
                                                lat = c.getString("lat");
                                                lon = c.getString("lon");
                                                telefono = c.getString("telefono");
                                                lista.add(new Sedi(id, idConvenzionato,indirizzo,telefono,lat,lon));

                                            }
                                        } catch (final JSONException e) {

                                            e.printStackTrace();
                                        }
                                    }

                                    return lista;
                                }

                                @Override
                                protected void onPostExecute(final LinkedList<Sedi> lista) {


                                    // Two or more locations open a chooser; one location, or none,
                                    // takes the direct path below.
                                    if (lista.size() > 1) {
                                        final Dialog dialog = new Dialog(OffertaDettaglio.this, R.style.hidetitle);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                                        dialog.setContentView(R.layout.fragment_seleziona_locale);

                                        ListView listView = (ListView) dialog.findViewById(R.id.ListViewDemo);
                                        CustomAdapter_sedi mSchedule = new CustomAdapter_sedi(OffertaDettaglio.this, R.layout.row_my_sedi, lista);
                                        mSchedule.notifyDataSetChanged();
                                        listView.setAdapter(mSchedule);

                                        // alla scelta della sede scarica il ticket per quella sede
                                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            // Picking a location closes the chooser and stores its
                                            // phone in Setup for the booking screen. It then
                                            // builds the URL with that idsede when the user is
                                            // logged in, or sends the user to login and finishes
                                            // this screen.
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                                dialog.dismiss();

                                                String idsede = ((TextView) view.findViewById(R.id.idsede)).getText().toString();

                                                String telefono = ((TextView) view.findViewById(R.id.telefono)).getText().toString();

                                                Setup.getSetup().setTelefono_x_prenotazione(telefono);


                                                if (Setup.getSetup().getTkStatusLogin() == "1") {
                                                    String email = Setup.getSetup().getTkProfileEmail();
                                                    String codice=TKcodice.getText().toString();
                                                    String qta=txtQta.getText().toString();

                                                    // ?CMD=SCARICA_TICKET2&email=ggg&uuid=ooo
                                                    urlDownload = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=SCARICA_TICKET2&idsede="+ idsede+"&crediti=10&email=" + Uri.encode(email) +"&uuid=" + uuid +"&qta="+qta+"&codice="+codice;

                                                    // The URL carries idsede, crediti=10, the
                                                    // URI-encoded email, uuid, the quantity text and the
                                                    // code text; only the email is encoded.
                                                    Log.d("URLD", urlDownload);

                                                    new GetDownloadTickets().execute();
                                                } else {
                                                    Intent lastintent1 = new Intent(OffertaDettaglio.this, MyLoginActivity.class);
                                                    startActivity(lastintent1);
                                                    finish();       //chiudi l'activity corrente
                                                }

                                            }
                                        });

                                        // Showing a dialog from a finishing activity fails because
                                        // its window token is no longer valid, so the chooser is
                                        // skipped in that case.
                                        if (!OffertaDettaglio.this.isFinishing())
                                            dialog.show();
                                    } else {
                                        //scarica direttamente il TICKET
                                        try {
                                            // With one location, its phone is stored. With none,
                                            // get(0) throws, the exception is caught, and the
                                            // phone stored earlier stays in Setup.
                                            Setup.getSetup().setTelefono_x_prenotazione(lista.get(0).getTelefono());
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        // Same login test and URL as the chooser branch, but
                                        // without idsede.
                                        if (Setup.getSetup().getTkStatusLogin() == "1") {
                                            //recupero la mail dunque sono loggato e posso fare lo scarico
                                            String email = Setup.getSetup().getTkProfileEmail();
                                            String codice=TKcodice.getText().toString();
                                            String qta=txtQta.getText().toString();

                                            // ?CMD=SCARICA_TICKET2&email=ggg&uuid=ooo
                                            urlDownload = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=SCARICA_TICKET2&crediti=10&email=" + Uri.encode(email) +"&uuid=" + uuid+"&qta="+qta+"&codice="+codice;

                                            Log.e("URLD", urlDownload);

                                            new GetDownloadTickets().execute();
                                        } else {
                                            //non loggato: mando al login
                                            Intent lastintent1 = new Intent(OffertaDettaglio.this, MyLoginActivity.class);
                                            startActivity(lastintent1);
                                            finish();       //chiudi l'activity corrente
                                        }
                                    }


                                    // When the activity is already destroyed, the callback stops
                                    // here without touching the progress dialog.
                                    if (isDestroyed()) { // or call isFinishing() if min sdk version < 17
                                        return;
                                    }

                                    // The progress dialog closes after both branches; in the
                                    // chooser branch the location dialog stays open for the user.
                                    if (pd.isShowing()) {
                                        pd.dismiss();
                                    }


                                }
                            }.execute(idConvenzionato);

                            Bundle params = new Bundle();
                            mFirebaseAnalytics.logEvent("Ticket_download", params);
                        }



                    });

                    TKsitoweb.setOnClickListener(new View.OnClickListener()
                    {

                        public void onClick(final View pView) {

                            // Asks for confirmation before leaving the app; only the positive
                            // button shows the snackbar and opens the site.
                            DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which==DialogInterface.BUTTON_POSITIVE){

                                        Snackbar snackbar = Snackbar.make(pView, "Sto aprendo il sito web ...", Snackbar.LENGTH_LONG);
                                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                        params.setMargins(0, 0, 0, 0);
                                        snackbar.getView().setLayoutParams(params);
                                        snackbar.show();

                                        String myweb=sitoweb;
                                        if(!myweb.substring(0,4).matches("http")){
                                            myweb="https://"+myweb;
                                        }
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myweb));
                                        startActivity(browserIntent);
                                    }
                                }
                            };

                            AlertDialog.Builder myDialogBox = new AlertDialog.Builder(OffertaDettaglio.this);
                            myDialogBox.setTitle("DrataLio");

                            myDialogBox.setMessage("Vuoi aprire il sito web?")
                                    .setPositiveButton("Yes", o)
                                    .setNegativeButton("No", o)
                                    .show();
                        }
                    });



                    // TKcodice shows the column 1 value; the download handlers read this text back
                    // as codice.
                    TKcodice.setText(TKlogo);



                    // Countdown to expiry: column 14 is parsed as yyyy-MM-dd, which means local
                    // midnight. The remaining time is split into whole days, hours mod 24 and
                    // minutes mod 60, with hours and minutes padded to two digits. With 2 days, 5
                    // hours and 7 minutes left, this gives "2 Giorni 05h e 07m".
                    Calendar today = Calendar.getInstance();

                    String finalGiorni=null;
                    Log.d("APPLICAZIONEX","ok X1");
                    String myFormat = "yyyy-MM-dd";
                    SimpleDateFormat sdf2 = new SimpleDateFormat(myFormat);
                    try {
                        // Past dates give negative parts, e.g. 3 h 5 min ago yields "0 Giorni -3h
                        // e -5m", since the padding only checks length. An unparseable date leaves
                        // finalGiorni null and the label empty.
                        Long millis = sdf2.parse(TKScad).getTime() - today.getTimeInMillis();
                        long second = TimeUnit.MILLISECONDS.toSeconds(millis);
                        long minutes = (second / 60) % 60;
                        long ore = (second / 3600) % 24;
                        long giorni = second / (60 * 60 * 24);

                        String h=String.valueOf(ore);
                        String m=String.valueOf(minutes);
                        if(h.length()<2)
                            h="0"+h;
                        if(m.length()<2)
                            m="0"+m;

                        finalGiorni=String.valueOf(giorni) + " Giorni " +h + "h e " + m+"m";

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    TKscadenza.setText(finalGiorni);
                     // The gallery adapter receives the URL list built above, and the indicator
                     // follows the pager's pages.
                     adapter=new CustomSwipeAdapterGallery(this,foto);
                    vp.setAdapter(adapter);

                    CirclePageIndicator circleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
                    circleIndicator.setViewPager(vp);

                }while (cursorticket.moveToNext());

            }
            Log.d("APPLICAZIONEX","ok X2");
            // The cursor is released and closed, and the database closed, once the loop ends;
            // nothing later in onCreate reads them.
            stopManagingCursor(cursorticket);
            cursorticket.close();
            db.close();

        // More than three tickets without an outcome show RememberGiveFeedback; otherwise
        // RateItDialogFragment gets its chance to appear.
        Log.d("NUOVA tne", Setup.getSetup().getTicketNoEsito().toString());
           if(Setup.getSetup().getTicketNoEsito()>3)
               RememberGiveFeedback.show(this,getFragmentManager());
           else
               RateItDialogFragment.show(this,getFragmentManager());


        ListView listaRicev = (ListView) findViewById(R.id.ListViewFeedback);
        ListView listaRicev2 = (ListView) findViewById(R.id.ListViewCorrelati);

        ScrollView sv= (ScrollView) findViewById(R.id.scroller1);
        RelativeLayout mStartActivityLayout = (RelativeLayout) findViewById(R.id.startview);

        //resetta scroller a inizio pagina
        listaRicev.setFocusable(false);
        // Lists inside a ScrollView can take focus and scroll the page to themselves. Making them
        // unfocusable and focusing the top layout keeps the page at its start.
        listaRicev2.setFocusable(false);
        mStartActivityLayout.requestFocus();
        Log.d("APPLICAZIONEX","ok X3");

    }

    //  MAPPA CON LE SEDI DEL CONVENZIONATO ---------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once the map is ready. The merchant's locations are fetched, and each one gets a
        // marker and a tappable address line under the map; the camera is then fitted to them. The
        // query uses idConvenzionato as set by onCreate.
        mMap = googleMap;

        Log.d("APPLICAZIONEX","ok X4");
        //scaricare la lista delle sedi del convenzionato

        new AsyncTask<Integer, Void, LinkedList<Sedi>>() {
            Dialog pd;
            JSONArray sedi = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                Log.d("APPLICAZIONEX","ok X5");

            }

            @Override
            protected LinkedList<Sedi> doInBackground(Integer... integers) {
                LinkedList<Sedi> lista = new LinkedList<>();

                // Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();

                String serverAddress, apiEndpoint;
                serverAddress = Setup.getSetup().getServerAddress();
                apiEndpoint = Setup.getSetup().getApiEndPoint();

                Log.d("COLONNA_URL", "https://" + serverAddress + apiEndpoint + "?CMD=SEDI&idc=" + integers[0]);
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall("https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=SEDI&idc=" + integers[0], 1);
                if (jsonStr != null) {
                    try {

                        Integer id;
                        String indirizzo, lat, lon, telefono;
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        sedi = jsonObj.getJSONArray("SEDI");


                        for (int i = 0; i < sedi.length(); i++) {
                            JSONObject c = sedi.getJSONObject(i);

                            id = c.getInt("id");
                            indirizzo = c.getString("indirizzo");
                            lat = c.getString("lat");
                            lon = c.getString("lon");
                            telefono = c.getString("telefono");
                            lista.add(new Sedi(id, idConvenzionato,indirizzo,telefono,lat,lon));

                        }
                    } catch (final JSONException e) {

                        e.printStackTrace();
                    }
                }

                return lista;
            }

            @Override
            protected void onPostExecute(final LinkedList<Sedi> lista) {

                Log.d("APPLICAZIONEX","ok X6");
                // Collects positions only when there are several locations; a single location
                // moves the camera directly instead.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for(int i=0;i<lista.size();i++){
                    //recupero lat e lon dell'indirizzo
                        try {
                            // Coordinates arrive as strings; one that does not parse as a double
                            // skips that location's marker and address line through the catch
                            // below, and the loop goes on.
                            final Double lat = Double.parseDouble(lista.get(i).getLat());
                            final Double lon = Double.parseDouble(lista.get(i).getLon());
                            Log.d("testamappa",String.valueOf(lat));
                            mMap.addMarker(new MarkerOptions().position(new  LatLng(lat,lon)).title(lista.get(i).getIndirizzo())).showInfoWindow();
                            //con una sola sede centro la mappa su di essa, altrimenti la includo nei limiti
                            if(lista.size()==1)
                            {
                                // A single location is centered at zoom level 12.
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(lat,  lon))      // Sets the center of the map to location user
                                        .zoom(12)                   // Sets the zoom
                                        .build();                   // Creates a CameraPosition from the builder
                                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }else{
                                builder.include(new MarkerOptions().position(new  LatLng(lat,lon)).getPosition());
                            }
                            //scrivo l'indirizzo della sede sotto la mappa
                            LinearLayout sezIndirizzi = (LinearLayout) findViewById(R.id.sezIndirizzi);
                            // Each address is added to sezIndirizzi as a gray 11sp line with 32 px
                            // side margins and 16 px vertical margins. Tapping it asks for
                            // confirmation and then opens a maps directions URL with that
                            // location's latitude and longitude as the destination. lat, lon and
                            // indirizz are final so the listener can capture them.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(32,16,32,16);

                            final String indirizz=lista.get(i).getIndirizzo();
                            TextView addressbox=new TextView(OffertaDettaglio.this);
                            addressbox.setText(lista.get(i).getIndirizzo());
                            addressbox.setTextSize(11);
                            addressbox.setTextColor(Color.parseColor("#b2b2b2"));
                            addressbox.setLayoutParams(lp);
                            Log.d("APPLICAZIONEX","ok X7");
                            addressbox.setOnClickListener(new View.OnClickListener()
                            {

                                public void onClick(final View pView) {

                                    DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(which==DialogInterface.BUTTON_POSITIVE){

                                                Snackbar snackbar = Snackbar.make(pView, "Avvio navigazione GPS ...", Snackbar.LENGTH_LONG);
                                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                                params.setMargins(0, 0, 0, 16);
                                                snackbar.getView().setLayoutParams(params);
                                                snackbar.show();

                                                Uri gmmIntentUri = Uri.parse("https://maps.google.com/maps?&daddr="+String.valueOf(lat)+","+String.valueOf(lon));
                                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                                startActivity(mapIntent);
                                            }
                                        }
                                    };

                                    AlertDialog.Builder myDialogBox = new AlertDialog.Builder(OffertaDettaglio.this);
                                    myDialogBox.setTitle("DrataLio");

                                    myDialogBox.setMessage("Vuoi andare a "+indirizz+"?")
                                            .setPositiveButton("Si", o)
                                            .setNegativeButton("No", o)
                                            .show();
                                }
                            });
                            sezIndirizzi.addView(addressbox);

                        Log.d("APPLICAZIONEX","ok X8");
                        }
                     catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Fits the camera to all collected locations with 150 px padding. With zero or one
                // location the builder holds no points, so build throws IllegalStateException; it
                // is caught, and a single location keeps its zoom 12 view.
                try {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
                    mMap.moveCamera(cameraUpdate);
                    mMap.animateCamera(cameraUpdate);
                    Log.d("APPLICAZIONEX","ok X9");
                }catch (IllegalStateException ie){
                    ie.printStackTrace();
                }
            }

        }.execute(idConvenzionato);


    }

    // -------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------
    public String getLatFromAddress(String postalcode_loc) {
        // Geocodes the text, asking for up to five results, and returns the first result's
        // latitude as a string. A null list returns null, and an empty list or a geocoder failure
        // is caught and also gives null.
        Geocoder gc = new Geocoder(this);
        List<Address> list = null;
        String searchpost = postalcode_loc;
        String lat = null;

        try {
            list = gc.getFromLocationName(searchpost, 5);
            if (list == null) return null;

            Address add = list.get(0);

            double dips = add.getLatitude();
            double lng = add.getLongitude();
            lat=String.valueOf(add.getLatitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lat;
    }


    public String getLonFromAddress(String postalcode_loc) {
        // Same lookup as getLatFromAddress, but returns the longitude; each call geocodes again.
        Geocoder gc = new Geocoder(this);
        List<Address> list = null;
        String searchpost = postalcode_loc;
        String lon = null;
        try {
            list = gc.getFromLocationName(searchpost, 5);
            if (list == null) return null;

            Address add = list.get(0);

            double dips = add.getLatitude();
            double lng = add.getLongitude();
            lon=String.valueOf(add.getLongitude());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lon;
    }

    // -------------------------------------------------------------------------------------------------------------------------
     private Intent shareIntent() {
        // Builds a short link for this offer from SingleTicket data. Once the link exists, it
        // offers the text through a chooser limited to apps that accept plain text. The returned
        // intent is only the template used to find those apps.
        final SingleTicket ticket = new SingleTicket(uuid,OffertaDettaglio.this);
         // Fallback URL for desktop and canonical use: the server's ticket.php page with idTicket
         // and, as idOfferta, the uuid.
         String url="https://"+Setup.getSetup().getServerAddress()+"/ticket.php?"+
                 "idTicket="+ticket.getIdTicket()+
                 "&idOfferta="+ticket.getUuid();


         BranchUniversalObject buo = new  BranchUniversalObject()
                 .setCanonicalIdentifier("content/12345")
                 .setTitle(ticket.getTitolo())
                 .setContentDescription(ticket.getDescrizione())
                 .setContentImageUrl(photo_share)
                 .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                 .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                 .setContentMetadata(new ContentMetadata().addCustomMetadata("uuid", ticket.getUuid())
                         .addCustomMetadata("idTicket",ticket.getIdTicket())
                         .addCustomMetadata("idOfferta",ticket.getUuid()));

         // custom_random carries the current time in milliseconds, so the link properties differ
         // on every share.
         LinkProperties linkProperties = new LinkProperties()
                 .setChannel("android")
                 .setCampaign("sharing")
                 .setStage("ticket")
                 .addControlParameter("$desktop_url", url)
                 .addControlParameter("$canonical_url", url)
                 .addControlParameter("idTicket", ticket.getIdTicket())
                 .addControlParameter("idOfferta", ticket.getUuid())
                 .addControlParameter("custom", "data")
                 .addControlParameter("custom_random", Long.toString(Calendar.getInstance().getTimeInMillis()));


        final List<Intent> targetedShareIntents = new ArrayList<Intent>();

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // The link is generated asynchronously; if an error comes back, nothing is shown and the
        // tap has no visible effect.
        buo.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    Log.i("BRANCH SDK", "got my Branch link to share: " + url);

                    // un intent di condivisione per ogni app che gestisce testo
                    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
                    // One ACTION_SEND intent per app that handles text, each bound to its package
                    // and carrying the title, the second title and the short link on separate
                    // lines.
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        targetedShareIntent.setType("text/plain");

                        String messaggio="";

                        messaggio="Con DrataLio: " +"\n"+ ticket.getTitolo() + "\n"+ ticket.getSecondoTitolo() + "\n"+ url;


                        File file = new File(Uri.parse(String.valueOf(Setup.getSetup().getPath()+"/"+ticket.getCodice()+".JPG")).toString());

                        targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Stacca la felicità");
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, messaggio);
                        targetedShareIntent.putExtra("return-data",true);
                        targetedShareIntent.setPackage(packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                    // The first targeted intent becomes the chooser's base and the others go into
                    // EXTRA_INITIAL_INTENTS, so every app found appears once. The result comes
                    // back with REQUEST_SHARE_RESULT.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Condividi questa offerta");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                    startActivityForResult(chooserIntent,REQUEST_SHARE_RESULT);
                }
            }
        });


        return shareIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


// -------------------------------------------------------------------------------------------------------------------------

    public static void getTotalHeightofListView(ListView listView) {
            // Sets a ListView's height so that all its rows fit inside a scroll container. The
            // height is 200 px of headroom, plus each row's height measured UNSPECIFIED, plus one
            // divider between each pair of rows. Three rows of 150 px with 2 px dividers give 200
            // + 450 + 4 = 654 px. Callers use it only for non-empty lists.
            ListAdapter mAdapter = listView.getAdapter();

            int totalHeight = 200;

            for (int i = 0; i < mAdapter.getCount(); i++) {
                View mView = mAdapter.getView(i, null, listView);

                mView.measure(
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));

                totalHeight += mView.getMeasuredHeight();
                Log.w("HEIGHT" + i, String.valueOf(totalHeight));
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight
                    + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();

    }
// -------------------------------------------------------------------------------------------------------------------------
    private class GetFeedback extends AsyncTask<View, Void, LinkedList> {

        /**
         * Set in doInBackground from the view passed to execute; the caller's onPostExecute uses
         * it to find the list views.
         */
        View vista = null;
        /**
         * Result of the last run; the caller's onPostExecute overrides this one and assigns it
         * itself.
         */
        LinkedList lista;

        public GetFeedback() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected LinkedList doInBackground(View... params) {
            ServiceHandler sh = new ServiceHandler();
            // Feedback for the current offer, keyed by idTicket as set in onCreate.
            String tempUrlFeedback = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=FEEDBACK&idTicket="+idTicket;

            Log.d("TK_LOG",tempUrlFeedback);

            String jsonStr = sh.makeServiceCall(tempUrlFeedback, 1);
            LinkedList lista2 = new LinkedList();
            vista = params[0];

            if(jsonStr!=null) {
                try {

                    Integer idFeedback;
                    String dataInserimento,idImg,nominativo,voto,commento;
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The parsed array also goes into the static feedback field. A missing key in
                    // any entry throws and stops parsing, keeping the feedback read so far.
                    feedback = jsonObj.getJSONArray("FEEDBACK");


                    for (int i = 0; i < feedback.length(); i++) {
                        JSONObject c = feedback.getJSONObject(i);

                        idFeedback= c.getInt("idFeedback");
                        dataInserimento = c.getString("dataInserimento");
                        idImg = c.getString("idImg");
                        // The literal text "null" means no picture and is kept as it is; any other
                        // value is turned into a social profile picture URL for that id.
                        if(!c.getString("idImg").equals("null")){
                            idImg="https://graph.facebook.com/"+  c.getString("idImg") + "/picture";
                        }
                        nominativo = c.getString("nominativo");
                        voto = c.getString("voto");
                        commento = c.getString("commento");

                        lista2.add(new Feedback(idFeedback,dataInserimento,idImg,nominativo,voto,commento));
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // A null reply logs an error and returns an empty list, which the caller treats as
                // having no feedback.
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            return lista2;
        }

        @Override
        protected void onPostExecute(LinkedList lista) {
            super.onPostExecute(lista);
            this.lista=lista;
        }
    }






// -------------------------------------------------------------------------------------------------------------------------
private class GetTicketsFromDb extends AsyncTask<View, Void, LinkedList> {

    /**
     * Related offers read from the local database for the same merchant.
     */
    LinkedList lista;
    View vista = null;

    public GetTicketsFromDb() {
        this.lista = lista;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected LinkedList doInBackground(View... params) {

        LinkedList lista = new LinkedList();
        // Same vista handoff as in GetFeedback: the caller's onPostExecute finds its views through
        // it.
        vista = params[0];

        // Uses the Setup application as the context and queries related offers by idConvenzionato
        // together with the current uuid.
        MyDatabase db = MyDatabase.getInstance(Setup.getSetup());
        db.open();

        try {
            Setup application = (Setup) getApplication();

            Cursor cursortickets = db.fetchTicketCorrelati(idConvenzionato,uuid);
            startManagingCursor(cursortickets);
            Integer m=0;

            if (cursortickets != null) {
                if (cursortickets.moveToFirst()) {
                    do {
                        m++;
                        Log.w("NOFF", m.toString());
                        // Columns are mapped by position into a Ticket; the distance is always 0.0
                        // because no location is involved here.
                        Integer id = cursortickets.getInt(0);
                        String codice = cursortickets.getString(1);
                        String path = cursortickets.getString(36);
                        String nome = cursortickets.getString(2);
                        String categoria = cursortickets.getString(3);
                        String categoriainiziale = cursortickets.getString(4);

                        String descrizione = cursortickets.getString(21);
                        String indirizzo = cursortickets.getString(9);
                        String telefono = cursortickets.getString(10);
                        Integer nscaricati = cursortickets.getInt(5);
                        Integer valutazione = cursortickets.getInt(6);
                        Double distanza=0.0;
                        String SCAD = cursortickets.getString(14);
                        String citta = cursortickets.getString(22);
                        String pmen= cursortickets.getString(32);
                        String uuid= cursortickets.getString(33);
                        String dv= cursortickets.getString(34);
                        String dd= cursortickets.getString(35);

                        Integer pren=cursortickets.getInt(38);
                        String tags=cursortickets.getString(39);
                        String cod_sede=cursortickets.getString(41);
                        String logo=cursortickets.getString(42);

                        lista.add(new Ticket(id, uuid, categoriainiziale, descrizione, codice, nome, categoria, path, nscaricati, valutazione, indirizzo, telefono, distanza, SCAD, citta,pmen,dv,dd,pren,tags, cod_sede,logo));

                    } while (cursortickets.moveToNext());

                }

            }

            stopManagingCursor(cursortickets);
            cursortickets.close();
        }catch(NullPointerException e){

            // A NullPointerException, such as a null cursor reaching close, is caught, so the list
            // built so far is still returned.
            e.printStackTrace();
        }

        return lista;
    }

    @Override
    protected void onPostExecute(LinkedList lista) {
        super.onPostExecute(lista);
        this.lista=lista;

    }
}



    /**
     * Sends urlDownload and, on success, refreshes the stored tickets and leaves for either the
     * ticket list or the booking screen.
     */
    private class GetDownloadTickets extends AsyncTask<Void, Void, Void> {

        LinkedList lista;
        View vista = null;
        /**
         * risultato becomes true only when an entry reports "TICKET SCARICATO"; cod_pren keeps
         * that entry's booking code.
         */
        Boolean risultato=false;
        String cod_pren="";

        public GetDownloadTickets() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(urlDownload, 1);
            LinkedList lista2 = new LinkedList();

            if(jsonStr!=null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Every entry overwrites messaggio, so the message shown on failure is the
                    // last entry's.
                    MyTicket = jsonObj.getJSONArray("SCARICA_TICKET");


                    for (int i = 0; i < MyTicket.length(); i++) {
                        JSONObject c = MyTicket.getJSONObject(i);

                        messaggio= c.getString("messaggio");

                        // Success requires that exact text; it also updates the user's credits in
                        // Setup from the reply.
                        if (messaggio.contentEquals("TICKET SCARICATO")) {
                            String profilo_crediti = c.getString("crediti");
                            Setup.getSetup().setTkProfileCrediti(profilo_crediti);
                            risultato=true;
                            cod_pren = c.getString("cod_pren");

                        }

                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            // On success, GetMyTicket refreshes the stored tickets for offline use. Offers with
            // prenotazione other than 1 go to MyTicketActivity, while booking offers go to
            // DownloadSlide2 with the saved phone. Both get uuid, cod_pren and categoria, and
            // CLEAR_TOP plus finish remove this screen.
            if(risultato==true) {

                //AGGIORNO I Ticket per averli in OFFLINE
                new GetMyTicket(OffertaDettaglio.this).execute();

                Intent inten;

                //nel caso di ticket a prenotazione richiesta apre una schermata per la prenotazione
                if(!prenotazione.toString().contentEquals("1")){
                    inten = new Intent(OffertaDettaglio.this, MyTicketActivity.class);
                }else {
                    inten = new Intent(OffertaDettaglio.this, DownloadSlide2.class);
                    inten.putExtra("telefono", Setup.getSetup().getTelefono_x_prenotazione());
                }

                inten.putExtra("uuid", uuid);
                inten.putExtra("cod_pren",cod_pren);
                inten.putExtra("categoria",categoria);
                inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(inten);
                finish();                  //chiudi l'activity corrente

            }else{
                // Failure shows the server message followed by the flag, so a message "X" appears
                // as "X false"; when no reply was parsed, the text is whatever messaggio already
                // held.
                Snackbar snackbar2 = Snackbar.make(getWindow().getDecorView(), messaggio+" "+risultato, Snackbar.LENGTH_LONG);
                FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) snackbar2.getView().getLayoutParams();
                params2.setMargins(0,0,0,16);
                snackbar2.getView().setLayoutParams(params2);
                snackbar2.show();
            }
        }
    }
}
