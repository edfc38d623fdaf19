package com.gallelor.qwicknote.utils;

import android.content.Context;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import java.util.Locale;

public class GUIUtils {

	/**
	 * Perceived brightness of a colour string such as "#ffccbca5", see isDarkBackground(int).
	 */
	public static int isDarkBackground(String colour) {
		return isDarkBackground(Color.parseColor(colour));
	}

	/**
	 * Perceived brightness of the colour on a 0..255 scale, weighting red, green and blue by how
	 * bright the eye sees them (0.299, 0.587, 0.114); alpha is ignored. Callers treat a score
	 * under 58 as a dark background. For example pure blue scores 29, pure red 76.
	 */
	public static int isDarkBackground(int colour) {
		return (Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114) / 1000;
	}

	/**
	 * Returns text with every case-insensitive occurrence of query marked by a yellow background.
	 */
	public static Spannable highlight(String query, String text) {
		Spannable result = new SpannableString(text);
		String textLc = text.toLowerCase(Locale.getDefault());
		String queryLc = query.toLowerCase(Locale.getDefault());
		if (queryLc.length() == 0) {
			return result;
		}
		int start = textLc.indexOf(queryLc);
		while (start >= 0) {
			int end = Math.min(start + queryLc.length(), text.length());
			result.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = textLc.indexOf(queryLc, end);
		}
		return result;
	}

	/**
	 * Rotation in degrees (0, 90, 180 or 270) that the EXIF orientation of the photo at path asks
	 * for; 0 when the file has no readable orientation. The path alone is read.
	 */
	public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotate = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				rotate = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				rotate = 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rotate;
	}
}
