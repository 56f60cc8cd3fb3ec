package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * Passes a loaded track, with the item it was requested for, to the activity.
 */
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
  public final void onTrackLoadError(final String html, final int status) {
    // Only statuses -3 and -1 keep the returned html; other errors are dropped.
    if (status == -3 || status == -1)
      activity.currentTrackId = html;
  }
}
