/*
 * Starts the app the way a launch does and reads screens as text, for the tests and StartProgram.
 * splashToMainMenu builds the SplashScreen and records what its progress and hint views show. It
 * then alternates real sleeps with simulated main-looper time until the splash starts an activity,
 * checks that the activity is MainMenu and starts it through startMainMenu. texts, collect and
 * button walk a view tree depth first and skip every view that is not visible, together with
 * everything under it.
 */
package com.tellevan.strategylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the program as a user does (SplashScreen, then MainMenu) and reads what the screens show. */
public class StartRun {
	/** the progress texts and hints the splash showed, in order */
	public static final List<String> splashTexts = new ArrayList<>();
	/**
	 * Written through the default uncaught handler from whichever thread fails during splash
	 * loading and read on the test thread, hence volatile.
	 */
	static volatile Throwable backgroundFailure;

	/** Launches SplashScreen, lets its loads and timer finish and follows its intent to MainMenu. */
	public static MainMenu splashToMainMenu() throws Exception {
		backgroundFailure = null;
		splashTexts.clear();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Failures on loading threads would otherwise be lost; the handler stores them so the wait
		// loop can report them, and the earlier handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> backgroundFailure = e);
		try {
			ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).create();
			SplashScreen splash = controller.get();
			// The listeners are added after create but before start and resume, so the texts set
			// while loading are recorded in order; hint changes get a "hint: " prefix.
			for (int id : new int[]{R.id.txtLoadProgress, R.id.txHint}) {
				TextView view = splash.findViewById(id);
				view.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void afterTextChanged(Editable s) {
						splashTexts.add((view == splash.txHint ? "hint: " : "") + s);
					}
				});
			}
			controller.start().postCreate(null).resume().visible();
			// The splash gets up to 300000 ms, five minutes of real time, to open the next screen.
			long deadline = System.currentTimeMillis() + 300_000;
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
				if (backgroundFailure != null)
					throw new AssertionError("splash loading failed", backgroundFailure);
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("the splash never opened the main menu; it shows " + splashTexts);
				// The short real sleep lets background loading threads run, and idling the main
				// looper for 50 ms of simulated time runs the splash's posted work and any timers
				// that have come due.
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			if (!next.getComponent().getClassName().equals(MainMenu.class.getName()))
				throw new AssertionError("the splash opened " + next.getComponent());
			// The splash must have called finish, so that it does not stay under the menu.
			if (!splash.isFinishing())
				throw new AssertionError("the splash stays open");
			return startMainMenu(next);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	public static MainMenu startMainMenu(Intent intent) {
		// setup takes the menu through create, start, resume and visible, and the idle then runs
		// what those steps posted.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	/** the dialogs that are showing now */
	public static List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<>();
		// getShownDialogs also holds dialogs dismissed since, so only those still showing are
		// kept.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) showing.add(d);
		return showing;
	}

	/** the visible texts under the view, buttons as [text], one per line */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof WebView) {
			// A WebView shows the HTML last loaded with a base URL, which is turned into plain
			// text; nothing is added when no page was loaded that way.
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			if (page != null) out.append(Html.fromHtml(page.data, Html.FROM_HTML_MODE_COMPACT).toString().trim()).append('\n');
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty())
				out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** the visible button with this text under the view, or null */
	public static Button button(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// The text must match exactly, and the first match found depth first is returned.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	public static View content(Activity activity) {
		return activity.getWindow().getDecorView();
	}
}
