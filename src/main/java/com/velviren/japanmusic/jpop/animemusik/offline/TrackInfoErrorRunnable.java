/*
 * Runnable for a failed track info load: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio574418 activity;

  TrackInfoErrorRunnable(final Audio574418 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
