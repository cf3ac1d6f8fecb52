/*
 * Launches the app against the test server and checks that it fetches its parameters and opens the
 * home list with its entries.
 */
package com.minevel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.minevel.GenericViews.ListViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.host.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startsFromMainXmlToTheHomeList() {
		host.start();
		host.waitForText("About Bansko");
		assertTrue(GlobalSettings.currentView instanceof ListViewController);
		assertNotNull(host.find("Welcome"));
		assertNotNull(host.find("Contact"));
		// The server records each request as method and path.
		assertTrue(server.requests().contains("GET /d/params.xml"));
	}
}
