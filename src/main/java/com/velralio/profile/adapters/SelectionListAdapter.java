/*
 * Lists CountryListItem entries, each either a group header or a selectable row. getView inflates
 * a new view on every call: a header entry gets the group title layout with its label, and any
 * other entry gets the selection row with its label and a check image shown only when the entry is
 * selected. getCount and getItem read the list handed to the constructor.
 */
package com.velralio.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.auth.data.country.CountryListItem;

import java.util.ArrayList;

public final class SelectionListAdapter extends ArrayAdapter {
    private final Context context;
    private final ArrayList<CountryListItem> items;

    public SelectionListAdapter(Context context, ArrayList<CountryListItem> items) {
        super(context, R.layout.selection_row, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of a NullPointerException.
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return this.getEntry(position);
    }

    /**
     * Typed access to the same entry getItem returns as an Object.
     */
    public CountryListItem getEntry(int position) {
        return this.items.get(position);
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // isHeader picks the layout, so a header and a row at the same position never share a
        // view.
        if (!items.get(position).isHeader) {
            View rowView = inflater.inflate(
                    R.layout.selection_row, parent, false);

            ImageView div_check_done = (ImageView) rowView
                    .findViewById(R.id.selection);
            TextView txtName_simbol = (TextView) rowView
                    .findViewById(R.id.name);
            txtName_simbol.setText(items.get(position).label);

            // GONE rather than INVISIBLE, so an unselected row reserves no space for the check
            // image.
            div_check_done
                    .setVisibility((!items.get(position).isSelected) ? View.GONE
                            : View.VISIBLE);
            return rowView;
        } else {
            View header = inflater.inflate(R.layout.group_title, parent, false);
            TextView txt = (TextView) header.findViewById(R.id.txtGroupSimvol);
            txt.setText(items.get(position).label);
            return header;
        }
    }


}
