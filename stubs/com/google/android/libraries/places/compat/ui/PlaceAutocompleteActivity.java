package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the places-compat autocomplete screen (Places autocomplete is not served here): it
 * suggests the cities of the filter's country whose name contains the typed text, from the data
 * file assets/places/COUNTRY.csv ("name;latitude;longitude" a line), and returns the one tapped.
 * Without a data file for the country it returns PlaceAutocomplete.RESULT_ERROR with a Status.
 */
public class PlaceAutocompleteActivity extends Activity {

    private final List<String[]> places = new ArrayList<>();
    private final List<String[]> shown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String country = getIntent().getStringExtra(PlaceAutocomplete.EXTRA_COUNTRY);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open("places/" + country + ".csv"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.contains(";")) places.add(line.split(";"));
            }
        } catch (IOException e) {
            setResult(PlaceAutocomplete.RESULT_ERROR, new Intent().putExtra(PlaceAutocomplete.EXTRA_STATUS,
                    new Status(CommonStatusCodes.ERROR, "Nessun elenco di luoghi per il paese " + country)));
            finish();
            return;
        }

        final EditText query = new EditText(this);
        query.setId(android.R.id.edit);
        query.setHint("Cerca");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(query);
        root.addView(list);
        setContentView(root);

        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String typed = s.toString().trim().toLowerCase(Locale.ITALY);
                shown.clear();
                adapter.clear();
                for (String[] place : places) {
                    if (typed.length() > 0 && place[0].toLowerCase(Locale.ITALY).contains(typed)) {
                        shown.add(place);
                        adapter.add(place[0]);
                    }
                }
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] place = shown.get(position);
                // Only the name and position are returned, unlike places-compat, whose result also
                // carries the place's id, address and other details.
                setResult(RESULT_OK, new Intent()
                        .putExtra(PlaceAutocomplete.EXTRA_NAME, place[0])
                        .putExtra(PlaceAutocomplete.EXTRA_LAT, Double.parseDouble(place[1]))
                        .putExtra(PlaceAutocomplete.EXTRA_LNG, Double.parseDouble(place[2])));
                finish();
            }
        });
    }
}
