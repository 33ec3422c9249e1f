// Stand-in for com.github.pwittchen.swipe.library.SwipeEvent (Swipe library, not served by any
// registry): the finished swipes Swipe reports. Written from the app's callers
// (media.activities.MediaViewerActivity, ImagePreviewActivity); not the library's source.
package com.github.pwittchen.swipe.library;

public enum SwipeEvent {
    SWIPED_LEFT,
    SWIPED_RIGHT,
    SWIPED_UP,
    SWIPED_DOWN
}
