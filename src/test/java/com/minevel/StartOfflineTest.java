package com.minevel;

import static org.junit.Assert.assertNotNull;

import android.app.Instrumentation;

import com.minevel.host.AppHost;
import com.minevel.host.AppTest;
import com.minevel.Main.GlobalSettings;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class StartOfflineTest extends AppTest {

	@Override
	protected boolean serverUp() {
		// Nothing answers at start-up, and a fresh run has no cache either.
		return false;
	}

	@Test
	public void withoutServerAndCacheShowsNetworkUnavailable() {
		host.start();
		host.waitForText("Network unavailable");
		assertNotNull(host.find("Please connect to the internet"));
	}

	@Test
	@Config(qualifiers = "+large")
	public void withoutASplashTheMessageShowsAtOnce() {
		// a tablet's splash is padspli, which main.xml leaves empty
		host.start();
		host.waitForText("Network unavailable");
	}

	@Test
	public void aScreenThatCouldNotLoadCanBeLeft() throws Exception {
		// Started by hand so that the first start caches the parameters.
		server = AppHost.startServer();
		host.start();
		host.waitForText("About Bansko");
		server.stop();
		server = null;
		// the next start has the parameters, but neither the server nor a cached home list
		GlobalSettings.myDbHelper.clearCache();
		host.start();
		host.waitForText("Network unavailable");
		// the user leaves: Android stops the activity and its screens
		Instrumentation android = ReflectionHelpers.getField(host.current(), "mInstrumentation");
		// The stop goes through Instrumentation as Android's would. The test passes if the screen
		// that failed to load stops without throwing.
		android.callActivityOnStop(host.current());
	}
}
