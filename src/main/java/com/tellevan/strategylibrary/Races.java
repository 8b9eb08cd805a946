/*
 * Registers races in a static table keyed by race id; each RaceHolder enters itself into the table
 * when constructed, so building one registers it. Lookups go by id, by index for the full list, or
 * by id string through a linear scan.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

import java.util.ArrayList;

public class Races {
    /** race ids of the setup choices "select" and "random"; not races themselves */
    public static final int RACE_SELECT = -100;
    public static final int RACE_RANDOM = -101;

    /**
     * Public and mutable; in this class it is filled only by the RaceHolder constructor.
     */
    public static SparseArrayToGson<RaceHolder> races = new SparseArrayToGson<>();

    public static class RaceHolder {
        public int raceID;
        public String raceIDString;
        public String name;
        public String assetIconName;

        public RaceHolder(int raceID, String raceIDString, String name, String assetIconName) {
            this.raceID = raceID;
            this.raceIDString = raceIDString;
            this.name = name;
            this.assetIconName = assetIconName;
            // Because registration happens here, creating a holder is enough to make it visible to
            // get and getAllRaces.
            races.put(raceID, this);
        }
    }

    public static RaceHolder get(int raceID) {
        return races.get(raceID);
    }

    public static ArrayList<RaceHolder> getAllRaces() {
        ArrayList<RaceHolder> result = new ArrayList<>();
        // The result follows the table's index order.
        for (int i = 0; i < races.size(); i++) result.add(races.valueAt(i));
        return result;
    }

    public static boolean isMultiRaceGame() {
        // More than one registered race counts as a multi-race game.
        return races.size() > 1;
    }

    public static boolean isRaceRandomOrSelect(int race) {
        return race == RACE_SELECT || race == RACE_RANDOM;
    }

    /** the id of the race with this id string, -1 when there is none */
    public static int translateRaceIDString(String raceIDString) {
        for (int i = 0; i < races.size(); i++)
            if (races.valueAt(i).raceIDString.equals(raceIDString)) return races.keyAt(i);
        return -1;
    }
}
