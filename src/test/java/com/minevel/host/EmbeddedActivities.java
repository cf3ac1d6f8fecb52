package com.minevel.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import com.minevel.Main.MainActivity;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalActivityManager can't start an activity under Robolectric (ActivityThread.startActivityNow):
 * this embeds each tab's activity as it does, created and resumed once per tab, its window's decor
 * view shown as the tab's content.
 */
@Implements(LocalActivityManager.class)
public class EmbeddedActivities {
	HashMap<String, Activity> started = new HashMap<String, Activity>();

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		if (!started.containsKey(id)) started.put(id, Robolectric.buildActivity(MainActivity.class, intent).create().start().postCreate(null).resume().get());
		return started.get(id).getWindow();
	}
}
