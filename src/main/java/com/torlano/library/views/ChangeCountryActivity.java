/*
 * Lists the configured countries by local name in the shared list layout. A tap passes the country
 * at the same position to the model and closes the screen.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.PressCountry;

import java.util.ArrayList;

/**
 * The configuration's countries; the one chosen becomes the selected country (country_updated).
 */
public class ChangeCountryActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.countries);
        final ArrayList<PressCountry> countries = model.getConfig().getCountries();
        // Names are added in the order of countries, so a list position indexes both lists alike.
        ArrayList<String> names = new ArrayList<>();
        for (PressCountry country : countries) {
            names.add(country.getLocalName());
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight back to the PressCountry, not to its name.
                onCountryChosen(countries.get(position));
            }
        });
    }

    void onCountryChosen(PressCountry country) {
        model.changeCountry(country);
        finish();
    }

    public void onClickClose(View view) {
        finish();
    }
}
