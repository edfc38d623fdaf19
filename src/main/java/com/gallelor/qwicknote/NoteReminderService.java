package com.gallelor.qwicknote;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.gallelor.qwicknote.model.Const;
import com.gallelor.qwicknote.model.NoteEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class NoteReminderService extends Service {

	// reference to broadcastreceiver
	private BroadcastReceiver broadcastReceiver;
	
	public static boolean bIsRunning = false;
	public static boolean bIsStopping = false;

	
	@Override
	public void onCreate() {
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start the service.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (broadcastReceiver != null)
			unregisterReceiver(broadcastReceiver);
	
		bIsRunning = false;
	}
	
	

	public void handleStart(Intent intent, int startId) {
		
		// Register Receiver, once per service instance; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_ALL_APPS);
		if (broadcastReceiver == null) {
			broadcastReceiver = new AlarmManagerBroadcastReceiver();
			registerReceiver(broadcastReceiver, intentFilter);
		}
		// Alarms are re-armed from the saved notes every time the service is started.
		resetAlarms(NoteReminderService.this, (AlarmManagerBroadcastReceiver)broadcastReceiver);
		
		bIsRunning = true;
	}
	
	 @Override
	 public int onStartCommand(final Intent intent, final int flags,
	 final int startId) {
		handleStart(intent, startId);
	 // Not sticky: if the process is killed, the service is not restarted until startService is
	 // called again.
	 return START_NOT_STICKY;
	 }
	 
	//called when all clients have disconnected from it. 
	 @Override
	 public boolean onUnbind(Intent intent) {
		 return super.onUnbind(intent);
	 }
	 
	 /**
	  * Start the service if it isn't already running.
	  */
	 public static void startServiceIfNeeded(final Context context) {
	 // bIsRunning is set only after alarms are reset and is cleared in onDestroy. While it is
	 // true, no start is sent, and it starts false in a new process.
	 if(bIsRunning == false) {
	 context
	 .startService(new Intent(context, NoteReminderService.class));
	 	}
	 }
	 

	 
	 public static void resetAlarms(Context ctx, AlarmManagerBroadcastReceiver broadcastReceiver) {
			
			ArrayList<NoteEntry> noteEntries = NoteEntry.getAllSavedNoteEntries(ctx); 
			
			for(NoteEntry currentNote : noteEntries) {
				
				String hrMin = currentNote.getHourMin();
				
				// A future one-time alarm takes precedence. Otherwise a note with a time string
				// gets a repeating alarm, and a past one-time alarm with no time string gets none.
				if(currentNote.getAlarmTimeInMillis() > 0
						&& currentNote.getAlarmTimeInMillis() > System.currentTimeMillis()) {
					// Alarm time has not expired yet, restart it as one time alarm
			
						Log.d("RESET", "### alarm time > 0 - " + currentNote.getHourMin());
						
						if (currentNote != null) {
							Log.d("RESET", "### hrMin < 2 - " + currentNote.getHourMin());
							// The timer takes a delay from now, not an absolute time.
							broadcastReceiver.setOnetimeTimer(ctx, 
									(currentNote.getAlarmTimeInMillis() - System.currentTimeMillis()), currentNote);
						}					
				} else if(hrMin != null && hrMin.length() >= 2) {

						long timeFromNow = getRepeatingAlarmTime(currentNote);
						
						Log.d("RESET", "### time from now - " + timeFromNow);
				
						broadcastReceiver.setRepeatingTimer(ctx, timeFromNow, 
												currentNote, true);
				}
			}
		}

/**
 * hrMin must be "hour;min;sec" with three integers, or parsing throws. Repeat modes other than 1,
 * 2 and 3 return 0.
 */
public static long getRepeatingAlarmTime (NoteEntry currentNote) {
		/** Return  time period in miliseconds from NOW till next alarm*/
		long retValue = 0;
		String hrMin = currentNote.getHourMin();
		
		if(currentNote.getRepeatMode() == 1) {
							
			//DAILY - Calendar 24 hour format
			int hour = Integer.parseInt(hrMin.split(";")[0]);
			int min = Integer.parseInt(hrMin.split(";")[1]);
			int sec = Integer.parseInt(hrMin.split(";")[2]);
			
			// Get calendar set to current date and time 
			Calendar c1 = Calendar.getInstance(); 
			c1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH),
					c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));

			// Get calendar set to alarm date and time. So we can after compare.
			Calendar c2 = Calendar.getInstance();
			c2.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DATE),
					hour, min, sec);
			
			// if current time is after alarm time, jump to other day
			if((c1.getTimeInMillis() - c2.getTimeInMillis()) > 0) {
				// Example: now 10:00:00 and alarm 09:00:00 differ by 3,600,000 ms, so 86,400,000 -
				// 3,600,000 = 82,800,000 ms (23 h) until tomorrow's alarm.
				retValue = Math.abs(Const.MILLISECONDS_IN_A_DAY - (c1.getTimeInMillis() - c2.getTimeInMillis())); 
			} else {
				retValue = Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis());
			}
			
			
		} else if(currentNote.getRepeatMode() == 2) {
				
			//WEEKLY - calendar 24 hour format
			int hour = Integer.parseInt(hrMin.split(";")[0]);
			int min = Integer.parseInt(hrMin.split(";")[1]);
			int sec = Integer.parseInt(hrMin.split(";")[2]);
			// Uses Calendar's weekday numbering, where SUNDAY is 1 and SATURDAY is 7.
			int day = Integer.parseInt(currentNote.getWeekDay());
									
			// Get calendar set to current date and time 
			Calendar c1 = Calendar.getInstance(); 
			c1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH),
					c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));

			// Get calendar set to alarm date and time. So we can after compare.
			Calendar c2 = Calendar.getInstance();
			// Moves c2 to that weekday in the current week. The get(DATE) below reads the
			// resulting date before the time is set.
			c2.set(Calendar.DAY_OF_WEEK, day);
			c2.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), c2.get(Calendar.DATE),
					hour, min, sec);
			// if current time is after alarm time, jump to other week
			if((c1.getTimeInMillis() - c2.getTimeInMillis()) > 0) {
				
				// A passed weekday time is pushed a fixed 7 × 86,400,000 = 604,800,000 ms ahead.
				retValue = Math.abs(Const.MILLISECONDS_IN_A_WEEK - (c1.getTimeInMillis() - c2.getTimeInMillis())); 
			
			} else {
				retValue = Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis());	
			}
														
			
		} else if(currentNote.getRepeatMode() == 3) {
			
			//MONTHLY - Calendar 24 hour format
			int hour = Integer.parseInt(hrMin.split(";")[0]);
			int min = Integer.parseInt(hrMin.split(";")[1]);
			int sec = Integer.parseInt(hrMin.split(";")[2]);
			int monthDay = Integer.parseInt(currentNote.getMonthDay());
			
			// Get calendar set to current date and time 
			Calendar c1 = Calendar.getInstance(); 
			c1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH),
					c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));

			// Get calendar set to alarm date and time. So we can after compare.
			Calendar c2 = Calendar.getInstance();
			// A monthDay past the month's length rolls into the next month under Calendar's
			// default lenient mode.
			c2.set(c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), monthDay,
					hour, min, sec);
			
			
			// if current time is after alarm time, jump to other month
			if((c1.getTimeInMillis() - c2.getTimeInMillis()) > 0) {
				
				// A passed day moves to the same day of the next month.
				c2.add(Calendar.MONTH, 1);
				retValue = c2.getTimeInMillis() - c1.getTimeInMillis(); 
			} else {
				retValue = Math.abs(c1.getTimeInMillis() - c2.getTimeInMillis());
			}
			

		}
		
		return retValue;
	}

}
