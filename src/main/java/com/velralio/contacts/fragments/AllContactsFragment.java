/*
 * Shows the signed-in user's followed contacts and, while a search query is set, server search
 * results below them, both in one sectioned RecyclerView. The followed list is read from the local
 * contacts content provider through a CursorLoader (id 1), while loadContacts fetches contacts
 * from the server and writes them into that provider. The search query is the shared state:
 * onQueryChanged, onRefresh and the scroll listener change searchQuery and searchOffset, and the
 * loader and network callbacks read them. Follow and delete actions call the contacts API and then
 * update the provider and the adapter's sections.
 */
package com.velralio.contacts.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.SuggestPrefs;
import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.ui.EndlessScrollListener;
import com.velralio.app.ui.ViewClickListener;
import com.velralio.app.utils.UiHelper;
import com.velralio.contacts.adapters.ContactsSection;
import com.velralio.contacts.adapters.EmptyAwareAdapter;
import com.velralio.contacts.cursor.ContactSyncer;
import com.velralio.contacts.cursor.UserCursor;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.profile.data.models.User;
import com.velralio.tabs.tab.BaseFragment;
import com.velralio.tabs.tab.TabTitleProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Receives search text from the tabs container through onQueryChanged and supplies its tab title
 * through getTitleRes.
 */
public class AllContactsFragment extends BaseFragment implements ContactsTabsFragment.SearchQueryListener, TabTitleProvider {

    @BindView(R.id.rv_all_contacts)
    RecyclerView mContactsRecyclerView;

    @BindView(R.id.contacts_empty_view)
    TextView mEmptyView;

    @BindView(R.id.srl_contacts)
    SwipeRefreshLayout mRefresh;

    /**
     * Holds the "following" and "follow" sections; its selectedPosition and its empty-state
     * callback are used throughout the listeners below.
     */
    EmptyAwareAdapter adapter;
    private ContactsSection followingSection, searchingSection;

    /**
     * Start index sent with the next search request. It is reset to 0 for a new query or a refresh
     * and raised by 15 for each further page, so the second page asks for start 15, count 15.
     */
    private int searchOffset;
    /**
     * Null means no search is active; in that case the loader shows every friend, paging does
     * nothing and the empty text is the no-contacts message.
     */
    private String searchQuery;

    /**
     * Passed to EmptyAwareAdapter together with itemClickListener.
     */
    private static final int[] ICONS = {R.drawable.ic_trash, R.drawable.ic_contacts_close};

    public AllContactsFragment() {
    }

    public static AllContactsFragment newInstance() {
        return new AllContactsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_all_contacts, container, false);
        unbinder = ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The section tags given here must match the keys used in addSection and in later
        // getSection calls, because the click listeners look sections up by these strings.
        adapter = new EmptyAwareAdapter(adapterListener, ICONS, itemClickListener);
        followingSection = new ContactsSection("following", true, R.string.vquick_people_you_are_following_header,
                contactClickListener);
        searchingSection = new ContactsSection("follow", false, R.string.vquick_people_you_are_searching_header,
                contactClickListener);

        adapter.addSection("following", followingSection);
        adapter.addSection("follow", searchingSection);

        followingSection.setHasHeader(false);
        searchingSection.setHasHeader(false);

        mContactsRecyclerView.setHasFixedSize(true);
        mContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mContactsRecyclerView.addOnScrollListener(scrollListener);
        mContactsRecyclerView.setAdapter(adapter);

        mRefresh.setOnRefreshListener(refreshListener);

        // Loader id 1 is the same id that onQueryChanged and onRefresh restart and onDestroyView
        // destroys.
        getLoaderManager().initLoader(1, null, loaderCallbacks);

        // Guests get no server fetch, and pull-to-refresh is disabled for them below.
        if (!UserPreferences.getInstance().isGuest()) {
            loadContacts();
        }
        new SwipeActionCallback().attach(mContactsRecyclerView);
        mRefresh.setEnabled(!UserPreferences.getInstance().isGuest());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public final void onQueryChanged(String newQuery) {
        resetSelection();
        searchOffset = 0;
        // An empty string is stored as null, so clearing the search box behaves the same as never
        // having searched.
        searchQuery = TextUtils.isEmpty(newQuery) ? null : newQuery;
        // Pull-to-refresh is turned on only when no search is active and the user is not a guest.
        mRefresh.setEnabled(searchQuery == null && !UserPreferences.getInstance().isGuest());

        if (searchQuery != null) {
            searchUsers(false);
        } else {
            searchingSection.setUsers(Collections.<User>emptyList());
        }

        // Restarting makes onCreateLoader build a new selection from the updated searchQuery, so
        // the followed list is filtered by the same text.
        getLoaderManager().restartLoader(1, null, loaderCallbacks);
    }

    /**
     * The server list is not shown directly. onNext converts it to ContentValues and hands it to
     * ContactSyncer, and the visible list comes from the loader's cursor over the same provider.
     */
    private void loadContacts() {
        disposables.add(ApiServiceProvider
                .createContactsApiService()
                .getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber<List<User>>() {

                    @Override
                    public void onNext(List<User> contacts) {
                        List<ContentValues> contactValues = new UserCursor(null).toContentValues(contacts);
                        ContactSyncer.syncContacts(getActivity(), contactValues);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Stops the pull-to-refresh spinner started by the swipe gesture.
                        mRefresh.setRefreshing(false);
                    }
                })
        );
    }

    /**
     * Requests one page of 15 users for searchQuery starting at searchOffset. With append true the
     * page is added to the end of the current results, and otherwise it replaces them.
     */
    private void searchUsers(final boolean append) {
        // The query is captured at request time so that onNext can drop a response that arrives
        // after the user has already typed a different query.
        final String query = searchQuery;
        disposables.add(ApiServiceProvider
                .createContactsApiService()
                .searchUser(searchQuery, searchOffset, 15)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber<List<User>>() {

                    @Override
                    public void onNext(List<User> users) {
                        if (!TextUtils.equals(query, searchQuery)) {
                            return;
                        }
                        if (append) {
                            searchingSection.users.addAll(users);
                        } else {
                            searchingSection.setUsers(users);
                        }
                        adapter.notifyDataSetChanged();
                        Map<String, String> props = new HashMap<>();
                        props.put("vq_search_keyword", searchQuery);
                        EventTracker.logEventWithProperties("vq_search_contact", props);
                    }
                })
        );
    }

    //region Defaults

    private void onRefresh() {
        // Clears the search state, then reloads the local list and fetches from the server again.
        searchQuery = null;
        searchOffset = 0;
        mEmptyView.setVisibility(View.GONE);
        getLoaderManager().restartLoader(1, null, loaderCallbacks);
        loadContacts();
    }

    /**
     * Gives the currently selected row back to adapter.selectItem. The view holder is null when
     * that row is not laid out on screen.
     */
    private void resetSelection() {
        int position = adapter.selectedPosition;
        if (position != RecyclerView.NO_POSITION) {
            RecyclerView.ViewHolder vh = mContactsRecyclerView.findViewHolderForAdapterPosition(position);
            adapter.selectItem(vh, position);
        }
    }

    /**
     * Loads further search pages only while a search is active. Without a query the followed list
     * comes entirely from the cursor, so there is nothing to page.
     */
    private EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore() {
            if (searchQuery != null) {
                searchOffset += 15;
                searchUsers(true);
            }
        }
    };

    private ContactsTabsFragment.EmptyStateListener adapterListener = new ContactsTabsFragment.EmptyStateListener() {
        @Override
        public void onEmptyStateChanged(boolean isEmpty) {
            // The text depends on whether a search is active, so an empty result shows the search
            // message and an empty friend list shows the no-contacts message.
            mEmptyView.setText(getString(searchQuery != null ? R.string.text_empty_search : R.string.no_contacts));
            mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * The position is an index into the section's users list, not an adapter position, and
     * sectionTag picks which section it belongs to.
     */
    private ViewClickListener contactClickListener = new ViewClickListener() {
        @Override
        public void onItemClick(int action, String sectionTag, final int position) {
            resetSelection();

            final ContactsSection section = (ContactsSection) adapter.getSection(sectionTag);
            final User user = section.users.get(position);
            switch (action) {
                case R.id.contactAvatar:
                    Navigator.openProfile(getActivity(), user);
                    break;

                // A click reported with View.NO_ID is handled the same way as the conversation
                // button.
                case View.NO_ID:
                case R.id.contactConversation:
                    Navigator.openConversation(getActivity(), user.getId(), user.getDisplayName());
                    EventTracker.logEventWithProperties("vq_contacts_goto_conversation", null);
                    break;

                case R.id.contactFollow:
                    // Follows the user on the server. Progress is shown when the subscription
                    // starts and hidden when it completes.
                    disposables.add(ApiServiceProvider
                                    .createContactsApiService()
                                    .addContact(user.getId())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new NetworkErrorSubscriber<User>() {

                                        @Override
                                        public void onStart() {
                                            super.onStart();
                                            showProgress();
                                        }

                                        @Override
                                        public void onComplete() {
                                            super.onComplete();
                                            hideProgress();
                                        }

                                        @Override
                                        public void onNext(User newContact) {
                                            // The new contact is saved to the local store, which
                                            // is where the followed list is loaded from.
                                            LocalContentStore.getInstance(getActivity()).saveContact(newContact);

                                            String contactName;
                                            // The display name is preferred, and the plain name is
                                            // used when the display name is empty. The same value
                                            // fills both placeholders of the alert message.
                                            if (!TextUtils.isEmpty(newContact.getDisplayName())) {
                                                contactName = newContact.getDisplayName();
                                            } else {
                                                contactName = newContact.getName();
                                            }
                                            String followingTitle = getActivity().getString(R.string.alert_title_following);
                                            String followingMessage = String.format(getActivity().getString(R.string.alert_message_following), contactName, contactName);
                                            UiHelper.showAlertDialog(followingTitle, followingMessage, getActivity(), null);

                                            // removing from action list
                                            // The user is looked up again because the list may
                                            // have changed since the click.
                                            int index = section.users.indexOf(user);
                                            if (index >= 0) {
                                                section.removeUser(index);
                                                // The section index is converted to an adapter
                                                // position so that only that one row is animated
                                                // out.
                                                adapter.notifyItemRemoved(adapter.getPositionInAdapter(sectionTag, index));
                                            }

                                            EventTracker.logEventWithProperties("vq_contacts_follow_user", null);
                                        }
                                    })
                    );
                    break;
            }
        }
    };
    //endregion

    //region Listeners

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The delete action always works on the "following" section, whatever section the
            // clicked row belongs to.
            final ContactsSection section = (ContactsSection) adapter.getSection("following");
            int previous = adapter.selectedPosition;
            // The holder of the previously selected row is looked up before the switch and is
            // passed to selectItem together with the new position at the end.
            RecyclerView.ViewHolder vh = mContactsRecyclerView.findViewHolderForAdapterPosition(previous);
            int newPosition = mContactsRecyclerView.findContainingViewHolder(view).getAdapterPosition();
            // Only tag 0 opens the delete dialog. Any other tag just changes the selection.
            switch ((Integer) view.getTag()) {
                case 0:
                    UiHelper.showTwoButtonDialog(getString(R.string.title_delete),
                            getString(R.string.contact_do_you_want_to_delete),
                            getString(R.string.yes),
                            getString(R.string.no),
                            getActivity(),
                            (android.content.DialogInterface dialog, int which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // remove the contact
                                    final int actualPosition = newPosition - 1;
                                    // The contact id is read when the user confirms, using the
                                    // index one below the clicked adapter position.
                                    final long contactId = section.users.get(actualPosition).getId();

                                    disposables.add(ApiServiceProvider
                                            .createContactsApiService()
                                            .removeContact(contactId)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeWith(new NetworkErrorSubscriber<Response<Void>>() {
                                                @Override
                                                public void onStart() {
                                                    super.onStart();
                                                    showProgress();
                                                }

                                                @Override
                                                public void onComplete() {
                                                    super.onComplete();
                                                    hideProgress();
                                                }

                                                @Override
                                                public void onNext(Response<Void> response) {
                                                    // A non-2xx reply is turned into an HttpException
                                                    // and passed to onError, so the local data and the
                                                    // list are left unchanged.
                                                    if (!response.isSuccessful()) { onError(new HttpException(response)); return; }

                                                    // mark as not a friend if this contact has messages, otherwise delete
                                                    ContentResolver resolver = getActivity().getContentResolver();
                                                    // If this contact's row has last_message_date above 0,
                                                    // the contact is only marked as not a friend. Otherwise
                                                    // its row is deleted.
                                                    Cursor cursor = resolver.query(DbContract.Contact.CONTENT_URI,
                                                            null,
                                                            "contact_id = ? AND last_message_date > ?",
                                                            new String[]{String.valueOf(contactId), "0"},
                                                            null);
                                                    if(cursor!=null && cursor.getCount()>0) {
                                                        ContentValues values = new ContentValues();
                                                        values.put("is_friend", 0);
                                                        resolver.update(DbContract.Contact.CONTENT_URI,
                                                                values,
                                                                "contact_id = ?",
                                                                new String[]{String.valueOf(contactId)});
                                                    }else{
                                                        resolver.delete(DbContract.Contact.CONTENT_URI,
                                                                "contact_id = ?",
                                                                new String[]{String.valueOf(contactId)});
                                                    }

                                                    // The cursor is used only to test whether a matching
                                                    // row exists, so it is closed once update or delete
                                                    // has been chosen.
                                                    if(cursor != null) {
                                                        cursor.close();
                                                    }

                                                    // remove from view
                                                    section.removeUser(actualPosition);
                                                    // The adapter is notified with the original adapter
                                                    // position, while the section list is changed at the
                                                    // index one lower.
                                                    adapter.notifyItemRemoved(newPosition);

                                                    EventTracker.logEvent("vq_contacts_remove_contact");
                                                }
                                            })
                                    );
                                }
                            });

                    break;
            }
            adapter.selectItem(vh, newPosition);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> onRefresh();

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // With searchQuery "an", the selection matches display names containing "an" among
            // friends who are not blocked, with arguments {"%an%", "1", "0"}. Without a query,
            // only the friend and not-blocked conditions apply.
            String where = searchQuery != null ? "display_name LIKE ? AND is_friend = ? AND is_blocked = ?" : "is_friend = ? AND is_blocked = ?";
            String[] params = searchQuery != null ? new String[]{"%" + searchQuery + "%", "1", "0"} : new String[]{"1", "0"};
            // Rows with a reg_date come first (sort key 1), then rows without one (key 2). Each
            // group is sorted by display name, ignoring case.
            return new CursorLoader(getActivity(), DbContract.Contact.CONTENT_URI, null, where, params, "case when reg_date IS NOT NULL then 1 else 2 end , display_name COLLATE NOCASE");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Every load replaces the whole following section with the cursor's rows, and
            // notifyDataSetChanged then redraws all rows.
            List<User> contacts = new UserCursor(data).toUsers();
            followingSection.setUsers(contacts);
            adapter.notifyDataSetChanged();
            // The count is stored only when no search filter is applied.
            if (searchQuery == null) {
                // The stored count therefore reflects the full list of friends who are not
                // blocked.
                SuggestPrefs.getInstance().setFollowersCount(contacts.size());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    //endregion

    @Override
    public final int getTitleRes() {
        return R.string.title_contacts;
    }
}
