// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), not served: a
// purchase that a test handed the stand-in store (BillingClient.testPurchase).
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

	public static class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String sku;
	private final int purchaseState;
	private final String purchaseToken;
	boolean reported;

	Purchase(String sku, int purchaseState, String purchaseToken) {
		this.sku = sku;
		this.purchaseState = purchaseState;
		this.purchaseToken = purchaseToken;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	/** A purchase of the stand-in store is never acknowledged: consuming removes it. */
	public boolean isAcknowledged() {
		return false;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		return skus;
	}
}
