/*
 * Lists contacts whose last message date is above zero, newest first, using CursorLoader id 1 on
 * the contacts content URI. The list can be filtered by a name substring sent from the parent
 * tab's search box. Each loaded row is copied into a ContactRecord in the adapter's list, and the
 * adapter reports emptiness back through emptyStateListener. Tapping a row opens the conversation
 * and tapping its avatar opens the profile. The adapter's action buttons lead to
 * actionClickListener, where action 0 asks before clearing the history. Row taps and query changes
 * first clear any selected row through finishPendingAction.
 */
package com.velralio.contacts.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velralio.R;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.UiHelper;
import com.velralio.contacts.adapters.RecentContactsAdapter;
import com.velralio.contacts.cursor.UserCursor;
import com.velralio.contacts.data.model.ContactRecord;
import com.velralio.db.DbContract;
import com.velralio.tabs.tab.BaseFragment;
import com.velralio.tabs.tab.TabTitleProvider;

import java.util.ArrayList;
import java.util.List;

public class RecentContactsFragment extends BaseFragment implements ContactsTabsFragment.SearchQueryListener, TabTitleProvider {

    /**
     * Icons handed to the adapter for row actions; actionClickListener acts only on tag 0, the
     * delete action.
     */
    private static final int[] menuIcons = new int[]{R.drawable.ic_trash, R.drawable.ic_contacts_close};

    @BindView(R.id.rv_recent_contacts)
    RecyclerView mRecentContactsRecyclerView;

    @BindView(R.id.contacts_empty_view)
    TextView mEmptyView;

    private RecentContactsAdapter adapter;

    private String searchQuery;

    public RecentContactsFragment() {
    }

    public static RecentContactsFragment newInstance() {
        return new RecentContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_recent_contacts, container, false);
        // unbinder is inherited from BaseFragment; the generated binding class fills both
        // @BindView fields here.
        unbinder = ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 1 is shared with restartLoader in onQueryChanged and destroyLoader in
        // onDestroyView.
        getLoaderManager().initLoader(1, null, loaderCallbacks);
        adapter = new RecentContactsAdapter(rowClickListener, emptyStateListener, menuIcons, actionClickListener);
        mRecentContactsRecyclerView.setHasFixedSize(true);
        mRecentContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecentContactsRecyclerView.setAdapter(adapter);
        new SwipeActionCallback().attach(mRecentContactsRecyclerView);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader with the view makes a later view run a fresh query instead of
        // reusing old results.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public final void onQueryChanged(String query) {
        finishPendingAction();
        // An empty query becomes null, which selects the unfiltered query and the no_contacts
        // empty text. For example, "" gives args {"0"}, while "an" gives {"0", "%an%"}.
        searchQuery = TextUtils.isEmpty(query) ? null : query;
        // Restarting discards the running loader and calls onCreateLoader again, which reads the
        // new searchQuery.
        getLoaderManager().restartLoader(1, null, loaderCallbacks);
    }

    /**
     * Clears the selection of the currently selected item, if any.
     */
    private void finishPendingAction() {
        int position = adapter.selectedPosition;
        if (position != RecyclerView.NO_POSITION) {
            adapter.selectItem(mRecentContactsRecyclerView.findViewHolderForAdapterPosition(position), position);
        }
    }

    private View.OnClickListener rowClickListener = this::onRowClicked;

    private void onRowClicked(View view) {
        finishPendingAction();
        // The clicked view may be the row itself or the avatar inside it; the containing view
        // holder gives the row's position either way.
        int position = mRecentContactsRecyclerView.findContainingViewHolder(view).getAdapterPosition();
        ContactRecord clipRecord = adapter.getItem(position);
        // A view without an id (the row itself) opens the conversation, and the avatar opens the
        // profile; other ids do nothing. syncedAt holds the contact_id column, as filled in
        // onLoadFinished.
        switch (view.getId()) {
            case View.NO_ID:
                Navigator.openConversation(getActivity(), clipRecord.syncedAt, clipRecord.displayName);
                break;
            case R.id.contactAvatar:
                Navigator.openProfileById(getActivity(), clipRecord.syncedAt);
                break;
        }
    }

    @Override
    public final int getTitleRes() {
        return R.string.title_recent;
    }

    private ContactsTabsFragment.EmptyStateListener emptyStateListener = new ContactsTabsFragment.EmptyStateListener() {
        @Override
        public void onEmptyStateChanged(boolean empty) {
            // The text follows the current filter: the empty-search message while a query is
            // active, and no_contacts otherwise.
            mEmptyView.setText(getString(searchQuery != null ? R.string.text_empty_search : R.string.no_contacts));
            mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * The raw callbacks type is why onLoadFinished receives an Object and casts it to Cursor.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // last_message_date > 0 keeps only contacts with a message; confirmDelete sets it to
            // 0, so that contact drops out on the next load. The query is bound as a LIKE argument
            // wrapped in %, so it matches anywhere in display_name.
            String selection = searchQuery != null ? "last_message_date > ? AND display_name LIKE ?" :
                    "last_message_date > ?";

            String[] selectionArgs = searchQuery != null ? new String[]{"0", "%" + searchQuery + "%"} : new String[]{"0"};

            // A null projection returns all columns, and the newest last message comes first.
            return new CursorLoader(getActivity(), DbContract.Contact.CONTENT_URI, null, selection,
                    selectionArgs, "last_message_date DESC");
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            // The loop moves the wrapped cursor while values are read through userCursor, so both
            // must reflect the same row position.
            UserCursor userCursor = new UserCursor(cursor);
            List<ContactRecord> contactRecords = new ArrayList<>();

            Cursor wrappedCursor = userCursor.getWrappedCursor();
            if (wrappedCursor.moveToFirst()) {
                do {
                    ContactRecord contactRecord = new ContactRecord();
                    // Columns do not match field names: contact_id goes to syncedAt, last_message
                    // to phone, avatar to updatedAt, unread_messages to status and
                    // last_message_date to createdAt.
                    contactRecord.syncedAt = userCursor.getLong(userCursor.getColumnIndex("contact_id"));
                    contactRecord.displayName = userCursor.getString(userCursor.getColumnIndex("display_name"));
                    contactRecord.phone = userCursor.getString(userCursor.getColumnIndex("last_message"));
                    contactRecord.updatedAt = userCursor.getLong(userCursor.getColumnIndex("avatar"));
                    contactRecord.status = userCursor.getInt(userCursor.getColumnIndex("unread_messages"));
                    contactRecord.createdAt = userCursor.getLong(userCursor.getColumnIndex("last_message_date"));
                    contactRecords.add(contactRecord);
                } while (wrappedCursor.moveToNext());
            }
            // The existing adapter list is refilled in place and a full change is signalled, so
            // the adapter instance stays the same.
            adapter.items.clear();
            adapter.items.addAll(contactRecords);
            adapter.notifyDataSetChanged();
        }

        // The cursor's data was already copied into records, so nothing is held here that needs
        // clearing.
        @Override
        public void onLoaderReset(Loader loader) {
            //do nothing
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The holder of the selected row is found before handling; after any action id,
            // selectItem is called with it and the clicked position.
            int position = adapter.selectedPosition;
            RecyclerView.ViewHolder holder = mRecentContactsRecyclerView.findViewHolderForAdapterPosition(position);

            int clickedPosition = mRecentContactsRecyclerView.findContainingViewHolder(view).getAdapterPosition();
            // The action index comes from the view's tag, which must hold an Integer; 0 is delete,
            // and other values take no action.
            int actionId = (int) view.getTag();
            ContactRecord record = adapter.getItem(clickedPosition);
            switch (actionId) {
                case 0:
                    UiHelper.showTwoButtonDialog(getString(R.string.title_delete), getString(R.string.delete_clip_text),
                            getString(R.string.yes), getString(R.string.no), getActivity(), (dialogInterface, which) -> confirmDelete(record, clickedPosition, dialogInterface, which));
                    break;
            }
            adapter.selectItem(holder, clickedPosition);
        }

        private void confirmDelete(ContactRecord record, int position, DialogInterface dialog, int which) {
            // Runs only for the positive button. Instead of deleting the contact, it zeroes its
            // last message date and text. It then deletes conversation rows received from the
            // contact, or sent to the contact by the current user. For contact 42 and user 7, that
            // removes rows where received_from=42 or (send_to=42 and received_from=7).
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Context mContext = getActivity();
                ContentValues values = new ContentValues();
                values.put("last_message_date", 0);
                values.put("last_message", "");
                mContext.getContentResolver().update(DbContract.Contact.CONTENT_URI, values,
                        "contact_id = ?", new String[]{String.valueOf(record.syncedAt)});
                mContext.getContentResolver().delete(DbContract.Conversation.CONTENT_URI, "received_from = ? OR " +
                        "(send_to = ? AND received_from = ?)", new String[]{String.valueOf(record.syncedAt), String.valueOf(record.syncedAt), String.valueOf(UserPreferences.getInstance().getUserId())});
                // The position captured when the dialog opened is removed locally, without
                // reloading the list.
                adapter.items.remove(position);
                adapter.notifyItemRemoved(position);
            }
        }
    };
}
