package com.velviren.japanmusic.jpop.animemusik.offline;

final class Audio574422$17 implements TrackInfoListener {
    final Audio574422 activity;
    final AudioItem item;
    Audio574422$17(final Audio574422 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Remove loading dialog
        activity.removeDialog(3);

        Audio574422.access$4500(activity);

        activity.title = item.title;

        // A null info still completes: artist, album and genre become empty strings, while title
        // and url come from item.
        if (info != null) {
        	activity.artist = info.artist;
        	activity.album = info.album;
        	activity.genre = info.genre;
        } else {
        	activity.artist = "";
        	activity.album = "";
        	activity.genre = "";
        }

        activity.comment = "";
        activity.url = item.url;

        Audio574422.access$4300(activity);

        // Set only after every field is filled, just before dialog 2 is shown.
        activity.infoLoaded = true;

        Audio574422.access$4700(activity);
        activity.showDialog(2);
    }
}
