/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): the ad service is not rebuilt; the
 * stand-in ads never fill.
 */
package com.google.android.gms.ads;

/**
 * The size of a banner.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
