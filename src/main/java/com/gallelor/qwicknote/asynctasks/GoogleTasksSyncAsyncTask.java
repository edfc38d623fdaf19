package com.gallelor.qwicknote.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.GoogleTasksSyncActivity;
import com.gallelor.qwicknote.NoteReminderService;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.RollNoteActivity;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.SideMenuFolder;
import com.gallelor.qwicknote.utils.NetworkUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pushes local folders and notes to Google Tasks. It creates missing lists, updates or inserts a
 * task per note, and deletes remote tasks of deleted notes. doInBackground always returns null.
 */
public class GoogleTasksSyncAsyncTask extends AsyncTask<Void, Integer, Task>  {
	
	private boolean error = false;
	private boolean hasSignInDelay = false;
	private Tasks service;
	private Activity act;
	private ProgressBar mProgressBar;
	private TextView mProgressOutput;
	
	/**
	 * Touches the progress views directly, so it has to be constructed on the UI thread.
	 */
	public GoogleTasksSyncAsyncTask(Tasks service, Activity act, ProgressBar mProgressBar, TextView mProgressOutput)
	{
		this.service = service;
		this.act = act;
		this.mProgressBar = mProgressBar;
		this.mProgressOutput = mProgressOutput;
		this.mProgressBar.setVisibility(View.VISIBLE);
		this.mProgressOutput.setText(act.getResources().getString(R.string.SYNC_IN_PROGRESS));
	}

	@Override
	protected Task doInBackground(Void... params) {
        try {
            // fetching remote task lists
            TaskLists taskLists = listAllTaskLists(service);
	        // creating remote task lists for local folders which do not exist in Google Tasks yet
            String foldersPreference = PreferenceUtils.getFoldersPreference(act);
            // split treats the separator as a regular expression.
            String[] listOfAllFoldersNames = foldersPreference.split(App.get().folderSeparator);
            
	        boolean isNewFolderWasAdded = false;
	        int folderIteration = 0;
	        // Holds the names of lists created in this run. folderIteration is incremented before
	        // the store, so slot 0 stays empty and at most 299 names fit. A 300th new folder
	        // throws ArrayIndexOutOfBoundsException, which is not caught here.
	        String[] arrayOfNewFolders = new String[300];
	        /// Looking for the local folder, if it does not exist as a remote list folder, ADD such folder
	        for(int b = 0; b < listOfAllFoldersNames.length; b++)
	        {
            	SideMenuFolder sideMenuFolder = new SideMenuFolder(listOfAllFoldersNames[b].replace(App.get().folderSeparator, ""));
	            boolean isFolderFoundInDestI = false;
	            // looping through folders on google servers
	  			for (TaskList list : taskLists.getItems()) {
	  				String folderName = list.getTitle();
	  				
	  				boolean isMatchingFolderNameFound = sideMenuFolder.getFolderText().equals(folderName);
	  				
	  				// Overwritten on each list, but the break keeps it true once a title matches.
	  				isFolderFoundInDestI = isMatchingFolderNameFound;
	  				if(isMatchingFolderNameFound)
	  					break;
	  			}
	        	
	  			if(!isFolderFoundInDestI)
	  			{
	  				// Create a folder (local folder doesn't exist in google tasks)
        	  		TaskList taskListFolder = new TaskList().setTitle(sideMenuFolder.getFolderText());
        	  		
        	  		// Checking here to avoid inserting the same folder twice
        	  		boolean isNewFolderFound = false;
        	  		// Keeps duplicate local folder names from creating two remote lists with the
        	  		// same title.
        	  		for (int i = 0; i < arrayOfNewFolders.length; i++) {
    					if(arrayOfNewFolders[i] != null)
	  					{	
	        	  			if(arrayOfNewFolders[i].equals(sideMenuFolder.getFolderText()))
		        	  			isNewFolderFound = true;
	  					}
    				}
        	  		if(!isNewFolderFound)
        	  		{
        	  			Log.d("sfd"," ### folderName local to insert: " + sideMenuFolder.getFolderText());
	        	  		service.tasklists().insert(taskListFolder).execute();
	        	  		folderIteration++;
	            	    isNewFolderWasAdded = true;
	            	    arrayOfNewFolders[folderIteration] = sideMenuFolder.getFolderText();
        	  		}
	  			}
	        }
	        // Open the taskLists again - since there was an update to a folder in Google Tasks
	        if (isNewFolderWasAdded)
	        	taskLists = listAllTaskLists(service);
	        
	        // Getting notes from all saved folders 
	        ArrayList<NoteEntry> allSavedNotes = NoteEntry.getAllSavedNoteEntries(act);

	        // When folders were created, the lists were fetched again above, so the new lists are
	        // visited here and their notes uploaded.
	        int loopProgress = 0;
	        List<Task> tasksList = null;
	        // Each key is the local id joined to the remote id, and the two are equal when used,
	        // so "abc" gives "abcabc". The delete pass runs once per local note against the same
	        // fetched tasks, so without these keys a task would be deleted again.
	        ArrayList<String> alreadyDeletedListRaw = new ArrayList<String>();
	        	        
	        // looping through task lists here - represents folders in terms of Google 
	        for (TaskList taskList : taskLists.getItems()) {
	        	String folderId = taskList.getId();
	        	String folderName = taskList.getTitle();

	        	// tasksList is null for a list with no tasks. Such lists take the else-if branch
	        	// below, which inserts every note of a folder with that name.
	        	tasksList = listAllTasks(service, folderId, "items(id, title, notes, status, due, parent, completed)");
	        	// Local note tasks iteration
	        	for (NoteEntry localNote: allSavedNotes )
	        	{
	        		if(tasksList !=null)
	        		{
	        			boolean isNoteUpdatedOnRemote = false;
	        			// syncing tasks from local to google for one folder
	        			for (Task task : tasksList) {
	        				task.setParent(folderName);
	        				// Cleared only when the remote task already matches the local title,
	        				// due time and completion state.
	        				boolean isNeedToUpdateStuff = true;

	        				// Matching is by id only. A note whose stored id no longer exists
	        				// remotely is inserted again under a new id.
	        				if( task.getId() != null && localNote.getGoogleTaskId() != null && localNote.getGoogleTaskId().equals(task.getId()))
	        				{
	        					// Check if there are updates for the cloud task based on the local
	        					isNoteUpdatedOnRemote = true;

	        					// No update is needed if the remote task already matches the local note
	        					if( (task.getDue()!= null && task.getTitle().equals(localNote.getItemText()) && task.getDue().getValue() == localNote.getAlarmTimeInMillis()) 
	        							|| 
	        							( task.getDue() == null && task.getTitle().equals(localNote.getItemText())
	        							&&
	        							(( task.getStatus().equals("completed") && localNote.isCompleted() )|| (task.getStatus().equals("needsAction") && !localNote.isCompleted())) && localNote.getHourMin() == null && localNote.getAlarmTimeInMillis() <=0))
	        						isNeedToUpdateStuff = false;

	        					if(localNote.isCompleted())
	        					{
	        						task.setStatus("completed");
	        						// The completion timestamp is cleared in both states.
	        						task.setCompleted(null);
	        					} else 
	        					{
	        						task.setStatus("needsAction");
	        						task.setCompleted(null);
	        					}
	        					// Setting a note title 
	        					task.setTitle(localNote.getItemText());


	        					// Tasks system does not want old date to be set up
	        					if(localNote.getAlarmTimeInMillis()> 0 && localNote.getAlarmTimeInMillis() > System.currentTimeMillis())
	        					{
	        						task.setDue(new DateTime(localNote.getAlarmTimeInMillis()));
	        					} else if (localNote.getHourMin()!= null && localNote.getHourMin().length()>2)
	        					{
	        						// A repeating reminder (hourMin longer than two characters) is
	        						// sent as now plus the delay returned by
	        						// getRepeatingAlarmTime.
	        						task.setDue(new DateTime(System.currentTimeMillis() + NoteReminderService.getRepeatingAlarmTime(localNote)));
	        					}
	        					else 
	        						task.setDue(null);

	        					// When no update is needed, the changes made to the task object
	        					// above are not sent.
	        					if (isNeedToUpdateStuff)
	        					{
	        						// Updating
	        						service.tasks().update(folderId, task.getId(), task).execute();
	        					}
	        					// Stops at the first id match within this list.
	        					break;
	        				} 
	        			}

	        			// If item is not updated and if belongs to the same folder: Creating a new task on the remote
	        			if(isNoteUpdatedOnRemote == false && localNote.getFolderName().equals(folderName))
	        			{
	        				// Create and insert the task in and push it to the remotes
	        				Task insertTask = new Task().setTitle(localNote.getItemText());

	        				insertTask.setTitle(localNote.getItemText());

	        				if(localNote.isCompleted())
	        					insertTask.setStatus("completed");
	        				else 
	        					insertTask.setStatus("needsAction");

	        				// Unlike the update path, any positive alarm time is sent here, past
	        				// ones included.
	        				if(localNote.getAlarmTimeInMillis()> 0)
	        				{
	        					insertTask.setDue(new DateTime(localNote.getAlarmTimeInMillis()));
	        				} else if (localNote.getHourMin()!= null && localNote.getHourMin().length()>2)
	        				{
	        					insertTask.setDue(new DateTime(System.currentTimeMillis() + NoteReminderService.getRepeatingAlarmTime(localNote)));
	        				}

	        				Task newGoogleTask = service.tasks().insert(folderId, insertTask).execute();
	        				// The returned task carries the server id. It is kept on the in-memory
	        				// note and written to the stored copy below.
	        				localNote.setGoogleTaskId(newGoogleTask.getId());

	        				// grabbing a content of a local folder
	        				ArrayList<NoteEntry> listFromPrefs = NoteEntry.getSavedNoteEntries(localNote.getFolderName());
	        				// The stored folder holds separate objects, so the matching entry is
	        				// found by creation time.
	        				for (NoteEntry noteEntry : listFromPrefs) {
	        					// if id's are the same
	        					if(noteEntry.getCreationTimeMillis() == localNote.getCreationTimeMillis())
	        						noteEntry.setGoogleTaskId(localNote.getGoogleTaskId());
	        				}

	        				NoteEntry.saveFolder(listFromPrefs, localNote.getFolderName());
	        			}

	        			// removing remote tasks whose local notes were deleted
	        			ArrayList<NoteEntry> deletedLocalNotes = NoteEntry.getDeletedNoteEntries();
	        			// Runs once per local note for the same list, hence the
	        			// alreadyDeletedListRaw check.
	        			for (Task taskFromGoogle: tasksList)
	        			{
	        				// Scrolling through all deleted local entries with GoogleIds
	        				loopThroughLocalDeletedNotes:
	        				for (NoteEntry localNoteDel: deletedLocalNotes )
	        				{
	        					// If the deleted local item's Id equals the remote task's Id and it was not deleted yet
	        					if(localNoteDel.getGoogleTaskId() != null &&  localNoteDel.getGoogleTaskId().equals(taskFromGoogle.getId()) && !(alreadyDeletedListRaw.contains( localNoteDel.getGoogleTaskId()+taskFromGoogle.getId())) )
	        					{
	        						// The fetched tasksList is not refreshed after a delete.
	        						service.tasks().delete(folderId, taskFromGoogle.getId()).execute();
	        						alreadyDeletedListRaw.add(localNoteDel.getGoogleTaskId()+taskFromGoogle.getId());
	        						break loopThroughLocalDeletedNotes;
	        					}
	        				}
	        			}
	        		} else if(localNote.getFolderName().equals(folderName))
	        		{
	        			// For the case if it is a folder that was added by the user from an app
	        			// Create and insert the task in and push it to the remotes
	        			Task insertTask = new Task().setTitle(localNote.getItemText());

	        			insertTask.setTitle(localNote.getItemText());

	        			if(localNote.isCompleted())
	        				insertTask.setStatus("completed");
	        			else 
	        				insertTask.setStatus("needsAction");

	        			if(localNote.getAlarmTimeInMillis()> 0)
	        			{
	        				insertTask.setDue(new DateTime(localNote.getAlarmTimeInMillis()));
	        			} else if (localNote.getHourMin()!= null && localNote.getHourMin().length()>2)
	        			{
	        				insertTask.setDue(new DateTime(System.currentTimeMillis() + NoteReminderService.getRepeatingAlarmTime(localNote)));
	        			}

	        			Task newGoogleTask = service.tasks().insert(folderId, insertTask).execute();
	        			localNote.setGoogleTaskId(newGoogleTask.getId());

	        			// grabbing a content of a local folder
	        			ArrayList<NoteEntry> listFromPrefs = NoteEntry.getSavedNoteEntries(localNote.getFolderName());
	        			for (NoteEntry noteEntry : listFromPrefs) {
	        				// if id's are the same
	        				if(noteEntry.getCreationTimeMillis() == localNote.getCreationTimeMillis())
	        					noteEntry.setGoogleTaskId(localNote.getGoogleTaskId());
	        			}

	        			NoteEntry.saveFolder(listFromPrefs, localNote.getFolderName());
	        		}
	        	}

	        	loopProgress = loopProgress + 1; 
	        	// The share of lists done, as the restore task shows it: 100 after the last list.
	        	this.publishProgress(loopProgress * 100 / taskLists.getItems().size());
	        }
	    } catch (UserRecoverableAuthIOException e) {
	        hasSignInDelay = true;
	        // Sign-in is started with request code 1. Changes sent before the exception stay
	        // applied.
	        act.startActivityForResult(e.getIntent(), GoogleTasksSyncActivity.REQUEST_AUTHORIZATION);
	    } catch (IOException e) {
	    	 error = true;
	    	e.printStackTrace();
	    	
 	    }
		return null;
	}
	
	/**
	 * All task lists; the server sends them one page at a time.
	 */
	static TaskLists listAllTaskLists(Tasks service) throws IOException {
		TaskLists taskLists = service.tasklists().list().execute();
		while (taskLists.getNextPageToken() != null) {
			TaskLists page = service.tasklists().list().setPageToken(taskLists.getNextPageToken()).execute();
			taskLists.getItems().addAll(page.getItems());
			taskLists.setNextPageToken(page.getNextPageToken());
		}
		return taskLists;
	}

	/**
	 * All tasks of a list with the given fields, page after page; null when the list has none.
	 */
	static List<Task> listAllTasks(Tasks service, String folderId, String fields) throws IOException {
		List<Task> allTasks = null;
		String pageToken = null;
		do {
			com.google.api.services.tasks.model.Tasks page = service.tasks().list(folderId).setFields(fields + ",nextPageToken").setPageToken(pageToken).execute();
			if (page.getItems() != null) {
				if (allTasks == null)
					allTasks = new ArrayList<Task>();
				allTasks.addAll(page.getItems());
			}
			pageToken = page.getNextPageToken();
		} while (pageToken != null);
		return allTasks;
	}

    @Override
    protected void onProgressUpdate(Integer... progress) {
    	
    	mProgressOutput.setText(act.getResources().getString(R.string.SYNC_IN_PROGRESS) + " " + progress[0] + "%");
    	super.onProgressUpdate(progress);
    }
	
    @Override
    protected void onPostExecute(Task result) {
        // result is always null here.
        Log.i("result", "Done: " + result);
        
        mProgressBar.setVisibility(View.GONE);
        // The sign-in wait is checked before the error, and an error shows no connectivity when
        // the device is offline.
        if(error != true && !hasSignInDelay){
        	mProgressOutput.setText(act.getResources().getString(R.string.DONE));
        } else if(hasSignInDelay)
        {
        	mProgressOutput.setText(act.getResources().getString(R.string.WAIT_USER_AUTH));
        } else
        {	if(NetworkUtils.isOnline(act))
        	{
        		mProgressOutput.setText(act.getResources().getString(R.string.ERROR));
        	} else
        	{
        		mProgressOutput.setText(act.getResources().getString(R.string.NO_CONNECTIVITY));
        	}
        }
        // Both static flags are reset on every outcome.
        RollNoteActivity.isSyncWithGoogleFinished = true;
        RollNoteActivity.isSyncingWithGoogleTasks = false;
        
    }
}
