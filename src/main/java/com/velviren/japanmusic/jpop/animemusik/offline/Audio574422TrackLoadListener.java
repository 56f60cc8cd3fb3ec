/*
 * Passes the Shoutcast info task's results back to the activity: loaded metadata goes straight to
 * showTrackInfo together with the item, and failures at most record a URL.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

final class Audio574422TrackLoadListener implements ShoutcastInfoTask.TrackLoadListener {
    final Audio574422 activity;
    final AudioItem item;
 
    Audio574422TrackLoadListener(final Audio574422 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public void onMetadataLoaded(final TrackMetadata result) {
        // The item goes along so showTrackInfo knows which track the metadata belongs to.
        Audio574422.showTrackInfo(this.activity, this.item, result);
    }

    @Override
	public final void onTrackLoadError(final String url, final int resultType) {
		// Keep the URL for these error types
		switch (resultType) {
		// Only result types -3 and -1 store the URL. Any other type leaves lastBadHtml holding
		// its previous value.
		case -3:
		case -1:
			activity.lastBadHtml = url;
		}
	}
}
