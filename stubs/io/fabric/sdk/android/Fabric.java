// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, an outside service not served by any
// registry). It accepts the kits the app starts and logs them; nothing is sent anywhere.
// Written from the app's callers (App.onCreate); not the Fabric source.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";
    private static volatile Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** Starts Fabric once with the given kits; later calls return the first instance. */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    List<Kit> list = new ArrayList<>();
                    Collections.addAll(list, kits);
                    singleton = new Fabric(list);
                    for (Kit kit : list) {
                        Log.i(TAG, "Initializing " + kit.getIdentifier() + " (local stand-in, nothing is reported)");
                    }
                }
            }
        }
        return singleton;
    }
}
