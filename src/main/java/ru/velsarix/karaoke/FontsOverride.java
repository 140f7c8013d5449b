package ru.velsarix.karaoke;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default typefaces (DEFAULT, MONOSPACE, SERIF, SANS_SERIF) with
 * a font shipped in the assets, so views that use that default show the app's font.
 */
public final class FontsOverride {
    private static final String TAG = "FontsOverride";

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            replaceFont(staticTypefaceFieldName, regular);
        } catch (Throwable ex) {
            Log.e(TAG, "Can not set font " + fontAssetName + " as " + staticTypefaceFieldName, ex);
        }
    }

    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface)
            throws NoSuchFieldException, IllegalAccessException {
        final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
        staticField.setAccessible(true);
        staticField.set(null, newTypeface);
    }
}
