/*
 * An EditText that routes key events to a registered listener before the input method sees them.
 */
package com.velralio.clipeditor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class KeyHandlerEditText extends EditText {

    public interface KeyPressListener { boolean onKeyPress(KeyEvent event); }
   private KeyPressListener listener = null;

    public KeyHandlerEditText(Context c, AttributeSet a) { super(c, a); }

    @Override public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // When a listener is set, its result alone decides the handling and the default pre-IME
        // dispatch is skipped.
        if (listener != null)
            return listener.onKeyPress(event);
        else return super.dispatchKeyEventPreIme(event);
    }

    public void setOnKeyPressListener(KeyPressListener l) { listener = l; }
}
