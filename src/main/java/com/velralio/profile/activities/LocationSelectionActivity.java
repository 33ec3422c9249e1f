/*
 * Lets the user type a city and pick a country, and returns both as the "city" and "country"
 * extras. onCreate pre-fills both values from the incoming extras and builds a sorted list of
 * English country names. setupToolbar turns that list into one with a letter header before each
 * group, marks the entry equal to the incoming country, and stores its index in selectedPosition.
 * That index drives the delayed first scroll and tells the click handler which mark to clear. The
 * save menu item requires a non-blank city and a non-empty country before it finishes with
 * RESULT_OK.
 */
package com.velralio.profile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.data.country.CountryListItem;
import com.velralio.profile.adapters.SelectionListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocationSelectionActivity extends ToolbarActivity {

    private EditText cityEditText;
    private List<String> countries;
    ListView countryListView;
    SelectionListAdapter adapter;
    TextView selectedCountryView;
    /**
     * An empty string means no country chosen, and save refuses it.
     */
    String selectedCountry = "";
    /**
     * Index into the adapter's list, headers included; 0 also serves as "nothing selected" in the
     * click handler.
     */
    int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_locations);

        cityEditText = (EditText) findViewById(R.id.edtCity);
        countryListView = (ListView) findViewById(R.id.lsCountry);
        selectedCountryView = (TextView) findViewById(R.id.txtSelectedCountry);


        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("country")) {
                selectedCountry = data.getString("country");
                selectedCountryView.setText(selectedCountry);
            }

            if (data.containsKey("city")) {
                final String city = data.getString("city");
                cityEditText.setText(city);
                // Places the cursor after the pre-filled city text.
                cityEditText.setSelection(cityEditText.getText().length());
            }
        }

        // City input is capped at 30 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(30);
        cityEditText.setFilters(FilterArray);

        // Must run before setupToolbar, which reads both countries and the selectedCountry taken
        // from the extras above.
        countries = loadCountries();


        adapter = new SelectionListAdapter(this, setupToolbar());
        countryListView.setAdapter(adapter);

        // The 200 ms delay gives the list time to lay out. The scroll keeps up to three rows above
        // the selection: selectedPosition 10 scrolls to 7, while 2 stays at 2.
        countryListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int scrollPos = selectedPosition;
                if (selectedPosition > 3) {
                    scrollPos = selectedPosition - 3;
                }
                countryListView.setSelection(scrollPos);
                countryListView.smoothScrollToPosition(scrollPos);
            }
        }, 200);


        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryListItem entry = adapter.getEntry(position);
                // Header rows ignore clicks.
                if (!entry.isHeader) {
                    // Clears the previous mark before moving it; index 0 is skipped because it
                    // stands for no selection.
                    if (selectedPosition != 0) {
                        adapter.getEntry(selectedPosition).isSelected = false;
                    }

                    selectedCountry = entry.label;
                    selectedCountryView.setText(selectedCountry);

                    entry.isSelected = true;
                    selectedPosition = position;

                    adapter.notifyDataSetChanged();
                }
            }
        });

        cityEditText.clearFocus();

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.inflateMenu(R.menu.menu_talants);
        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.setTitle(R.string.location);
        AppUtils.centerToolbarTitle(this, toolbar);
    }

    private ArrayList<CountryListItem> setupToolbar() {
        ArrayList<CountryListItem> view = new ArrayList<CountryListItem>();
        String previous = "";
        boolean isGroupSet = false;
        // Groups consecutive sorted countries by first character; a new first character starts a
        // new header.
        for (int i = 0; i < countries.size(); i++) {
            String item = countries.get(i);
            String sub1 = item.substring(0, 1);
            CountryListItem entry = null;
            if (!sub1.equals(previous)) {
                // If the final country starts a new letter, it is added without a header and the
                // loop ends early.
                if (i == countries.size() - 1) { // no header for the last entry
                    entry = new CountryListItem(item, selectedCountry != null && selectedCountry.equals(item));
                    view.add(entry);
                    if (entry.isSelected)
                        selectedPosition = view.size() - 1;
                    break;
                }

                previous = sub1;

                // The header shows the upper-cased first character, e.g. "A" before "Albania".
                entry = new CountryListItem(sub1.toUpperCase());
                // drop the previous header if it got no entries
                if (isGroupSet)
                    view.remove(view.size() - 1);
                // the letter's first country follows its header
                view.add(entry);
                isGroupSet = false;
                // The entry is marked selected only on an exact, case-sensitive match with
                // selectedCountry.
                entry = new CountryListItem(item, selectedCountry != null && selectedCountry.equals(item));
            } else {
                previous = sub1;
                isGroupSet = false;
                boolean isSelected = selectedCountry != null && selectedCountry.equals(item);
                entry = new CountryListItem((countries.get(i)), isSelected);
            }

            view.add(entry);
            // view.size() - 1 is the index of the entry just added, headers counted, so it matches
            // adapter positions.
            if (entry.isSelected)
                selectedPosition = view.size() - 1;
        }

        return view;
    }


    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();

            if (id == R.id.action_save) {
                // The city is checked trimmed, but the untrimmed text is what goes back in the
                // result.
                if (cityEditText.getText().toString().trim().isEmpty()) {
                    UiHelper.showToast(LocationSelectionActivity.this, "Please input city name");
                } else if (selectedCountry == null || selectedCountry.isEmpty()) {
                    UiHelper.showToast(LocationSelectionActivity.this, "Please select country");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("city", cityEditText.getText().toString());
                    intent.putExtra("country", selectedCountry);
                    setResult(RESULT_OK, intent);

                    AppUtils.hideKeyboard(LocationSelectionActivity.this, cityEditText);
                    finish();
                }

                return true;
            }

            return false;
        }
    };


    /**
     * Gathers each available locale's country name in English, skips blank names (locales with no
     * country) and names already in the list, then sorts them alphabetically.
     */
    private static List<String> loadCountries() {
        Locale[] locales = Locale.getAvailableLocales();
        List<String> countries = new ArrayList<String>();
        for (Locale locale : locales) {
            String country = locale.getDisplayCountry(Locale.ENGLISH);
            if (country.trim().length() > 0 && !countries.contains(country)) {
                countries.add(country);
            }
        }
        Collections.sort(countries);
        return countries;
    }
}
