// Stand-in for the Android Support Library's MenuItemCompat, under the obfuscated name the first
// commit calls: expanding the refresh item shows its ProgressBar action view, collapsing hides it.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Starts the refresh spinner. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Stops the refresh spinner. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
