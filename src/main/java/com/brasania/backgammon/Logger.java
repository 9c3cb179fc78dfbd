/*
 * A single static helper that writes at debug priority, so a log filter set above debug hides
 * every record.
 */
package com.brasania.backgammon;

import android.util.Log;

/**
 * Writes the alarm and notification records to the Android log, under the tag that
 * GcmIntentService logs with.
 */
public class Logger {

	public static void addRecordToLog(String message) {
		Log.d("Unity", message);
	}
}
