/*
 * Fills an Audio452923's track info fields from a fetched TrackInfo and the AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.garlevel.matrood;

final class Audio452923_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio452923 audio;
	final AudioItem item;

	Audio452923_TrackInfoLoadedCallback(final Audio452923 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.prepareTrackInfoDialog();
		this.audio.showingTrackInfo = true;
		this.audio.hideTrackInfoProgress();
		this.audio.showDialog(2);
	}
}
