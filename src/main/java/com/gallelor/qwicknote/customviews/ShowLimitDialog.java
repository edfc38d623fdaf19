package com.gallelor.qwicknote.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.gallelor.qwicknote.R;

/**
 * Tells the user that the free limit of 50 notes is reached. The only way on is the Pro button,
 * the same as the main screen's: it backs up all notes and opens the store page of the Pro version.
 * The limit itself is checked by the caller.
 */
public class ShowLimitDialog extends DialogFragment {
	public static String TAG = "list";
	private Activity act;
	private static String ARG_TITLE = "title";

	public static void show(FragmentActivity activity, String title) {
		ShowLimitDialog dialog = new ShowLimitDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		dialog.setArguments(args);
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
		getDialog().getWindow().setLayout(metrics.widthPixels*80/100, metrics.heightPixels*50/100);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		act = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		return builder.setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(R.string.LIMIT_REACHED)
				.setPositiveButton(R.string.LIMIT_GO_PRO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The main screen's Pro button backs up the notes and opens the store page.
						act.findViewById(R.id.proimg).performClick();
						ShowLimitDialog.this.dismiss();
					}
				})
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						ShowLimitDialog.this.dismiss();
					}
				})
				.create();
	}
}
