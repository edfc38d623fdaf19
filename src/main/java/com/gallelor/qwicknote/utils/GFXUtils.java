package com.gallelor.qwicknote.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GFXUtils {

	/**
	 * Decodes JPEG data so that its longer side is maxSide pixels, keeping the aspect ratio. The
	 * data is first decoded at a power-of-two reduction that stays above maxSide, then scaled.
	 */
	public static Bitmap getScaledBitmapFromData(byte[] data, float maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		float scale = maxSide / Math.max(decoded.getWidth(), decoded.getHeight());
		return Bitmap.createScaledBitmap(decoded, Math.round(decoded.getWidth() * scale),
				Math.round(decoded.getHeight() * scale), true);
	}
}
