package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallelor.qwicknote.customviews.CameraSurfaceView;
import com.gallelor.qwicknote.utils.GFXUtils;
import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.OSUtils;

import java.lang.reflect.Method;

/**
 * Full-screen camera preview with one shutter button. The rotated picture is handed to
 * RollNoteActivity through its bmpTakenPicture field, then the activity finishes with RESULT_OK.
 */
public class CameraActivity extends Activity {

	int cameraCurrentlyLocked;
	int numberOfCameras = 0;

	private Camera mCamera;
	private CameraSurfaceView mPreview;
	private Bitmap capturedImage;
	ImageView shutterButton = null;
	private RollNoteActivity activity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hide title bar of Android
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// hide status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Held here so the picture callback can hand the bitmap over directly instead of through
		// an intent.
		activity = RollNoteActivity.get();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Preview, camera and button are rebuilt on every resume because onPause releases the
		// camera.
		mPreview = new CameraSurfaceView(CameraActivity.this);
		setContentView(mPreview);

		mCamera = getCameraInstance();
		mPreview.setCamera(mCamera);

		shutterButton = new ImageView(CameraActivity.this);
		shutterButton.setImageResource(R.drawable.cameradrawable);

		FrameLayout.LayoutParams layOutParams = new FrameLayout.LayoutParams(OSUtils.getDip(CameraActivity.this, 100.0f), OSUtils.getDip(CameraActivity.this, 100.0f));
		layOutParams.gravity = Gravity.CENTER_HORIZONTAL;
		DisplayMetrics dmDipAdjustments = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dmDipAdjustments);
        int heightPixels = dmDipAdjustments.heightPixels;
        // Places the 100dp button 120dp above the bottom edge, leaving 20dp below it. For example,
        // 1920 px tall at density 3 gives 1920 - 360 = 1560 px.
        layOutParams.topMargin = heightPixels - OSUtils.getDip(CameraActivity.this, 120.0f);
		shutterButton.setLayoutParams(layOutParams);

		ViewGroup parentView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
		parentView.addView(shutterButton);

		shutterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is taken without an opened camera; the button stays off until the picture is
				// done, so a second tap takes none.
				if (mCamera != null) {
					v.setEnabled(false);
					mCamera.takePicture(shutterCallback, null, jpegCallback);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// release the camera immediately on pause event
		if (mCamera != null) {

			// The camera is detached from the preview before release, so the preview holds no
			// released Camera.
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}

		mPreview.setVisibility(View.GONE);
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	private Camera getCameraInstance() {

		Camera c = null;

		// An already held camera is reused. Otherwise Camera.open() takes the first back-facing
		// camera, and c stays null if none can be opened.
		if (mCamera == null) {

			int camNo = 0;

			if (camNo == 0) {
				// try to lock back Camera, with "try" to prevent failure
				try {
					c = Camera.open(); // attempt to get a Camera instance
				} catch (Exception e) {
					// Camera is not available (in use or does not exist)
				}
			}
		} else
			c = mCamera;

		setDisplayOrientation(c, 90);
		return c; // returns null if camera is unavailable
	}

	/***
	 * This method helps to fix the Orientation-BUG of Android Camera
	 */
	@SuppressLint("NewApi")
	protected void setDisplayOrientation(Camera camera, int angle) {
		// A null camera from a failed open is skipped, so getCameraInstance can pass its result
		// straight in.
		if (camera == null) {
			// nothing to do
			return;
		}
		try {
			Method setDisplayOrientationMethod;
			// If the method lookup or invoke throws, the catch still tries the direct call with
			// 90.
			setDisplayOrientationMethod = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
			if (setDisplayOrientationMethod != null)
				setDisplayOrientationMethod.invoke(camera, new Object[] { angle });
			camera.setDisplayOrientation(90);
		} catch (Exception e1) {
			e1.printStackTrace();
			if (camera != null) {
				try {
					camera.setDisplayOrientation(90);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		/**
		 * Plays the sound after the picture has been taken
		 */
		@Override
		public void onShutter() {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	};

	/** Handles data for jpeg picture */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				float max = 800;// medium size bitmap
				try {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Only the larger of the two screen sides is used, so which variable holds
					// which side does not matter.
					int widthPixels = metrics.widthPixels;
					int heightPixels = metrics.heightPixels;
					max = Math.max(widthPixels, heightPixels);
				} catch (Exception e) {
					// use 800
				}
				Bitmap b = null;
				// The target size is a fraction of the larger screen side. With 1920 that is 0.55
				// × 1920 = 1056 from Honeycomb on and 0.45 × 1920 = 864 before; the 800 fallback
				// gives 440.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					b = GFXUtils.getScaledBitmapFromData(data, 0.45f * max);
				} else {
					b = GFXUtils.getScaledBitmapFromData(data, 0.55f * max);

				}

				Matrix m = new Matrix();

				// Rotates the sensor image by the same 90 degrees applied to the preview display.
				m.postRotate(90);
				Logger.dbg("accessibility", b.getHeight() + "");

				Bitmap newBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

				activity.bmpTakenPicture = newBmp;

			} catch (Throwable e) {

				// Any Throwable, out-of-memory included, ends up here; the result is still
				// RESULT_OK and bmpTakenPicture stays empty, so no note is added.
				e.printStackTrace();
			}
			setResult(RESULT_OK);
			finish();
		}
	};


	@Override
	public void onDestroy() {
		isFinishing();
		super.onDestroy();
		// After onPause mCamera is already null, so this only acts if the camera is still held.
		releaseCamera();
		if (capturedImage != null) {
			capturedImage.recycle();
			capturedImage = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Only the first Back press finishes; key repeats go to the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        finish();
	        handled = true;
	    }
	    return handled ? true : super.onKeyDown(keyCode, event);
	}

}
