/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * read; no activity fields change.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.widget.Toast;

final class AudioActivityTrackInfoFailure implements Runnable {
   final Audio574422 audio;


   AudioActivityTrackInfoFailure(Audio574422 activity) {
      this.audio = activity;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio574422.DIALOG_TRACK_INFO_PROGRESS);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
