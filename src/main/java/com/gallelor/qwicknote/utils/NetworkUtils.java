/*
 * Reports whether the device has a connected network, and turns small integer error codes into
 * readable text.
 */
package com.gallelor.qwicknote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * Returns true only when an active network exists and reports itself connected. No active
	 * network returns false.
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	


	public static String getErrorReason(int errorCode) {
		String errorReason = "";
		// Codes 0 to 3 map to fixed phrases; any other value, negatives included, gives "unknown
		// error".
		switch (errorCode) {
		case 0:
			errorReason = "internal error";
			break;
		case 1:
			errorReason = "invalid request";
			break;
		case 2:
			errorReason = "network Error";
			break;
		case 3:
			errorReason = "no fill";
			break;
		default:
			errorReason = "unknown error";
			break;
		}
		return errorReason;
	}
}
