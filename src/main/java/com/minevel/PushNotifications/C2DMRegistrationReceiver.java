/*
 * Handles C2DM REGISTRATION broadcasts: on success it posts a "pushid" action with the
 * registration id through the shared xActionManager, then clears GlobalSettings.registerAPNIntent.
 */
package com.minevel.PushNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;

import java.util.HashMap;

public class C2DMRegistrationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		UtilitiesClass.DebugLog("C2DM: + Registration Receiver called");
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			final String error = intent.getStringExtra("error");
			// With an "error" extra the registration failed, so nothing is posted and
			// registerAPNIntent stays set.
			if (error == null) {
				UtilitiesClass.DebugLog("C2DM: + Received registration ID");
				final String registrationId = intent.getStringExtra("registration_id");
				UtilitiesClass.DebugLog("C2DM: + dmControl: registrationId = " + registrationId + ", error = " + error);
				HashMap<String,Object> xAction = new HashMap<String, Object>();
				xAction.put("act","pushid");
				xAction.put("pushid",registrationId);
				GlobalSettings.xActionManager.postXActionWithData(xAction,GlobalSettings.currentView, false);
				GlobalSettings.registerAPNIntent = null;	
			}
		}
	}
}
