package com.brasania.backgammon;

import android.app.Activity;

/**
 * The game's activity, the launcher. Both notifications open it with the extras id,
 * fromNotification, notificationMessage, and lobby or notificationBonus.
 */
public class MainActivity extends Activity {
}
