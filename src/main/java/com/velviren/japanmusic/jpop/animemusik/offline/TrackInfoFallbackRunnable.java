package com.velviren.japanmusic.jpop.animemusik.offline;

final class TrackInfoFallbackRunnable implements Runnable {
  final Audio574418 outer;
  final AudioItem item;

  TrackInfoFallbackRunnable(final Audio574418 activity, final AudioItem paramAudioItem) {
    outer = activity;
    item = paramAudioItem;
  }

  /**
   * Same dialog swap as TrackInfoCallback, using only the item's title and description. Here the
   * display update runs before the fields are filled.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfoState();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
