package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioActivity$18 implements Runnable {
   final AudioActivity audio;
   final AudioItem item;


   AudioActivity$18(AudioActivity activity, AudioItem audioItem) {
      this.audio = activity;
      this.item = audioItem;
   }

   /**
    * Shows the track with every metadata field blank, keeping only title and description from the
    * item.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      AudioActivity.resetTrackInfoState(this.audio);
      // Refreshes right after the reset, before the new fields are assigned.
      AudioActivity.refreshTrackInfoView(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      AudioActivity.prepareTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
