/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.garlevel.matrood;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio456589 owner;

    TrackInfoErrorRunnable(Audio456589 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
