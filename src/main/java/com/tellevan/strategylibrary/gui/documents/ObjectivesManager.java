package com.tellevan.strategylibrary.gui.documents;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;

import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.util.ArrayList;

/**
 * Shows a map's objectives: in the game setup view and as the in-game mission briefing.
 */
public class ObjectivesManager {

	// one line per objective under the heading of llObjectives; hidden when the map has none
	public static void displayObjectives(Activity activity, View rootView, ArrayList<TriggerManager.Trigger> objectives) {
		LinearLayout llObjectives = (LinearLayout) rootView.findViewById(R.id.llObjectives);
		llObjectives.setVisibility(objectives == null || objectives.isEmpty() ? View.GONE : View.VISIBLE);
		if (objectives == null)
			return;
		for (TriggerManager.Trigger objective : objectives) {
			TextView txt = new TextView(activity);
			txt.setText("\u2022 " + objective.objectiveText);
			llObjectives.addView(txt);
		}
	}

	// the mission briefing: one line per objective, or a note that the map has none
	public static void displayObjectivesDialog(Activity activity, ArrayList<TriggerManager.Trigger> objectives) {
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
		dialog.txtTitle.setText(R.string.game_mission_briefing);
		if (objectives == null || objectives.isEmpty())
			dialog.txtMsg.setText(R.string.game_mission_briefing_none);
		else
			for (TriggerManager.Trigger objective : objectives) {
				TextView txt = new TextView(activity);
				txt.setText("\u2022 " + objective.objectiveText);
				dialog.llInject.addView(txt);
			}
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
}
