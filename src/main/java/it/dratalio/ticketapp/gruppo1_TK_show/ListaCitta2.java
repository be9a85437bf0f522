/*
 * Shows the server's list of cities, with each region name shown once, and handles the user's
 * choice of city. onCreate starts GetCityFromWeb, which downloads and parses the "CITY" array in
 * the background and binds the result to the list on the UI thread. Tapping a city saves it to
 * MyDatabase and Setup, downloads that city's tickets through GetTickets, and only after that
 * finishes restarts FirstActivity with the chosen city. Back also returns to FirstActivity, with
 * an empty city.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.dratalio.ticketapp.GetTickets;
import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapter_ListCities;
import it.dratalio.ticketapp.oggetti.Cities;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaCitta2 extends Activity {

    /**
     * Static, so it is built once when the class is first loaded, using the server address Setup
     * has at that moment. Later changes to Setup are not seen here.
     */
    public static String url = "https://" + Setup.getSetup().getServerAddress()
            + Setup.getSetup().getApiEndPoint() + "?CMD=CITY_REGION";

    /**
     * Static and shared by all instances; each fetch replaces it.
     */
    static JSONArray cities = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from Lollipop onward. requestFeature must run before
        // setContentView, or Android throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#fe602f"));
        }

        setContentView(R.layout.activity_lista_citta);
        // Runs after setContentView, because onPostExecute looks up ListViewDemo in this layout.
        new GetCityFromWeb().execute();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back finishes this screen and starts FirstActivity with an empty cityStart and tipo
        // "xxx", instead of returning to the previous screen on the stack.
        Intent i = new Intent(this, FirstActivity.class);
        i.putExtra("cityStart", "");
        i.putExtra("tipo", "xxx");
        ListaCitta2.this.finish();
        startActivity(i);

    }


    /**
     * Fetches the JSON encoded cities
     */
    private class GetCityFromWeb extends AsyncTask<View, Void, LinkedList> {

        LinkedList cityList;
        View vista = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LinkedList doInBackground(View... params) {

            LinkedList cityList1 = new LinkedList();

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String jsonStrCity = sh.makeServiceCall(url, 1);

            if (jsonStrCity != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStrCity);

                    // Getting JSON objects by obj
                    cities = jsonObj.getJSONArray("CITY");

                    // Starts empty, so the first city always shows its region.
                    String oldRegion = "";

                    // looping through All cities
                    for (int i = 0; i < cities.length(); i++) {

                        JSONObject e = cities.getJSONObject(i);
                        String id = e.getString("uuid");

                        // the region is shown only on the first city of each region
                        String reg = "";

                        // Relies on the server sorting cities by region. For regions A, A, B the
                        // labels are "A", "", "B"; a region that comes back later is labelled
                        // again.
                        if (!oldRegion.contentEquals(e.getString("regione"))) {
                            reg = e.getString("regione");
                            oldRegion = reg;

                        }

                        String zona = e.getString("zona");


                        // create the object
                        Cities c = new Cities(id, reg, zona);

                        cityList1.add(c);

                    }

                } catch (final JSONException e) {
                    // Toasts must be shown on the UI thread, hence runOnUiThread. The cities
                    // parsed before the error are still returned and listed.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Errore nel caricamento delle città", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            return cityList1;
        }


        @Override
        protected void onPostExecute(LinkedList cityList) {
            super.onPostExecute(cityList);

            ListView list = (ListView) findViewById(R.id.ListViewDemo);
            CustomAdapter_ListCities cab = new CustomAdapter_ListCities(ListaCitta2.this, R.layout.row_my_city, cityList);
            cab.notifyDataSetChanged();
            // Binding resources Array to ListAdapter
            list.setAdapter(cab);


            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The chosen city is taken from the row's btProv text, not looked up by
                    // position.
                    String TK_CITY = ((TextView) view.findViewById(R.id.btProv)).getText().toString();
                    MyDatabase db1 = MyDatabase.getInstance(getApplicationContext());
                    db1.open();
                    // The city is saved to the database and to Setup before the ticket download
                    // starts.
                    db1.updateMyCity(TK_CITY);
                    Setup.getSetup().setTkCitta(TK_CITY);
                    Log.d("AGGIORNO CITTA 3", TK_CITY);

                    String urlABB = "";
                    try {
                        // The city name is URL-encoded; "Reggio Emilia" becomes "Reggio+Emilia".
                        // UTF-8 is always supported, so the catch is not reached in practice.
                        urlABB = "https://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint()
                                + "?CMD=TK&qricerca=" + URLEncoder.encode(TK_CITY, "UTF-8") + "&idutente=" + Setup.getSetup().getTkID();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("COLONNAX", urlABB);

                    // onPostExecute is overridden so that navigation waits until GetTickets has
                    // finished downloading.
                    new GetTickets(ListaCitta2.this.getWindow().getContext(), urlABB) {
                        @Override
                        protected void onPostExecute(Void dummy) {
                            super.onPostExecute(dummy);

                            Setup.getSetup().setTkCitta(TK_CITY);

                            Log.d("COLONNAxxx", "NUOVA CITTA SELEZIONATA " + TK_CITY);

                            // FirstActivity gets the chosen city as cityStart; this activity
                            // finishes right after starting it.
                            Intent i = new Intent(ListaCitta2.this, FirstActivity.class);
                            i.putExtra("cityStart", TK_CITY);
                            i.putExtra("tipo", "xxx");
                            ListaCitta2.this.startActivity(i);
                            ListaCitta2.this.finish();

                        }
                    }.execute();

                }
            });


            // Keeps the list that is bound to the adapter.
            this.cityList = cityList;
        }
    }


}
