/*
 * Shows and edits the user's account settings. onCreate fills the screen from the Settings cached
 * in UserPreferences or, when none is cached, from defaults while the server copy is fetched.
 * Edits go into the settings field; search visibility and receive-from choices are posted by
 * setupToolbar, which caches them once the server accepts them, while the rapid shooting switch
 * only updates the cache. Other rows open email verification, blocked users, the terms and privacy
 * links, or log out.
 */
package com.velralio.settings.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AccountTypeEnum;
import com.velralio.app.utils.UiHelper;
import com.velralio.settings.data.api.SettingsAPIService;
import com.velralio.settings.data.models.Settings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends ToolbarActivity {

    /**
     * Tells the receive-from dialog and its handler which setting is being edited.
     */
    enum TYPE {
        CHAT,
        VIDEO
    }

    private TextView chatFromText;
    private TextView videosFromText;
    private SwitchCompat showInSearchSwitch;
    private SwitchCompat rapidShootingSwitch;

    /**
     * Labels indexed directly by receiveChatFromAll and receiveClipFromAll, so those values must
     * lie within the array; the dialog lists the same array, so a choice index maps to the same
     * label.
     */
    private String[] receiveOptions;
    Settings settings;

    private SettingsAPIService settingsService;

    private View.OnClickListener clickListener = (view) -> onNavigationClicked(view);
    /**
     * These listeners are attached after the first applySettings, so the defaults shown before the
     * server copy arrives are not saved over it. Later setChecked calls reach them whenever a
     * switch actually changes state.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Show-in-search is inverted: a checked switch stores 0, unchecked stores 1, matching
            // applySettings, which checks the switch when the value is 0. Rapid shooting is only
            // cached here, though it travels with the whole settings object on the next server
            // save.
            switch (compoundButton.getId()) {
                case R.id.switch_activity_settings_showInSearch:
                    settings.setShowAtSearch(b ? 0 : 1);
                    setupToolbar();
                    break;

                case R.id.switch_activity_settings_rapid_shooting:
                    settings.setRapidShooting(b);
                    UserPreferences.getInstance().setSettings(settings);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.action_settings);
        chatFromText = (TextView) findViewById(R.id.txt_activity_settings_allowChatFrom);
        videosFromText = (TextView) findViewById(R.id.txt_activity_settings_receive_videos_from);
        showInSearchSwitch = (SwitchCompat) findViewById(R.id.switch_activity_settings_showInSearch);
        rapidShootingSwitch = (SwitchCompat) findViewById(R.id.switch_activity_settings_rapid_shooting);
        findViewById(R.id.ll_activity_settings_termsOfUse).setOnClickListener(clickListener);
        findViewById(R.id.ll_activity_settings_privacy_policy).setOnClickListener(clickListener);
        findViewById(R.id.ll_settings_allowChatFrom).setOnClickListener(clickListener);
        findViewById(R.id.ll_settings_receiveVideosFrom).setOnClickListener(clickListener);
        findViewById(R.id.ll_activity_settings_blocked_users).setOnClickListener(clickListener);
        findViewById(R.id.ll_settings_email).setOnClickListener(clickListener);
        findViewById(R.id.ll_logOut).setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.txt_activity_settings_username)).setText(UserPreferences.getInstance().getUserName());
        ((TextView) findViewById(R.id.txt_activity_settings_phoneNumber)).setText(UserPreferences.getInstance().getPrefs().getString("phone", ""));
        // Loaded before any applySettings call, which indexes into it.
        receiveOptions = getResources().getStringArray(R.array.settings_receive_from);
        settingsService = ApiServiceProvider.createSettingsApiService();

        // A cached copy is used as is, with no server request; only a missing cache triggers the
        // fetch.
        Settings selectedSettings = UserPreferences.getInstance().getSettings();
        if (selectedSettings != null) {
            applySettings(selectedSettings);
        } else {
            // Defaults: shown in search (0) and the receive-from option at index 1 for both chat
            // and videos.
            Settings defaultSettings = new Settings();
            defaultSettings.setShowAtSearch(0);
            defaultSettings.setReceiveChatFromAll(1);
            defaultSettings.setReceiveClipFromAll(1);
            defaultSettings.setRapidShooting(false);

            applySettings(defaultSettings);

            settingsService.getUserSettings().enqueue(new Callback<Settings>() {
                @Override
                public void onResponse(Call<Settings> call, Response<Settings> response) {
                    if (response.isSuccessful()) {
                        Settings settings = response.body();
                        // The server copy's rapid shooting is replaced by the value currently held
                        // on screen, false from the defaults unless toggled since, so the response
                        // does not overwrite it.
                        settings.setRapidShooting(SettingsActivity.this.settings.isRapidShooting());
                        applySettings(settings);
                        UserPreferences.getInstance().setSettings(settings);
                    } else {
                        ApiErrorHandler.handleError(SettingsActivity.this, response);
                    }
                }

                @Override
                public void onFailure(Call<Settings> call, Throwable t) {
                    UiHelper.showToastRes(SettingsActivity.this, R.string.error_no_connection);
                }
            });
        }

        ((SwitchCompat) findViewById(R.id.switch_activity_settings_showInSearch)).setOnCheckedChangeListener(checkedListener);
        ((SwitchCompat) findViewById(R.id.switch_activity_settings_rapid_shooting)).setOnCheckedChangeListener(checkedListener);

        // Accounts of type FB_SOCIAL get no phone row.
        if (UserPreferences.getInstance().getAccountType().equals(AccountTypeEnum.FB_SOCIAL)) {
            findViewById(R.id.phone_number_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Reread on every resume so the email and its verified colour are current after returning from
     * EmailVerificationActivity; an empty email leaves the text view as it was.
     */
    @Override
    public void onResume() {
        super.onResume();
        TextView emailText = (TextView) findViewById(R.id.txt_activity_settings_email);
        String email = UserPreferences.getInstance().getEmail();
        if (!TextUtils.isEmpty(email)) {
            emailText.setText(email);
            if (!UserPreferences.getInstance().isEmailVerified()) {
                emailText.setTextColor(ContextCompat.getColor(this, R.color.profile_photo_line_color));
            } else {
                //set to default color
                emailText.setTextColor(ContextCompat.getColor(this, R.color.profile_text_color));
            }
        }
    }

    /**
     * Dispatches on the tapped row's id; each row registered in onCreate shares this listener.
     */
    private void onNavigationClicked(View view) {
        switch (view.getId()) {
            case R.id.ll_settings_email:
                startActivity(new Intent(this, EmailVerificationActivity.class));
                break;
            case R.id.ll_settings_allowChatFrom:
                showReceiveDialog(TYPE.CHAT);
                break;
            case R.id.ll_settings_receiveVideosFrom:
                showReceiveDialog(TYPE.VIDEO);
                break;
            case R.id.ll_activity_settings_blocked_users:
                startActivity(new Intent(this, BlockedUsersActivity.class));
                break;
            case R.id.ll_activity_settings_termsOfUse:
                Uri termsUri = Uri.parse(getString(R.string.term_of_use_url));
                startActivity(new Intent(Intent.ACTION_VIEW, termsUri));
                break;
            case R.id.ll_activity_settings_privacy_policy:
                Uri privacyUri = Uri.parse(getString(R.string.privacy_policy_url));
                startActivity(new Intent(Intent.ACTION_VIEW, privacyUri));
                break;
            case R.id.ll_logOut:
                EventTracker.logEvent("vq_logout");
                UserPreferences.getInstance().logout(this);
                break;
        }
    }

    /**
     * Keeps a reference to the given object, so later edits change it directly. setChecked
     * notifies the listener only when a switch's state actually changes.
     */
    private void applySettings(Settings settings) {
        this.settings = settings;
        chatFromText.setText(receiveOptions[settings.getReceiveChatFromAll()]);
        videosFromText.setText(receiveOptions[settings.getReceiveClipFromAll()]);
        showInSearchSwitch.setChecked((settings.getShowAtSearch() == 0));
        rapidShootingSwitch.setChecked(settings.isRapidShooting());
    }

    /**
     * The current value preselects its option and is copied into a final local so the lambda can
     * compare it with the user's choice.
     */
    private void showReceiveDialog(TYPE type) {
        int result = 0;
        int title = 0;
        switch (type) {
            case CHAT:
                title = R.string.settings_chatFrom;
                result = settings.getReceiveChatFromAll();
                break;
            case VIDEO:
                title = R.string.settings_receiveVideosFrom;
                result = settings.getReceiveClipFromAll();
                break;
        }
        final int SELECTED_RESULT = result;
        DialogInterface.OnClickListener listener1 = (dialog, which) -> onReceiveOptionChosen(SELECTED_RESULT, type, dialog, which);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setSingleChoiceItems(R.array.settings_receive_from, result, listener1);
        b.setNegativeButton(R.string.cancel, null);
        b.create();
        b.show();
    }

    /**
     * Tapping the already selected option saves nothing. Example: chat set to 1 and the user taps
     * 0, so receiveChatFromAll becomes 0, the label shows receiveOptions[0] and the settings are
     * posted. Either way the dialog closes 200 ms later, leaving the selection visible briefly.
     */
    private void onReceiveOptionChosen(int previousResult, TYPE type, DialogInterface dialog, int which) {
        if (previousResult != which) {
            switch (type) {
                case CHAT:
                    settings.setReceiveChatFromAll(which);
                    chatFromText.setText(receiveOptions[which]);
                    break;
                case VIDEO:
                    settings.setReceiveClipFromAll(which);
                    videosFromText.setText(receiveOptions[which]);
                    break;
            }
            setupToolbar();
        }
        new Handler().postDelayed(dialog::dismiss, 200);
    }

    /**
     * Posts the whole settings object. The cache is updated only on a successful response; after
     * an error response or no connection the in-memory settings keep the change but the cache does
     * not.
     */
    private void setupToolbar() {
        settingsService.saveUserSettings(settings).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    UserPreferences.getInstance().setSettings(settings);
                } else {
                    ApiErrorHandler.handleError(SettingsActivity.this, response);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                UiHelper.showToastRes(SettingsActivity.this, R.string.error_no_connection);
            }
        });
    }
}
