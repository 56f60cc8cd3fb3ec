/*
 * Receives the result of a tag read for one item and shows the info dialog on the activity. Title
 * and description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo when there is one. The steps run in a fixed order: close the progress dialog, clear
 * state, fill the fields, refresh the views, set the showing flag, then prepare and show the
 * dialog.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class Audio574422TrackInfoListener implements TrackInfoListener {
    final Audio574422 activity;
    final AudioItem item;
    Audio574422TrackInfoListener(final Audio574422 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Remove loading dialog
        activity.removeDialog(Audio574422.DIALOG_TRACK_INFO_PROGRESS);

        Audio574422.clearTrackInfoState(activity);

        // The title comes from the item, never from the tags.
        activity.trackInfoTitle = item.title;

        // A null info still completes: artist, album and year become empty strings, while title
        // and description come from item.
        if (info != null) {
        	activity.trackInfoArtist = info.artist;
        	activity.trackInfoAlbum = info.album;
        	activity.trackInfoYear = info.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }

        // The Shoutcast text is blank on this path, which handles file tags only.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio574422.refreshTrackInfoViews(activity);

        // Set only after every field is filled, just before the info dialog is shown.
        activity.showingTrackInfo = true;

        Audio574422.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio574422.DIALOG_TRACK_INFO);
    }
}
