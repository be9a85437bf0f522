/*
 * Lets the user choose a starting city, either through Places autocomplete limited to Italian
 * cities or by continuing with the city shown on the button. Both paths store the city in
 * lowercase in Setup and in the local database together with coordinates. Each then opens
 * videoDemo with the city in the "cityStart" extra and finishes. The autocomplete path takes
 * latitude and longitude from the picked place, while the continue path reuses the coordinates
 * already held in Setup.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;

public class SelezionaCitta extends Activity {

    Setup application = (Setup) getApplication();

    // Request code to use when launching the place autocomplete activity:
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // requestFeature has to run before setContentView.
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#fe602f"));
        }


        setContentView(R.layout.activity_seleziona_citta);

        final Button btCity = (Button) findViewById(R.id.bt_city);
        final Button btContinua = (Button) findViewById(R.id.bt_continua);

        btCity.setBackgroundResource(R.drawable.rounded_txt_filter_price);
        btContinua.setBackgroundResource(R.drawable.roundedbutton);


        // Without a stored city the button keeps its layout text, which the continue check below
        // treats as "nothing chosen".
        if (Setup.getSetup().getTkCitta() != "" && Setup.getSetup().getTkCitta() != null)
            btCity.setText(Setup.getSetup().getTkCitta());

        btCity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    AutocompleteFilter.Builder filterBuilder = new AutocompleteFilter.Builder();
                    // The filter restricts suggestions to cities in the country with code IT.
                    AutocompleteFilter myfilter = filterBuilder.setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).setCountry("IT").build();

                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).setFilter(myfilter).build(SelezionaCitta.this);
                    // The pick comes back through onActivityResult under this request code.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    // Only a toast is shown, and the user can still press continue with the
                    // current button text.
                    Toast.makeText(getApplication(), "Google Play Services non disponibile", Toast.LENGTH_LONG).show();
                }
            }
        });
        btContinua.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // The case-insensitive check treats any text containing "seleziona" as the
                // unchosen placeholder, and only other text is saved.
                if (!btCity.getText().toString().toLowerCase().contains("seleziona")) {
                    aggiornaCitta(btCity.getText().toString());

                } else {
                    Toast toast = Toast.makeText(getApplication(), "Devi scegliere una città", Toast.LENGTH_LONG);
                    toast.show();


                }
            }
        });

    }

    /**
     * A successful pick saves coordinates and city and goes straight to videoDemo without pressing
     * continue. On the autocomplete error result only its status is logged. Any other
     * result, such as a cancel, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for any other request code are ignored.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                Place place = PlaceAutocomplete.getPlace(this, data);
                final Button btCity = (Button) findViewById(R.id.bt_city);
                btCity.setText(place.getName());

                Log.i("ContentValues", "Place: " + place.getName());
                Log.i("ContentValues", "Place: " + place.getLatLng().latitude);
                Log.i("ContentValues", "Place: " + place.getLatLng().longitude);
                Setup.getSetup().setLat(place.getLatLng().latitude);
                Setup.getSetup().setLon(place.getLatLng().longitude);
                // Lowercased so that Setup, the database and the extra all hold the same form, for
                // example "Milano" becomes "milano".
                Setup.getSetup().setTkCitta(btCity.getText().toString().toLowerCase());

                MyDatabase tkn_db = MyDatabase.getInstance(getApplicationContext());
                tkn_db.open();
                tkn_db.updateMyPos(place.getLatLng().latitude, place.getLatLng().longitude);
                tkn_db.updateMyCity(btCity.getText().toString().toLowerCase());
                Log.d("AGGIORNO CITTA 2bis", btCity.getText().toString().toLowerCase());

                // This opens the same screen that aggiornaCitta opens, with the same extras.
                Intent i = new Intent(SelezionaCitta.this, videoDemo.class);
                i.putExtra("cityStart", btCity.getText().toString().toLowerCase());
                i.putExtra("tipo", "xxx");
                this.finish();
                SelezionaCitta.this.startActivity(i);

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {

                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i("ContentValues", status.getStatusMessage());

            }
        }


    }

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves tip in lowercase to Setup and the database. The coordinates stored with it are those
     * already in Setup, whether from an earlier autocomplete pick or loaded before. It then opens
     * videoDemo and finishes, so Back from videoDemo does not return here.
     */
    public void aggiornaCitta(String tip) {

        Setup.getSetup().setTkCitta(tip.toLowerCase());

        MyDatabase tkn_db = MyDatabase.getInstance(getApplicationContext());
        tkn_db.open();
        tkn_db.updateMyPos(Setup.getSetup().getLat(), Setup.getSetup().getLon());
        tkn_db.updateMyCity(tip.toLowerCase());
        Log.w("AGGIORNO CITTA 2", tip.toLowerCase());

        Intent i = new Intent(SelezionaCitta.this, videoDemo.class);
        i.putExtra("cityStart", tip.toLowerCase());
        i.putExtra("tipo", "xxx");
        SelezionaCitta.this.finish();
        SelezionaCitta.this.startActivity(i);


    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
