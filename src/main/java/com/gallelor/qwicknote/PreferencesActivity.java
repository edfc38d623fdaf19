/*
 * Settings screen with two build paths. Before Honeycomb it inflates the preferences XML into this
 * activity and hooks up each entry. Navigation entries finish this screen and open another one.
 * The text-size, checkbox, sort and color entries update summaries or set static flags on
 * RollNoteActivity. A banner ad is also loaded. On Honeycomb and later the whole screen is
 * PrefFragment instead. onDestroy undoes the listener registration and the ad.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.gallelor.qwicknote.customviews.ColorPickerPreference;
import com.gallelor.qwicknote.customviews.SeekBarPreference;
import com.gallelor.qwicknote.fragments.PrefFragment;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** Preference class for changing size of text */
	private SeekBarPreference textSizeChangePref;
		
	private AdView adView;
	
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // SDK levels 1–10 (below 11) use the deprecated findPreference calls on the activity;
		 // newer devices skip all of this block.
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    // do something for phones running an SDK before honeycomb
			
				addPreferencesFromResource(R.xml.preferences);
				// Supplies the layout that holds both the preference list and the R.id.ad view
				// looked up further down.
				setContentView(R.layout.config);
				
				//*************************** RECYCLE BIN *********************************
				// RECYCLE BIN
				@SuppressWarnings("deprecation")
				Preference recycleBinPreference = findPreference(getResources().getString(R.string.SETTINGS_KEY_RECYCLE_BIN));
				// Finishes this screen, then brings RollNoteActivity forward with CLEAR_TOP so
				// activities above it are removed. It passes a true extra keyed by the recycle-bin
				// title string. Returning false leaves the click unconsumed, so default preference
				// handling may still run.
				recycleBinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						finish();
						
						Intent intentToStartClass = new Intent(PreferencesActivity.this, RollNoteActivity.class);
						intentToStartClass.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intentToStartClass.putExtra(getResources().getString(R.string.SETTINGS_TITLE_RECYCLE_BIN), true);
						startActivity(intentToStartClass);
						return false;
					}
				});
						
				
				//****************************** DROPBOX *********************************
				// DROPBOX
				@SuppressWarnings("deprecation")
				Preference dropBoxPreference = findPreference(getResources().getString(R.string.SETTINGS_KEY_DROPBOX));
				// Same pattern as the recycle bin entry, but DropBoxSyncActivity is started
				// without CLEAR_TOP.
				dropBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									
					@Override
					public boolean onPreferenceClick(Preference preference) {
						finish();
						
						Intent intentToStartClass = new Intent(PreferencesActivity.this, DropBoxSyncActivity.class);
						intentToStartClass.putExtra(getResources().getString(R.string.SETTINGS_TITLE_DROPBOX), true);
						startActivity(intentToStartClass);
						return false;
					}
				});
				
				
				//****************************** GOOGLE TASKS *********************************
				// GOOGLE TASKS
				@SuppressWarnings("deprecation")
				Preference googleTasksPreference = findPreference(getResources().getString(R.string.SETTINGS_KEY_GOOGLE_TASKS));
				// Opens GoogleTasksSyncActivity with a true extra keyed by the Google Tasks title
				// string, after finishing this screen.
				googleTasksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									
					@Override
					public boolean onPreferenceClick(Preference preference) {
						finish();
						
						Intent intentToStartClass = new Intent(PreferencesActivity.this, GoogleTasksSyncActivity.class);
						intentToStartClass.putExtra(getResources().getString(R.string.SETTINGS_TITLE_GOOGLE_TASKS), true);
						startActivity(intentToStartClass);
						return false;
					}
				});
				
				
				//****************************** TIPS AND TRICKS *********************************
				// TIPS AND TRICKS
				@SuppressWarnings("deprecation")
				Preference tipsAndTricksPreference = findPreference(getResources().getString(R.string.SETTINGS_KEY_TIPS_AND_TRICKS));
				// Starts TipsAndTricksActivity with no extras after finishing this screen.
				tipsAndTricksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									
					@Override
					public boolean onPreferenceClick(Preference preference) {
						finish();
						
						Intent intentToStartClass = new Intent(PreferencesActivity.this, TipsAndTricksActivity.class);
						startActivity(intentToStartClass);
						return false;
					}
				});
				
				//****************************** ABOUT CONTACT*********************************
				// ABOUT AND CONTACT
				@SuppressWarnings("deprecation")
				Preference aboutContactPreference = findPreference(getResources().getString(R.string.SETTINGS_KEY_ABOUT_CONTACT));
				// Starts AboutContactActivity with no extras after finishing this screen.
				aboutContactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									
					@Override
					public boolean onPreferenceClick(Preference preference) {
						finish();
						
						Intent intentToStartClass = new Intent(PreferencesActivity.this, AboutContactActivity.class);
						startActivity(intentToStartClass);
						return false;
					}
				});

				@SuppressWarnings("deprecation")
				Preference goProPreference = findPreference(getResources().getString(R.string.SETTINGS_KEY_PRO_VERSION));
				// Unlike the entries above, this one does not finish the settings screen before
				// opening the store page.
				goProPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gallelor.qwicknotepro");
						  Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri);
						 
						  // To count with Play market backstack, After pressing back button, 
						  // to taken back to our application, we need to add following flags to intent. 
						  goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						      Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
						    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						  // If nothing handles the flagged intent, the same URI is retried without
						  // flags; when nothing opens it either, the tap does nothing.
						  try {
						      startActivity(goToMarket);
						  } catch (ActivityNotFoundException e) {
						      try {
						          startActivity(new Intent(Intent.ACTION_VIEW,
						          			Uri.parse("https://play.google.com/store/apps/details?id=com.gallelor.qwicknotepro")));
						      } catch (ActivityNotFoundException e2) {
						      }
						  }
						return false;
					}
				});
				
				// The "SEEKBAR_VALUE" key must match the key read in onSharedPreferenceChanged,
				// which rewrites this preference's summary.
				textSizeChangePref = (SeekBarPreference) findPreference("SEEKBAR_VALUE");
				// Paired with the unregister call in onDestroy, so changes stop reaching this
				// activity once it is gone.
				getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
				
				
				CheckBoxPreference cbp = (CheckBoxPreference) findPreference(getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES));
				cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Sets the flag on every change, whatever the new value. Returning true
						// lets the new checkbox state be saved.
						RollNoteActivity.checkBoxesToggled = true;
						return true;
					}
				});
				
				SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		 
				 // Falls back to 20 when nothing is stored. With 20, a template such as "Size $1"
				 // becomes "Size 20" on the next line.
				 int mTextSize = customSharedPreference.getInt(getResources().getString(R.string.SETTINGS_KEY_CHANGE_TEXT_SIZE), 20);
				 textSizeChangePref.setSummary(getString(R.string.SETTINGS_TEXT_SIZE).replace("$1", mTextSize + ""));
				 
				
				 ((ColorPickerPreference) findPreference("color2"))
					.setPersistent(true);
				 
				 ((ColorPickerPreference) findPreference("color2"))
				 	.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						  // The new color is parsed through its string form. A non-numeric value
						  // would make Integer.valueOf throw NumberFormatException. The ARGB text
						  // is both shown as the summary and saved through PreferenceUtils.
						  preference.setSummary(ColorPickerPreference.convertToARGB(Integer
			   						  .valueOf(String.valueOf(newValue))));
			   							
						PreferenceUtils.saveBackgColorPreference(PreferencesActivity.this, 
								ColorPickerPreference.convertToARGB(Integer.
		   						  valueOf(String.valueOf(newValue))));
			   						
						return true;
					}
				});
				
				 ((ColorPickerPreference) findPreference("color2"))
				 	.setAlphaSliderEnabled(true);
				 
					// Only exists in the pre-Honeycomb layout, which is why onDestroy checks it
					// for null.
					adView = (AdView) findViewById(R.id.ad);
					  
					  String android_id = Settings.Secure.getString(getContentResolver(),
							    Settings.Secure.ANDROID_ID); 
					  
					  // The MD5 of the device ID is only written to the debug log below; the ad
					  // request does not use it.
					  String deviceid = OSUtils.md5(android_id).toUpperCase(new Locale("en"));
					 
					  Log.d("afds", deviceid);
					  
					  // The request is built with no test device or other options set.
					  AdRequest adRequest = new AdRequest.Builder()
					  		.build();
					  
					  adView.loadAd(adRequest);
					  
		 } else {

			 // Hands the whole screen to PrefFragment instead of inflating preferences into this
			 // activity.
			 getFragmentManager().beginTransaction().replace(android.R.id.content, 
					 new PrefFragment()).commit();
			 
		 }
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// adView exists only before Honeycomb, as in PrefFragment.
		if (adView != null)
			adView.destroy();
		// Unregisters from the default shared preferences, while registration used the preference
		// screen's own instance.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * This method changes the TITLE on preference screen each time user changes
	 * position of slider bar.
	 * */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Runs for every changed key, not only the slider, so the text-size summary is refreshed
		// on any change.
		SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(this);

		int mTextSize = customSharedPreference.getInt("SEEKBAR_VALUE", 20);
		
		textSizeChangePref.setSummary(getString(R.string.SETTINGS_TEXT_SIZE).replace("$1", mTextSize + ""));
	
		// if sort order has been changed
		if (key.equals(getResources().getString(R.string.SETTINGS_KEY_CHANGE_SORT_DIRECTION))) {
	
			// The flag is set only when the stored value differs from App's cached value. For
			// example, a cached true and a new false sets it; two equal values leave it untouched.
			if (App.get().prefsSortAscending != 
					sharedPreferences.getBoolean(key, false)) {
				RollNoteActivity.sortDirectionHasBeenChanged = true;
			}
		}
	}	
}
