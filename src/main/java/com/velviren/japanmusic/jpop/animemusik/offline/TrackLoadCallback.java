/*
 * Listener for stream metadata loads. A loaded result is handed with the item to the activity's
 * showStreamInfo, and a failing url may be stored in lastBadHtml.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class TrackLoadCallback implements ShoutcastInfoTask.TrackLoadListener {
  final Audio574418 activity;
  final AudioItem item;

  TrackLoadCallback(final Audio574418 activity, final AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata loadedTrack) {
    activity.showStreamInfo(item, loadedTrack);
  }

  @Override
  public final void onTrackLoadError(final String url, final int code) {
    // Only codes -3 and -1 keep the stream's url; other errors are dropped.
    if (code == -3 || code == -1)
      activity.lastBadHtml = url;
  }
}
