/*
 * Confirms and then deletes a side-menu folder chosen by position in a FolderMenuListAdapter. On
 * OK it deletes the image files of the folder's notes, stores an empty note list for the folder,
 * rewrites the saved folder-name string without it, and removes the row from the adapter. The
 * folder name is read from the adapter list at pos in several steps, so removing that row has to
 * come last.
 */
package com.gallelor.qwicknote.customviews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.listadapters.FolderMenuListAdapter;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;

public class ConfirmDeleteDialog extends DialogFragment {
	public static String TAG = "list";
	private FragmentActivity act;
	private static String ARG_TITLE = "title";
	private int pos;
	private FolderMenuListAdapter adapter;

public void show(FragmentActivity activity, String title, FolderMenuListAdapter adapter, int pos)
{
	ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
	dialog.adapter = adapter;
	dialog.act = activity;
	dialog.pos = pos;
	Bundle args = new Bundle();
	args.putString(ARG_TITLE, title);
	dialog.setArguments(args);
	dialog.setStyle(R.style.DialogStyleLight_Custom, R.style.wtg_app_style);
	dialog.show(activity.getSupportFragmentManager(), TAG);
}
 
@Override
public void onActivityCreated(Bundle savedInstanceState) {
super.onActivityCreated(savedInstanceState);
	DisplayMetrics metrics = new DisplayMetrics(); 
	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	int width = metrics.widthPixels;
	int height = metrics.heightPixels;
	
	 getDialog().getWindow().setGravity(Gravity.CENTER);
	 // The window is 80% of screen width and 50% of height: 1080x2400 becomes 864x1200.
	 getDialog().getWindow().setLayout(width*80/100, height*50/100);
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) 
{
	// A dialog the system recreates (e.g. turned) has no adapter or position: it closes.
	act = getActivity();
	// The base Dialog is returned after dismiss so nothing below touches the missing adapter.
	if (adapter == null) {
		dismiss();
		return super.onCreateDialog(savedInstanceState);
	}
	AlertDialog.Builder builder = new AlertDialog.Builder(act);
			// Set the dialog title
	return builder.setTitle(getTitle())
			
			.setMessage(act.getResources().getString(R.string.DELETE_FOLDER))
			
			// Set the action buttons
			.setNegativeButton(act.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                        ConfirmDeleteDialog.this.dismiss();
                }
            })
            .setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                		
            	ArrayList<NoteEntry> entriesToDelete = NoteEntry.getSavedNoteEntries(adapter.getCategoriesList().get(pos).getFolderText());
         		for(NoteEntry noteEntry: entriesToDelete){
         			// Only paths longer than 5 characters are treated as files; the result of
         			// delete is logged, not acted on.
         			if(noteEntry.getPathToImageFile().length()>5)
         			{
         			 	File imgFile = new File(noteEntry.getPathToImageFile());
         			 	boolean deleteStatus = imgFile.delete();
         			    	
         			    	Logger.dbg("NoteFragment", "Image deletion status: " +  deleteStatus);
         			}
         		}
         		// Saving an empty list clears the folder's stored notes; the folder name itself is
         		// removed next.
         		NoteEntry.saveFolder(new ArrayList<NoteEntry>(), adapter.getCategoriesList().get(pos).getFolderText());
         		// The names are read here, before the preference is cleared below.
         		String[] folderNames =PreferenceUtils.getFoldersPreference(act).split(App.get().folderSeparator);
         		
         		
         		StringBuilder sb = new StringBuilder();
         		// Every folder other than this one is re-joined with a separator after each name:
         		// with saved names Work and Home, deleting Home saves Work followed by one
         		// separator.
         		PreferenceUtils.saveFoldersPreference(act,"");
         		for (int i=0; i<folderNames.length;i++) {
         			if(!adapter.getCategoriesList().get(pos).getFolderText().equals(folderNames[i]))
         			{
         				sb.append(folderNames[i]+ App.get().folderSeparator);
         			}
         			}
                		// remove current folder
                		PreferenceUtils.saveFoldersPreference(act,sb.toString());
                	
                	// This is removed last because every earlier step reads the folder name at
                	// pos.
                	adapter.getCategoriesList().remove(pos);
                	adapter.notifyDataSetChanged();
    				ConfirmDeleteDialog.this.dismiss();
                	
                }
            })            
            
       .create();        
}
 
 private String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}  
}
