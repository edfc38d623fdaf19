/*
 * Shows one image file full screen with no title bar. The path comes from the "imagepath" intent
 * extra, a bundled placeholder drawable is shown first, and then the view and path are passed to
 * LoadImageAsync.
 */
package com.gallelor.qwicknote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.gallelor.qwicknote.asynctasks.LoadImageAsync;
import com.gallelor.qwicknote.zoom.ImageViewTouch;

public class ImageFullScreenActivity extends Activity {
	
	/** Full screen image view */
	private ImageViewTouch imageFullScreen = null;
	/** Path to image file */
	private String imagePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, so this call has to come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.fullscreenimagelayout);
		
		Intent intent = getIntent();
		
		imagePath = intent.getStringExtra("imagepath"); 
		
		imageFullScreen = (ImageViewTouch) findViewById(R.id.fullscreenimage);
		
		// Keeps the view from being empty while the image at imagePath has not yet replaced this
		// placeholder.
		imageFullScreen.setImageResource(R.drawable.img_on1);
		
		new LoadImageAsync(this, imageFullScreen, imagePath);
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the activity's reference to the view once it is destroyed.
		imageFullScreen = null;
	}
}
