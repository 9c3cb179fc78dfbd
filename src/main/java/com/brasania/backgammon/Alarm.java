package com.brasania.backgammon;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm {

	public static int TODAY_INTENT_ID = 51344;
	public static int TOMORROW_INTENT_ID = 51345;

	public static void setDailyAlarm(Context cntx) {
	}
	
	 private static void setAlarmForOs(Context cntx, long timeInMillis, PendingIntent sender){
			int currentapiVersion = Build.VERSION.SDK_INT;
			final AlarmManager alarmManager = (AlarmManager) cntx
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP takes wall-clock time and wakes the device; plain set() lets the system
			// defer or batch delivery from API 19 on.
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	 }

	 @TargetApi(23)
	 private void setExactAndAllowWhileIdle(AlarmManager alarmManager, long timeInMillis, PendingIntent sender){
	     alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	 }

	 @TargetApi(19)
	 private void setAlarmExact(AlarmManager alarmManager, long timeInMillis, PendingIntent sender){
	     alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	 }

	/**
	 * Formats in the device's default time zone and locale. A new SimpleDateFormat is made on each
	 * call because instances are not thread-safe.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

}
