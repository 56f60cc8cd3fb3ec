/*
 * Single callback the tag-reading tasks call from onPostExecute with their result, including a
 * null one.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread. The info
 * is null when nothing could be read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
