/*
 * Guides the user through booking a ticket by phone. It shows the booking code and phone number
 * from the intent extras, and loads the merchant name and offer title for the ticket uuid from
 * MyDatabase. callnumber places a call once CALL_PHONE is granted and registers callListener. When
 * that call goes from off-hook to idle, the listener sets the prenota_callStart flag in Setup. The
 * next onStart consumes the flag and shows a dialog to pick a date and time, which can insert a
 * calendar event. Closing the dialog, the calendar result, or the screen's buttons all lead to
 * DownloadSlide3. onDestroy unregisters the listener, and back is disabled.
 */
package it.dratalio.ticketapp.gruppo2_TK_detail;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

import java.util.Calendar;
import java.util.Date;

public class DownloadSlide2 extends Activity {

    String telefono_x_call;
    /**
     * Holds the window context, set in onCreate, which the booking dialog in onStart is built
     * with.
     */
    public Context ctx = null;
    String cod_pren;
    public String uuid;
    /**
     * The request code that links requestPermissions with the matching case in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 123;
    /**
     * Keeps the number to dial while the permission request is pending, because
     * onRequestPermissionsResult receives no number of its own.
     */
    public String numero_chiamare = "";
    /**
     * Filled from the ticket row in onCreate. The merchant name and offer title become the
     * calendar event's title and description.
     */
    public  Integer idConvenzionato;
    public  String convenzionato;
    public  String titoloOfferta;
    // One listener for the calls placed from this screen; onDestroy unregisters it.
    private final EndCallListener2 callListener = new EndCallListener2();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#f7941d"));
        }
        setContentView(R.layout.activity_download_slide2);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            telefono_x_call = extras.getString("telefono");
            cod_pren        = extras.getString("cod_pren");
            uuid            = extras.getString("uuid");
        }

        // the merchant and the offer of the booking, for its calendar entry
        Cursor offerta = MyDatabase.getInstance(this).fetchSingleTicket(uuid);
        // If no row matches the uuid, these fields stay null, and string concatenation then puts
        // "null" into the event title and description.
        if (offerta.moveToFirst()) {
            idConvenzionato = offerta.getInt(offerta.getColumnIndexOrThrow("idConvenzionato"));
            convenzionato   = offerta.getString(offerta.getColumnIndexOrThrow("Nominativo"));
            titoloOfferta   = offerta.getString(offerta.getColumnIndexOrThrow("titolo"));
        }
        offerta.close();

        ctx = this.getWindow().getContext();

        Button btPrenota    = (Button) findViewById(R.id.btPrenota);
        Button btFatto      = (Button) findViewById(R.id.btFatto);
        ImageView btSalta   = (ImageView) findViewById(R.id.btSalta);
        TextView lblSalta   = (TextView) findViewById(R.id.lblSalta);
        // Both skip controls are hidden, so their listeners below only fire if the views are made
        // visible again.
        btSalta.setVisibility(View.GONE);
        lblSalta.setVisibility(View.GONE);
        TextView txtCodicePrenotazione = (TextView) findViewById(R.id.txtCodicePrenotazione);
        TextView txtTelefonoCall = (TextView) findViewById(R.id.telefono_x_call);
        txtCodicePrenotazione.setText(cod_pren);
        txtTelefonoCall.setText(telefono_x_call);

        btSalta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activitySetUp = new Intent(DownloadSlide2.this, DownloadSlide3.class);
                DownloadSlide2.this.startActivity(activitySetUp);
                finish();
            }
        });

        lblSalta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activitySetUp = new Intent(DownloadSlide2.this, DownloadSlide3.class);
                DownloadSlide2.this.startActivity(activitySetUp);
                finish();
            }
        });

        btFatto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the uuid on to DownloadSlide3. Unlike the other buttons, this one does
                // not finish the screen, so it stays underneath.
                Intent activitySetUp = new Intent(DownloadSlide2.this, DownloadSlide3.class);
                activitySetUp.putExtra("uuid",uuid);
                DownloadSlide2.this.startActivity(activitySetUp);
            }
        });

        btPrenota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activitySetUp = new Intent(DownloadSlide2.this, DownloadSlide3.class);
                DownloadSlide2.this.startActivity(activitySetUp);
                finish();
            }
        });

    }

    /**
     * Dials the number directly when CALL_PHONE is already granted. Otherwise it asks for the
     * permission and leaves the call to onRequestPermissionsResult.
     */
    public void callnumber(String numero_da_chiamare) {
        numero_chiamare = numero_da_chiamare;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Once the user has denied the permission before, a Snackbar explains it and re-asks
            // only when "vai" is tapped. Otherwise the system dialog is shown right away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                Log.i("PERMESSI COLONNA", "Displaying call permission rationale to provide additional context.");
                RelativeLayout mRelativeLayout = (RelativeLayout)findViewById(R.id.activity_download_slide1);
                Snackbar.make(mRelativeLayout, "Clicca \"Consenti\" per chiamare", Snackbar.LENGTH_INDEFINITE)
                        .setAction("vai", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(DownloadSlide2.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                // Permission has not been granted yet.
            }
        } else { // ha già concesso i permessi
            // The listener is registered only after the call is started, so it reports the states
            // of this call.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numero_da_chiamare)));
            TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults, from an interrupted request, counts as a denial and shows the
            // Snackbar again.
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Dials the number stored by callnumber, now that the permission has been
                    // granted.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numero_chiamare)));
                    TelephonyManager mTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
                } else {
                    RelativeLayout mRelativeLayout = (RelativeLayout)findViewById(R.id.activity_download_slide1);
                    Snackbar.make(mRelativeLayout, "Clicca \"Consenti\" per chiamare", Snackbar.LENGTH_INDEFINITE)
                            .setAction("vai", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(DownloadSlide2.this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                }
                            })
                            .show();
                }
            }return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final Date dataTempo = new Date();
        final Calendar calendaraCorrente = Calendar.getInstance();
        calendaraCorrente.setTime(dataTempo);
        // The date picker allows dates from now up to one calendar month ahead. For example,
        // starting from 10 March the last date is 10 April, and from 31 January Calendar.add
        // clamps the limit to the last day of February.
        final long dataMin = dataTempo.getTime();
        calendaraCorrente.add(Calendar.MONTH, 1);
        final long dataMax = calendaraCorrente.getTimeInMillis();

        // The flag is set by EndCallListener2 after a call ends, so the dialog appears only when
        // the user returns from a finished call.
        if(Setup.getSetup().getPrenota_callStart()) {
            final Dialog dlgPrenotaLocale = new Dialog(ctx, R.style.hidetitle);
            dlgPrenotaLocale.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgPrenotaLocale.setContentView(R.layout.fragment_prenota_locale);
            final ImageView btChiudi = (ImageView) dlgPrenotaLocale.findViewById(R.id.chiudi);
            final DatePicker dataPren = (DatePicker) dlgPrenotaLocale.findViewById(R.id.simpleDatePicker);
            final TimePicker oraPren = (TimePicker) dlgPrenotaLocale.findViewById(R.id.orario);
            final TextView btSegna = (TextView) dlgPrenotaLocale.findViewById(R.id.txtTesto4);
            final Button btSegnaApp = (Button) dlgPrenotaLocale.findViewById(R.id.btSegnaApp);
            dataPren.setMinDate(dataMin);
            dataPren.setMaxDate(dataMax);
            oraPren.setIs24HourView(true);
            // The dialog cannot be dismissed with back or an outside touch. Only the close icon,
            // the text link, or the calendar flow moves on.
            dlgPrenotaLocale.setCancelable(false);
            // TimePicker.getHour and getMinute need API 23, so below that the time is hidden and
            // only the date is used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                oraPren.setVisibility(View.GONE);
            }

            dlgPrenotaLocale.show();

            // The flag is cleared right after showing the dialog, because onStart runs again when
            // the calendar app returns and would otherwise reopen it.
            Setup.getSetup().setPrenota_callStart(false);

            btChiudi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the close icon and the text link dismiss the dialog and open
                    // DownloadSlide3 without finishing this screen.
                    dlgPrenotaLocale.dismiss();
                    Intent activitySetUp = new Intent(DownloadSlide2.this, DownloadSlide3.class);
                    DownloadSlide2.this.startActivity(activitySetUp);
                }
            });

            btSegna.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlgPrenotaLocale.dismiss();
                    Intent activitySetUp = new Intent(DownloadSlide2.this, DownloadSlide3.class);
                    DownloadSlide2.this.startActivity(activitySetUp);
                }
            });
            btSegnaApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Calendar beginTime = Calendar.getInstance();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // DatePicker months are zero-based like Calendar's, so they pass straight
                        // through. Seconds and milliseconds keep their current values: picking
                        // 14:30 at 09:12:47.350 gives a start of 14:30:47.350.
                        beginTime.set(dataPren.getYear(), dataPren.getMonth(), dataPren.getDayOfMonth(), oraPren.getHour(), oraPren.getMinute());
                    } else {
                        // Without a time, hour and minute stay at the current time of day on the
                        // chosen date.
                        beginTime.set(dataPren.getYear(), dataPren.getMonth(), dataPren.getDayOfMonth());
                    }
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                            .putExtra(CalendarContract.Events.TITLE, "Prenotazione "+ convenzionato)
                            .putExtra(CalendarContract.Events.DESCRIPTION, "Offerta scelta:\n"+ titoloOfferta)
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                    // The calendar app's answer arrives in onActivityResult with request code 0.
                    startActivityForResult(intent, 0);
                }
            });
        }
    }


    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // The request code is not checked. Saving and cancelling both end on DownloadSlide3, and
        // only the log line differs.
        if (RESULT_OK == resultCode) {
            Log.d("RISULTATO", "OKKKK");
        } else
        if (resultCode == RESULT_CANCELED) {
            Log.d("RISULTATO", "ANNULLATO");
        }
        startActivity(new Intent(DownloadSlide2.this, DownloadSlide3.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // calls made after this screen is gone no longer arm the booking dialog
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }


    private class EndCallListener2 extends PhoneStateListener {
        /**
         * Set only once the call has gone off-hook. An IDLE report with no call before it, such as
         * the one for the current state right after registration, therefore does not set the
         * booking flag.
         */
        private boolean active = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The ringing state is only logged.
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                Log.i("EndCallListener", "RINGING, number: " + incomingNumber);
            }
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // the call is in progress
                active = true;
                Log.i("EndCallListener", "OFFHOOK");
            }
            if (TelephonyManager.CALL_STATE_IDLE == state) {
                Log.i("EndCallListener", "IDLE");
                // after a finished call, show the booking dialog on the next start
                if (active) {
                    // Resetting the flag means a later IDLE without a new off-hook call does not
                    // set the booking flag again.
                    active = false;

                  Setup.getSetup().setPrenota_callStart(true);
                }



            }
        }
    }

}
