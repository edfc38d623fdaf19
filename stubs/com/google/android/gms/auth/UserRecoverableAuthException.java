package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' UserRecoverableAuthException (not served here): the intent
 * lets the user fix the problem.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/** A copy of the intent to start for a result, or null. */
	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
