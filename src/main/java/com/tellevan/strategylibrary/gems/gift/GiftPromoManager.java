package com.tellevan.strategylibrary.gems.gift;

import android.app.Activity;

/**
 * Promo codes and gifts, redeemed on the server.
 */
public class GiftPromoManager {

    public static void promoClicking(Activity activity) {
        throw new UnsupportedOperationException("gems");
    }
}
