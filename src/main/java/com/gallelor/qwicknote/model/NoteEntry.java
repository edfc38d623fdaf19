/*
 * Models one note and stores notes in shared preferences. A note can be passed between components
 * as a Parcelable, written and read field by field in one fixed order, and can also be turned into
 * JSON by Gson. Static methods keep two cached maps, one of live notes for a folder and one of
 * deleted notes, both keyed by the note's date string plus its hash code. Each folder's map is
 * saved as one JSON string under the folder name, and deleted notes are saved under a single key
 * in a second preferences file. Load methods fill the caches and save methods replace them, so the
 * live cache holds whichever folder was last loaded or saved.
 */
package com.gallelor.qwicknote.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallelor.qwicknote.App;
import com.gallelor.qwicknote.utils.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoteEntry implements Parcelable, Comparable<NoteEntry>{
	
	public static final Parcelable.Creator<NoteEntry> CREATOR = new Parcelable.Creator<NoteEntry>() {
        public NoteEntry createFromParcel(Parcel in) {
            return new NoteEntry(in);
        }

        public NoteEntry[] newArray(int size) {
            return new NoteEntry[size];
        }
    };
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same position in the other, or every later value is read from the wrong
     * slot. deletedTimeInMillis, isInEditMode, strikeList and watcher are not in the parcel, so
     * they keep their field defaults here.
     */
    private NoteEntry(Parcel in) {
    	itemText = in.readString();
		dateAsString = in.readString();
    	pathToImageFile = in.readString();
    	creationTimeMillis = in.readLong();
    	
    	// Field initializers run before this body, so attachedFiles already holds an empty list
    	// that the typed list is read into.
    	in.readTypedList(attachedFiles, AttachedFile.CREATOR);
    	if (attachedFiles == null){
    		attachedFiles = new ArrayList<AttachedFile>();
    	}
    	
    	alarmTimeInMillis = in.readLong();
    	// Each flag travels as a one-element boolean array, so the reader allocates an array of
    	// length 1 to match what was written.
    	boolean []importantFlag = new boolean[1];
        in.readBooleanArray(importantFlag );
    	isImportant = importantFlag[0];
		folderName = in.readString();
		boolean []checkListFlag = new boolean[1];
        in.readBooleanArray(checkListFlag );
    	isCheckList = checkListFlag[0];
    	
    	hourMin = in.readString();
		weekDay = in.readString();
		monthDay = in.readString();
		repeatMode = in.readInt();
		
		boolean []noWeekendFlag = new boolean[1];
        in.readBooleanArray(noWeekendFlag);
    	noNotificationsOnWeekend = noWeekendFlag[0];
    	
    	googleTaskId = in.readString();
    	
    	boolean []completedFlag = new boolean[1];
        in.readBooleanArray(completedFlag);
    	isCompleted = completedFlag[0];
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemText);
		dest.writeString(dateAsString);
		dest.writeString(pathToImageFile);
		dest.writeLong(creationTimeMillis);
		dest.writeTypedList(attachedFiles);
		dest.writeLong(alarmTimeInMillis);
		dest.writeBooleanArray(new boolean[]{ isImportant });
		dest.writeString(folderName);
		dest.writeBooleanArray(new boolean[]{ isCheckList });
		
		dest.writeString(hourMin);
		dest.writeString(weekDay);
		dest.writeString(monthDay);
		dest.writeInt(repeatMode);
		dest.writeBooleanArray(new boolean[]{ noNotificationsOnWeekend });
		dest.writeString(googleTaskId);
		dest.writeBooleanArray(new boolean[]{ isCompleted });
	}
	
    private String itemText;
    private String dateAsString;
    private String pathToImageFile;
    private long creationTimeMillis;
    
    private List<AttachedFile> attachedFiles = new ArrayList<AttachedFile>();
    
    /**
     * Not written to the parcel, but Gson stores it with the note.
     */
    private long deletedTimeInMillis = 0;
    
    private boolean isCheckList = false;
    /**
     * When checkboxes are shown, compareTo uses this flag to group completed notes apart from open
     * ones.
     */
    private boolean isCompleted = false;
    private String hourMin;
    private String weekDay;
    private String monthDay;
    private int repeatMode = 0;
    private boolean noNotificationsOnWeekend = true;
    
    /**
     * Gson skips transient fields, so these two are never part of the stored JSON.
     */
    private transient ArrayList<Point> strikeList = new ArrayList<Point>();
    private transient CustomTextWatcher watcher;
    
    public boolean isImportant() {
		return isImportant;
	}

	public void setImportant(boolean isImportant) {
		this.isImportant = isImportant;
	}

	private boolean isImportant = false;
    
    /**
     * Formats the time with the default locale and time zone as abbreviated month, two-digit day,
     * four-digit year and 24-hour time. This string also begins the map key, so two notes created
     * in the same minute share it and differ only by hash code.
     */
    public NoteEntry(String itemText, String pathToImageFile, long presentTimeInMillis){
    	this.itemText = itemText;
    	this.pathToImageFile = pathToImageFile;
    	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm");
        Date resultdate = new Date(presentTimeInMillis);
        this.dateAsString = sdf.format(resultdate);
        this.creationTimeMillis = presentTimeInMillis;
    }
    
    public String getPathToImageFile() {
		return pathToImageFile;
	}

	public long getCreationTimeMillis() {
		return creationTimeMillis;
	}

	public void setCreationTimeMillis(long creationTimeMillis) {
		this.creationTimeMillis = creationTimeMillis;
	}

	public void setPathToImageFile(String pathToImageFile) {
		this.pathToImageFile = pathToImageFile;
	}

	public long getAlarmTimeInMillis() {
		return alarmTimeInMillis;
	}

	public void setAlarmTimeInMillis(long alarmTimeInMillis) {
		this.alarmTimeInMillis = alarmTimeInMillis;
	}

	private long alarmTimeInMillis = 0;

	public String getDateAsString() {
		return dateAsString;
	}

	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}

	/**
	 * Not transient, so Gson stores it with the note, but the parcel leaves it out.
	 */
	private boolean isInEditMode = false;
	
	public boolean isInEditMode() {
		return isInEditMode;
	}

	public void setInEditMode(boolean isInEditMode) {
		this.isInEditMode = isInEditMode;
	}

	/**
	 * attachedFiles can be null here, for instance after setAttachedFiles(null), so a null is
	 * replaced by an empty list that is kept in the field.
	 */
	public List<AttachedFile> getAttachedFiles() {
		if (attachedFiles == null){
			attachedFiles = new ArrayList<AttachedFile>();
		}
		return attachedFiles;
	}

	public void setAttachedFiles(List<AttachedFile> attachedFiles) {
		this.attachedFiles = attachedFiles;
	}
	
	/**
	 * addToMapAndSave uses this name to choose which saved map to load when nothing is cached.
	 */
	private String folderName = "Home";
	
	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public long getDeletedTimeInMillis() {
		return deletedTimeInMillis;
	}

	public void setDeletedTimeInMillis(long deletedTimeInMillis) {
		this.deletedTimeInMillis = deletedTimeInMillis;
	}

	/**
	 * Orders notes by creation time unless checkboxes are shown and exactly one of the two notes
	 * is completed. In that case completion status decides, and the sort-direction setting sets
	 * the sign. Both settings are read from App on every call.
	 */
	@Override
	public int compareTo(NoteEntry another) {
		
		int checkedSortResult = 0;
		// The two times are compared as decimal text, character by character. For two 13-digit
		// values such as 1600000000000 and 1700000000000, this gives the same sign as a numeric
		// comparison (negative here).
		int dateCheckResult = Long.valueOf(this.creationTimeMillis).toString().compareTo(Long.valueOf(another.creationTimeMillis).toString());
		
		// completed notes are grouped according to the sort direction when checkboxes are shown
		if (isCompleted && !another.isCompleted){ 
			// Example: with ascending sort, a completed note compared with an open one gives 1, so
			// the completed note sorts after it. With descending sort it gives -1.
			if (App.get().prefsSortAscending){
				checkedSortResult = 1;
			}
			else {
				checkedSortResult = -1;
			}
		}
		else if (!isCompleted && another.isCompleted){
			if (App.get().prefsSortAscending){
				checkedSortResult = -1;
			}
			else {
				checkedSortResult = 1;
			}
		}
		// When checkboxes are hidden, or both notes have the same completion status, only the
		// creation time counts.
		if (App.get().prefsShowCheckboxes && checkedSortResult != 0){
			return checkedSortResult;
		}
		else{
			return dateCheckResult;
		}
	}

	public boolean isCheckList() {
		return isCheckList;
	}

	public void setCheckList(boolean isCheckList) {
		this.isCheckList = isCheckList;
	}

	public String getHourMin() {
		return hourMin;
	}

	public void setHourMin(String hourMin) {
		this.hourMin = hourMin;
	}

	public String getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(String weekDay) {
		this.weekDay = weekDay;
	}

	public String getMonthDay() {
		return monthDay;
	}

	public void setMonthDay(String monthDay) {
		this.monthDay = monthDay;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ArrayList<Point> getStrikeList() {
		return strikeList;
	}

	public void setStrikeList(ArrayList<Point> strikeList) {
		this.strikeList = strikeList;
	}

	public CustomTextWatcher getWatcher() {
		return watcher;
	}

	public void setWatcher(CustomTextWatcher watcher) {
		this.watcher = watcher;
	}

	public boolean isNoNotificationsOnWeekend() {
		return noNotificationsOnWeekend;
	}

	public void setNoNotificationsOnWeekend(boolean noNotificationsOnWeekend) {
		this.noNotificationsOnWeekend = noNotificationsOnWeekend;
	}
	
	/**
	 * Class-wide caches of the last loaded or saved live map and of the deleted map. Every static
	 * method below reads or replaces them.
	 */
	private transient static Map<String, NoteEntry> mapOfEntries;
	private transient static Map<String, NoteEntry> mapOfDeletedEntries;
	private static SharedPreferences prefs;
	private static SharedPreferences prefsDel;
	/**
	 * The type token lets Gson rebuild the JSON as a map whose values are NoteEntry objects.
	 */
	private static final Type MAP_TYPE = new TypeToken<Map<String, NoteEntry>>() {}.getType();
	private static final String DELMAP = "delmap";
	
	public static void cleanMapOfEntries(){
		mapOfEntries = new HashMap<String, NoteEntry>();
	}
	
	public static void cleanMapOfDeletedEntries(){
		mapOfDeletedEntries = new HashMap<String, NoteEntry>();
	}
	
	/**
	 * Only changes the cached map; nothing is written until saveMap or saveFolder runs. If a map
	 * is already cached, the entry goes into it even when that map was loaded for a folder other
	 * than the entry's.
	 */
	public static synchronized void addToMapAndSave(NoteEntry entry){
		mapOfEntries = loadMapIfNull(entry.getFolderName());
		// loadMapIfNull returns null when nothing is stored for the folder, so the map must be
		// created before put.
		initMapIfNull();
		mapOfEntries.put(entry.dateAsString + entry.hashCode(), entry);
	}
	
	public static synchronized void addToDeletedMapAndSave(NoteEntry entry){
		mapOfDeletedEntries = loadDeletedMapIfNull();
		initDeletedMapIfNull();
		mapOfDeletedEntries.put(entry.dateAsString + entry.hashCode(), entry);
	}
		
	/**
	 * Like the add methods, this changes only the cached deleted map. The key is built the same
	 * way as in addToDeletedMapAndSave, from the date string and hashCode.
	 */
	public static synchronized void removeFromDeletedMapAndSave(NoteEntry entry){
		mapOfDeletedEntries = loadDeletedMapIfNull();
		initDeletedMapIfNull();
		mapOfDeletedEntries.remove(entry.dateAsString + entry.hashCode());
	}

	/**
	 * Writes the whole map as one JSON string under the folder name, replacing what was stored for
	 * that folder, then makes the map the cache. commit writes synchronously, and its result is
	 * ignored.
	 */
	public static void saveMap(Map<String, NoteEntry> map, String lastViewedFolderName){
		prefs = App.get().getSharedPreferences("RollNoteEntryPref1s", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(lastViewedFolderName, new Gson().toJson(map));
		editor.commit();
		mapOfEntries = map;
	}

	/**
	 * Same as saveMap, but for the single deleted-notes entry in the second preferences file.
	 */
	public static void saveDeletedMap(Map<String, NoteEntry> map){
		prefsDel = App.get().getSharedPreferences("RollNoteDe1EntryPref1s", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefsDel.edit();
		editor.putString(DELMAP, new Gson().toJson(map));
		editor.commit();
		mapOfDeletedEntries = map;
	}
	
	private static void initMapIfNull(){
		if (mapOfEntries == null){
			mapOfEntries = new HashMap<String, NoteEntry>();
		}
	}
	
	private static void initDeletedMapIfNull(){
		if (mapOfDeletedEntries == null){
			mapOfDeletedEntries = new HashMap<String, NoteEntry>();
		}
	}
	
	/**
	 * Reads from storage only when nothing is cached; otherwise the cached map is returned
	 * whatever folder name is passed. With no saved string, getString gives null and Gson's
	 * fromJson returns null, so callers must handle a null map.
	 */
	public static Map<String, NoteEntry> loadMapIfNull(String lastViewedFolderName){
		if (mapOfEntries == null){
			prefs = App.get().getSharedPreferences("RollNoteEntryPref1s", Context.MODE_PRIVATE);
			String json = prefs.getString(lastViewedFolderName, null);
			Gson gson = new Gson();
			mapOfEntries = gson.fromJson(json, MAP_TYPE);
		}
		return mapOfEntries;
	}
	
	/**
	 * Always rereads the folder from storage and replaces the cache, which discards changes made
	 * through addToMapAndSave that were not saved.
	 */
	public static Map<String, NoteEntry> loadMap(String lastViewedFolderName){
		prefs = App.get().getSharedPreferences("RollNoteEntryPref1s", Context.MODE_PRIVATE);
		String json = prefs.getString(lastViewedFolderName, null);
		Gson gson = new Gson();
		mapOfEntries = gson.fromJson(json, MAP_TYPE);
		return mapOfEntries;
	}
	
	public static Map<String, NoteEntry> loadDeletedMapIfNull(){
		if (mapOfDeletedEntries == null){
			prefsDel = App.get().getSharedPreferences("RollNoteDe1EntryPref1s", Context.MODE_PRIVATE);
			String json = prefsDel.getString(DELMAP, null);
			Gson gson = new Gson();
			mapOfDeletedEntries = gson.fromJson(json, MAP_TYPE);
		}
		return mapOfDeletedEntries;
	}
	
	/**
	 * Returns a new list of the folder's notes in map iteration order. Changing the list does not
	 * change the map, but the notes are the cached objects.
	 */
	public static synchronized ArrayList<NoteEntry> getSavedNoteEntries(String folderName){
		ArrayList<NoteEntry> addEntries = new ArrayList<NoteEntry>();
		mapOfEntries = NoteEntry.loadMap(folderName);
		NoteEntry.initMapIfNull();
		addEntries = new ArrayList<NoteEntry>(mapOfEntries.values());
		return addEntries;
	}
	
	/**
	 * Unlike getSavedNoteEntries, this reuses the cached deleted map when there is one instead of
	 * rereading storage.
	 */
	public static synchronized ArrayList<NoteEntry> getDeletedNoteEntries(){
		ArrayList<NoteEntry> addEntries = new ArrayList<NoteEntry>();
		mapOfDeletedEntries = NoteEntry.loadDeletedMapIfNull();
		NoteEntry.initDeletedMapIfNull();
		addEntries = new ArrayList<NoteEntry>(mapOfDeletedEntries.values());
		return addEntries;
	}
	
	/**
	 * Loads every folder named in the folders preference and joins their notes into one list, so
	 * the cache afterwards holds the last folder's map. split treats the separator as a regular
	 * expression and drops trailing empty strings, so a stored list ending in a separator adds no
	 * empty folder name.
	 */
	public static synchronized ArrayList<NoteEntry> getAllSavedNoteEntries(Context ctx){
		ArrayList<NoteEntry> addEntries = new ArrayList<NoteEntry>();
		String[] savedFolderNames = PreferenceUtils.getFoldersPreference(ctx).split(App.get().folderSeparator);
		for (int i = 0; i < savedFolderNames.length; i++){
			SideMenuFolder folderToAdd =  new SideMenuFolder(savedFolderNames[i].replace(App.get().folderSeparator, ""));
			mapOfEntries = NoteEntry.loadMap(folderToAdd.getFolderText());
			NoteEntry.initMapIfNull();
			ArrayList<NoteEntry> folderEntries = new ArrayList<NoteEntry>(mapOfEntries.values());
			addEntries.addAll(folderEntries);
		}
		return addEntries;
	}
	
	/**
	 * Builds a fresh map from the list, leaving out empty notes, and overwrites the folder's
	 * stored map with it, so notes missing from the list are removed from storage.
	 */
	public static void saveFolder(ArrayList<NoteEntry> folderEntries, String folderName){
		HashMap<String, NoteEntry> mapOfEntries = new HashMap<String, NoteEntry>();
		for (NoteEntry existingNote : folderEntries){
			// A note with a null image path and no text or attachments throws here and is left out.
			try{
				// only notes with text, attachments or an image are kept
				if ((existingNote.getItemText() != null && existingNote.getItemText().length() > 0 && !existingNote.getItemText().equals("")) || (existingNote.getAttachedFiles() != null && existingNote.getAttachedFiles().size() > 0) || existingNote.getPathToImageFile().length() > 0){
					// Keys are built as in addToMapAndSave; if two list entries produce the same
					// key, only the later one is kept.
					mapOfEntries.put(existingNote.getDateAsString() + existingNote.hashCode(), existingNote);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		NoteEntry.saveMap(mapOfEntries, folderName);
	}
	
	/**
	 * Rewrites the folder list with a separator after each name, adding folderName only when it is
	 * not already an exact entry. An empty stored string splits into one empty name, so the
	 * rewritten list then starts with a separator.
	 */
	public static void saveNewFolderToPrefs(String folderName, Context ctx){
		String[] savedFolderNames = PreferenceUtils.getFoldersPreference(ctx).split(App.get().folderSeparator);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < savedFolderNames.length; i++){
			sb.append(savedFolderNames[i].replaceAll(App.get().folderSeparator, "") + App.get().folderSeparator);
		}
		// The name is appended unless it is already one of the saved names. The list is still
		// rewritten with a separator after each name.
		if (!Arrays.asList(savedFolderNames).contains(folderName)){
			PreferenceUtils.saveFoldersPreference(ctx, sb.toString() + folderName + App.get().folderSeparator);
		}
		else{
			PreferenceUtils.saveFoldersPreference(ctx, sb.toString());
		}
	}

	public String getGoogleTaskId() {
		return googleTaskId;
	}

	public void setGoogleTaskId(String googleTaskId) {
		this.googleTaskId = googleTaskId;
	}
	
	private String googleTaskId;

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}


}
