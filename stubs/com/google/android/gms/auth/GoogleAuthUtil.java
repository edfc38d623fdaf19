package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.AccountPicker;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (not served here), with the members that
 * google-api-client-android 1.20.0's GoogleAccountCredential calls. The token is made from the
 * account name, so the local Tasks server (tasksserver.TasksServer) tells accounts apart by it.
 */
public final class GoogleAuthUtil {

	public static final String TOKEN_PREFIX = "local-token-";

	private GoogleAuthUtil() {
	}

	/**
	 * The token of the account. With no account chosen the user must pick one first: the exception
	 * carries the account picker's intent.
	 */
	public static String getToken(Context context, String accountName, String scope) throws IOException,
			UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null)
			throw new UserRecoverableAuthException("NeedPermission", AccountPicker.newChooseAccountIntent(null, null,
					new String[] { "com.google" }, true, null, null, null, null));
		return TOKEN_PREFIX + accountName;
	}

	/** Tokens are not cached here, so there is nothing to clear. */
	public static void invalidateToken(Context context, String token) {
	}
}
