/*
 * Resolves the app's display name: getLabelId gives the manifest label's resource id, and getLabel
 * turns either that id or the package manager's label into a string.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;

/**
 * The app's label, used when a shared track has no text of its own.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /** Resource id of the manifest label, 0 when the label is not a resource. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        // An id of 0 means the manifest label is plain text, so it is loaded through the package
        // manager instead.
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
