package com.velviren.japanmusic.jpop.animemusik.offline;

final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio574425 owner;
	final AudioItem item;

	AudioTrackInfoListener(final Audio574425 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// The field values must be set before showDialog(2). When trackInfo is null, artist,
		// album and year become empty strings, never null.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
