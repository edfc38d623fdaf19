/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads): the ad service is not rebuilt;
 * the stand-in ads never fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad that never loads: its listener hears "no fill".
 */
public class InterstitialAd {

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener on the main looper.
	 */
	public void loadAd(AdRequest adRequest) {
		final AdListener listener = adListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
