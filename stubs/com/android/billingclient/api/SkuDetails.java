// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api), not served: a
// product the stand-in store lists, with its id, type and price text.
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;
	private final String type;
	private final String price;

	SkuDetails(String sku, String type, String price) {
		this.sku = sku;
		this.type = type;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return type;
	}

	public String getPrice() {
		return price;
	}
}
