/*
 * Input filter that caps a field at 40 characters by trimming each insertion to the room left,
 * never ending the kept text on a high surrogate.
 */
package com.velralio.app.utils;

import android.text.InputFilter;
import android.text.Spanned;

public final class MaxLengthFilter implements InputFilter {
    @Override
    public final CharSequence filter( final CharSequence src,final int start,final int end,
                                final Spanned dest,final int dstart,final int dend) {
        // Trims input so the field holds at most 40 characters. Returning null keeps the input as
        // typed.
        int keep = 40 - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            return "";
        }
        if (keep >= end - start) {
            return null;
        }
        keep += start;
        // A cut that would end on a high surrogate drops the whole pair; if that leaves nothing,
        // the insertion is refused.
        if (Character.isHighSurrogate(src.charAt(keep - 1))) {
            keep--;
            if (keep == start) {
                return "";
            }
        }
        return src.subSequence(start, keep);
    }
}
