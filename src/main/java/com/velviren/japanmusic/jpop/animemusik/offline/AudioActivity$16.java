package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioActivity$16 implements MetadataFetchTask.TrackLoadListener {
   final AudioActivity audio;
   final AudioItem item;


   AudioActivity$16(AudioActivity activity, AudioItem audioItem) {
      this.audio = activity;
      this.item = audioItem;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      AudioActivity.loadTrackInfo(this.audio, this.item, metadata);
   }

   @Override
   public final void onLoadError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML; any other error code is ignored.
      if(code == -3 || code == -1) {
         this.audio.lastHtml = html;
      }

   }
}
