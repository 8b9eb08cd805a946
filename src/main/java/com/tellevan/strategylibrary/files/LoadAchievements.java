/*
 * Reads achievements.json with Gson and keeps each entry that has an idString in achievementDefs.
 * A missing file, a parse failure or an entry without idString is appended to
 * throwLoadAchException, which is emptied at the start of each load.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

/** loads the achievements */
public class LoadAchievements {
    public static final String fileAchievements = "achievements.json";
    public static ThrowedExceptions throwLoadAchException = new ThrowedExceptions();
    /**
     * The list object stays the same; its content is replaced on each successful parse.
     */
    public static final ArrayList<AchievementDef> achievementDefs = new ArrayList<>();

    public static class AchievementDef {
        public int id;
        public String idString;
        public String name;
        public String description;
        public String counter;
        public int target;
        public int gems;
    }

    static class AchievementsLoad {
        AchievementDef[] achievements;
    }

    public static void loadAchievements(AssetManager am) {
        throwLoadAchException.clear();
        String file = FileManager.readAssetTextFile(am, fileAchievements);
        if (file == null) {
            throwLoadAchException.append("Achievements file missing:" + fileAchievements);
            return;
        }
        AchievementsLoad load;
        try {
            load = new Gson().fromJson(file, AchievementsLoad.class);
        } catch (Exception e) {
            throwLoadAchException.append("Achievements Json ERROR:" + fileAchievements + " x:" + Log.getStackTraceString(e));
            return;
        }
        // Clearing waits until the file is read and parsed, so a missing or broken file keeps the
        // previous definitions.
        achievementDefs.clear();
        if (load.achievements != null)
            for (AchievementDef a : load.achievements) {
                // An entry without idString is reported by its numeric id and left out; the others
                // keep the file's order.
                if (a.idString == null) throwLoadAchException.append("Achievement without idString: " + a.id);
                else achievementDefs.add(a);
            }
    }
}
