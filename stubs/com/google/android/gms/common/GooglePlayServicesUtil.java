package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served here): the services are
 * always taken as present and up to date.
 */
public final class GooglePlayServicesUtil {

	/** ConnectionResult.SUCCESS */
	private static final int SUCCESS = 0;

	private GooglePlayServicesUtil() {
	}

	/** Always SUCCESS (0). */
	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}

	/**
	 * True for the statuses the user can fix: service missing (1), update required (2), disabled (3)
	 * and invalid (9).
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	/** A plain dialog naming the status; null for SUCCESS, as the real one. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == SUCCESS)
			return null;
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
