/*
 * Stand-in for the Dropbox Sync SDK's DbxException (com.dropbox.sync.android), which is not served by any
 * registry; a local folder stands in for the Dropbox account (see DbxAccountManager).
 */
package com.dropbox.sync.android;

import java.io.IOException;

/**
 * A failed Dropbox operation. It is an IOException, so callers that catch IOException catch it too.
 */
public class DbxException extends IOException {

	public DbxException(String message) {
		super(message);
	}

	/**
	 * The path does not exist.
	 */
	public static class NotFound extends DbxException {

		public NotFound(String message) {
			super(message);
		}
	}

	/**
	 * No account is linked.
	 */
	public static class Unauthorized extends DbxException {

		public Unauthorized(String message) {
			super(message);
		}
	}
}
