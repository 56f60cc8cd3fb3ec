/*
 * Reads an asset's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and builds a TrackInfo from it, then onPostExecute hands that result,
 * which may be null, to the listener.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to this asset's slice of the file behind the
            // descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable source yields null, and the listener receives it as a missing result.
            return null;
        } finally {
            // Both releases sit in finally so they run on success and on failure alike, and a
            // failed release does not keep the descriptor from closing.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
