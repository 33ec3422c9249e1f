package com.velralio.clipeditor.drawing;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velralio.clipeditor.activities.ClipEditorActivity;

/**
 * Lets the user drag a sticker or text view over the editor with one finger. The view is moved
 * through its translation, so getMatrix() carries the offset into the exported overlays. While a
 * drag runs, the editor's trash is shown through onStickerDrag: EMPTY on touch down, FILL while
 * moving (the editor turns it back into EMPTY when the finger is not over the trash) and NONE on
 * release, which deletes a view released over the trash. For texts, a release also goes to
 * wasInTextClicked; textMoved is set once the finger has moved past the touch slop, so a drag does
 * not open the text editor.
 */
public final class DragTouchListener implements View.OnTouchListener {

    private final ClipEditorActivity activity;
    private final boolean isText;
    private final int touchSlop;
    private float downRawX, downRawY;
    private float startTranslationX, startTranslationY;
    private boolean dragging;

    public DragTouchListener(ClipEditorActivity activity, boolean isText) {
        this.activity = activity;
        this.isText = isText;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startTranslationX = view.getTranslationX();
                startTranslationY = view.getTranslationY();
                dragging = false;
                view.bringToFront();
                activity.onStickerDrag(view, event, ClipEditorActivity.RECYCLE_STATE.EMPTY);
                return true;

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (isText) {
                        activity.textMoved = true;
                    }
                }
                if (dragging) {
                    view.setTranslationX(startTranslationX + dx);
                    view.setTranslationY(startTranslationY + dy);
                    activity.onStickerDrag(view, event, ClipEditorActivity.RECYCLE_STATE.FILL);
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                activity.onStickerDrag(view, event, ClipEditorActivity.RECYCLE_STATE.NONE);
                if (isText) {
                    activity.wasInTextClicked(view);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                activity.onStickerDrag(view, event, ClipEditorActivity.RECYCLE_STATE.NONE);
                return true;

            default:
                return false;
        }
    }
}
