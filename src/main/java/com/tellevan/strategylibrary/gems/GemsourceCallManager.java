/*
 * Opens the app's store page through ZTSPacket. On the first call for the account, it stamps
 * rateTime, grants the review gem reward and saves the account. Later calls only open the page.
 * The listener runs as soon as the page is requested, without waiting for the user.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.account.shop.GemIncome;

/**
 * The store review as a gem source, rewarded once (AccountData.rateTime).
 */
public class GemsourceCallManager {

    public interface OnMarketReviewFinishedListener {
        void onMarketReviewFinished();
    }

    public static void callMarketReview(Activity activity, OnMarketReviewFinishedListener listener) {
        ZTSPacket.showWebUrl(activity, "market://details?id=" + activity.getPackageName());
        AccountDataHandler adh = new AccountDataHandler(activity);
        // A non-null rateTime marks the reward as given, so it is granted once per saved account.
        if (!isMarketReviewRewarded(adh)) {
            adh.getAccountData().rateTime = System.currentTimeMillis();
            adh.getAccountData().gemAdd(Defines.GEM_REWARD_MARKET_REVIEW, GemIncome.EGemSources.APP);
            adh.saveAccountData();
        }
        // The listener may be null; it is told even when no reward was given.
        if (listener != null)
            listener.onMarketReviewFinished();
    }

    public static boolean isMarketReviewRewarded(AccountDataHandler adh) {
        return adh.getAccountData().rateTime != null;
    }
}
