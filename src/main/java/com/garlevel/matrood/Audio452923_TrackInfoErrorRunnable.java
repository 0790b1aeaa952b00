/*
 * Closes dialog 3 on the Audio452923 and shows a long toast saying track info could not be
 * obtained.
 */
package com.garlevel.matrood;

import android.widget.Toast;

final class Audio452923_TrackInfoErrorRunnable implements Runnable {
	final Audio452923 audio;

	Audio452923_TrackInfoErrorRunnable(final Audio452923 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
