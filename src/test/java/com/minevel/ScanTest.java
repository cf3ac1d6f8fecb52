/*
 * Tests the scan, layer and map screens. The code scanner is started from a page link, and the
 * scanned text is acted on by its kind: web link, contact card, SMS, mail, phone call or app
 * action. Layar is opened, or its install is offered, depending on device features and installed
 * packages. The map's pins run their alerts and follow the user's location. Features are switched
 * on per test through the shadow package manager, the scan result reaches the scanner activity
 * through a static field, and intents leaving the app are read from the host.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.CodescanViewController;
import com.minevel.GenericViews.LayerViewController;
import com.minevel.GenericViews.ListViewController;
import com.minevel.GenericViews.MapViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.host.AppHost;
import com.minevel.host.AppTest;

import java.util.ArrayList;
import java.util.List;

import mapcontrol.MapControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTest {

	/** The device's contacts, as far as the app writes to them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Inserted rows in insertion order, so index 0 is the first insert.
		 */
		List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The returned id is the row count after the add, so the first insert gets id 1 and
			// the third gets 3.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Queries find nothing, and delete and update change nothing.
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	Context app = RuntimeEnvironment.getApplication();

	void feature(String name) {
		// Marks the feature as present; without it the screens behave as on a device that lacks
		// it.
		shadowOf(app.getPackageManager()).setSystemFeature(name, true);
	}

	void open(final String entry, final Class<?> screen) {
		host.start();
		host.tap("Scan, layer and map");
		host.tap(entry);
		// The screen may change after the taps return, so the test waits until the current
		// controller has the expected type.
		host.waitFor(new AppHost.Condition() {
			public boolean holds() {
				return screen.isInstance(GlobalSettings.currentView);
			}
		});
	}

	/**
	 * Depth-first search that returns the first WebView in the tree, or null.
	 */
	static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The user taps a link of the page: WebView hands it to the page's client. */
	WebView link(String url) {
		WebView web = webView(host.current().getWindow().getDecorView());
		// Calls the page's client directly with the URL, as a tapped link would, and then settles.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		host.settle();
		return web;
	}

	Intent lastOutside() {
		// Null when nothing has been sent out of the app.
		return host.outsideIntents.isEmpty() ? null : host.outsideIntents.get(host.outsideIntents.size() - 1);
	}

	/** The camera reads the text when the user taps the page's scan link. */
	Intent scan(String text) {
		// The scanner activity returns this text; null stands for a cancelled scan.
		CaptureActivity.scannedText = text;
		link("minevel-act://startListening");
		return lastOutside();
	}

	String alert() {
		// Null when no alert dialog has been shown.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void codeScanStartsTheScannerFromItsPageAndOpensTheUrlItReads() {
		// The camera must be present, or the scan link does nothing.
		feature(PackageManager.FEATURE_CAMERA);
		open("Code scan", CodescanViewController.class);
		WebView web = webView(host.current().getWindow().getDecorView());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<img width=310 src='pictureframe.png' />"));

		Intent opened = scan("http://bansko.example/piste-map");
		// The scanner is the newest activity and is started with the SCAN action in QR_CODE_MODE;
		// the scanned URL then leaves the app as a VIEW intent.
		Activity scanner = host.activities.get(host.activities.size() - 1);
		assertTrue(scanner instanceof CaptureActivity);
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getIntent().getAction());
		assertEquals("QR_CODE_MODE", scanner.getIntent().getStringExtra("SCAN_MODE"));
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://bansko.example/piste-map", opened.getDataString());
		// ap is yes by default: the screen pops
		assertTrue(GlobalSettings.currentView instanceof ListViewController);
		assertNotNull(host.find("Scan at once"));
	}

	@Test
	public void eachKindOfScannedTextIsActedOn() {
		// The provider is registered before scanning so that the app's inserts land in rows.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		feature(PackageManager.FEATURE_CAMERA);
		// Set before opening, because this screen starts the scanner as it opens.
		CaptureActivity.scannedText = "BEGIN:VCARD\nVERSION:3.0\nN:Petrov;Ivan\nFN:Ivan Petrov\nTEL:+359888123456\nEMAIL:ivan@bansko.example\nEND:VCARD";
		// as yes: the scanner starts with the screen
		open("Scan at once", CodescanViewController.class);
		assertEquals("Contact added", ShadowToast.getTextOfLatestToast());
		// Rows 1 to 3 hold the card's name, phone number and email.
		assertEquals("Ivan Petrov", contacts.rows.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		assertEquals("+359888123456", contacts.rows.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
		assertEquals("ivan@bansko.example", contacts.rows.get(3).getAsString(ContactsContract.CommonDataKinds.Email.DATA));
		assertTrue(shadowOf(webView(host.current().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("Point the camera at a code on a poster."));

		scan("MECARD:N:Ivanova,Maria;TEL:+359888654321;;");
		// "Ivanova,Maria" becomes "Maria Ivanova"; the row is counted from the end because the
		// card's rows follow the earlier ones.
		assertEquals("Maria Ivanova", contacts.rows.get(contacts.rows.size() - 7).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

		// smsto becomes SENDTO with the body in the sms_body extra; the upper-case prefix is also
		// read, and without a body the extra is null.
		Intent sms = scan("smsto:+359888111222:Book a table for two");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:+359888111222", sms.getDataString());
		assertEquals("Book a table for two", sms.getStringExtra("sms_body"));
		assertNull(scan("SMSTO:+359888111222").getStringExtra("sms_body"));

		// The outside intent wraps the SEND intent in EXTRA_INTENT; subject and body come from the
		// query, and %20 is decoded to spaces.
		Intent mail = scan("mailto:info@bansko.example?subject=Room&body=Is%20a%20room%20free").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@bansko.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Room", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Is a room free", mail.getStringExtra(Intent.EXTRA_TEXT));
		mail = scan("mailto:info@bansko.example").getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// tel becomes a direct CALL intent, not a dial.
		Intent call = scan("tel:+359749888");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+359749888", call.getDataString());

		// an app action with parameters calls its "_" method
		int before = host.outsideIntents.size();
		scan("minevel-act://alert?Welcome%20to%20Bansko");
		assertEquals("Welcome to Bansko", alert());
		assertEquals(before, host.outsideIntents.size());
		// the other kinds of code are read as text
		scan("geo:42.2,23.3");
		assertEquals(before, host.outsideIntents.size());
		// ap no: the screen stays
		assertTrue(GlobalSettings.currentView instanceof CodescanViewController);
	}

	@Test
	public void noCameraNoScanAndACancelledScanPops() {
		// Without the camera feature, scanning starts no scanner and sends nothing.
		open("Code scan", CodescanViewController.class);
		scan("tel:+359749888");
		assertFalse(host.activities.get(host.activities.size() - 1) instanceof CaptureActivity);
		assertNull(lastOutside());
		assertTrue(GlobalSettings.currentView instanceof CodescanViewController);

		feature(PackageManager.FEATURE_CAMERA);
		// a link with parameters calls the "_" method
		link("minevel-act://alert?Point%20at%20a%20code");
		assertEquals("Point at a code", alert());
		// A null result is a cancelled scan: the scanner runs, nothing leaves the app, and the
		// screen pops back to the list.
		scan(null);
		assertTrue(host.activities.get(host.activities.size() - 1) instanceof CaptureActivity);
		assertNull(lastOutside());
		assertTrue(GlobalSettings.currentView instanceof ListViewController);
	}

	/**
	 * Makes the intent resolve to an activity of pkg named pkg plus ".Main".
	 */
	void install(String pkg, Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void layerOpensLayarOrOffersToInstallIt() {
		// With activity checks on, starting an intent that no activity resolves throws, which lets
		// the app's fallback toast show.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		open("Layer", LayerViewController.class);
		assertTrue(shadowOf(webView(host.current().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("See the town through the camera."));
		// without camera and location nothing opens
		link("minevel-act://startListening");
		assertNull(lastOutside());
		assertNull(host.find("Install the Layar application"));

		// With both camera and location but no Layar, the app asks to install it; with no market
		// either, Yes only shows a toast.
		feature(PackageManager.FEATURE_CAMERA);
		feature(PackageManager.FEATURE_LOCATION);
		link("minevel-act://startListening");
		assertEquals("Install the Layar application", alert());
		host.tap("Yes");
		assertEquals("You have to install the Layar application", ShadowToast.getTextOfLatestToast());

		// Once the market resolves, Yes opens Layar's market page.
		install("com.android.vending", new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.layar")));
		link("minevel-act://startListening");
		host.tap("Yes");
		assertEquals("market://details?id=com.layar", lastOutside().getDataString());

		// Once Layar itself resolves, the link opens it directly without asking.
		install("com.layar", new Intent(Intent.ACTION_VIEW, Uri.parse("layar://banskoguide")));
		link("minevel-act://startListening");
		assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
		assertEquals("layar://banskoguide", lastOutside().getDataString());

		// a link with parameters calls the "_" method
		link("minevel-act://alert?Layar%20is%20free");
		assertEquals("Layar is free", alert());
	}

	@Test
	public void mapShowsThePinsRunsTheirActionsAndFollowsTheUser() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		open("Map", MapViewController.class);
		MapControl map = (MapControl) host.current().findViewById(R.id.mapView);
		// Three pins come from the screen's settings; the map is centred on the first pin's
		// latitude.
		assertEquals(3, map.getPins().size());
		assertEquals("Old Town", map.getPins().get(0).title);
		assertEquals(41.8389, map.getPins().get(0).lat, 1e-9);
		assertEquals(23.4886, map.getPins().get(0).lng, 1e-9);
		assertEquals("Gondola", map.getPins().get(1).title);
		assertEquals("Vihren", map.getPins().get(2).title);
		assertEquals(23.3992, map.getPins().get(2).lng, 1e-9);
		assertEquals(41.8389, map.getCenterLat(), 1e-9);
		assertNull(host.find("You are here"));

		// Tapping a pin's title shows its description in an alert, and Ok closes the alert.
		host.tap("Old Town");
		assertEquals("Stone houses and cobbled streets", alert());
		host.tap("Ok");
		host.tap("Gondola");
		assertEquals("The lift to the ski runs", alert());
		host.tap("Ok");

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.8300);
		here.setLongitude(23.4850);
		// A simulated fix moves the map's own-location point and shows the "You are here" marker.
		shadowOf(locations).simulateLocation(here);
		host.settle();
		assertEquals(41.8300, map.getMyLocation()[0], 1e-9);
		assertEquals(23.4850, map.getMyLocation()[1], 1e-9);
		assertNotNull(host.find("You are here"));

		// The map listens for location updates while it is shown and removes its listener when
		// Back leaves it.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		host.back();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}
