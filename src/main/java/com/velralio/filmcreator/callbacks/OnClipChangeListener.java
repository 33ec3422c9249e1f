/*
 * Callback for a clip removed at a position or moved between two positions.
 */
package com.velralio.filmcreator.callbacks;

public interface OnClipChangeListener {
    void onClipRemoved(int position);

    void onClipMoved(int oldPosition, int newPosition);
}
