// Stand-in for Android Market billing (net.robotmedia.billing.helper.AbstractBillingObserver, the
// fork with onPurchaseStateChangedCustom): what BillingController's observers receive.
package net.robotmedia.billing.helper;

import net.robotmedia.billing.BillingRequest;
import android.app.Activity;

public abstract class AbstractBillingObserver {

	protected Activity activity;

	public AbstractBillingObserver(Activity activity) {
		this.activity = activity;
	}

	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChangedCustom(String signature, String signedData);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
