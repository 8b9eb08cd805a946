// Stand-in for AppLovin's AppLovinSdkUtils (com.applovin.sdk), not served: runs work on the main thread.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinSdkUtils {
	/** Runs the work now when called on the main thread, otherwise posts it there. */
	public static void runOnUiThread(Runnable work) {
		if (Looper.myLooper() == Looper.getMainLooper())
			work.run();
		else
			new Handler(Looper.getMainLooper()).post(work);
	}
}
