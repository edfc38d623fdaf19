package com.gallelor.qwicknote.customviews;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera given to setCamera while the surface exists. setCamera(null)
 * stops the preview, so the camera can be released afterwards.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera = null;
	private boolean hasSurface = false;

	@SuppressWarnings("deprecation")
	public CameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
		// needed before Honeycomb for the camera to draw into the surface
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
		mCamera = camera;
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is restarted so it takes the new surface size.
		if (mCamera != null) {
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
