/*
 * Executed with the file's path as its only parameter: doInBackground checks it off the main
 * thread and onPostExecute passes the Boolean to FileReadCallback.onFileRead.
 */
package com.teldelor.devro.ihabtawfik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks in the background that a cached file can be read, then hands the answer to its callback
 * on the main thread.
 */
public class FileReadTask extends AsyncTask<String, Void, Boolean> {

    private final FileReadCallback callback;

    public FileReadTask(FileReadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A directory, a missing path or a file without read permission all answer false.
        return file.isFile() && file.canRead();
    }

    @Override
    protected void onPostExecute(Boolean readable) {
        callback.onFileRead(readable);
    }
}
