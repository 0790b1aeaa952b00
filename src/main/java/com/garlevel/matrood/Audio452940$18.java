package com.garlevel.matrood;

final class Audio452940$18 implements Runnable {
	final Audio452940 this$0;
	final AudioItem val$publishedTrack;

	Audio452940$18(final Audio452940 this$0, final AudioItem val$publishedTrack) {
		this.this$0 = this$0;
		this.val$publishedTrack = val$publishedTrack;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		Audio452940.access$5300(this.this$0);
		Audio452940.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$publishedTrack.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$publishedTrack.description;
		Audio452940.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
