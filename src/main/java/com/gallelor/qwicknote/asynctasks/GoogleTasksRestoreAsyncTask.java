/*
 * Downloads every Google Tasks list and its tasks, then merges them into the app's local folders
 * and notes. doInBackground fetches all lists and tasks through the static paging helpers of
 * GoogleTasksSyncAsyncTask, writes each list's title into the task's parent field, and reports the
 * share of lists done as a percentage. onPostExecute then runs on the UI thread and matches each
 * task to the local folder with that title. It updates notes that have the same Google task id and
 * adds the rest, setting alarms for future due dates, and saves the folder. Finally it shows a
 * status text, hides the progress bar and clears RollNoteActivity's static sync flags.
 */
package com.gallelor.qwicknote.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallelor.qwicknote.AlarmManagerBroadcastReceiver;
import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.GoogleTasksSyncActivity;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.SideMenuFolder;
import com.gallelor.qwicknote.utils.NetworkUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleTasksRestoreAsyncTask extends AsyncTask<Void, Integer, List<Task>> {

	private Tasks service;
	private Activity act;
	private ProgressBar mProgressBar;
	/**
	 * Set when the account needs the user's consent, so onPostExecute can show a waiting message
	 * instead of an error.
	 */
	private boolean hasSignInDelay = false;
	/**
	 * Set on any other IOException; onPostExecute uses it to tell an error or missing connectivity
	 * apart from an empty restore.
	 */
	private boolean hasError = false;
	private TextView mProgressOutput;
	
	/**
	 * Touches the progress views at once on the calling thread, so the task must be built on the
	 * UI thread, as Android requires for view changes.
	 */
	public GoogleTasksRestoreAsyncTask(Tasks service, Activity act, ProgressBar mProgressBar, TextView mProgressOutput)
	{
		this.service = service;
		this.act = act;
		this.mProgressBar = mProgressBar;
		this.mProgressOutput = mProgressOutput;
		this.hasError = false;
		
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressOutput.setText(act.getResources().getString(R.string.RESTORE_IN_PROGRESS));
	}

	@Override
	protected List<Task> doInBackground(Void... params) {
        // Kept outside the try, so any tasks gathered before an exception are still returned and
        // merged in onPostExecute.
        List<Task> allGoogleRemoteTasks = new ArrayList<Task>();
		try {
	        // Two nested loops: the outer one goes through the task lists (folders), the inner one through their tasks
	        TaskLists taskLists = GoogleTasksSyncAsyncTask.listAllTaskLists(service);
	        
	        int loopProgress = 0;
	        // looping through task lists here - represents folders in terms of Google 
	        for (TaskList taskList : taskLists.getItems()) {

	        	String folderId = taskList.getId();
	        	String folderName = taskList.getTitle();
	        	
	        	// Only the listed fields are requested, from every page. It is null for a list with
	        	// no tasks, hence the check below.
	        	List<Task> allTasksInOneList = GoogleTasksSyncAsyncTask.listAllTasks(service, folderId, "items(id, title, position, notes, status, due, parent, completed)");
	        	
	        	if(allTasksInOneList != null )
	        	{
		        	for (Task task : allTasksInOneList) {
		        		// Store the folder name in the parent field, since only the list ID is known for a task
		        		task.setParent(folderName);
		        		// Add the list of tasks to the collection
		        		allGoogleRemoteTasks.add(task);
		            }
	        	}
	        	
	        	loopProgress = loopProgress + 1; 
	        	// The share of lists done: 100 after the last list.
	        	this.publishProgress(loopProgress * 100 / taskLists.getItems().size());
	        }
	        
	    } catch (UserRecoverableAuthIOException e) {
	        hasSignInDelay = true;
	        // Opens the consent screen while the collected list stays as it is. If nothing had
	        // been fetched yet, onPostExecute shows the wait-for-authorization text.
	        act.startActivityForResult(e.getIntent(), GoogleTasksSyncActivity.REQUEST_AUTHORIZATION);
	    } catch (IOException e) {
	        hasError =true;
	    	e.printStackTrace();
 	    }
		return allGoogleRemoteTasks;
	}
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
    	
    	// Shows the progress as, for example, the restore text followed by " 50%".
    	mProgressOutput.setText(act.getResources().getString(R.string.RESTORE_IN_PROGRESS) + " " + progress[0] + "%");
    	super.onProgressUpdate(progress);
    }
	
    @Override
    protected void onPostExecute(List<Task> tasksList) {
        
        // list of local folder names, used to locate the local folder a remote task relates to
		String foldersPreference = PreferenceUtils.getFoldersPreference(act);

        // Each piece is one local folder name, checked below against the list title that
        // doInBackground stored in the task's parent field.
        String[] listOfAllFoldersNames = foldersPreference.split(App.get().folderSeparator);
        
        for(Task iterRecord: tasksList)
        {
        		Log.d("googletasks","################### getTitle: " + iterRecord.getTitle());
        		Log.d("googletasks","######## getParent: " + iterRecord.getParent());
        		Log.d("googletasks","######## getId: " + iterRecord.getId());
        		Log.d("googletasks","######## getKind: " + iterRecord.getKind());
        		Log.d("googletasks","######## getNotes: " + iterRecord.getNotes());
        		Log.d("googletasks","######## getPosition: " + iterRecord.getPosition());
        		Log.d("googletasks","######## getStatus: " + iterRecord.getStatus());
        		Log.d("googletasks","######## getCompleted: " + iterRecord.getCompleted());
        		Log.d("googletasks","######## getDue: " + iterRecord.getDue());

        		
        		String remoteFolderName = iterRecord.getParent(); // folder title on GT servers related to a task
        		
        		boolean isFoundMatchingFolderInGT = false;
        		
        		// iterate through the local folders
        		for (int folderNumber = 0; folderNumber < listOfAllFoldersNames.length; folderNumber++) {
        			SideMenuFolder sideMenuFolder = new SideMenuFolder(listOfAllFoldersNames[folderNumber].replace(App.get().folderSeparator, "")); 
    	  			// An exact, case-sensitive match. A list title that differs only in case
    	  			// counts as a new folder.
    	  			boolean isMatchingFolderNameFoundInGT = sideMenuFolder.getFolderText().equals(remoteFolderName);
    	  			
    	  			if(isMatchingFolderNameFoundInGT)
    	  			{
    	  				isFoundMatchingFolderInGT = true;
    	  				break;
    	  			}
        		}
        		if(isFoundMatchingFolderInGT == false)
      			{
        			// Registers the remote list title as a local folder, so notes saved under that
        			// name belong to a known folder.
        			NoteEntry.saveNewFolderToPrefs(remoteFolderName, act);
      			}
        		
        		// These are the current notes of the matched folder. The notes are changed in
        		// place, and the whole list is written back by saveFolder at the end of this
        		// task's pass.
        		ArrayList<NoteEntry> localFolderList = NoteEntry.getSavedNoteEntries(remoteFolderName);
        		
			    boolean isNoteEntryUpdatedWithRemote = false;
			    
		        for (NoteEntry localNoteEntry : localFolderList)
		        {
			    		// Notes and tasks are linked only by the stored Google task id. A note
			    		// without an id is never updated from the server.
			    		if(iterRecord != null && iterRecord.getId() != null && localNoteEntry.getGoogleTaskId() != null && localNoteEntry.getGoogleTaskId().equals(iterRecord.getId()))
			    		{
			    			isNoteEntryUpdatedWithRemote = true;
			    			// The task is found and matches the local Google task id
			    			if(iterRecord.getNotes() !=null && iterRecord.getNotes().length() >= 2)
			    			{
			    				localNoteEntry.setItemText(iterRecord.getTitle());
			    			} else {
			    				localNoteEntry.setItemText(iterRecord.getTitle());
			    			}
			    			
			    			// Only a due time still in the future replaces the note's alarm time.
			    			// A past or missing due date leaves the old value, and no timer is
			    			// scheduled on this path.
			    			if(iterRecord.getDue() != null && iterRecord.getDue().getValue() > 0 && iterRecord.getDue().getValue() > System.currentTimeMillis())
			    			{
			    				localNoteEntry.setAlarmTimeInMillis(iterRecord.getDue().getValue());
			    			}
			    			// Check if completed
			    			if(iterRecord.getStatus().equals("completed"))
			    			{
			    				localNoteEntry.setCompleted(true);
			    			} else {
			    				localNoteEntry.setCompleted(false);
			    			}
			    		} 
		        }
		        
		        // Adding a new task here - if no local tasks found and if need to add a task
		        if(isNoteEntryUpdatedWithRemote == false && localFolderList != null && localFolderList.size()>0)
		        {
		        	// Add a task to notes list of the folder
	            	// Convert from GoogleTask to NoteEntry
		        	NoteEntry syncedNewLocalNote = null; 
		        	if(iterRecord.getNotes() !=null && iterRecord.getNotes().length() >= 2)
	    			{
		        		syncedNewLocalNote =new NoteEntry(iterRecord.getTitle(),"", System.currentTimeMillis());;
	    			} else {
	    				syncedNewLocalNote =  new NoteEntry(iterRecord.getTitle(),"", System.currentTimeMillis());
	    			}
		            // For remote object with Google Tasks Id
		            syncedNewLocalNote.setGoogleTaskId(iterRecord.getId());
		            // For local object to relate to remote Google Tasks Folder Name
		            syncedNewLocalNote.setFolderName(remoteFolderName);
		            
	    			// Check if completed
	    			if(iterRecord.getStatus().equals("completed"))
	    			{
	    				syncedNewLocalNote.setCompleted(true);
	    			} else {
		            	syncedNewLocalNote.setCompleted(false);
	    			}
	    			
	    			// The timer delay is the due time minus now. For example, a task due 90000 ms
	    			// from now gets a one-time timer in about 90 seconds, and the note keeps the
	    			// due time itself as its alarm time.
	    			if(iterRecord.getDue() != null && iterRecord.getDue().getValue() > System.currentTimeMillis())
	    			{
	    				AlarmManagerBroadcastReceiver alarmReceiver = new AlarmManagerBroadcastReceiver();
     	            	alarmReceiver.setOnetimeTimer(this.act, iterRecord.getDue().getValue() - System.currentTimeMillis(), syncedNewLocalNote);
     	            	syncedNewLocalNote.setAlarmTimeInMillis(iterRecord.getDue().getValue());
	    			}
		            
		            // Scans the folder by task id once more before adding, so one remote task
		            // never yields two local notes.
		            boolean isAlreadyaddedToLocal = false;
		            for (NoteEntry noteEntry : localFolderList) {
						if(noteEntry.getGoogleTaskId() != null && noteEntry.getGoogleTaskId().equals(syncedNewLocalNote.getGoogleTaskId()))
							isAlreadyaddedToLocal = true;
					}
		            if(isAlreadyaddedToLocal == false)
		            	localFolderList.add(syncedNewLocalNote);
		        }
		        
		        // Insert new task to this folder - which was not found in App when mapping
		        if(localFolderList == null || localFolderList.size() < 1)
		        {
		        	// This is really a new folder. Not up to date
		        	localFolderList = new ArrayList<NoteEntry>();
		        	
		        	 // Runs when the folder has no notes, which is the case for a folder just
		        	 // created above. It starts a fresh list holding only this task's note.
		        	 NoteEntry syncedNewLocalNote = null;
		        	if(iterRecord.getNotes() ==null)
	    			{
		        		syncedNewLocalNote =  new NoteEntry(iterRecord.getTitle(),"", System.currentTimeMillis());
	    			} else {
	    				syncedNewLocalNote =new NoteEntry(iterRecord.getTitle(),"", System.currentTimeMillis());
	    			}
		        	
	    			// Check if completed
	    			if(iterRecord.getStatus().equals("completed"))
	    			{
	    				syncedNewLocalNote.setCompleted(true);
	    			} else {
	    				syncedNewLocalNote.setCompleted(false);
	    			}
	    			
		            syncedNewLocalNote.setGoogleTaskId(iterRecord.getId());
		            syncedNewLocalNote.setFolderName(remoteFolderName);
		            
		            if(iterRecord.getDue() != null && iterRecord.getDue().getValue() > System.currentTimeMillis())
		            {
     	            	AlarmManagerBroadcastReceiver alarmReceiver = new AlarmManagerBroadcastReceiver();
     	            	alarmReceiver.setOnetimeTimer(this.act, iterRecord.getDue().getValue() - System.currentTimeMillis(), syncedNewLocalNote);
     	            	syncedNewLocalNote.setAlarmTimeInMillis(iterRecord.getDue().getValue());
		            }
		            
		        	localFolderList.add(syncedNewLocalNote);
		        }
		    	
			    // Saves the folder once for every task, so a list with many tasks rewrites the
			    // same folder many times.
			    NoteEntry.saveFolder(localFolderList, remoteFolderName);
        } 
        
        
        

        // Any fetched task counts as success, even if an error or a sign-in request came after it.
        // A successful restore also turns on the checkbox display preference.
        if(tasksList.size()>=1){
        	PreferenceUtils.saveCheckboxesShownPreference(act, true);
        	mProgressOutput.setText(act.getResources().getString(R.string.DONE));
        } else if(hasSignInDelay)
        {
        	mProgressOutput.setText(act.getResources().getString(R.string.WAIT_USER_AUTH));
        } else if(hasError)
        {
        	if(NetworkUtils.isOnline(act))
        	{
        		mProgressOutput.setText(act.getResources().getString(R.string.ERROR));
        	} else
        	{
        		mProgressOutput.setText(act.getResources().getString(R.string.NO_CONNECTIVITY));
        	}
        } else {
        	mProgressOutput.setText(act.getResources().getString(R.string.TASKS_NOTHING_TO_RESTORE));
        }
        // These run in every outcome, so the bar is hidden and the static flags tell
        // RollNoteActivity that no Google sync is running anymore.
        mProgressBar.setVisibility(View.GONE);
        RollNoteActivity.isSyncWithGoogleFinished = true;
        RollNoteActivity.isSyncingWithGoogleTasks = false;
        
    }

}
