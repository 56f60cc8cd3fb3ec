package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * Callback that receives the result of loading the track metadata.
 */
final class AudioTrackLoadListener implements ShoutcastInfoTask.TrackLoadListener {
	/** Owning activity. */
	final Audio574425 owner;
	/** Current audio item. */
	final AudioItem item;

	AudioTrackLoadListener(final Audio574425 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		owner.onTrackMetadataLoaded(item, trackMetadata);
	}

	@Override
	public final void onTrackLoadError(final String url, final int errorType) {
		// Keep the failed URL only for these two error types.
		if (errorType == -3 ||
				errorType == -1) {
			owner.lastBadHtml = url;
		}
	}
}
