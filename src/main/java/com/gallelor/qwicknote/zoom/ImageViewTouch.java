package com.gallelor.qwicknote.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets the user zoom it: pinch to zoom (1x to
 * 4x), drag to move a zoomed image, double tap to zoom in 2x or back out.
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4.0f;

	/** Fits the image centered into the view. */
	private Matrix baseMatrix = new Matrix();
	/** The user's zoom and drag, applied after baseMatrix. */
	private Matrix suppMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomTo(getScale() > 1.0f ? 1.0f : 2.0f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1.0f) {
					suppMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
				}
				return true;
			}
		});
		updateBaseMatrix();
	}

	/**
	 * Shows the bitmap fitted to the view; reset also drops the current zoom.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		if (reset) {
			suppMatrix.reset();
		}
		setImageBitmap(bitmap);
	}

	/**
	 * Every new image (setImageBitmap ends here) is fitted to the view again.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor may set an image before the matrices exist.
		if (baseMatrix != null) {
			updateBaseMatrix();
		}
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBaseMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBaseMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Current zoom, 1 when the image just fits.
	 */
	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Zooms to scale (kept within 1x..4x) around the point x, y; at 1x the image fits again.
	 */
	private void zoomTo(float scale, float x, float y) {
		scale = Math.max(1.0f, Math.min(MAX_ZOOM, scale));
		if (scale == 1.0f) {
			suppMatrix.reset();
		} else {
			float factor = scale / getScale();
			suppMatrix.postScale(factor, factor, x, y);
		}
		applyMatrix();
	}

	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		baseMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		Matrix display = new Matrix(baseMatrix);
		display.postConcat(suppMatrix);
		setImageMatrix(display);
	}
}
