/*
 * Reads initial_setups.json with Gson and rebuilds Defines.initialUnitSetups, translating each
 * setup's race name and unit type names into ids. Problems go to throwLoadInitialSetupException,
 * emptied at the start; the list is cleared only after a successful parse, so a missing or broken
 * file keeps the previous setups.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.Arrays;

/** loads the initial unit setups */
public class LoadInitialSetup {
    public static final String fileInitialSetups = "initial_setups.json";
    public static ThrowedExceptions throwLoadInitialSetupException = new ThrowedExceptions();

    static class SetupsLoad {
        SetupLoad[] setups;
    }

    static class SetupLoad {
        String key;
        String trnRace;
        Defines.EInitialUnitSetupType type;
        String[] trnUnitTypesToPlace;
    }

    /** needs the races and the unit types */
    public static void loadInitialSetups(AssetManager am) {
        throwLoadInitialSetupException.clear();
        String file = FileManager.readAssetTextFile(am, fileInitialSetups);
        if (file == null) {
            throwLoadInitialSetupException.append("Initial setup file missing:" + fileInitialSetups);
            return;
        }
        SetupsLoad load;
        try {
            load = new Gson().fromJson(file, SetupsLoad.class);
        } catch (Exception e) {
            throwLoadInitialSetupException.append("InitialSetup Json ERROR:" + fileInitialSetups + " x:" + Log.getStackTraceString(e));
            return;
        }
        Defines.initialUnitSetups.clear();
        // A file without a setups array leaves the list empty.
        if (load.setups == null) return;
        for (SetupLoad l : load.setups) {
            Defines.InitialUnitSetup s = new Defines.InitialUnitSetup();
            s.key = l.key;
            s.type = l.type;
            if (l.trnRace != null) {
                s.race = Races.translateRaceIDString(l.trnRace);
                // A setup with an unknown race is reported and left out entirely, whereas an
                // unknown unit type only drops that unit.
                if (s.race == -1) {
                    throwLoadInitialSetupException.append("InitialSetup " + l.key + ": race not found: " + l.trnRace);
                    continue;
                }
            }
            // A missing unit list gives an empty array, so the setup is still added with nothing
            // to place.
            String[] names = l.trnUnitTypesToPlace != null ? l.trnUnitTypesToPlace : new String[0];
            s.unitTypesToPlace = new int[names.length];
            int n = 0;
            for (String name : names) {
                int type = Unit.translateUnit(name);
                if (type == -1) throwLoadInitialSetupException.append("InitialSetup " + l.key + ": unit type not found: " + name);
                else s.unitTypesToPlace[n++] = type;
            }
            // Trimmed to the found types: {A, X, B} with X unknown keeps 2 ids in file order.
            s.unitTypesToPlace = Arrays.copyOf(s.unitTypesToPlace, n);
            Defines.initialUnitSetups.add(s);
        }
    }
}
