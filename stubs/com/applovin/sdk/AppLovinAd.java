// Stand-in for AppLovin's AppLovinAd (com.applovin.sdk), not served: an ad that a test provided
// (AppLovinIncentivizedInterstitial.testProvideAd).
package com.applovin.sdk;

public interface AppLovinAd {
}
