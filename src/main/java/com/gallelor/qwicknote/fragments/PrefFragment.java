/*
 * Settings screen built from a preference XML. Navigation entries each finish the hosting activity
 * and start another one. Setting changes are reported to RollNoteActivity through its static
 * flags. The fragment registers itself as a shared-preference listener in onCreate and unregisters
 * in onDestroy, and it keeps the text-size summary current. A banner ad is added in onViewCreated
 * and follows the fragment's resume, pause and destroy calls.
 */
package com.gallelor.qwicknote.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.gallelor.qwicknote.AboutContactActivity;
import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.DropBoxSyncActivity;
import com.gallelor.qwicknote.GoogleTasksSyncActivity;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.TipsAndTricksActivity;
import com.gallelor.qwicknote.customviews.ColorPickerPreference;
import com.gallelor.qwicknote.customviews.SeekBarPreference;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

@SuppressLint("NewApi")
public class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AdView adView;
    /**
     * Cached in onCreate so onSharedPreferenceChanged can rewrite its summary on every change.
     */
    private SeekBarPreference textSizeChangedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefsforicsandabove);

        // findPreference returns null for a key missing from the XML, which would fail on the next
        // line; each key used here must exist in prefsforicsandabove.
        Preference recycleBinPreference = findPreference(getActivity().getResources().getString(R.string.SETTINGS_KEY_RECYCLE_BIN));
        recycleBinPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // finish only schedules the activity's end, so getActivity still works for
                // building and starting the intent below.
                getActivity().finish();

                final Intent intent = new Intent(getActivity(), RollNoteActivity.class);
                // CLEAR_TOP reuses an existing RollNoteActivity in the task and removes any
                // activities stacked above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The boolean extra, keyed by the recycle-bin title string, is what the target
                // activity receives.
                intent.putExtra(getActivity().getResources().getString(R.string.SETTINGS_TITLE_RECYCLE_BIN), true);
                startActivity(intent);

                // Returning false lets the framework's default click handling for the preference
                // continue.
                return false;
            }
        });

        Preference dropBoxPreference = findPreference(getActivity().getResources().getString(R.string.SETTINGS_KEY_DROPBOX));
        dropBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().finish();
                final Intent intent = new Intent(getActivity(), DropBoxSyncActivity.class);
                // A boolean extra keyed by the title string, as for the recycle-bin entry.
                intent.putExtra(getActivity().getResources().getString(R.string.SETTINGS_TITLE_DROPBOX), true);
                startActivity(intent);
                return false;
            }
        });

        Preference googleTasksPreference = findPreference(getActivity().getResources().getString(R.string.SETTINGS_KEY_GOOGLE_TASKS));
        googleTasksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().finish();
                final Intent intent = new Intent(getActivity(), GoogleTasksSyncActivity.class);
                intent.putExtra(getActivity().getResources().getString(R.string.SETTINGS_TITLE_GOOGLE_TASKS), true);
                startActivity(intent);

                return false;
            }
        });

        Preference tipsAndTricksPreference = findPreference(getActivity().getResources().getString(R.string.SETTINGS_KEY_TIPS_AND_TRICKS));
        tipsAndTricksPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().finish();

                final Intent intent = new Intent(getActivity(), TipsAndTricksActivity.class);
                startActivity(intent);

                return false;
            }
        });

        Preference aboutContactPreference = findPreference(getActivity().getResources().getString(R.string.SETTINGS_KEY_ABOUT_CONTACT));
        aboutContactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().finish();

                final Intent intent = new Intent(getActivity(), AboutContactActivity.class);
                startActivity(intent);

                return false;
            }
        });

        Preference goProPreference = findPreference(getActivity().getResources().getString(R.string.SETTINGS_KEY_PRO_VERSION));
        goProPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A text backup of all saved notes is written before leaving the app for the store
                // page.
                OSUtils.backupTxtToSDCard(NoteEntry.getAllSavedNoteEntries(getActivity()), getActivity());

                final String appPackageName = "com.gallelor.qwicknotepro";
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen off the back stack. MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as its own document task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // Retries the same store URL without the extra flags; when nothing opens it
                    // either, the tap does nothing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e2) {
                    }
                }

                return false;
            }
        });


        // Reads and writes the same "SEEKBAR_VALUE" key that onCreate and
        // onSharedPreferenceChanged read the size from.
        textSizeChangedPref = (SeekBarPreference)findPreference("SEEKBAR_VALUE");
        // Must be undone in onDestroy; the shared preferences would otherwise keep calling back
        // into a destroyed fragment.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        CheckBoxPreference checkBox = ((CheckBoxPreference)findPreference(getString(R.string.SETTINGS_KEY_TURN_OFF_CHECKBOXES)));

        checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only raises the flag for RollNoteActivity. Returning true lets the new checkbox
                // state be stored.
                RollNoteActivity.checkBoxesToggled = true;
                return true;
            }
        });

        int textSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("SEEKBAR_VALUE", 20);
        // The "$1" placeholder is filled with the stored size: with no stored value it reads 20.
        textSizeChangedPref.setSummary(getString(R.string.SETTINGS_TEXT_SIZE).replace("$1", "" + textSize));
        ((ColorPickerPreference)findPreference("color2")).setPersistent(true);
        ((ColorPickerPreference)findPreference("color2")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue goes through String to an Integer colour, which convertToARGB formats.
                // That same text is shown as the summary and saved as the background colour.
                preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                // Tells RollNoteActivity to reapply the background colour.
                RollNoteActivity.backgColorHasBeenChanged = true;
                PreferenceUtils.saveBackgColorPreference(getActivity(), ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue))));
                return true;
            }
        });

        ((ColorPickerPreference)findPreference("color2")).setAlphaSliderEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Create an ad.
        this.adView = new AdView(getActivity());
        // The banner is created here rather than in onCreate because it needs the fragment's root
        // view to attach to.
        this.adView.setAdSize(AdSize.BANNER);
        this.adView.setAdUnitId(getResources().getString(R.string.ADMOB_ID));

        // Add the AdView to the view hierarchy.
        ViewGroup layout = (ViewGroup) view;
        // Assumes the root view is a ViewGroup; the banner is appended after the existing
        // children.
        layout.addView(this.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad.
        this.adView.loadAd(adRequest);
    }

    /**
     * Called for every key change in these shared preferences, not only the text size.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // getString and getActivity need an attached fragment, so callbacks arriving while it is
        // detached are ignored.
        if (isAdded()) {
            // The size is re-read on any key change, so the summary is refreshed even when another
            // setting changed.
            int textSize = PreferenceManager.getDefaultSharedPreferences(App.get()).getInt("SEEKBAR_VALUE", 20);
            textSizeChangedPref.setSummary(getString(R.string.SETTINGS_TEXT_SIZE).replace("$1", "" + textSize));

            if (key.equals(getActivity().getResources().getString(R.string.SETTINGS_KEY_CHANGE_SORT_DIRECTION))) {
                // only flag an actual change against the current sort direction
                if (App.get().prefsSortAscending != sharedPreferences.getBoolean(key, false)) {
                    // For example, if prefsSortAscending is true and the stored value becomes
                    // false, the flag is raised. Storing true again would leave it untouched.
                    RollNoteActivity.sortDirectionHasBeenChanged = true;
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        // Registered in onCreate.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // adView stays null if onViewCreated never ran.
        if (this.adView != null) {
            this.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            // Resumed after super.onResume; in onPause it is paused before super.onPause,
            // mirroring the order.
            this.adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

}
