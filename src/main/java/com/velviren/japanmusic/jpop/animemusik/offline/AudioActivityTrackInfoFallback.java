/*
 * Runnable for when tags are unavailable: it replaces the activity's track-info fields, refreshes
 * the views and opens the info dialog for the given item.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioActivityTrackInfoFallback implements Runnable {
   final Audio574422 audio;
   final AudioItem item;


   AudioActivityTrackInfoFallback(Audio574422 activity, AudioItem audioItem) {
      this.audio = activity;
      this.item = audioItem;
   }

   /**
    * Shows the track with every metadata field blank, keeping only title and description from the
    * item.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(Audio574422.DIALOG_TRACK_INFO_PROGRESS);
      Audio574422.clearTrackInfoState(this.audio);
      // Resets the scroll offset before the new fields are assigned.
      Audio574422.prepareTrackInfoDialog(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The views refresh only after all six fields are set, so none of them shows a value left
      // from the previous track.
      Audio574422.refreshTrackInfoViews(this.audio);
      // Raised just before showDialog, in the same order the read-result listener uses.
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio574422.DIALOG_TRACK_INFO);
   }
}
