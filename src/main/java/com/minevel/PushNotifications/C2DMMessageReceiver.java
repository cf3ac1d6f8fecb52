/*
 * Turns each received C2DM message into a status-bar notification. onReceive passes the "payload"
 * extra of RECEIVE broadcasts to createNotification, which picks a path by whether the current
 * view controller's activity is still running. In the foreground it posts the notification and
 * also shows the payload in a dialog whose OK removes it; otherwise the notification's intent
 * carries the payload to Main. Both paths use one notification id and request code, so a newer
 * message replaces the previous notification.
 */
package com.minevel.PushNotifications;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.Main;
import com.minevel.Utilities.UtilitiesClass;

public class C2DMMessageReceiver extends BroadcastReceiver {    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		UtilitiesClass.DebugLog("C2DM: + Message Receiver called");
		// Broadcasts with any other action are logged and otherwise ignored.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			UtilitiesClass.DebugLog("C2DM: + Received message");

			final String payload = intent.getStringExtra("payload");
			UtilitiesClass.DebugLog("C2DM: + dmControl: payload = " + payload);
			createNotification(context, payload);
		}
	}

	public void createNotification(Context context, String payload) {
		// Foreground means currentView is set, is a GenericViewController, and its activity exists
		// and is not finishing.
		if(GlobalSettings.currentView != null && ((GenericViewController)GlobalSettings.currentView).getActivity() != null && !((GenericViewController)GlobalSettings.currentView).getActivity().isFinishing()){
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);					
			Notification notification = new Notification(R.drawable.icon,payload,System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent intent = new Intent(context, Main.class);
			
			// This intent carries no payload extra, since the dialog below already shows the
			// message.
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);			
			
			// The request code and the notification id are both R.layout.custom_notification;
			// FLAG_UPDATE_CURRENT makes a matching pending intent take this intent's extras.
			PendingIntent contentIntent=PendingIntent.getActivity(context,R.layout.custom_notification, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			SharedPreferences prefs = context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
			// The notification title is the stored "appName", an empty string if none was saved.
			String appName = prefs.getString("appName", "");
			notification.setLatestEventInfo(context, appName, payload, contentIntent);
			notificationManager.notify(R.layout.custom_notification, notification);
			android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(((GenericViewController)GlobalSettings.currentView).getActivity()).create();	
			alertDialog.setMessage(payload);
			alertDialog.setTitle("Notification");
			// Tapping OK cancels the status-bar notification, so a message already read in the
			// dialog does not linger there.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					notificationManager.cancel(R.layout.custom_notification);
				}
			});
			alertDialog.show();
		}
		else {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);					
			Notification notification = new Notification(R.drawable.icon,payload,System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent intent = new Intent(context, Main.class);
			// In the background path the payload travels to Main as the "PushNotificationPayload"
			// extra.
			intent.putExtra("PushNotificationPayload", payload);
			// a unique action keeps each notification's extras separate
			intent.setAction(Long.toString( System.currentTimeMillis() ));
			PendingIntent contentIntent=PendingIntent.getActivity(context,R.layout.custom_notification, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			SharedPreferences prefs = context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
			String appName = prefs.getString("appName", "");
			notification.setLatestEventInfo(context, appName, payload, contentIntent);
			notificationManager.notify(R.layout.custom_notification, notification);
		}	
	}    
}
