/*
 * Fills the about screen's layout and puts the installed app's version name into its version line,
 * formatted through the ABOUT_VERSION string.
 */
package com.gallelor.qwicknote;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name, its version and how to contact the developer.
 */
public class AboutContactActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutcontactlayout);

		// Stays empty when the lookup fails, so the version line is still set.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.aboutversion)).setText(getResources().getString(R.string.ABOUT_VERSION, versionName));
	}
}
