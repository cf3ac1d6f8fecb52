/*
 * Sends x-action posts one at a time. postXActionWithData turns a data map into a forced-refresh
 * request against GlobalSettings.xUrl, and requestMustBeQueued hands it to the main looper. next
 * starts a DataSource for the head of the queue only when no request is current. dataLoaded and
 * failed reach this manager as the DataSource delegate; each clears current and starts the next
 * queued request.
 */
package com.minevel.Utilities;

import android.os.Handler;
import android.os.Looper;

import com.minevel.GenericViews.DataSource;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the app's x-actions to xurl, one at a time, and runs the actions (la) that each answer
 * holds on the view that posted it.
 */
public class xActionManager implements DataSourceDelegate {

	ArrayList<DataSource.DataRequest> queue = new ArrayList<DataSource.DataRequest>();
	DataSource.DataRequest current = null;
	Handler handler = new Handler(Looper.getMainLooper());

	public void postXActionWithData(HashMap<String, Object> data, Object target, boolean showHud) {
		DataSource.DataRequest request = new DataSource.DataRequest();
		// act goes into the query string and also stays among the posted data.
		request.resource = GlobalSettings.xUrl + "?type=xaction&act=" + data.get("act");
		request.data = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			// Null values are left out, and every other value is sent as its toString().
			if (entry.getValue() != null) request.data.put(entry.getKey(), entry.getValue().toString());
		}
		request.showHud = showHud && GlobalSettings.currentView != null;
		request.forceRefresh = true;
		request.delegate = target;
		requestMustBeQueued(request);
	}

	public void requestMustBeQueued(final DataSource.DataRequest request) {
		// Queue changes run on the main looper, whatever thread the caller is on.
		handler.post(new Runnable() {
			public void run() {
				queue.add(request);
				next();
			}
		});
	}

	void next() {
		if (current != null || queue.isEmpty()) return;
		current = queue.remove(0);
		UtilitiesClass.DebugLog("Posting x-action " + current.resource);
		new DataSource(this, current);
	}

	public void dataLoaded(String xml) {
		Object target = current.delegate;
		// current is cleared before the answer is handled, so the closing next() can start the
		// following request.
		current = null;
		HashMap<String, Object> answer = new XMLGetter().XMLParse(xml, new ArrayList<String>(Arrays.asList("la")));
		// Actions run only when the answer has an la entry and the poster gave a target; otherwise
		// the queue simply moves on.
		if (answer != null && answer.get("la") != null && target != null) {
			ActionManager actionManager = new ActionManager();
			for (HashMap<String, Object> action : UtilitiesClass.getWrapper(answer, "la")) {
				actionManager.performAction(actionManager.actionFromDictionary(action), target);
			}
		}
		next();
	}

	public void failed() {
		current = null;
		next();
	}
}
