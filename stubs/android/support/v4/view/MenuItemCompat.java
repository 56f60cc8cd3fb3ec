// Stand-in for the Android Support Library's MenuItemCompat: expanding the refresh item shows its
// ProgressBar action view, collapsing hides it.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Starts the refresh spinner. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Stops the refresh spinner. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
