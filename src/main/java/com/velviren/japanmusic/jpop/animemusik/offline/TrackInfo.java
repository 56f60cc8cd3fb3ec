/*
 * Snapshot of three tags read once from a retriever whose data source is already set; the
 * package-private constructor lets only code in this package build it.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. A missing tag is null.
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
