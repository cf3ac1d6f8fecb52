// Stand-in for Android Market billing (net.robotmedia.billing.BillingRequest): just the response
// codes the billing stand-in gives its observers.
package net.robotmedia.billing;

public abstract class BillingRequest {

	public enum ResponseCode {
		RESULT_OK, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE
	}
}
