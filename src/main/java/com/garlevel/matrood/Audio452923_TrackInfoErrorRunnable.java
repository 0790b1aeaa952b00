package com.garlevel.matrood;

import android.widget.Toast;

final class Audio452923_TrackInfoErrorRunnable implements Runnable {
	final Audio452923 this$0;

	Audio452923_TrackInfoErrorRunnable(final Audio452923 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		// Dialog 3 is removed first so that it does not stay open behind the failure toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
