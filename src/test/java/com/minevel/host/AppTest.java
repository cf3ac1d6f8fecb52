package com.minevel.host;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/**
 * Base of the tests that start the app: each test starts with the app's static settings as a
 * new process has them, and with the content server stand-in up (unless the test says not).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Snapshot of the settings' first values. It is static so that it outlives each test's
	 * instance, because JUnit makes a new AppTest for every test.
	 */
	static Map<Field, Object> initial;

	protected AppHost host = new AppHost();
	protected ContentServer server;

	/**
	 * Subclasses return false to run without the content server; server then stays null, and
	 * requestCount must not be used.
	 */
	protected boolean serverUp() {
		return true;
	}

	@Before
	public void freshProcess() throws Exception {
		resetStatics(GlobalSettings.class);
		if (serverUp()) server = AppHost.startServer();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
		// Closed here because the next test's reset drops the reference to this helper without
		// closing it.
		if (GlobalSettings.myDbHelper != null) GlobalSettings.myDbHelper.close();
	}

	/** How often the stand-in has had the request (as it logs it, "POST /d/lists.xml"). */
	protected int requestCount(String request) {
		int n = 0;
		for (String line : server.requests()) if (line.equals(request)) n++;
		return n;
	}

	protected void waitForRequests(final String request, final int n) {
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				// Waits for exactly n: if more requests than n arrive, the condition never holds
				// again.
				return requestCount(request) == n;
			}
		});
	}

	/** Pushes a screen built from fragment arguments, as the navigation does once it has its XML. */
	protected void push(String vt, HashMap<String, Object> configs, ArrayList<HashMap<String, Object>> elements) {
		Fragment screen = UtilitiesClass.getViewControllerOfType(vt, new Intent());
		Bundle args = new Bundle();
		args.putSerializable("configs", configs);
		args.putSerializable("elements", elements);
		screen.setArguments(args);
		((BaseActivity) host.current()).push(screen, null);
		host.settle();
	}

	static void resetStatics(Class<?> cls) throws Exception {
		// Taken on the first call only, before any test has changed a value; later calls just
		// write it back.
		if (initial == null) {
			initial = new HashMap<Field, Object>();
			for (Field field : cls.getDeclaredFields()) {
				// Static so that get(null) and set(null, ...) work; a final field is left out
				// because it can't be set back.
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) initial.put(field, field.get(null));
			}
		}
		for (Map.Entry<Field, Object> entry : initial.entrySet()) entry.getKey().set(null, entry.getValue());
	}
}
