package com.minevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import com.minevel.Main.MainActivity;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * LocalActivityManager can't start an activity under Robolectric (ActivityThread.startActivityNow):
 * this embeds each tab's activity as it does, created and resumed once per tab, its window's decor
 * view shown as the tab's content, the tab bar its parent (a dialog of the tab's screen shows over it).
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivities {
	@RealObject LocalActivityManager manager;
	HashMap<String, Activity> started = new HashMap<String, Activity>();

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// A tab id is started only once. Asking for it again returns the first activity's window,
		// and the new intent is not delivered.
		if (!started.containsKey(id)) {
			ActivityController<MainActivity> embedded = Robolectric.buildActivity(MainActivity.class, intent);
			// mParent is the activity that holds the manager. The embedded activity gets it as its
			// parent, as a real embedded one does.
			shadowOf(embedded.get()).setParent(ReflectionHelpers.<Activity>getField(manager, "mParent"));
			// Taken through resume before its window is handed out, so the decor view already
			// holds the tab's content.
			started.put(id, embedded.create().start().postCreate(null).resume().get());
		}
		return started.get(id).getWindow();
	}
}
