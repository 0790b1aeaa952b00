/*
 * Fills an Audio452923's track info fields from an AudioItem alone, blanking artist, album, year
 * and shoutcast text, then removes dialog 3 and shows dialog 2.
 */
package com.garlevel.matrood;

final class Audio452923_EmptyTrackInfoRunnable implements Runnable {
	final Audio452923 audio;
	final AudioItem item;

	Audio452923_EmptyTrackInfoRunnable(final Audio452923 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.hideTrackInfoProgress();
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.prepareTrackInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
