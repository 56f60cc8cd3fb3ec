/*
 * Turns a tag-read result into the track-info dialog on the activity. It closes the progress
 * dialog, clears the state and sets the six fields from the item and the result. It then refreshes
 * the views, raises the showing flag and prepares and shows the dialog.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioActivityTrackInfoListener implements TrackInfoListener {
   final Audio574422 audio;
   final AudioItem item;


   AudioActivityTrackInfoListener(Audio574422 activity, AudioItem audioItem) {
      this.audio = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      // The progress dialog is closed before the info dialog opens.
      this.audio.removeDialog(Audio574422.DIALOG_TRACK_INFO_PROGRESS);
      Audio574422.clearTrackInfoState(this.audio);
      // The title comes from the item even when the result carries tags.
      this.audio.trackInfoTitle = this.item.title;
      // With null info the fields are blanked so nothing carries over from the previous track.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Always cleared on this path.
      this.audio.trackInfoShoutcast = "";
      // The description also comes from the item, whether or not the tag read returned a result.
      this.audio.trackInfoDescription = this.item.description;
      Audio574422.refreshTrackInfoViews(this.audio);
      // Set before showDialog so onPrepareDialog fills the view with the new info.
      this.audio.showingTrackInfo = true;
      // Prepared after the fields are set, whereas the fallback path prepares first.
      Audio574422.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(Audio574422.DIALOG_TRACK_INFO);
   }
}
