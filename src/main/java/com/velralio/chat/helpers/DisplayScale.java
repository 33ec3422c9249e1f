/*
 * Maps the device's display density to a fixed scale factor for the standard density buckets,
 * reading the density from the context's display metrics.
 */
package com.velralio.chat.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayScale {

    private static DisplayScale instance = null;
    public static Float getDensityScale(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density 1.5 gives 240 and a scale of 1.5. Any value outside the listed buckets, such as
        // 213, keeps the default of 1.
        int densityDpi = (int) (metrics.density * 160);
        Float scale = 1f;
        if (densityDpi == 240)
            scale = 1.5f;
        else if (densityDpi == 160)
            scale = 1f;
        else if (densityDpi == 120)
            scale = 0.75f;
        else if (densityDpi == 320)
            scale = 2f;
        else if (densityDpi == 480)
            scale = 3f;
        else if (densityDpi == 640)
            scale = 4f;

        return scale;
    }
}
