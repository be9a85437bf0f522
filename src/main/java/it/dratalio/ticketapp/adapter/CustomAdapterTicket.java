/*
 * Binds ticket rows for a list: each call to getView fills a recycled or new row from one Ticket,
 * then starts two kinds of background work. One kind is an image load per row that first tries the
 * small-image store and then the server's resize endpoint; its result is applied only if the row
 * still shows the same position. The other is a favourite toggle that builds the query in the
 * static url_det_pref, lets addPreferito capture it when constructed, sends it, and updates the
 * local database, the Ticket and the heart icon from the returned res value. The static fields are
 * shared by every adapter instance.
 */
package it.dratalio.ticketapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.gruppo3_TK_profilo.MyLoginActivity;
import it.dratalio.ticketapp.oggetti.Ticket;
import it.dratalio.ticketapp.utility.RoundedImageView2;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Custom adapter ticket.
 */
public class CustomAdapterTicket extends ArrayAdapter<Ticket> {

    /**
     * The constant url_add_pref.
     */
    public static String url_add_pref = "http://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint()+ "?CMD=ADD_PREFERITO";
    /**
     * The constant url_det_pref.
     */
    public static String url_det_pref = "";
    /**
     * Where the small offer images are; the tests point it at the ticket server stand-in.
     */
    public static String url_img_small = "https://s3.eu-west-2.amazonaws.com/res-ticket-1/img_offerte/small/";
    /*JSON*/
    static JSONArray myPreferiti = null;
    /**
     * Folder taken from Setup when the adapter is created; persistImage takes its own folder
     * argument and does not read this field.
     */
    File path = Setup.getSetup().getPath();
    /**
     * Formatted distance of the row bound most recently; getViewOptimize rewrites it on every call
     * and then reuses it for both the place label and the km label.
     */
    private String km;


    /**
     * The Loc.
     */
    private Location loc = new Location(LocationManager.NETWORK_PROVIDER);
    /**
     * The Loc 2.
     */
    private Location loc2 = new Location(LocationManager.NETWORK_PROVIDER);


    /**
     * Holds a row's child views so a recycled row is rebound without repeated findViewById calls.
     * The position field records which adapter position the row was last bound to, and the image
     * task checks it before showing a bitmap.
     */
    private class ViewHolder {
        public RelativeLayout row;
        public TextView TK_id, TK_uuid, TK_codice, TK_titolo, TK_titoloSup, TK_voto_pos;
        public Space sp1;
        /**
         * The Tk image.
         */
        public ImageView TK_image, pinMappa;
        /**
         * The Progress.
         */
        public ProgressBar progress;
        /**
         * The Img preferito.
         */
        public ImageView img_preferito;
        /**
         * The Tk voto.
         */
        public RatingBar TK_voto;
        /**
         * The Tk scaricati.
         */
        public TextView TK_scaricati;
        /**
         * The Tk km.
         */
        public TextView TK_km;
        /**
         * The Tk distanza.
         */
        public TextView TK_distanza;
        /**
         * The Tk data scadenza.
         */
        public TextView TK_dataScadenza, TK_luogo;
        /**
         * The Tk inevidenza.
         */
        public RelativeLayout TK_EVIDENZA;
        /**
         * The Tk foto.
         */
        public TextView TK_foto, TK_landing;
        /**
         * The Position.
         */
        public int position;
    }


    /**
     * Instantiates a new Custom adapter ticket.
     *
     * @param context            the context
     * @param textViewResourceId the text view resource id
     */
    public CustomAdapterTicket(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    /**
     * Instantiates a new Custom adapter ticket.
     *
     * @param context            the context
     * @param textViewResourceId the text view resource id
     * @param objects            the objects
     */
    public CustomAdapterTicket(Context context, int textViewResourceId, List<Ticket> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Gets view.
     *
     * @param position    the position
     * @param convertView the convert view
     * @param parent      the parent
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // All binding happens in getViewOptimize, so changes to row content belong there.
        return getViewOptimize(position, convertView, parent);
    }

    /**
     * Gets view optimize.
     *
     * @param position    the position
     * @param view        the view
     * @param parent      the parent
     * @return the view optimize
     */
    public View getViewOptimize(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // A null view means the list has no row to recycle, so the layout is inflated and its
        // children are looked up once and cached in a new holder.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.row_ticket_new, null);

            holder = new ViewHolder();
            holder.row = (RelativeLayout) view.findViewById(R.id.pager1);
            holder.sp1 = (Space) view.findViewById(R.id.space1);
            holder.TK_id = (TextView) view.findViewById(R.id.TK_id);
            holder.TK_uuid = (TextView) view.findViewById(R.id.TK_uuid);
            holder.TK_codice = (TextView) view.findViewById(R.id.TK_codice);
            holder.TK_titolo = (TextView) view.findViewById(R.id.TK_titolo);
            holder.TK_titoloSup = (TextView) view.findViewById(R.id.TK_titoloSup);
            holder.TK_image = (RoundedImageView2) view.findViewById(R.id.TK_image);
            holder.TK_voto = (RatingBar) view.findViewById(R.id.TK_voto);
            holder.TK_scaricati = (TextView) view.findViewById(R.id.TK_scaricati);
            holder.TK_km = (TextView) view.findViewById(R.id.TK_km);
            holder.TK_distanza = (TextView) view.findViewById(R.id.TK_distanza);
            holder.progress = (ProgressBar) view.findViewById(R.id.progress_spinner);
            holder.TK_dataScadenza = (TextView) view.findViewById(R.id.txtDataScadenza);
            holder.TK_luogo = (TextView) view.findViewById(R.id.TK_luogo);
            holder.TK_voto_pos = (TextView) view.findViewById(R.id.TK_voto_pos);
            holder.TK_EVIDENZA = (RelativeLayout) view.findViewById(R.id.inevidenza);
            holder.img_preferito = (ImageView) view.findViewById(R.id.img_preferito);
            holder.TK_foto = (TextView) view.findViewById(R.id.TK_foto);
            holder.TK_landing = (TextView) view.findViewById(R.id.TK_landing);
            holder.pinMappa = (ImageView) view.findViewById(R.id.img_pos);

            // Storing the holder as the tag lets the else branch recover it when this view comes
            // back as a recycled row.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ViewHolder finalViewHolder = holder;
        // The ticket is captured as final because the click listener and the database callback
        // both update this same object later.
        final Ticket ticket = getItem(position);

        //populate row widgets
        finalViewHolder.TK_id.setText(ticket.getId().toString());
        finalViewHolder.TK_uuid.setText(ticket.getUuid().toString());
        finalViewHolder.TK_codice.setText(ticket.getCodice());
        finalViewHolder.TK_titolo.setText(Html.fromHtml(ticket.getTitolo()));
        finalViewHolder.TK_landing.setText(Html.fromHtml(ticket.getLink_landing()));


        // Titles longer than 25 characters keep their first 22 characters plus three dots, so the
        // text is at most 25 characters. Concatenating with a string turns the Html result into
        // plain text.
        if (ticket.getTitoloSup().length() > 25) {
            String s = Html.fromHtml(ticket.getTitoloSup().substring(0, 22)) + "...";
            finalViewHolder.TK_titoloSup.setText(s);
        } else
            finalViewHolder.TK_titoloSup.setText(Html.fromHtml(ticket.getTitoloSup()));


        finalViewHolder.TK_scaricati.setText(ticket.getScaricati().toString());
        finalViewHolder.TK_dataScadenza.setText(ticket.getDataInserimento());

        km = "0";
        // The format gives one decimal place, and a locale that writes a comma is normalised to a
        // dot. For example, a distance of 3.46 becomes "3.5" and 0.04 becomes "0.0".
        km = String.valueOf(new DecimalFormat("#0.0").format(ticket.getDistanza())).replace(",", ".");

        // City names over 20 characters are cut to their first 12 characters. A 21-character city
        // shows 12 characters, then "...", then the distance in brackets.
        if (ticket.getCitta().length() > 20)
            finalViewHolder.TK_luogo.setText(ticket.getCitta().substring(0, 12) + "...  (" + km + " km)");
        else
            finalViewHolder.TK_luogo.setText(ticket.getCitta() + " (" + km + " km)");

        // Visibility is set back to visible first because a recycled row may still be hidden from
        // an earlier ticket with no city.
        finalViewHolder.pinMappa.setVisibility(View.VISIBLE);
        if (ticket.getCitta().contentEquals(""))
            finalViewHolder.pinMappa.setVisibility(View.INVISIBLE);

        finalViewHolder.TK_foto.setText(ticket.getFoto());
        finalViewHolder.TK_voto_pos.setText(ticket.getMediaVoti().toString());
        // An average that prints as "0" is shown as ND rather than as a zero score.
        if("0".equals(ticket.getMediaVoti().toString()))
            finalViewHolder.TK_voto_pos.setText("ND");

        final View finalConvertView = view;
        // A new listener is set on every bind and replaces the old one. It therefore always acts
        // on the ticket now shown in this row.
        finalViewHolder.img_preferito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a login status of "1" sends the request; any other value shows the login
                // prompt instead.
                if (Setup.getSetup().getTkStatusLogin() == "1") {
                    // This static string must be set before addPreferito is constructed, because
                    // the task copies url_add_pref plus url_det_pref into its own field when it is
                    // created.
                    url_det_pref = "&idticket=" + finalViewHolder.TK_id.getText().toString() + "&uuid=" + finalViewHolder.TK_uuid.getText().toString() + "&idutente=" + Setup.getSetup().getTkID();
                    // The anonymous subclass adds UI work to the task's result handler. The super
                    // call only logs, and the rest runs on the main thread after doInBackground
                    // has stored the server's res value.
                    new addPreferito() {
                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            MyDatabase db = MyDatabase.getInstance(Setup.getSetup().getApplicationContext());
                            db.open();
                            // A "1" from the server means the ticket is now a favourite. A "0"
                            // means it was removed. Any other value, including the empty default
                            // when the request fails, changes nothing but opens and closes the
                            // database.
                            if (messaggio.equals("1")) {
                                Snackbar snackbar = Snackbar
                                        .make(finalConvertView, "Aggiunto ai preferiti", Snackbar.LENGTH_LONG);
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                snackbar.getView().setLayoutParams(params);

                                snackbar.show();

                                // The local database row is found by the uuid text in the row. The
                                // Ticket is updated too, so a later rebind of this row shows the
                                // same heart.
                                db.updatePreferito(finalViewHolder.TK_uuid.getText().toString(), "1");
                                ticket.setPreferito("1");
                                finalViewHolder.img_preferito.setImageResource(R.drawable.cuore_pieno);
                            } else if (messaggio.equals("0")) {
                                Snackbar snackbar = Snackbar
                                        .make(finalConvertView, "Rimosso dai preferiti", Snackbar.LENGTH_LONG);

                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                snackbar.getView().setLayoutParams(params);

                                snackbar.show();
                                db.updatePreferito(finalViewHolder.TK_uuid.getText().toString(), "0");
                                ticket.setPreferito("0");
                                try {

                                    // The screen title is looked up from the row's root view. When
                                    // the list is the favourites screen, the removed ticket is
                                    // also taken out of the adapter, and a missing title view ends
                                    // up in the catch.
                                    TextView titolo_sup = (TextView) finalConvertView.getRootView().findViewById(R.id.txtTitolo);
                                    if (titolo_sup.getText().toString() == "Preferiti") {
                                        remove(ticket);
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                finalViewHolder.img_preferito.setImageResource(R.drawable.cuore_vuoto);
                            }
                            db.close();
                        }
                    }.execute();
                }
                else {
                    // Not logged in: the snackbar's action opens the login screen with the
                    // new-task flag set, and it is started through Setup.
                    Snackbar snackbar = Snackbar
                            .make(finalConvertView, "Devi prima effettuare il login.", Snackbar.LENGTH_LONG)
                            .setAction("VAI AL LOGIN", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getContext(), MyLoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Setup.getSetup().startActivity(intent);
                                }
                            });
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    snackbar.getView().setLayoutParams(params);
                    snackbar.show();
                }
            }
        });
        // Both branches set the icon, because a recycled row may still show the heart of the
        // previous ticket.
        if (ticket.getPreferito().toString().contentEquals("1")) {
            finalViewHolder.img_preferito.setImageResource(R.drawable.cuore_pieno);
        } else {
            finalViewHolder.img_preferito.setImageResource(R.drawable.cuore_vuoto);
        }

        finalViewHolder.TK_EVIDENZA.setVisibility(View.INVISIBLE);

        finalViewHolder.position = position;

        //aggiungo la distanza
        finalViewHolder.TK_km.setText(km + " Km");
        finalViewHolder.TK_distanza.setText("");

        //voto
        finalViewHolder.TK_voto.setRating(ticket.getMediaVoti().intValue());
        //disabilitazione della votazione
        finalViewHolder.TK_voto.setIsIndicator(true);

        //asyncronous requesting images - start
        finalViewHolder.TK_image.setVisibility(View.INVISIBLE);
        // The spinner stays in place of the image until the task below delivers a bitmap for this
        // same position.
        finalViewHolder.progress.setVisibility(View.VISIBLE);

        // The holder goes to a thread-pool executor so rows load in parallel. The task reads the
        // photo and uuid text from the holder's views, which were filled above before the task was
        // started.
        new AsyncTask<ViewHolder, Void, Bitmap>() {
            private ViewHolder v;
            public String codeimage = "";

            @Override
            protected Bitmap doInBackground(ViewHolder... params) {
                v = params[0];

                String urlImageTicket = "";
                // The stored photo value may be a full address on either of two known hosts. Those
                // prefixes are removed so that only the file part is added to url_img_small.
                urlImageTicket = url_img_small + v.TK_foto.getText().toString().replace("http://www.offers.example/TICKET_NEW/GALLERY/","").replace("http://www.offers.example/img_upload/offerte/","");
                Log.w("immagine",urlImageTicket);
                codeimage = v.TK_uuid.getText() + ".jpg";

                Bitmap b = null;

                // try-with-resources closes the stream even when decoding fails. decodeStream
                // returns null for data it cannot read.
                try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(urlImageTicket))) {
                    b = BitmapFactory.decodeStream(in);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    // fall back to the resized image served by the app server
                    urlImageTicket = "http://" + Setup.getSetup().getServerAddress() + "/APP/img_resize_new.php?i=" + v.TK_foto.getText() + "&r=200";
                    Log.w("immagine_found",urlImageTicket);
                    try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(urlImageTicket))) {
                        b = BitmapFactory.decodeStream(in);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null when both requests fail or the URL is malformed; onPostExecute then sets a
                // null bitmap, which leaves the image empty.
                return b;
            }

            @Override
            protected void onPostExecute(Bitmap img) {
                super.onPostExecute(img);

                // Recycled rows can be rebound before this task ends. A bitmap whose position no
                // longer matches the holder is dropped, so it never appears on another ticket's
                // row.
                if (v.position == position) {
                    v.TK_image.setVisibility(View.VISIBLE);
                    AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
                    alpha.setInterpolator(new DecelerateInterpolator());
                    alpha.setDuration(1000);
                    v.TK_image.setAnimation(alpha);
                    v.progress.setVisibility(View.GONE);

                    v.TK_image.setImageBitmap(img);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalViewHolder);
        return view;
    }

    /**
     * Return hex string.
     *
     * @param array the array
     * @return the string
     * @throws Exception the exception
     */
    static String returnHex(byte[] array) throws Exception {
        // Each byte is masked to 0–255 and 0x100 is added, which forces three hex digits; the
        // first digit is then dropped. For example, byte -1 gives 511, "1ff", then "ff", and byte
        // 10 gives 266, "10a", then "0a".
        String hexString = "";

        for (int i = 0; i < array.length; i++) {
            hexString += Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1);
        }
        return hexString;
    }

    //salva immagine in locale
    private void persistImage(Bitmap bitmap, String name, File path) {
        // Writes the bitmap as a JPEG at quality 100 into a file named name inside path, replacing
        // any existing file. Any exception is caught and ignored, so the caller gets no sign of
        // failure.
        File imageFile = new File(path, name);
        OutputStream fOut;
        try {
            fOut = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * The type Add preferito.
     */
    private class addPreferito extends AsyncTask<Void, Void, Void> {
        /**
         * The Messaggio.
         */
        String messaggio = "";
        /**
         * The Lista.
         */
        LinkedList lista;
        private View vista;
        // Taken when the task is made, right after the click set url_det_pref for its row.
        private final String url = url_add_pref + url_det_pref;

        /**
         * Instantiates a new Add preferito.
         */
        public addPreferito() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Sends a GET to the URL captured when the task was made. It then keeps the res value of
         * the PREFERITI array for onPostExecute, which runs after this returns.
         */
        @Override
        protected Void doInBackground(Void... params) {

                    // Creating service handler class instance
                    ServiceHandler sh = new ServiceHandler();

                    // Making a request to url and getting response (1 = GET)
                    String jsonStr = sh.makeServiceCall(url, 1);
                    Log.d("PREFX", url);

                    MyDatabase db = MyDatabase.getInstance(Setup.getSetup().getApplicationContext());
                    db.open();
            // A null response leaves messaggio empty. Subclass handlers that test for "1" or "0"
            // then do nothing.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    myPreferiti = jsonObj.getJSONArray("PREFERITI");

                    // When the array holds several entries, each one overwrites messaggio, so the
                    // last entry's res decides the result. An empty array leaves messaggio empty.
                    for (int i = 0; i < myPreferiti.length(); i++) {
                        JSONObject c = myPreferiti.getJSONObject(i);

                        messaggio = c.getString("res");
                    }

                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }

            } else

            {
                // Only logged; messaggio keeps its empty value.
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Any value other than "1", including empty, is logged as "0".
            if(messaggio.equals("1"))
                Log.d("PREF","1");
            else
                Log.d("PREF","0");
        }

    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates to ArrayAdapter, which redraws the rows; each redrawn row goes through
        // getViewOptimize again and starts a new image load.
        super.notifyDataSetChanged();
    }
}
