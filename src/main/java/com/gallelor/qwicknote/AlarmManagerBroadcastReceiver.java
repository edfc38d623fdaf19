/*
 * Schedules per-note reminder alarms with AlarmManager and turns each firing into a status-bar
 * notification. Each scheduling method keys its PendingIntent on a number derived from the note's
 * creation time, and puts it in the request code, the data URI, the action and a requestCode
 * extra. onReceive matches that number against all saved entries to find which note fired. A
 * one-shot alarm set after a restore carries isRepeatingAfterRestore=1, and onReceive turns it
 * into an inexact repeating alarm through setRepeatingTimer. CancelAlarm must build the same
 * intent to remove an alarm, so the key recipe has to match in every method.
 */
package com.gallelor.qwicknote;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.gallelor.qwicknote.model.Const;
import com.gallelor.qwicknote.model.NoteEntry;
import com.gallelor.qwicknote.utils.Logger;
import com.gallelor.qwicknote.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Looked up again on every sendNotification call, which is the only place that reads it.
	 */
	private NotificationManager mNotificationManager;

	public static final String ONE_TIME = "onetime";
	
	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

	    // The partial wake lock keeps the CPU running while entries are loaded and notifications
	    // are posted; it is released only after the loop, at the end of the method.
	    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");

	    //Acquire the lock
	    wakeLock.acquire();
		
		// Bundle.getInt returns 0 when the key is absent, which is the case for alarms set by
		// SetAlarm.
		int requestCode = intent.getExtras().getInt("requestCode");
		
		// Only setRepeatingTimer with isRepeatingAfterRestore true puts 1 here; alarms from
		// SetAlarm and setOnetimeTimer read 0.
		int isRepeatingAfterRestore = intent.getExtras().getInt("isRepeatingAfterRestore"); //if 1, needs to reset alarm
		
		ArrayList<NoteEntry> entryList = NoteEntry.getAllSavedNoteEntries(context);
		Iterator<NoteEntry> iterator = entryList.iterator();
		while(iterator.hasNext()) {
			NoteEntry noteEntry = iterator.next();
			// The cast applies before the %, so the long creation time is first truncated to int
			// and then reduced; for example 1000123 gives 123. Every entry with that key is
			// processed, so notes whose keys collide are all handled.
			if ((int)noteEntry.getCreationTimeMillis()%100000==requestCode ) {
				
				// An entry whose hour-minute text is missing or shorter than three characters has
				// its alarm time set to 0 on the loaded entry object.
				if((noteEntry.getHourMin() == null||noteEntry.getHourMin().length()<3) ) {
					noteEntry.setAlarmTimeInMillis(0);
				}
				
				if(isRepeatingAfterRestore==1) {
					Logger.warn(requestCode+"", "######## Saved entry text: "+(int)noteEntry.getCreationTimeMillis()%100000+" text: "+noteEntry.getItemText()+" RequestCode: "+requestCode);
					// Repeat mode 1, 2 or 3 picks a day, week or month interval; any other mode
					// leaves 0, which is then passed on as both the first delay and the interval.
					long alarmTimeInMillis=0;
					
					if(noteEntry.getRepeatMode()==1){
						alarmTimeInMillis=Const.MILLISECONDS_IN_A_DAY; 
					} else if(noteEntry.getRepeatMode()==2){
						alarmTimeInMillis=Const.MILLISECONDS_IN_A_WEEK;
					} else if(noteEntry.getRepeatMode()==3){
						// 86400000 * 30 = 2,592,000,000 overflows an int, which is why the long
						// constant is used here.
						alarmTimeInMillis=Const.MILLISECONDS_IN_A_MONTH;
					}
					
					// Passing false makes setRepeatingTimer cancel this one-shot alarm and replace
					// it with an inexact repeating one whose intent has no restore flag, so later
					// firings do not reschedule again.
					setRepeatingTimer(context, alarmTimeInMillis, noteEntry, false);
				}
				
				// With the flag false, no notification is sent on Saturday or Sunday. The continue
				// stops the second check from sending a duplicate.
				if(!noteEntry.isNoNotificationsOnWeekend()&&Calendar.getInstance().get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY&&Calendar.getInstance().get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY) {
					sendNotification(noteEntry.getItemText(), context,noteEntry);
					continue;
				}
				// When the flag is true, the notification is sent on every day of the week.
				if(noteEntry.isNoNotificationsOnWeekend()){
					sendNotification(noteEntry.getItemText(), context,noteEntry);
				}
			}
		}
		
		//Release the lock
		wakeLock.release();

	}
	
	/**
	 * Fires every 5 seconds from now with request code 0 and no data or action, so its intents
	 * reach onReceive with requestCode 0.
	 */
	public void SetAlarm(Context context)
	{ 
		AlarmManager am=( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
		i.putExtra(ONE_TIME, Boolean.FALSE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*5, pi);

	}

	/**
	 * A null context leaves the entry unchanged and cancels nothing.
	 */
	public void CancelAlarm(Context context, NoteEntry entry)
	{
		if(context!=null)
		{
		    // AlarmManager finds the alarm through Intent.filterEquals, which compares component,
		    // action and data but not extras, so the data and action here must match those used
		    // when the alarm was scheduled.
		    Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		    intent.putExtra("requestCode", (int)entry.getCreationTimeMillis()%100000);
		    intent.setData(Uri.parse("custom://" + entry.getCreationTimeMillis()%100000));
		    intent.setAction(String.valueOf(entry.getCreationTimeMillis()%100000));
		    
		    // These resets change only the passed entry object. Because setRepeatingTimer calls
		    // this method, scheduling a repeat also clears the entry's hour-minute text.
		    entry.setAlarmTimeInMillis(0);
		    entry.setHourMin("");
		    
		    PendingIntent sender = PendingIntent.getBroadcast(context, (int)entry.getCreationTimeMillis()%100000, intent, 0);

		    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		    alarmManager.cancel(sender);
		}
	}

	/**
	 * Schedules one wall-clock alarm at now plus the given delay; FLAG_CANCEL_CURRENT replaces any
	 * earlier PendingIntent with the same key, so the new extras are the ones delivered.
	 */
	public void setOnetimeTimer(Context context, long alarmTimeInMillisFromNow, NoteEntry entry){
		
		AlarmManager am=( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
		i.putExtra(ONE_TIME, Boolean.TRUE);
		i.setData(Uri.parse("custom://" + entry.getCreationTimeMillis()%100000));
		i.setAction(String.valueOf(entry.getCreationTimeMillis()%100000));
		i.putExtra("requestCode", (int)entry.getCreationTimeMillis()%100000);
		PendingIntent pi = PendingIntent.getBroadcast(context, (int)entry.getCreationTimeMillis()%100000, i, PendingIntent.FLAG_CANCEL_CURRENT);
			
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+alarmTimeInMillisFromNow, pi);

	}
	
	
	/**
	 * Schedules the alarm of the entry. After a restore it is set once; otherwise the
	 * existing alarm is cancelled and an inexact repeating alarm is set.
	 * @param context
	 * @param timePeriodFromNow number of milliseconds to delay the first time, also used as the repeat interval
	 */
	public void setRepeatingTimer(Context context, long timePeriodFromNow, NoteEntry entry, boolean isRepeatingAfterRestore){

		AlarmManager am=( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);
		i.setData(Uri.parse("custom://" + entry.getCreationTimeMillis()%100000));
		i.setAction(String.valueOf(entry.getCreationTimeMillis()%100000));
		i.putExtra("requestCode", (int)entry.getCreationTimeMillis()%100000);
		
		// Restore path: a single wall-clock alarm one period from now, flagged so that onReceive
		// converts it into a repeating alarm when it fires.
		if(isRepeatingAfterRestore) {
			i.putExtra("isRepeatingAfterRestore", 1);
			PendingIntent pi = PendingIntent.getBroadcast(context, (int)entry.getCreationTimeMillis()%100000, i, PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+timePeriodFromNow, pi);
		} else {
			CancelAlarm(context, entry);
			PendingIntent pi = PendingIntent.getBroadcast(context, (int)entry.getCreationTimeMillis()%100000, i, PendingIntent.FLAG_CANCEL_CURRENT);		
			// The first repeat comes one full period after now on the elapsed-realtime clock; with
			// a daily period it first fires about 24 hours later, and inexact delivery lets the
			// system shift it.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+timePeriodFromNow, timePeriodFromNow, pi);
		}

	}
	
	private void sendNotification(String msg, Context ctx, NoteEntry entry) { 
        mNotificationManager = (NotificationManager)
        ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
         
        // The sound preference is used when it is longer than two characters, and its path is also
        // shown as a toast; otherwise the system default notification sound is used.
        Uri alarmSound;
        if (PreferenceUtils.getNotificationSoundPreference(ctx) != null&&PreferenceUtils.getNotificationSoundPreference(ctx).length()>2){
        	alarmSound = Uri.parse(
        	    PreferenceUtils.getNotificationSoundPreference(ctx));
        	Toast.makeText(ctx, alarmSound.getPath(), Toast.LENGTH_LONG).show();
        } else {
        	alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        

        NotificationCompat.Builder mBuilder = 
        new NotificationCompat.Builder(ctx); 
        Intent adIntent = new Intent(ctx, RollNoteActivity.class); 

        if(entry!=null) {
        	adIntent.putExtra(ctx.getResources().getString(R.string.EXTRA_ENTRY_CREATION_TIME), entry.getCreationTimeMillis());
        	adIntent.putExtra(ctx.getResources().getString(R.string.EXTRA_ENTRY_FOLDER_NAME), entry.getFolderName());
        }
        // Replaced further down by the back-stack PendingIntent, which is the content intent the
        // notification ends up with.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 123, adIntent, 0);
        
        mBuilder
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(ctx.getResources().getString(R.string.ALARM_TITLE))
        .setContentText(msg)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_VIBRATE)
        .setSound(alarmSound, AudioManager.STREAM_MUSIC)
        .setContentIntent(null) 
        .setContentIntent(contentIntent);
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx); 

        // Adds the back stack for the Intent (but not the Intent itself) 
        stackBuilder.addParentStack(RollNoteActivity.class); 

        // Adds the Intent that starts the Activity to the top of the stack 
        stackBuilder.addNextIntent(adIntent); 
        // FLAG_CANCEL_CURRENT recreates the PendingIntent each time, so a tap delivers the extras
        // of the latest entry rather than an earlier one.
        PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, 
                            PendingIntent.FLAG_CANCEL_CURRENT); 

        mBuilder.setContentIntent(resultPendingIntent); 
        // This second call sets the sound again without the music stream argument, replacing the
        // earlier stream choice.
        mBuilder.setSound(alarmSound);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(); 
        inboxStyle.setBigContentTitle(ctx.getResources().getString(R.string.ALARM_TITLE)); 
        inboxStyle.addLine(msg); 
        mBuilder.setStyle(inboxStyle); 
       
        // With the fixed id 123, each reminder replaces the notification still showing from the
        // previous one.
        mNotificationManager.notify(123, mBuilder.build()); 
	} 
}
