/*
 * Robolectric tests drive the app through AppHost and check what the local test server records.
 * They cover a web-view ad, an ad from a network adapter placed under the title bar, and the
 * session xactions sent once.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.minevel.AdManager.AdManager;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.host.AppTest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class AdsTest extends AppTest {

	void open(final String title, final String row) {
		host.tap(title);
		host.waitForText(row);
	}

	/**
	 * Counts the xactions the server received whose act equals the given name.
	 */
	int count(String act) {
		int n = 0;
		for (Map<String, String> xaction : server.xactions()) {
			if (act.equals(xaction.get("act"))) n++;
		}
		return n;
	}

	@Test
	public void customAdLoadsItsUrlShowsWhenLoadedAndRunsItsActionOnTap() {
		host.start();
		open("Ads", "Ski passes");
		WebView ad = (WebView) host.current().findViewById(R.id.adwhirl_layout);
		ShadowWebView web = shadowOf(ad);
		// The ad page URL carries ad size, platform, app id and the device's audid.
		String url = "http://127.0.0.1:8765/d/ads-banner.html?adSize=1&platform=3&appId=1234&uid=" + GlobalSettings.audid;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// the page has loaded, as WebView tells its client: the ad shows
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(host.texts().contains("[web] " + url));

		// A tap on the ad's link
		web.getWebViewClient().shouldOverrideUrlLoading(ad, "minevel-act://alert?Ski%20passes%20half%20price");
		host.settle();
		assertEquals(1, count("adClicked"));
		assertEquals("Ski passes half price", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void networkAdapterAtTheTopStaysHiddenBelowTheTitleBar() {
		host.start();
		// adn must be set before the screen opens, so that AdManager builds an adapter view
		// instead of a WebView.
		GlobalSettings.adn = "admob";
		open("Ads", "Ad at the top");
		open("Ad at the top", "Lift times");
		View ad = host.current().findViewById(R.id.adwhirl_layout);
		assertFalse(ad instanceof WebView);
		assertEquals(View.GONE, ad.getVisibility());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ad.getLayoutParams();
		assertEquals(R.id.myTitleBarLayout, lp.getRules()[RelativeLayout.BELOW]);
		AdManager manager = ((GenericViewController) GlobalSettings.currentView).adManager;
		// The adapter view stays GONE until didReceiveAd is called, here by hand.
		manager.didReceiveAd();
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void sessionXActionsReachTheServerOnce() {
		host.start();
		assertEquals(1, count("installdone"));
		assertEquals(1, count("launchdone"));
		assertTrue(GlobalSettings.sharedPreferences.getBoolean("installsaved", false));
		open("Ads", "Tell the developers");
		host.tap("Tell the developers");
		assertEquals(1, count("devAct"));
		// After a later tap that sends devAct, installdone is still counted once.
		assertEquals(1, count("installdone"));
	}
}
