/*
 * Preference-file names for saved and deleted note entries, plus millisecond durations.
 */
package com.gallelor.qwicknote.model;

public class Const {

	// entries type of preferences
	public static final String ENTRY_PREFS = "RollNoteEntryPref1s";
	public static final String ENTRY_DELETED_PREFS = "RollNoteDe1EntryPref1s";

    /**
     * The constant MILLISECONDS_IN_A_DAY.
     */
    public static final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;
    public static final long MILLISECONDS_IN_A_WEEK = MILLISECONDS_IN_A_DAY * 7;
    /**
     * A fixed 30-day month; a day's 86,400,000 fits in int.
     */
    public static final long MILLISECONDS_IN_A_MONTH = MILLISECONDS_IN_A_DAY * 30;

}
