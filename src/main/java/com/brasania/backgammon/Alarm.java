/*
 * Schedules the daily reminder broadcasts that AlarmReceiver handles. setDailyAlarm sets a
 * Calendar to today at DAILY_ALARM_HOUR:00:00.000 local time. It then hands one or two trigger
 * times to the private overload, which wraps each one in a broadcast PendingIntent and registers
 * it with AlarmManager. Each trigger time is also stored in its intent, so the receiver can tell
 * how late the alarm fired.
 */
package com.brasania.backgammon;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm {

	/**
	 * Separate request codes give today's and tomorrow's alarms separate PendingIntents; with one
	 * shared code the second call would overwrite the first.
	 */
	public static int TODAY_INTENT_ID = 51344;
	public static int TOMORROW_INTENT_ID = 51345;
	/**
	 * Hour of day on the 24-hour clock, so 20 arms the alarm for 20:00 local time.
	 */
	public static int DAILY_ALARM_HOUR = 20;

	/**
	 * Arms the daily alarm for today's DAILY_ALARM_HOUR while that is still ahead, and for the same
	 * time tomorrow. A time just past is skipped, since AlarmService re-arms from inside the alarm
	 * it is handling.
	 */
	public static void setDailyAlarm(Context cntx) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, DAILY_ALARM_HOUR);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The check is strictly later: a call at 19:30 arms both alarms, while a call at exactly
		// 20:00:00 or at 20:10 arms only tomorrow's.
		if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
			setDailyAlarm(cntx, calendar.getTimeInMillis(), TODAY_INTENT_ID);
		}
		// Adding to DAY_OF_MONTH rolls into the next month or year, so 31 Dec becomes 1 Jan.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		setDailyAlarm(cntx, calendar.getTimeInMillis(), TOMORROW_INTENT_ID);
	}

	private static void setDailyAlarm(Context cntx, long timeInMillis, int requestCode) {
		Intent intent = new Intent(cntx, AlarmReceiver.class);
		intent.putExtra("timeInMillis", timeInMillis);
		intent.putExtra("type", "daily");
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and swaps in the new
		// extras, so re-arming replaces the alarm instead of adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(cntx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setAlarmForOs(cntx, timeInMillis, sender);
		Logger.addRecordToLog("SET ALARM: " + getDate(timeInMillis, "dd/MM/yyyy HH:mm:ss"));
	}
	
	 private static void setAlarmForOs(Context cntx, long timeInMillis, PendingIntent sender){
			final AlarmManager alarmManager = (AlarmManager) cntx
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock time and wakes the device. set() may be delivered late,
			// which AlarmReceiver measures against the stored time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	 }

	 @TargetApi(23)
	 private void setExactAndAllowWhileIdle(AlarmManager alarmManager, long timeInMillis, PendingIntent sender){
	     // Needs API 23 at run time; @TargetApi only silences the lint check, so callers must test
	     // the SDK version first.
	     alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	 }

	 @TargetApi(19)
	 private void setAlarmExact(AlarmManager alarmManager, long timeInMillis, PendingIntent sender){
	     alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	 }

	/**
	 * Formats with the default locale and time zone; here it builds log text.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

}
