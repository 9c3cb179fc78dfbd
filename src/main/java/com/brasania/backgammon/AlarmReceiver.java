/*
 * Receives the boot-completed broadcast and the alarms armed by Alarm. After boot it re-arms them
 * through Alarm.setDailyAlarm, since AlarmManager drops alarms on reboot. For an alarm it logs the
 * delay, and it starts AlarmService only when the alarm is fresh.
 */
package com.brasania.backgammon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context cntx, Intent intent) {

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Logger.addRecordToLog("ON BOOT COMPLETE");
			Alarm.setDailyAlarm(cntx);

		} else {
			Calendar calNow = Calendar.getInstance();
			calNow.setTimeInMillis(System.currentTimeMillis());
			try {
				Bundle extras = intent.getExtras();

				// A missing timeInMillis reads as 0, which makes the alarm look decades late, so
				// it is dropped. Null extras throw and end in the catch below.
				long alarmTimeInMillis = extras.getLong("timeInMillis");
				long differenceBetweenAlarmTimeAndTimeNow = calNow.getTimeInMillis() - alarmTimeInMillis;

				Logger.addRecordToLog("RECEIVED ALARM: " + getDate(alarmTimeInMillis, "dd/MM/yyyy HH:mm:ss") + " | " + getDate(calNow.getTimeInMillis(), "dd/MM/yyyy HH:mm:ss") + " | "
						+ differenceBetweenAlarmTimeAndTimeNow);

				// Five minutes is 300,000 ms. An alarm for 20:00 that arrives at 20:07 is 420,000
				// ms late and is dropped; one that arrives at 20:03 is forwarded.
				if (differenceBetweenAlarmTimeAndTimeNow > 1000 * 60 * 5) {// 5 min.
					Logger.addRecordToLog("OLD ALARM");
				} else {
					Intent service1 = new Intent(cntx, AlarmService.class);
					service1.putExtra("type", intent.getExtras().getString("type"));
					// Alarms armed by Alarm carry no lobby, so null is copied here, and
					// AlarmService reads a null lobby as a daily alarm.
					service1.putExtra("lobby", intent.getExtras().getString("lobby"));
					cntx.startService(service1);
					Logger.addRecordToLog("REDIRECT TO ALARMSERVICE");
				}

			} catch (Exception e) {
				// Any exception here means AlarmService is not started for this broadcast.
				Logger.addRecordToLog("ALARM ERROR: " + e.getMessage());
			}

		}
	}

	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}
}
