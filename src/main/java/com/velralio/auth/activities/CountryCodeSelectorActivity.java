package com.velralio.auth.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.auth.adapters.CountryAdapter;
import com.velralio.auth.data.country.CountryCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// select country code activity
public class CountryCodeSelectorActivity extends BaseActivity {

  private List<CountryCode> countries;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_country_code_selector);

    // get the list view
    ListView listview = findViewById(R.id.countryListView);
    countries = new ArrayList<>();

    Map<String, String[]> codemap = new HashMap<String, String[]>();

    BufferedReader reader = null;

    try {
      // open and read the file into an InputStream
      InputStream input =
          getApplicationContext().getAssets().open("countries.dat");
      reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

      // read each line of the file into an Object Array and set the values into 
      // the countries list and add that to the 
      // countries List
      String line = "";
      while ((line = reader.readLine()) != null) {
        String token[] = line.split(",");
        codemap.put(token[1], token);
        CountryCode cc = new CountryCode(this, line);
        countries.add(cc);
      }
    } catch (IOException ignored) {

    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ignored) {

      }
    }

    // create a custom adapter with the context and countries list and set the 
    // adapter
    CountryAdapter adapter = new CountryAdapter(CountryCodeSelectorActivity.this, countries);
    listview.setAdapter(adapter);

    // add on item click listener for selecting a specific country
    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the CountryCode object from the adapter
        final CountryCode cc = ((CountryCode) parent.getAdapter().getItem(position));
        Intent output = new Intent();
        // Create a new Bundle
        Bundle conData = new Bundle();
        // Add new data to bundle
        conData.putString("countryCodeStr", cc.dialCodeLabel);
        conData.putInt("resId", cc.flagResId);
        // Add the bundle to the intent
        output.putExtras(conData);
        // Set the result and finish the Activity
        CountryCodeSelectorActivity.this.setResult(600, output);
        CountryCodeSelectorActivity.this.finish();
      }
    });
  }

  public void back(View view) {
    onBackPressed();
  }
}
