/*
 * Copies one file to another in the background and, back on the UI thread, shows a toast only when
 * the copy failed.
 */
package com.zenravex.unitube.tools;

import android.os.AsyncTask;

import com.zenravex.unitube.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopyFileTask extends AsyncTask<File, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(File... files) {
        try {
            File source = files[0];
            File dest = files[1];

            FileInputStream inputStream = new FileInputStream(source);
            FileOutputStream outputStream = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int length;

            // Copies in 1024-byte chunks until read returns -1.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result) {
            Utils.showToast(Utils.getApplication().getString(R.string.copy_file_fail));
        }
    }
}
