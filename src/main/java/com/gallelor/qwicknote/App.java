package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Base class of the application
 * Implements global application state
 */
public class App extends Application {
	
	// Set it false before we release the app. Enables log messages and test setup
	public static final boolean DEBUG = false;
	// enables test situation when every first message sending attempt fails 
	public static final boolean TEST_TRANSIENT_SERIALIZABLE_ERRORS = false; 
	
	public boolean bSendBugReports = false;
	
	public String folderSeparator = ";gsd;";
		
	public int prefsTextSize = 19;
	
	public boolean prefsSortAscending = false;
	
	public boolean prefsOpenOnStartup = false;
	
	public boolean prefsShowCheckboxes = false;
	
	public boolean prefsLockOrientation = false;
	
	public int prefsImportantColor = 0xffd4b3b3;
	
	public String prefsThemeColor = "#ffccbca5";
		
	private String TAG = App.class.getSimpleName();
		
		/**
	     * Fill it from AppConfig.properties
	     */
	    public boolean logCatEnabled = false;
	    public boolean logToSD = false;
	    public boolean newestItemsOnTop = true;
	    public String sLanguageOfStrings = "en";
	    public boolean bOverrideSystemLanguage = false;
	    public long nHardwareButtonTestPopupDurationMs = 2000; // milliseconds
	    public int width = 0;
	    public int height = 0;
	    
	    public int backgroundDrawable;
	    
	    // Data directory on internal storage
	    public String filesPath;

	    public Typeface fontHeader;
	    public Typeface fontCommon;
	    
	    /**
	     * Declare here keys for shared preference strings and values
	     */
	    public static interface PrefKey {
	        // Key of boolean preference set true when state is saved in the crash situation
	        public static final String REBOOT_DURING_TEST = "REBOOT_DURING_TEST";

	        // Timestamp of latest state save procedure. Not used if there is no state saving functionality.
	        public static final String TIMESTAMP_STATE_SAVE = "TIMESTAMP_STATE_SAVE";
	        }
	    
	    /**
	     * Declare here keys for extras and their values
	     */
	    public static interface Extras {
	        // Extra put in Intent while rebooting during a test.
	        public static final String REBOOTING_DURING_TEST = "REBOOT_DURING_TEST";
	        
	        }
	    
	    public static final String PREFS = "PREFS";
	    
	    private Resources res = null;
	    private DisplayMetrics dm = null;
	    private Configuration conf = null;
	    
	    /**
	     * Set in onCreate; get() returns null before then.
	     */
	    private static App instance = null;

	    /**
	     * Convenience method imitating singleton structure.
	     * @return instance of this application
	     */
	    public static App get() {
	        return instance;
	    }

	    @Override
	    public void onCreate() {
	        super.onCreate();
	        // Assigned first so that code called later in onCreate can already use get().
	        instance = this;
	        res = getResources();
	        dm = res.getDisplayMetrics();
	        conf = res.getConfiguration();

	    	//need this to initialize filesPath
	        filesPath = getFilesDir().getAbsolutePath();
	    		    	    	
	    	// Various preferences shared across the application are read from the app preferences.
	    	readOutPreferences();
	        
	        //So let's try setting fonts here          
	        setFonts();
	    } 
	    
	    public void readOutPreferences(){
	    	//here we can read out all the shared preferences into variables	    	
	    	prefsTextSize =  PreferenceManager.getDefaultSharedPreferences(this).getInt("SEEKBAR_VALUE", 20);
	    	prefsOpenOnStartup = PreferenceUtils.getOpenOnStartPreference(this);
	    	prefsShowCheckboxes = PreferenceUtils.getShowCheckBoxPreference(this);
	    	prefsSortAscending = PreferenceUtils.getSortDirectionPreference(this);
	    	prefsThemeColor = PreferenceUtils.getBackgColorPreference(this);
	    	prefsImportantColor = PreferenceUtils.getImportantColorPreference(this);
	    	prefsLockOrientation = PreferenceUtils.getLockOrientationPreference(this);
	    		    	
	    }
	               
	    /**
	     * Override this in subclass and set all fonts and types in it. it will be called to prepare fonts at app start
	     */
	    protected void setFonts() {
            //init fonts
	    	fontCommon = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
	    }
	    
	    
	    /**
	     * Read initialization values from raw file
	     */
	    public void initParamsFromRaw(){
	    	 try {
	             Properties prop = new Properties();
	             InputStream inputStream = getResources().openRawResource(R.raw.app_config);        
	     
	             prop.load(inputStream);
	             // A missing property gives null, and Boolean.valueOf(null) is false.
	             logCatEnabled = Boolean.valueOf(prop.getProperty("is_writing_to_logcat"));
	             logToSD = Boolean.valueOf(prop.getProperty("is_writing_to_file"));
	             // Becomes null if the key is absent.
	             sLanguageOfStrings = prop.getProperty("language_of_strings");
	                     
	             inputStream.close();
	     } catch (Exception e) {
	        // Errors are logged and swallowed. Fields assigned before the failure keep their new
	        // values.
	        Logger.error(TAG, "can't get Info from file", e );
	     }
	    }
	           
	    /**
	     * Override to set preferences
	     */
	    protected void setPreferences() {
	       resetWidthAndHeightValues( this );
	    }
	    
	    public void checkLanguage() {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String lang = mPreferences.getString(getString(R.string.PREFS_LANGUAGE), null);
            // With no stored language, the configuration is left unchanged. An empty value selects
            // English.
            if (lang != null){
            	if(lang.length()>0)
            		conf.locale=new Locale(lang);
            	else {
            		conf.locale=new Locale("en");
            	}
                res.updateConfiguration(conf, dm);
            }
	}
	    
	    @SuppressLint("NewApi")
	    public void resetWidthAndHeightValues( Context ctx ) {
	        WindowManager w = ( WindowManager ) ctx.getSystemService( Context.WINDOW_SERVICE );
	        Display d = w.getDefaultDisplay();

	        // API 14 and above reads the size from Display. Below that, ctx must be an Activity,
	        // or the cast throws.
	        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 ) {
	            Point whPoint = new Point();
	            d.getSize( whPoint );
	            this.height = whPoint.y;
	            this.width = whPoint.x;
	        } else {
	            DisplayMetrics m = new DisplayMetrics();
	            (( Activity ) ctx ).getWindowManager().getDefaultDisplay().getMetrics( m );
	            this.width = m.widthPixels;
	            this.height = m.heightPixels;
	        }
	    }
	    
	    @Override
	    public void onLowMemory() {
	        super.onLowMemory();
	        Logger.dbg( TAG, "!! onLowMemory called");
	    }

	    /**
	     * Override this to save state in subclass
	     */
	    public void saveState() throws Exception {
	        
	    }

	    /**
	     * Override this to load state in subclass
	     */
	    public void loadState() throws Exception {
	        
	    }

	    public void broadcastSessionFinish() {
	        Logger.dbg(TAG, "This app doesn't support server integration. No finish broadcast sent." );
	    }

	    /**
	     * Always returns false; both arguments are ignored.
	     */
	    protected boolean tryToStartService( boolean res, Activity diagActivity ) {
	        Logger.dbg(TAG, "This app doesn't support server integration. No service started." );
	        return false;
	    }

}
