/*
 * Both the notification and the alert screen are built from one intent carrying alarm_message, so
 * tapping the notification later opens the same alert that was already started.
 */
package com.minevel.LocalPushNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minevel.Dolphin.R;
import com.minevel.Utilities.AlarmManagerAlert;

/*
 * Fired by the AlarmManager for a local notification or reminder (extras alarm_message, uid):
 * posts notification 112 with the message and opens AlarmManagerAlert, which cancels it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("alarm_message");

		Intent alertIntent = new Intent(context, AlarmManagerAlert.class);
		alertIntent.putExtra("alarm_message", message);
		// The flag is required because startActivity is called with the receiver's Context, which
		// is not an Activity.
		alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		// Every alarm uses request code 112 with FLAG_UPDATE_CURRENT, so it reuses one
		// PendingIntent and overwrites its extras: a tap always opens the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 112, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		SharedPreferences prefs = context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
		// The title is the appName saved in the "GlobalSettings" preferences, or empty when none
		// is saved.
		notification.setLatestEventInfo(context, prefs.getString("appName", ""), message, contentIntent);
		// A fixed id means each alarm replaces the previous notification instead of adding
		// another.
		notificationManager.notify(112, notification);

		context.startActivity(alertIntent);
	}
}
