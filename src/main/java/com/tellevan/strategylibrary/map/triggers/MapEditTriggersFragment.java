/*
 * Builds the trigger editor as a vertical layout made in code and rebuilds it whole through fill
 * after each change. It edits a copy of the map's triggers and, on each delete or add, writes the
 * list back to both modifiedMapIdent and the Game through setTriggers. Picking a tile leaves the
 * fragment: the typed text goes to pendingText and isQueryXY is raised before
 * MapEditActivity.queryXY, so the next fill can show the text and the picked tile again.
 */
package com.tellevan.strategylibrary.map.triggers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.MapEditActivity;
import com.tellevan.strategylibrary.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The map editor's triggers: the objectives of the design, each about the unit on a tile. A tile
 * picked on the map for a trigger is handed back in queryXYResultRow/Col (both 0 when none is
 * picked) while isQueryXY waits for the tap.
 */
public class MapEditTriggersFragment extends Fragment {
    /**
     * Static, so code outside the fragment can write the picked tile, and the values outlive this
     * fragment instance.
     */
    public static int queryXYResultRow;
    public static int queryXYResultCol;
    public static boolean isQueryXY;
    /**
     * Text typed before leaving to pick a tile; fill puts it back into the new text field.
     */
    static String pendingText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        fill(root);
        return root;
    }

    void fill(final LinearLayout root) {
        // Clearing first keeps repeated fill calls from stacking duplicate rows.
        root.removeAllViews();
        final Game game = MapEditActivity.getMf().game;
        final ArrayList<TriggerManager.Trigger> triggers = new ArrayList<>();
        // A copy of the array; changes reach the map only through setTriggers.
        if (game.modifiedMapIdent.triggers != null) triggers.addAll(Arrays.asList(game.modifiedMapIdent.triggers));
        for (final TriggerManager.Trigger t : triggers) {
            LinearLayout row = new LinearLayout(getActivity());
            TextView text = new TextView(getActivity());
            // A row below 0 marks a trigger with no tile.
            text.setText(t.objectiveText + "  " + (t.row < 0 ? getString(R.string.map_edit_trigger_no_tile) : getString(R.string.map_edit_trigger_tile, t.row, t.column)));
            row.addView(text);
            Button delete = new Button(getActivity());
            delete.setText(R.string.map_edit_trigger_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trigger has no equals, so exactly this trigger object is removed.
                    triggers.remove(t);
                    setTriggers(game, triggers);
                    fill(root);
                }
            });
            row.addView(delete);
            root.addView(row);
        }
        final EditText edText = new EditText(getActivity());
        edText.setHint(R.string.map_edit_trigger_text);
        edText.setText(pendingText);
        root.addView(edText);
        // Read when the view is built, so the add button uses the tile shown on screen at that
        // time.
        final boolean picked = queryXYResultRow + queryXYResultCol > 0;
        TextView tile = new TextView(getActivity());
        tile.setText(picked ? getString(R.string.map_edit_trigger_tile, queryXYResultRow, queryXYResultCol) : getString(R.string.map_edit_trigger_no_tile));
        root.addView(tile);
        Button pick = new Button(getActivity());
        pick.setText(R.string.map_edit_trigger_pick);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the pick, since the text field is rebuilt when the fragment is
                // filled again.
                pendingText = edText.getText().toString();
                isQueryXY = true;
                ((MapEditActivity) getActivity()).queryXY();
            }
        });
        root.addView(pick);
        Button add = new Button(getActivity());
        add.setText(R.string.map_edit_trigger_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New triggers are always objectives; without a picked tile row and column stay at
                // -1.
                TriggerManager.Trigger t = new TriggerManager.Trigger();
                t.isObjective = true;
                t.objectiveText = edText.getText().toString();
                if (picked) {
                    t.row = queryXYResultRow;
                    t.column = queryXYResultCol;
                }
                triggers.add(t);
                setTriggers(game, triggers);
                // Clears the typed text and the picked tile, so the next fill starts with an empty
                // form.
                pendingText = "";
                queryXYResultRow = queryXYResultCol = 0;
                fill(root);
            }
        });
        root.addView(add);
    }

    static void setTriggers(Game game, ArrayList<TriggerManager.Trigger> triggers) {
        // The map and the game get the same array, so later changes to one show in the other.
        game.modifiedMapIdent.triggers = triggers.toArray(new TriggerManager.Trigger[0]);
        game.setTriggers(game.modifiedMapIdent.triggers);
    }
}
