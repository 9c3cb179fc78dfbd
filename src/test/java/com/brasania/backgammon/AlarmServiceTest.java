/*
 * Seeds the app's private preferences, starts AlarmService with a type and lobby, and then
 * inspects the notifications it posted and the broadcasts it sent. The service reads the stored
 * texts while handling the command, so each test writes its preferences before calling start. A
 * typed alarm shows the text stored under its type. A daily alarm shows alarmMessage, or a daily
 * message after a login the same day.
 */
package com.brasania.backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file is named after the package, and the tests store their notification
	 * texts there.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	/** Starts AlarmService as AlarmReceiver does and returns the notifications it posted. */
	private List<Notification> start(String type, String lobby) {
		Intent intent = new Intent(app, AlarmService.class).putExtra("type", type).putExtra("lobby", lobby);
		// The command runs synchronously under Robolectric with flags 0 and start id 1, so
		// everything it posts exists by the time this returns.
		Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String message(Notification n) {
		// The shown text travels in the notificationMessage extra of the intent saved in the
		// content PendingIntent.
		return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notificationMessage");
	}

	@Test
	public void typedAlarmShowsTheTextStoredUnderItsType() {
		prefs.edit().putString("tournament", "The tournament starts").commit();
		List<Notification> shown = start("tournament", "L3");

		// Taking get(0) assumes the push.intent broadcast is the first broadcast the service
		// sends.
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("push.intent", sent.getAction());
		assertEquals("The tournament starts", sent.getStringExtra("alert"));
		assertEquals("L3", sent.getStringExtra("lobby"));
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("The tournament starts", open.getStringExtra("notificationMessage"));
		assertEquals("L3", open.getStringExtra("lobby"));
	}

	@Test
	public void storedTextUnderThreeCharactersShowsNothing() {
		// "ok" is two characters, below the three-character minimum, so neither a notification nor
		// a broadcast may appear.
		prefs.edit().putString("tournament", "ok").commit();
		assertTrue(start("tournament", "L3").isEmpty());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void dailyAlarmShowsAlarmMessage() {
		prefs.edit().putString("alarmMessage", "Come back and play").commit();
		// With a null type and lobby, the alarm counts as the daily kind and its opening intent
		// must carry notificationBonus set to true.
		Notification n = start(null, null).get(0);
		assertEquals("Come back and play", message(n));
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("notificationBonus", false));
	}

	/** Runs the daily alarm after a login today and returns the text it showed. */
	private String dailyAfterALoginToday(String dailyMessages) {
		// lastLoginDate holds today in dd/MM/yyyy form, so the service treats the player as having
		// logged in today. dailyMessages is a JSON array of candidate texts.
		prefs.edit().putString("alarmMessage", "Come back and play")
				.putString("lastLoginDate", new SimpleDateFormat("dd/MM/yyyy").format(new Date()))
				.putString("dailyMessages", dailyMessages).commit();
		return message(start("daily", null).get(0));
	}

	@Test
	public void dailyAlarmAfterALoginTodayShowsADailyMessage() {
		// A one-element array makes the chosen daily message certain.
		assertEquals("Your daily bonus waits", dailyAfterALoginToday("[\"Your daily bonus waits\"]"));
	}

	@Test
	public void dailyAlarmAfterALoginTodayWithNoDailyMessagesShowsAlarmMessage() {
		// An empty array leaves no daily message, so the text falls back to alarmMessage.
		assertEquals("Come back and play", dailyAfterALoginToday("[]"));
	}
}
