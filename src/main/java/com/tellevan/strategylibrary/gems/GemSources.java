/*
 * Hosts GemSourcesFragment and handles music, ad setup and, when DONATE_GP_IN_APP is set, in-app
 * purchases through Play Billing. At creation it connects the billing client and asks for owned
 * in-app purchases. It also receives purchase updates as the client's listener. handlePurchases
 * sends each purchased, unacknowledged item to consumeAsync and records it in nowConsumedPurchase.
 * onConsumeResponse then reads that purchase, maps its SKU to a gem count, adds the gems to the
 * saved account data and shows a dialog on the UI thread.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.applovin.sdk.AppLovinSdk;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.ZTSConstantsFiller;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

import java.util.List;

public class GemSources extends FragmentActivityLocalized implements PurchasesUpdatedListener, ConsumeResponseListener {

	/**
	 * Built in initializeBillingLibrary only when DONATE_GP_IN_APP is set, which is why onDestroy
	 * checks it for null.
	 */
	public BillingClient billingClient;


	/**
	 * Billing callbacks may arrive off the UI thread, so the toast is posted through
	 * runOnUiThread. It uses the application context, and a duration of 1 or 0 matches
	 * Toast.LENGTH_LONG or LENGTH_SHORT.
	 */
	public void safeMakeToast(Context context, final String text, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ZTSApplication.getContext(), text, duration).show();

			}
		});

	}
	public void initializeBillingLibrary() {
		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(this).build();

		// Both connection callbacks are empty, so neither setup results nor disconnects trigger
		// any action.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
			}

			@Override
			public void onBillingServiceDisconnected() {

			}
		});
	}

	/**
	 * An OK response with a list is handled directly. ITEM_ALREADY_OWNED asks again for the owned
	 * in-app purchases and passes them to handlePurchases so they can be consumed. A cancel or any
	 * other code only shows a toast and writes a log entry.
	 */
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
			Log.e("BILLING", "Update: OK");
			handlePurchases(list);
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			safeMakeToast(getApplicationContext(), "Purchase already owned", 1);
			Log.e("BILLING", "Purchase already owned");
			billingClient.queryPurchasesAsync("inapp",
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
							Log.e("BILLING", "Purchase already owned : handle call");
							handlePurchases(purchases);
						}
					});
		}

		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			safeMakeToast(getApplicationContext(), "Purchase Canceled", 1);
			Log.e("BILLING", "Purchase Canceled");
		} else {
			safeMakeToast(getApplicationContext(), "Error " + billingResult.getDebugMessage(),1);
			Log.e("BILLING", "Purchase some error");
		}
	}
	/**
	 * Only the most recent purchase passed to consumeAsync is kept here, and onConsumeResponse
	 * reads it to find the SKU.
	 */
	Purchase nowConsumedPurchase;

	void handlePurchases(List<Purchase> purchases) {
		if (purchases == null) {
			Log.e("BILLING", "Handle purchases - no purchase");
			return;
		}

		for (Purchase purchase : purchases) {

			//if item newly purchased
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				// Consuming the purchase uses up the item so it can be bought again. Purchases
				// that are already acknowledged are only logged.
				if (!purchase.isAcknowledged()) {

					ConsumeParams consumeParams;
					consumeParams =
							ConsumeParams.newBuilder()
									.setPurchaseToken(purchase.getPurchaseToken())
									.build();

					nowConsumedPurchase = purchase;
					billingClient.consumeAsync(consumeParams, this);
					Log.e("BILLING", "Consume Async");
				}
				else Log.e("BILLING", "Already consumed");
			}
			//if purchase is PENDING
			else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
				safeMakeToast(getApplicationContext(), "Purchase is Pending. Please complete Transaction", 0);
				Log.e("BILLING", "Purchase is Pending. Please complete Transaction");
			}
			//if purchase is UNSPECIFIED_STATE
			else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
				safeMakeToast(getApplicationContext(), "Purchase Status Unknown", 0);
				Log.e("BILLING", "Purchase Status Unknown");
			}
		}
	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
	{
			Log.e("BILLING", "consume start");
		// A null value means no purchase has been sent for consumption during this activity, so no
		// gems are added.
		if (nowConsumedPurchase == null) {
			return;
		}
		// Only the first SKU of the purchase decides how many gems are granted.
		String sku = nowConsumedPurchase.getSkus().get(0);
		final Integer gotGems = getGemForPack(sku);

		AccountDataHandler accountDataHandler = new AccountDataHandler(this);
		// The gems are recorded with DONATE as their source, and the account data is saved right
		// away.
		accountDataHandler.getAccountData().gemAdd(gotGems, GemIncome.EGemSources.DONATE);
		accountDataHandler.saveAccountData();

		Log.e("BILLING", "consume end, gems:"+gotGems+" sku:"+sku);
		final String msg = ZTSPacket.repStr(this, R.string.gemsources_entrance_bt_donateGPInApp_success, gotGems.intValue());

		// The dialog is built on the UI thread because this callback may run elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(GemSources.this);
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(msg);

				dialog.btCancel.setVisibility(View.GONE);
				dialog.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});
				dialog.show();

			}
		});
	}


	/**
	 * Looks the SKU up in DONATE_GP_IN_APP_GEMS. On a miss it reinitializes the defines once and
	 * looks again, and returns null if the SKU is still unknown.
	 */
	private Integer getGemForPack(String sku) {
		Integer gems = Defines.DONATE_GP_IN_APP_GEMS.get(sku);
		if (gems == null) {
			Game.callReinitializer(ZTSApplication.getContext(), Game.EReinitializeType.DEFINES);
			gems = Defines.DONATE_GP_IN_APP_GEMS.get(sku);
		}
		return gems;
	}

	/**
	 * Reset to false in onResume. onPause pauses the music unless this flag is true.
	 */
	boolean continueMusic = false;
	@Override
	protected void onPause() {
		super.onPause();
		if (!continueMusic) {
			MusicManager.pause();
		}
	}

	@Override
   	protected void onResume() {
   		super.onResume();
		Defines.needAdPollfish();
		continueMusic = false;
		MusicManager.start(this, 0);
		Defines.needAdOgury();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView adds the
		// content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.gemsources_container);

        Defines.needAdBuddyz();
		Defines.needAdOgury();

		if (Defines.needAdAppLovin()) {
			AppLovinSdk.initializeSdk(this);
		}

        GameForm.preventServiceRun = false;
		ZTSConstantsFiller.init();
		ZTSPacket.ErrorReporterInitAndShow(this);
		if (ZTSPacket.getNewsMustShow(this, true)) {
			ZTSPacket.showHelpDialog(this, 0, ZTSConstants.ASSET_FILE_NEWS, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
		}

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
			GemSourcesFragment gemSourcesFragment = new GemSourcesFragment();
			gemSourcesFragment.setArguments(arguments);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.gemsources_container, gemSourcesFragment);
			fragmentTransaction.commit();
        }

        if (Defines.DONATE_GP_IN_APP) {
			initializeBillingLibrary();
			Log.e("BILLING", "Init ended");
			// Owned in-app purchases are queried at start, so any purchase left unconsumed earlier
			// goes through handlePurchases.
			billingClient.queryPurchasesAsync("inapp",
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
							Log.e("BILLING", "Init queryPurchasesAsync call handlePurchases");
							handlePurchases(purchases);
						}
					});

		}
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the billing connection when the activity is destroyed.
		if(billingClient != null){
			Log.e("BILLING", "EndConnection");
			billingClient.endConnection();
		}
	}

}
