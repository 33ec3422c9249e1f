// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, an outside service
// not served by any registry). It takes the core it is built with and is handed to Fabric.with,
// which logs it; no crash is uploaded. Written from the app's callers; not the Crashlytics source.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics"
                + (core != null && core.isDisabled() ? " (disabled)" : "");
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
