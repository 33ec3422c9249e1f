/*
 * Adapts a list of CountryCode entries to a ListView. Each row is inflated from list_item_country
 * and filled with the country's name, dial code label and flag image. A null list is treated as
 * empty.
 */
package com.velralio.auth.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.auth.data.country.CountryCode;

import java.util.List;

// extend the BaseAdapter to create the custom adapter for the country code listview
public final class CountryAdapter extends BaseAdapter {

  /**
   * The list is stored as passed, not copied, so it is shared with the caller.
   */
  private List<CountryCode> countries;
  private LayoutInflater inflater;

  public CountryAdapter(Context context, List<CountryCode> countries) {
    this.countries = countries;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public final int getCount() {
    return countries == null ? 0 : countries.size();
  }

  @Nullable
  private CountryCode getCountry(int position) {
    return countries == null ? null : countries.get(position);
  }

  @Override
  public final long getItemId(int position) {
    // Every item reports id 0, so the id given to click listeners carries no meaning and the
    // position must be used instead.
    return 0;
  }

  @Override
  @Nullable
  public final Object getItem(int position) {
    return getCountry(position);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused when one is offered, and a new row is inflated only when there is
    // none. The child views are looked up again on every call.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_country, parent, false);
    }

    // This can only be null when the list is null, and then getCount is 0, so the list view
    // requests no rows.
    CountryCode country = getCountry(position);
    ImageView imgFlag = convertView.findViewById(R.id.imgFlag);
    TextView name = convertView.findViewById(R.id.tv_list_item_country_name);
    TextView txtCountryCode = convertView.findViewById(R.id.txtCountryCode);

    name.setText(country.name);
    txtCountryCode.setText(country.dialCodeLabel);
    imgFlag.setImageResource(country.flagResId);
    return convertView;
  }
}
