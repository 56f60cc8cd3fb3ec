/*
 * Offers two static ad calls that callers may make at any time and in any order, because neither
 * body does anything or touches the container it is given.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: ads are not part of this app, so both calls do nothing and the
 * container stays empty.
 */
public final class AdLoader {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
