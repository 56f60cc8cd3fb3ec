/*
 * Two static checks gate offline caching: whether external storage is mounted, and whether a
 * network is connected right now.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Conditions for the offline cache.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Downloads live on external storage, so it has to be mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are sent again only while a network is connected.
     */
    public static boolean isAutoDownload() {
        // A missing connectivity service or no active network both count as not connected, so
        // queued downloads wait.
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
