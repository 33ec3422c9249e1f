package com.velralio.clipeditor.drawing;

import android.graphics.Path;

/**
 * One stroke of DrawingView: its path and the colour it is drawn in. Both fields stay writable,
 * because the live stroke is recoloured when a new colour is picked.
 */
public final class DrawPath {
    public Path path;
    public int color;

    public DrawPath(Path path, int color) {
        this.path = path;
        this.color = color;
    }
}
