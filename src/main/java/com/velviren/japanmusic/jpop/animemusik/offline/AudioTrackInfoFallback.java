/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, filling track info from the item alone.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioTrackInfoFallback implements Runnable {
	final Audio574425 owner;
	final AudioItem item;

	AudioTrackInfoFallback(final Audio574425 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Without fetched metadata these fields become empty strings, never null, before the views
		// are refreshed.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear =
			owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
