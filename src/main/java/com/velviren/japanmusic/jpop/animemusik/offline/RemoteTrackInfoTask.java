/*
 * Reads artist, album and year from a URL on a background thread with MediaMetadataRetriever, then
 * hands the TrackInfo, or null when reading failed, to the listener on the main thread.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map means the URL is fetched with no extra request headers; only the
            // first parameter is used.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Setting an unreachable or unreadable source throws a RuntimeException; null tells
            // the listener nothing could be read.
            return null;
        } finally {
            try {
                // Runs in finally on both paths, so the native retriever is freed even when
                // reading failed.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
