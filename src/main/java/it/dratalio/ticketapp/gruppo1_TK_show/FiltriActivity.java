/*
 * Shows a filter screen whose settings live in the shared Setup object: sort type, price range,
 * search radius in km and subcategory. onCreate sets the widgets from the current Setup values.
 * Each listener then writes its change back to Setup at once, so the back arrow and the back key
 * also keep any edits made. Applica only sets the applied flag, while Resetta writes default
 * values. Every exit starts FirstActivity with the current category and finishes this screen. A
 * background task loads the subcategories for the current city and category and fills a list sized
 * to show all its rows.
 */
package it.dratalio.ticketapp.gruppo1_TK_show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.adapter.CustomAdapter_ListCateg2;
import it.dratalio.ticketapp.oggetti.Categorie2;
import it.dratalio.ticketapp.utility.GPSTracker;
import it.dratalio.ticketapp.utility.ServiceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiltriActivity extends Activity
{
    /**
     * R1 to R5 stand for sort types 1 to 5, and the flag drawable shows which one is chosen, since
     * the plain radio mark is replaced.
     */
    public RadioButton R1, R2, R3, R4, R5;
    /**
     * Static, so it is shared by every instance and overwritten by each fetch with the last "CAT"
     * array received.
     */
    static JSONArray categories2 = null;
    GPSTracker gps;


    public RelativeLayout gruppo_distanza;
    /**
     * Rebuilt and logged on every fetch; being static, it keeps the last URL across instances.
     */
    public static String urlSubCateg = "";
    public CrystalSeekbar range2;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, otherwise Android throws, so this block
        // has to stay above the layout inflation.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#ff8000"));
        }
        setContentView(R.layout.activity_filtri);


        //Se stiamo navigando in VETRINA togliamo i 2 filtri
        //"Affina per"
        final TextView txtAffina =   findViewById(R.id.txtAffina);
        View view3 =   findViewById(R.id.view3);
        Log.d( "COLONNA_CATEGORIA",Setup.getSetup().getCategoria());
        // contentEquals is an exact, case-sensitive match, so any other spelling of these two
        // categories keeps the refine section visible.
        if((Setup.getSetup().getCategoria().contentEquals("Vetrina")) || (Setup.getSetup().getCategoria().contentEquals("Vicino a te"))) {
            txtAffina.setVisibility(View.GONE);
            view3.setVisibility(View.GONE);
        }


        Button btApplica = (Button) findViewById(R.id.btApplica);
        Button btResetta = (Button) findViewById(R.id.btResetta);
        ImageView btBack = (ImageView) findViewById(R.id.btBack);

        btApplica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The slider listeners have already stored price and km in Setup, so applying only
                // raises the flag to 1 and leaves.
                Setup.getSetup().setTkFiltriApplicati(1);
                // Returns by starting a new FirstActivity with the category extra rather than
                // delivering a result, then finishes this screen.
                Intent intent = new Intent(FiltriActivity.this, FirstActivity.class);
                intent.putExtra("categoriaReturn", Setup.getSetup().getCategoria());
                startActivity(intent);
                finish();
            }
        });


        btResetta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Tolgo la sottocategoria
                Setup.getSetup().setTkFiltriApplicati(0);
                Setup.getSetup().setTk_prezzo_min(0);
                Setup.getSetup().setTk_prezzo_max(500);
                Setup.getSetup().setSortingAdapterType(6);
                Setup.getSetup().setTk_ricerca_km(50);
                Setup.getSetup().setCategoria2("");


                Intent intent = new Intent(FiltriActivity.this, FirstActivity.class);
                intent.putExtra("categoriaReturn", Setup.getSetup().getCategoria());
                startActivity(intent);
                finish();
            }
        });


        // Leaves without touching Setup, so slider and sort changes made here stay in effect even
        // though the applied flag is not set.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FiltriActivity.this, FirstActivity.class);
                intent.putExtra("categoriaReturn", Setup.getSetup().getCategoria());
                startActivity(intent);
                finish();
            }
        });


        //Inizializzo i bottoni per saper se ho cliccato
        R1 = (RadioButton) findViewById(R.id.selValutazione);
        R2 = (RadioButton) findViewById(R.id.selPopolari);
        R3 = (RadioButton) findViewById(R.id.selNuovi);
        R4 = (RadioButton) findViewById(R.id.selInScadenza);
        R5 = (RadioButton) findViewById(R.id.selVicini);

        // Every flag starts empty, and at most one is then filled by the checks below; a stored
        // type outside 1 to 5, such as 6, leaves them all empty.
        R1.setButtonDrawable(R.drawable.flag_empty);
        R2.setButtonDrawable(R.drawable.flag_empty);
        R3.setButtonDrawable(R.drawable.flag_empty);
        R4.setButtonDrawable(R.drawable.flag_empty);
        R5.setButtonDrawable(R.drawable.flag_empty);
        
        gruppo_distanza=(RelativeLayout)findViewById(R.id.gruppo_distanza);
            if (Setup.getSetup().getSortingAdapterType() == 1) {
                R1.setChecked(true);
                R1.setButtonDrawable(R.drawable.flag_fill);
            }
            if (Setup.getSetup().getSortingAdapterType() == 2) {
                R2.setChecked(true);
                R2.setButtonDrawable(R.drawable.flag_fill);
            }
            if (Setup.getSetup().getSortingAdapterType() == 3) {
                R3.setChecked(true);
                R3.setButtonDrawable(R.drawable.flag_fill);
            }

            if (Setup.getSetup().getSortingAdapterType() == 4) {
                R4.setChecked(true);
                R4.setButtonDrawable(R.drawable.flag_fill);
            }

            if(Setup.getSetup().getSortingAdapterType() == 5 ){
                R5.setChecked(true);
                R5.setButtonDrawable(R.drawable.flag_fill);

            }

            //Mappo l'aggiustatore di prezzo
            final CrystalRangeSeekbar rangePrezzo = (CrystalRangeSeekbar) findViewById(R.id.rangePrezzo);
            final TextView tMin = (TextView) findViewById(R.id.txtMin);
            final TextView tMax = (TextView) findViewById(R.id.txtMax);


            // Unboxed into the start values below; a null from Setup would throw here.
            final Integer imin = Setup.getSetup().getTk_prezzo_min();
            final Integer imax = Setup.getSetup().getTk_prezzo_max();


            // The price bar is fixed to 0 to 500 and its thumbs start at the stored values; for
            // example, stored 20 and 150 put the thumbs there and leave the outer ranges
            // unselected.
            rangePrezzo.setDataType(2)
                    .setMinValue(0)
                    .setMaxValue(500)
                    .setMinStartValue(imin)
                    .setMaxStartValue(imax)
                    .apply();

            // set listener
            rangePrezzo.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
                @Override
                public void valueChanged(Number minValue, Number maxValue) {
                    // Called on every drag step, so the labels and Setup stay in step with the
                    // thumbs; intValue truncates any fractional value before storing.
                    tMin.setText("€ " + minValue.toString());
                    tMax.setText("€ " + maxValue.toString());

                    Setup.getSetup().setTk_prezzo_min(minValue.intValue());
                    Setup.getSetup().setTk_prezzo_max(maxValue.intValue());

                }
            });


            //mappo l'aggiustatore di KM.
            CrystalSeekbar rangeKm = (CrystalSeekbar) findViewById(R.id.rangeKm);
            // Only the starting value is set here, so this bar's bounds come from its layout
            // definition.
            rangeKm.setMinStartValue(Setup.getSetup().getTk_ricerca_km()).apply();

            final TextView tKm = (TextView) findViewById(R.id.txtKm);

            rangeKm.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
                @Override
                public void valueChanged(Number value) {
                    // Like the price bar, every change is written straight to Setup with no
                    // separate confirm step.
                    tKm.setText(value.toString() + " Km");

                    Setup.getSetup().setTk_ricerca_km(value.intValue());


                }
            });


            // No views are passed, and doInBackground ignores its parameters.
            new GetCityFromWeb().execute();

    }


    /**
     * The view must be a RadioButton, or the cast throws. Only a click that leaves the button
     * checked changes the sort type and fills that button's flag while emptying the other four.
     */
    public void filtraOrdinamento(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.selValutazione:
                if (checked) {
                    // Ordina per valutazione
                    Setup.getSetup().setSortingAdapterType(1);
                    R1.setButtonDrawable(R.drawable.flag_fill);
                    R2.setButtonDrawable(R.drawable.flag_empty);
                    R3.setButtonDrawable(R.drawable.flag_empty);
                    R4.setButtonDrawable(R.drawable.flag_empty);
                    R5.setButtonDrawable(R.drawable.flag_empty);
                }
                break;
            case R.id.selPopolari:
                if (checked) {
                    // Popolari
                    Setup.getSetup().setSortingAdapterType(2);
                    R1.setButtonDrawable(R.drawable.flag_empty);
                    R2.setButtonDrawable(R.drawable.flag_fill);
                    R3.setButtonDrawable(R.drawable.flag_empty);
                    R4.setButtonDrawable(R.drawable.flag_empty);
                    R5.setButtonDrawable(R.drawable.flag_empty);
                }
                break;
            case R.id.selNuovi:
                if (checked) {
                    // Nuovi
                    Setup.getSetup().setSortingAdapterType(3);
                    R1.setButtonDrawable(R.drawable.flag_empty);
                    R2.setButtonDrawable(R.drawable.flag_empty);
                    R3.setButtonDrawable(R.drawable.flag_fill);
                    R4.setButtonDrawable(R.drawable.flag_empty);
                    R5.setButtonDrawable(R.drawable.flag_empty);
                }
                break;

            case R.id.selInScadenza:
                if (checked) {

                    // In scadenza
                    Setup.getSetup().setSortingAdapterType(4);

                    R1.setButtonDrawable(R.drawable.flag_empty);
                    R2.setButtonDrawable(R.drawable.flag_empty);
                    R3.setButtonDrawable(R.drawable.flag_empty);
                    R4.setButtonDrawable(R.drawable.flag_fill);
                    R5.setButtonDrawable(R.drawable.flag_empty);
                }
                break;

            // The scroll below sits outside the checked test, so it runs on every click of this
            // button.
            case R.id.selVicini:
                if (checked) {

                    // A me più Vicini
                    Setup.getSetup().setSortingAdapterType(5);
                    R1.setButtonDrawable(R.drawable.flag_empty);
                    R2.setButtonDrawable(R.drawable.flag_empty);
                    R3.setButtonDrawable(R.drawable.flag_empty);
                    R4.setButtonDrawable(R.drawable.flag_empty);
                    R5.setButtonDrawable(R.drawable.flag_fill);


                }

                // The first scroll acts at once; the posted Runnable repeats it after the current
                // UI work, so it still reaches the bottom if the content changes size meanwhile.
                final NestedScrollView scroller = (NestedScrollView) findViewById(R.id.scroller1);
                scroller.scrollTo(0, scroller.getBottom());
                scroller.post(new Runnable() {
                    @Override
                    public void run() {
                        scroller.scrollTo(0, scroller.getBottom());
                    }
                });
                break;
        }
    }


    /**
     * Unlike the three buttons, the back key also passes an empty "cityStart" and a "tipo" extra
     * to FirstActivity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(FiltriActivity.this, FirstActivity.class);
        intent.putExtra("categoriaReturn", Setup.getSetup().getCategoria());
        intent.putExtra("cityStart", "");
        intent.putExtra("tipo", "xxx");
        startActivity(intent);
        finish();
    }


    /**
     * The View parameter type and the raw LinkedList result are not used for typing; the result
     * holds Categorie2 objects built in doInBackground.
     */
    private class GetCityFromWeb extends AsyncTask<View, Void, LinkedList> {
        /**
         * list receives the finished result in onPostExecute; vista is never assigned.
         */
        LinkedList list;
        View vista = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected LinkedList doInBackground(View... params) {

            // Every failure path below still returns this list, possibly empty, so onPostExecute
            // always builds an adapter.
            LinkedList lista = new LinkedList();

            try {
                    // City and category are URL-encoded as UTF-8. If either getter returns null,
                    // URLEncoder throws NullPointerException, which the catch below absorbs,
                    // leaving an empty list.
                    urlSubCateg = "http://" + Setup.getSetup().getServerAddress() + Setup.getSetup().getApiEndPoint() + "?CMD=CAT2&citta=" + URLEncoder.encode(Setup.getSetup().getTkCitta(), "UTF-8") + "&categoria=" + URLEncoder.encode(Setup.getSetup().getCategoria(), "UTF-8") ;
                Log.d("MARIO",urlSubCateg);

                // A null reply is treated as no data and only logged.
                String jsonStr = new ServiceHandler().makeServiceCall(urlSubCateg, 1);
                Log.w("Filtri_sotto", urlSubCateg);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // A missing "CAT" key throws JSONException and yields an empty list. Each
                        // element needs both "cat" and "cat2", and a missing one stops the loop,
                        // keeping only the rows read before it.
                        categories2 = jsonObj.getJSONArray("CAT");

                        for (int i = 0; i < categories2.length(); i++) {
                            JSONObject obj = categories2.getJSONObject(i);
                            String cat = obj.getString("cat");
                            String cat2 = obj.getString("cat2");
                            lista.add(new Categorie2(cat,cat2));
                            Log.i("COLONNAz", "cat "+cat+"cat2"+cat2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                else
                    Log.e("ServiceHandler", "Couldn't get any data from the urlTicketDownload");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return lista;
        }

        @Override
        protected void onPostExecute(LinkedList lista) {
            super.onPostExecute(lista);
            //CARICO LA LISTVIEW CON IL LORO CUSTOM ADAPTER DEDICATO
            ListView listView = (ListView) findViewById(R.id.ListViewDemo);

            CustomAdapter_ListCateg2 adapter = new CustomAdapter_ListCateg2(FiltriActivity.this, R.layout.row_my_cat2, lista);

            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);

            // With no divider, the divider term added at the end of the height calculation is
            // always zero.
            listView.setDivider(null);
            listView.setDividerHeight(0);
            // Every row is inflated and measured, with width at most the list's width and height
            // unconstrained, and the heights are summed; for example, three 48px rows give 144px.
            int totalHeight = 0;
            int desiredWidth= View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                View listItem = listView.getAdapter().getView(i, null, listView);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // The list is forced to its full content height so all rows show without the list
            // scrolling on its own; with zero rows the result is 0 + 0 × (−1) = 0.
            params.height = totalHeight + (listView.getDividerHeight() * (listView.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();

            // Stores the result on the task so it remains available after loading.
            list = lista;
        }

    }  //GetCityFromWeb





}
