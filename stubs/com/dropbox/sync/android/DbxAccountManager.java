/*
 * Stand-in for the Dropbox Sync SDK's DbxAccountManager (com.dropbox.sync.android), which is not served by
 * any registry. A folder on this machine stands in for the linked account's files: the system property
 * "dropbox.dir" names it; unset, it is the folder "dropbox" in the app's files dir. Linking is a plain
 * stand-in: startLink links at once and remembers it in the app's shared preferences "dropbox".
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Links the app to an account and gives the linked account.
 */
public class DbxAccountManager {

	private static final String PREFS_NAME = "dropbox";
	private static final String KEY_LINKED = "linked";
	private final Context appContext;

	private DbxAccountManager(Context appContext) {
		this.appContext = appContext;
	}

	/**
	 * The key and secret are not checked.
	 */
	public static DbxAccountManager getInstance(Context appContext, String appKey, String appSecret) {
		return new DbxAccountManager(appContext);
	}

	private SharedPreferences prefs() {
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean hasLinkedAccount() {
		return prefs().getBoolean(KEY_LINKED, false);
	}

	/**
	 * The linked account, or null when none is linked.
	 */
	public DbxAccount getLinkedAccount() {
		if (!hasLinkedAccount()) {
			return null;
		}
		String dir = System.getProperty("dropbox.dir");
		return new DbxAccount(this, dir != null ? new File(dir) : new File(appContext.getFilesDir(), "dropbox"));
	}

	/**
	 * Links at once, then hands the activity onActivityResult(requestCode, RESULT_OK, null) as the
	 * end of a real link would (only when the activity makes that method public).
	 */
	public void startLink(Activity activity, int requestCode) {
		prefs().edit().putBoolean(KEY_LINKED, true).commit();
		try {
			Method onActivityResult = activity.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class);
			onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, null);
		} catch (NoSuchMethodException e) {
			// The activity does not take the result.
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
