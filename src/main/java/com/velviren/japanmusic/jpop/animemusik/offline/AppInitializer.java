/*
 * Gives the app one static start-up call that takes a Context; its body is empty, so calling it
 * any number of times changes nothing.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;

/**
 * Stand-in for the start-up of the outside SDK the app used; that SDK is not part of this app,
 * so there is nothing to start.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Context context) {
    }
}
