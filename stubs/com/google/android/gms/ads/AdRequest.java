/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): the ad service is not rebuilt; the
 * stand-in ads never fill.
 */
package com.google.android.gms.ads;

/**
 * A request for an ad; it carries nothing.
 */
public final class AdRequest {

	/** The error code of a request that got no ad. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
