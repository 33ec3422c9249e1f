package com.velralio.filmcreator.callbacks;

public interface OnClipChangeListener {
    void onClipSelected(int position);

    /**
     * Both positions are passed so the old row and the new row can each be redrawn.
     */
    void onClipEditingChanged(int oldPosition, int newPosition);
}
