/*
 * Handles incoming GCM push intents on the IntentService worker thread. Only regular messages with
 * non-empty extras are processed. After about five seconds it reads the alert and title, sends the
 * in-app "push.intent" broadcast with the same fields and posts a notification. Tapping that
 * notification opens MainActivity, or the store page for type "2". Each handled intent ends with
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.brasania.backgammon;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private int count = 1;
	/**
	 * Holds the last id taken from AlarmService.NOTIFICATION_ID; showNotification overwrites it on
	 * each call.
	 */
	public static int NOTIFICATION_ID = 1;
	String TAG = "VOLK";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Messages with empty extras are skipped, but the wakeful intent is still completed below.
		if (!extras.isEmpty()) {
			// send errors and deleted messages are ignored
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Five one-second sleeps pause for about five seconds on the worker thread; an
				// interrupt cuts only the current sleep short.
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}

				String mesaj = null;
				String title = null;

				try {
					Log.d("Unity", "Not: " + extras.toString());

					// A missing alert makes replace throw. The catch then leaves mesaj null and
					// title unread, so nothing is shown.
					mesaj = extras.getString("alert");
					// Turns the HTML entity for an apostrophe back into the character.
					mesaj = mesaj.replace("&#39;", "'");
					title = extras.getString("title");

				} catch (Exception e) {
				}

				// Both the alert and the title are required before anything is sent or shown.
				if (mesaj != null && title != null) {
					Intent i1 = new Intent("push.intent");
					i1.putExtra("alert", mesaj);
					i1.putExtra("title", title);
					if (extras.containsKey("notificationBonus")) {
						// parseBoolean gives true only for "true" in any letter case; any other
						// value or null gives false.
						i1.putExtra("notificationBonus", Boolean.parseBoolean(extras.getString("notificationBonus")));
					}
					
					if (extras.containsKey("lobby")) {
						i1.putExtra("lobby", extras.getString("lobby"));
					}

					getApplicationContext().sendBroadcast(i1);

					// The message text also serves as the ticker.
					showNotification(this, title, mesaj, mesaj, extras);
				}
			}
		}
		// Reached whatever the message type, so the wake lock held for this intent can be
		// released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	public static void showNotification(Context context, String contentTitle, String contentText, String ticker, Bundle pushNotification) {
		Log.d("Unity", "SHOW NOTIFIACTION");
		// Takes the next id from AlarmService's counter, so a push and an alarm never share an id.
		NOTIFICATION_ID = ++AlarmService.NOTIFICATION_ID;
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("id", NOTIFICATION_ID);
		i.putExtra("fromNotification", true);
		i.putExtra("notificationMessage", contentText);
		// Unlike AlarmService, which defaults the bonus to true, this copies notificationBonus and
		// lobby only when the push carries them.
		if (pushNotification.containsKey("notificationBonus")) {
			i.putExtra("notificationBonus", Boolean.parseBoolean(pushNotification.getString( "notificationBonus")));
		}
		if (pushNotification.containsKey("lobby")) {
			i.putExtra("lobby", pushNotification.getString( "lobby"));
		}

		// type "2" opens the store page instead of the game
		if (pushNotification.getString("type", "1").equals("2") ) {
			// The store intent replaces i, so the id, message, bonus and lobby extras set above
			// are not part of it.
			i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brasania.backgammon"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// A request code equal to the new id keeps each push's PendingIntent distinct, so later
		// pushes do not rewrite the extras of earlier notifications.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Resources res = context.getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
		builder.setContentIntent(contentIntent);
		builder.setTicker(ticker);
		builder.setContentText(contentText);

		builder.setContentTitle(contentTitle);
		builder.setWhen( System.currentTimeMillis());
		builder.setSound(alarmSound);

		// getIdentifier returns 0 if no drawable named zar_icon exists.
		builder.setSmallIcon(res.getIdentifier("zar_icon", "drawable", context.getPackageName()));
		builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		builder.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
		Notification n = builder.build();
		nm.notify(NOTIFICATION_ID, n);
	}

}
