/*
 * Lists the contacts marked as blocked in the local contact table and lets the user open a profile
 * or unblock one. The list is filled at creation from a direct query, then kept current by a
 * cursor loader running the same query. setupToolbar fetches the blocked list from the server and
 * bulk-inserts it into that table, and swipe-to-refresh repeats that fetch. Unblock requests
 * arrive as UnblockRequest events on the bus, are confirmed in a dialog and sent to the server; on
 * success, is_blocked is cleared on the matching row.
 */
package com.velralio.settings.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.app.BusProvider;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.db.CursorMapper;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.data.models.User;
import com.velralio.settings.adapters.BlockedUsersAdapter;
import com.velralio.settings.blocking.UnblockRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the list of users that are blocked by the current user
 */
public class BlockedUsersActivity extends ToolbarActivity
        implements LoaderManager.LoaderCallbacks {

    private BlockedUsersAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> refreshUsers();

    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        openProfile(parent, view, position, id);
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows with is_blocked equal to 1, sorted by display name ignoring case, which is
        // the same selection and order as the direct query in onCreate, so both give the adapter
        // the same rows.
        return new CursorLoader(this,
                DbContract.Contact.CONTENT_URI,
                null,
                "is_blocked = ?",
                new String[]{"1"},
                "display_name COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Hands each newly loaded cursor to the adapter so the list follows the loader's data.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader is reset so the list stops reading from it.
        adapter.changeCursor(null);
    }

    /**
     * Starts a new server fetch and clears the refresh spinner at once, without waiting for the
     * request to finish.
     */
    private void refreshUsers() {
        setupToolbar();
        swipeRefresh.setRefreshing(false);
    }

    private void openProfile(AdapterView parent, View view, int position, long id) {
        // The adapter item at a position is the cursor moved to that row, so contact_id is read
        // from the tapped contact; ProfileActivity receives it under the contact.id extra.
        Cursor cursor = (Cursor) adapter.getItem(position);
        Long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));

        Intent profileIntent = new Intent(this, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("contact.id", contactId);
        profileIntent.putExtras(bundle);
        startActivity(profileIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        // Starts loader 11 with this activity as its callbacks; its results replace the cursor the
        // adapter is built with below.
        getSupportLoaderManager().initLoader(11, null, this);
        setTitle(R.string.settings_blocked_users);

        // initialize the list
        ListView blockedUsersListView = (ListView) findViewById(R.id.blockedUsersListView);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_activity_blocked_users);
        blockedUsersListView.setOnItemClickListener(itemClickListener);
        swipeRefresh.setOnRefreshListener(refreshListener);
        Cursor cursor = getContentResolver().query(
                DbContract.Contact.CONTENT_URI, null,
                "is_blocked = ?", new String[]{"1"},
                "display_name COLLATE NOCASE");

        adapter = new BlockedUsersAdapter(this, cursor);
        blockedUsersListView.setAdapter(adapter);

        // event bus
        BusProvider.getInstance().register(this);

        setupToolbar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the register call in onCreate, so UnblockRequest events
        // are delivered only while the activity exists.
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onUnblockUserClicked(UnblockRequest request) {
        // Asks for confirmation first; the dialog's listener passes the pressed button to
        // unblockUser, which acts only on the positive one.
        UiHelper.showTwoButtonDialogRes(R.string.alert_title_unblock,
                R.string.alert_message_unblock_user, R.string.alert_title_unblock, R.string.cancel,
                this, (di, i) -> unblockUser(request, di, i));
    }

    private void setupToolbar() {
        // perform the request from the server
        Call<List<User>> request = ApiServiceProvider.createSettingsApiService().getBlockedUsers();
        // Runs asynchronously; on a successful response each User is mapped to ContentValues and
        // the whole array goes to the contact table in one bulkInsert, while a failed call is
        // ignored and leaves the table as it was.
        request.enqueue(new retrofit2.Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (response.isSuccessful()) {
                    // store the data
                    LocalContentStore localContentStore = LocalContentStore.getInstance(BlockedUsersActivity.this);
                    List<User> blockedUsers = response.body();
                    ContentValues[] contentValueses = new ContentValues[blockedUsers.size()];
                    for (int i = 0; i < blockedUsers.size(); i++) {
                        contentValueses[i] = CursorMapper.getInstance().toContentValues(blockedUsers.get(i));
                    }
                    localContentStore.context.getContentResolver().bulkInsert(DbContract.Contact.CONTENT_URI, contentValueses);
                }
            }
            @Override public void onFailure(Call<List<User>> call, Throwable t) {}
        });
    }

    private void unblockUser(UnblockRequest request, DialogInterface dialog, int selected) {
        if (selected == DialogInterface.BUTTON_POSITIVE) {
            final Long userId = request.userId;
            showProgress();
            ApiServiceProvider.createProfileApiService().unblockUserOld(userId).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    hideProgress();
                    // An error status only hides the progress, so the local row keeps is_blocked
                    // set.
                    if (!response.isSuccessful()) {
                        return;
                    }
                    ContentValues values = new ContentValues();
                    values.put("is_blocked", 0);
                    LocalContentStore localContentStore = LocalContentStore.getInstance(BlockedUsersActivity.this);
                    // Clears is_blocked on the row whose contact_id equals the unblocked user id,
                    // which takes it out of the is_blocked = 1 selection the list uses.
                    localContentStore.context.getContentResolver().update(
                            DbContract.Contact.CONTENT_URI,
                            values,
                            "contact_id = ?",
                            new String[] { String.valueOf((long) userId) });
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    hideProgress();
                }
            });
        }
    }
}
