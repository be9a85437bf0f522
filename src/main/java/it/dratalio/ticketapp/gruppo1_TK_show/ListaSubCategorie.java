/*
 * Lists the subcategories for the current city and category and returns the chosen one to
 * FirstActivity. GetCityFromWeb builds the CAT2 request from Setup's city and category, downloads
 * and parses the "CAT" array in the background, then binds it to the list. Tapping a row stores
 * the subcategory in Setup and restarts FirstActivity with it. Back goes to FirstActivity with an
 * empty city.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapter_ListCateg2;
import it.dratalio.ticketapp.oggetti.Categorie2;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaSubCategorie extends Activity {


    /**
     * Static and shared; rebuilt at the start of each fetch from the current values in Setup.
     */
    public static String url = "";

    /**
     * Static; each fetch replaces it.
     */
    static JSONArray categories2 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_citta);
        // Runs after setContentView, because onPostExecute looks up ListViewDemo in this layout.
        new GetCityFromWeb().execute();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Finishes this screen and starts FirstActivity with an empty cityStart and tipo "xxx",
        // the same as ListaCitta2 does.
        Intent i = new Intent(this, FirstActivity.class);
        i.putExtra("cityStart", "");
        i.putExtra("tipo", "xxx");
        ListaSubCategorie.this.finish();
        startActivity(i);

    }


    /**
     * Fetches the JSON encoded subcategories
     */
    private class GetCityFromWeb extends AsyncTask<View, Void, LinkedList> {

        LinkedList cat2List;
        View vista = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LinkedList doInBackground(View... params) {

            try {
                // Both values are URL-encoded, and URLEncoder.encode throws NullPointerException
                // on null, so Setup must hold a city and a category before this runs.
                url = "https://" + Setup.getSetup().getServerAddress()
                        + Setup.getSetup().getApiEndPoint() + "?CMD=CAT2"
                        + "&citta=" + URLEncoder.encode(Setup.getSetup().getTkCitta(), "UTF-8") + "&categoria="
                        + URLEncoder.encode(Setup.getSetup().getCategoria(), "UTF-8");
                Log.d("DANILO", url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            LinkedList cat2List1 = new LinkedList();

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url, 1);

            // On a null response or a parse error the list stays empty or partial, and whatever
            // was parsed is still bound.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON objects by obj
                    categories2 = jsonObj.getJSONArray("CAT");

                    // looping through All categories
                    for (int i = 0; i < categories2.length(); i++) {

                        JSONObject e = categories2.getJSONObject(i);
                        // Each entry carries both its category and its subcategory; the row layout
                        // shows the subcategory in btCat2.
                        String cat = e.getString("cat");
                        String cat2 = e.getString("cat2");


                        Categorie2 c = new Categorie2(cat, cat2);

                        cat2List1.add(c);
                        Log.d("COLONNAz", "cat " + cat + "cat2" + cat2);
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            return cat2List1;
        }


        @Override
        protected void onPostExecute(LinkedList cat2List) {
            super.onPostExecute(cat2List);

            ListView list = (ListView) findViewById(R.id.ListViewDemo);
            CustomAdapter_ListCateg2 cab = new CustomAdapter_ListCateg2(ListaSubCategorie.this, R.layout.row_my_cat2, cat2List);
            cab.notifyDataSetChanged();
            // Binding resources Array to ListAdapter
            list.setAdapter(cab);


            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The chosen subcategory is taken from the row's btCat2 text.
                    String cat2 = ((TextView) view.findViewById(R.id.btCat2)).getText().toString();
                    Setup.getSetup().setCategoria2(cat2);
                    Intent i = new Intent(ListaSubCategorie.this, FirstActivity.class);
                    // Unlike the back action, this passes only cat2Start and no cityStart or tipo
                    // extras.
                    i.putExtra("cat2Start", cat2);
                    ListaSubCategorie.this.finish();
                    startActivity(i);

                }
            });


            // Keeps the list that is bound to the adapter.
            this.cat2List = cat2List;
        }
    }


}
