// Stand-in for AppLovin's AppLovinIncentivizedInterstitial (com.applovin.adview), not served.
// There is no ad to show: preload reports failedToReceiveAd(204, no fill). Only a test's own call
// of testProvideAd makes one available; then preload reports adReceived, isAdReadyToDisplay is
// true, and show displays it at once: adDisplayed, userRewardVerified, adHidden. Listeners are
// called on the main thread.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {

	static final int NO_FILL = 204;
	private static int adsAvailable;
	private AppLovinAd loaded;

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	/** For tests only: one more rewarded ad can be loaded. */
	public static synchronized void testProvideAd() {
		adsAvailable++;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void preload(final AppLovinAdLoadListener listener) {
		synchronized (AppLovinIncentivizedInterstitial.class) {
			if (loaded == null && adsAvailable > 0) {
				adsAvailable--;
				loaded = new AppLovinAd() {
				};
			}
		}
		final AppLovinAd ad = loaded;
		if (listener != null)
			post(new Runnable() {
				@Override
				public void run() {
					if (ad != null)
						listener.adReceived(ad);
					else
						listener.failedToReceiveAd(NO_FILL);
				}
			});
	}

	public boolean isAdReadyToDisplay() {
		return loaded != null;
	}

	public void show(Context context, final AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener) {
		final AppLovinAd ad = loaded;
		if (ad == null)
			return;
		loaded = null;
		post(new Runnable() {
			@Override
			public void run() {
				if (displayListener != null)
					displayListener.adDisplayed(ad);
				if (rewardListener != null)
					rewardListener.userRewardVerified(ad, new HashMap<String, String>());
				if (displayListener != null)
					displayListener.adHidden(ad);
			}
		});
	}
}
