package com.garlevel.matrood;

final class Audio452940$16 implements TrackDataFetcher.TrackListener {
	final Audio452940 this$0;
	final AudioItem val$publishedTrack;

	Audio452940$16(final Audio452940 this$0, final AudioItem val$publishedTrack) {
		this.this$0 = this$0;
		this.val$publishedTrack = val$publishedTrack;
	}

	@Override
	public void onTrackData(final TrackData trackData) {
		this.this$0.showTrackInfo(this.val$publishedTrack, trackData);
	}

	@Override
	public void onFailure(final String lastBadHtml, final int n) {
		if (n != -3) {
			if (n != -1) {
				return;
			}
		}
		this.this$0.lastBadHtml = lastBadHtml;
	}
}
