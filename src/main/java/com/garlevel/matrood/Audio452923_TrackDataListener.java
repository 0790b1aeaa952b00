package com.garlevel.matrood;

/**
 * Hands fetched track data to Audio452923 and records the URL of a fetch that failed as unreadable
 * or as no status page.
 */
final class Audio452923_TrackDataListener implements TrackDataFetcher.TrackListener {
	final Audio452923 audio;
	final AudioItem item;

	Audio452923_TrackDataListener(final Audio452923 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackData(final TrackData trackData) {
		this.audio.showTrackInfo(this.item, trackData);
	}

	@Override
	public void onFailure(final String url, final int status) {
		// Only the failures NOT_A_STATUS_PAGE and UNREADABLE record the failing URL; any other
		// code leaves lastBadUrl unchanged.
		if (status != TrackDataFetcher.NOT_A_STATUS_PAGE) {
			if (status != TrackDataFetcher.UNREADABLE) {
				return;
			}
		}
		this.audio.lastBadUrl = url;
	}
}
