/*
 * Shows the contacts that have a registration date so the user can pick one, leaving out the
 * contact whose id arrives in the "ignoreContact" extra, and hands the choice back to the calling
 * activity. The cursor queried in onCreate backs the list adapter for the activity's whole life
 * and is closed in onDestroy. A tap copies that row's display name and contact id into the result
 * as "name" and "id", sets RESULT_OK and finishes.
 */
package com.velralio.chat.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.chat.adapters.ContactsAdapter;
import com.velralio.db.DbContract;

public class SelectContactActivity extends ToolbarActivity {

    private Cursor contacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        String ignoreId = getIntent().getStringExtra("ignoreContact");

        // Registered contacts except the ignored one, newest registrations first
        ContentResolver cr = getContentResolver();
        // Contacts with the same registration date fall back to alphabetical order by display
        // name.
        contacts = cr.query(DbContract.Contact.CONTENT_URI, null,
                "reg_date IS NOT NULL AND contact_id != ?",
                new String[]{ignoreId},
                "reg_date DESC, display_name");

        final ContactsAdapter adapter = new ContactsAdapter(this, contacts);
        ListView listView = (ListView) findViewById(R.id.selectContactListView);

        listView.setAdapter(adapter);


        listView.setOnItemClickListener((parent, view, position, id) -> {
            Cursor cursor = adapter.getCursor();
            // When the position can't be reached, the tap is ignored and the activity stays open.
            if (cursor.moveToPosition(position)) {
                String contactName = cursor.getString(cursor.getColumnIndex("display_name"));
                long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));

                Intent result = new Intent();
                Bundle b = new Bundle();
                b.putString("name", contactName);
                b.putLong("id", contactId);
                result.putExtras(b);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        this.setTitle(R.string.title_activity_contacts_pager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contacts != null) {
            contacts.close();
        }
    }

}
