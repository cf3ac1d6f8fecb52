package com.minevel.LocalContentSources;

import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.Utilities.UtilitiesClass;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 * The local notifications the user has scheduled (prefs appc_notifs, written by the spn actions;
 * the app's own reminders are kept apart, in appc_localreminders). Each becomes an element:
 * n = message, d = the date it is about, uid, and pr = uid, so that a template action rpn: cancels
 * that notification.
 */
public class LCSNotifications extends LocalContentSource {

	public static class LocalNotification implements Serializable {
		private static final long serialVersionUID = 1L;
		public String alertBody;
		public Date fireDate;
		public Date finalDate;
		public String uid;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void retrieve() {
		ArrayList<LocalNotification> notifs = null;
		try {
			notifs = (ArrayList<LocalNotification>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_notifs", null));
		} catch (IOException e) {
			UtilitiesClass.DebugLog("Notifications could not be read: " + e.getMessage());
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (notifs != null) {
			for (LocalNotification notif : notifs) {
				HashMap<String, Object> element = new HashMap<String, Object>();
				element.put("n", notif.alertBody);
				element.put("d", dateFormat.format(notif.finalDate != null ? notif.finalDate : notif.fireDate));
				element.put("uid", notif.uid);
				element.put("pr", notif.uid);
				list.add(applyTemplate(element));
			}
		}
		delegate.setElementsAndContinue(list, null);
	}
}
