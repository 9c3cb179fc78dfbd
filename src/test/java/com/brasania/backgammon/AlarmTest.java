/*
 * Sends a boot broadcast and checks the alarms it arms against 20:00 local time. The last alarm
 * must fire tomorrow at 20:00 with RTC_WAKEUP and type daily. When today's 20:00 is still ahead,
 * an earlier alarm for today must also exist. Firing that PendingIntent must start AlarmService.
 */
package com.brasania.backgammon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void bootArmsTheDailyAlarmWhichStartsAlarmService() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// Builds today's 20:00:00.000 in the default time zone, which is the instant the alarms
		// are compared against.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 20);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// For example, run at 18:30 two alarms are expected, and run at 21:00 only tomorrow's
		// alarm is expected.
		boolean todayAhead = today.getTimeInMillis() > System.currentTimeMillis();
		assertEquals(todayAhead ? 2 : 1, alarms.size());

		ScheduledAlarm last = alarms.get(alarms.size() - 1);
		assertEquals(AlarmManager.RTC_WAKEUP, last.getType());
		assertEquals(tomorrow.getTimeInMillis(), last.getTriggerAtMs());
		if (todayAhead) {
			assertEquals(today.getTimeInMillis(), alarms.get(0).getTriggerAtMs());
		}
		Intent fired = shadowOf(last.operation).getSavedIntent();
		assertEquals("daily", fired.getStringExtra("type"));
		// The timeInMillis extra equals the trigger time, so when the alarm fires on schedule it
		// passes the receiver's five-minute freshness check.
		assertEquals(tomorrow.getTimeInMillis(), fired.getLongExtra("timeInMillis", 0));

		// Sends the PendingIntent as the alarm manager would, and the idle that follows delivers
		// it to the receiver.
		last.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
