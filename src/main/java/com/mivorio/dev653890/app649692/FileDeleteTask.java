/*
 * Deletes each non-empty path passed to execute on a background thread, then reports on the main
 * thread, through the optional callback, whether every deletion succeeded.
 */
package com.mivorio.dev653890.app649692;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background. A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A missing file is not checked for deletion, so it never causes failure; one
                // failed delete makes the result false, but the remaining paths are still tried.
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
