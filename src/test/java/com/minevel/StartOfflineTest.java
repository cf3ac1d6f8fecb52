package com.minevel;

import static org.junit.Assert.assertNotNull;

import com.minevel.host.AppHost;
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
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return host.find("Network unavailable") != null;
			}
		});
		assertNotNull(host.find("Please connect to the internet"));
	}
}
