package com.velviren.japanmusic.jpop.animemusik.offline;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio574418 outer;
  final AudioItem item;

  TrackInfoCallback(final Audio574418 activity, final AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  /**
   * Replaces dialog 3 with dialog 2 filled from the result; null info leaves artist, album and
   * year empty.
   */
  @Override
  public final void onTrackInfoLoaded(final TrackInfo rawTrackInfo) {
    outer.removeDialog(3);
    outer.clearTrackInfoState();
    // Title and description always come from the item, never from the fetched info.
    outer.trackInfoTitle = item.title;
    if (rawTrackInfo != null) {
      outer.trackInfoArtist = rawTrackInfo.artist;
      outer.trackInfoAlbum = rawTrackInfo.album;
      outer.trackInfoYear = rawTrackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
