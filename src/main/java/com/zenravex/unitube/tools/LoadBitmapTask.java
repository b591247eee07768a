/*
 * Decodes an image file off the main thread and shows it in the given ImageView. Only the first
 * path is used, and a file that fails to decode gives null, which clears the view.
 */
package com.zenravex.unitube.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

public class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView mImageView;

    public LoadBitmapTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... filePath) {
        return BitmapFactory.decodeFile(filePath[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        mImageView.setImageBitmap(result);
    }

}
