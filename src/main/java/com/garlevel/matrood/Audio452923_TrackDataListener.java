package com.garlevel.matrood;

final class Audio452923_TrackDataListener implements TrackDataFetcher.TrackListener {
	final Audio452923 this$0;
	final AudioItem val$publishedTrack;

	Audio452923_TrackDataListener(final Audio452923 this$0, final AudioItem val$publishedTrack) {
		this.this$0 = this$0;
		this.val$publishedTrack = val$publishedTrack;
	}

	@Override
	public void onTrackData(final TrackData trackData) {
		this.this$0.showTrackInfo(this.val$publishedTrack, trackData);
	}

	@Override
	public void onFailure(final String lastBadHtml, final int n) {
		// Only failure codes -3 and -1 record the failing HTML; every other code is ignored and
		// leaves lastBadHtml unchanged.
		if (n != -3) {
			if (n != -1) {
				return;
			}
		}
		this.this$0.lastBadHtml = lastBadHtml;
	}
}
