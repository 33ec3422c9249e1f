/*
 * Stores the Firebase instance ID token in UserPreferences whenever a refreshed token is reported,
 * so LandingActivity can later upload it to the server.
 */
package com.velralio.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.velralio.app.common.UserPreferences;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        UserPreferences.getInstance().setToken(refreshToken);
    }
}
