package com.minevel;

import static org.junit.Assert.assertNotNull;

import com.minevel.host.AppTest;

import org.junit.Test;

public class StartOfflineTest extends AppTest {

	@Override
	protected boolean serverUp() {
		return false;
	}

	@Test
	public void withoutServerAndCacheShowsNetworkUnavailable() {
		host.start();
		host.waitForText("Network unavailable");
		assertNotNull(host.find("Please connect to the internet"));
	}
}
