/*
 * Sends log messages to Android logcat, to an appended text file on external storage, or to both.
 * Two flags on App.get() decide which, and they are read again on every call. The error, warn and
 * info methods put their level word in front of both the tag and the text for the file. The dbg
 * and verb methods write the file unprefixed. writeToFile keeps the File between calls in static
 * fields and opens a new writer for each line.
 */
package com.gallelor.qwicknote.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.gallelor.qwicknote.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
	private static String TAG = "Debugger";
	private static String ERROR = "ERROR ";
	private static String WARN = "WARN ";
	private static String INFO = "INFO ";
	public static Context ctx;
	private static boolean bFirstLine = true;

	/**
	 * Month-day and 24-hour time with milliseconds; Locale.US keeps digits and separators fixed
	 * whatever the device locale.
	 */
	private static String getCurrentTime() {
		Date jdate = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf;
		
		sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
		return sdf.format(jdate);
	}

	public static void dbg(String tag, String text) {
		if (App.get().logCatEnabled) {
			Log.d(tag, text);
		}
		if (App.get().logToSD) {
			writeToFile(tag, text);
		}
	}

	public static void dbg(String text) {
		dbg("", text);
	}

	public static void error(String tag, String text) {
		if (App.get().logCatEnabled) {
			Log.e(tag, text);
		}
		if (App.get().logToSD) {
			writeToFile(ERROR + tag, ERROR + text);
		}
	}

	/**
	 * Logcat gets the throwable with its stack trace. The file gets the prefixed text, then the
	 * text with the throwable's message, then its localized message. A null tr writes only the
	 * first of these.
	 */
	public static void error(String tag, String text, Throwable tr) {
		if (App.get().logCatEnabled) {
			Log.e(tag, text, tr);
		}
		if (App.get().logToSD) {
			writeToFile(ERROR + tag, ERROR + "" + text);
			if (tr != null) {
				writeToFile(tag, text + ""+ " ErrorMessage: " + tr.getMessage());
				writeToFile(tag, tr.getLocalizedMessage());
			}
		}
	}

	public static void warn(String tag, String text) {
		if (App.get().logCatEnabled) {
			Log.w(tag, text);
		}
		if (App.get().logToSD) {
			writeToFile(WARN + tag, WARN + text);
		}
	}

	public static void info(String tag, String text) {
		if (App.get().logCatEnabled) {
			Log.i(tag, text);
		}
		if (App.get().logToSD) {
			writeToFile(INFO + tag, INFO + text);
		}
	}

	public static void verb(String tag, String text) {
		if (App.get().logCatEnabled) {
			Log.v(tag, text);
		}
		if (App.get().logToSD) {
			writeToFile(tag, text);
		}
	}

	/**
	 * Create the fully qualified name of the log file.
	 * 
	 * @return The fully qualified log file name.
	 */
	public static String getLogFilePath() {
		File sdCard = Environment.getExternalStorageDirectory();
		makeFileName();
		return sdCard.getAbsolutePath() + "/" + sFileName;
	}

	// Make the file name
	private static void makeFileName() {
		// The name has no varying part, so every run appends to one file, and getLogFilePath
		// reports that same location.
		sFileName = "Log_" + "" + ".txt";
	}

	private static File logFile;
	private static BufferedWriter writer;
	private static String sFileName;

	/**
	 * Writes a line to the Logfile on the SD Card
	 * 
	 * @param tag
	 *            - LogCat Tag
	 * @param text
	 *            - LogCat text
	 */
	private static void writeToFile(String tag, String text) {
		try {
			// bFirstLine starts true, so the first write in a process builds the name and the
			// File. After that, only a null logFile rebuilds them.
			if (bFirstLine) {
				// Create the file name
				makeFileName();
				Log.d(TAG, "makeFileName");
			}
			
			try {
				if (bFirstLine || logFile == null) {
					logFile = new File(Environment.getExternalStorageDirectory() + "/" + sFileName);
					logFile.createNewFile();
					bFirstLine = false;
					Log.w(TAG, "make file");
				}
				// The writer opens in append mode and is closed after each line, so earlier lines
				// survive and no handle stays open between calls.
				writer = new BufferedWriter(new FileWriter(logFile, true));
				try {
					// write the text to the file on a new line.
					writer.append(getCurrentTime() + "\t" + tag + ": \t\t" + text);
					writer.newLine();
				} finally {
					// Flush and close the writer
					writer.close();
				}

			} catch (Exception ex) {
				Log.e(TAG, "can't write line to " +  "logfile", ex);
			}
			
			
		} catch (Exception ex) {
			dbg(TAG, "Some error in Logging occured");
		}
	}
}
