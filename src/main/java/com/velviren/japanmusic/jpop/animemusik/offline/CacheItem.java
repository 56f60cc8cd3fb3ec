/*
 * Holds the cached state of one track: whether it is pinned, its last download or playback status,
 * the cached file name and the remembered play position.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * One entry of an AudioCacheMap, keyed there by the track's source URI.
 */
public final class CacheItem {

    public enum DownloadStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Shared by every caller of empty(); changing a field on it would change what all of them see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded and kept. */
    public boolean pinned;
    /** Last download or playback state. */
    public DownloadStatus status = DownloadStatus.NONE;
    /** Name of the cached file inside AudioCacheMap.getDirectory(); "" when there is none. */
    public String filePath = "";
    /** Remembered play position. */
    int progress;

    /**
     * The shared entry for "no entry"; callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Field-by-field copy, so a caller can change the result without touching the stored entry;
     * filePath is an immutable String, so sharing it is enough.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.status = status;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
