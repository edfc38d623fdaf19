/*
 * Shows a centred dialog asking the user to rate the app, sized to 80% of the screen width and 50%
 * of its height. show() hands the activity over as a field, and onCreateDialog resets it from the
 * host before it is used. Rate now saves the rated flag before trying the store link, so the flag
 * is kept even when nothing can open the page; later only dismisses.
 */
package com.gallelor.qwicknote.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.utils.PreferenceUtils;

/**
 * Asks the user to rate the app. Rating opens the app's store page and marks the app as rated, so
 * it is not offered again; later just closes the dialog.
 */
public class RateAppDialog extends DialogFragment {
	public static String TAG = "list";
	private Activity act;

	public static void show(FragmentActivity activity) {
		RateAppDialog dialog = new RateAppDialog();
		dialog.act = activity;
		dialog.setStyle(R.style.DialogStyleLight_Custom, R.style.wtg_app_style);
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getDialog().getWindow().setGravity(Gravity.CENTER);
		// For example a 720 x 1280 screen gives a 576 x 640 window.
		getDialog().getWindow().setLayout(metrics.widthPixels*80/100, metrics.heightPixels*50/100);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set here because onActivityCreated runs after this and measures through act, which a
		// recreated fragment never got from show().
		act = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		return builder.setTitle(R.string.RATE_TITLE)
				.setMessage(R.string.RATE_MESSAGE)
				.setPositiveButton(R.string.RATE_NOW, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						PreferenceUtils.saveAlreadyRatedPreference(act, true);
						Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						// NO_HISTORY means the opened page is not kept once the user leaves it.
						goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						try {
							act.startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							// When nothing opens the store page either, the tap does nothing.
							try {
								// The second try is a plain view intent for the same link, without
								// the added flags.
								act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} catch (ActivityNotFoundException e2) {
							}
						}
						RateAppDialog.this.dismiss();
					}
				})
				.setNegativeButton(R.string.RATE_LATER, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						RateAppDialog.this.dismiss();
					}
				})
				.create();
	}
}
