/*
 * Downloads a list of cities grouped by region from the app server and shows it in a list. Tapping
 * a row saves that row's text as the user's city in the local database and returns it to the
 * caller as the activity result. onCreate starts GetCityFromWeb. Its background step turns the
 * JSON reply into Cities objects, and its post-execute step binds the adapter and the click
 * handler on the UI thread.
 */
package it.dratalio.ticketapp.gruppo0_TK_start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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

import it.dratalio.ticketapp.MyDatabase;
import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapter_ListCities;
import it.dratalio.ticketapp.oggetti.Cities;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaCitta extends Activity {
    /**
     * Built once, when the class is initialised, from the server address and endpoint held in
     * Setup at that moment. Later changes in Setup do not reach this string.
     */
    public static String url = "http://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=CITY_REGION";

    /**
     * Static, so it is shared by every instance and replaced by each successful download.
     */
    static JSONArray cities = null;



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // requestFeature must come before setContentView, which follows below.
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#fe602f"));
        }

        setContentView(R.layout.activity_lista_citta);


        // The request runs off the UI thread, and the list view stays empty until onPostExecute
        // binds the adapter.
        new GetCityFromWeb().execute();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    private class GetCityFromWeb extends AsyncTask<View, Void, LinkedList> {
        LinkedList list = null;
        View vista = null;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Always returns a list, never null. A failed request or bad JSON gives an empty or
         * partial list, and the screen still binds it.
         */
        protected LinkedList doInBackground(View... v) {

            LinkedList profile_xlist = new LinkedList();

            String jsonStr = null;
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            String url_merge = url;
            // Making a request to urlTicketDownload and getting response

            jsonStr = sh.makeServiceCall(url_merge, 1);

            // A null reply only logs an error, and the empty list is returned.
            if (jsonStr != null) {
                try {

                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    cities = jsonObj.getJSONArray("CITY");

                    String old_reg = "";
                    // looping through all cities; the region is shown only on its first city
                    for (int i = 0; i < cities.length(); i++) {
                        String regione;
                        JSONObject b = cities.getJSONObject(i);
                        String uuid = b.getString("uuid");

                        // Region text is kept only on the first city of each run of equal regions.
                        // With regions A, A, B the rows get "A", "", "B". Only adjacent entries
                        // are compared, so the server must send a region's cities together or its
                        // header appears again.
                        if (!old_reg.contentEquals(b.getString("regione"))) {
                            regione = b.getString("regione");
                            old_reg = b.getString("regione");
                        } else {
                            regione = "";
                        }

                        String zona = b.getString("zona");

                        Cities m_cities = new Cities(uuid, regione, zona);

                        profile_xlist.add(m_cities);
                    }


                } catch (final JSONException e) {
                    // Cities parsed before the failing entry stay in the list and are still shown.
                    e.printStackTrace();

                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            return profile_xlist;
        }

        protected void onPostExecute(LinkedList m) {
            super.onPostExecute(m);


            ListView lv = (ListView) findViewById(R.id.ListViewDemo);
            // The adapter renders each Cities object into a row_my_city row.
            CustomAdapter_ListCities m_adapter = new CustomAdapter_ListCities(ListaCitta.this, R.layout.row_my_city, m);
            m_adapter.notifyDataSetChanged();
            lv.setAdapter(m_adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    TextView btCity = (TextView) view.findViewById(R.id.btProv);


                    // The saved value is whatever text the adapter put into the row's btProv view,
                    // not a field read from the Cities object.
                    String addressData = btCity.getText().toString();
                    MyDatabase tkn_db = MyDatabase.getInstance(getApplicationContext());
                    tkn_db.open();
                    tkn_db.updateMyCity(addressData);
                    Log.d("AGGIORNO CITTA", addressData);

                    Intent i = new Intent();
                    // The caller reads the chosen text from the "result" extra in its
                    // onActivityResult.
                    i.putExtra("result", addressData);
                    i.putExtra("tipo", "xxx");
                    setResult(Activity.RESULT_OK, i);
                    finish();

                }
            });

            // Keeps the last bound list in the task.
            list = m;
        }

    }
}
