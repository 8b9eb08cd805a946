// Replaces the maker's com.library.zts.ZTSApplication (not served): the android.app.Application
// named in the manifest. Keeps the application context for static use and passes
// onTrimMemory to the listener that the splash screen sets.
package com.library.zts;

import android.app.Application;
import android.content.Context;

public class ZTSApplication extends Application {

	public interface IOnTrimMemoryListener {
		void onTrimMemory(int level);
	}

	public static IOnTrimMemoryListener onTrimMemoryListener;
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (onTrimMemoryListener != null)
			onTrimMemoryListener.onTrimMemory(level);
	}

	public static Context getContext() {
		return context;
	}

	public static String getStr(int resId) {
		return context.getString(resId);
	}

	/** The versionCode of the installed app, or -1 when it can't be read. */
	public static int getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}
}
