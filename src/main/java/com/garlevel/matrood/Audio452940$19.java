package com.garlevel.matrood;

import android.widget.Toast;

final class Audio452940$19 implements Runnable {
	final Audio452940 this$0;

	Audio452940$19(final Audio452940 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
