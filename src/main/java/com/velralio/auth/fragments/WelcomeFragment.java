/*
 * Renders the first auth screen and routes the user into sign-in, registration, guest mode or
 * Facebook login. In authorize mode (argument at.authorize) the background image, guest button and
 * standard Facebook button are hidden, and a connect-with-Facebook row is shown instead. Guest
 * login posts the device's Android ID and stores the returned user. Facebook login obtains a
 * token, fetches the profile through the Graph API and posts id and token to the backend. An
 * existing user is stored and the task restarts at LandingActivity, while an empty body sends the
 * profile on to StartActivity for registration.
 */
package com.velralio.auth.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.base.BaseActivity;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.activities.StartActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.FacebookModel;
import com.velralio.profile.data.models.SocialUserProfileModel;
import com.velralio.profile.data.models.User;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class WelcomeFragment extends BaseAuthFragment {
    /**
     * Set from the backend's Facebook login response and saved with socialToken as its password.
     */
    User user;
    /**
     * Built from the Graph response; passed to StartActivity when the backend returns no account,
     * otherwise its id, token and email feed the stored user.
     */
    SocialUserProfileModel socialProfile;
    /**
     * MD5 of the profile id followed by the Facebook token, used as the stored password for
     * Facebook logins.
     */
    String socialToken;
    private RelativeLayout buttonsPart;
    /**
     * Created in onAttach; onActivityResult forwards every result to it so the Facebook SDK can
     * finish a login.
     */
    private CallbackManager callbackManager;
    private FacebookModel facebookModel;
    private String facebookPictureUrl;
    private String facebookToken;
    /**
     * Stays false unless the at.authorize argument is true; onViewCreated uses it to choose which
     * buttons appear.
     */
    private boolean authorize = false;
    private LoginManager loginManager;
    private RelativeLayout textPart;
    private View.OnClickListener clickListener = view -> this.handleClick(view);

    public WelcomeFragment() {
    }

    /**
     * The three Facebook entry points share one behaviour: start the login when online, otherwise
     * show a no-connection toast.
     */
    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                if (NetworkUtils.isOnline(this.baseActivity)) {
                    this.loginWithFacebook();
                    return;
                }
                UiHelper.showToastRes(this.baseActivity, R.string.error_no_connection);
                return;
            case R.id.rl_connect_with_facebook:
                if (NetworkUtils.isOnline(this.baseActivity)) {
                    this.loginWithFacebook();
                    return;
                }
                UiHelper.showToastRes(this.baseActivity, R.string.error_no_connection);
                return;
            case R.id.buttonFb:
                if (NetworkUtils.isOnline(this.baseActivity)) {
                    this.loginWithFacebook();
                    return;
                }
                UiHelper.showToastRes(this.baseActivity, R.string.error_no_connection);
                return;
            case R.id.start_sign_in:
                // Sign in opens StartActivity with is.registration false; sign up (start_sign_out)
                // opens it with registration true and permission not accepted.
                Intent intent = new Intent(this.baseActivity, StartActivity.class);
                intent.putExtra("is.registration", false);
                this.startActivity(intent);
                return;
            case R.id.start_sign_out:
                this.launchStartActivity(false);
                return;
            case R.id.guest_button:
                // Guest mode uses network_error for both the offline case and a failed call,
                // unlike the Facebook buttons.
                if (!NetworkUtils.isOnline(this.baseActivity)) {
                    UiHelper.showToastRes(this.baseActivity, R.string.network_error);
                    return;
                }
                this.baseActivity.showProgress();
                HashMap<String, String> map = new HashMap<>();
                // The device's Android ID is sent as the guestId value in the request map.
                map.put("guestId", Settings.Secure.getString(
                        this.baseActivity.getContentResolver(), "android_id"));
                ApiServiceProvider.createAuthApiService()
                        .guestLogin(map)
                        .enqueue(new Callback<User>() {
                            @Override
                            public final void onResponse(Call<User> call, Response<User> response) {
                                WelcomeFragment.this.baseActivity.hideProgress();
                                if (response.isSuccessful()) {
                                    User body = response.body();
                                    // The display name is forced to Guest, and the user is saved
                                    // with the password the server returned in the body.
                                    body.setDisplayName("Guest");
                                    ApiServiceProvider.clearRetrofit();
                                    UserPreferences.getInstance().initDatabase(WelcomeFragment.this.baseActivity);
                                    UserPreferences.getInstance().saveUser(body, body.getPassword());
                                    // finishLogin hides progress and restarts the task at
                                    // LandingActivity.
                                    WelcomeFragment.this.finishLogin();
                                    EventTracker.logFacebookEvent("vq_guest_mode", null);
                                    return;
                                }
                                ApiErrorHandler.handleError(WelcomeFragment.this.baseActivity, response);
                            }

                            @Override
                            public final void onFailure(Call<User> call, Throwable t) {
                                WelcomeFragment.this.baseActivity.hideProgress();
                                UiHelper.showToastRes(WelcomeFragment.this.baseActivity, R.string.network_error);
                            }
                        });
                return;
            default:
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Both Facebook managers are set up on attach, before any view exists to start a login.
        this.callbackManager = CallbackManager.Factory.create();
        this.loginManager = LoginManager.getInstance();
    }

    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = this.getArguments();
        // Missing arguments leave authorize false, which selects the normal welcome layout.
        if (arguments != null) {
            this.authorize = arguments.getBoolean("at.authorize", false);
        }
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_page, container, false);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        View view2 = view.findViewById(R.id.image_fragment_welcome_page_background);
        if (this.authorize) {
            view2.setVisibility(View.GONE);
        } else {
            view2.setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.tv_activity_login_term_of_use))
                .setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.start_sign_in).setOnClickListener(this.clickListener);
        View view3 = view.findViewById(R.id.start_sign_out);
        view3.setOnClickListener(this.clickListener);
        View view4 = view.findViewById(R.id.buttonFb);
        view4.setOnClickListener(this.clickListener);
        this.textPart = (RelativeLayout) view.findViewById(R.id.rl_start_activity_text_part);
        this.buttonsPart = (RelativeLayout) view.findViewById(R.id.rl_start_activity_buttons_part);
        // view2 is reused here for the guest button.
        view2 = view.findViewById(R.id.guest_button);
        View view5 = view.findViewById(R.id.rl_connect_with_facebook);
        // Authorize mode hides and disables guest, hides the standard Facebook frame and shows the
        // connect row; normal mode does the reverse. Each of these two views receives the shared
        // listener only in the mode where it is visible.
        if (this.authorize) {
            view2.setEnabled(false);
            view2.setVisibility(View.GONE);
            view5.setVisibility(View.VISIBLE);
            view5.setOnClickListener(this.clickListener);
            view.findViewById(R.id.fl_start_activity_facebook_button).setVisibility(View.GONE);
        } else {
            view5.setVisibility(View.GONE);
            view2.setEnabled(true);
            view2.setVisibility(View.VISIBLE);
            view2.setOnClickListener(this.clickListener);
            view.findViewById(R.id.fl_start_activity_facebook_button).setVisibility(View.VISIBLE);
        }
        this.animateLayouts();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 2 goes to registration with the permission result. Requests 3 and 5 go to
        // landing when granted, or otherwise show a dialog offering app settings.
        switch (requestCode) {
            case 2:
                if (BaseActivity.isPermissionGranted(grantResults)) {
                    this.launchStartActivity(true);
                    return;
                }
                // Denial still continues to registration, with permission not accepted, and a
                // toast joining two strings with a comma.
                this.launchStartActivity(false);
                UiHelper.showToast(this.baseActivity, this.getString(R.string.permission_denied) +
                               ", " + this.getString(R.string.title_select_country));
                return;
            case 3:
                if (BaseActivity.isPermissionGranted(grantResults)) {
                    this.launchLanding();
                    return;
                }
                UiHelper.showCancelableDialog(this.getString(R.string.permission_denied_camera),
                        this.getString(R.string.action_settings), this.getString(R.string.cancel),
                        this.baseActivity, true, (dialog, which) -> {
                            // -1 is the positive (settings) button
                            if (which == -1) {
                                this.openAppSettings(this.baseActivity);
                            }
                        });
                return;
            case 5:
                if (BaseActivity.isPermissionGranted(grantResults)) {
                    this.launchLanding();
                    return;
                }
                UiHelper.showCancelableDialog(this.getString(R.string.permission_denied_camera),
                        this.getString(R.string.action_settings), this.getString(R.string.cancel),
                        this.baseActivity, true, (dialog, which) -> {
                            // -1 is the positive (settings) button
                            if (which == -1) {
                                this.openAppSettings(this.baseActivity);
                            }
                        });
            default:
        }
    }

    public final void animateLayouts() {
        // The text and button parts enter from opposite offsets, -40 and 40, with the same 400
        // duration.
        ViewAnimations.slideInWithFade(textPart, -40, 400);
        ViewAnimations.slideInWithFade(buttonsPart, 40, 400);
    }

    private void loginWithFacebook() {
        // Each call starts a login asking for public_profile and email read permissions, and
        // registers a fresh callback on the same manager.
        this.loginManager.logInWithReadPermissions(this, Arrays.asList(new String[]{"public_profile", "email"}));
        this.loginManager.registerCallback(this.callbackManager, new FacebookCallback() {
            public final void onCancel() {
            }

            public final void onError(FacebookException facebookException) {
                facebookException.printStackTrace();
                // Errors show the exception message as a toast, while a cancel does nothing.
                UiHelper.showToast(WelcomeFragment.this.baseActivity, facebookException.getMessage());
            }

            // Keeps the token string, then requests the user's own profile with the fields below.
            // The response reaches onGraphResponse asynchronously; any JSONException there is
            // printed and otherwise dropped.
            public final void onSuccess(Object obj) {
                LoginResult loginResult = (LoginResult) obj;
                WelcomeFragment.this.facebookToken = loginResult.getAccessToken().getToken();
                AccessToken accessToken = loginResult.getAccessToken();
                /*
                 * Forwards the Graph API response to onGraphResponse below
                 */
                GraphRequest newMeRequest = GraphRequest.newMeRequest(
                        accessToken, (object, response) -> {
                    try {
                        onGraphResponse(object, response);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                });
                Bundle bundle = new Bundle();
                // The picture is requested at 800 by 800, so picture.data.url refers to that size.
                bundle.putString("fields",
                        "id,email,name,gender,picture.width(800).height(800)");
                newMeRequest.setParameters(bundle);
                newMeRequest.executeAsync();
            }

            private void onGraphResponse(JSONObject object, GraphResponse response)
                    throws JSONException {
                // A null profile object ends the flow quietly, before progress is shown.
                if (object == null) {
                    return;
                }
                // id is required, since getString throws JSONException when it is absent; name,
                // email and gender become empty strings when missing.
                String id = object.getString("id");
                String name = object.optString("name");
                String email = object.optString("email");
                String gender = object.optString("gender");
                object = object.optJSONObject("picture").optJSONObject("data");
                // The picture URL is kept only when is_silhouette is present and false; otherwise
                // the empty string is stored.
                if (object.has("is_silhouette") && !object.getBoolean("is_silhouette")) {
                    WelcomeFragment.this.facebookPictureUrl = object.optString("url");
                } else {
                    WelcomeFragment.this.facebookPictureUrl = "";
                }
                WelcomeFragment.this.socialProfile = new SocialUserProfileModel();
                WelcomeFragment.this.socialProfile.setId(id);
                WelcomeFragment.this.socialProfile.setAccountType("1");
                WelcomeFragment.this.socialProfile.setToken(WelcomeFragment.this.facebookToken);
                WelcomeFragment.this.socialProfile.setUsername(name);
                WelcomeFragment.this.socialProfile.setGender(gender);
                WelcomeFragment.this.socialProfile.setEmail(email);
                WelcomeFragment.this.socialProfile.setImageUrl(WelcomeFragment.this.facebookPictureUrl);
                // Only id, token and account type "1" go to the backend login call; the rest of
                // the profile stays local.
                WelcomeFragment.this.facebookModel = new FacebookModel();
                WelcomeFragment.this.facebookModel.setId(id);
                WelcomeFragment.this.facebookModel.setToken(WelcomeFragment.this.facebookToken);
                WelcomeFragment.this.facebookModel.setAccountType("1");
                WelcomeFragment.this.baseActivity.showProgress();
                ApiServiceProvider.createAuthApiService()
                        .sendFacebookLogin(WelcomeFragment.this.facebookModel)
                        .enqueue(new Callback<User>() {
                            @Override
                            public final void onResponse(Call<User> call, Response<User> response) {
                                WelcomeFragment.this.baseActivity.hideProgress();
                                if (response.isSuccessful()) {
                                    // no account yet: continue registration with the Facebook profile
                                    if (response.body() == null) {
                                        Intent intent = new Intent(WelcomeFragment.this.baseActivity, StartActivity.class);
                                        intent.putExtra("is.fb.login", true);
                                        intent.putExtra("SocialUserProfileModel", WelcomeFragment.this.socialProfile);
                                        WelcomeFragment.this.startActivity(intent);
                                        return;
                                    }
                                    // For an existing account the password is socialToken, so id
                                    // 123 with token abc gives md5("123abc"), and the Facebook
                                    // email overwrites the returned one.
                                    WelcomeFragment.this.user = response.body();
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(WelcomeFragment.this.socialProfile.getId());
                                    stringBuilder.append(WelcomeFragment.this.socialProfile.getToken());
                                    WelcomeFragment.this.socialToken = UiHelper.md5(stringBuilder.toString());
                                    WelcomeFragment.this.user.setEmail(WelcomeFragment.this.socialProfile.getEmail());
                                    ApiServiceProvider.clearRetrofit();
                                    UserPreferences.getInstance().initDatabase(WelcomeFragment.this.baseActivity);
                                    UserPreferences.getInstance().saveUser(WelcomeFragment.this.user, WelcomeFragment.this.socialToken);
                                    // makeRestartActivityTask clears the task and starts
                                    // LandingActivity as its new root.
                                    Intent intent2 = Intent.makeRestartActivityTask(new Intent(WelcomeFragment.this.baseActivity, LandingActivity.class).getComponent());
                                    WelcomeFragment.this.startActivity(intent2);
                                    return;
                                }
                                WelcomeFragment.this.baseActivity.hideProgress();
                                ApiErrorHandler.handleError(WelcomeFragment.this.baseActivity, response);
                            }

                            @Override
                            public final void onFailure(Call<User> call, Throwable t) {
                                // A network failure only hides progress; no message is shown.
                                WelcomeFragment.this.baseActivity.hideProgress();
                            }
                        });
            }
        });
    }

    /**
     * permissionAccepted tells StartActivity whether the permission was granted.
     */
    private void launchStartActivity(boolean permissionAccepted) {
        Intent intent = new Intent(this.baseActivity, StartActivity.class);
        intent.putExtra("is.registration", true);
        intent.putExtra("is.permission.accepted", permissionAccepted);
        this.startActivity(intent);
    }

    /**
     * Shared end of a successful login, used by guest mode and by request 1002.
     */
    final void finishLogin() {
        this.baseActivity.hideProgress();
        this.launchLanding();
    }

    private void launchLanding() {
        this.startActivity(Intent.makeRestartActivityTask(new Intent(this.baseActivity, LandingActivity.class).getComponent()));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the Facebook callback manager first; request 1002 also ends the
        // login and opens landing.
        this.callbackManager.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1002) {
            this.finishLogin();
        }
    }
}
