/*
 * Hosts the camera and landing screens in one container and routes launches that come from
 * notifications. onCreate adds a CameraFragment when media permissions are granted. It then either
 * maps the fcm.type extra set by FCMService to tab extras for a LandingFragment, possibly opening
 * another screen too, or shows a plain LandingFragment and uploads the device token until the
 * upload succeeds. LandingFragments are added over the camera with the back-stack entry Landing,
 * so popping them reveals the camera. Each onResume posts a ForceUpdateEvent that this activity
 * receives itself and turns into a server check whose answer may show an update dialog.
 */
package com.velralio.landing.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.app.BusProvider;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.PermissionHelper;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.ForceUpdateEvent;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.models.ForceUpdate;
import com.velralio.app.utils.UiHelper;
import com.velralio.camera.CameraFragment;
import com.velralio.landing.fragments.LandingFragment;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.data.models.UserDevice;
import com.velralio.settings.activities.SettingsActivity;

import hotchemi.android.rate.AppRate;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LandingActivity extends AppCompatActivity implements CameraFragment.CameraFragmentListener,
        LandingFragment.LandingListener {

    private PermissionHelper permissionHelper;
    /**
     * Holds the running force-update request so onPause can cancel it; it is replaced on each
     * check.
     */
    private Disposable forceUpdateDisposable;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        permissionHelper = new PermissionHelper(this);
        // Only non-guests see the welcome screen, and only while first launch is set; its result
        // comes back through onActivityResult with request code 100.
        if (!UserPreferences.getInstance().isGuest() && UserPreferences.getInstance().isFirstLaunch()) {
            startActivityForResult(new Intent(this, WelcomeActivity.class), 100);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content draw behind the status bar on Lollipop and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The camera is added first and without a back-stack entry, so it stays below any
        // LandingFragment added later.
        if (permissionHelper.hasMediaPermissions()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, CameraFragment.newInstance())
                    .commit();
        } else {
            // Without permissions no camera is added here; openCamera and the 1001 result path ask
            // again.
            permissionHelper.requestPermissionsOrOpenSettings();
        }
        Bundle extras = getIntent().getExtras();
        // Only a launch from an FCMService notification carries fcm.type; other launches take the
        // else branch.
        boolean hasExtra = extras != null && extras.containsKey("fcm.type");
        if (hasExtra) {
            String fcmType = extras.getString("fcm.type", "");
            // Map the notification type to the screen that should be opened
            int alertType = 0;
            Bundle bundle = new Bundle();
            // my_film keeps 0 and opens the movies tab; any other unlisted type becomes -1 and
            // falls to the default case, leaving the bundle empty. For example, cn_msg maps to 8,
            // which selects the home tab and opens the conversation with the sender.
            switch (fcmType) {
                case "sm_clip":
                    alertType = 2;
                    break;
                case "sm_film":
                    alertType = 3;
                    break;
                case "sm_live":
                    alertType = 1;
                    break;
                case "cn_msg":
                    alertType = 8;
                    break;
                case "fw_msg":
                    alertType = 11;
                    break;
                case "md_msg":
                    alertType = 9;
                    break;
                case "ov_prf":
                    alertType = 10;
                    break;
                case "sm_cur":
                    alertType = 4;
                    break;
                case "tx_msg":
                    alertType = 7;
                    break;
                case "ov_cc":
                    alertType = 5;
                    break;
                case "ov_cm":
                    alertType = 13;
                    break;
                case "ov_st":
                    alertType = 12;
                    break;
                case "ov_csrch":
                    alertType = 6;
                    break;
                case "my_film":
                    break;
                default:
                    alertType = -1;
                    break;
            }
            switch (alertType) {
                case 0:
                    bundle.putInt("tab.index", R.id.action_movies);
                    break;
                // Besides selecting the movies tab, opens the media viewer with one VIDEO clip
                // that carries only its id; clipId is 0 when the extra is missing.
                case 1: {
                    bundle.putInt("tab.index", R.id.action_movies);
                    long clipId = extras.getLong("clipId");
                    ArrayList<Clip> clips = new ArrayList<>();
                    Clip clip = new Clip();
                    clip.setId(clipId);
                    clip.setType("VIDEO");
                    clips.add(clip);
                    Intent videoIntent = new Intent(this, MediaViewerActivity.class);
                    videoIntent.putExtra("clips", clips);
                    startActivity(videoIntent);
                    break;
                }
                case 2:
                    bundle.putInt("tab.index", R.id.action_movies);
                    // sub.tab.index picks the sub-tab inside the selected tab: 1 for sm_clip and 2
                    // for sm_film.
                    bundle.putInt("sub.tab.index", 1);
                    break;
                case 3:
                    bundle.putInt("tab.index", R.id.action_movies);
                    bundle.putInt("sub.tab.index", 2);
                    break;
                case 4:
                    bundle.putInt("tab.index", R.id.action_contest);
                    break;
                case 5:
                    bundle.putInt("tab.index", R.id.action_contest);
                    // Passes the category from the notification on to the contest tab.
                    bundle.putInt("category.id", extras.getInt("category.id"));
                    break;
                case 6:
                    bundle.putInt("tab.index", R.id.action_chat);
                    bundle.putInt("sub.tab.index", 1);
                    // ov_csrch selects chat sub-tab 1 and passes show.search as true.
                    bundle.putBoolean("show.search", true);
                    break;
                case 7:
                case 8:
                case 9:
                    // Text, contact and media messages open the conversation with the sender over
                    // the home tab; contact.name holds the sender name from the notification.
                    bundle.putInt("tab.index", R.id.action_home);
                    Navigator.openConversation(this, extras.getLong("contact.id"), extras.getString("contact.name"));
                    break;
                case 10:
                case 11:
                    // ov_prf and fw_msg open the sender's profile by id.
                    bundle.putInt("tab.index", R.id.action_home);
                    Navigator.openProfileById(this, extras.getLong("contact.id"));
                    break;
                case 12:
                    bundle.putInt("tab.index", R.id.action_home);
                    startActivity(new Intent(this, SettingsActivity.class));
                    break;
                case 13:
                    // ov_cm adds no LandingFragment at all, so only the camera remains, if it was
                    // added.
                    bundle = null;
                    break;
                default:
                    break;
            }
            if (bundle != null) {
                addFragment(bundle);
            }
        } else {
            // Without a notification the landing screen appears without animation.
            showLanding(false);

            String deviceToken = UserPreferences.getInstance().getToken();
            // The token is uploaded only once, because DeviceTokenSubscriber sets "tokenSended" on a
            // response. Failed uploads are retried on a later launch.
            if (!TextUtils.isEmpty(deviceToken) && !UserPreferences.getInstance().getPrefs().getBoolean("tokenSended", false)) {
                UserDevice device = new UserDevice();
                device.setDeviceToken(deviceToken);

                // There is no observeOn, so DeviceTokenSubscriber callbacks run on the io thread.
                ApiServiceProvider.createAppApiService()
                        .updateUserDevice(device)
                        .subscribeOn(Schedulers.io())
                        .subscribeWith(new DeviceTokenSubscriber(this));
            }
        }

        // Show AppRater Dialog
        AppRate.with(this)
                .setInstallDays(10)
                .setLaunchTimes(10)
                .setRemindInterval(3)
                .setCancelable(true)
                .monitor();
        // The rate dialog appears only once the thresholds set just above are met, such as 10 days
        // since install and 10 launches.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before posting lets this activity receive its own ForceUpdateEvent, so the
        // update check runs on every resume.
        BusProvider.getInstance().register(this);
        BusProvider.getInstance().post(new ForceUpdateEvent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and disposing the pending check stops a paused activity from receiving
        // events or showing the update dialog.
        BusProvider.getInstance().unregister(this);
        if (forceUpdateDisposable != null) {
            forceUpdateDisposable.dispose();
            forceUpdateDisposable = null;
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK comes only from the find-and-follow button and opens chat sub-tab 1; any other
        // result clears first launch so the welcome screen is not shown again.
        if (requestCode == 100) {
            boolean result = resultCode == RESULT_OK;
            if (result) {
                Bundle bundle = new Bundle();
                bundle.putInt("tab.index", R.id.action_chat);
                bundle.putInt("sub.tab.index", 1);
                addFragment(bundle);
            } else {
                UserPreferences.getInstance().setFirstLaunch(false);
            }
        } else if (requestCode == 1001) {
            // On return with request code 1001, permissions are requested again if they are still
            // missing.
            if (!permissionHelper.hasMediaPermissions()) {
                permissionHelper.requestPermissionsOrOpenSettings();
            }
        }
    }

    @Override
    public final void openCamera() {
        if (permissionHelper.hasMediaPermissions()) {
            // Hides the status bar while the camera is shown; showStatusBar reverses both flags.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // A CameraFragment that already exists sits under the LandingFragment, so popping the
            // back stack reveals it; otherwise a new one replaces the container contents.
            boolean found = false;
            LandingActivity activity = this;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof CameraFragment) {
                    found = true;
                    break;
                }
            }
            if (found) {
                super.onBackPressed();
            } else {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, CameraFragment.newInstance())
                        .commit();
            }
        } else {
            // The callback re-enters openCamera through handlePermission once access is granted.
            permissionHelper.requestMediaPermissions(granted -> handlePermission(granted));
        }
    }

    private void handlePermission(Boolean success) {
        if (success) {
            openCamera();
        } else {
            permissionHelper.requestPermissionsOrOpenSettings();
        }
    }

    @Override
    public final void onCloseClicked() {
        // Brings back the status bar and slides a new LandingFragment up over the camera.
        showStatusBar();
        showLanding(true);
    }

    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        final boolean handled;
        // On the landing screen, Back closes an open drawer first and otherwise finishes the
        // activity instead of popping the back stack, which would reveal the camera.
        if (fragment instanceof LandingFragment && fragment.isVisible()) {
            LandingFragment landingFragment = (LandingFragment) fragment;
            DrawerLayout drawer = landingFragment.mDrawer;
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                handled = true;
            } else {
                handled = false;
            }
            if (!handled) {
                finish();
            }
        } else {
            // From the camera, Back returns to a new landing screen instead of leaving.
            if (fragment instanceof CameraFragment && fragment.isVisible()) {
                showStatusBar();
                showLanding(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    private void showLanding(boolean animate) {
        // The enter animation is slide_up only when animate is true, and a pop uses slide_down;
        // the Landing back-stack entry lets openCamera pop back to the camera.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(animate ? R.anim.slide_up : 0, 0, 0, R.anim.slide_down)
                .add(R.id.container, LandingFragment.newInstance())
                .addToBackStack("Landing")
                .commit();
    }

    private void addFragment(Bundle bundle) {
        // Works like showLanding but without animations, passing the routing bundle to the
        // LandingFragment.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, LandingFragment.newInstance(bundle))
                .addToBackStack("Landing")
                .commit();
    }

    private void showStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Subscribe
    public void forceUpdateEventReceived(ForceUpdateEvent event) {
        Map<String, String> forceUpdateParams = new HashMap<>();
        // Sends the fixed version "2.2.6" and platform "ANDROID". ForceUpdateSubscriber handles the
        // answer on the main thread.
        forceUpdateParams.put("appVersion", "2.2.6");
        forceUpdateParams.put("deviceType", "ANDROID");
        // Runs on each resume and replaces the previous disposable, which onPause disposes.
        forceUpdateDisposable = ApiServiceProvider.createAppApiService()
                .checkNeedToForceUpdateApp(forceUpdateParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ForceUpdateSubscriber(this));
    }

    /**
     * Receives the force-update answer on the main thread and shows a dialog through the activity
     * it holds.
     */
    static final class ForceUpdateSubscriber extends DisposableSubscriber {
        ForceUpdateSubscriber(LandingActivity activity) {
            super();
            this.landingActivity = activity;
        }

        public final void onNext(Object next) {
            ForceUpdate forceUpdate = (ForceUpdate) next;
            if (forceUpdate != null) {
                // A mandatory update shows a dialog that cannot be cancelled, whose only button
                // opens the update URL; an optional one gets OK and cancel buttons, and cancel
                // just dismisses it.
                if (forceUpdate.getMandatory()) {
                    String title = forceUpdate.getTitle();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.landingActivity, R.style.AlertDialogStyle);
                    if (!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }
                    builder.setMessage(forceUpdate.getMessage());
                    builder.setPositiveButton(forceUpdate.getOkBtnText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forceUpdate.getUrl()));
                            landingActivity.startActivity(intent);
                        }
                    });
                    builder.setCancelable(false);
                    builder.create();
                    builder.show();
                } else {
                    UiHelper.showTwoButtonDialog(forceUpdate.getTitle(), forceUpdate.getMessage(), forceUpdate.getOkBtnText(), forceUpdate.getCancelBtnText(), this.landingActivity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forceUpdate.getUrl()));
                                    landingActivity.startActivity(intent);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                }
            }
        }

        /**
         * Errors are ignored, so a failed check shows nothing.
         */
        public final void onError(Throwable error) {
        }

        public final void onComplete() {
            // Disposes itself once the stream ends.
            this.dispose();
        }

        final LandingActivity landingActivity;
    }

    /**
     * Marks the device token as sent once the server answers; its callbacks run on the io thread.
     */
    static final class DeviceTokenSubscriber extends DisposableSubscriber {
        DeviceTokenSubscriber(LandingActivity activity) {
            super();
            this.landingActivity = activity;
        }

        public final void onNext(Object next) {
            // Setting tokenSended stops onCreate from uploading the token again.
            UserPreferences.getInstance().getPrefs()
                    .editor()
                    .putBoolean("tokenSended", true)
                    .apply();
        }

        /**
         * On failure the flag stays unset, so the next launch without a notification tries again.
         */
        public final void onError(Throwable error) {
        }

        public final void onComplete() {
            this.dispose();
        }

        final LandingActivity landingActivity;
    }
}
