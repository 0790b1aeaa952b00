/*
 * Callbacks for the track info of an audio screen; each keeps the screen and, all but one, the
 * item it acts for. Fetched track data goes to showTrackInfo. Tags read from a file, or none, fill
 * the screen's track fields and replace dialog 3 with dialog 2. The error runnable removes dialog
 * 3 and shows a toast.
 */
package com.garlevel.matrood;

import android.widget.Toast;

/**
 * The audio screen of Audio452923 under the name that its own track info callbacks, nested here, are
 * written for.
 */
public class Audio452940 extends Audio452923 {
	static final class TrackDataListener implements TrackDataFetcher.TrackListener {
		final Audio452940 audio;
		final AudioItem item;

		TrackDataListener(final Audio452940 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onTrackData(final TrackData trackData) {
			this.audio.showTrackInfo(this.item, trackData);
		}

		@Override
		public void onFailure(final String url, final int status) {
			// Only NOT_A_STATUS_PAGE and UNREADABLE reach the assignment; any other status, such
			// as CANCELLED, returns and leaves lastBadUrl as it was.
			if (status != TrackDataFetcher.NOT_A_STATUS_PAGE) {
				if (status != TrackDataFetcher.UNREADABLE) {
					return;
				}
			}
			this.audio.lastBadUrl = url;
		}
	}

	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Audio452940 audio;
		final AudioItem item;

		TrackInfoLoadedCallback(final Audio452940 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {
			this.audio.removeDialog(3);
			this.audio.clearTrackInfo();
			this.audio.trackTitle = this.item.title;
			// With a null trackInfo, as AssetInfoTask gives when its asset cannot be read, artist,
			// album and year are blank, while title and description still come from the item.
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

	/**
	 * Fills the dialog as for a null trackInfo, but hides the progress before setting the fields.
	 */
	static final class EmptyTrackInfoRunnable implements Runnable {
		final Audio452940 audio;
		final AudioItem item;

		EmptyTrackInfoRunnable(final Audio452940 audio, final AudioItem item) {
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

	/**
	 * Removes dialog 3 and reports the failure in a long toast; no info dialog is shown.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio452940 audio;

		TrackInfoErrorRunnable(final Audio452940 audio) {
			this.audio = audio;
		}

		@Override
		public void run() {
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
