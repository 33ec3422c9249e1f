package com.velralio.landing.activities;

import com.velralio.app.common.UserPreferences;

import io.reactivex.subscribers.DisposableSubscriber;

final class LandingActivity$2 extends DisposableSubscriber {
    LandingActivity$2(LandingActivity activity) {
        super();
        this.landingActivity = activity;
    }

    /**
     * Any response marks the token as sent, so LandingActivity stops uploading it. Errors leave
     * the flag unset so a later launch retries.
     */
    public final void onNext(Object next) {
        UserPreferences.getInstance().getPrefs()
                .editor()
                .putBoolean("tokenSended", true)
                .apply();
    }

    public final void onError(Throwable error) {
    }

    public final void onComplete() {
        this.dispose();
    }

    final LandingActivity landingActivity;
}
