package com.garlevel.matrood;

final class Audio452923_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio452923 this$0;
	final AudioItem val$publishedTrack;

	Audio452923_TrackInfoLoadedCallback(final Audio452923 this$0, final AudioItem val$publishedTrack) {
		this.this$0 = this$0;
		this.val$publishedTrack = val$publishedTrack;
	}

	@Override
	public void onTrackInfo(final TrackInfo selectedTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown; a null track info still opens the dialog,
		// with artist, album and year blank.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackTitle = this.val$publishedTrack.title;
		if (selectedTrackInfo != null) {
			this.this$0.trackArtist = selectedTrackInfo.artist;
			this.this$0.trackAlbum = selectedTrackInfo.album;
			this.this$0.trackYear = selectedTrackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$publishedTrack.description;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showingTrackInfo = true;
		this.this$0.hideTrackInfoProgress();
		this.this$0.showDialog(2);
	}
}
