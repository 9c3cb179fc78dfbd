/*
 * Tests AlarmReceiver by broadcasting an alarm intent stamped with a firing time, then checking
 * which service, if any, it started. An on-time alarm must start AlarmService with its type and
 * lobby copied over. An alarm more than five minutes old must start nothing.
 */
package com.brasania.backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent fire(long timeInMillis) {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("timeInMillis", timeInMillis)
				.putExtra("type", "tournament").putExtra("lobby", "L3"));
		// Robolectric queues broadcast delivery on the main looper, so without this idle the
		// receiver never runs and no service is started.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when no service was started, which the stale-alarm test asserts.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void alarmOnTimeStartsAlarmServiceWithTypeAndLobby() {
		Intent started = fire(System.currentTimeMillis());
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		assertEquals("tournament", started.getStringExtra("type"));
		assertEquals("L3", started.getStringExtra("lobby"));
	}

	@Test
	public void alarmMoreThanFiveMinutesOldStartsNothing() {
		// 1000 * 60 * 6 = 360000 ms, which is six minutes and so one minute past the five-minute
		// limit the test name states.
		assertNull(fire(System.currentTimeMillis() - 1000 * 60 * 6));
	}
}
