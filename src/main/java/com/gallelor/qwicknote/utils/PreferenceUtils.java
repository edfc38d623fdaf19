package com.gallelor.qwicknote.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.R;

/**
 * Every accessor goes through the default shared preferences file, and each key is a string
 * resource. That key text must stay the same across releases and locales, or earlier saved values
 * read back as the defaults below.
 */
@SuppressWarnings("ALL")
public class PreferenceUtils {

	/**
	 * Reads the flag written by saveInitEnabledPreference. It is false until that method stores
	 * true, so a fresh install sees false.
	 */
	public static boolean getInitEnabledPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean tutorialShownValue = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_MAIN_TUTORIAL_SHOWN), false);

		return tutorialShownValue;
	}

	public static void saveInitEnabledPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_MAIN_TUTORIAL_SHOWN), value);

		// commit() writes synchronously on the calling thread, so a read right after returns the
		// new value. Its boolean result is ignored here.
		editor.commit();
	}

	public static boolean getRecycleBinTurorialShownPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean tutorialRecBinShownValue = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_RECYCLE_BIN_TURORIAL_SHOWN), false);

		return tutorialRecBinShownValue;
	}

	public static void saveCheckboxesShownPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES), value);

		editor.commit();
	}

	public static void saveRecycleBinTurorialShownPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_RECYCLE_BIN_TURORIAL_SHOWN), value);

		editor.commit();
	}

	public static boolean getSortDirectionPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean sortDirection = prefs.getBoolean(ctx.getResources().getString(R.string.SETTINGS_KEY_CHANGE_SORT_DIRECTION), false);

		return sortDirection;
	}

	public static boolean getShowCheckBoxPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Reads the same key that saveCheckboxesShownPreference writes. It is false when that key
		// was never saved.
		boolean showCheckBox = prefs.getBoolean(ctx.getResources().getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES), false);

		return showCheckBox;
	}

	public static boolean getOpenOnStartPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean openOnStart = prefs.getBoolean(ctx.getResources().getString(R.string.SETTINGS_KEY_NEW_ENTRY_ON_START), false);

		return openOnStart;
	}

    public static boolean getLockOrientationPreference(Context ctx) {

        // Now read values from the shared preferences framework:
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean lockOrientation = prefs.getBoolean(ctx.getResources().getString(R.string.SETTINGS_KEY_LOCK_ORIENTATION), false);

        return lockOrientation;
    }

	/**
	 * A null value removes the key, because putString(key, null) acts as remove. The next
	 * getLastViewedFolderPreference then returns the home folder name.
	 */
	public static void setLastViewedFolderPreference(Context ctx, String value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		// Null check:
		if (editor != null) {
			editor.putString(ctx.getResources().getString(R.string.PREFS_LAST_USED_FOLDER_NAME), value);
			editor.commit();
		}
	}

	public static String getLastViewedFolderPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Falls back to the home folder string when no folder was saved yet, so callers always get
		// a non-null name.
		String lastViewedFolder = prefs.getString(ctx.getResources().getString(R.string.PREFS_LAST_USED_FOLDER_NAME), ctx.getResources().getString(R.string.HOME_FOLDER));

		return lastViewedFolder;
	}

    public static String getLanguagePreference(Context ctx) {

        // Now read values from the shared preferences framework:
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Empty when none was saved, which App.checkLanguage takes as English.
        String language = prefs.getString(ctx.getResources().getString(R.string.PREFS_LANGUAGE), "");

        return language;
    }

    public static void saveLanguagePreference(Context ctx, String value) {

        // Now get values to save in the shared preferences framework:
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(ctx.getResources().getString(R.string.PREFS_LANGUAGE), value);
        editor.commit();

    }

	public static String getFoldersPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// With nothing stored, the folder list is just the home folder string.
		String folders = prefs.getString(ctx.getResources().getString(R.string.PREFS_FOLDER_NAMES), ctx.getResources().getString(R.string.HOME_FOLDER));

		return folders;
	}

	public static void saveFoldersPreference(Context ctx, String value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(ctx.getResources().getString(R.string.PREFS_FOLDER_NAMES), value);
		editor.commit();

	}

	public static String getBackgColorPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default is an #AARRGGBB hex string, so the stored value is expected in the same text
		// form.
		String backgColor = prefs.getString(ctx.getResources().getString(R.string.SETTINGS_KEY_CHANGE_THEME_COLOR), "#ffccbca5");

		return backgColor;
	}

	public static void saveBackgColorPreference(Context ctx, String value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(ctx.getResources().getString(R.string.SETTINGS_KEY_CHANGE_THEME_COLOR), value);
		editor.commit();
	}

	public static int getImportantColorPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default comes from the App instance field prefsImportantColor and is used only when
		// the key is absent.
		int importantColor = prefs.getInt(ctx.getResources().getString(R.string.SETTINGS_KEY_CHANGE_IMPORTANT_COLOR), App.get().prefsImportantColor);

		return importantColor;
	}

	/**
	 * Takes the colour as "#AARRGGBB" text and stores it as the int that
	 * getImportantColorPreference and the settings' colour picker read and write.
	 */
	public static void saveImportantColorPreference(Context ctx, String value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(ctx.getResources().getString(R.string.SETTINGS_KEY_CHANGE_IMPORTANT_COLOR), Color.parseColor(value));
		editor.commit();
	}

	public static boolean getRestoredFromDropboxPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean restoredFromDropbox = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_RESTORED_FROM_DROPBOX), false);

		return restoredFromDropbox;
	}

	public static void saveRestoredFromDropboxPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_RESTORED_FROM_DROPBOX), value);

		editor.commit();
	}

	public static int getTimesLaunchedPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// An unset counter reads as 1, not 0, so a caller that adds one and saves stores 2 after
		// the first launch.
		int timesOpened = prefs.getInt(ctx.getResources().getString(R.string.PREFS_TIMES_LAUNCHED), 1);

		return timesOpened;
	}

	/**
	 * Overwrites the counter. Counting is left to the caller, which must read, change and save the
	 * value itself.
	 */
	public static void saveTimesLaunchedPreference(Context ctx, int value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(ctx.getResources().getString(R.string.PREFS_TIMES_LAUNCHED), value);

		editor.commit();
	}

	public static boolean getAlreadyRatedPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean alreadyRated = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_ALREADY_RATED), false);

		return alreadyRated;
	}

	public static void saveAlreadyRatedPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_ALREADY_RATED), value);

		editor.commit();
	}

	public static boolean getProTutorialShownPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean proTutorialShown = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_PRO_VERSION_TURORIAL_SHOWN), false);

		return proTutorialShown;
	}

	public static void saveProTutorialShownPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_PRO_VERSION_TURORIAL_SHOWN), value);

		editor.commit();
	}

	public static long getLastSyncedPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns 1 when nothing was saved, so a stored 1 and a missing value look the same to
		// callers.
		long lastSynced = prefs.getLong(ctx.getResources().getString(R.string.PREFS_LAST_SYNCED), 1);

		return lastSynced;
	}

	public static void saveLastSyncedPreference(Context ctx, long value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong(ctx.getResources().getString(R.string.PREFS_LAST_SYNCED), value);

		editor.commit();
	}

	public static boolean getEnableDropboxAutoSyncPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean dropboxAutoSyncEnabled = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_DROPBOX_AUTO_SYNC_ENABLED), false);

		return dropboxAutoSyncEnabled;
	}

	public static void saveEnableDropboxAutoSyncPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_DROPBOX_AUTO_SYNC_ENABLED), value);

		editor.commit();
	}

	public static boolean getEnableGoogleAutoSyncPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		boolean googleAutoSyncEnabled = prefs.getBoolean(ctx.getResources().getString(R.string.PREFS_GOOGLE_AUTO_SYNC_ENABLED), false);

		return googleAutoSyncEnabled;
	}

	public static void saveEnableGoogleAutoSyncPreference(Context ctx, boolean value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(ctx.getResources().getString(R.string.PREFS_GOOGLE_AUTO_SYNC_ENABLED), value);

		editor.commit();
	}

	/**
	 * As with the folder setter, a null value removes the key, and getNotificationSoundPreference
	 * then returns the empty default.
	 */
	public static void setNotificationSoundPreference(Context ctx, String value) {

		// Now get values to save in the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();

		// Null check:
		if (editor != null) {
			editor.putString(ctx.getResources().getString(R.string.PREFS_NOTIFICATION_SOUND), value);
			editor.commit();
		}
	}

	public static String getNotificationSoundPreference(Context ctx) {

		// Now read values from the shared preferences framework:
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// An empty string comes back when no sound was ever stored.
		String notificationSound = prefs.getString(ctx.getResources().getString(R.string.PREFS_NOTIFICATION_SOUND), "");

		return notificationSound;
	}
}
