package com.garlevel.matrood;

import android.os.AsyncTask;

/**
 * A track info lookup running in the background, which an audio screen holds while the progress
 * dialog shows and cancels when the dialog is cancelled or the screen goes. A task that reads a
 * track's tags hands them to its callback on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this on the main thread only when the task was not cancelled, so a cancelled
     * lookup never reaches the callback.
     */
    @Override
    protected void onPostExecute(Result info) {
        // Result must be a TrackInfo or null for this cast to pass.
        callback.onTrackInfo((TrackInfo) info);
    }
}
