/*
 * Lets the user link a Dropbox account, back up every saved note to one file, notes.txt, in the
 * Dropbox root, and restore notes from that file. The activity's buttons call the static
 * backupToDropBox and restoreFromDropBox, which other code can also call with any Context. These
 * methods share the static account manager and output view with the activity. Restore merges the
 * parsed entries into their local folders, matching them by creation time, and records in the
 * static listHasChanged whether any entry was new. autoBackupToDropbox allows one backup per
 * twelve hours and retries a failed backup once after a short delay.
 */
package com.gallelor.qwicknote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.NetworkUtils;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropBoxSyncActivity extends Activity {

	private static final String appKey = "YOUR_DROPBOX_APP_KEY";
	private static final String appSecret = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Static so the static backup and restore methods use the same manager; backupToDropBox
	 * creates it itself when the activity has not.
	 */
	private static DbxAccountManager mDbxAcctMgr;
	private Button mLinkButton;
	private Button mBackupButton;
	private Button mRestoreButton;
	private CheckBox mAutoSyncCheckBox;
	/**
	 * Static so the static methods can write status to the screen; it is only set once this
	 * activity's onCreate has run, which is why backup checks it for null.
	 */
	private static TextView mTestOutput;
	private static final int REQUEST_LINK_TO_DBX = 0;
	/**
	 * Set by restoreFromDropBox so that its retry runs only once.
	 */
	static boolean alreadyTriedToRestore = false;
	/**
	 * Set true by restoreFromDropBox when at least one entry was new; the restore button reads it
	 * to decide whether to finish.
	 */
	static boolean listHasChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropboxsynclayout);

		mTestOutput = (TextView) findViewById(R.id.test_output);
		mLinkButton = (Button) findViewById(R.id.link_button);
		mLinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickLinkToDropbox();
			}
		});

		mBackupButton = (Button) findViewById(R.id.backup_button);
		mBackupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkUtils.isOnline(DropBoxSyncActivity.this)) {
					backupToDropBox(DropBoxSyncActivity.this);
				} else {
					mTestOutput.setText(getResources().getString(R.string.ERROR_NO_INTERNET));
				}
			}
		});
		mRestoreButton = (Button) findViewById(R.id.restore_button);
		mRestoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkUtils.isOnline(DropBoxSyncActivity.this)) {
					ArrayList<NoteEntry> restoredList = restoreFromDropBox(DropBoxSyncActivity.this);
					// Leaving the screen needs both a non-empty restored list and a change; if
					// every entry already exists locally, the user stays here and sees the
					// not-ready message.
					if (restoredList.size() > 0 && listHasChanged) {
						PreferenceUtils.saveRestoredFromDropboxPreference(DropBoxSyncActivity.this, true);
						RollNoteActivity.isSyncWithDropboxFinished = true;
						finish();
					} else {
						mTestOutput.setText(getResources().getString(R.string.DROPBOX_BACKUP_NOT_READY));
					}
				} else {
					mTestOutput.setText(getResources().getString(R.string.ERROR_NO_INTERNET));
				}
			}
		});
		mAutoSyncCheckBox = (CheckBox) findViewById(R.id.sync_chk);
		// The checkbox takes the saved preference before its listener is attached, so this first
		// setChecked stores nothing.
		if (PreferenceUtils.getEnableDropboxAutoSyncPreference(DropBoxSyncActivity.this)) {
			mAutoSyncCheckBox.setChecked(true);
		} else {
			mAutoSyncCheckBox.setChecked(false);
		}
		mAutoSyncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					PreferenceUtils.saveEnableDropboxAutoSyncPreference(DropBoxSyncActivity.this, true);
				} else {
					PreferenceUtils.saveEnableDropboxAutoSyncPreference(DropBoxSyncActivity.this, false);
				}
			}
		});

		mDbxAcctMgr = DbxAccountManager.getInstance(getApplicationContext(), appKey, appSecret);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so the controls shown follow the current link state, for
		// example after returning from the link flow.
		if (mDbxAcctMgr.hasLinkedAccount()) {
			showLinkedView();
		} else {
			showUnlinkedView();
		}
	}

	private void showLinkedView() {
		mLinkButton.setVisibility(View.GONE);
		mBackupButton.setVisibility(View.VISIBLE);
		mRestoreButton.setVisibility(View.VISIBLE);
		mTestOutput.setVisibility(View.VISIBLE);
		mAutoSyncCheckBox.setVisibility(View.VISIBLE);

	}

	private void showUnlinkedView() {
		mLinkButton.setVisibility(View.VISIBLE);
		mBackupButton.setVisibility(View.GONE);
		mRestoreButton.setVisibility(View.GONE);
		mTestOutput.setVisibility(View.GONE);
		mAutoSyncCheckBox.setVisibility(View.GONE);
	}

	private void onClickLinkToDropbox() {
		// The outcome of the link flow arrives in onActivityResult under this request code.
		mDbxAcctMgr.startLink(DropBoxSyncActivity.this, REQUEST_LINK_TO_DBX);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LINK_TO_DBX) {
			if (resultCode == Activity.RESULT_OK) {
				showLinkedView();
			} else {
				// ... Link failed or was cancelled by the user.
				mTestOutput.setText(getResources().getString(R.string.DROPBOX_LINK_NOT_READY));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Writes the text export of all saved notes to notes.txt and creates the manager from the
	 * application context when needed; it touches mTestOutput only when that is non-null, so it
	 * can run without this screen.
	 */
	public static boolean backupToDropBox(Context ctx) {
		try {
			if (mDbxAcctMgr == null)
				mDbxAcctMgr = DbxAccountManager.getInstance(ctx.getApplicationContext(), appKey, appSecret);

			// The export is built before the linked-account check, so the notes are read even when
			// the method then returns false.
			final String TEST_DATA = OSUtils.getAllEntriesAsTxt(NoteEntry.getAllSavedNoteEntries(ctx), ctx);
			final DbxPath testPath = new DbxPath(DbxPath.ROOT, "notes.txt");

			DbxFileSystem dbxFs = null;
			if (mDbxAcctMgr.getLinkedAccount() != null) {
				dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			} else {
				return false;
			}
			List<DbxFileInfo> infos = dbxFs.listFolder(DbxPath.ROOT);

			// Each root entry adds a status line: one modified more than 180000 ms (3 minutes) ago
			// appends the not-made message, and a newer one clears the output and shows its path
			// and time. Example: a file changed 200 s ago gives not-made.
			for (DbxFileInfo info : infos) {
				if (info.modifiedTime.getTime() < System.currentTimeMillis() - 180000) {
					if (mTestOutput != null)
						mTestOutput.append(ctx.getResources().getString(R.string.DROPBOX_BACKUP_NOT_MADE));
				} else {
					if (mTestOutput != null) {
						mTestOutput.setText("");
						mTestOutput.append(ctx.getResources().getString(R.string.DROPBOX_BACKUP_SUCCESS));
						mTestOutput.append("    " + info.path + ", " + info.modifiedTime + "\n");
					}
				}
			}

			// A missing file is created; an existing one is opened through a second file-system
			// handle, and if it is gone by then the NotFound catch creates it, so either way the
			// full export is written.
			if (!dbxFs.exists(testPath)) {
				DbxFile testFile = dbxFs.create(testPath);
				try {
					testFile.writeString(TEST_DATA);
				} finally {
					testFile.close();
				}

				// Show the new file in the output
				if (mTestOutput != null)
					mTestOutput.append("\nCreated new file '" + testPath + "'.\n");
			} else {
				DbxFileSystem fs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
				DbxFile testFile = null;
				try {
					testFile = fs.open(testPath);
				} catch (DbxException.NotFound e) {
					testFile = fs.create(testPath);
				}

				try {
					testFile.writeString(TEST_DATA);
				} finally {
					testFile.close();
				}
			}
			// No linked account and an IOException both give false.
			return true;
		} catch (IOException e) {
			if (mTestOutput != null)
				mTestOutput.setText("Failed: " + e);
		}
		return false;
	}

	/**
	 * Expects mDbxAcctMgr to be set already, by onCreate or an earlier backupToDropBox, and writes
	 * to mTestOutput without a null check, so this activity must have been created first.
	 */
	public static ArrayList<NoteEntry> restoreFromDropBox(Context ctx) {
		ArrayList<NoteEntry> entryList = new ArrayList<NoteEntry>();
		try {

			final DbxPath testPath = new DbxPath(DbxPath.ROOT, "notes.txt");

			DbxFileSystem dbxFs = null;
			try {
				dbxFs = DbxFileSystem.forAccount(mDbxAcctMgr.getLinkedAccount());
			} catch (DbxException.Unauthorized e1) {
				e1.printStackTrace();
				return entryList;
			}

			if (dbxFs.isFile(testPath)) {

				DbxFile testFile = dbxFs.open(testPath);
				String resultData;
				try {
					resultData = testFile.readString();

					entryList = OSUtils.parseEntriesFromText(ctx, resultData);

					// Every parsed entry is merged.
					if (entryList != null && entryList.size() > 0) {
						for (NoteEntry newNoteEntry : entryList) {
							// newly restored entry
							String folderName = newNoteEntry.getFolderName();
							ArrayList<NoteEntry> currentEntryList = NoteEntry.getSavedNoteEntries(folderName);
							// An entry counts as new unless a saved entry in the same folder has
							// the same creation time in milliseconds; that time is the only key,
							// so changed text under an existing time is not restored.
							boolean somethingHasChanged = true;
							for (NoteEntry savedNoteEntry : currentEntryList) {
								if (savedNoteEntry.getCreationTimeMillis() == newNoteEntry.getCreationTimeMillis()) {
									somethingHasChanged = false;
								}
							}
							if (somethingHasChanged) {
								listHasChanged = true;
								currentEntryList.add(newNoteEntry);
							}
							// The folder is saved for every parsed entry, whether or not it
							// changed.
							NoteEntry.saveFolder(currentEntryList, folderName);

							String currentFolders = PreferenceUtils.getFoldersPreference(ctx);
							// A folder that is not yet listed in the folders preference, split by
							// the app's separator, is registered so its restored notes show up.
							if (!Arrays.asList(currentFolders.split(App.get().folderSeparator)).contains(folderName)) {
								NoteEntry.saveNewFolderToPrefs(folderName, ctx);
							}
						}
					}
				} finally {
					testFile.close();
				}
				if (listHasChanged)
					mTestOutput.append("\nRead file '" + testPath + "' and got data:\n    " + resultData);
				else
					mTestOutput.append(ctx.getResources().getString(R.string.DROPBOX_RESTORE_NOT_READY));
			} else if (dbxFs.isFolder(testPath)) {
				mTestOutput.append("'" + testPath.toString() + "' is a folder.\n");
			}
		} catch (IOException e) {
			mTestOutput.setText("Dropbox restore failed: " + e);
		}
		// When nothing was restored, one recursive retry runs, and callers get its list.
		if (entryList.size() < 1 && alreadyTriedToRestore != true) {
			alreadyTriedToRestore = true;
			entryList = restoreFromDropBox(ctx);
		}
		return entryList;
	}

	public static void autoBackupToDropbox(final Activity ctx) {
		// backup once every 12 hours
		if (System.currentTimeMillis() - PreferenceUtils.getLastSyncedPreference(ctx) > (12l * 60l * 60l * 1000l)) {
			if (backupToDropBox(ctx)) {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.DROPBOX_SYNC_AUTO_BACKUP_MADE), Toast.LENGTH_LONG).show();
				// The sync time is stored only after a successful backup, so after a failure the
				// next call tries again.
				PreferenceUtils.saveLastSyncedPreference(ctx, System.currentTimeMillis());
			} else {
				// new Handler() binds to the Looper of the calling thread, so this must run on a
				// thread that has one, such as the main thread.
				Handler handler = new Handler();

				Runnable runnable = new Runnable() {
					public void run() {
						if (backupToDropBox(ctx)) {
							Toast.makeText(ctx, ctx.getResources().getString(R.string.DROPBOX_SYNC_AUTO_BACKUP_MADE), Toast.LENGTH_LONG).show();
							PreferenceUtils.saveLastSyncedPreference(ctx, System.currentTimeMillis());
						}
					}
				};
				int sec = 1000;// millisecs
				// 1000 × 2 + 1000 / 2 = 2500 ms; the retry runs once and shows nothing if it also
				// fails.
				handler.postDelayed(runnable, sec * 2 + sec / 2);
			}
		}
	}
}
