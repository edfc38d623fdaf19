/*
 * Lets the user pick whether to share a note's text, its image or its attached files, then opens
 * the host activity's share dialog. The OK handler records the choice as two flags on the
 * activity's note fragment, isSharingFile and isSharingImage. It then calls showShareDialog with
 * the stored entry and position, so that dialog reads the flags set here. The host must be a
 * RollNoteActivity.
 */
package com.gallelor.qwicknote.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.interfaces.CustomShareDialogListener;
import com.gallelor.qwicknote.model.NoteEntry;

public class ChooseWhatToShareDialog extends DialogFragment {
	public static String TAG = "list";
	private Activity act;
	private static String ARG_TITLE = "title";
	private NoteEntry entry;
	private int pos;
	/**
	 * Only decides whether the file option is made visible; false leaves it as the layout declares
	 * it.
	 */
	private boolean hasFiles = false;
	
	CustomShareDialogListener mListener;


public static void show(FragmentActivity activity, NoteEntry entry, int pos, String title, boolean hasFiles)
{
	ChooseWhatToShareDialog dialog = new ChooseWhatToShareDialog();
	Bundle args = new Bundle();
	args.putString(ARG_TITLE, title);
	dialog.setArguments(args);
	dialog.act = activity;
	dialog.entry = entry;
	// entry and pos are passed unchanged to showShareDialog. A dialog the system recreates (e.g.
	// turned) has none of these fields: it takes act from its host and closes.
	dialog.pos = pos;
	dialog.hasFiles = hasFiles;
	dialog.setStyle(R.style.DialogStyleLight_Custom, R.style.wtg_app_style);
	dialog.show(activity.getSupportFragmentManager(), TAG);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);

	// The target fragment is tried first, then the activity; mListener remains null when neither
	// implements CustomShareDialogListener.
	Fragment targetFragment = getTargetFragment();
    if (targetFragment != null && 
        targetFragment instanceof CustomShareDialogListener) {
        mListener = (CustomShareDialogListener)targetFragment;
    } else if (this.getActivity() instanceof CustomShareDialogListener){
    	mListener = (CustomShareDialogListener)getActivity();
    }
    
	DisplayMetrics metrics = new DisplayMetrics();	 
	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	int width = metrics.widthPixels;
	int height = metrics.heightPixels;
	
	 getDialog().getWindow().setGravity(Gravity.CENTER);
	 // The window is 80% by 50% of the screen in pixels; a 1440x2560 display yields 1152x1280.
	 getDialog().getWindow().setLayout(width*80/100, height*50/100);	

	 	
}
 
@Override
public Dialog onCreateDialog(Bundle savedInstanceState) 
{
	act = getActivity();
	// Returning the base Dialog after dismiss avoids reading entry below when it is absent.
	if (entry == null) {
		dismiss();
		return super.onCreateDialog(savedInstanceState);
	}
	AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(getTitle());
			

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.radiochoiselayout, null);
			final RadioGroup gr =  (RadioGroup) v.findViewById(R.id.choiseradiogroup);
			
		RadioButton filesBtn = (RadioButton) gr.findViewById(R.id.radiosharefile);
		RadioButton imageBtn = (RadioButton) gr.findViewById(R.id.radioshareimg);
			
			if(hasFiles){
				filesBtn.setVisibility(View.VISIBLE);
			}
			
			// The image choice is hidden when the path is null or shorter than 5 characters, so
			// only a path of 5 or more characters offers it.
			if(entry.getPathToImageFile() == null || entry.getPathToImageFile().length() < 5){
				imageBtn.setVisibility(View.GONE);
			}
		
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface arg0, int arg1) {
				                	// getCheckedRadioButtonId returns -1 when nothing is checked;
				                	// then no branch changes the flags, and showShareDialog runs
				                	// with whatever values they already held.
				                	int selection = gr.getCheckedRadioButtonId();
				                	
				                	// Image sets the file flag off and the image flag on; file
				                	// sets the reverse; text sets both off.
				                	if(selection == R.id.radioshareimg){
				                		ChooseWhatToShareDialog.this.dismiss();
				                		((RollNoteActivity)getActivity()).getNoteFragment().isSharingFile = false;
				                		((RollNoteActivity)getActivity()).getNoteFragment().isSharingImage = true;
				                	}else if(selection == R.id.radiosharefile){
				                		ChooseWhatToShareDialog.this.dismiss();
				                		((RollNoteActivity)getActivity()).getNoteFragment().isSharingFile = true;
				                		((RollNoteActivity)getActivity()).getNoteFragment().isSharingImage = false;
				                		
				                	}else  if(selection == R.id.radiosharetxt){
				                		ChooseWhatToShareDialog.this.dismiss();
				                		((RollNoteActivity)getActivity()).getNoteFragment().isSharingFile = false;
				                		((RollNoteActivity)getActivity()).getNoteFragment().isSharingImage = false;
				                	}
				                	
				                	((RollNoteActivity)getActivity()).showShareDialog(entry, pos);
				                	ChooseWhatToShareDialog.this.dismiss();
				                }
				            });
			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface arg0, int arg1) {
				                	 ChooseWhatToShareDialog.this.dismiss();
				                }
				            });
			builder.setView(v);

			// Create the AlertDialog object and return it
	return builder.create();  
}

 
 /**
  * The title comes from the arguments, which unlike the other fields are kept when the dialog is
  * recreated.
  */
 private String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}  
}
