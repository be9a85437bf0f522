/*
 * Lets the user pick a province from the server's full city list and hands it back to the caller
 * as an activity result. onCreate starts GetCityFromWeb, which fetches the CITY_ALL JSON on a
 * background thread and turns each CITY entry into a Cities row. onPostExecute then binds these
 * rows to the list. A tap on a row returns that row's province text under the "result" extra with
 * RESULT_OK and closes the screen.
 */
package it.dratalio.ticketapp.gruppo3_TK_profilo;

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
import it.dratalio.ticketapp.adapter.CustomAdapter_ListCities;
import it.dratalio.ticketapp.oggetti.Cities;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaCittaAll  extends Activity {
    /**
     * Static, so the address is built from Setup once, when the class is first loaded; later
     * changes to the server address or endpoint are not picked up.
     */
    public static String url = "https://"+Setup.getSetup().getServerAddress()+Setup.getSetup().getApiEndPoint()+"?CMD=CITY_ALL";

    static JSONArray cities = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_citta);


        // The task ignores its parameters, so an empty array is enough.
        new GetCityFromWeb().execute(new View[0]);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    private class GetCityFromWeb extends AsyncTask< View, Void, LinkedList> {
        LinkedList list;
        View vista = null;

        public GetCityFromWeb() {
            super();
        }
        @Override
        protected LinkedList doInBackground(View... params) {
            LinkedList lista = new LinkedList();

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to city all ( Tutte le citta).
            String jsonStr = sh.makeServiceCall(url, 1);

            // With no response nothing is parsed, and an empty list reaches the screen.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    cities = jsonObj.getJSONArray("CITY");

                    // looping through all cities; the region is shown only on its first city
                    String regionePrecedente = "";

                    for (int i = 0; i < cities.length(); i++) {
                        JSONObject c = cities.getJSONObject(i);


                        String idLista = c.getString("idLista");
                        String regione = "";
                        // The region is kept only when it differs from the previous entry's
                        // region. For example, Lazio, Lazio, Toscana gives Lazio, "", Toscana.
                        // This groups rows only if the server sends them ordered by region.
                        if (regionePrecedente.contentEquals(c.getString("regione"))==false) {
                            regione = c.getString("regione");
                            regionePrecedente = regione;
                        }
                        String provincia = c.getString("provincia");


                        Cities e = new Cities(idLista, regione, provincia);

                        lista.add(e);
                    }

                } catch (JSONException e) {
                    // A parse error ends the loop; the cities read before it are still shown.
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");
            }

            return lista;

        }

        @Override
        protected void onPostExecute(LinkedList lista) {
            super.onPostExecute(lista);
                // Runs on the UI thread after doInBackground, so the views can be touched here.
                ListView city_view = (ListView) findViewById(R.id.ListViewDemo);

                CustomAdapter_ListCities adapter = new CustomAdapter_ListCities(ListaCittaAll.this, R.layout.row_my_city, lista);
                adapter.notifyDataSetChanged();

                city_view.setAdapter(adapter);
                city_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View groupView, int i, long id) {
                    String str =((TextView) groupView.findViewById(R.id.btProv)).getText().toString();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result",str);
                    // The result is set before finish so that the caller receives the province
                    // text.
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            });
            this.list = lista;
    }
    }
}
