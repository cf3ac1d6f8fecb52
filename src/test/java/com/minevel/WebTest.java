/*
 * Opens the app's web pages, either from the Web pages list or by pushing a WebViewController
 * built from bundles. It checks what reaches Robolectric's ShadowWebView: inline HTML loaded with
 * an asset base URL, remote URLs, and JavaScript URLs that set font sizes or send page events.
 * Load progress, link touches and JavaScript alerts are simulated by calling the registered chrome
 * and web clients directly. host.settle then runs the app's reaction on the main looper. Buttons
 * count as disabled when their text is gray, and the helpers pick the last WebView in the view
 * tree because a swipe can leave two of them on screen.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.minevel.GenericViews.WebViewController;
import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.UserManager.UserManager;
import com.minevel.Utilities.ObjectSerializer;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WebTest extends AppTest {

	/**
	 * The page is served by the local test server on AppHost.PORT.
	 */
	static final String PAGE = "http://127.0.0.1:8765/d/web-page.html";

	WebViewController open(String item) {
		host.start();
		host.tap("Web pages");
		host.tap(item);
		return current();
	}

	/**
	 * The controller and its WebView appear only after the looper has run, so this polls until
	 * both exist.
	 */
	WebViewController current() {
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return GlobalSettings.currentView instanceof WebViewController && webView() != null;
			}
		});
		return (WebViewController) GlobalSettings.currentView;
	}

	WebView webView() {
		return last(host.current().getWindow().getDecorView());
	}

	/**
	 * Depth-first search in which a later child's hit replaces an earlier one, so it returns the
	 * last WebView in tree order, or null if there is none.
	 */
	static WebView last(View view) {
		WebView found = view instanceof WebView ? (WebView) view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView inner = last(((ViewGroup) view).getChildAt(i));
			if (inner != null) found = inner;
		}
		return found;
	}

	ShadowWebView page() {
		return shadowOf(webView());
	}

	String html() {
		// The HTML given to the last loadDataWithBaseURL call.
		return page().getLastLoadDataWithBaseURL().data;
	}

	/** WebView tells the page's load progress to the chrome client. */
	void progress(int percent) {
		page().getWebChromeClient().onProgressChanged(webView(), percent);
		host.settle();
	}

	/** WebView asks the client before it follows a link the user touched. */
	void link(String url) {
		page().getWebViewClient().shouldOverrideUrlLoading(webView(), url);
		host.settle();
	}

	boolean enabled(String button) {
		// The controller marks a disabled button by gray text, so any other colour counts as
		// enabled.
		return ((TextView) host.find(button)).getCurrentTextColor() != Color.GRAY;
	}

	@Test
	public void showsInlineContentAndTheUrlPage() throws Exception {
		open("Old Town");
		// The asset base URL lets relative sources such as splash.png and the jQuery script load
		// from the app's assets.
		assertEquals("file:///android_asset/", page().getLastLoadDataWithBaseURL().baseUrl);
		String html = html();
		assertTrue(html.contains("<title>Old Town</title>"));
		assertTrue(html.contains("<h1 class='appc-title'>Old Town</h1>"));
		assertTrue(html.contains("<img src='splash.png' />"));
		assertTrue(html.contains("body {font-size: 14px;} h1.appc-title {color: #6e85a2;}"));
		assertTrue(html.contains("$('body').bgStretcher({images: ['splash.png']"));
		// jQuery, which the page's scripts use, is in the app's assets
		assertTrue(html.contains("<script src='jquery-1.7.2.min.js'></script>"));
		// Reads the first line of the asset to confirm that the script the page names is present.
		assertTrue(new Scanner(host.current().getAssets().open("jquery-1.7.2.min.js"), "UTF-8").nextLine().contains("jQuery v1.7.2"));
		assertTrue(html.contains("maze of stone houses"));
		assertNotNull(host.find("Town walk"));

		host.back();
		host.tap("Bansko online");
		current();
		// An item shown by URL loads the address it got from web-url.xml.
		assertEquals(PAGE, page().getLastLoadedUrl());
		assertTrue(server.requests().toString().contains("/d/web-url.xml"));
	}

	@Test
	public void fontButtonsStayWithinMinAndMax() {
		open("Old Town");
		assertTrue(html().contains("old-font-size: 30px"));
		host.tap("A+");
		host.tap("A+");
		// Worked from the steps: 14 goes to 16 and then 18, which is the maximum here, so A+ turns
		// gray and a third tap loads nothing new.
		assertTrue(page().getLastLoadedUrl().endsWith("fontSize = '18px';"));
		assertFalse(enabled("A+"));
		host.tap("A+");
		assertTrue(page().getLastLoadedUrl().endsWith("fontSize = '18px';"));
		host.tap("A-");
		assertTrue(enabled("A+"));
		host.tap("A-");
		host.tap("A-");
		host.tap("A-");
		// Four A- taps go 16, 14, 12 and 10; 10 is the minimum, so A- turns gray.
		assertTrue(page().getLastLoadedUrl().endsWith("fontSize = '10px';"));
		assertFalse(enabled("A-"));
	}

	@Test
	public void navigationButtonsFollowThePage() {
		open("Bansko online");
		progress(10);
		// While the page loads with no history, both buttons are gray, and a tap on Back never
		// reaches goBack.
		assertFalse(enabled("Back"));
		assertFalse(enabled("Fwd"));
		host.tap("Back");
		assertEquals(0, page().getGoBackInvocations());
		progress(100);
		// At 100 percent the title bar shows the page's title.
		assertNotNull(host.find(PAGE)); // rtitle: the page's title (Robolectric's WebView answers its URL)

		link("http://127.0.0.1:8765/d/web-more.html");
		assertEquals("http://127.0.0.1:8765/d/web-more.html", page().getLastLoadedUrl());
		page().pushEntryToHistory(PAGE);
		page().pushEntryToHistory("http://127.0.0.1:8765/d/web-more.html");
		// The buttons are refreshed only on a progress update, so the history entries pushed above
		// take effect on this call.
		progress(10);
		assertTrue(enabled("Back"));
		progress(100);
		host.tap("Back");
		assertEquals(1, page().getGoBackInvocations());
		progress(10);
		assertTrue(enabled("Fwd"));
		host.tap("Fwd");
		assertEquals(1, page().getGoForwardInvocations());
		host.tap("Reload");
		assertEquals(1, page().getReloadInvocations());

		// fa steps up to maxfs, then starts again from minfs (defaults 14, 8..20)
		String sizes = "";
		for (int i = 0; i < 5; i++) {
			host.tap("Aa");
			String url = page().getLastLoadedUrl();
			// Takes the text between "= '" and the last quote, so a URL ending in fontSize =
			// '16px'; gives 16px.
			sizes += url.substring(url.indexOf("= '") + 3, url.lastIndexOf('\'')) + " ";
		}
		assertEquals("16px 18px 20px 8px 10px ", sizes);
	}

	@Test
	public void actionLinksAlertsAndTheBridgeAnswerThePage() throws Exception {
		open("Bansko online");
		// The alert action URL-decodes its parameter into the dialog's text.
		link("minevel-act://alert?Hello%20from%20the%20page");
		assertNotNull(host.find("Hello from the page"));

		// JsResult's receiver interface is not public, so a proxy that answers every call with
		// null stands in for the page's side.
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		Object confirmed = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver, confirmed));
		// true means the app shows the alert itself rather than leaving it to WebView.
		assertTrue(page().getWebChromeClient().onJsAlert(webView(), PAGE, "Hello from JavaScript", result));
		host.settle();
		assertNotNull(host.find("Hello from JavaScript"));

		link("minevel-act://getinfo");
		// getinfo answers with a JavaScript URL that dispatches an appc-info event carrying
		// orientation and platform.
		assertTrue(page().getLastLoadedUrl().contains("initEvent( 'appc-info', true, true ); evObj.orientation='portrait'; evObj.platform='3';"));

		// getdata fetches the file from the server in the background, so the test waits for the
		// appc-datareceived event before it checks the data.
		link("minevel-act://getdata?web-data.txt");
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return page().getLastLoadedUrl().contains("'appc-datareceived'");
			}
		});
		// The file's closing newline is escaped as \n inside the JavaScript string.
		assertTrue(page().getLastLoadedUrl().contains("evObj.data='Snow report: 120 cm at the top, 40 cm in town.\\n';"));
		assertTrue(server.requests().contains("GET /d/web-data.txt"));
	}

	@Test
	public void linksNameTheActionByHostAndParams() {
		open("Bansko online");
		// The host names the action, and "::" separates its parameters: the address and the
		// subject end up in a mail intent that is wrapped in the outside intent's EXTRA_INTENT.
		link("minevel-act://e.t?info@bansko.example::Snow%20report");
		Intent mail = host.outsideIntents.get(host.outsideIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@bansko.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Snow report", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// A plain http link loads in the same WebView.
		link("http://127.0.0.1:8765/d/web-more.html");
		assertEquals("http://127.0.0.1:8765/d/web-more.html", page().getLastLoadedUrl());
	}

	/**
	 * Down, then four moves at fifths of the distance 10 ms apart, then up at 50 ms; from 300 to
	 * 20 the moves pass 244, 188, 132 and 76.
	 */
	void fling(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		host.current().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
		for (int i = 1; i <= 4; i++)
			host.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 500, 0));
		host.current().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 500, 0));
	}

	@Test
	public void swipeMovesThroughTheListItCameFrom() {
		WebViewController web = open("Old Town");
		WebView first = webView();
		// A leftward fling moves to the next item of the list the page came from, and both the old
		// and the new WebView get an animation.
		fling(300, 20);
		assertEquals("Pirin Mountains", web.elements.get(0).get("n"));
		assertTrue(html().contains("Pirin national park"));
		assertNotNull(first.getAnimation());
		assertNotNull(webView().getAnimation());
		// once it has slid out, the old page leaves the screen
		Transformation slid = new Transformation();
		long now = SystemClock.uptimeMillis();
		// The first call fixes the animation's start time at now, and the second, 10 seconds
		// later, runs it to its end so that its end handling removes the old view.
		first.getAnimation().getTransformation(now, slid);
		first.getAnimation().getTransformation(now + 10000, slid);
		host.settle();
		assertNull(first.getParent());
		assertSame(web, GlobalSettings.currentView);

		// A rightward fling goes back one item; at the first item a further fling stays where it
		// is.
		fling(20, 300);
		assertEquals("Old Town", web.elements.get(0).get("n"));
		assertTrue(html().contains("maze of stone houses"));
		fling(20, 300);
		assertEquals("Old Town", web.elements.get(0).get("n"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void favAddsThePageOnce() throws Exception {
		open("Old Town");
		host.tap("Fav");
		assertNotNull(host.find("Page added to your favourites!"));
		// Favourites are stored serialized in shared preferences under appc_favs, with the item's
		// fields and its content.
		ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_favs", null));
		assertEquals(1, favs.size());
		assertEquals("Old Town", favs.get(0).get("n"));
		assertEquals("Stone houses and cobbled streets", favs.get(0).get("d"));
		assertEquals("web-oldtown", favs.get(0).get("itm"));
		assertEquals("p:a:", favs.get(0).get("a"));
		assertEquals("web-inline.xml::", favs.get(0).get("pr"));
		assertTrue(favs.get(0).get("content").toString().contains("maze of stone houses"));

		ShadowDialog.getLatestDialog().dismiss();
		// Adding the same page again shows a notice and leaves the list at one entry.
		host.tap("Fav");
		assertNotNull(host.find("This page is already in your favourites!"));
		assertEquals(1, ((ArrayList<?>) ObjectSerializer.deserialize(GlobalSettings.sharedPreferences.getString("appc_favs", null))).size());
	}

	/**
	 * Records each share in place of the login and share step, so the test can read what the page
	 * handed over.
	 */
	static class SharesSeen extends UserManager {
		final ArrayList<HashMap<String, Object>> shares = new ArrayList<HashMap<String, Object>>();

		public void loginAndExecuteShare(HashMap<String, Object> shareItem) {
			shares.add(shareItem);
		}
	}

	@Test
	public void shareHandsThePageToTheSocialShare() {
		open("Old Town");
		progress(100);
		SharesSeen social = new SharesSeen();
		// Keeps the app's adapters on the replacement manager.
		social.adapters = GlobalSettings.userManager.adapters;
		GlobalSettings.userManager = social;

		host.tap("Share");
		assertTrue(ShadowDialog.getLatestDialog() instanceof SocialShareDialog);
		host.tap("Twitter");
		assertEquals(1, social.shares.size());
		HashMap<String, Object> shared = social.shares.get(0);
		// The chosen provider, the page's title, description, id and image, and the app's URL make
		// up the share.
		assertEquals("Twitter", shared.get("provider"));
		assertEquals("Old Town", shared.get("title"));
		assertEquals("Stone houses and cobbled streets", shared.get("text"));
		assertEquals("web-oldtown", shared.get("itemid"));
		assertEquals("splash.png", shared.get("itemimage"));
		assertEquals(GlobalSettings.appUrl, shared.get("url"));
	}

	/**
	 * Builds a controller from one element and at most one button, where a null button gives an
	 * empty list, and pushes it on the current activity.
	 */
	WebViewController push(HashMap<String, Object> configs, HashMap<String, Object> element, HashMap<String, Object> button) {
		ArrayList<HashMap<String, Object>> elements = new ArrayList<HashMap<String, Object>>();
		elements.add(element);
		ArrayList<HashMap<String, Object>> buttons = new ArrayList<HashMap<String, Object>>();
		if (button != null) buttons.add(button);
		Bundle args = new Bundle();
		args.putSerializable("configs", configs);
		args.putSerializable("elements", elements);
		args.putSerializable("buttons", buttons);
		WebViewController web = new WebViewController(new Intent());
		web.setArguments(args);
		((BaseActivity) host.current()).push(web, null);
		host.settle();
		return current();
	}

	static HashMap<String, Object> map(String... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Reads its arguments as key, value pairs, so it needs an even count.
		for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void showBranchesFontSizesAndSwaps() {
		host.start();
		// Without a show config nothing is loaded and an alert says so.
		push(map("title", "No show"), map("content", "<p>x</p>"), null);
		assertNotNull(host.find("No page to load!"));
		assertNull(page().getLastLoadedUrl());
		assertNull(page().getLastLoadDataWithBaseURL());
		ShadowDialog.getLatestDialog().dismiss();

		// With show set to url, a value that is not a link is loaded as HTML.
		push(map("title", "Inline url", "show", "url"), map("url", "<p>Not a link</p>"), null);
		assertEquals("<p>Not a link</p>", html());

		// without fp/fm the content keeps its own font sizes
		push(map("title", "Sizes", "show", "html"), map("content", "<p style='font-size: 30px'>Big</p>"), map("p", "rn", "t", "Reload", "t2", "Stop", "a", "r"));
		assertTrue(html().contains("<p style='font-size: 30px'>Big</p>"));

		WebViewController web = (WebViewController) GlobalSettings.currentView;
		// A button with a t2 title swaps to it: toggleSwap flips between the two titles, addSwap
		// shows t2 and removeSwap brings back t.
		web.toggleSwap("r");
		assertNotNull(host.find("Stop"));
		web.toggleSwap("r");
		assertNotNull(host.find("Reload"));
		web.addSwap("r");
		assertNotNull(host.find("Stop"));
		web.removeSwap("r");
		assertNotNull(host.find("Reload"));
	}
}
