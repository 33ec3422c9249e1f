package com.velralio.app.utils;

import android.text.InputFilter;
import android.text.Spanned;

public final class MaxLengthFilter implements InputFilter {
    @Override
    public final CharSequence filter( final CharSequence src,final int start,final int end,
                                final Spanned dest,final int dstart,final int dend) {
        // Blocks input once the field holds 40 characters. Returning null keeps the input as
        // typed.
        if (dest.length() >= 40) {
            return "";
        }
        return null;
    }
}
