/*
 * Manages a hobby-tag picker on a profile screen: the user types a tag or picks a suggested one,
 * and up to five chosen tags appear in a sorted list with a delete control on each row. The
 * constructor wires the views, input filters and listeners, shows the hobbies passed in, then asks
 * the profile API for talent names. Those names become both the suggestion pool (availableHobbies)
 * and the record of server-known names (knownHobbies). addTag stores a tag in hobbies, rebuilds
 * the selected list and drops the name from the suggestions. Deleting a row reverses this and puts
 * server-known names back, and getTagsCsv reads the final selection from hobbies.
 */
package com.velralio.profile.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.profile.adapters.SearchTagAdapter;
import com.velralio.profile.data.models.Hobby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class HobbyTagHelper {
    /**
     * Row maps backing selectedTagsAdapter, rebuilt by refreshSelectedTags from hobbies and sorted
     * by name; each holds the tag's name and its index in hobbies.
     */
    ArrayList<Map<String, Object>> selectedTagRows;

    /**
     * Selected tags in the order they were added; the delete index points into this list, and
     * getTagsCsv reports from it. It may start null, in which case addHobby creates it on the
     * first add.
     */
    List<Hobby> hobbies;
    /**
     * Suggestion pool of names not yet selected; null until setHobbies runs, and replaced with a
     * new list by each refreshSuggestions.
     */
    List<Hobby> availableHobbies;

    final Activity activity;

    private final View rootView;
    private ImageView addTagButton;
    private ListView suggestionList;
    final ListView selectedTagsList;
    private TextView myTagsText, myTagsHeader;

    EditText searchInput;
    SearchTagAdapter suggestionAdapter;
    SimpleAdapter selectedTagsAdapter;
    /**
     * Copies of every name passed to setHobbies, used only to decide whether a deleted tag goes
     * back to the suggestions, so names never in the suggestion pool are not returned there.
     */
    ArrayList<Hobby> knownHobbies;

    public HobbyTagHelper(Activity act, View rootView, List<Hobby> hobbies,
            ListView suggestionList, ListView selectedTagsList) {
        activity = act;
        this.rootView = rootView;
        this.hobbies = hobbies;
        this.suggestionList = suggestionList;
        this.selectedTagsList = selectedTagsList;
        myTagsText = (TextView) this.rootView.findViewById(R.id.txtMyTags);
        myTagsHeader = (TextView) this.rootView
                .findViewById(R.id.txt_my_tags_header);
        addTagButton = (ImageView) this.rootView
                .findViewById(R.id.imgViewAddTag);
        searchInput = (EditText) this.rootView
                .findViewById(R.id.editTextSearch);
        InputFilter[] fArray = new InputFilter[1];
        // The 30-character limit is kept in fArray so it can be installed again beside the
        // character filter below, because setFilters replaces the current filters rather than
        // adding to them.
        fArray[0] = new InputFilter.LengthFilter(30);
        searchInput.setFilters(fArray);
        // Runs before the listeners are set so the empty-state texts or the preselected hobbies
        // show at once; with no hobbies it leaves selectedTagsAdapter null, which the click
        // handler below allows for.
        refreshSelectedTags();
        addTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Counts the displayed rows; zero while no adapter has been built.
                int tagCount = selectedTagsAdapter == null ? 0
                        : selectedTagsAdapter.getCount();

                if (!TextUtils.isEmpty(searchInput.getText().toString()
                        .trim())) {
                    // The same cap of five is checked again inside addTag against hobbies.
                    if (tagCount < 5) {
                        // The untrimmed text is passed on; addHobby trims and capitalizes it.
                        String tagName = searchInput.getText().toString();
                        searchInput.setText("");
                        addTag(tagName, false);
                        scrollSelectedToEnd();
                    } else {
                        UiHelper.showAlertWithListenerRes(
                                R.string.alert_message_tags_max_count, activity,
                                null);
                    }
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // Narrows the current suggestions to those matching the typed text; before any
                // suggestions are loaded there is no adapter, and typing does nothing here.
                if (suggestionAdapter != null)
                    suggestionAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Allows letters, digits and at most one space in the whole input.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                    int end, Spanned dest, int dstart, int dend) {
                // Looks at the whole current text, not only the part being replaced, so once it
                // holds a space any further space is refused. Example: with "rock", typing a space
                // is accepted; with "rock climbing", another space returns "" and is dropped.
                boolean hasSpace = false;
                for (int i = 0; i < dest.length(); i++) {
                    if (Character.isSpaceChar(dest.charAt(i))) {
                        hasSpace = true;
                        break;
                    }
                }
                for (int i = start; i < end; i++) {
                    boolean isSpaceChar = Character
                            .isSpaceChar(source.charAt(i));
                    boolean isNumericOrString = Character
                            .isLetterOrDigit(source.charAt(i));
                    // One bad character, such as the "-" in a pasted "hip-hop", rejects the whole
                    // inserted chunk, not just that character.
                    if (hasSpace && isSpaceChar || !isSpaceChar
                            && !isNumericOrString) {
                        return "";
                    }
                }
                // null tells the framework to accept the input unchanged.
                return null;
            }
        };

        // Character filter first, then the 30-character limit.
        searchInput.setFilters(new InputFilter[] { filter, fArray[0] });
        searchInput
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        // Losing focus discards unconfirmed text; gaining it rebuilds the
                        // suggestion list against the current selection.
                        if (!hasFocus) {
                            searchInput.setText("");
                        } else {
                            refreshSuggestions();
                        }
                    }
                });

        suggestionList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops a scrolling parent from taking over the drag while a finger is on the
                // suggestion list, so the list itself scrolls.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }

                // The event is passed to the list by hand and reported as consumed, so the list's
                // own scrolling and item clicks still run.
                v.onTouchEvent(event);
                return true;
            }
        });

        suggestionList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // position indexes the adapter's filtered list. The guard ignores
                        // clicks past the end of availableHobbies.
                        if (availableHobbies != null
                                && availableHobbies.size() > position) {
                            // The adapter item is the tag name string; it is passed with
                            // fromSuggestion true, so the typed text and focus are left as they
                            // are.
                            String tagName = (String) parent.getItemAtPosition(position);
                            addTag(tagName, true);
                        }
                    }
                });

        // Must exist before the setHobbies call below, which appends to it.
        knownHobbies = new ArrayList<Hobby>();
        // With no connection the pool is set to empty so the suggestions have a defined state; the
        // request below is still sent.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            UiHelper.showToastRes(activity, R.string.error_no_connection);
            setHobbies(new ArrayList<Hobby>());
        }

        Call<List<String>> call = ApiServiceProvider
                .createProfileApiService().getTalents();
        call.enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call,
                    Response<List<String>> response) {
                if (response.isSuccessful()) {
                    List<String> talents = response.body();
                    // An empty or missing body leaves the current suggestion pool unchanged.
                    if (talents != null && talents.size() > 0) {
                        List<Hobby> hobbies = new ArrayList<>();
                        for (String talent : talents) {
                            hobbies.add(new Hobby(talent));
                        }
                        setHobbies(hobbies);
                    }
                } else
                    ApiErrorHandler.handleError(activity, response);
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
            }
        });
    }

    /**
     * Rebuilds the selected-tag list from hobbies, or shows the empty-state texts when there are
     * none. Each call makes a new row list and a new adapter, so earlier row positions and view
     * tags are not carried over.
     */
    void refreshSelectedTags() {
        if (hobbies == null || hobbies.size() == 0) {
            myTagsText.setVisibility(View.VISIBLE);
            myTagsHeader.setVisibility(View.VISIBLE);
            selectedTagsList.setVisibility(View.GONE);
        } else {
            myTagsText.setVisibility(View.GONE);
            myTagsHeader.setVisibility(View.GONE);
            selectedTagsList.setVisibility(View.VISIBLE);
            selectedTagRows = new ArrayList<Map<String, Object>>(
                    hobbies.size());
            for (int i = 0; i < hobbies.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("tag_name", hobbies.get(i).getName());
                // The hobby's index is stored under both delete keys so TagViewBinder can put it
                // on the row's delete controls; it is captured before sorting, so it still points
                // into hobbies after the rows are reordered.
                map.put("delete_layout", i);
                map.put("delete_imageview", i);
                selectedTagRows.add(map);
            }
            // String.compareTo is case-sensitive and orders by character code, so "Zumba" sorts
            // before "art".
            Collections.sort(selectedTagRows,
                    new Comparator<Map<String, Object>>() {
                        public int compare(Map<String, Object> m1,
                                Map<String, Object> m2) {
                            return ((String) m1.get("tag_name"))
                                    .compareTo((String) m2.get("tag_name"));
                        }
                    });

            // Keys map by position to view ids: the name to txtItem, and the index to lnCancel and
            // imgAddTag.
            String[] from = { "tag_name", "delete_layout", "delete_imageview" };
            int[] to = { R.id.txtItem, R.id.lnCancel, R.id.imgAddTag };
            selectedTagsAdapter = new SimpleAdapter(activity, selectedTagRows,
                    R.layout.selected_tag_item, from, to);
            selectedTagsAdapter.setViewBinder(new TagViewBinder());
            selectedTagsList.setAdapter(selectedTagsAdapter);
            // Caps the list's height at four rows so further tags scroll inside it.
            fitListViewHeight(selectedTagsList);
        }
    }

    /**
     * Sets the list height to fit at most four of its items.
     */
    public static boolean fitListViewHeight(ListView lv) {
        // Returns false only when the list has no adapter.
        ListAdapter adapter = lv.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            // Only the first min(count, 4) rows are measured. Example: 3 rows of 48 px with a 2 px
            // divider give 3*48 + 2*2 = 148 px.
            int numberOfItems = 4;
            if (adapter.getCount() < 4)
                numberOfItems = adapter.getCount();
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = adapter.getView(itemPos, null, lv);
                // measure(0, 0) passes unspecified specs, so each row reports its natural height
                // regardless of the list's width.
                item.measure(0, 0);
                totalHeight += item.getMeasuredHeight();
            }
            int totalDividerHeight = lv.getDividerHeight()
                    * (numberOfItems - 1);
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            params.height = totalHeight + totalDividerHeight;
            lv.setLayoutParams(params);
            lv.requestLayout();
            return true;
        } else
            return false;
    }

    /**
     * Binds row columns to views itself: the name as text, and the hobby index as the tag and
     * click target of both delete views. Returning true marks a view as handled; false leaves
     * other views to SimpleAdapter's default binding.
     */
    final class TagViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data,
                String textRepresentation) {
            int id = view.getId();
            boolean val;
            switch (id) {
            case R.id.lnCancel:
            case R.id.imgAddTag:
                // The tag tells the shared click handler below which hobby its row stands for.
                view.setTag(data);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            if (selectedTagRows != null
                                    && selectedTagRows.size() > 0) {
                                // The tag is the hobby index set at bind time, checked against
                                // both lists before anything is removed.
                                int pos = (Integer) v.getTag();
                                if (pos >= 0 && pos < selectedTagRows.size()
                                        && hobbies != null
                                        && pos < hobbies.size()) {
                                    Hobby removedHobby = hobbies.remove(pos);
                                    selectedTagRows.remove(pos);
                                    selectedTagsAdapter.notifyDataSetChanged();
                                    fitListViewHeight(selectedTagsList);
                                    // Rebuilds the rows and adapter from the shortened hobbies, so
                                    // the remaining rows get fresh indexes and the empty state
                                    // shows when the last tag goes.
                                    refreshSelectedTags();
                                    String name = removedHobby.getName();
                                    if (availableHobbies == null)
                                        availableHobbies = new ArrayList<Hobby>();
                                    // Return the tag to the suggestions if it came from there.
                                    if (!containsHobbyName(availableHobbies, name)
                                            && containsHobbyName(knownHobbies, name)) {
                                        Hobby restoredHobby = new Hobby(name);
                                        availableHobbies.add(restoredHobby);
                                        // Rebuilds the suggestion adapter so the returned name
                                        // shows again.
                                        refreshSuggestions();
                                    }
                                }
                            }
                        }
                    }
                });
                val = true;
                break;

            case R.id.txtItem:
                ((TextView) view).setText(data.toString());
                val = true;
                break;
            default:
                val = false;
            }
            return val;
        }

    }

    /**
     * Exact, case-sensitive match: "chess" does not match "Chess".
     */
    static boolean containsHobbyName(List<Hobby> hobbies, String name) {
        for (int i = 0; i < hobbies.size(); i++) {
            if (hobbies.get(i).getName().equals(name))
                return true;
        }
        return false;
    }

    void scrollSelectedToEnd() {
        // Posted so the selection runs after the list has taken its new adapter and laid out its
        // rows.
        selectedTagsList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                selectedTagsList.setSelection(selectedTagsAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Adds the tag to the selected hobbies.
     * 
     * @param name
     * @param fromSuggestion
     *            whether selecting a tag from suggestion or directly entering
     *            the tag.
     */
    public void addTag(String name, boolean fromSuggestion) {
        // Five is the cap; a null hobbies list counts as empty.
        if (hobbies != null && hobbies.size() >= 5) {
            UiHelper.showAlertWithListenerRes(
                    R.string.alert_message_tags_max_count, activity,
                    null);
            return;
        }
        // addHobby returns false for a duplicate or for a name capitalizeWords rejects; nothing
        // then changes and no message is shown.
        if (addHobby(new Hobby(name))) {
            refreshSelectedTags();
            // Uses the name as given, before capitalizing, so it matches suggestion names exactly
            // as they arrived.
            removeTag(name);
            if (!fromSuggestion) {
                searchInput.setText("");
                // Clearing focus also fires the focus listener, which empties the text again.
                searchInput.clearFocus();
            }
            scrollSelectedToEnd();
            hideKeyboard();
        }
    }

    /**
     * Removes the tag from suggestion list.
     * 
     * @param name
     */
    private void removeTag(String name) {
        if (name == null || name.isEmpty())
            return;
        if (availableHobbies != null && availableHobbies.size() > 0) {
            // Removes the name from both the pool and the adapter's current filtered items, so it
            // disappears without the adapter being rebuilt.
            int index = indexOfHobby(name);
            if (index >= 0) {
                availableHobbies.remove(index);
                suggestionAdapter.filteredItems.remove(name);
                suggestionAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Index of the first pool entry with exactly this name, or -1.
     */
    private int indexOfHobby(String name) {
        for (int i = 0; i < availableHobbies.size(); i++) {
            if (availableHobbies.get(i).getName().equals(name))
                return i;
        }
        return -1;
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the suggestion adapter from the pool minus the names already shown as selected, and
     * shrinks the pool to match. Example: pool [Chess, Yoga] with a selected row "Yoga" gives
     * suggestions [Chess] and pool [Chess].
     */
    final void refreshSuggestions() {
        // Skips the rebuild only when there is neither typed text nor any pool entry.
        if (searchInput.getText().toString().isEmpty()
                && (availableHobbies == null || availableHobbies.size() == 0))
            return;
        List<String> availableTags = new ArrayList<>();
        List<Hobby> hobbiesToRemove = new ArrayList<>();
        for (int i = 0; i < availableHobbies.size(); i++) {
            // selectedTagRows stays null until a tag has been shown; in that case every pool entry
            // is kept.
            if (selectedTagRows != null && isSelectedTag(availableHobbies.get(i).getName()))
                hobbiesToRemove.add(availableHobbies.get(i));
            else
                availableTags.add(availableHobbies.get(i).getName());
        }

        List<Hobby> hobbiesToAdd = new ArrayList<>();
        // Drops every entry whose name matches a selected one, so duplicates of a selected name go
        // too.
        for (int i = 0; i < availableHobbies.size(); i++) {
            boolean toAdd = true;
            for (int j = 0; j < hobbiesToRemove.size(); j++) {
                if (availableHobbies.get(i).getName()
                        .equals(hobbiesToRemove.get(j).getName())) {
                    toAdd = false;
                }
            }
            if (toAdd)
                hobbiesToAdd.add(availableHobbies.get(i));
        }

        availableHobbies = hobbiesToAdd;

        suggestionAdapter = new SearchTagAdapter(activity, availableTags, this);
        suggestionList.setAdapter(suggestionAdapter);
    }

    /**
     * Compares against the displayed row names, which hold the capitalized form stored by
     * addHobby.
     */
    private boolean isSelectedTag(String name) {
        for (int i = 0; i < selectedTagRows.size(); i++) {
            if (selectedTagRows.get(i).get("tag_name").equals(name))
                return true;
        }
        return false;
    }

    /**
     * Appends the hobby unless a selected name already matches it, ignoring case and surrounding
     * spaces, or unless the name cannot be capitalized. Example: with "Chess" selected, " chess "
     * is refused, and "rock climbing" is stored as "Rock Climbing".
     */
    private boolean addHobby(Hobby hobby) {
        if (hobbies == null) {
            hobbies = new ArrayList<>();
        }
        for (int i = 0; i < hobbies.size(); i++) {
            if (hobbies.get(i).getName().toLowerCase()
                    .equals(hobby.getName().trim().toLowerCase())) {
                return false;
            }
        }
        String newName = capitalizeWords(hobby.getName());
        // capitalizeWords returns "" for blank input or more than two words, which rejects the
        // tag.
        if (newName == null || newName.isEmpty())
            return false;
        hobby.setName(newName);
        hobbies.add(hobby);
        return true;
    }

    /**
     * Trims, splits on single spaces and upper-cases the first letter of each of at most two
     * words, leaving the rest as is: "yOGA" becomes "YOGA" and "hip hop" becomes "Hip Hop".
     * Returns "" for null, blank or three-plus words; two adjacent spaces, as in "a  b", also
     * split into three parts and give "".
     */
    private static String capitalizeWords(String words) {
        if (words == null || words.isEmpty())
            return "";
        String trimmed = words.trim();
        if (trimmed.isEmpty())
            return "";
        String[] parts = trimmed.split(" ");
        if (parts.length > 2)
            return "";
        String updatedWords = parts[0].substring(0, 1).toUpperCase()
                + parts[0].substring(1, parts[0].length());
        for (int i = 1; i < parts.length; i++) {
            updatedWords += " "
                    + parts[i].substring(0, 1).toUpperCase()
                    + parts[i].substring(1, parts[i].length());
        }
        return updatedWords;
    }

    /**
     * Joins the selected names in the order they were added, with no spaces around the commas:
     * [Chess, Rock Climbing] gives "Chess,Rock Climbing", and no selection gives "".
     */
    public String getTagsCsv() {
        if (hobbies == null || hobbies.size() == 0)
            return "";
        String tagsCsv = hobbies.get(0).getName();
        for (int i = 1; i < hobbies.size(); i++) {
            tagsCsv += "," + hobbies.get(i).getName();
        }
        return tagsCsv;
    }

    /**
     * Records the names as known, makes the passed list the suggestion pool and rebuilds the
     * suggestions, which replaces the pool with a filtered copy.
     */
    private void setHobbies(List<Hobby> hobbies) {
        addToKnownHobbies(hobbies);
        availableHobbies = hobbies;
        refreshSuggestions();
    }

    /**
     * Appends copies, so repeated calls can hold a name more than once; containsHobbyName only
     * needs one match.
     */
    private void addToKnownHobbies(List<Hobby> hobbies) {
        for (int i = 0; i < hobbies.size(); i++) {
            knownHobbies.add(new Hobby(hobbies.get(i).getName()));
        }
    }
}
