/*
 * Listener that fills the activity's track info fields when loading finishes. It removes dialog 3
 * and copies the title and description from the item. Artist, album and year come from the result,
 * or are left empty on a null result. It then refreshes the views and shows dialog 2.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio574418 activity;
  final AudioItem item;

  TrackInfoCallback(final Audio574418 activity, final AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo rawTrackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfoState();
    activity.trackInfoTitle = item.title;
    if (rawTrackInfo != null) {
      activity.trackInfoArtist = rawTrackInfo.artist;
      activity.trackInfoAlbum = rawTrackInfo.album;
      activity.trackInfoYear = rawTrackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
