// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics crash reporting, an
// outside service not served by any registry): the core settings Crashlytics.Builder takes; it only
// keeps the disabled flag. Written from the app's callers; not the Crashlytics source.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
