package com.garlevel.matrood;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and answers its callback on the main
 * thread with whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete removes a directory only when it is empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no callback the result is dropped.
        if (callback != null) callback.onDeleteResult(success);
    }
}
