package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;

/**
 * The triggers of a map: conditions on units and tiles and what happens when they are met.
 * Objective triggers are shown to the player as the mission's goals.
 */
public class TriggerManager {

    public static class Trigger {
        public boolean isObjective;
        public String objectiveText; // shown in the objectives of the setup and the game
        public int row = -1, column = -1; // the tile of the unit the trigger is about (-1: none)
        public transient Unit unit;
    }

    public static ArrayList<Trigger> getObjectives(Trigger[] triggers) {
        ArrayList<Trigger> res = new ArrayList<Trigger>();
        if (triggers != null) {
            for (Trigger t : triggers) {
                if (t != null && t.isObjective) res.add(t);
            }
        }
        return res;
    }

    /** Links the game's triggers to its units; returns an error text, or null when all fit. */
    public static String fillTriggerReferences(Game game) {
        Trigger[] triggers = game.getTriggers();
        if (triggers == null) return null;
        for (int i = 0; i < triggers.length; i++) {
            Trigger t = triggers[i];
            t.unit = null;
            if (t.row < 0) continue;
            if (!game.mWorldMap.isTileInMap(t.row, t.column))
                return "Trigger " + (i + 1) + ": the tile " + t.row + "/" + t.column + " is outside the map.";
            t.unit = game.mWorldMap.getTileUnit(t.row, t.column);
            if (t.unit == null) return "Trigger " + (i + 1) + ": there is no unit at " + t.row + "/" + t.column + ".";
        }
        return null;
    }

    /** A transformed unit is a new unit, so the triggers are linked to the units again. */
    public static void updateTriggerToUnitReferences(Game game, Unit transformed) {
        if (game.getTriggers() != null && game.getTriggers().length > 0) fillTriggerReferences(game);
    }
}
