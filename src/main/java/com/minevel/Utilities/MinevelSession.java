/*
 * Tracks one app session: doOnResume restarts the clock, clears the page list and posts
 * sessionstart. addPages records page names, and doxActionOnExit posts sessionclose with those
 * pages and the elapsed seconds. Both posts go through GlobalSettings.xActionManager to the
 * current view without a HUD.
 */
package com.minevel.Utilities;

import android.text.TextUtils;

import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class MinevelSession {

	long started = System.currentTimeMillis();
	ArrayList<String> pages = new ArrayList<String>();

	public void addPages(String avi) {
		// A null name is kept as an empty entry, so pages "a" and null join to "a::".
		pages.add(avi != null ? avi : "");
	}

	// Session start, fired again when the app comes back
	public void doOnResume() {
		started = System.currentTimeMillis();
		pages = new ArrayList<String>();
		HashMap<String, Object> xAction = new HashMap<String, Object>();
		xAction.put("act", "sessionstart");
		GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
	}

	// Session close, with the pages seen
	public void doxActionOnExit() {
		HashMap<String, Object> xAction = new HashMap<String, Object>();
		xAction.put("act", "sessionclose");
		xAction.put("pages", TextUtils.join("::", pages));
		// Whole seconds, truncated: 4999 ms gives "4".
		xAction.put("duration", "" + (System.currentTimeMillis() - started) / 1000);
		GlobalSettings.xActionManager.postXActionWithData(xAction, GlobalSettings.currentView, false);
	}
}
