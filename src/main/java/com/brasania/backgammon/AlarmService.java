/*
 * Turns a forwarded alarm into a user-visible message. onStartCommand reads type and lobby. For
 * daily alarms, or when either value is missing, it first re-arms the next alarms and then picks a
 * message: the stored alarmMessage, or a random dailyMessages entry when lastLoginDate is today. A
 * message under three characters suppresses all output. Otherwise it sends the in-app push.intent
 * broadcast and posts a notification. showNotification writes today into lastLoginDate, which the
 * next daily run reads, and it advances the static NOTIFICATION_ID that GcmIntentService shares.
 */
package com.brasania.backgammon;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmService extends Service {

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private int count = 1;
	/**
	 * Static counter raised before each notification, so each one gets a new id and PendingIntent
	 * request code instead of replacing the last. GcmIntentService advances this same counter.
	 */
	public static int NOTIFICATION_ID = 1;
	private NotificationManager mManager;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can restart a sticky service with a null intent, and super.onStartCommand
		// returns START_STICKY by default.
		if (intent == null) {
			stopSelf(startId);
			return super.onStartCommand(intent, flags, startId);
		}

		Bundle extras = intent.getExtras();
		if (extras == null) {
			stopSelf(startId);
			return super.onStartCommand(intent, flags, startId);
		}

		String type = null;
		String lobby = null;
		try {
			type = intent.getExtras().getString("type", null);
		} catch (Exception e) {
		}
		try {
			lobby = intent.getExtras().getString("lobby", null);
		} catch (Exception e) {
		}

		SharedPreferences prefs = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		// For a non-daily type, the message is the preference stored under that type's name; the
		// daily branch below overwrites it.
		String message = prefs.getString(type, "");
		boolean canShowMessages = true;

		// Daily handling runs for type "daily", for a missing type or for a missing lobby; only a
		// non-daily type that has a lobby skips it.
		if (type == null || "daily".equals(type) || lobby == null) {
			// Re-arming comes first, so the daily chain continues even when no message ends up
			// shown.
			Alarm.setDailyAlarm(this.getApplicationContext());

			String lastLoginDateString = prefs.getString("lastLoginDate", "none");
			message = prefs.getString("alarmMessage", "");
			Date lastLoginDate = null;
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			Calendar calNow = Calendar.getInstance();
			// "none" means no date was stored, so the alarmMessage text stands.
			if (!lastLoginDateString.equals("none")) {
				try {
					// showNotification stores dates as dd/MM/yyyy. A parse failure leaves
					// lastLoginDate null and keeps alarmMessage.
					lastLoginDate = df.parse(lastLoginDateString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (lastLoginDate != null) {
					Date now = new Date();
					Calendar cal = Calendar.getInstance();
					cal.setTime(lastLoginDate);
					calNow.setTime(now);

					// if we logged in today
					if (cal.get(Calendar.MONTH) == calNow.get(Calendar.MONTH) &&
							cal.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) &&
									cal.get(Calendar.DAY_OF_MONTH) == calNow.get(Calendar.DAY_OF_MONTH)) {
						// Expected to hold a JSON array of message strings.
						String standartMessages = prefs.getString("dailyMessages", "");
						try {
							// An empty dailyMessages string throws JSONException, and message
							// keeps the alarmMessage value, as it does for an empty list.
							JSONArray list = new JSONArray(standartMessages);
							if (list.length() > 0) {
								Random r = new Random();
								// nextInt(n) gives 0 to n-1; with three stored messages it picks
								// index 0, 1 or 2.
								int randomIndex = r.nextInt(list.length());
								message = list.getString(randomIndex);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

		}

		// This also covers the empty default when nothing is stored. "" or "Hi" suppress both the
		// broadcast and the notification, while "Hey" passes.
		if (message.length() < 3) {
			canShowMessages = false;
			Logger.addRecordToLog("CAN NOT SHOW MESSAGES: messageLength: " + message.length());
		}

		if (canShowMessages) {
			try {
				Bundle pushNotification = intent.getExtras();
				// Uses the same action and alert/title extras that GcmIntentService sends, so
				// in-app listeners handle alarms and pushes alike.
				Intent i = new Intent("push.intent");
				i.putExtra("alert", message);
				i.putExtra("title", "Pasha Backgammon");

				// Intents from AlarmReceiver carry only type and lobby, so this key is absent for
				// them.
				if (pushNotification.containsKey("notificationBonus")) {
					i.putExtra("notificationBonus", Boolean.parseBoolean(pushNotification.getString("notificationBonus")));
				}

				// AlarmReceiver always puts the lobby key, so the key is present here even when
				// its value is null.
				if (pushNotification.containsKey("lobby")) {
					i.putExtra("lobby", pushNotification.getString("lobby"));
				}

				getApplicationContext().sendBroadcast(i);

				showNotification(this, "Pasha Backgammon", message, "", lobby);
			} catch (Exception e) {
				Logger.addRecordToLog("SHOW NOTIFICATION ERROR: " + e.getMessage());
			}

		}
		// All work above is done, so the service stops instead of staying and being restarted.
		stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Formats with the default locale and time zone.
	 */
	public static String getDate(long milliSeconds, String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Uses the application context, so it does not depend on this service's lifetime.
	 */
	private void setAlarmForOs(long timeInMillis, PendingIntent sender) {
		final AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	}

	@TargetApi(23)
	private void setExactAndAllowWhileIdle(AlarmManager alarmManager, long timeInMillis, PendingIntent sender) {
		alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	}

	@TargetApi(19)
	private void setAlarmExact(AlarmManager alarmManager, long timeInMillis, PendingIntent sender) {
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

	}

	public static void showNotification(Context context, String contentTitle, String contentText, String ticker, String lobby) {
		Logger.addRecordToLog("SHOW NOTIFICATION");
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Calendar calNow = Calendar.getInstance();
		// commit() writes synchronously. The next daily run compares this date with its own day to
		// choose between dailyMessages and alarmMessage.
		prefs.edit().putString("lastLoginDate", df.format(calNow.getTime())).commit();

		// The counter is incremented before use, so the first notification of a process gets id 2.
		NOTIFICATION_ID++;
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("id", NOTIFICATION_ID);
		i.putExtra("fromNotification", true);
		i.putExtra("notificationMessage", contentText);
		// A non-empty lobby makes the tap open that lobby. Otherwise, as for daily alarms with no
		// lobby, the tap carries notificationBonus true.
		if (lobby != null && !lobby.isEmpty()) {
			i.putExtra("lobby", lobby);
		} else {
			i.putExtra("notificationBonus", true);
		}


		// The id doubles as the request code, which keeps each notification's PendingIntent and
		// extras separate under FLAG_UPDATE_CURRENT.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
		builder.setContentIntent(contentIntent);
		builder.setTicker(ticker);
		builder.setContentText(contentText);
		builder.setContentTitle(contentTitle);
		builder.setWhen(System.currentTimeMillis());
		builder.setSound(alarmSound);
		builder.setAutoCancel(true);
		Resources res = context.getResources();
		// The icon is resolved by name at run time; getIdentifier returns 0 when no drawable has
		// that name.
		builder.setSmallIcon(res.getIdentifier("zar_icon", "drawable", context.getPackageName()));
		builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = builder.build();
		nm.notify(NOTIFICATION_ID, n);

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
}
