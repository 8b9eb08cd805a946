// Stand-in for Facebook's FacebookSdk (com.facebook), not served.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	/** The stand-in has no service to start: its share results come only from tests (ShareDialog.testShareSucceeds). */
	public static void sdkInitialize(Context context) {
	}
}
