// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), not served.
// It connects at once, lists every requested product (at the stand-in price PRICE) and answers
// unpaid: a purchase flow ends as USER_CANCELED and queryPurchasesAsync finds no purchase.
// Only a test's own call of testPurchase hands it a purchase: then the next purchase flow of that
// product reports it as bought (a later one as ITEM_ALREADY_OWNED), queryPurchasesAsync lists it
// and consumeAsync removes it. Listeners are called on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	public static class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static class SkuType {
		public static final String INAPP = "inapp";
	}

	static final String PRICE = "1.00 USD";
	private static final List<Purchase> owned = new ArrayList<Purchase>();
	private static int tokens;

	private final PurchasesUpdatedListener listener;
	private boolean connected;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * In this stub build accepts a missing listener and needs no enablePendingPurchases call,
		 * unlike Play Billing, whose build throws IllegalArgumentException in either case.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/** For tests only: the store gets a purchase of the product (state: Purchase.PurchaseState). */
	public static synchronized Purchase testPurchase(String sku, int purchaseState) {
		Purchase p = new Purchase(sku, purchaseState, "test-token-" + (++tokens));
		owned.add(p);
		return p;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private BillingResult result(int code) {
		return new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED, "");
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		connected = true;
		post(new Runnable() {
			@Override
			public void run() {
				stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
			}
		});
	}

	public void endConnection() {
		connected = false;
	}

	/**
	 * In this stub the type is ignored and every held purchase is listed, unlike Play Billing,
	 * which lists only purchases of the given product type.
	 */
	public void queryPurchasesAsync(String type, final PurchasesResponseListener responseListener) {
		final List<Purchase> list = new ArrayList<Purchase>();
		if (connected) {
			synchronized (BillingClient.class) {
				for (Purchase p : owned) {
					p.reported = true;
					list.add(p);
				}
			}
		}
		final BillingResult r = result(BillingResponseCode.OK);
		post(new Runnable() {
			@Override
			public void run() {
				responseListener.onQueryPurchasesResponse(r, list);
			}
		});
	}

	/**
	 * Any requested id is listed here even when no such product exists, unlike Play Billing, which
	 * leaves out ids the app has not set up.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> list = new ArrayList<SkuDetails>();
		if (connected)
			for (String sku : params.skus)
				list.add(new SkuDetails(sku, params.type, PRICE));
		final BillingResult r = result(BillingResponseCode.OK);
		post(new Runnable() {
			@Override
			public void run() {
				responseListener.onSkuDetailsResponse(r, list);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!connected)
			return result(BillingResponseCode.SERVICE_DISCONNECTED);
		String sku = params.skuDetails.getSku();
		Purchase bought = null;
		boolean alreadyOwned = false;
		synchronized (BillingClient.class) {
			for (Purchase p : owned) {
				if (!p.getSkus().get(0).equals(sku))
					continue;
				if (p.reported) {
					alreadyOwned = true;
				} else {
					p.reported = true;
					bought = p;
					break;
				}
			}
		}
		final BillingResult r = result(bought != null ? BillingResponseCode.OK
				: alreadyOwned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED);
		final List<Purchase> list = bought != null ? Collections.singletonList(bought) : null;
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onPurchasesUpdated(r, list);
			}
		});
		return result(BillingResponseCode.OK);
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		boolean removed = false;
		if (connected) {
			synchronized (BillingClient.class) {
				for (Purchase p : owned)
					if (p.getPurchaseToken().equals(params.purchaseToken)) {
						removed = owned.remove(p);
						break;
					}
			}
		}
		final BillingResult r = result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
		post(new Runnable() {
			@Override
			public void run() {
				responseListener.onConsumeResponse(r, params.purchaseToken);
			}
		});
	}
}
