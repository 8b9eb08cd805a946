package com.tellevan.strategylibrary.gui.documents;

import android.app.Activity;
import android.view.View;

import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.util.ArrayList;

/**
 * Shows a map's objectives: in the game setup view and as the in-game mission briefing.
 */
public class ObjectivesManager {

	public static void displayObjectives(Activity activity, View rootView, ArrayList<TriggerManager.Trigger> objectives) {
		throw new UnsupportedOperationException("setup");
	}

	public static void displayObjectivesDialog(Activity activity, ArrayList<TriggerManager.Trigger> objectives) {
		throw new UnsupportedOperationException("game");
	}
}
