/*
 * Holds one process-wide consent flag: enable and disable write it and isEnabled reads it. Because
 * nothing persists it, it reads false again every time the process starts.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;

/**
 * Whether the user agreed to analytics. Analytics are not part of this app: this only keeps the
 * flag in memory, off at start.
 */
public final class AnalyticsConsent {

    /**
     * Volatile so a change made on one thread is seen by isEnabled on any other.
     */
    private static volatile boolean enabled;

    private AnalyticsConsent() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
