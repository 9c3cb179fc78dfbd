/*
 * Drives the full push path: an ordered RECEIVE broadcast reaches GcmBroadcastReceiver, which must
 * start GcmIntentService, and onHandleIntent is then run directly. After handling, the wake lock
 * must be released. A titled push must broadcast push.intent with unescaped text and post a
 * notification that opens MainActivity. A push of type 2 opens the store page instead. A push
 * without a title does neither.
 */
package com.brasania.backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers the push broadcast as the system does, then runs the service intent it started. */
	private Notification push(Intent push) {
		// The package name is added as a category, and the broadcast is ordered, matching how the
		// system delivers a push.
		app.sendOrderedBroadcast(push.addCategory(app.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The IntentService worker thread is bypassed, and onHandleIntent runs synchronously on
		// the test thread.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		// The latest wake lock is the one the wakeful start acquired, so a lock still held means
		// GcmIntentService did not complete the wakeful intent.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// A null result means nothing was posted.
		return shown.isEmpty() ? null : shown.get(0);
	}

	private Intent pushIntent() {
		// Gives the first push.intent broadcast, or null if the service sent none.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "push.intent".equals(i.getAction())).findFirst().orElse(null);
	}

	private static Intent receive(String alert, String title) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert).putExtra("title", title);
	}

	@Test
	public void pushBroadcastsAndNotifiesThatOpensTheGame() {
		// The alert contains an HTML entity, and the assertions below expect it decoded to an
		// apostrophe in both the broadcast and the notification.
		Notification n = push(receive("It&#39;s your move", "Game").putExtra("lobby", "L7"));

		Intent sent = pushIntent();
		assertEquals("It's your move", sent.getStringExtra("alert"));
		assertEquals("Game", sent.getStringExtra("title"));
		assertEquals("L7", sent.getStringExtra("lobby"));

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("It's your move", open.getStringExtra("notificationMessage"));
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals("L7", open.getStringExtra("lobby"));
	}

	@Test
	public void pushOfTypeTwoOpensTheStore() {
		Notification n = push(receive("Rate us", "Game").putExtra("type", "2"));

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), open.getDataString());
	}

	@Test
	public void pushWithoutTitleShowsNothing() {
		assertNull(push(receive("No title", null)));
		assertNull(pushIntent());
	}
}
