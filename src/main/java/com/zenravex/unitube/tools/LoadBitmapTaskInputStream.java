/*
 * Decodes an image from an input stream on a background thread, then on the UI thread rounds its
 * corners and shows it in the ImageView given to the constructor. doInBackground reads only the
 * first stream passed to execute, and onPostExecute passes the decoded bitmap through
 * getRoundedCornerBitmap.
 */
package com.zenravex.unitube.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

public class LoadBitmapTaskInputStream extends AsyncTask<InputStream, Void, Bitmap> {
	private ImageView mImageView;

	public LoadBitmapTaskInputStream(ImageView iv) {
		mImageView = iv;
	}

	private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int smallest = Math.min(w, h);

		// Half the shorter side makes the short edges full semicircles: a 200x100 bitmap gets
		// radius 50, and a square becomes a circle.
		int radius = smallest / 2;

		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setShader(shader);

		// ARGB_8888 keeps an alpha channel, so the corners outside the rounded rectangle stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(output);

		RectF rect = new RectF(0, 0, w, h);
		c.drawRoundRect(rect, radius, radius, p);

		return output;
	}

	@Override
	protected Bitmap doInBackground(InputStream... inputStreams) {
		return BitmapFactory.decodeStream(inputStreams[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Runs on the UI thread. A stream that holds no image (decoded as null) leaves the view as it was.
		if (bitmap == null) return;
		Bitmap ibit = getRoundedCornerBitmap(bitmap);

		mImageView.setImageBitmap(ibit);
	}
}
