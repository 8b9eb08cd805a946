// Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api), not served.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
