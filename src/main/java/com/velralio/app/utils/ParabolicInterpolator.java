/*
 * Maps progress x to 8(1.1226x - 1.0435)² + 0.95: about 9.66 at 0, lowest at 0.95 near 0.93, about
 * 1.0 at 1.
 */
package com.velralio.app.utils;

import android.view.animation.Interpolator;

public final class ParabolicInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float x) {
        return (float) ((float) (8 * (1.1226 * x - 1.0435) * (1.1226 * x - 1.0435)) + 0.95);
    }
}
