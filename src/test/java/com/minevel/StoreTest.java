/*
 * Exercises the in-app store gate using the billing library's test answers, the test server's
 * recorded transactions and SecuredStorage. A gated item may alert that purchases are not
 * possible, open the store window, or run its action when the product has uses left before its
 * date. posted counts the transactions by their act field, which shows which server calls each
 * path made. Billing answers and BillingController's static observer list are reset before and
 * after each test so that tests don't share billing state.
 */
package com.minevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.SecuredStorage;
import com.minevel.Utilities.StoreWindow;
import com.minevel.host.AppTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StoreTest extends AppTest {

	static final String UNPAID = "Cannot make purchases on this device!";

	// A new process has no billing observers: drop those of activities that earlier tests left behind
	@Before
	@After
	public void billingAsShipped() throws Exception {
		// As the tests show, false gives the UNPAID alert, true with a product id lets a purchase
		// of that product succeed, and true with null refuses the purchase.
		BillingController.setTestAnswers(false, null);
		// The observer list is a private static field, so reflection reads it with a null
		// receiver.
		java.lang.reflect.Field observers = BillingController.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((List<?>) observers.get(null)).clear();
	}

	void openStore() {
		host.start();
		host.tap("Store");
		host.waitForText("Full guide");
	}

	/** Waits for the alert with the text and closes it. */
	void alerted(String text) {
		host.waitForText(text);
		// Dismissing the alert lets the next tap reach the activity rather than the dialog.
		ShadowDialog.getLatestDialog().dismiss();
	}

	/**
	 * Opens the gated guide, which spends one use when the product is active, and returns to the
	 * store list.
	 */
	void openGuide() {
		host.tap("Full guide");
		host.waitForText("Hotel Pirin");
		host.back();
		host.waitForText("Full guide");
	}

	int posted(String act) {
		int n = 0;
		for (Map<String, String> x : server.xactions()) {
			if (act.equals(x.get("act"))) n++;
		}
		return n;
	}

	static boolean storeWindowShows() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof StoreWindow && dialog.isShowing();
	}

	@Test
	public void gatedItemAsksTheServerForItsProductWhileUnpaid() {
		openStore();
		host.tap("Full guide");
		alerted(UNPAID);
		// One getproduct call names guide.full, and the pending store action keeps that product
		// while the purchase cannot go ahead.
		assertEquals(1, posted("getproduct"));
		assertEquals("guide.full", server.xactions().get(server.xactions().size() - 1).get("product"));
		assertEquals("guide.full", GlobalSettings.storeAction.product);
		assertNull(host.find("Hotel Pirin"));
	}

	@Test
	public void storeWindowOffersTheProductAndARefusedPurchaseDropsTheAction() {
		BillingController.setTestAnswers(true, null);
		openStore();
		host.tap("Full guide");
		host.waitForText("Full Bansko Guide");
		assertTrue(storeWindowShows());
		host.waitForText("Every hotel, restaurant and ski run in Bansko.");
		// Restore purchases closes the window without buying anything.
		host.tap("Restore purchases");
		assertFalse(storeWindowShows());
		host.tap("Full guide");
		host.tap("Buy");
		// A refused purchase closes the window and clears the pending action, and no receipt check
		// is sent.
		assertFalse(storeWindowShows());
		assertNull(GlobalSettings.storeAction);
		assertEquals(0, posted("checkreceipt"));
		assertNull(host.find("Hotel Pirin"));
	}

	@Test
	public void purchaseActivatesTheProductForItsUses() {
		BillingController.setTestAnswers(true, "guide.full");
		openStore();
		host.tap("Full guide");
		host.tap("Buy");
		// the pending action runs once the server activates the product
		host.waitForText("Hotel Pirin");
		assertEquals(1, posted("checkreceipt"));
		host.back();
		host.waitForText("Full guide");
		openGuide();
		openGuide();
		// three uses spent: the store again
		host.tap("Full guide");
		host.waitForText("Buy");
		// getproduct was posted once for the first tap and once now, and not for the two runs in
		// between.
		assertEquals(2, posted("getproduct"));
	}

	@Test
	public void productRunsOnlyWithUsesLeftBeforeItsDate() {
		openStore();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		SecuredStorage.putSecuredBundle("guide.full", "uses", "5");
		// With uses 5 and an end date of today the product is refused, so the date has to be later
		// than today.
		SecuredStorage.putSecuredBundle("guide.full", "until", day.format(new Date()));
		host.tap("Full guide");
		alerted(UNPAID);
		SecuredStorage.putSecuredBundle("guide.full", "until", day.format(new Date(System.currentTimeMillis() + 86400000L)));
		openGuide();
		// Moving the end date to tomorrow lets the guide open, and the uses drop from 5 to 4.
		assertEquals("4", SecuredStorage.getSecuredBundle("guide.full").get("uses"));
		SecuredStorage.putSecuredBundle("guide.full", "uses", "-1");
		openGuide();
		// A use count of -1 lets the guide run and is never decremented.
		assertEquals("-1", SecuredStorage.getSecuredBundle("guide.full").get("uses"));
		// With 0 uses left the product is refused even though the date is valid.
		SecuredStorage.putSecuredBundle("guide.full", "uses", "0");
		host.tap("Full guide");
		alerted(UNPAID);
		SecuredStorage.putSecuredBundle("guide.full", "uses", "1");
		((GenericViewController) GlobalSettings.currentView).deactivateProduct_(new ArrayList<String>(Arrays.asList("guide.full")));
		host.tap("Full guide");
		alerted(UNPAID);
		// Each of the three refusals asked the server for the product again.
		assertEquals(3, posted("getproduct"));
	}

	@Test
	public void keyGateRunsTheActionOnlyWithTheKey() {
		openStore();
		host.tap("Members' map");
		alerted("You can not perform this action now!");
		host.tap("Members' lounge");
		alerted("The lounge is for members: sign up at the desk");
		// With no key stored both items alert. A stored value of "no" lets only the lounge
		// through, and "yes" lets the map through.
		SecuredStorage.putSecuredBundle("datastore", "member", "no");
		host.tap("Members' map");
		alerted("You can not perform this action now!");
		host.tap("Members' lounge");
		alerted("Welcome to the lounge");
		SecuredStorage.putSecuredBundle("datastore", "member", "yes");
		host.tap("Members' map");
		alerted("Here is the members' map");
		// kept in the app's database folder
		assertTrue(host.current().getDatabasePath(GlobalSettings.appName + ".sql").isFile());
	}
}
