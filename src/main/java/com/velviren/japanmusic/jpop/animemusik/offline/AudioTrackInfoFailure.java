/*
 * Dismisses the owner's dialog 3, then shows a long toast reporting that track info could not be
 * obtained.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.widget.Toast;

final class AudioTrackInfoFailure implements Runnable {
	final Audio574425 owner;

	AudioTrackInfoFailure(final Audio574425 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
