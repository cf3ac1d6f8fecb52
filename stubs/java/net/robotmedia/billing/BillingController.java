// Stand-in for Android Market billing (net.robotmedia.billing.BillingController, the fork with
// onPurchaseStateChangedCustom): billing is not supported and every purchase request is answered
// as unavailable; restoring and confirming do nothing. Only a test's own call of setTestAnswers
// changes that.
package net.robotmedia.billing;

import java.util.ArrayList;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import android.content.Context;

public class BillingController {

	private static ArrayList<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
	private static boolean supported = false;
	private static String purchasableItemId = null;

	/**
	 * For tests only: whether billing is reported as supported, and the one item whose purchase
	 * request succeeds (null for none). The default is (false, null).
	 */
	public static void setTestAnswers(boolean billingSupported, String itemId) {
		supported = billingSupported;
		purchasableItemId = itemId;
	}

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onBillingChecked(supported);
		}
	}

	public static String getPublicKey() {
		return null;
	}

	public static void confirmPurchases(Context context) {
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		BillingRequest.ResponseCode response;
		if (!supported) {
			response = BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE;
		} else if (itemId.equals(purchasableItemId)) {
			response = BillingRequest.ResponseCode.RESULT_OK;
		} else {
			response = BillingRequest.ResponseCode.RESULT_ITEM_UNAVAILABLE;
		}
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onRequestPurchaseResponse(itemId, response);
		}
		if (response == BillingRequest.ResponseCode.RESULT_OK) {
			// Like Market's static test purchases: the order comes unsigned
			String signedData = "{\"nonce\":0,\"orders\":[{\"orderId\":\"test." + System.currentTimeMillis()
					+ "\",\"packageName\":\"" + context.getPackageName() + "\",\"productId\":\"" + itemId
					+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0}]}";
			for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
				observer.onPurchaseStateChangedCustom("", signedData);
			}
		}
	}

	public static void restoreTransactions(Context context) {
	}
}
