/*
 * Runs a batch delete on AsyncTask's background thread and hands the outcome to an optional
 * listener on the main thread.
 */
package com.ralsator.sourateyasinraadalkurdi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on it whether all of them were deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onResult(boolean result);
    }

    private final DeleteListener listener;

    public AsyncFileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // delete() is evaluated before &&, so every path is still tried after a failure; one
            // failure makes the result false, and no paths at all gives true.
            deleted = new File(path).delete() && deleted;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
