/*
 * Shows the info dialog for a track whose tags were not read. It resets the activity's track-info
 * state, takes title and description from the item and leaves every tag field empty. The fields
 * are set before refreshTrackInfoViews so the views show the new values.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class Audio574422TrackInfoFallback implements Runnable {
    final Audio574422 activity;
    final AudioItem item;

    Audio574422TrackInfoFallback(final Audio574422 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
        // Remove loading dialog
        activity.removeDialog(Audio574422.DIALOG_TRACK_INFO_PROGRESS);

        Audio574422.clearTrackInfoState(activity);
        Audio574422.prepareTrackInfoDialog(activity);

        // Same fields as the null-info case in Audio574422TrackInfoListener. Here prepareTrackInfoDialog
        // is called before the fields are assigned rather than after.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio574422.refreshTrackInfoViews(activity);

        // Raised just before showDialog, so the dialog opens with the flag already set.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio574422.DIALOG_TRACK_INFO);
    }
}
