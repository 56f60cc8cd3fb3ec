/*
 * Passes loaded Shoutcast metadata, with its item, on to showTrackInfo. An error at most updates
 * lastBadHtml; it never closes a dialog or tells the user.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioActivityTrackLoadListener implements ShoutcastInfoTask.TrackLoadListener {
   final Audio574422 audio;
   final AudioItem item;


   AudioActivityTrackLoadListener(Audio574422 activity, AudioItem audioItem) {
      this.audio = activity;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      Audio574422.showTrackInfo(this.audio, this.item, metadata);
   }

   @Override
   public final void onTrackLoadError(String url, int code) {
      // Only codes -3 and -1 keep the URL; any other error code is ignored.
      if(code == -3 || code == -1) {
         // A later matching error overwrites the stored URL, so the field holds the latest one.
         this.audio.lastBadHtml = url;
      }

   }
}
