/*
 * Lists the address book contacts that have a phone number, lets the user tick them, and posts the
 * ticked numbers to the settings API. onCreate wires the toolbar menu, search view, select-all
 * checkbox and list, then setupToolbar either loads the contacts once permission is granted or
 * shows a permission snackbar; onRestart repeats that check. globalContacts holds every loaded
 * ContactContainer and shownContacts holds those on screen, both sharing the same container
 * objects, so a selection made in a search result survives clearing the search. buildInvitePayload
 * reads selections from globalContacts, both to decide whether the invite button shows and to form
 * the request body.
 */
package com.velralio.settings.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.App;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.PermissionHelper;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.ui.RecyclerItemTouchListener;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.settings.adapters.InviteContactsAdapter;
import com.velralio.settings.data.models.ContactContainer;

import ds.rxcontacts.Contact;
import ds.rxcontacts.Filter;
import ds.rxcontacts.RxContacts;
import ds.rxcontacts.Sorter;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InviteContactActivity extends ToolbarActivity {

    @BindView(R.id.rv_addressbook_contacts)
    RecyclerView mContactsRecyclerView;

    @BindView(R.id.fab)
    FloatingActionButton mInviteButton;

    @BindView(R.id.pbContacsLoading)
    ProgressBar mPbContacsLoading;

    @BindView(R.id.contacts_empty_view)
    TextView mContactsEmptyText;

    /**
     * Kept so row taps can tell whether the search view is expanded; the invite button stays
     * hidden while it is.
     */
    private MenuItem searchItem;
    // Contacts currently shown in the list (all of them, or the search result)
    private List<ContactContainer> shownContacts;
    // All address book contacts that have at least one phone
    private List<ContactContainer> globalContacts;

    private InviteContactsAdapter adapter;
    /**
     * The tapped position indexes shownContacts, which matches the adapter's rows because every
     * change to shownContacts is passed to adapter.setContacts. Search results hold the same
     * objects as globalContacts, so the flip is also seen by buildInvitePayload.
     */
    private RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerItemTouchListener(App.getAppContext(), new RecyclerItemTouchListener.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            ContactContainer container = shownContacts.get(position);
            container.setSelected(!container.isSelected());
            shownContacts.set(position, container);
            adapter.notifyItemChanged(position);
            if (!searchItem.isActionViewExpanded()) {
                if (!buildInvitePayload().isEmpty()) {
                    mInviteButton.setVisibility(View.VISIBLE);
                } else {
                    mInviteButton.setVisibility(View.GONE);
                }
            }
        }
    });

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {

            // Starting from the full list means an empty query restores every contact.
            shownContacts = globalContacts;

            if (!query.isEmpty() && query.length() > 0) {
                // Matching is a case-insensitive substring test: the query "an" keeps both "Dana"
                // and "ANNA". The sort uses a case-sensitive compareTo, so names starting
                // upper-case come before those starting lower-case. blockingGet runs the chain on
                // the calling thread and returns a new list.
                shownContacts = Flowable.fromIterable(globalContacts)
                        .filter(contact -> contact.getContact().name.toLowerCase().contains(query.toLowerCase()))
                        .toSortedList((ContactContainer contact1, ContactContainer contact2) -> contact1.getContact().name.compareTo(contact2.getContact().name))
                        .blockingGet();
            }
            adapter.setContacts(shownContacts);
            return true;
        }
    };

    private View.OnClickListener searchClickListener = (view) -> expandSearchView(view);

    /**
     * Expanding the search hides select-all and the invite button and drops the toolbar's right
     * padding; collapsing restores the 11 dp padding and select-all, and shows the button again
     * only if something is selected.
     */
    private MenuItemCompat.OnActionExpandListener actionExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
            setInviteButtonVisibility(View.GONE);
            return true;  // Return true to expand action view
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            toolbar.setPadding(0, 0, AppUtils.dpToPx(InviteContactActivity.this, 11), 0);
            toolbar.getMenu().findItem(R.id.action_select_all).setVisible(true);
            if (!buildInvitePayload().isEmpty()) {
                mInviteButton.setVisibility(View.VISIBLE);
            } else {
                mInviteButton.setVisibility(View.GONE);
            }
            return true;  // Return true to collapse action view
        }
    };

    private CompoundButton.OnCheckedChangeListener selectAllListener = (checkBox, isChecked) -> onSelectAllToggled(checkBox, isChecked);

    private void expandSearchView(View searchBoxView) {
        SearchView v = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search_contact));
        // Lifts the SearchView's width cap so the expanded box can span the toolbar.
        v.setMaxWidth(Integer.MAX_VALUE);
        toolbar.getMenu().findItem(R.id.action_search_contact).expandActionView();
    }

    /**
     * Applies the state to the shown contacts only, mutating the shared containers in place, then
     * re-sorts by name. Calling setChecked with the value the box already has does not fire the
     * listener again, because CompoundButton notifies only on a change.
     */
    private void onSelectAllToggled(CompoundButton selectAllCheckBox, boolean isChecked) {
        selectAllCheckBox.setChecked(isChecked);
        shownContacts = Flowable.fromIterable(shownContacts)
                .map(contact -> {
                    contact.setSelected(isChecked);
                    return contact;
                })
                .toSortedList((ContactContainer contact1, ContactContainer contact2) -> contact1.getContact().name.compareTo(contact2.getContact().name))
                .blockingGet();
        adapter.setContacts(shownContacts);
        adapter.notifyItemRangeChanged(0, adapter.contacts.size());
        // Visibility follows the checkbox directly rather than the payload.
        setInviteButtonVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void setInviteButtonVisibility(int visibilityValue) {
        mInviteButton.setVisibility(visibilityValue);
    }

    /**
     * Posts the selected phones. The event log, snackbar and the 1000 ms finish are started from
     * onComplete, once the request has succeeded; a failure keeps the screen open.
     */
    @OnClick(R.id.fab)
    public void sendContacts() {
        // The payload is built at tap time from globalContacts; the request runs on a new thread
        // and its callbacks return on the main thread, where the snackbar and finish run.
        ApiServiceProvider.createSettingsApiService()
                .sendContacts(buildInvitePayload())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber() {
                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (!failed) {
                            EventTracker.logFacebookEvent("vq_send_contacts", null);
                            UiHelper.showSnackbar(findViewById(R.id.fab), getString(R.string.invitation_sms_sent));
                            Flowable.timer(1000, TimeUnit.MILLISECONDS).subscribe((aLong) -> finishAfterDelay(aLong));
                        }
                    }

                    private void finishAfterDelay(Long aLong) throws Exception {
                        AppUtils.hideKeyboard(InviteContactActivity.this, getCurrentFocus());
                        finish();
                    }
                });
    }

    /**
     * ButterKnife.bind fills the view fields, the lists exist before any listener or load reads
     * them, and the menu is inflated before its items are looked up. setupToolbar runs last, after
     * the adapter is attached, because the load it may start fills that adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        ButterKnife.bind(this);
        shownContacts = new ArrayList<>();
        globalContacts = new ArrayList<>();
        toolbar.inflateMenu(R.menu.menu_invite_friends);
        toolbar.setPadding(0, 0, AppUtils.dpToPx(this, 11), 0);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        searchItem = toolbar.getMenu().findItem(R.id.action_search_contact);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.action_search));
        searchView.setOnQueryTextListener(queryListener);
        CheckBox selectAllCheckBox = (CheckBox) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_select_all));
        searchView.setOnSearchClickListener(searchClickListener);
        MenuItemCompat.setOnActionExpandListener(searchItem, actionExpandListener);
        selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);
        setTitle(getString(R.string.invite_from_addressbook));
        adapter = new InviteContactsAdapter();
        mContactsRecyclerView.setAdapter(adapter);
        mContactsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mContactsRecyclerView.addOnItemTouchListener(itemTouchListener);
        setupToolbar();
    }

    /**
     * Returning to this screen rechecks the permission, so contacts load once it has been granted
     * elsewhere.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setupToolbar();
    }

    private void setupToolbar() {
        PermissionHelper pHelper = new PermissionHelper(this);
        if (pHelper.hasContactsPermission()) {
            // The size check stops a second load from appending duplicates; if the first load
            // found no contacts, every restart loads again.
            if (globalContacts.size() == 0) {
                loadContacts();
            }
        } else {
            UiHelper.showPermissionSnackbar(mContactsRecyclerView, (v) -> onNavigationClicked(v));
        }
    }

    private void onNavigationClicked(View view) {
        Navigator.openAppSettings(this);
    }

    /**
     * RxJavaInterop wraps the RxJava 1 contact stream as an RxJava 2 Flowable; toList gathers
     * every contact, so onNext receives a single list. The query runs on the io scheduler and
     * results return on the main thread. Contacts come sorted by first name and limited to those
     * reported as having a phone, then blank phone entries are stripped.
     */
    private void loadContacts() {
        mPbContacsLoading.setVisibility(View.VISIBLE);
        RxJavaInterop.toV2Flowable(RxContacts.getInstance(this).withPhones()
                .sort(Sorter.FIRST_NAME)
                .filter(Filter.HAS_PHONE)
                .getContacts()
                .map(contact -> removeEmptyPhones(contact)).toList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        List<Contact> contacts = (List<Contact>) o;
                        // A contact whose phones were all blank has none left here and is dropped.
                        for (Contact contact : contacts) {
                            if (contact.phones.size() > 0)
                                globalContacts.add(new ContactContainer(contact));
                        }
                        shownContacts = globalContacts;
                        adapter.setContacts(shownContacts);
                        // With nothing to show, search and select-all are hidden and the empty
                        // message appears; onComplete hides the progress bar.
                        if (shownContacts.isEmpty()) {
                            toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
                            toolbar.getMenu().findItem(R.id.action_search_contact).setVisible(false);
                            mContactsEmptyText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A failed load leaves the screen looking like an empty address book.
                        mPbContacsLoading.setVisibility(View.GONE);
                        toolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
                        toolbar.getMenu().findItem(R.id.action_search_contact).setVisible(false);
                        mContactsEmptyText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {
                        // The progress bar is hidden on completion or on error.
                        mPbContacsLoading.setVisibility(View.GONE);
                        dispose();
                    }
                });
    }

    /**
     * Drops phone entries that are empty strings, editing the contact's list in place and
     * returning the same contact. The iterator's remove avoids the ConcurrentModificationException
     * a removal inside a for-each would throw. Example: phones ["", "555"] become ["555"], while
     * ["", ""] become [] and the contact is then skipped in onNext.
     */
    private static Contact removeEmptyPhones(Contact contact) {
        Iterator<String> iterator = contact.phones.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equalsIgnoreCase("")) {
                iterator.remove();
            }
        }
        return contact;
    }

    /**
     * Gathers every phone of every selected contact in globalContacts, so selections hidden by an
     * active search still count; two selected contacts with two and one phones give a phones list
     * of three. With nothing selected the map stays empty, which callers test with isEmpty;
     * otherwise it holds an inviteToken entry and the phones list.
     */
    private Map<String, Object> buildInvitePayload() {
        List<String> contacts = new ArrayList<>();
        Map<String, Object> payload = new HashMap<>();

        Flowable.fromIterable(globalContacts)
                .filter(ContactContainer::isSelected)
                .map(pair -> pair.getContact().phones)
                .blockingForEach(contacts::addAll);

        if (!contacts.isEmpty()) {
            payload.put("inviteToken", "YOUR_INVITE_TOKEN");
            payload.put("phones", contacts);
        }

        return payload;
    }
}
