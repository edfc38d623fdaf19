/*
 * Hosts the main note screen. It is a drawer layout whose left drawer holds quick actions, whose
 * right drawer lists folders, and whose content frame shows a NoteFragment, or a
 * RecycleBinFragment when launched with the recycle-bin extra. Notes created by the actions, the
 * share intents, the widgets and onActivityResult all pass through addNewEntryToNoteListView. That
 * method checks the saved-note limit, appends a NoteEntry to lastViewedFolderName and, after timed
 * Handler posts, focuses the new row's EditText. Lists are saved through NoteEntry in onPause and
 * on back, and public static flags checked in onResume make it rebuild the fragment. Most steps
 * cast noteEntryFragment to NoteFragment and run after fixed delays, so their order decides which
 * views they find.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import animation.Animator;
import animation.ObjectAnimator;

import com.gallelor.qwicknote.customviews.AddFolderDialog;
import com.gallelor.qwicknote.customviews.CustomisedShareDialog;
import com.gallelor.qwicknote.customviews.DateAndTimePicker;
import com.gallelor.qwicknote.customviews.EditTextFocusLayout;
import com.gallelor.qwicknote.customviews.RateAppDialog;
import com.gallelor.qwicknote.customviews.ShowLimitDialog;
import com.gallelor.qwicknote.fragments.NoteFragment;
import com.gallelor.qwicknote.fragments.RecycleBinFragment;
import com.gallelor.qwicknote.interfaces.CustomShareDialogListener;
import com.gallelor.qwicknote.interfaces.GoogleTasksSyncListener;
import com.gallelor.qwicknote.listadapters.FolderMenuListAdapter;
import com.gallelor.qwicknote.listadapters.MenuIconsListAdapter;
import com.gallelor.qwicknote.listadapters.RollNoteListAdapter;
import com.gallelor.qwicknote.model.AttachedFile;
import com.gallelor.qwicknote.model.Const;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.model.SideMenuFolder;
import com.gallelor.qwicknote.model.SideMenuItem;
import com.gallelor.qwicknote.utils.GUIUtils;
import com.gallelor.qwicknote.utils.ImageUtils;
import com.gallelor.qwicknote.utils.LayoutUtils;
import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.NetworkUtils;
import com.gallelor.qwicknote.utils.OSUtils;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements CustomShareDialogListener so that a pick in the custom share dialog comes back to
 * onListItemSelected. Implements GoogleTasksSyncListener so that a finished sync reloads the
 * folder on screen through onGoogleTasksSyncCompleted.
 */
public class RollNoteActivity extends FragmentActivity implements
					CustomShareDialogListener, GoogleTasksSyncListener {
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult branches on. REQUEST_CODE
	 * serves both the system camera and CameraActivity, so both results go through one branch.
	 */
	public static final int REQUEST_CODE = 122;
	public static final int RESULT_SPEECH = 123;
	public static final int RESULT_ATTACHMENT = 124;
	public static final int RESULT_RESTORE_FILE_PICKED = 125;
	
	/**
	 * While true, onPause, the back key and the non-recycle-bin branch of saveAllNoteEntries skip
	 * writing the on-screen list, so it does not overwrite a sync in progress. onCreate resets it
	 * to false.
	 */
	public static boolean isSyncingWithGoogleTasks = false;
	
	/**
	 * Change flags that onResume reads and resets. A restored item, a new background color or a
	 * new sort direction rebuilds the fragment, while text-size or important-color changes only
	 * re-read the text size and redraw the list.
	 */
	public static boolean itemHasBeenRestored = false;
	public static boolean backgColorHasBeenChanged = false;
	public static boolean importantColorHasBeenChanged = false;
	public static boolean textSizeHasBeenChanged = false;
	public static boolean itemsHaveBeenRestored = false;
	public static boolean sortDirectionHasBeenChanged = false;
	/**
	 * Handled together with the two sync-finished flags in onResume: if any of the three is set,
	 * the last viewed folder is reloaded from preferences, the folder drawer is rebuilt, and all
	 * three are cleared.
	 */
	public static boolean checkBoxesToggled = false;
	
	public static boolean isSyncWithGoogleFinished = false;
	public static boolean isSyncWithDropboxFinished = false;
	
	/**
	 * Rebuilt on every showShareDialog call. onListItemSelected later indexes into these lists to
	 * launch the target the user chose.
	 */
	private List<String> packages = new ArrayList<String>();
	private List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();
	/**
	 * Position of the entry being shared, stored by showShareDialog. The later dialog callback and
	 * the file and image share branches use it to fetch the same entry from the adapter's list.
	 */
	private int openedEntryIdx = 0;
	/**
	 * Read from the recycle-bin intent extra in onCreate. It picks the fragment type there and
	 * makes saveAllNoteEntries write the deleted-notes map instead of a folder.
	 */
	boolean isRecycleBin = false;
	/**
	 * Never assigned in this class, so it holds whatever other code puts here.
	 * addNewEntryToNoteListView hides it and clears the search before adding a note.
	 */
	public SearchView mSearchView = null;
	
	protected static String drawnImagePath;
	protected static boolean drawnImageWasSaved;
	/**
	 * Other important variables.
	 */
	public static boolean isKeyboardUP = false;
	private DrawerLayout mDrawerLayout;
	private ListView mLeftDrawerList;
	private ListView mRightDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Backing lists for the two drawer adapters created in onCreate. setLeftMenuItemsToDefault and
     * setRightMenuFolderItems refill them in place, so the adapters keep reading the same list
     * objects.
     */
    private ArrayList<SideMenuItem> leftMenuItemsList = new ArrayList<SideMenuItem>();
    private ArrayList<SideMenuFolder> rightMenuItemsList = new ArrayList<SideMenuFolder>();
    /**
     * Handed to the first fragment created in onCreate. refreshNoteFragment later builds adapters
     * from saved folder entries instead of this list.
     */
    private ArrayList<NoteEntry> entryList = new ArrayList<NoteEntry>();
	/**
	 * Current content fragment. Most methods cast it straight to NoteFragment, so on the
	 * recycle-bin screen only the paths that test its type first are usable.
	 */
	private Fragment noteEntryFragment = null;
	public NoteEntry recentlyDeletedEntry = null;
	/**
	 * Set true by the delayed start-up runnable in onCreate. Until then, the layout listener
	 * ignores the keyboard closing, so start-up layout passes do not strip focus from rows.
	 */
	private boolean init = false;
	/**
	 * Tutorial variables.
	 */
	private ImageView slideFromLeft;
	private ImageView slideFromRight;
	/**
	 * Guards so that each tutorial's drawer-open callback starts its exit animation at most once.
	 */
	boolean isInitTutorialLeft = false;
	boolean isInitTutorialRight = false;

	/**
	 * Bitmap of the last camera capture, loaded and possibly rotated in onActivityResult. That
	 * branch clears it afterwards.
	 */
	Bitmap bmpTakenPicture;
	/**
	 * EditText last focused for a new entry by findEditTextFromViewAndFocus. The layout listener
	 * asks it for focus again after layout passes, and onDestroy clears it.
	 */
	public static EditText edText = null;
	/**
	 * File Uri handed to the system camera as EXTRA_OUTPUT. onActivityResult reads the photo back
	 * from it, since the full-size picture is written there and not returned in the result intent.
	 */
	private Uri imageUri;
	private View activityRootView = null;
	/**
	 * Kept in a field so that onDestroy can remove exactly the listener instance that
	 * setListnerToRootView added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
	
	/**
	 * Static handle returned by get(). onCreate sets it and onDestroy sets it back to null.
	 */
	static RollNoteActivity instance = null;
    
	private boolean leftMenuOpenedManually = false;
	private boolean rightMenuOpenedManually = false;
	/**
	 * Folder whose notes are shown. New entries take this name, and saveAllNoteEntries and onPause
	 * save under it. onCreate replaces the initial literal with the localized home folder string,
	 * then with the saved preference or an intent extra.
	 */
	private String lastViewedFolderName = "Home";
	/**
	 * While true, a tap in the folder drawer moves the opened note into that folder instead of
	 * switching folders. selectFolderItem and the back key clear it.
	 */
	private boolean isInFolderPickMode = false;
	
	/**
	 * Interstitial ad object created in onCreate. onKeyDown sets its unit id and listener and
	 * loads it only on some back presses.
	 */
	InterstitialAd iAd = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, so these two
		// calls must stay in this order.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Before Honeycomb the window pans for the keyboard instead of resizing. The layout
		// listener also adjusts list margins only on those older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// This static flag outlives the activity, so it is reset here; a stale true value would
		// stop every save.
		isSyncingWithGoogleTasks = false;

		setTheme(R.style.DialogStyleLight_Custom);
		
		// Default folder until the preference or the folder extra below replaces it.
		lastViewedFolderName = getResources().getString(R.string.HOME_FOLDER);
		
		/**
		 * Keep a static reference to this activity.
		 */
		instance = this;

		// Start the reminder service if needed.
		NoteReminderService.startServiceIfNeeded(this);		
		/**
		 * Create sliding menu with ListView inside of it.
		 */
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setBackgroundColor(Color.parseColor("#00000000"));
		mDrawerLayout.setFocusableInTouchMode(true);
		
		iAd=new InterstitialAd(this);
		
		mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
		mRightDrawerList = (ListView) findViewById(R.id.right_drawer);
		/**
		 * Dimm the main activity when menu is opened.
		 */
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow1, GravityCompat.START | GravityCompat.END);
		mDrawerLayout.setScrimColor(Color.parseColor("#33333333"));
		// Create item list and add it to ListView.
		setLeftMenuItemsToDefault();
		// Folder names come from preferences. The adapters set up next wrap these same two lists.
		setRightMenuFolderItems();
		mLeftDrawerList.setAdapter(new MenuIconsListAdapter(this,leftMenuItemsList));
	    mLeftDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	    mRightDrawerList.setAdapter(new FolderMenuListAdapter(this, rightMenuItemsList, mRightDrawerList));
	    mRightDrawerList.setOnItemClickListener(new DrawerItemFolderClickListener());
	    // Initialize the listener so that it listens to Layout changes.	    
	    setListnerToRootView();
		
		// The upgrade image first backs up all saved notes to a text file through OSUtils, then
		// opens the store page. If no activity can handle the view intent, a second plain view
		// intent is tried, and a failure there is ignored.
		ImageView proImg = (ImageView) findViewById(R.id.proimg);
		proImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back up the notes before opening the store.
				OSUtils.backupTxtToSDCard(NoteEntry.getAllSavedNoteEntries(RollNoteActivity.this), RollNoteActivity.this);
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gallelor.qwicknotepro");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY |
				        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				        Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
				try {
				    startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
				    // When nothing opens the store page either, the tap does nothing.
				    try {
				        startActivity(new Intent(Intent.ACTION_VIEW, 
				        	Uri.parse("https://play.google.com/store/apps/details?id=com.gallelor.qwicknotepro")));
				    } catch (ActivityNotFoundException e2) {
				    }
				}
			}
		});
	    // Set the initial view to be note entry fragment.
	    Intent intent = getIntent();
	    // The recycle-bin extra uses a string resource as its key. When it is set, the
	    // deleted-notes fragment is shown and none of the start-up actions in the else branch run.
	    isRecycleBin = intent.getBooleanExtra(
	    		getResources().getString(R.string.SETTINGS_TITLE_RECYCLE_BIN), false);
	    if (isRecycleBin) {
			lastViewedFolderName = PreferenceUtils.getLastViewedFolderPreference(this);
	    	initDeletedNoteEntryFragment();
	    } else {
				lastViewedFolderName = PreferenceUtils.getLastViewedFolderPreference(this);
				// A folder-name extra longer than one character overrides the remembered folder
				// for this launch.
				String entryFolderName = intent.getStringExtra(
						getResources().getString(R.string.EXTRA_ENTRY_FOLDER_NAME));
				if (null != entryFolderName && entryFolderName.length() > 1)
					lastViewedFolderName = entryFolderName;	    	
	        initNoteEntryFragment();
	        // Start-up actions wait 500 ms so that the fragment transaction has committed and its
	        // list view exists before it is cast and used. Setting init here lets the keyboard
	        // listener start reacting to the keyboard closing.
	        new Handler().postDelayed(new Runnable() {
	            public void run() {
	        			init = true;
						((NoteFragment)noteEntryFragment).getEntryListView().requestFocus();
						((NoteFragment)noteEntryFragment).getEntryListView().invalidateViews();
						tutorial();	     
						Intent intent = getIntent();
						String action = intent.getAction();
						String type = intent.getType();
						if (Intent.ACTION_SEND.equals(action) && type != null) {
						    if ("text/plain".equals(type)) {
						        handleSendText(intent);
						    } else if (type.startsWith("image/")) {
						        handleSendImage(intent);
						    }
						}
						// Widget extras. A creation time scrolls to the note with that time, the
						// add flag opens an empty note after another 700 ms, and the camera flag
						// starts a capture in the same way as the left-drawer camera item.
						long entryCreationTime = intent.getLongExtra(
								RollNoteActivity.this.getResources().getString(R.string.EXTRA_ENTRY_CREATION_TIME), 0);
						boolean widgetAdd = intent.getBooleanExtra(
								RollNoteActivity.this.getResources().getString(R.string.EXTRA_ENTRY_ADD), false);
						boolean widgetCamera = intent.getBooleanExtra(
								RollNoteActivity.this.getResources().getString(R.string.EXTRA_ENTRY_CAMERA), false);
						if (widgetAdd) {
							// If from widget, then add a new entry.
				    		new Handler().postDelayed(new Runnable() {
				    		    public void run() {	
									((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
									((NoteFragment)noteEntryFragment).getEntryListView().invalidateViews();
				    				addNewEntryToNoteListView("", "", "", "", true, false);
				    		    }
				    		}, 700);
						} else if (widgetCamera) {
							// If from widget, then add open the camera, for picture to be taken.
				    		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);	
					        Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    		if(isSDPresent) { 
								// The photo file is named after the current time in milliseconds
								// plus .jpg, inside the qwickNoteImgs folder created on demand.
								File resultDir = new File(Environment.getExternalStorageDirectory() + "/qwickNoteImgs/");		
								if(!resultDir.exists()) resultDir.mkdirs();
								File imgFile = new File(resultDir, System.currentTimeMillis() + ".jpg");					
								intentCam.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));	
								RollNoteActivity.this.imageUri = Uri.fromFile(imgFile);
								RollNoteActivity.this.startActivityForResult(intentCam, REQUEST_CODE);				        
				    		} else {
				    			RollNoteActivity.this.startActivityForResult(new Intent(RollNoteActivity.this, CameraActivity.class), REQUEST_CODE);
				    		}					        		    		
						} else if (App.get().prefsOpenOnStartup) {
							// If this was used inside the app.
							new Handler().postDelayed(new Runnable() {
				    		    public void run() {	
									((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
									((NoteFragment)noteEntryFragment).getEntryListView().invalidateViews();
				    				addNewEntryToNoteListView("", "", "", "", true, false);
				    		    }
				    		}, 700);
						}
						// A creation time of 0 means the extra was absent. Otherwise every entry
						// whose creation time equals the extra triggers a smooth scroll to its
						// index.
						if (entryCreationTime > 0) {
			    			int idx = 0;
			    			for (NoteEntry ne : ((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList()) {
			    				if (ne.getCreationTimeMillis() == entryCreationTime) {
			    					((NoteFragment)noteEntryFragment).getEntryListView().smoothScrollToPosition(idx);
			    				}
			    				idx++;
			    			}
						}
	            }
	        }, 500);
	    }
    }
    
    /**
     * Detects the soft keyboard by comparing the root view's height with the visible window frame,
     * and treats a difference of 100 px or more as keyboard open. It acts on changes between
     * passes. For example, root 1920 and visible 1180 give 740; with a previous value under 100
     * that counts as the keyboard just opening.
     */
    private void initGlobalLayoutListener() {
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        	
        	// Height difference from the previous layout pass. It starts at 0, which reads as
        	// keyboard closed.
        	private int previousHeightChangeValue = 0;
        	public View activityRootView = RollNoteActivity.this.activityRootView;
        	// Time of the previous pass. A still-open pass arriving within 100 ms of it is not
        	// handled by the still-open branch and falls to the final else.
        	long prevTimeChecked = System.currentTimeMillis();
        	@SuppressLint("NewApi")
			@Override
        	public void onGlobalLayout() {
        		// Only the note list screen reacts. On the recycle bin neither the stored
        		// difference nor the time is updated.
        		if (RollNoteActivity.this.noteEntryFragment instanceof NoteFragment) {
	        		long nowTimeChecking = System.currentTimeMillis();
	        		 Rect r = new Rect();
                     //r will be populated with the coordinates of your view that area still visible.
                     activityRootView.getWindowVisibleDisplayFrame(r);
                    
                     int heightDiff = activityRootView.getRootView().getHeight() - r.height();
                     // Open-to-closed change, acted on only after start-up. The focused EditText
                     // loses its listener and focusability so it gives up focus, and the list
                     // again takes focus before its rows.
                     if ((previousHeightChangeValue >= 100) && (heightDiff < 100)) {			//keyboard is closed?
                    	 if (RollNoteActivity.this.init) {
	           				isKeyboardUP = false;         				   					
             				View currentFocus = RollNoteActivity.this.getCurrentFocus();
	        				if (null != currentFocus && currentFocus instanceof EditText) {
	        					currentFocus.setOnFocusChangeListener(null);
	        					currentFocus.setFocusable(false);
	           					currentFocus.setFocusableInTouchMode(false);
	        					currentFocus.clearFocus();
	        				}
        					// On Honeycomb and older, the list's bottom margin is reset to 0 once
        					// the keyboard is gone.
        					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { 
		        				LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) 
		        						((NoteFragment)noteEntryFragment).getEntryListView().getLayoutParams();
		        				listViewParams.bottomMargin = 0;	        				
		        				((NoteFragment)noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
        					}
	       					((NoteFragment)noteEntryFragment).getEntryListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    	 }
                     } else if ((previousHeightChangeValue < 100) && (heightDiff >= 100)) {	// keyboard is open?
                    	 // Closed-to-open change. On older versions, a margin other than 0 or 300
                    	 // is first applied as 300, and the margin then ends at 0 in either case.
                    	 isKeyboardUP = true;
                    	 if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { 
                    	 LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) 
                    			 ((NoteFragment)noteEntryFragment).getEntryListView().getLayoutParams();
                    	 if (listViewParams.bottomMargin != 300 && listViewParams.bottomMargin != 0) {
                    		 listViewParams.bottomMargin = 300;
                    		 ((NoteFragment)noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
                    	 }
                    	 listViewParams.bottomMargin = 0;
                    	 ((NoteFragment)noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
                     }  
                     } else if ((previousHeightChangeValue >= 100) && (heightDiff >= 100) && (heightDiff != 300) && ((nowTimeChecking - prevTimeChecked) > 100)) {				// keyboard is open and it wasn't closed at a previous cycle.
                 		// Keyboard still open across passes more than 100 ms apart, with a
                 		// difference other than exactly 300. If the list margin is neither 0 nor
                 		// 300, focus goes back to edText; on older versions the margin is then
                 		// reset to 0.
                 		if (isKeyboardUP) {
                 			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { 
		               	 LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) 
		            			 ((NoteFragment)noteEntryFragment).getEntryListView().getLayoutParams();         				
			               	 if (listViewParams.bottomMargin != 300 && listViewParams.bottomMargin != 0) {         				
				           			View currentFocus = RollNoteActivity.this.getCurrentFocus();
				           			listViewParams.bottomMargin = 300;
				           			((NoteFragment)noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);
				           			if (null != currentFocus)
			        					currentFocus.hasFocus();
				           			if (edText != null)
				           				edText.requestFocus();
			           		}
				           	listViewParams.bottomMargin = 0;			           			    					
				           	((NoteFragment)noteEntryFragment).getEntryListView().setLayoutParams(listViewParams);    
                 			} else {
                 				LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) 
		            			 ((NoteFragment)noteEntryFragment).getEntryListView().getLayoutParams();  
                 				if (listViewParams.bottomMargin != 300 && listViewParams.bottomMargin != 0) {
                 					if (edText != null)
				           				edText.requestFocus();
                 				}                 					
                 			}
                 		}
		           	} else {
		           		// Every other pass, such as two closed readings in a row, just gives focus
		           		// back to edText if it is set.
		           		if (edText != null)
	           				edText.requestFocus();
		           	}
	           		// Recorded on each NoteFragment pass, so the next pass compares against this
	           		// one.
	           		previousHeightChangeValue = heightDiff;
	           		prevTimeChecked = System.currentTimeMillis();
        		}
            }
        };
    }
	
	/**
	 * Attaches the keyboard listener to the drawer layout, the root of this activity's content, so
	 * it sees every resize of the window.
	 */
	private void setListnerToRootView() {
		activityRootView = findViewById(R.id.drawer_layout);
        initGlobalLayoutListener();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);		
	}
	
    /**
     * Fills the left drawer. The order here is the position numbering that selectItem switches on:
     * 0 add, 1 camera, 2 checklist, 3 speech, 4 search, 5 settings, 6 add again.
     */
    @SuppressWarnings("deprecation")
	private void setLeftMenuItemsToDefault() {
 
    	leftMenuItemsList.clear();
        
        SideMenuItem add = new SideMenuItem(R.drawable.add2); 
        leftMenuItemsList.add(add);
        SideMenuItem camera = new SideMenuItem(R.drawable.foto2); 
        leftMenuItemsList.add(camera);
        SideMenuItem checklist = new SideMenuItem(R.drawable.list2);
        leftMenuItemsList.add(checklist);
   	 	SideMenuItem speech = new SideMenuItem(R.drawable.mic2);
    	leftMenuItemsList.add(speech);
    	SideMenuItem search = new SideMenuItem(R.drawable.search3);
    	leftMenuItemsList.add(search);
        SideMenuItem settings = new SideMenuItem(R.drawable.settings3); 
        leftMenuItemsList.add(settings);
    	SideMenuItem addBottom = new SideMenuItem(R.drawable.add2);
    	leftMenuItemsList.add(addBottom);
    }
    
    /** Setter for folder items.**/
    private void setRightMenuFolderItems() {
    	
    	// The list is cleared, then the add-folder row goes in at position 0, which
    	// selectFolderItem treats as create folder. Saved folder names follow, split on App's
    	// folder separator, and a name the list already contains, as judged by SideMenuFolder's
    	// equals, is skipped.
    	rightMenuItemsList.clear();
    	String[] folderNames = PreferenceUtils.getFoldersPreference(this).split(App.get().folderSeparator);
    	SideMenuFolder folder = new SideMenuFolder(getResources().getString(R.string.ADD));
    	rightMenuItemsList.add(folder);
    	for (int i = 0; i < folderNames.length; i++) {
        	 SideMenuFolder folder1 = new SideMenuFolder(folderNames[i].replace(App.get().folderSeparator, ""));
        	 if (!rightMenuItemsList.contains(folder1)) {
        		 rightMenuItemsList.add(folder1);
        	 }
    	}
    }
    
    /**
     * Creates the fragment only when none exists, then swaps it into the content frame. commit()
     * runs the transaction later, which is why the start-up steps in onCreate are posted with a
     * delay.
     */
    private void initNoteEntryFragment() {
		if(noteEntryFragment == null) {
			noteEntryFragment = new NoteFragment();
			((NoteFragment)noteEntryFragment).setEntryList(entryList);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				  .replace(R.id.content_frame, noteEntryFragment)
				  .commit();
    }   
    
    /**
     * Same as initNoteEntryFragment but for the deleted-notes list. Because noteEntryFragment is
     * created only when null, whichever of the two runs first decides the fragment type.
     */
    private void initDeletedNoteEntryFragment() {
		if(noteEntryFragment == null) {
			noteEntryFragment = new RecycleBinFragment();
			((RecycleBinFragment)noteEntryFragment).setEntryList(entryList);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				  .replace(R.id.content_frame, noteEntryFragment)
				  .commit();
    }    
    
    /**
     * Called when the side menu item is selected. Open corresponding activity for selected item.
     * @param position - position of the item selected. Zero index.
     */
    private void selectItem(int position) {
    	
    	if (position == 0) {
    		// Start new entry view. 
    		addNewEntryToNoteListView("", "", "", "", true, false);
    	} else if (position == 1) {
	        /* CAMERA PART */
    		Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);	
	        // With mounted external storage, the system camera writes a full-size file whose Uri
	        // is kept in imageUri. Otherwise CameraActivity is started, and the no-storage branch
	        // of onActivityResult stores whatever bitmap bmpTakenPicture holds.
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		if(isSDPresent) { 
				File resultDir = new File(Environment.getExternalStorageDirectory() + "/qwickNoteImgs/");		
				if(!resultDir.exists()) resultDir.mkdirs();
				File imgFile = new File(resultDir, System.currentTimeMillis() + ".jpg");					
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));	
				imageUri = Uri.fromFile(imgFile);
				startActivityForResult(intent, REQUEST_CODE);				        
    		} else {
    			startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CODE);
    		}
    	} else if (position == 2) {
    		// Start new entry view, with check box next to it. 
    		addNewEntryToNoteListView(" \u25A0 ", "", "", "", true, true);	       	
    	} else if (position == 3) {
    		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    		
            // Specify the language model we use: speech has been converted to text
            // through matching a users speech to a predefined language format.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
             
            // Devices without a speech recognizer throw ActivityNotFoundException, which is
            // answered with a toast instead.
            try {
                startActivityForResult(intent, RESULT_SPEECH);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_TEXT_TO_SPEECH),
                        Toast.LENGTH_SHORT).show();
            }
    	} else if (position == 4) {
			// Open Text Search box at the top of the view.
    		FrameLayout frame = (FrameLayout) findViewById(android.R.id.content);
    		// The search view is removed and added again to the window's content frame so that it
    		// sits on top at the top edge. The list gets 50 dip of top padding so its first row is
    		// not hidden beneath it.
    		mSearchView.setGravity(Gravity.TOP);
    		frame.removeView(mSearchView);
    		FrameLayout.LayoutParams layoutParamsSearch = new FrameLayout.LayoutParams(
    				ViewGroup.LayoutParams.MATCH_PARENT,
    				ViewGroup.LayoutParams.WRAP_CONTENT);
    		layoutParamsSearch.gravity = Gravity.TOP;
    		mSearchView.setLayoutParams(layoutParamsSearch);
    		frame.addView(mSearchView);
    		mSearchView.setVisibility(View.VISIBLE);
			((NoteFragment)noteEntryFragment).getEntryListView().setPadding(
					0, OSUtils.getDip(this, 50.0F), 0, 0);
    		// After 500 ms the fragment's search field becomes the sticky view of
    		// EditTextFocusLayout and receives a synthetic down/up touch pair at (0,0), which
    		// focuses it as a tap would. Both events are recycled after dispatch.
    		new Handler().postDelayed(new Runnable() {
				public void run() {
					final EditTextFocusLayout edFocusLayout = 
		            		(EditTextFocusLayout)((NoteFragment)noteEntryFragment).getView().findViewById(R.id.editTextFocusLayout);
					final EditText searchEditText = 
							(EditText) ((NoteFragment)noteEntryFragment).getSearchEditText(); 
					edFocusLayout.sticky = searchEditText;
	            	searchEditText.requestFocus();
	            	searchEditText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							 edFocusLayout.sticky = searchEditText;
							 searchEditText.requestFocus();
						}
	            	});
			        MotionEvent touchEvent = MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
			        searchEditText.dispatchTouchEvent(touchEvent);

			        MotionEvent touchEventUp = MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
			        searchEditText.dispatchTouchEvent(touchEventUp);
			        touchEvent.recycle();
			        touchEventUp.recycle();
				}
			}, 500);
    	} else if (position == 5) {
    		Intent intent = new Intent(this, PreferencesActivity.class);
    		startActivity(intent);
    	} else if (position == 6) {
    		addNewEntryToNoteListView("", "", "", "", true, false);
    	}
		// Update selected item, then close the drawer.
	    mLeftDrawerList.setItemChecked(position, true);
	    // Every action ends by checking its row and closing the left drawer, including those that
	    // only started another activity.
	    mDrawerLayout.closeDrawer(mLeftDrawerList);
    }
    
    /**
     * Rebuilds the list for folderName. It makes a new adapter over that folder's saved entries
     * and a new NoteFragment that takes over the old fragment's list view, then commits a replace.
     * A NoteFragment must be showing, since the old list view is read through a cast. After the
     * commit the adapter is given the saved entries once more and told to redraw.
     */
    private void refreshNoteFragment(String folderName) {
		SwipeListView swListView = ((NoteFragment)noteEntryFragment).getEntryListView();
	    RollNoteListAdapter adapter = new RollNoteListAdapter(this, 
	    		NoteEntry.getSavedNoteEntries(folderName), 
				((NoteFragment)noteEntryFragment).getEntryListView());
		lastViewedFolderName = folderName;
		noteEntryFragment = new NoteFragment();
		((NoteFragment)noteEntryFragment).setNoteEntryAdapter(adapter);
		((NoteFragment)noteEntryFragment).setEntryListView(swListView);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				  .replace(R.id.content_frame, noteEntryFragment)
				  .commit();
		((NoteFragment)noteEntryFragment).getNoteEntryAdapter().setEntryList(
				NoteEntry.getSavedNoteEntries(folderName));
		((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
    }
    
    /**
     * Called when the folder menu item is selected. Do stuff with note entries.
     * @param position - position of the item selected. Zero index.
     */
    private void selectFolderItem(int position) {
    	
    	// Position 0 is the add-folder row placed first by setRightMenuFolderItems.
    	if (position == 0) {
    		AddFolderDialog.show(this, getResources().getString(R.string.ADD_NEW_FOLDER));
    	} else {
    		// CHANGE AND LOAD FOLDER. DISPLAY ENTRIES.
			final String folderName = rightMenuItemsList.get(position).getFolderText();
			// Normal mode. The on-screen list is saved under the old folder before switching, so
			// edits there are kept; refreshNoteFragment then sets lastViewedFolderName to the new
			// folder.
			if (!isInFolderPickMode) {
				// save the current entries in our old list
				NoteEntry.saveFolder((ArrayList<NoteEntry>)
						((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList(), 
						lastViewedFolderName);
				// now display the new entries in this list
				refreshNoteFragment(folderName);
			    mDrawerLayout.closeDrawer(Gravity.RIGHT);
			    mRightDrawerList.invalidateViews();
			    ((ArrayAdapter<SideMenuFolder>) mRightDrawerList.getAdapter()).notifyDataSetChanged();
			} else {
				// Move mode. The opened index must lie inside the list and the target folder must
				// differ from the note's own; for example, opened index 2 in a list of 5 with a
				// different target passes. A negative index just leaves move mode, and a
				// same-folder pick shows a toast and stays in move mode.
				if (((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().size() > 
							((NoteFragment)noteEntryFragment).getOpenedItemIdx() &&
							((NoteFragment)noteEntryFragment).getOpenedItemIdx() >= 0 &&
							!folderName.equals(
								((NoteFragment)noteEntryFragment).
								getNoteEntryAdapter().getEntryList().
								get(((NoteFragment)noteEntryFragment).
										getOpenedItemIdx()).getFolderName())) {
					((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().
								get(((NoteFragment)noteEntryFragment).getOpenedItemIdx()).
								setFolderName(folderName);	
					// The note is appended to the target folder's saved entries and saved there,
					// then removed from the on-screen list below. The current folder's shortened
					// list is written later by the normal save paths.
					final ArrayList<NoteEntry> newFolderEntries = NoteEntry.getSavedNoteEntries(folderName);
					newFolderEntries.add(((NoteFragment)noteEntryFragment).
									getNoteEntryAdapter().getEntryList().
									get(((NoteFragment)noteEntryFragment).getOpenedItemIdx()));
					NoteEntry.saveFolder(newFolderEntries, folderName);
					View parentView = LayoutUtils.getChildAtListViewRealPosition(
							((NoteFragment)noteEntryFragment).getOpenedItemIdx()+1, 
							((NoteFragment)noteEntryFragment).getEntryListView());
					if (null != parentView) {
						// Set text.
						EditText currEditText = (EditText) parentView.findViewById(R.id.edittext);
						final int idx = ((NoteFragment)noteEntryFragment).getOpenedItemIdx();
						final String text = currEditText.getText().toString();
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								EditText currEditText = (EditText) LayoutUtils.getChildAtListViewRealPosition(
										idx, 
										((NoteFragment)noteEntryFragment).getEntryListView()).
										findViewById(R.id.edittext);
								((NoteFragment)noteEntryFragment).getNoteEntryAdapter().
											getEntryList().get(idx).setItemText(text);	
								currEditText.setText(text);
								isInFolderPickMode = false;
								Toast.makeText(RollNoteActivity.this, 
										getResources().getString(R.string.MOVED_TO_FOLDER) + " " + folderName, Toast.LENGTH_LONG).show();	
							}
						}, 300);
					}
					// Delete from old folder.
					((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().
							remove(((NoteFragment)noteEntryFragment).getOpenedItemIdx());
					((NoteFragment)noteEntryFragment).getEntryListView().closeOpenedItems();
					getMainDrawerLayout().closeDrawer(Gravity.RIGHT);
					isInFolderPickMode = false;
				} else if (((NoteFragment)noteEntryFragment).getOpenedItemIdx() < 0) {
					isInFolderPickMode = false;
				} else {
					Toast.makeText(this, getResources().getString(R.string.CHOOSE_DIFFERENT_FOLFER), Toast.LENGTH_LONG).show();	

				}
			}
    	}
    }
	
	/**Created the new note entry view to create new note item.
	 * @param text - text that will be displayed in the list view.
	 * @param pathToImg - path to stored image on SDCARD.
	 * @param pathToAttachedFile - path to attachment.
	 * @param MIMEType - type of the attachment.
	 * @param focusOnEntryAfterAddition - whether the new entry gets the focus after it is added.
	 * @param isCheckList - indicates if checked list item should be created.
	 */
	private void addNewEntryToNoteListView(final String text, final String pathToImg,
											final String pathToAttachedFile, 
											final String MIMEType, 
											final boolean focusOnEntryAfterAddition,
											final boolean isCheckList) {
		// Free-version limit. Adding goes ahead while at most 50 notes are saved across all
		// folders: 50 saved still allows one more, and 51 shows the limit dialog. The count covers
		// saved entries, not ones that exist only on screen.
		if(NoteEntry.getAllSavedNoteEntries(this).size() <= 50) {
		// If search is showing, it is closed, its text cleared and the adapter's unfiltered orig
		// list restored. This method then calls itself after 350 ms, once the search view is gone,
		// and that retry always asks for focus.
		if (mSearchView != null && mSearchView.getVisibility() == View.VISIBLE) {
			((NoteFragment)noteEntryFragment).getEntryListView().setPadding(0,0,0,0);
			((NoteFragment)noteEntryFragment).getSearchEditText().setText("");
			mSearchView.setVisibility(View.GONE);
			((NoteFragment)noteEntryFragment).getNoteEntryAdapter().setEntryList(((NoteFragment)noteEntryFragment).getNoteEntryAdapter().orig);
			new Handler().postDelayed(new Runnable() {
    		    public void run() {	
    		    	addNewEntryToNoteListView(text, pathToImg, pathToAttachedFile, MIMEType, true, isCheckList);
    		    }
    		}, 350);
		} else {
			addNewEntryToListView(text, pathToImg, pathToAttachedFile, MIMEType, isCheckList);	
	    	// Delay before focusing, so the list can draw the new row. Image paths longer than 5
	    	// characters get 300 ms instead of 220 ms to allow for decoding.
	    	int waitTime = 220;
	    	if (pathToImg.length() > 5) // Delay for image decoding.
	    		waitTime = 300;
    		new Handler().postDelayed(new Runnable() {
    		    public void run() {	
					((NoteFragment)noteEntryFragment).getEntryListView().invalidateViews();
	    		    ((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
	    		    // Child index |first - last| is the last visible child; for example, positions
	    		    // 3 to 9 visible give child 6. That row is taken to be the entry just
	    		    // appended.
	    		    final View wantedView = ((NoteFragment)noteEntryFragment).getEntryListView().getChildAt(
	    		    		Math.abs(((NoteFragment)noteEntryFragment).getEntryListView().getFirstVisiblePosition() - 
	    		    				 ((NoteFragment)noteEntryFragment).getEntryListView().getLastVisiblePosition()));
					if (wantedView != null) {
				    	final EditText newEditText = (EditText) wantedView.findViewById(R.id.edittext);             			
		            	final EditTextFocusLayout edFocusLayout = 
		            			(EditTextFocusLayout)((NoteFragment)noteEntryFragment).getView().findViewById(R.id.editTextFocusLayout);
					    ((NoteFragment)noteEntryFragment).getEntryListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			            ((NoteFragment)noteEntryFragment).getEntryListView().setSelection(((NoteFragment)noteEntryFragment).getEntryList().size());
			            if(focusOnEntryAfterAddition)
			            	edFocusLayout.sticky = newEditText;
					    // A further 100 ms lets setSelection scroll the list before the
					    // touch-and-focus step runs.
					    new Handler().postDelayed(new Runnable() {
					        public void run() {	  	
			    				if (focusOnEntryAfterAddition) {
			    					final EditText yourEditText = (EditText) wantedView.findViewById(R.id.edittext);
					    			findEditTextFromViewAndFocus(yourEditText, isCheckList);
					    		}
					        }
					    }, 100);
					}
    		    }
    		}, waitTime);
		}
		} else {
			ShowLimitDialog.show(this, getResources().getString(R.string.SETTINGS_TITLE_PRO_VERSION));		
		}
	}
	
	/**
	 * Focuses an EditText that is assumed to belong to the last entry of the list. The adapter
	 * rebinds the last row, a synthetic down/up touch acts as a tap, and the adapter's shared
	 * focus listener is pointed at this EditText and the last entry. After 500 ms the shared text
	 * watcher is pointed the same way and attached, and the cursor moves to the end of the text.
	 */
	@SuppressLint("Recycle")
	private void findEditTextFromViewAndFocus(final EditText editText, boolean focusOnEnd) {
		
		if (null != editText) {
			((NoteFragment)noteEntryFragment).getNoteEntryAdapter().
					getView(((NoteFragment)noteEntryFragment).getEntryList().size()-1, 
					((NoteFragment)noteEntryFragment).getEntryListView().getChildAt(
					((NoteFragment)noteEntryFragment).getEntryList().size() -1),
					((NoteFragment)noteEntryFragment).getEntryListView());
			editText.dispatchTouchEvent(MotionEvent.obtain(
					SystemClock.uptimeMillis(), 
					SystemClock.uptimeMillis(), 
					MotionEvent.ACTION_DOWN, 
					0, 
					0, 
					0));
			editText.dispatchTouchEvent(MotionEvent.obtain(
					SystemClock.uptimeMillis(), 
					SystemClock.uptimeMillis(), 
					MotionEvent.ACTION_UP, 
					0, 
					0, 
					0));
			((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getFocusListener().
	    			setEditText(editText);
			((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getFocusListener().
					setEntry(((NoteFragment)noteEntryFragment).getEntryList().
							get(((NoteFragment)noteEntryFragment).getEntryList().size() -1));
			editText.setOnFocusChangeListener(((NoteFragment)noteEntryFragment).getNoteEntryAdapter().
					getFocusListener());			
			editText.requestFocus();
			// Stored so that the keyboard listener can give focus back to it on later layout
			// passes.
			edText = editText;
			
			((NoteFragment)noteEntryFragment).getEntryListView().setSelection(((NoteFragment)noteEntryFragment).getEntryList().size());
			new Handler().postDelayed(new Runnable() {
		        @Override
		        public void run() {	  	
		        	// Each link in the chain is checked because the fragment or adapter may have
		        	// been replaced during the delay.
		        	if (!(RollNoteActivity.this.noteEntryFragment == null) &&
		        		!(((NoteFragment)noteEntryFragment).getNoteEntryAdapter() == null) &&
		        		!(((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getTextWatcher() == null) &&
		        		!(((NoteFragment)noteEntryFragment).getEntryList() == null)) {
						((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getTextWatcher().setEditText(editText);
						((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getTextWatcher().
								setEntry(((NoteFragment)noteEntryFragment).getEntryList().
										get(((NoteFragment)noteEntryFragment).getEntryList().size() -1));
						editText.addTextChangedListener(((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getTextWatcher());
		        	}
					editText.setSelection(editText.getText().length());
				}
		    }, 500);
		}
	} 
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Camera result. With external storage, the picture is read from imageUri. Photos at 90,
		// 180 or 270 degrees are rotated and re-stored under the app files directory; other photos
		// are referenced in place. A cancelled camera adds nothing.
		if (REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
				Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);	
				if (isSDPresent) {
		            
					Uri selectedImage = imageUri;
					
					// A path of 5 characters or fewer is treated as having no capture target, and
					// nothing is added.
					if (imageUri!=null && imageUri.getPath()!=null && imageUri.getPath().length() > 5) {
						getContentResolver().notifyChange(selectedImage, null);
						ContentResolver cr = getContentResolver();
						try {
				            // A load failure leaves bmpTakenPicture null, so the orientation check
				            // is skipped and no entry is added.
				            bmpTakenPicture = MediaStore.Images.Media.getBitmap(cr, selectedImage);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
						}
	
			            if(bmpTakenPicture != null){			            		            
			            	int orientation = GUIUtils.getCameraPhotoOrientation(this, imageUri, imageUri.getPath());
			
			            	if(orientation == 90) {
			            		// Rotate the image and store it back to the SDCARD.
			            		storeRotatedImgToSDCard(imageUri.getPath(), 90);	    	
			            	} else if(orientation == 180) {
			            		storeRotatedImgToSDCard(imageUri.getPath(), 180);      
			            	} else if(orientation == 270) {
			            		storeRotatedImgToSDCard(imageUri.getPath(), 270); 
			            	} else {
			            		// If all is good, then just add an entry with the image's path.
			            		addNewEntryToNoteListView("", imageUri.getPath(), "", "", true, false);     	
			            	} 
			            }
					}
				} else {
					// No external storage: store the taken bitmap in the app's files directory.
					if (null != bmpTakenPicture) {
						// The file name is the current time in milliseconds. The entry path joins
						// App's filesPath with that name, matching where ImageUtils.storeImage is
						// given the file.
						long milliseconds = System.currentTimeMillis();
						String pathToImageFile = milliseconds + ".jpg";
						ImageUtils.storeImage(this, bmpTakenPicture, pathToImageFile);
						addNewEntryToNoteListView("", App.get().filesPath + "/" + pathToImageFile, "", "", true, false);
					}
				}
				// Cleared after each successful camera result, so a later no-storage result cannot
				// pick up this bitmap again.
				bmpTakenPicture = null;
		} else if (RESULT_SPEECH == requestCode) {
			if (resultCode == RESULT_OK && null != data) {                 
				// Only the first entry of the results, the recognizer's best match, becomes the
				// note text.
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				addNewEntryToNoteListView(text.get(0), "", "", "", true, false);     	
            }
		} else if (RESULT_ATTACHMENT == requestCode) {
			// Attachments go to the note currently opened in the list, and index -1 means none is
			// open, so the file is dropped. The MIME type is derived from the returned data
			// string.
			if (null != data) {
				String theMIMEType = OSUtils.getMimeType(data.getDataString());
				if (((NoteFragment)noteEntryFragment).getOpenedItemIdx() > -1)
					((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().
						get(((NoteFragment)noteEntryFragment).getOpenedItemIdx()).
							getAttachedFiles().add(new AttachedFile(data.getDataString(), theMIMEType));
			}
		} else if (RESULT_RESTORE_FILE_PICKED == requestCode && resultCode == RESULT_OK) {
			Toast.makeText(this, getResources().getString(R.string.RESTORING_FROM_FILE), Toast.LENGTH_LONG).show();
			// Get the Uri of the selected file 
			final Uri uri = data.getData();
			// A picker may give a content address; its file path is looked up.
			String filePath = "content".equals(uri.getScheme()) ? OSUtils.getRealPathFromURI(this, uri) : null;
			if (filePath == null)
				filePath = uri.getPath();
			// The restored entries replace the adapter's list. Each one is merged into its own
			// folder's saved list unless an entry with the same creation time is already there, so
			// creation time serves as the entry's identity.
			ArrayList<NoteEntry> entries = OSUtils.restoreTxtToSDCard(this, filePath);
			((NoteFragment)noteEntryFragment).getNoteEntryAdapter().setEntryList(entries);
			for (NoteEntry ne : entries) {
				final String entryFolderName = ne.getFolderName();
				ArrayList<NoteEntry> savedEntries = NoteEntry.getSavedNoteEntries(entryFolderName);
				boolean noMatches = true;
				for (NoteEntry ne2 : savedEntries) {
					if (ne2.getCreationTimeMillis() == ne.getCreationTimeMillis())
						noMatches = false;
				}
				if (noMatches)
					savedEntries.add(ne);
				NoteEntry.saveFolder(savedEntries, entryFolderName);
				// A folder that the preferences do not know is saved to them and, if missing,
				// appended to the right drawer, whose adapter is told to redraw.
				String restoredFolderNames = PreferenceUtils.getFoldersPreference(this);	
				if (!Arrays.asList(restoredFolderNames.split(App.get().folderSeparator)).contains(entryFolderName)) {
					NoteEntry.saveNewFolderToPrefs(entryFolderName, this);
					if (!rightMenuItemsList.contains(new SideMenuFolder(entryFolderName))) {
						rightMenuItemsList.add(new SideMenuFolder(entryFolderName));
						((ArrayAdapter<SideMenuFolder>) mRightDrawerList.getAdapter()).notifyDataSetChanged();
					}
				}
			}
			// After 300 ms the current folder is reloaded from the saves just made, replacing the
			// full restored list that was put on the adapter above.
			new Handler().postDelayed(new Runnable() {
	            public void run() {
	                refreshNoteFragment(lastViewedFolderName);		
	            }
	        }, 300);
		} 
	}
	
	/**
	 * The new entry gets the current time as its creation time, which the restore merge and the
	 * widget scroll use to match entries. Attachment paths of 5 characters or fewer add no
	 * AttachedFile.
	 */
	private void addNewEntryToListView(String text, String pathToImage, 
									   String attachedFile, String MIMEType, boolean isCheckList) {
		
		NoteEntry entry = new NoteEntry(text, pathToImage, System.currentTimeMillis());
		entry.setCheckList(isCheckList);
	    entry.setFolderName(lastViewedFolderName);
	    if (attachedFile.length() > 5)
	    	entry.getAttachedFiles().add(new AttachedFile(attachedFile, MIMEType));
		((NoteFragment)noteEntryFragment).getEntryList().add(entry);	
		((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
	} 
	
	
	/**
	 * On the note list, back first closes move mode or an open folder drawer, then an open left
	 * drawer. Only a back press with no drawer open saves the list, unless a sync is running, and
	 * goes on to the exit counter.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (noteEntryFragment instanceof NoteFragment) {
	    		//close navigation drawer if necessary
		    	if (isInFolderPickMode || mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
		    		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					mDrawerLayout.closeDrawer(GravityCompat.END);
					isInFolderPickMode = false;
		    		return true;
		    	} else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
		    		mDrawerLayout.closeDrawer(GravityCompat.START);
		    		return true;
		    	}  			    			 
		    	if (!isSyncingWithGoogleTasks)
		    		saveAllNoteEntries((ArrayList<NoteEntry>) ((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList()); // Save updated list from adapter.	    		    	    	
	    			View currentFocus = this.getCurrentFocus();
	    			if (currentFocus instanceof EditText && null != currentFocus) {
	    				currentFocus.clearFocus();
	    			}
	    	} else if (noteEntryFragment instanceof RecycleBinFragment) {
	    		// From the recycle bin, back starts this activity again with CLEAR_TOP and without
	    		// the recycle extra, which shows the note list, and then still runs the exit
	    		// counter below.
	    		Intent startActivityIntent = new Intent(this, RollNoteActivity.class);
	    		startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	    		                             Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(startActivityIntent);
	    	} else {
	    		saveAllNoteEntries((ArrayList<NoteEntry>) ((RecycleBinFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList()); // Save updated list from adapter.	    		    	    						
	    	}
	    	// Counts every back exit. It offers rating on every 10th count unless already rated,
	    	// and otherwise shows an interstitial on every 12th. For example, count 20 offers
	    	// rating and 24 loads an ad. With an ad, the activity finishes once the ad has loaded
	    	// or failed to load.
	    	int timesLaunched = PreferenceUtils.getTimesLaunchedPreference(this);
	    	timesLaunched++;
			PreferenceUtils.saveTimesLaunchedPreference(this, timesLaunched);
			// Offer to rate the app every 10th time, unless already rated.
			if (!PreferenceUtils.getAlreadyRatedPreference(this) && (timesLaunched%10) == 0) {
				RateAppDialog.show(this);
			} else if ((timesLaunched%12) == 0) {
				iAd.setAdUnitId(getString(R.string.ADMOB_ID));
				iAd.setAdListener(new AdListener() {

						  @Override
						  public void onAdLoaded() {
						    showInterstitial();
							finish();
						  }
						  @Override
						  public void onAdFailedToLoad(int errorCode) {
						    String message = String.format(
						        "Failed to load add : " + NetworkUtils.getErrorReason(errorCode));
						    Log.d("Ad", message);
						    finish();
						  }
					});
				loadInterstitial();
			} else {
				finish();
			}
	        return true;
	    } else if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	// Open and close menu on press.
	    	if(noteEntryFragment instanceof NoteFragment && !((NoteFragment)noteEntryFragment).getEntryListView().isHasAlreadyOpenedItem()) {
					// The hardware menu key opens the left drawer. If a list row is swiped open,
					// it is closed first and the list's opened-item flag cleared.
					mDrawerLayout.openDrawer(GravityCompat.START);
	    	} else if (noteEntryFragment instanceof NoteFragment) {
				((NoteFragment)noteEntryFragment).getEntryListView().closeOpenedItems();
				((NoteFragment)noteEntryFragment).getEntryListView().setHasAlreadyOpenedItem(false);
				mDrawerLayout.openDrawer(GravityCompat.START);							
	    	}
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds a default ad request. The outcome arrives through the listener set in onKeyDown,
	 * which shows the ad and finishes, or just finishes.
	 */
	public void loadInterstitial() {
		AdRequest adRequest=new AdRequest.Builder().build();
		iAd.loadAd(adRequest);
		
	}
	
	/**
	 * If loading has not completed, showing is skipped and a debug message is logged.
	 */
	public void showInterstitial() {
		if(iAd.isLoaded()) {
			iAd.show();
		}
		else {
			Log.d("Ad","Interstitial ad is not loaded yet");
		}
	}
	
	/**
	 * Returns true without adding any items, so the options menu has no entries.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;

	}
	
    /**
     * In the recycle bin the argument is ignored and the fragment's own list is written to the
     * deleted-notes map. Otherwise the given list is written under lastViewedFolderName, unless a
     * sync is running. The map is emptied first, so entries missing from the list drop out of it.
     * An entry is kept only if it has text, an attachment or an image path, and an exception from
     * one entry is logged and that entry skipped.
     */
    public void saveAllNoteEntries(ArrayList<NoteEntry> entries) {
    	if (isRecycleBin) {
	    	NoteEntry.cleanMapOfDeletedEntries();
			for(NoteEntry entry : ((RecycleBinFragment)noteEntryFragment).getEntryList()) {
				try {											
					if((entry.getItemText().length() > 0 && 
					  !entry.getItemText().equals("")) || (entry.getAttachedFiles() != null &&
					  entry.getAttachedFiles().size() > 0) || entry.getPathToImageFile().length() > 0) { // if (entry is empty (not text and not a picture) with no attached files then don't save it and continue.)
						NoteEntry.addToDeletedMapAndSave(entry);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				} 
			}	
			NoteEntry.saveDeletedMap(NoteEntry.loadDeletedMapIfNull());	
    	} else if(!isSyncingWithGoogleTasks) {
	    	NoteEntry.cleanMapOfEntries();
			for(NoteEntry entry : entries) {
				try {											
					if((entry.getItemText().length() > 0 && 
					  !entry.getItemText().equals("")) || (entry.getAttachedFiles() != null &&
					  entry.getAttachedFiles().size() > 0) || entry.getPathToImageFile().length() > 0) { // if (entry is empty (not text and not a picture) with no attached files then don't save it and continue.)
						NoteEntry.addToMapAndSave(entry);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				} 
			}	
			NoteEntry.saveMap(NoteEntry.loadMapIfNull(lastViewedFolderName), lastViewedFolderName);		
		}
    }
    
	/**
	 * The listener-removal method was renamed at Jelly Bean, hence the version split. The static
	 * instance and edText are cleared so they stop referring to this activity and its views.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
    	} else {
    		activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    	}
    	instance = null;
		edText = null;
		activityRootView.setBackgroundDrawable(null);
		activityRootView = null;
		System.gc();
	}

	/**
	 * Saves on each pause unless a sync is running. The folder name goes to preferences, and while
	 * the search field is visible the adapter's unfiltered orig list is saved so that filtered-out
	 * notes are kept. Widgets are refreshed in both cases.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		PreferenceUtils.setLastViewedFolderPreference(this, lastViewedFolderName);
		if (!isSyncingWithGoogleTasks) {
			NoteEntry.saveNewFolderToPrefs(lastViewedFolderName, this);
			if (noteEntryFragment instanceof NoteFragment) {
				if (((NoteFragment)noteEntryFragment).getSearchEditText().getVisibility() == View.VISIBLE) {
					saveAllNoteEntries((ArrayList<NoteEntry>) ((NoteFragment)noteEntryFragment).getNoteEntryAdapter().orig); // Save updated list from adapter.	    					
				} else {
					saveAllNoteEntries((ArrayList<NoteEntry>) ((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList()); // Save updated list from adapter.
				}
			} else {
				saveAllNoteEntries((ArrayList<NoteEntry>) ((RecycleBinFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList()); // Save updated list from adapter.
			}			
		}		
	    updateWidgets(this, null);	
		System.gc();
	}
	
	/**
	 * Only the note list screen reacts to the change flags. The sync branch reloads
	 * lastViewedFolderName from preferences before rebuilding. When the restored-from-storage
	 * preference is set, it is handled and cleared, and the other flags wait for the next resume.
	 */
	@Override
	protected void onResume() {
	
		super.onResume();	
		// Set the language upon resume.
		App.get().checkLanguage();	
		if (noteEntryFragment != null && noteEntryFragment instanceof NoteFragment) {
			if (PreferenceUtils.getEnableDropboxAutoSyncPreference(this)) {
				// Auto backup to Dropbox (if enabled).
				DropBoxSyncActivity.autoBackupToDropbox(this);
			}
			if (isSyncWithGoogleFinished || isSyncWithDropboxFinished || checkBoxesToggled) {
				lastViewedFolderName = PreferenceUtils.getLastViewedFolderPreference(this);
				refreshNoteFragment(lastViewedFolderName);	
		        setRightMenuFolderItems();
		        ((ArrayAdapter<SideMenuFolder>) mRightDrawerList.getAdapter()).notifyDataSetChanged();
				isSyncWithGoogleFinished = false;
				isSyncWithDropboxFinished = false;
				checkBoxesToggled = false;
			}
			if (PreferenceUtils.getRestoredFromDropboxPreference(this)) {
				refreshNoteFragment(lastViewedFolderName);	
		        setRightMenuFolderItems();
		        ((ArrayAdapter<SideMenuFolder>) mRightDrawerList.getAdapter()).notifyDataSetChanged();
				PreferenceUtils.saveRestoredFromDropboxPreference(this, false);
			} else {
				// Used to determine if list view ared should be updated or not.
				// Needed because if color, text size and other changes occur, then 
				// content frame gets reloaded.
				if (itemHasBeenRestored || sortDirectionHasBeenChanged || backgColorHasBeenChanged) {
					refreshNoteFragment(lastViewedFolderName);	
					itemHasBeenRestored = false;
					sortDirectionHasBeenChanged = false;
					backgColorHasBeenChanged = false;
					((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
				} else if (textSizeHasBeenChanged || importantColorHasBeenChanged) {
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// Text size is read from the seek bar preference, with 20 when unset.
					int size = prefs.getInt("SEEKBAR_VALUE", 20);
					App.get().prefsTextSize = size;
					((NoteFragment)noteEntryFragment).getNoteEntryAdapter().notifyDataSetChanged();
					textSizeHasBeenChanged = false;
					importantColorHasBeenChanged = false;
				} else if (itemsHaveBeenRestored) {
					itemsHaveBeenRestored = false;
					// Call this to get the file name
					showFileChooser();			
				}
	        }
	        ((NoteFragment)noteEntryFragment).getEntryListView().setCacheColorHint(Color.TRANSPARENT);		        
		}
		// Preferences are read again on each resume, so orientation lock changes take effect at
		// the next resume.
		App.get().readOutPreferences();
		if (App.get().prefsLockOrientation)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	 
    	App.get().resetWidthAndHeightValues(this);
	}

	/**
	 * Lets the user pick a plain-text backup file, whose result arrives as
	 * RESULT_RESTORE_FILE_PICKED. Without any app to handle the request, a toast is shown instead.
	 */
	private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("text/plain"); 
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getResources().getString(R.string.SELECT_RESTORE_FILE)), 
                    RESULT_RESTORE_FILE_PICKED);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", 
                    Toast.LENGTH_SHORT).show();
        }
    }

														
	/**
	 * Shows a date and time picker and sets a one-time or repeating alarm
	 * (daily, weekly or every 30 days) for the given note entry.
	 */
	public void setAlarmFromDateTime(final AlarmManagerBroadcastReceiver alarmReceiver, final NoteEntry noteEntry) {	    		
		final DateAndTimePicker custom = new DateAndTimePicker(this,
							new DateAndTimePicker.ICustomDateTimeListener() {

				@SuppressLint("NewApi")
				@Override
				public void onSet(Dialog dialog, Calendar calendarSelected,
						Date dateSelected, int year, String monthFullName,
						String monthShortName, int monthNumber, int date,
						String weekDayFullName, int weekDayShortName,
						int hour24, int hour12, int min, int sec,
						String AM_PM , int sel, boolean turnOffWeekends) {
					
					Calendar calendar = Calendar.getInstance();
					// Seconds come from the current time, so only date, hour and minute are taken
					// from the picker.
					calendar.set(year, monthNumber, date, hour24, min, calendar.get(Calendar.SECOND));
					long startTime = calendar.getTimeInMillis();
					long nowTime = System.currentTimeMillis();
					// Selection 0 is a one-time alarm and must lie in the future. Repeating modes
					// (1 daily, 2 weekly, 3 every 30 days) skip this check.
					if ((startTime - nowTime) <= 0 && sel == 0) {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.ERROR_TIME_SHOULD_BE_IN_FUTURE), 
								Toast.LENGTH_LONG).show();
					} else {
						if (sel > 0) { // Repeating timer.
							long timeDiffFromNow = 0;
							if (sel == 1) { // daily
								timeDiffFromNow = Const.MILLISECONDS_IN_A_DAY; // DAY-> 	24 * 60 * 60 * 1000
							} else if (sel == 2) { // weekly
								timeDiffFromNow = Const.MILLISECONDS_IN_A_WEEK; // WEEK -> 7d*24h*60m*60s*1000ms = 604800000 milli-seconds
								noteEntry.setWeekDay("" + weekDayShortName);
							} else if (sel == 3) {
								timeDiffFromNow = Const.MILLISECONDS_IN_A_MONTH; // 30d*24h*60m*60s*1000ms = 2592000000 milli-seconds
								noteEntry.setMonthDay(date + "");
							}
							
							noteEntry.setNoNotificationsOnWeekend(turnOffWeekends);
							// Repeat time is stored as hour;minute;second; for example, 09:05 with
							// current seconds 30 gives "9;5;30".
							noteEntry.setHourMin(hour24 + ";" + min + ";" + calendar.get(Calendar.SECOND));
							noteEntry.setRepeatMode(sel);
							// Set the repeating timer.
							alarmReceiver.setRepeatingTimer(RollNoteActivity.this, 
															timeDiffFromNow, 
															noteEntry, true);
						} else {	// Single time timer.
							// The one-time alarm stores its absolute time on the entry and passes
							// the remaining delay; a start 90000 ms ahead of now passes 90000.
							noteEntry.setAlarmTimeInMillis(startTime);
							alarmReceiver.setOnetimeTimer(RollNoteActivity.this, 
															startTime - nowTime, 
															noteEntry);	
						}
						((NoteFragment)noteEntryFragment).getEntryListView().closeOpenedItems();
					}
				}
				
				
				@Override
				public void onCancel() {
	
				}

			});
			// The picker opens in 24-hour format, preset to the current date and time.
			custom.set24HourFormat(true);
			custom.setDate(Calendar.getInstance());
			custom.showDialog();	    	
	}
	
	/**
	 * Collects every activity that accepts ACTION_SEND of text/plain, except those whose package
	 * starts with one excluded prefix. With more than one target, a text note gets the custom
	 * dialog, while a note flagged for file or image sharing goes straight to the matching share
	 * method and the flag is cleared. With exactly one target the text is sent to it directly, and
	 * with none nothing happens.
	 */
	public void showShareDialog(NoteEntry entry, int pos) {
		this.openedEntryIdx = pos;
		packages.clear();
		shareTargets.clear();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// Find a list of apps that can handle the intent
		List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfos.isEmpty()){
		    for (ResolveInfo resInfo : resInfos) {
		    	// Skip the Facebook app.
		        if (!resInfo.activityInfo.packageName.toLowerCase(Locale.getDefault()).startsWith("com.facebook.katana")) {
		        	String packageName = resInfo.activityInfo.packageName;
			        Intent intent = new Intent();
			        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
			        intent.setAction(Intent.ACTION_SEND);	  
			        intent.setType("text/plain");		        
			        
			        intent.putExtra(Intent.EXTRA_TEXT, entry.getItemText());
			        intent.putExtra(Intent.EXTRA_SUBJECT, "");
			        intent.setPackage(packageName);
			        // packages and shareTargets are parallel lists; onListItemSelected
			        // indexes both with the same number.
			        shareTargets.add(resInfo);
			        packages.add(packageName);
		        }
		    }
		}

		if (packages.size() > 1) {
			String[] appNames = new String[packages.size()];
			int idx = 0;
			for (String packageName : packages) {
				try {
				    ApplicationInfo ai;
					ai = getPackageManager().getApplicationInfo( packageName, 0);
	                 appNames[idx] = (String)getPackageManager().getApplicationLabel(ai);
	                 idx++;
				} catch (PackageManager.NameNotFoundException e) {
					Logger.dbg("Main", "App name not found");
				}
			}
	
			if (!(((NoteFragment)noteEntryFragment).isSharingImage) && !(((NoteFragment)noteEntryFragment).isSharingFile))
				CustomisedShareDialog.show(this, getResources().getString(R.string.SHARE_TITLE), appNames, (ArrayList<String>) packages);
			else {
				if (((NoteFragment)noteEntryFragment).isSharingFile) {
					invokeFilesApplication(((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().get(this.openedEntryIdx));
					getNoteFragment().isSharingFile = false;
				} else {
					invokeImageApplication(((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().get(this.openedEntryIdx));
					getNoteFragment().isSharingImage = false;
				}
			}
		} else if (packages.size() == 1) {
			invokeApplication(packages.get(0), shareTargets.get(0), entry);
		}
	}
	
	
    /**
     * Sends the note text to one explicit activity, with a subject taken from resources. It is
     * used both for a single target and for a pick from the dialog.
     */
    void invokeApplication(String packageName, ResolveInfo resInfo, NoteEntry entry) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
        intent.setAction(Intent.ACTION_SEND);	    
        intent.setType("text/plain");		
        intent.putExtra(Intent.EXTRA_TEXT, entry.getItemText());
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.SHARE_ENTRY_TITLE));
        intent.setPackage(packageName);
        startActivity(intent);
    }
    
    /**
     * Shares the Uris of all attachments at once through ACTION_SEND_MULTIPLE together with the
     * note text. The intent names no component, so the system resolves the receiving app.
     */
    void invokeFilesApplication(NoteEntry entry) {
    	
    	ArrayList<Parcelable> arrayUri = new ArrayList<Parcelable>();
	    for (AttachedFile af : entry.getAttachedFiles()) {
	    	Parcelable myUri = Uri.parse(af.getPathToContent());
	    	arrayUri.add(myUri);
	    }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_TEXT, entry.getItemText());
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.SHARE_ENTRY_TITLE));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
    	intent.setType("text/plain");
        startActivity(intent); 
    }
    
    /**
     * Decodes the note's image through ImageUtils with 512 by 512 bounds, inserts a new MediaStore
     * image row and writes the bitmap into it as JPEG at quality 100. That content Uri is then
     * offered through a chooser. If the insert is unsupported, a no-storage toast ends the share.
     */
    void invokeImageApplication(NoteEntry entry) {
    	
		Bitmap icon = ImageUtils.decodeSampledBitmapFromFile(entry.getPathToImageFile(), 512, 512);
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = null; 
        try {
            uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (UnsupportedOperationException ex) {
        	Toast.makeText(this, getResources().getString(R.string.ERROR_NO_SDCARD), Toast.LENGTH_LONG).show();
        	return;
        }

        OutputStream outstream = null;
        try {
           outstream = getContentResolver().openOutputStream(uri);
           icon.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
       } catch (Exception e) {
           System.err.println(e.toString());
           // Nothing is shared when the image could not be read or written.
           return;
       } finally {
           try {
               if (outstream != null)
                   outstream.close();
           } catch (Exception e) {
               System.err.println(e.toString());
           }
       }

        share.putExtra(Intent.EXTRA_TEXT, entry.getItemText());
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.SHARE_ENTRY_TITLE));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.SHARE_IMAGE)));
    }

	/**
	 * number is the row picked in the custom share dialog, which was built from packages in the
	 * same order, so it selects the matching share target.
	 */
	@Override
	public void onListItemSelected(String value, int number) {
		invokeApplication(packages.get(number), shareTargets.get(number), 
					((NoteFragment)noteEntryFragment).getNoteEntryAdapter().getEntryList().get(openedEntryIdx));	
	}
	
	/**
	 * From Honeycomb on, broadcasts a widget update to WidgetUpdater carrying all of its widget
	 * ids, under the standard extra and under a second key.
	 */
	@SuppressLint("NewApi")
	public void updateWidgets(Context context, Parcelable data) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
		    Intent intent=new Intent(context, WidgetUpdater.class);
		    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager manager=AppWidgetManager.getInstance(context);
			int[] ids=manager.getAppWidgetIds(new ComponentName(context, WidgetUpdater.class));
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		    intent.putExtra("roll1NoteK3y", ids);
	        context.sendBroadcast(intent);
	    }
	}
	
    /**
     * A share without text adds nothing.
     */
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
    		addNewEntryToNoteListView(sharedText, "", "", "", true, false);
        }
    }

    /**
     * The shared image is decoded at bounded size (512 by 800 passed to ImageUtils), stored as a
     * new JPEG in app files, and the note points to that copy. A Uri that cannot be opened ends
     * the method with nothing added.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ContentResolver cr = this.getContentResolver();
            InputStream in = null;
			try {
				in = cr.openInputStream(imageUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			Bitmap thumb = ImageUtils.decodeSampledBitmapFromResourceMemOpt(in, 512, 800);
			long milliseconds = System.currentTimeMillis();
			String pathToImageFile = milliseconds + ".jpg";
			ImageUtils.storeImage(this, thumb, pathToImageFile);
    		addNewEntryToNoteListView("", App.get().filesPath + "/" + pathToImageFile, "", "", true, false);        
        }
    }
    
	/**
	 * On first launch (init preference false), the left drawer opens for 1200 ms, then the sliding
	 * arrow appears and five tutorial notes are added without focus. Once the left tutorial is
	 * done, the right-drawer tutorial runs in the same way, without notes. The left arrow's exit
	 * animation calls this method again, which chains to the right tutorial.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void tutorial() {

        if(!PreferenceUtils.getInitEnabledPreference(this)) {
        	mDrawerLayout.openDrawer(GravityCompat.START);
         	new Handler().postDelayed(new Runnable() {
        		public void run() {
        			mDrawerLayout.closeDrawer(GravityCompat.START);
					leftMenuOpenedManually = false;
	            	tutorialArrowFromLeftMenu();
        		}
        	}, 1200);
        	addNewEntryToNoteListView(getResources().getString(R.string.TUTORIAL_INTRODUCTION_MENU), 
        								"", "", "", false, false);
        	addNewEntryToNoteListView(getResources().getString(R.string.TUTORIAL_SWIPE_TO_OPEN_OPTIONS), 
        			"", "", "", false, false);
        	addNewEntryToNoteListView(getResources().getString(R.string.TUTORIAL_SWIPE_TO_DELETE), 
        			"", "", "", false, false);
        	addNewEntryToNoteListView(getResources().getString(R.string.TUTORIAL_IMPORTANT_TO_WIDGET), 
        			"", "", "", false, false);
        	addNewEntryToNoteListView(getResources().getString(R.string.TUTORIAL_MORE_INFORMATION), 
					"", "", "", false, false);
        } else if(!PreferenceUtils.getProTutorialShownPreference(this)) {
        	mDrawerLayout.openDrawer(GravityCompat.END);
         	new Handler().postDelayed(new Runnable() {
        		public void run() {
        			mDrawerLayout.closeDrawer(GravityCompat.END);
					rightMenuOpenedManually = false;
	            	tutorialArrowFromRightMenu();
        		}
        	}, 1200);
        }
    }
	
    /**
     * Adds an arrow image to the content frame that slides from -120 to 10 dip over 2 s. With a
     * repeat count of 4 it runs five times. The first drawer opening while the arrow is visible
     * marks the tutorial done, slides the arrow back out over 3 s, removes it and calls tutorial()
     * so the right-drawer tutorial can follow.
     */
    @SuppressLint("NewApi")
	private void tutorialArrowFromLeftMenu() {
    	
		slideFromLeft = new ImageView(this);
		FrameLayout.LayoutParams slideFromLeftParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		slideFromLeftParams.gravity = Gravity.TOP;
		slideFromLeft.setLayoutParams(slideFromLeftParams);
		// set image based on selected text
		slideFromLeft.setAdjustViewBounds(true);
		slideFromLeft.setImageResource(R.drawable.manuanim2);
    	Toast.makeText(this, getResources().getString(R.string.TUTORIAL_SLIDE_MENU_FROM_LEFT), Toast.LENGTH_LONG).show();
	
    	final FrameLayout root = (FrameLayout) findViewById(R.id.content_frame);
    	root.addView(slideFromLeft);
    	
	    final ObjectAnimator anim = ObjectAnimator.ofFloat(slideFromLeft, "translationX",OSUtils.getDip(this, -120.0F),  OSUtils.getDip(this, 10.0F));
      	anim.setDuration(2000);
      	anim.setRepeatCount(4);
      	anim.start();
    // ActionBarDrawerToggle ties together the the proper interactions
    // between the sliding drawer and the action bar app icon
    mDrawerToggle = new ActionBarDrawerToggle(
            this,                               /* host Activity */
            mDrawerLayout,                      /* DrawerLayout object */
            R.drawable.ic_drawer,          		/* nav drawer image to replace 'Up' caret */
            R.drawable.ic_drawer,  				/* "open drawer" description for accessibility */
            R.string.EXIT                  		/* "close drawer" description for accessibility */
            ) {
        public void onDrawerClosed(View view) {
            supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        }

        @SuppressLint("NewApi") public void onDrawerOpened(View drawerView) {    
       		if (!isInitTutorialLeft) {
	            if (slideFromLeft != null && slideFromLeft.getVisibility() == View.VISIBLE) {	
	            	if (!leftMenuOpenedManually)
	            		leftMenuOpenedManually = true;
	            	PreferenceUtils.saveInitEnabledPreference(RollNoteActivity.this, true);
	    		    ObjectAnimator anim = ObjectAnimator.ofFloat(slideFromLeft, "translationX", OSUtils.getDip(RollNoteActivity.this, 10.0F),  OSUtils.getDip(RollNoteActivity.this, -120.0F));
	    	      	anim.setDuration(3000);
	    	        anim.start();
	    	        anim.addListener(new Animator.AnimatorListener () {
	
	    				@Override
	    				public void onAnimationStart(Animator animation) {
	    					
	    				}
	
	    				@Override
	    				public void onAnimationRepeat(Animator animation) {
	    					
	    				}
	
	    				@Override
	    				public void onAnimationEnd(Animator animation) {
	       					slideFromLeft.setVisibility(View.GONE);
		            	    root.removeView(slideFromLeft);
			            	PreferenceUtils.saveInitEnabledPreference(RollNoteActivity.this, true);
		            	    tutorial();     	
	    				}
	
	    				@Override
	    				public void onAnimationCancel(Animator animation) {
	   
	    				}
	            	});
	            	isInitTutorialLeft = true;
	            }       	 
	            supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
       		}
        }
    };
	// Replaces any earlier drawer listener. The right-drawer tutorial later installs its own
	// listener in the same way.
	mDrawerLayout.setDrawerListener(mDrawerToggle);	
	}
    
    /**
     * The arrow is 128 dip wide, and where it stops depends on App's width. Width 480 gives 480/2
     * - 50 = 190 before the dip conversion, 320 or less gives half the width, and 720 or more
     * gives half minus 128.
     */
    @SuppressLint("NewApi")
	private void tutorialArrowFromRightMenu() {
    	
		slideFromRight = new ImageView(this);
		FrameLayout.LayoutParams slideFromRightParams = new FrameLayout.LayoutParams(OSUtils.getDip(this, 128.0F),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		slideFromRightParams.gravity = Gravity.TOP;
		slideFromRight.setLayoutParams(slideFromRightParams);
		// set image based on selected text
		slideFromRight.setAdjustViewBounds(true);
		slideFromRight.setImageResource(R.drawable.rightside);

		
    	Toast.makeText(this, getResources().getString(R.string.TUTORIAL_SLIDE_MENU_FROM_RIGHT), Toast.LENGTH_LONG).show();
	
    	final FrameLayout root = (FrameLayout) findViewById(R.id.content_frame);
    	root.addView(slideFromRight);
    	
        int animWidth = OSUtils.getDip(this, App.get().width/2 - 128);
        if (App.get().width <= 320)
        	animWidth = OSUtils.getDip(this, App.get().width/2);
        else if (App.get().width > 320 && App.get().width < 720)
        	animWidth = OSUtils.getDip(this, App.get().width/2 - 50);    	
    	
	    final ObjectAnimator anim = ObjectAnimator.ofFloat(slideFromRight, "translationX", OSUtils.getDip(this, App.get().width),  animWidth);
      	anim.setDuration(2000);
      	anim.setRepeatCount(4);
      	anim.start();
    // ActionBarDrawerToggle ties together the the proper interactions
    // between the sliding drawer and the action bar app icon
    mDrawerToggle = new ActionBarDrawerToggle(
            this,                               /* host Activity */
            mDrawerLayout,                      /* DrawerLayout object */
            R.drawable.ic_drawer,          		/* nav drawer image to replace 'Up' caret */
            R.drawable.ic_drawer,  				/* "open drawer" description for accessibility */
            R.string.EXIT                  		/* "close drawer" description for accessibility */
            ) {
        public void onDrawerClosed(View view) {
			supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        }

        @SuppressLint("NewApi") public void onDrawerOpened(View drawerView) {     
       		if (!isInitTutorialRight) {
	            if (slideFromRight != null && slideFromRight.getVisibility() == View.VISIBLE) {	
	            	if (!rightMenuOpenedManually)
	            		rightMenuOpenedManually = true;
	            	PreferenceUtils.saveProTutorialShownPreference(RollNoteActivity.this, true);
	    		    ObjectAnimator anim = ObjectAnimator.ofFloat(slideFromRight, "translationX", OSUtils.getDip(RollNoteActivity.this, App.get().width),  OSUtils.getDip(RollNoteActivity.this, App.get().width - 120));
	    	      	anim.setDuration(3000);
	    	        anim.start();
	    	        anim.addListener(new Animator.AnimatorListener () {
	
	    				@Override
	    				public void onAnimationStart(Animator animation) {
	    					
	    				}
	
	    				@Override
	    				public void onAnimationRepeat(Animator animation) {
	    					
	    				}
	
	    				@Override
	    				public void onAnimationEnd(Animator animation) {
	    					slideFromRight.setVisibility(View.GONE);
		            	    root.removeView(slideFromRight);
			            	PreferenceUtils.saveProTutorialShownPreference(RollNoteActivity.this, true);	
	    				}
	
	    				@Override
	    				public void onAnimationCancel(Animator animation) {
	    					
	    				}
	            	});
	            	
	            	isInitTutorialRight = true;
	            }
           	 	supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
       		}
        }
    };
	mDrawerLayout.setDrawerListener(mDrawerToggle);	
	}

	/**
	 * Rotates the captured bitmap, deletes the camera's original file and saves the rotated copy
	 * in the app files directory under a time-based name, so the note refers to the upright copy.
	 */
	private void storeRotatedImgToSDCard(String path, int degrees) {
    	// Rotate the image by the given degrees.
    	bmpTakenPicture = ImageUtils.rotateBitmap(bmpTakenPicture, degrees);	            		
		File toDelete = new File(path);
		toDelete.delete();
		// Save the bitmap under a new name.
		long milliseconds = System.currentTimeMillis();
		String pathToImageFile = milliseconds + ".jpg";
		ImageUtils.storeImage(this, bmpTakenPicture, pathToImageFile);
		// If all is good, then just add an entry with the image.
		addNewEntryToNoteListView("", 
				new File(this.getFilesDir(), pathToImageFile).getAbsolutePath(), "", "", true, false);  
	}
	
	
    /***
     * Click listener for the left navigation menu; passes the clicked
     * position to selectItem().
     * */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Select element from the menu, find out the position.
			selectItem(position);
		}
    }
    
    /**
     * Forwards folder-drawer taps to selectFolderItem, where position 0 is the add-folder row.
     */
    private class DrawerItemFolderClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Select element from the menu, find out the position.
			selectFolderItem(position);
		}
    }
    
	/**
	 * Returns null whenever the content fragment is not a NoteFragment, such as on the recycle
	 * bin, so callers must check.
	 */
	public NoteFragment getNoteFragment() {
		NoteFragment currFragment = null;
		if (noteEntryFragment instanceof NoteFragment) {
			currFragment = (NoteFragment) noteEntryFragment;
		} else if (isRecycleBin) { 
		}
		return currFragment;
	}

	public String getLastViewedFolderName() {
		return lastViewedFolderName;
	}

	public void setLastViewedFolderName(String lastViewedFolderName) {
		this.lastViewedFolderName = lastViewedFolderName;
	}

	public DrawerLayout getMainDrawerLayout() {
		return mDrawerLayout;
	}

	public boolean isInFolderPickMode() {
		return isInFolderPickMode;
	}

	public void setInFolderPickMode(boolean isInFolderPickMode) {
		this.isInFolderPickMode = isInFolderPickMode;
	}

	public ListView getmRightDrawerList() {
		return mRightDrawerList;
	}

	public void setmRightDrawerList(ListView mRightDrawerList) {
		this.mRightDrawerList = mRightDrawerList;
	}

	public ArrayList<SideMenuFolder> getRightMenuItemsList() {
		return rightMenuItemsList;
	}

	public void setRightMenuItemsList(ArrayList<SideMenuFolder> rightMenuItemsList) {
		this.rightMenuItemsList = rightMenuItemsList;
	}

	/**
	 * Returns null after onDestroy has cleared the static instance.
	 */
	public static RollNoteActivity get() {
		return instance;
	}

	/**
	 * Reloads the shown folder after a sync, and is skipped if no fragment exists yet.
	 */
	@Override
	public void onGoogleTasksSyncCompleted() {
		if (noteEntryFragment != null)
			refreshNoteFragment(lastViewedFolderName);				
	}
}
