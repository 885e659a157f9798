/*
 * Deletes the file on AsyncTask's background thread and passes the Boolean result to the listener
 * in onPostExecute on the main thread. Only the first path given is used, and the listener may be
 * null.
 */
package com.quavanor.dangdutkoplo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread. A file that is already gone
 * counts as deleted; a null or empty path does not.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        // delete() returns false for a missing file, so the exists check turns that case into
        // success. A file that is still there after a failed delete reports false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
