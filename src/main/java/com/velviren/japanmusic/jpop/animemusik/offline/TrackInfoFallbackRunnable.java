/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving the artist, album, year and shoutcast fields empty.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class TrackInfoFallbackRunnable implements Runnable {
  final Audio574418 activity;
  final AudioItem item;

  TrackInfoFallbackRunnable(final Audio574418 activity, final AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfoState();
    // The fields are filled after prepareTrackInfoDialog, and refreshTrackInfoViews then pushes
    // them to the views.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
