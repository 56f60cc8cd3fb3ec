/*
 * Static helpers that resolve theme attributes of a given context into resource ids and colours,
 * wrap a context in another theme, and fade a colour.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme of a context.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Resource id the attribute resolves to in the context's theme, 0 when absent. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so reference attributes are followed to their final value; an
        // attribute the theme lacks gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The context's android:textColorPrimary, the colour of the controls on its background. */
    public static int getControlColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour with its alpha halved. */
    public static int getInactiveColor(Context context, int color) {
        // The unsigned shift keeps alpha in 0..255; e.g. 0xFF336699 becomes 0x7F336699 and
        // 0x80112233 becomes 0x40112233.
        int alpha = (color >>> 24) / 2;
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Colour the attribute resolves to in the context's theme, 0 when absent. */
    public static int getColor(Context context, int attr) {
        // obtainStyledAttributes reads through the context's theme; recycle runs in finally, so
        // the array is returned even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
