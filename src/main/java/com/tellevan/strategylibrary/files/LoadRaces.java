/*
 * Reads the races JSON asset with Gson into small holder classes and rebuilds Races.races from it.
 * Problems are recorded as messages in throwLoadRacesException rather than thrown. A missing file
 * or a parse failure returns before anything is cleared, so the races from an earlier load stay in
 * place. Otherwise the list is emptied, each valid entry is handed to the Races.RaceHolder
 * constructor, and an empty Races.races afterwards is reported.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the races */
public class LoadRaces {
    public static final String fileRaces = "races.json";
    /**
     * Holds only the messages of the latest call, because loadRaces clears it first; callers read
     * it after loading.
     */
    public static ThrowedExceptions throwLoadRacesException = new ThrowedExceptions();

    /**
     * Gson fills these by field name, so each field must match its JSON key.
     */
    static class RacesLoad {
        RaceLoad[] races;
    }

    static class RaceLoad {
        int raceID;
        String raceIDString;
        String name;
        String assetIconName;
    }

    public static void loadRaces(AssetManager am) {
        throwLoadRacesException.clear();
        String file = FileManager.readAssetTextFile(am, fileRaces);
        if (file == null) {
            throwLoadRacesException.append("Races file missing:" + fileRaces);
            return;
        }
        RacesLoad load;
        try {
            load = new Gson().fromJson(file, RacesLoad.class);
        } catch (Exception e) {
            throwLoadRacesException.append("Races Json ERROR:" + fileRaces + " x:" + Log.getStackTraceString(e));
            return;
        }
        // Cleared only after a successful parse, so a broken file never leaves the game with no
        // races.
        Races.races.clear();
        if (load.races != null)
            for (RaceLoad r : load.races) {
                // An absent raceID parses as the int default 0 and is rejected. For example,
                // {"name":"x","raceIDString":"x"} gives a message instead of a race.
                if (r.raceID <= 0 || r.raceIDString == null) throwLoadRacesException.append("Race without raceID or raceIDString: " + r.name);
                else new Races.RaceHolder(r.raceID, r.raceIDString, r.name, r.assetIconName);
            }
        // Also covers a file whose races array is missing or whose entries were all rejected.
        if (Races.races.size() == 0) throwLoadRacesException.append("No race defined in " + fileRaces);
    }
}
