/*
 * Loads a font from the app's assets and writes it by reflection into a static Typeface field
 * named by the caller, so later reads of that field return it.
 */
package com.velralio.app.common;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class FontReplacer {

    public static void setFontFromAsset(Context context, String fontField, String fontPath) {
        setSystemTypeface(fontField, Typeface.createFromAsset(context.getAssets(), fontPath));
    }

    private static void setSystemTypeface(String fontField, Typeface typeface) {
        try {
            Field field = Typeface.class.getDeclaredField(fontField);
            field.setAccessible(true);
            // A null receiver suffices because the field is static; an unknown field name only
            // prints a stack trace and changes nothing.
            field.set(null, typeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
