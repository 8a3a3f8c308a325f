package com.ralvedex.maha;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets a screen's background drawable, scaled down to fit the view (or the display) so that a
 * large image does not run out of memory.
 */
public final class ImageLoader
{
	private ImageLoader()
	{
	}

	static void loadImage(ImageView view, Resources res, int drawableId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, drawableId, options);

		DisplayMetrics metrics = res.getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
		{
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		view.setImageBitmap(BitmapFactory.decodeResource(res, drawableId, options));
	}
}
