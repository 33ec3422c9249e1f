/*
 * Shows a ProfileFragment for one user. The User comes either from a local contact lookup by
 * "contact.id" or from a parcelable "contact" extra. With an id, the activity queries the content
 * provider for the row with that contact_id and copies the first row's columns into a new User. If
 * no row matches, it uses a bare User carrying only the id. With neither extra, an empty User is
 * passed to the fragment.
 */
package com.velralio.profile.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velralio.R;
import com.velralio.contacts.cursor.UserCursor;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.profile.data.models.User;
import com.velralio.profile.fragments.ProfileFragment;

public class ProfileActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        User contact = new User();
        // "contact.id" wins when both extras are present; "contact" is then ignored.
        if (getIntent().hasExtra("contact.id")) {
            long contactId = getIntent().getLongExtra("contact.id", 0);
            Cursor cursor = LocalContentStore.getInstance(this).context
                    .getContentResolver().query(DbContract.Contact.CONTENT_URI, null, "contact_id = ?", new String[]{String.valueOf(contactId)}, null);
            UserCursor contactsCursor = new UserCursor(cursor);

            User userData = null;
            // Only the first matching row is read.
            if (contactsCursor.getWrappedCursor().moveToFirst()) {
                userData = new User();
                userData.setDisplayName(contactsCursor.getString(contactsCursor.getColumnIndex("display_name")));
                userData.setName(contactsCursor.getString(contactsCursor.getColumnIndex("user_name")));
                userData.setPhone(contactsCursor.getString(contactsCursor.getColumnIndex("phone")));
                userData.setId(contactsCursor.getLong(contactsCursor.getColumnIndex("contact_id")));
                // The stored avatar value is narrowed from long to int.
                userData.setAvatar((int) contactsCursor.getLong(contactsCursor.getColumnIndex("avatar")));
                // Flag columns count as true only when they hold exactly 1.
                userData.setFollowing(contactsCursor.getLong(contactsCursor.getColumnIndex("is_friend")) == 1);
                userData.setContactBlocked(contactsCursor.getLong(contactsCursor.getColumnIndex("is_blocked")) == 1);
                // A NULL reg_date stays null instead of being read as 0.
                userData.setRegDate(!contactsCursor.isNull(contactsCursor.getColumnIndex("reg_date")) ?
                        contactsCursor.getLong(contactsCursor.getColumnIndex("reg_date")) : null);
            }
            // The cursor is closed here, after the row has been copied out.
            cursor.close();

            if (userData != null) {
                contact = userData;
            } else {
                contact.setId(contactId);
            }
        } else if (getIntent().hasExtra("contact")) {
            contact = (User) getIntent().getExtras().getParcelable("contact");
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment receives whichever User was resolved above, even one holding only an id.
        transaction.add(R.id.content_frame, ProfileFragment.newInstance(contact)).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's home/up button simply finishes this activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
