/*
 * Asks for a new folder name and adds it to the side menu of the host RollNoteActivity. The OK
 * handler saves the name through NoteEntry.saveNewFolderToPrefs, appends a SideMenuFolder to the
 * activity's right-menu list and notifies that list's adapter so the row appears. The host must be
 * a RollNoteActivity because the handler casts to it. onCreateDialog builds the content and sets
 * act; onActivityCreated runs after it and then sizes and centres the window.
 */
package com.gallelor.qwicknote.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.interfaces.CustomShareDialogListener;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.SideMenuFolder;

public class AddFolderDialog extends DialogFragment{
	public static String TAG = "list";
	private Activity act;
	private static String ARG_TITLE = "title";
	
	CustomShareDialogListener mListener;


public static void show(FragmentActivity activity, String title)
{
	AddFolderDialog dialog = new AddFolderDialog();
	Bundle args = new Bundle();
	args.putString(ARG_TITLE, title);
	dialog.setArguments(args);
	// act is a plain field, not kept in the arguments; onCreateDialog sets it again from the host,
	// so a dialog the system recreates (e.g. turned) without show() has it too.
	dialog.act = activity;
	dialog.setStyle(R.style.DialogStyleLight_Custom, R.style.wtg_app_style);
	dialog.show(activity.getSupportFragmentManager(), TAG);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);

	// The target fragment takes priority as listener; the activity is used only if the target is
	// absent or does not implement CustomShareDialogListener, and mListener stays null otherwise.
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
	 // The window is 80% of screen width and 50% of height in integer pixels: a 1080x1920 display
	 // gives 864x960.
	 getDialog().getWindow().setLayout(width*80/100, height*50/100);	

	 	
}
 
@Override
public Dialog onCreateDialog(Bundle savedInstanceState) 
{
	act = getActivity();
	AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle(getTitle());
			

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.addfolderedittextlayout, null);
			final EditText folderEditText = (EditText)v.findViewById(R.id.folderedittxt);
			
	        // A Handler created here posts to the thread running onCreateDialog, the main thread,
	        // so the touch events reach the EditText on its own thread.
	        final Handler handler = new Handler();

			// simulate a tap on the text field so it gains focus
			handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						

					long downTime = SystemClock.uptimeMillis();
					long eventTime = SystemClock.uptimeMillis();

					// A down event followed by an up event at the field's top-left corner, both
					// with the same timestamps, acts as a single tap; the 400 ms delay lets the
					// dialog appear before the tap arrives.
					int x = 0;
					int y = 0;
					int metaState = 0;
					                        
					MotionEvent motionEvent = MotionEvent.obtain(
					             downTime, 
					             eventTime, 
					             MotionEvent.ACTION_DOWN, 
					             x, 
					             y, 
					             metaState);
					
					folderEditText.dispatchTouchEvent(motionEvent);
					MotionEvent motionEvent2 = MotionEvent.obtain(
				             downTime, 
				             eventTime, 
				             MotionEvent.ACTION_UP, 
				             x, 
				             y, 
				             metaState);
					
					folderEditText.dispatchTouchEvent(motionEvent2);
					
					// Both events came from MotionEvent.obtain, so they are returned to its pool
					// once dispatched.
					motionEvent.recycle();
					motionEvent2.recycle();
					}
					}, 400);
			
			
		
		
		
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface arg0, int arg1) {
				                	String folderName = folderEditText.getText().toString();
				                   // Empty and one-character names are ignored, though the dialog
				                   // still closes: "A" is skipped and "AB" is added.
				                   if(folderName != null && folderName.length() >1){
				                	   // The name is persisted and also added to the live drawer
				                	   // list, so the menu shows it without reloading.
				                	   NoteEntry.saveNewFolderToPrefs(folderName, act);
				                	   ((RollNoteActivity) act).getRightMenuItemsList().add(new SideMenuFolder(folderName));
				                	  ((ArrayAdapter)((RollNoteActivity) act).getmRightDrawerList().getAdapter()).notifyDataSetChanged();
				                   }
				            	   AddFolderDialog.this.dismiss();

				                }
				            });
			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface arg0, int arg1) {
				                	 AddFolderDialog.this.dismiss();
				                }
				            });
			builder.setView(v);

			// Create the AlertDialog object and return it
	return builder.create();  
}

 
 /**
  * Reads the title from the arguments, so unlike act it survives recreation.
  */
 private String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}  
}
