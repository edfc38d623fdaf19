/*
 * Shows a centred list dialog of share targets, each row showing an app's label and icon found
 * from its package name. show() passes the title through the fragment arguments but hands over the
 * activity, names and package list as plain fields, which the system does not restore.
 * onCreateDialog builds the list and buttons; onActivityCreated then picks the listener and sizes
 * the window. Tapping a row dismisses the dialog and reports that row's package and index to the
 * listener.
 */
package com.gallelor.qwicknote.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.interfaces.CustomShareDialogListener;
import com.gallelor.qwicknote.utils.OSUtils;

import java.util.ArrayList;

/**
 * Lists the apps that can take the share (icon and name). The picked app's package name and its
 * position go to CustomShareDialogListener.onListItemSelected.
 */
public class CustomisedShareDialog extends DialogFragment {
	public static String TAG = "list";
	private Activity act;
	private static String ARG_TITLE = "title";
	/** App names shown in the list, in the same order as packages. */
	private String[] appNames;
	private ArrayList<String> packages;

	CustomShareDialogListener mListener;

	public static void show(FragmentActivity activity, String title, String[] appNames, ArrayList<String> packages) {
		CustomisedShareDialog dialog = new CustomisedShareDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		dialog.setArguments(args);
		// These three fields live only on this instance, so they are null in a fragment the system
		// recreates; onCreateDialog checks packages for that.
		dialog.act = activity;
		dialog.appNames = appNames;
		dialog.packages = packages;
		dialog.setStyle(R.style.DialogStyleLight_Custom, R.style.wtg_app_style);
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A target fragment takes priority over the host activity.
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null &&
			targetFragment instanceof CustomShareDialogListener) {
			mListener = (CustomShareDialogListener)targetFragment;
		} else if (this.getActivity() instanceof CustomShareDialogListener){
			mListener = (CustomShareDialogListener)getActivity();
		}

		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getDialog().getWindow().setGravity(Gravity.CENTER);
		// Integer maths multiplies before dividing, so a 1080 x 1920 screen gives a window of 864
		// x 960 pixels.
		getDialog().getWindow().setLayout(metrics.widthPixels*80/100, metrics.heightPixels*50/100);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog the system recreates (e.g. turned) has no apps to list: it closes.
		act = getActivity();
		if (packages == null) {
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}
		// Icon side in pixels from OSUtils.getDip for 40; the gap beside the text is a quarter of
		// it, so a 120 px icon gets 30 px.
		final int iconSize = OSUtils.getDip(act, 40.0F);
		// The adapter is backed by the package names; getView replaces each row's text with the
		// matching app name.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.select_dialog_item, android.R.id.text1, packages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// A name the caller could not look up falls back to the package name.
				String name = position < appNames.length ? appNames[position] : null;
				tv.setText(name != null ? name : packages.get(position));
				Drawable icon = null;
				try {
					// setCompoundDrawables draws with the drawable's own bounds, so they must be
					// set here; a package no longer installed leaves its row without an icon.
					icon = act.getPackageManager().getApplicationIcon(packages.get(position));
					icon.setBounds(0, 0, iconSize, iconSize);
				} catch (PackageManager.NameNotFoundException e) {
					icon = null;
				}
				tv.setCompoundDrawables(icon, null, null, null);
				tv.setCompoundDrawablePadding(iconSize/4);
				return tv;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		return builder.setTitle(getArguments().getString(ARG_TITLE))
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						CustomisedShareDialog.this.dismiss();
						// which is the row index, the same position in packages, since the adapter
						// is backed by that list.
						mListener.onListItemSelected(packages.get(which), which);
					}
				})
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						CustomisedShareDialog.this.dismiss();
					}
				})
				.create();
	}
}
