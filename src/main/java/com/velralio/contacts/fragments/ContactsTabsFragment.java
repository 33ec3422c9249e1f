/*
 * Hosts two child tabs, recent contacts and then all contacts, through the TabsFragment base. It
 * adds a search action to the options menu and passes each change of the search text to the
 * current tab, if that tab implements SearchQueryListener. When its view is created it may show a
 * one-time alert about search. Guest users never see that alert, and tapping search as a guest
 * shows an authorization prompt instead of the search field. The two nested interfaces are the
 * contracts child tabs implement to receive queries and report empty lists.
 */
package com.velralio.contacts.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.UiHelper;
import com.velralio.tabs.tab.TabsFragment;

public final class ContactsTabsFragment extends TabsFragment implements SearchView.OnQueryTextListener, View.OnClickListener {

    public ContactsTabsFragment() {
    }

    /**
     * The index is stored under "tab.index" and the search flag under "show.search"; only
     * "show.search" is read back in this class.
     */
    public static ContactsTabsFragment newInstance(int index, boolean showSearch) {
        ContactsTabsFragment fragment = new ContactsTabsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab.index", index);
        bundle.putBoolean("show.search", showSearch);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Children are added to the base class list in onCreate, so the list is filled once per
        // instance, before any view exists, with the recent list first.
        fragments.add(RecentContactsFragment.newInstance());
        fragments.add(AllContactsFragment.newInstance());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        setTitleRes(R.string.title_tab_chat);

        // The alert appears on first launch or when the caller asked for it, but never for guests.
        // The first-launch flag is cleared only when the alert is actually shown, so for a guest
        // it stays set.
        boolean showSearch = UserPreferences.getInstance().isFirstLaunch() || getArguments().getBoolean("show.search", false);
        if (showSearch && !UserPreferences.getInstance().isGuest()) {
            UiHelper.showAlertWithListenerRes(R.string.follow_search_dialog_text, getActivity(), ((dialogInterface, i) -> dismissDialog(dialogInterface, i)));
            UserPreferences.getInstance().setFirstLaunch(false);
        }
        EventTracker.logEventWithProperties("vq_present_chat_screen", null);
    }

    /**
     * Button listener for the search alert; whichever button is pressed only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int buttons) {
        dialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Non-guests also get COLLAPSE_ACTION_VIEW, so the search field folds back into its icon.
        // Guests get only IF_ROOM, because onClick collapses their search view by hand.
        searchItem.setShowAsAction(UserPreferences.getInstance().isGuest() ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // onQueryTextSubmit returns false, and filtering happens on every keystroke in
        // onQueryTextChange, so the keyboard shows a Done action rather than a search action.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Fragment fragment = getCurrentFragment();
        // Returns true only when the current tab takes queries. With no current tab, or one that
        // does not implement the listener, the text is dropped and false is returned.
        if (fragment != null && fragment instanceof SearchQueryListener) {
            ((SearchQueryListener) fragment).onQueryChanged(newText);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // For a guest, the search view that just opened is collapsed again and an authorization
        // dialog is shown; for other users the click does nothing here.
        if (UserPreferences.getInstance().isGuest()) {
            ((SearchView) v).onActionViewCollapsed();
            UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
        }
    }

    interface SearchQueryListener {
        void onQueryChanged(String query);
    }

    public interface EmptyStateListener {
        void onEmptyStateChanged(boolean empty);
    }
}
