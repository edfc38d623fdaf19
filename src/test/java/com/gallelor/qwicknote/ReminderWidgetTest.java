/*
 * Robolectric tests of note reminders and the home-screen widget. Notes are saved to Home, then
 * alarms are set either through the main screen's dialogs or directly on
 * AlarmManagerBroadcastReceiver. Each note's scheduled alarms are found in the shadow AlarmManager
 * by a request code in their saved intents, and firing an alarm means passing that intent back to
 * onReceive. The tests cover the alarm dialog, notifications and what tapping them opens, re-arm
 * intervals per repeat mode, the weekend rule, re-arming by NoteReminderService and BootReceiver,
 * and the widget's list and button intents handled by WidgetUpdater.
 */
package com.gallelor.qwicknote;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallelor.qwicknote.customviews.AlarmInfoDialog;
import com.gallelor.qwicknote.model.NoteEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.gallelor.qwicknote.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The reminder dialog, reminders, re-arming on start and boot, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class ReminderWidgetTest {

	/**
	 * One day in milliseconds; it is also the expected interval of a daily repeat.
	 */
	private static final long DAY = 86400000L;
	private Application app;
	/**
	 * Creation times start one hour before this test instance was made. Notes are spaced 1000 ms
	 * apart from it, so each gets its own alarm request code.
	 */
	private final long t0 = System.currentTimeMillis() - 3600000L;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resetStatics();
		returningUser();
	}

	@Test
	public void alarmMarkShowsNextTimeAndCancelRemovesTheAlarm() {
		// Two hours ahead, so the alarm stays in the future for the whole test.
		long at = System.currentTimeMillis() + 2 * 3600000L;
		NoteEntry saved = new NoteEntry("call Bob", "", t0);
		saved.setAlarmTimeInMillis(at);
		save("Home", saved);
		ActivityController<RollNoteActivity> c = startMain(null, 2000);
		// Turned while the dialog is open: the recreated screen drops it, as it has no note.
		row(c.get(), 0, R.id.alarmindicator).performClick();
		c.recreate();
		idle(2000);
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag(AlarmInfoDialog.TAG));
		RollNoteActivity a = c.get();
		NoteEntry note = entries(a).get(0);
		// The one-time timer takes a delay, so at minus now makes it fire at the note's alarm
		// time.
		new AlarmManagerBroadcastReceiver().setOnetimeTimer(a, at - System.currentTimeMillis(), note);
		assertEquals(1, alarms().getScheduledAlarms().size());

		View mark = row(a, 0, R.id.alarmindicator);
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
		idle(100);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag(AlarmInfoDialog.TAG)).getDialog();
		String when = new SimpleDateFormat("MMM dd, yyyy HH:mm").format(new Date(at));
		// The message is the ALARM_DESC string followed by the alarm time as MMM dd, yyyy HH:mm in
		// the default locale and zone.
		assertEquals(app.getString(R.string.ALARM_DESC) + when, shadowOf(dialog).getMessage().toString());
		// The negative button cancels: the scheduled alarm goes away and the note's alarm time
		// becomes 0.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, note.getAlarmTimeInMillis());
	}

	@Test
	public void pickedRemindersAreSetFirePostNotificationOpeningTheNoteAndRepeatingIsReArmed() {
		save("Home", new NoteEntry("pay rent", "", t0), new NoteEntry("water plants", "", t0 + 1000));
		ActivityController<RollNoteActivity> c = startMain(null, 2000);
		RollNoteActivity a = c.get();
		NoteEntry rent = find(a, "pay rent"), water = find(a, "water plants");
		// Tomorrow at the current time of day. Only the date goes into the picker, so the trigger
		// time is checked to within a minute.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);

		a.setAlarmFromDateTime(new AlarmManagerBroadcastReceiver(), rent);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		last(picker.getWindow().getDecorView(), DatePicker.class).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// OK must schedule a wall-clock wake-up alarm at the picked date.
		ok(picker, 100);
		ScheduledAlarm once = alarmsOf(rent).get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, once.type);
		assertEquals(tomorrow.getTimeInMillis(), once.triggerAtTime, 60000);

		a.setAlarmFromDateTime(new AlarmManagerBroadcastReceiver(), water);
		picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Spinner item 1 is expected to be the daily repeat, so the alarm falls one day from now.
		last(picker.getWindow().getDecorView(), Spinner.class).setSelection(1);
		ok(picker, 100);
		ScheduledAlarm daily = alarmsOf(water).get(0);
		assertEquals(System.currentTimeMillis() + DAY, daily.triggerAtTime, 60000);

		c.pause();
		// The alarm is fired by handing its saved intent straight to onReceive, and the
		// notification it posts must show the note's text.
		new AlarmManagerBroadcastReceiver().onReceive(app, shadowOf(once.operation).getSavedIntent());
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("pay rent", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The tap's pending intent may hold several intents; the last must open the main screen at
		// this note by its creation time.
		Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
		Intent open = opens[opens.length - 1];
		assertEquals(RollNoteActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(rent.getCreationTimeMillis(), open.getLongExtra(app.getString(R.string.EXTRA_ENTRY_CREATION_TIME), 0));

		// The fired daily alarm is re-armed as an elapsed-time repeating alarm with a one-day
		// interval.
		new AlarmManagerBroadcastReceiver().onReceive(app, shadowOf(daily.operation).getSavedIntent());
		assertEquals(DAY, intervalOf(water));
	}

	@Test
	public void reArmIntervalAndNextTimeFollowTheRepeatMode() {
		// Indexed by repeat mode, with mode 3 repeating every 30 days; index 0, like notes[0], is
		// unused.
		long[] intervals = { 0, DAY, 7 * DAY, 30 * DAY };
		NoteEntry[] notes = new NoteEntry[4];
		for (int mode = 1; mode <= 3; mode++) {
			notes[mode] = new NoteEntry("repeat " + mode, "", t0 + mode * 1000);
			notes[mode].setRepeatMode(mode);
			// The time string is hour;minute;second.
			notes[mode].setHourMin("8;0;0");
		}
		save("Home", notes[1], notes[2], notes[3]);
		for (int mode = 1; mode <= 3; mode++) {
			// Arms a timer one second out and fires its saved intent; the re-armed alarm's
			// interval must match the mode.
			new AlarmManagerBroadcastReceiver().setRepeatingTimer(app, 1000, notes[mode], true);
			Intent fired = shadowOf(alarmsOf(notes[mode]).get(0).operation).getSavedIntent();
			new AlarmManagerBroadcastReceiver().onReceive(app, fired);
			assertEquals(intervals[mode], intervalOf(notes[mode]));
		}

		// A daily time one hour ahead gives a delay of about one hour. Moving it two hours back
		// puts it one hour in the past, so the next run is 23 hours away. Seconds come from now,
		// hence the 2 s tolerance.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 1);
		NoteEntry daily = new NoteEntry("daily", "", t0);
		daily.setRepeatMode(1);
		daily.setHourMin(at.get(Calendar.HOUR_OF_DAY) + ";" + at.get(Calendar.MINUTE) + ";" + at.get(Calendar.SECOND));
		assertEquals(3600000L, NoteReminderService.getRepeatingAlarmTime(daily), 2000);
		at.add(Calendar.HOUR_OF_DAY, -2);
		daily.setHourMin(at.get(Calendar.HOUR_OF_DAY) + ";" + at.get(Calendar.MINUTE) + ";" + at.get(Calendar.SECOND));
		assertEquals(23 * 3600000L, NoteReminderService.getRepeatingAlarmTime(daily), 2000);

		// A passed day of a monthly reminder comes again on that day of the next month.
		NoteEntry monthly = new NoteEntry("monthly", "", t0);
		monthly.setRepeatMode(3);
		monthly.setMonthDay("1");
		monthly.setHourMin("0;0;0");
		Calendar next = Calendar.getInstance();
		// Month + 1 lets Calendar roll December over into January of the next year. The current
		// milliseconds stay in next, and the 2 s tolerance absorbs them.
		next.set(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
		assertEquals(next.getTimeInMillis() - System.currentTimeMillis(), NoteReminderService.getRepeatingAlarmTime(monthly), 2000);
	}

	@Test
	public void weekendRuleSkipsSaturdayAndSundayOnlyWhenTheFlagIsOff() {
		// The flag is set to false on this note only; the other note keeps its default.
		NoteEntry skip = new NoteEntry("skips weekend", "", t0);
		skip.setNoNotificationsOnWeekend(false);
		NoteEntry always = new NoteEntry("every day", "", t0 + 1000);
		save("Home", skip, always);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		TimeZone zone = TimeZone.getDefault();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		try {
			for (int day : new int[] { Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY }) {
				// A zone whole days ahead puts the phone's now on that week day.
				int ahead = (day - today + 7) % 7 * (int) DAY;
				// The zone keeps today's real offset plus the shift, and finally restores the real
				// zone for later tests.
				TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + ahead, "ahead"));
				// Clearing first makes size() count only what this fire posts.
				nm.cancelAll();
				fire(skip);
				// The skipping note may notify only on Friday.
				assertEquals(day == Calendar.FRIDAY ? 1 : 0, shadowOf(nm).size());
				fire(always);
				// The every-day note posts on each of the three days, read here under id 123.
				assertEquals("every day", shadowOf(nm).getNotification(123).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void serviceReArmsSavedAlarmsAndBootStartsItAndRefreshesWidgets() {
		NoteEntry once = new NoteEntry("dentist", "", t0);
		once.setAlarmTimeInMillis(System.currentTimeMillis() + 7200000L);
		NoteEntry daily = new NoteEntry("stretch", "", t0 + 1000);
		daily.setRepeatMode(1);
		daily.setHourMin("7;30;0");
		NoteEntry past = new NoteEntry("expired", "", t0 + 2000);
		past.setAlarmTimeInMillis(System.currentTimeMillis() - 1000);
		save("Home", once, daily, past);

		// The start command makes the service re-arm alarms from the saved notes.
		Robolectric.buildService(NoteReminderService.class).create().startCommand(0, 1);
		// The one-time alarm is set back at its saved time, the daily one is marked with
		// isRepeatingAfterRestore = 1, and the expired one gets no alarm.
		assertEquals(once.getAlarmTimeInMillis(), alarmsOf(once).get(0).triggerAtTime, 5000);
		assertEquals(1, shadowOf(alarmsOf(daily).get(0).operation).getSavedIntent().getIntExtra("isRepeatingAfterRestore", 0));
		assertTrue(alarmsOf(past).isEmpty());

		NoteReminderService.bIsRunning = false; // a fresh process after the reboot
		// Boot must start the reminder service and broadcast a widget update addressed to
		// WidgetUpdater.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(NoteReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(WidgetUpdater.class.getName(), refresh.getComponent().getClassName());
		assertEquals("android.appwidget.action.APPWIDGET_UPDATE", refresh.getAction());

		// The system's own update (a widget added) has no key of ours and still reaches onUpdate.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetUpdater.class, R.layout.widgetlayout);
		// Cleared so the next started service is the one this onReceive starts.
		shadowOf(app).clearStartedServices();
		new WidgetUpdater().onReceive(app, new Intent(refresh.getAction()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
		assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void widgetListsImportantNotesNewestFirstAndItsButtonsOpenTheApp() {
		NoteEntry[] notes = new NoteEntry[4];
		for (int i = 0; i < 4; i++) {
			notes[i] = new NoteEntry("note " + i, "", t0 + i * 1000);
			// Every note except note 2 is important.
			notes[i].setImportant(i != 2);
		}
		save("Home", notes);
		RemoteViewsService.RemoteViewsFactory list = Robolectric.buildService(WidgetService.class).create().get()
				.onGetViewFactory(new Intent());
		list.onDataSetChanged();
		// Three important notes, newest creation time first: 3, 1, 0.
		assertEquals(3, list.getCount());
		assertEquals("note 3", rowText(list.getViewAt(0)));
		assertEquals("note 1", rowText(list.getViewAt(1)));
		assertEquals("note 0", rowText(list.getViewAt(2)));

		Intent add = click("ADD_CLICKED");
		// The add button's intent adds one empty note to the four saved ones; find throws if no
		// note has empty text.
		assertEquals(5, entries(startMain(add, 2000).get()).size());
		find(RollNoteActivity.get(), "");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The camera path needs mounted storage and the media-store provider, as in the image
		// tests.
		Robolectric.buildContentProvider(ImageNoteTest.MediaScanner.class).create(android.provider.MediaStore.AUTHORITY);
		Intent cam = click("CAMERA_CLICKED");
		RollNoteActivity b = startMain(cam, 2000).get();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE,
				shadowOf(b).getNextStartedActivityForResult().intent.getAction());
		Intent icon = click("ICON_CLICKED");
		// The icon only opens the app, with neither the add nor the camera extra.
		assertFalse(icon.hasExtra(app.getString(R.string.EXTRA_ENTRY_ADD)) || icon.hasExtra(app.getString(R.string.EXTRA_ENTRY_CAMERA)));
	}

	private Intent click(String button) {
		// A widget button press is a broadcast whose action is the package name plus the button
		// name, and it must start the main screen.
		new WidgetUpdater().onReceive(app, new Intent("com.gallelor.qwicknote." + button));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(RollNoteActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private String rowText(RemoteViews row) {
		// Inflates the row into a throwaway parent and reads its content text.
		View v = row.apply(app, new FrameLayout(app));
		return ((TextView) v.findViewById(R.id.content)).getText().toString();
	}

	private void fire(NoteEntry note) {
		// Schedules a one-time alarm one second out and fires it at once through onReceive,
		// without waiting for the clock.
		new AlarmManagerBroadcastReceiver().setOnetimeTimer(app, 1000, note);
		new AlarmManagerBroadcastReceiver().onReceive(app, shadowOf(alarmsOf(note).get(0).operation).getSavedIntent());
	}

	private static NoteEntry find(RollNoteActivity a, String text) {
		for (NoteEntry e : entries(a))
			if (text.equals(e.getItemText())) return e;
		// If no note matches, the test fails with the searched text as message.
		throw new AssertionError(text);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class));
	}

	private List<ScheduledAlarm> alarmsOf(NoteEntry note) {
		List<ScheduledAlarm> found = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1) == (int) note.getCreationTimeMillis() % 100000)
				found.add(alarm);
		return found;
	}

	/** The repeat interval of the note's re-armed (inexact repeating) alarm. */
	private long intervalOf(NoteEntry note) {
		for (ScheduledAlarm alarm : alarmsOf(note))
			if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) return alarm.interval;
		return -1;
	}

	/** The last view of that type in layout order (the time picker holds its own AM/PM spinner). */
	private static <T extends View> T last(View v, Class<T> type) {
		List<T> all = views(v, type, new ArrayList<T>());
		// Throws when the tree holds no view of that type.
		return all.get(all.size() - 1);
	}
}
