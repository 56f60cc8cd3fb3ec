/*
 * Runnable that ends a failed track-info request: it closes the progress dialog and shows a long
 * toast saying the track info could not be read.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.widget.Toast;

final class Audio574422TrackInfoFailure implements Runnable {
    final Audio574422 activity;
    Audio574422TrackInfoFailure(final Audio574422 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
        // Remove loading dialog
        activity.removeDialog(Audio574422.DIALOG_TRACK_INFO_PROGRESS);

        // Only removes the progress dialog and shows a toast; no fields change.
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
