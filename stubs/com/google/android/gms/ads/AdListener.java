/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): the ad service is not rebuilt; the
 * stand-in ads never fill.
 */
package com.google.android.gms.ads;

/**
 * Hears how loading an ad ended; override what is needed.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
