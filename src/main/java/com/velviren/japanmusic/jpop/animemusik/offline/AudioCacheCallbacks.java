/*
 * Groups the cache's callback types; StatusListener receives an entry's key along with its new
 * download status.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallbacks {

    /** Told when an entry's status changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
