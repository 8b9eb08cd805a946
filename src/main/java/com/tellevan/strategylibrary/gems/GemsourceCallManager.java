package com.tellevan.strategylibrary.gems;

import android.app.Activity;

import com.tellevan.strategylibrary.AccountDataHandler;

/**
 * The store review as a gem source, rewarded once (AccountData.rateTime).
 */
public class GemsourceCallManager {

    public interface OnMarketReviewFinishedListener {
        void onMarketReviewFinished();
    }

    public static void callMarketReview(Activity activity, OnMarketReviewFinishedListener listener) {
        throw new UnsupportedOperationException("gems");
    }

    public static boolean isMarketReviewRewarded(AccountDataHandler adh) {
        return adh.getAccountData().rateTime != null;
    }
}
