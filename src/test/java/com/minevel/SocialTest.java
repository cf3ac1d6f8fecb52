/*
 * Drives the app's Social screen through AppHost taps and checks where each login, provider, gated
 * and share action leads. A sign-in that was reached shows up as a matching line in Robolectric's
 * log, which refusals counts. Dialogs are checked through ShadowDialog's latest dialog, and shares
 * are checked by the requests the test server receives. Each test starts with openSocial, so the
 * app is launched and the Social screen has loaded before anything is tapped. Most tests end with
 * assertNobodyLogged, since no refused sign-in may leave a user logged in.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.SocialLoginDialog;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SocialTest extends AppTest {

	void openSocial() {
		host.start();
		host.tap("Social");
		// Waiting for an item of the Social screen means a test's first tap lands on a screen that
		// is already laid out.
		host.waitForText("Members only");
	}

	/** How often the adapters logged the sign-in stand-in's refusal, as they handle it. */
	static int refusals(String service) {
		// Counts every log line that starts with the refusal message, so text after the prefix
		// doesn't matter; one tap that reaches a sign-in once makes the count 1.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("ERROR: AUTH ERROR. MSG: " + service + " sign-in is not available")) n++;
		}
		return n;
	}

	/**
	 * The latest dialog may be one that was already dismissed, so the type and isShowing are both
	 * checked; with no dialog at all, isInstance(null) gives false.
	 */
	static boolean showing(Class<? extends Dialog> cls) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return cls.isInstance(dialog) && dialog.isShowing();
	}

	/**
	 * Nobody is logged in, and no toast has been shown at any point in the test.
	 */
	void assertNobodyLogged() {
		assertFalse(GlobalSettings.userManager.isLogged());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Linear search over the manager's adapters; returns null when no adapter's uidName matches.
	 */
	static UserManagerAdapter adapter(String uidName) {
		for (UserManagerAdapter adapter : GlobalSettings.userManager.adapters) {
			if (adapter.uidName().equals(uidName)) return adapter;
		}
		return null;
	}

	@Test
	public void loginDialogListsTheProvidersAndATapReachesTheirSignIn() {
		openSocial();
		// login() opens the provider dialog without a tap; after it is dismissed, the Log in
		// button must open the same dialog again.
		GlobalSettings.userManager.login();
		assertTrue(showing(SocialLoginDialog.class));
		ShadowDialog.getLatestDialog().dismiss();
		host.tap("Log in");
		assertTrue(showing(SocialLoginDialog.class));
		assertNotNull(host.find("Login with Twitter"));
		host.tap("Login with Facebook");
		// Tapping a provider closes the dialog before that provider's sign-in runs.
		assertFalse(showing(SocialLoginDialog.class));
		assertEquals(1, refusals("Facebook"));
		assertNobodyLogged();
	}

	@Test
	public void providerActionsFindTheAdapterByItsUidName() {
		openSocial();
		host.tap("Log in with Twitter");
		assertEquals(1, refusals("Twitter"));
		host.tap("Facebook on or off");
		// A single action with "on or off" in its text also goes to Facebook's sign-in, like the
		// Twitter login action above.
		assertEquals(1, refusals("Facebook"));
		// the user's id ("0" while logged out) names no provider
		((GenericViewController) GlobalSettings.currentView).tl_(new ArrayList<String>(Arrays.asList("0")));
		((GenericViewController) GlobalSettings.currentView).li_(new ArrayList<String>(Arrays.asList("0")));
		// Both counts are still 1, so neither call reached a provider's sign-in.
		assertEquals(1, refusals("Facebook"));
		assertEquals(1, refusals("Twitter"));
		assertNobodyLogged();
	}

	@Test
	public void actionBehindLoginAsksForLoginAndDoesNotRun() {
		openSocial();
		// This gated item goes straight to Facebook's sign-in, while Members corner below offers
		// the dialog first; in both cases the gated screen's text never appears.
		host.tap("Members only");
		assertEquals(1, refusals("Facebook"));
		assertNull(host.find("Welcome, member!"));
		host.tap("Members corner");
		assertTrue(showing(SocialLoginDialog.class));
		host.tap("Login with Twitter");
		assertEquals(1, refusals("Twitter"));
		assertNull(host.find("Welcome to the corner!"));
		assertNobodyLogged();
	}

	@Test
	public void shareActionsLogInFirst() {
		openSocial();
		// A tweet action signs in to Twitter directly, while Share Bansko names no provider and
		// asks through the dialog.
		host.tap("Tweet about Bansko");
		assertEquals(1, refusals("Twitter"));
		host.tap("Share Bansko");
		assertTrue(showing(SocialLoginDialog.class));
		ShadowDialog.getLatestDialog().dismiss();
		host.tap("Share with a picture");
		assertTrue(showing(SocialLoginDialog.class));
		host.tap("Login with Facebook");
		assertEquals(1, refusals("Facebook"));
		assertNobodyLogged();
	}

	@Test
	public void aShareWithoutProviderGoesThroughTheServiceTheUserLoggedInWith() {
		openSocial();
		host.tap("Share Bansko");
		assertTrue(showing(SocialLoginDialog.class));
		ShadowDialog.getLatestDialog().dismiss();
		// the test's own call: Twitter's sign-in reports a login (its stand-in never does); the waiting share goes out
		adapter("tid").loginFinished();
		waitForRequests("GET /d/detail.xml", 1);   // the tweet takes the page's link
		host.tap("Share Bansko");
		// The second tap's share also reaches the server, raising the count to 2.
		waitForRequests("GET /d/detail.xml", 2);
	}

	@Test
	public void aPhotoShareOfALocalImageLeavesTheAppsOtherWorkGoing() {
		openSocial();
		HashMap<String, Object> photo = new HashMap<String, Object>();
		photo.put("title", "Star");
		photo.put("itemimage", "star.png");
		// Shares a picture named by a local file straight through the Facebook adapter; the
		// failure shows only as a log line, so the test polls the log.
		adapter("fid").share(photo);
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.equals("FB IOEX: Facebook is not available")) return true;
				return false;
			}
		});
		// A tap that still opens a page shows that the main looper was not held up by the failed
		// share.
		host.tap("Page to share");
		host.waitForText("Share");
	}

	@Test
	public void pageAndPhotoShareOfferTheProviders() {
		openSocial();
		host.tap("Page to share");
		// The share button of a page and of a photo list both open the provider dialog, and each
		// provider's entry leads to its own sign-in.
		host.tap("Share");
		assertTrue(showing(SocialShareDialog.class));
		assertNotNull(host.find("Twitter"));
		host.tap("Facebook");
		assertEquals(1, refusals("Facebook"));
		host.back();
		host.tap("Photos to share");
		host.tap("Share");
		assertTrue(showing(SocialShareDialog.class));
		host.tap("Twitter");
		assertEquals(1, refusals("Twitter"));
		assertNobodyLogged();
	}

	@Test
	public void userInfoGoesOutWithLaterRequests() throws Exception {
		openSocial();
		host.tap("My town is Bansko");
		host.tap("I ski");
		host.tap("Page to share");
		host.waitForText("Share");
		JSONObject udata = new JSONObject(server.lastForm().get("udata"));
		assertEquals("Bansko", udata.getString("town"));
		assertEquals("ski", udata.getString("sport"));
	}
}
