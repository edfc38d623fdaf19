/*
 * Prints, without asserting, what the main screen shows after a launcher-style start. It asks the
 * package manager for the app's launch intent and builds the activity class that intent names. It
 * idles the main looper for five seconds, then prints the folder name and each note's text with
 * line breaks turned into spaces. Last it prints the left drawer's item count and the right
 * drawer's folder names. Nothing is reset or saved first, so it shows whatever data the run starts
 * with.
 */
package com.gallelor.qwicknote;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.gallelor.qwicknote.model.NoteEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

/**
 * Starts the app the way the launcher does, under Robolectric, and prints what the main screen shows.
 * Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws if the named class is not an Activity. The cast to RollNoteActivity
		// below also assumes the launcher is the main screen.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Five seconds of idling lets delayed start-up work posted to the main looper run before
		// anything is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		RollNoteActivity main = (RollNoteActivity) activity;
		System.out.println("Started " + launcher.getSimpleName() + ", folder \"" + main.getLastViewedFolderName() + "\"");
		for (NoteEntry entry : main.getNoteFragment().getNoteEntryAdapter().getEntryList())
			System.out.println("  note: " + entry.getItemText().replace('\n', ' '));
		ListView left = (ListView) activity.findViewById(R.id.left_drawer);
		System.out.println("Left drawer: " + left.getAdapter().getCount() + " items");
		StringBuilder folders = new StringBuilder();
		// A separator is added only before the second and later folder names.
		for (int i = 0; i < main.getRightMenuItemsList().size(); i++)
			folders.append(i == 0 ? "" : ", ").append(main.getRightMenuItemsList().get(i).getFolderText());
		System.out.println("Right drawer (folders): " + folders);
	}
}
