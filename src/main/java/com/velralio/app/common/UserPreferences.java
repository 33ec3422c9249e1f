/*
 * Keeps the signed-in user's profile, credentials, token and app flags in one preference store
 * behind a lazily created singleton. Each setter writes one key with its own apply, and each
 * getter supplies a default when the key is missing: -1 for ids, an empty string for text, false
 * or true for flags. saveUser and loadUser map a User to and from these keys, while logout wipes
 * the store, stops services and sessions, opens the landing screen, then restores the token and
 * clears the first-launch flag.
 */
package com.velralio.app.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.velralio.app.App;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AccountTypeEnum;
import com.velralio.chat.helpers.ChatSocketManager;
import com.velralio.chat.helpers.MessageRetryQueue;
import com.velralio.db.DatabaseHelper;
import com.velralio.landing.activities.FirstActivity;
import com.velralio.movies.media.FileDeleter;
import com.velralio.movies.services.FileDownloadService;
import com.velralio.offline.action.ConsumerActionService;
import com.velralio.offline.file.ConsumerFileSenderService;
import com.velralio.profile.data.models.User;
import com.velralio.settings.data.models.Settings;

public final class UserPreferences {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static UserPreferences instance;
    private PrefStore prefStore;
    /**
     * Public and mutable, starting at 20 from the private constructor.
     */
    public int pageSize;

    private UserPreferences() {
        this.pageSize = 20;
    }

    public static UserPreferences getInstance() {
        if (instance == null) {
            instance = new UserPreferences();
        }
        return instance;
    }

    public final PrefStore getPrefs() {
        // The store is opened on first access using App.getAppContext().
        if (this.prefStore == null) {
            this.prefStore = new PrefStore(App.getAppContext(), "com.vquick");
        }
        return this.prefStore;
    }

    public final void clear() {
        // Removes every key, including token and firstLaunch; logout writes those two back
        // afterwards.
        getPrefs().editor().clearAll().apply();
    }

    public final long getUserId() {
        return getPrefs().getLong("id", -1);
    }

    public final String getUserName() {
        return getPrefs().getString("user.name", "");
    }

    public final long getAvatarId() {
        return getPrefs().getLong("avatarId", -1);
    }

    public final void setAvatarId(long avatarId) {
        getPrefs().editor().put("avatarId", avatarId).apply();
    }

    public final void setAvatar(String avatarUrl) {
        getPrefs().editor().put("avatar", avatarUrl).apply();
    }

    public final long getIntroId() {
        return getPrefs().getLong("introId", -1);
    }

    public final void setIntroId(long introId) {
        getPrefs().editor().put("introId", introId).apply();
    }

    public final long getCoverId() {
        return getPrefs().getLong("coverId", -1);
    }

    public final void setCoverId(long coverId) {
        getPrefs().editor().put("coverId", coverId).apply();
    }

    public final String getLocation() {
        return getPrefs().getString("location", "");
    }

    public final void setLocation(String location) {
        getPrefs().editor().put("location", location).apply();
    }

    public final String getPersonalInfo() {
        return getPrefs().getString("personalInfo", "");
    }

    public final void setPersonalInfo(String personalInfo) {
        getPrefs().editor().put("personalInfo", personalInfo).apply();
    }

    public final String getGender() {
        return getPrefs().getString("gender", "");
    }

    public final void setGender(String gender) {
        getPrefs().editor().put("gender", gender).apply();
    }

    public final String getTalents() {
        return getPrefs().getString("talents", "");
    }

    public final void setTalents(String talents) {
        getPrefs().editor().put("talents", talents).apply();
    }

    public final String getDisplayName() {
        return getPrefs().getString("display.name", "");
    }

    public final void setDisplayName(String displayName) {
        getPrefs().editor().put("display.name", displayName).apply();
    }

    public final String getPassword() {
        return getPrefs().getString("password", "");
    }

    public final boolean isEmailVerified() {
        return getPrefs().getBoolean("is.email.verified", false);
    }

    public final void setEmailVerified(boolean emailVerified) {
        getPrefs().editor().put("is.email.verified", emailVerified).apply();
    }

    public final String getEmail() {
        return getPrefs().getString("email", "");
    }

    public final void setEmail(String email) {
        getPrefs().editor().put("email", email).apply();
    }

    public final AccountTypeEnum getAccountType() {
        // A missing key reads as 0, which is then mapped by AccountTypeEnum.fromValue.
        return AccountTypeEnum.fromValue(getPrefs().getInt("accountType", 0));
    }

    public final boolean isGuest() {
        return getAccountType().equals(AccountTypeEnum.GUEST);
    }

    public final Settings getSettings() {
        // A missing key passes null into Settings.from; isRapidShooting guards against this method
        // returning null.
        return Settings.from(getPrefs().getString("settings", (String) null));
    }

    public final void setSettings(Settings settings) {
        getPrefs().editor().put("settings", settings.toString()).apply();
    }

    public final String getRestApi() {
        String restApi = getPrefs().getString("restApi", "https://rest.service.example/rest/");
        if (!restApi.endsWith("/")) {
            restApi = restApi + "/";
            setRestApi(restApi);
        }
        return restApi;
    }

    public final void setRestApi(String restApi) {
        getPrefs().editor().put("restApi", restApi).apply();
    }

    public final void logout(final Context context) {
        // the token survives clearing the preferences
        String tempToken = getToken();
        clear();
        context.stopService(new Intent(context, ConsumerActionService.class));
        context.stopService(new Intent(context, ConsumerFileSenderService.class));
        context.stopService(new Intent(context, FileDownloadService.class));
        // Facebook revocation is asynchronous; the Facebook logout happens in its callback, after
        // this method has already returned.
        revokeFacebookPermissions();
        ApiServiceProvider.clearRetrofit();
        ChatSocketManager.getInstance().disconnect();
        MessageRetryQueue.getInstance().clearAll();
        FileDeleter.deleteAppCacheAsync();
        Intent intent = new Intent(context, FirstActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity of the current task and makes the
        // landing screen the new root, which also works from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // These writes follow the clear, so the saved token survives and the next start is not
        // treated as a first launch.
        setToken(tempToken);
        setFirstLaunch(Boolean.FALSE);
    }

    private static void revokeFacebookPermissions() {
        // Without a current Facebook access token nothing is sent and the Facebook login state is
        // left as is.
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        // A DELETE on /me/permissions/ revokes the app's Graph API permissions; the callback then
        // logs out locally whatever the response.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", (Bundle) null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                logOutFacebook(response);
            }
        }).executeAsync();
    }

    private static void logOutFacebook(GraphResponse response) {
        LoginManager.getInstance().logOut();
    }

    public static void initDatabase(Context context) {
        // Rebuilds the tables through DatabaseHelper.recreateTables on a writable handle opened
        // here.
        DatabaseHelper.recreateTables(new DatabaseHelper(context).getWritableDatabase());
    }

    /**
     * Optional fields are written only when non-null, so a value from an earlier saveUser stays
     * when the new User lacks it, e.g. an old location remains if getLocation returns null.
     */
    public final void saveUser(User user, String password) {
        long id = user.getId();
        getPrefs().editor().put("id", id).apply();
        String phone = user.getFormattedPhone();
        getPrefs().editor().put("phone", phone).apply();
        long regDate = user.getRegDate();
        getPrefs().editor().put("reg.date", regDate).apply();
        String name = user.getName();
        getPrefs().editor().put("user.name", name).apply();
        setDisplayName(user.getDisplayName());
        getPrefs().editor().put("password", password).apply();
        setEmailVerified(user.isEmailVerified());
        if (user.getAvatar() != null) {
            // Avatar, cover and intro ids pass through intValue before being stored as longs.
            setAvatarId(user.getAvatar().intValue());
        }
        if (user.getCover() != null) {
            setCoverId(user.getCover().intValue());
        }
        if (user.getIntro() != null) {
            setIntroId(user.getIntro().intValue());
        }
        if (user.getCover() != null) {
            setCoverId(user.getCover().intValue());
        }
        if (user.getLocation() != null) {
            setLocation(user.getLocation());
        }
        if (user.getTalents() != null) {
            setTalents(user.getTalents());
        }
        if (user.getGender() != null) {
            setGender(user.getGender());
        }
        if (user.getAboutMe() != null) {
            setPersonalInfo(user.getAboutMe());
        }
        if (user.getEmail() != null) {
            setEmail(user.getEmail());
        }
        if (user.getIntro() != null) {
            setIntroId(user.getIntro().intValue());
        }
        if (user.getIntro() != null) {
            setIntroId(user.getIntro().intValue());
        }
        int accountType = user.getAccountType();
        getPrefs().editor().put("accountType", accountType).apply();
    }

    /**
     * Rebuilds only part of the profile: email, phone, password and account type are not copied,
     * and unset ids come back as -1 after the int cast.
     */
    public final User loadUser() {
        User user = new User();
        user.setId(getUserId());
        user.setName(getUserName());
        user.setDisplayName(getDisplayName());
        user.setMyProfile(true);
        user.setGender(getGender());
        user.setTalents(getTalents());
        user.setAboutMe(getPersonalInfo());
        user.setLocation(getLocation());
        user.setCover((int) getCoverId());
        user.setAvatar((int) getAvatarId());
        user.setIntro((int) getIntroId());
        return user;
    }

    public final boolean isFirstLaunch() {
        // Defaults to true, so a fresh install reads as a first launch until setFirstLaunch(false)
        // is written.
        return getPrefs().getBoolean("firstLaunch", true);
    }

    public final void setFirstLaunch(Boolean firstLaunch) {
        getPrefs().editor().put("firstLaunch", firstLaunch.booleanValue()).apply();
    }

    public final String getAuthHeader() {
        // Builds a Basic header from name:password with NO_WRAP Base64 (flag 2), e.g. ann and pw
        // give Basic YW5uOnB3.
        return "Basic " + Base64.encodeToString((getUserName() + ":" + getPassword()).getBytes(), 2);
    }

    public final boolean isMuted() {
        return getPrefs().getBoolean("mute", false);
    }

    public final void setMuted(boolean isMuted) {
        getPrefs().editor().put("mute", isMuted).apply();
    }

    public static boolean isLoggedIn() {
        String password = getInstance().getPassword();
        // Logged in means both name and password are non-empty; the token is not checked.
        return !TextUtils.isEmpty(getInstance().getUserName()) && !TextUtils.isEmpty(password);
    }

    public final String getToken() {
        return getPrefs().getString("token", "");
    }

    public final void setToken(String token) {
        getPrefs().editor().put("token", token).apply();
    }

    public final boolean isAppRated() {
        return getPrefs().getBoolean("appRated", false);
    }

    public final void setAppRated(boolean rated) {
        getPrefs().editor().put("appRated", rated).apply();
    }

    public final boolean isRapidShooting() {
        Settings settings = getSettings();
        return settings != null && settings.isRapidShooting();
    }
}
