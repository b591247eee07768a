package com.zenravex.unitube.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a thumbnail from its URL into the view. The view keeps its placeholder when the URL is
 * empty or cannot be read.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView mImageView;

    public DownloadImageTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is read. An empty or malformed URL throws and is caught below.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any failure leaves the placeholder, and so does a stream that decodes to null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread.
        if (result != null) {
            mImageView.setImageBitmap(result);
        }
    }
}
