package com.garlevel.matrood;

import android.os.AsyncTask;

/**
 * A track info lookup running in the background, which an audio screen holds while the progress
 * dialog shows and cancels when the dialog is cancelled or the screen goes.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
