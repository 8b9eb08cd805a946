// Stand-in for AppLovin's AppLovinSdk (com.applovin.sdk), not served.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	/** The stand-in has no service to start: its ads come only from tests (AppLovinIncentivizedInterstitial.testProvideAd). */
	public static void initializeSdk(Context context) {
	}
}
