/*
 * Deletes files[0] on a background thread and shows a failure toast on the UI thread when
 * File.delete returns false.
 */
package com.zenravex.unitube.tools;

import android.os.AsyncTask;

import com.zenravex.unitube.R;

import java.io.File;

public class DeleteFileTask extends AsyncTask<File, Void, Boolean> {

    @Override
    protected Boolean doInBackground(File... files) {
        return files[0].delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            return;
        } else {
            Utils.showToast(Utils.getApplication().getString(R.string.fail));
        }
    }
}
