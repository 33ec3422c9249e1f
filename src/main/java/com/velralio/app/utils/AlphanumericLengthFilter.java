/*
 * Input filter that refuses input once the field holds 15 characters, and refuses any inserted
 * text holding a character that is neither a letter nor a digit.
 */
package com.velralio.app.utils;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphanumericLengthFilter implements InputFilter {
    final boolean strict = true;

    @Override
    public final CharSequence filter(final CharSequence src, final int start, final int end,
                                               final Spanned dest, final int dstart, final int dend) {
        if (strict && dest.length() >= 15)
            return "";

        for (int i = start; i < end; i++) {
            char character = src.charAt(i);
            // strict is always true, so spaces fail too, and one bad character drops the whole
            // insertion: pasting "ab!" inserts nothing.
            if (!Character.isLetterOrDigit(character) && (strict || !Character.isSpaceChar(character)))
                return "";
        }
        return null;
    }
}
