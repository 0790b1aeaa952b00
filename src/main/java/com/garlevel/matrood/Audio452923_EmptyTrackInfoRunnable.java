package com.garlevel.matrood;

final class Audio452923_EmptyTrackInfoRunnable implements Runnable {
	final Audio452923 this$0;
	final AudioItem val$publishedTrack;

	Audio452923_EmptyTrackInfoRunnable(final Audio452923 this$0, final AudioItem val$publishedTrack) {
		this.this$0 = this$0;
		this.val$publishedTrack = val$publishedTrack;
	}

	@Override
	public void run() {
		// Without looked-up info, the dialog shows only the title and description, and every other
		// field is blanked.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.hideTrackInfoProgress();
		this.this$0.trackTitle = this.val$publishedTrack.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$publishedTrack.description;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
