package com.gallelor.qwicknote;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallelor.qwicknote.asynctasks.GoogleTasksRestoreAsyncTask;
import com.gallelor.qwicknote.asynctasks.GoogleTasksSyncAsyncTask;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GoogleTasksSyncActivity extends Activity {

  static final String TAG = "TasksSample";
  private static final String PREF_ACCOUNT_NAME = "accountName";
  
  /** Google Tasks view */
  private TextView mTestOutput;
  /** Progress spinner */
  private ProgressBar mProgressBar;
  /** Link to Google Tasks account button */
  private Button mLinkButton;
  /** Backup notes to Google Tasks button */
  private Button mBackupButton;
  /** Restore notes from Google Tasks button */
  private Button mRestoreButton;
  
  
  /** Value of HTTP Client Library logging */
  private static final Level LOGGING_LEVEL = Level.OFF;

  /** Googles {@link HttpTransport}. */
  final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();

  /** Googles {@link JsonFactory}. */
  final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
  
  /** Authorization object of Google Tasks */
  GoogleAccountCredential credential;

  /** Google Tasks service. */
  public com.google.api.services.tasks.Tasks service;

  
  /**
   * These request codes must stay distinct, because onActivityResult tells results apart only by
   * these values.
   */
  static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
  public static final int REQUEST_AUTHORIZATION = 1;
  static final int REQUEST_ACCOUNT_PICKER = 2;

  /** Contains number of performed asynchronous tasks */
  public int numAsyncTasks;
  
  /**
   * Counts automatic account-picker prompts. Each counted path increments before testing, so only
   * the first two counted prompts open the picker. It is reset only in onCreate, and the link
   * button bypasses it.
   */
  private int loginRequestLimit = 0;

  
  
   @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Silences the java.util.logging output of the Google API client library.
    Logger.getLogger("com.google.api.client")
        .setLevel(LOGGING_LEVEL);
    setContentView(R.layout.googletaskssynclayout);
    
    loginRequestLimit = 0;
    
    setUpViews();
    
    // Google Accounts
    credential = GoogleAccountCredential.usingOAuth2(
        this, Collections.singleton(TasksScopes.TASKS));

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    // These are activity-private preferences, so the name is found only if it was saved through
    // getPreferences of this same activity. A null name leaves no account selected and brings up
    // the picker on resume.
    credential.setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
    // Tasks client
    service = new com.google.api.services.tasks.Tasks.Builder(
        httpTransport, jsonFactory, credential)
        .setRootUrl(System.getProperty("tasks.root.url", Tasks.DEFAULT_ROOT_URL))
        .setApplicationName(getString(R.string.app_name))
        .build();
  }

   
   @SuppressWarnings("deprecation")
  private void setUpViews() {
     mTestOutput = (TextView) findViewById(R.id.google_test_output);
     mProgressBar = (ProgressBar) findViewById(R.id.google_sync_progress);
     
     mLinkButton = (Button) findViewById(R.id.google_link_button);
     mLinkButton.setOnClickListener(new View.OnClickListener() {
       public void onClick(View v) {
         chooseAccount();
       }
     });
     
     mBackupButton = (Button) findViewById(R.id.google_backup_button);
     mBackupButton.setOnClickListener(new View.OnClickListener() {
       public void onClick(View v) {
    	// The flag is set before the task starts so the back key is blocked for the whole backup.
    	RollNoteActivity.isSyncingWithGoogleTasks = true;
    	new GoogleTasksSyncAsyncTask(service, GoogleTasksSyncActivity.this, mProgressBar, mTestOutput)
       	.execute();
       }
     });
     
     mRestoreButton = (Button) findViewById(R.id.google_restore_button);
     mRestoreButton.setOnClickListener(new View.OnClickListener() {
       public void onClick(View v) {
    	// Same flag as backup, so the back key is also blocked while a restore runs.
    	RollNoteActivity.isSyncingWithGoogleTasks = true;
    	new GoogleTasksRestoreAsyncTask(service, GoogleTasksSyncActivity.this, mProgressBar, mTestOutput)
       	.execute();
       }
     });
   }

   
  public void refreshView() {
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, including the return from the account picker. If the user cancelled,
    // no account is set and haveGooglePlayServices prompts again, which loginRequestLimit caps.
    if (checkGooglePlayServicesAvailable()) {
      haveGooglePlayServices();
    }
  }

  @Override
  protected void onActivityResult(
      final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_GOOGLE_PLAY_SERVICES:
        if (resultCode == Activity.RESULT_OK) {
          haveGooglePlayServices();
        } else {
          // A refusal checks again, which can show the error dialog again.
          checkGooglePlayServicesAvailable();
        }
        break;
      case REQUEST_AUTHORIZATION:
        // A refused authorization counts toward the same limit as the other automatic prompts
        // before the picker reopens.
        if (resultCode != Activity.RESULT_OK) {
        	loginRequestLimit++;
        	if (loginRequestLimit < 3)
        		chooseAccount();
        }
        break;
      case REQUEST_ACCOUNT_PICKER:
        if (resultCode == Activity.RESULT_OK && data != null
            && data.getExtras() != null) {
          String accountName =
              data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
          if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREF_ACCOUNT_NAME, accountName);
            // commit writes synchronously, so the name is stored before this handler returns.
            editor.commit();
          }
        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Function called when one of the menu buttons is pressed.
   *
   * @see android.app.Activity
   *          #onOptionsItemSelected(android.view.MenuItem)
   */	
  @Override
  public boolean onOptionsItemSelected(final MenuItem option) {
	boolean retValue = true;
    
	  
    switch (option.getItemId()) {
	    case R.id.menu_accounts:
	    	// The menu item shares the prompt counter, so it opens the picker only while fewer
	    	// than three counted prompts have occurred.
	    	loginRequestLimit++;
	    	if (loginRequestLimit < 3)
	    		chooseAccount();
	        break;
        default:
        	retValue = super.onOptionsItemSelected(option);
    }
    return retValue;
  }
  
  /** Start a new activity for the user to pick their Google account. */
  private void chooseAccount() {
	  startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
  }

  /**
   * Show a dialog informing the user that Google Play Services is out of date
   * or otherwise unavailable.
   *
   * @param connectionStatusCode as returned by
   *        {@code GooglePlayServicesUtil.isGooglePlayServicesAvailable}
   */
  public void showGooglePlayServicesAvailabilityErrorDialog(
      final int connectionStatusCode) {

      // Posted to the UI thread so this method can also be called from a background thread.
      runOnUiThread(new Runnable() {
        public void run() {
          Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
              connectionStatusCode, GoogleTasksSyncActivity.this, REQUEST_GOOGLE_PLAY_SERVICES);
          dialog.show();
        }
      });
  }

  /**
   * Check that Google Play services APK is installed and up to date. Will
   * launch an error dialog for the user to update Google Play Services if
   * possible.
   *
   * @return true if Google Play Services is available and up to date on this
   *         device; false otherwise
   */
  private boolean checkGooglePlayServicesAvailable() {
    final int connectionStatusCode =
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Only a user-recoverable status returns false. Success and any non-recoverable status both
    // return true and let account selection proceed.
    if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
      showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
      return false;
    }
    return true;
  }

  private void haveGooglePlayServices() {
    // check if there is already an account selected
    if (credential.getSelectedAccountName() == null) {
    	loginRequestLimit++;
    	if (loginRequestLimit < 3)
    		chooseAccount();
    }
  }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	
	boolean returnValue = true;

	switch (keyCode) {
		// The menu key is consumed and does nothing.
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// super is not called here, so the back press is swallowed and the activity stays open
			// while a sync runs.
			if (RollNoteActivity.isSyncingWithGoogleTasks == true) {
				Toast.makeText(this, getResources().getString(R.string.WAIT_FOR_SYNC), Toast.LENGTH_LONG).show();
				returnValue = false;
				break;
			} else
				returnValue = super.onKeyDown(keyCode, event);
			break;
		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
	}
	return returnValue;
	}
}
