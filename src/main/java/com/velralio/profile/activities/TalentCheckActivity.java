/*
 * Edits a comma-separated list of talents passed in as "talants" and returns the edited list under
 * the same key. The incoming text is split on commas into Hobby tags. Those tags seed
 * HobbyTagHelper, which is wired to the tag area, the search list and the selected-tags list. On
 * save, the helper's getTagsCsv output becomes the result.
 */
package com.velralio.profile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.utils.AppUtils;
import com.velralio.profile.data.models.Hobby;
import com.velralio.profile.helpers.HobbyTagHelper;

import java.util.ArrayList;
import java.util.List;

public class TalentCheckActivity extends ToolbarActivity {

    private HobbyTagHelper talentHelper;
    private String talentsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talant_check);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("talants")) {
                talentsText = data.getString("talants");
            }
        }

        List<Hobby> talents = new ArrayList<Hobby>();
        // Null or empty text leaves the helper with no tags. split keeps surrounding spaces, so
        // "a, b" gives "a" and " b".
        if (talentsText != null && talentsText.length() > 0) {
            String[] tags = talentsText.split(",");
            for (String tag : tags) {
                talents.add(new Hobby(tag));
            }
        }
        talentHelper = new HobbyTagHelper(this, findViewById(R.id.tagPart), talents, (ListView) findViewById(R.id.lsListViewSearch), (ListView) findViewById(R.id.lsSelectedTags));


        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.inflateMenu(R.menu.menu_profile_edit);
        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.setTitle(R.string.title_talents);
        AppUtils.centerToolbarTitle(this, toolbar);
    }


    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int id = menuItem.getItemId();

            if (id == R.id.action_save) {
                Intent intent = new Intent();
                // The result key reuses the incoming "talants" spelling, so callers read it back
                // under the key they sent.
                intent.putExtra("talants", talentHelper.getTagsCsv());
                setResult(RESULT_OK, intent);

                // Hides the keyboard for whichever view currently has focus.
                AppUtils.hideKeyboard(TalentCheckActivity.this, getCurrentFocus());
                finish();

                return true;
            }

            return false;
        }
    };
}
