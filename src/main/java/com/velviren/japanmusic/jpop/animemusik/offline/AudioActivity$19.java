package com.velviren.japanmusic.jpop.animemusik.offline;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {
   final Audio574422 audio;


   AudioActivity$19(Audio574422 activity) {
      this.audio = activity;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
