/*
 * Holds device and file helpers: screen size class, dp to pixels, flash support, MD5 hex, MIME
 * type and content URI to path. It also defines a plain-text backup format for NoteEntry lists.
 * getAllEntriesAsTxt, backupTxtToSDCard and prepareEntryListForSharing write each entry as the
 * same ordered run of "# ... #" tag lines, each followed by its value. parseEntriesFromText and
 * restoreTxtToSDCard rebuild entries by splitting on those tags. The writers and readers must
 * change together: renaming a tag, or moving a value out from between its tag and the next '#',
 * breaks restore.
 */
package com.gallelor.qwicknote.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.gallelor.qwicknote.NoteReminderService;
import com.gallelor.qwicknote.R;
import com.gallelor.qwicknote.model.NoteEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class OSUtils {

	/**
	 * Large and xlarge screen size classes count as tablets; small and normal do not.
	 */
	public static boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	/**
	 * Scales by densityDpi / 160 and then truncates. At 480 dpi, 16 dp gives 3.0 × 16 = 48. At 240
	 * dpi, 3 dp gives 4.5, which returns as 4.
	 */
	public static int getDip(Context ctx, float nDP) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float fpixels = metrics.densityDpi / 160.f;
		fpixels *= nDP;
		return (int) fpixels;
	}


	public static boolean isFlashAvailable(Context context) {
		return context.getPackageManager().
		    hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}
	

	/**
	 * Returns lowercase hex with two characters per byte, 32 in all. The input is encoded with the
	 * platform default charset. If the MD5 algorithm is unavailable, the method logs at debug
	 * level and returns an empty string.
	 */
	public static final String md5(final String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	 
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            // toHexString drops leading zeros, so byte 0x0A becomes "a" and is padded to "0a"
	            // to keep every byte two digits wide.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	 
	    } catch (NoSuchAlgorithmException e) {
	        Log.d("OSUtils", e.getMessage());
	    }
	    return "";
	}

	/**
	 * Returns null when no extension is found or no MIME type is registered for it.
	 */
	public static String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	/**
	 * Get the file name from the ContentProvider's data path, or from the uri itself if unknown.
	 */
	public static String getFilename(String uri, Context ctx) {
	    // result starts as the uri text. It is replaced by the DATA column only when the query
	    // returns a cursor with at least one row.
	    Uri myUri = Uri.parse(uri);
	    String result = uri;
	    
	    String[] proj = { MediaStore.Images.Media.DATA };
	    ContentResolver cr = ctx.getContentResolver();
	    Cursor metaCursor = cr.query(myUri, proj, null, null, null);
	    if (metaCursor != null) {
	        try {
	            if (metaCursor.moveToFirst()) {
	                result = metaCursor.getString(0);
	            }
	        } finally {
	            metaCursor.close();
	        }
	    }
	    if (result == null) {
	    	result = uri;
	    }
	    
	    // Keeps the text after the last '/', so "/sdcard/pics/a.jpg" becomes "a.jpg". With no '/',
	    // lastIndexOf gives -1, so the whole string is kept.
	    return result.substring(result.lastIndexOf("/") + 1);
	}
	
	/**
	 * Returns null when the provider gives no cursor or no rows. A cursor lacking the DATA column
	 * makes getColumnIndexOrThrow throw. The cursor is closed on every path out of the try.
	 */
	public static String getRealPathFromURI(Context ctx, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } finally {
            cursor.close();
        }
    }
	
	/**
	 * Builds the backup text for every entry, without the warning header. Any exception shows a
	 * toast and returns whatever was appended so far.
	 */
	public static String getAllEntriesAsTxt(ArrayList<NoteEntry> rawEntryArray, Context ctx) {
		StringBuilder sb = new StringBuilder();
		try {

			for (NoteEntry tempEntry : rawEntryArray) {
				// Each entry's sections come in this order: text, creation time, important,
				// folder, image, completed, next alarm, hour-min, weekday, month day, task ID.
				// Null values print as "null". The parsers turn "null" back into null for the
				// hour-min, weekday, month day and task fields.
				sb.append("\n# QwickNote Entry #\n" + tempEntry.getItemText()
						+ "\n# Entry creation time #\n"
						+ tempEntry.getCreationTimeMillis());
				sb.append("\n# Is_important? #\n" + tempEntry.isImportant());
				sb.append("\n# Folder name #\n" + tempEntry.getFolderName());
				sb.append("\n# Attached image #\n" + tempEntry.getPathToImageFile());
				sb.append("\n# Is_Completed? #\n" + tempEntry.isCompleted());
				// A stored alarm time wins. Otherwise an hour-min longer than two characters marks
				// a repeating alarm, and the next time becomes now plus the offset from
				// NoteReminderService. Any other entry writes 0.
				if (tempEntry.getAlarmTimeInMillis() > 0) {
					sb.append("\n# Next alarm time #\n" + tempEntry.getAlarmTimeInMillis());
				} else if (tempEntry.getHourMin() != null && tempEntry.getHourMin().length()>2 ) {
					//if repeating alarm, but alarm time not given, calculate one
					sb.append("\n# Next alarm time #\n" + (System.currentTimeMillis()
							+ NoteReminderService.getRepeatingAlarmTime(tempEntry)));
				} else {
					sb.append("\n# Next alarm time #\n0");
				}
				sb.append("\n# Alarm time Hr Min Sec #\n" + tempEntry.getHourMin());
				sb.append("\n# Alarm time Weekday #\n" + tempEntry.getWeekDay());
				sb.append("\n# Alarm time Date #\n" + tempEntry.getMonthDay());
				if (tempEntry.getGoogleTaskId() != null) {
					sb.append("\n# Google Task ID #\n" + tempEntry.getGoogleTaskId());
				} else {
					sb.append("\n# Google Task ID #\nnull");
				}
			}
		} catch (Exception e) {
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return sb.toString();
	}

	/**
	 * Writes the warning header and then every entry to qwicknote/qwicknotebackup.txt under
	 * external storage. FileOutputStream opens without append, so an earlier backup is replaced.
	 * Success and failure are both reported with a toast.
	 */
	public static void backupTxtToSDCard(ArrayList<NoteEntry> rawEntryArray, Context ctx) {
		final String dirName = "qwicknote";
		final String fileName = "qwicknotebackup.txt";
		OutputStreamWriter myOutWriter = null;
		try {
			File folderFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + dirName + "/");
			// mkdir's result is not checked. If the folder cannot be made, opening the stream
			// fails and the catch shows the exception message.
			folderFile.mkdir();
			File noteFile = new File(folderFile.getAbsolutePath(), fileName);
			folderFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(noteFile);
			myOutWriter = new OutputStreamWriter(fOut);
			
			// The header comes before the first entry tag, so it lands in element 0 of the
			// parsers' split and is skipped on restore.
			myOutWriter.append(ctx.getResources().getString(R.string.BACKUP_EDIT_WARNING));
			
			for (NoteEntry tempEntry : rawEntryArray) {
				myOutWriter.append("\n# QwickNote Entry #\n" + tempEntry.getItemText()
						+ "\n# Entry creation time #\n"
						+ tempEntry.getCreationTimeMillis());
				myOutWriter.append("\n# Is_important? #\n" + tempEntry.isImportant());
				myOutWriter.append("\n# Folder name #\n" + tempEntry.getFolderName());
				myOutWriter.append("\n# Attached image #\n" + tempEntry.getPathToImageFile());
				myOutWriter.append("\n# Is_Completed? #\n" + tempEntry.isCompleted());
				if (tempEntry.getAlarmTimeInMillis() > 0) {
					myOutWriter.append("\n# Next alarm time #\n" + tempEntry.getAlarmTimeInMillis());
				} else if (tempEntry.getHourMin() != null && tempEntry.getHourMin().length()>2 ) {
					//if repeating alarm, but alarm time not given, calculate one
					myOutWriter.append("\n# Next alarm time #\n" + (System.currentTimeMillis()
							+ NoteReminderService.getRepeatingAlarmTime(tempEntry)));
				} else {
					myOutWriter.append("\n# Next alarm time #\n0");
				}
				myOutWriter.append("\n# Alarm time Hr Min Sec #\n" + tempEntry.getHourMin());
				myOutWriter.append("\n# Alarm time Weekday #\n" + tempEntry.getWeekDay());
				myOutWriter.append("\n# Alarm time Date #\n" + tempEntry.getMonthDay());
				if (tempEntry.getGoogleTaskId() != null) {
					myOutWriter.append("\n# Google Task ID #\n" + tempEntry.getGoogleTaskId());
				} else {
					myOutWriter.append("\n# Google Task ID #\nnull");
				}
			}
			myOutWriter.close();
			fOut.close();
			Toast.makeText(ctx, "Backup file written to - sdcard/qwicknote", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
		} finally {
			// A write that fails part way still closes the writer and its stream.
			try {
				if (myOutWriter != null)
					myOutWriter.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads line by line and adds "\n" after each line, so non-empty output always ends in a
	 * newline. An IOException is logged, and the text read so far is returned; that text is empty
	 * if the file could not be opened.
	 */
	public static String getEntriesAsTxt(Context ctx, String filePath) {
		
		File file = new File(filePath);
		//read text from file

	    StringBuilder text = new StringBuilder();
	    try {
	        BufferedReader br = new BufferedReader(new FileReader(file));
	        String line;
	        try {
	            while ((line = br.readLine()) != null) {
	                text.append(line).append("\n");
	            }
	        } finally {
	            br.close();
	        }
	    }
	    catch (IOException e) {
	    	Logger.dbg("FileWriter", e.getMessage());
	    }
		return text.toString();
	}

	/**
	 * Splitting on the entry tag leaves any text before the first tag in element 0, which the loop
	 * skips by starting at 1. Text with no tag gives an empty list. A missing required section or
	 * a non-numeric time throws out of this method, since nothing here catches it.
	 */
	public static ArrayList<NoteEntry> parseEntriesFromText(Context ctx, String text) {
		//Make array for entries
		ArrayList<NoteEntry> noteEntryArray = new ArrayList<NoteEntry>();
		//Split text using our own tag
		String[] entry = text.split("# QwickNote Entry #");
		//loop through our array of entries ignoring tag
		for (int i = 1; i < entry.length; i++) {
			// Everything between the entry tag and the creation-time tag is the note text, trimmed
			// of its surrounding newlines.
			String itemText = entry[i].split("# Entry creation time #")[0].trim();
			long createdTime = Long.parseLong(entry[i].split("# Entry creation time #")[1].split("#")[0].trim());
			boolean isImportant = false;
			// String.split takes a regex, so this '?' makes the final 't' optional and the literal
			// '?' stays in the text. The value therefore sits at index 1 of the '#' split. For
			// example, "? #\ntrue\n# Folder" gives ["? ", "\ntrue\n", " Folder"], and index 1
			// trims to "true".
			if (entry[i].split("Is_important?").length > 1) {
				isImportant = Boolean.parseBoolean(entry[i].split("Is_important?")[1].split("#")[1].trim());
			}
			String attachedImagePath = "";
			// The important, image and completed sections are optional and default to false, empty
			// and false. All other sections are required.
			if (entry[i].split("# Attached image #").length > 1) {
				attachedImagePath = entry[i].split("# Attached image #")[1].split("#")[0].trim();
			}
			// Here the tag's closing '#' is consumed, so the value is element 0 of the '#' split.
			// For example, "\nWork\n# Attached" gives "\nWork\n", which trims to "Work".
			String folderName = entry[i].split("# Folder name #")[1].split("#")[0].trim();
			boolean isCompleted = false;
			if (entry[i].split("Is_Completed?").length > 1) {
				isCompleted = Boolean.parseBoolean(entry[i].split("Is_Completed?")[1].split("#")[1].trim());
			}
			long alarmTime = Long.parseLong(entry[i].split("# Next alarm time #")[1].split("#")[0].trim());
			String hourMin = entry[i].split("# Alarm time Hr Min Sec #")[1].split("#")[0].trim();
			if (hourMin.equals("null")) {
				hourMin = null;
			}
			String weekDay = entry[i].split("# Alarm time Weekday #")[1].split("#")[0].trim();
			if (weekDay.equals("null")) {
				weekDay = null;
			}
			String monthDay = entry[i].split("# Alarm time Date #")[1].split("#")[0].trim();
			if (monthDay.equals("null")) {
				monthDay = null;
			}
			// The task ID is an entry's last section, so all the remaining text is taken, with no
			// '#' split.
			String taskID = entry[i].split("# Google Task ID #")[1].trim();
			if (taskID.equals("null")) {
				taskID = null;
			}
			NoteEntry tempEntry = new NoteEntry(itemText, attachedImagePath, createdTime);
			tempEntry.setHourMin(hourMin);
			tempEntry.setWeekDay(weekDay);
			tempEntry.setMonthDay(monthDay);
		
			//set repeat modes by priority: day_of_month > week_day > hr_min
			if (hourMin != null && hourMin.length()>2) {
				// Later calls overwrite earlier ones. A five-character hour-min with a null
				// weekday and a non-empty month day sets the mode to 1 and then 3. If the hour-min
				// is not longer than two characters, no repeat mode is set.
				tempEntry.setRepeatMode(1);
				if (weekDay != null && weekDay.length() > 0) {
					tempEntry.setRepeatMode(2);
				}
				if (monthDay != null && monthDay.length() > 0) {
					tempEntry.setRepeatMode(3);
				}
			}

			tempEntry.setAlarmTimeInMillis(alarmTime);
			tempEntry.setFolderName(folderName);
			tempEntry.setImportant(isImportant);
			tempEntry.setCompleted(isCompleted);
		
			tempEntry.setGoogleTaskId(taskID);
			noteEntryArray.add(tempEntry);
		}
		return noteEntryArray;
	}
	
	/**
	 * Reads the whole file in 1024-char chunks, then parses it the same way parseEntriesFromText
	 * does. fileText is assigned only after the read loop finishes, so an IOException at any point
	 * leaves it empty and the result is an empty list.
	 */
	public static ArrayList<NoteEntry> restoreTxtToSDCard(Context ctx, String filePath) {
		//Make array for entries
		ArrayList<NoteEntry> noteEntryArray = new ArrayList<NoteEntry>();

		//read text from file
		
		File file = new File(filePath);
	    String fileText = "";
	    try {
	        BufferedReader br = new BufferedReader(new FileReader(file));
	        char[] buff = new char[1024];

	        StringBuilder response = new StringBuilder();
	        int read;
	        try {
	            while ((read = br.read(buff)) != -1) {
	                response.append(buff, 0, read);
	            }
	            fileText = response.toString();
	        } finally {
	            br.close();
	        }
	    }
	    catch (IOException e) {
	    	Logger.dbg("FileWriter", e.getMessage());
	    }

		//Split text using our own tag
		String[] entry = fileText.split("# QwickNote Entry #");
		//loop through our array of entries ignoring tag
		for (int i = 1; i < entry.length; i++) {
			String itemText = entry[i].split("# Entry creation time #")[0].trim();
			long createdTime = Long.parseLong(entry[i].split("# Entry creation time #")[1].split("#")[0].trim());
			boolean isImportant = false;
			if (entry[i].split("Is_important?").length > 1) {
				isImportant = Boolean.parseBoolean(entry[i].split("Is_important?")[1].split("#")[1].trim());
			}
			String attachedImagePath = "";
			if (entry[i].split("# Attached image #").length > 1) {
				attachedImagePath = entry[i].split("# Attached image #")[1].split("#")[0].trim();
			}
			String folderName = entry[i].split("# Folder name #")[1].split("#")[0].trim();
			boolean isCompleted = false;
			if (entry[i].split("Is_Completed?").length > 1) {
				isCompleted = Boolean.parseBoolean(entry[i].split("Is_Completed?")[1].split("#")[1].trim());
			}
			long alarmTime = Long.parseLong(entry[i].split("# Next alarm time #")[1].split("#")[0].trim());
			String hourMin = entry[i].split("# Alarm time Hr Min Sec #")[1].split("#")[0].trim();
			if (hourMin.equals("null")) {
				hourMin = null;
			}
			String weekDay = entry[i].split("# Alarm time Weekday #")[1].split("#")[0].trim();
			if (weekDay.equals("null")) {
				weekDay = null;
			}
			String monthDay = entry[i].split("# Alarm time Date #")[1].split("#")[0].trim();
			if (monthDay.equals("null")) {
				monthDay = null;
			}
			String taskID = entry[i].split("# Google Task ID #")[1].trim();
			if (taskID.equals("null")) {
				taskID = null;
			}
			NoteEntry tempEntry = new NoteEntry(itemText, attachedImagePath, createdTime);
			tempEntry.setHourMin(hourMin);
			tempEntry.setWeekDay(weekDay);
			tempEntry.setMonthDay(monthDay);
		
			//set repeat modes by priority: day_of_month > week_day > hr_min
			if (hourMin != null && hourMin.length()>2) {
				tempEntry.setRepeatMode(1);
				if (weekDay != null && weekDay.length() > 0) {
					tempEntry.setRepeatMode(2);
				}
				if (monthDay != null && monthDay.length() > 0) {
					tempEntry.setRepeatMode(3);
				}
			}
			tempEntry.setAlarmTimeInMillis(alarmTime);
			tempEntry.setFolderName(folderName);
			tempEntry.setImportant(isImportant);
			tempEntry.setCompleted(isCompleted);
		
			tempEntry.setGoogleTaskId(taskID);
			noteEntryArray.add(tempEntry);
		}
		return noteEntryArray;
	}
	
	/**
	 * Produces the same per-entry text as getAllEntriesAsTxt, with no header. Exceptions show a
	 * toast and return the partial text.
	 */
	public static String prepareEntryListForSharing(
			ArrayList<NoteEntry> rawEntryArray, Context ctx) {
		StringBuilder sb = new StringBuilder();
		try {

			for (NoteEntry tempEntry : rawEntryArray) {
				sb.append("\n# QwickNote Entry #\n" + tempEntry.getItemText()
						+ "\n# Entry creation time #\n"
						+ tempEntry.getCreationTimeMillis());
				sb.append("\n# Is_important? #\n" + tempEntry.isImportant());
				sb.append("\n# Folder name #\n" + tempEntry.getFolderName());
				sb.append("\n# Attached image #\n" + tempEntry.getPathToImageFile());
				sb.append("\n# Is_Completed? #\n" + tempEntry.isCompleted());
				if (tempEntry.getAlarmTimeInMillis() > 0) {
					sb.append("\n# Next alarm time #\n" + tempEntry.getAlarmTimeInMillis());
				} else if (tempEntry.getHourMin() != null && tempEntry.getHourMin().length()>2 ) {
					//if repeating alarm, but alarm time not given, calculate one
					sb.append("\n# Next alarm time #\n" + (System.currentTimeMillis()
							+ NoteReminderService.getRepeatingAlarmTime(tempEntry)));
				} else {
					sb.append("\n# Next alarm time #\n0");
				}
				sb.append("\n# Alarm time Hr Min Sec #\n" + tempEntry.getHourMin());
				sb.append("\n# Alarm time Weekday #\n" + tempEntry.getWeekDay());
				sb.append("\n# Alarm time Date #\n" + tempEntry.getMonthDay());
				if (tempEntry.getGoogleTaskId() != null) {
					sb.append("\n# Google Task ID #\n" + tempEntry.getGoogleTaskId());
				} else {
					sb.append("\n# Google Task ID #\nnull");
				}
			}
		} catch (Exception e) {
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return sb.toString();
	}
	
	/**
	 * extension is given without its dot, and the match is case-sensitive. ("txt", "notes.txt")
	 * returns "notes", while "notes.TXT" comes back unchanged.
	 */
	public static String stripExtension(String extension, String filename) {
		String fileExt = "." + extension;
		if (filename.endsWith(fileExt)) {
			return filename.substring(0, filename.length() - fileExt.length());
		}
		return filename;
	}
}
