// Stand-in for Pollfish's PollFish (com.pollfish.main), not served. There is no survey: initWith
// reports "survey not available". Only a test's own call of testProvideSurvey provides one; then
// show completes it at once (completed listener, then "closed"). The not-available and closed
// events go to the activity and to its fragments that implement the listener interfaces, on the
// main thread.
package com.pollfish.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

import java.util.ArrayList;
import java.util.List;

public class PollFish {

	public static class ParamsBuilder {
		PollfishCompletedSurveyListener completedListener;

		public ParamsBuilder(String apiKey) {
		}

		public ParamsBuilder indicatorPadding(int padding) {
			return this;
		}

		public ParamsBuilder customMode(boolean customMode) {
			return this;
		}

		public ParamsBuilder releaseMode(boolean releaseMode) {
			return this;
		}

		public ParamsBuilder build() {
			return this;
		}

		public ParamsBuilder pollfishCompletedSurveyListener(PollfishCompletedSurveyListener listener) {
			completedListener = listener;
			return this;
		}
	}

	private static final List<SurveyInfo> provided = new ArrayList<SurveyInfo>();
	private static Activity activity;
	private static ParamsBuilder params;
	private static SurveyInfo survey;

	/** For tests only: the next initWith finds this survey. */
	public static synchronized void testProvideSurvey(SurveyInfo surveyInfo) {
		provided.add(surveyInfo);
	}

	private static List<Object> receivers(Activity a) {
		List<Object> list = new ArrayList<Object>();
		list.add(a);
		if (a instanceof FragmentActivity)
			for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
				list.add(f);
		return list;
	}

	public static synchronized void initWith(final Activity a, ParamsBuilder p) {
		activity = a;
		params = p;
		survey = provided.isEmpty() ? null : provided.remove(0);
		if (survey == null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (Object o : receivers(a))
						if (o instanceof PollfishSurveyNotAvailableListener)
							((PollfishSurveyNotAvailableListener) o).onPollfishSurveyNotAvailable();
				}
			});
	}

	public static synchronized void show() {
		final SurveyInfo s = survey;
		final Activity a = activity;
		final PollfishCompletedSurveyListener completed = params == null ? null : params.completedListener;
		if (s == null || a == null)
			return;
		survey = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (completed != null)
					completed.onPollfishSurveyCompleted(s);
				for (Object o : receivers(a))
					if (o instanceof PollfishClosedListener)
						((PollfishClosedListener) o).onPollfishClosed();
			}
		});
	}
}
