/*
 * Loads the builders JSON, where each entry names a unit type and the unit types that can build
 * it, and translates the builder names into unit type ids. getBuildablesThisUnitTypeCanBuild
 * inverts that table on demand: for a builder type it collects every entry listing it and caches
 * the result in unitsCanBuildThese. It relies on loadBuildersFromJson having set loadedBuilders
 * first.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadBuilders {
    /**
     * reference information, which unit types a unit type can build
     */
    public static HashMap<Integer, ArrayList<Integer>> unitsCanBuildThese = new HashMap<Integer, ArrayList<Integer>>();
    public static BuildersContainer loadedBuilders;

    public static void loadBuildersFromJson() {
        AssetManager am = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
        String fileText = FileManager.readAssetTextFile(am, Defines.fileBuilders);

        if (fileText != null) {
            // Cleared before parsing, so a bad file leaves no builders; a null file text keeps the
            // previous ones.
            loadedBuilders = null;

            BuildersContainer buildersContainer;
            try {
                buildersContainer = gson.fromJson(fileText, BuildersContainer.class);
                loadedBuilders = buildersContainer;
            } catch (Exception e) {
                throw new RuntimeException("BuildersContainer Json ERROR:" + Defines.fileBuilders + " x:" + Log.getStackTraceString(e) + ":" + fileText);
            }

            if (buildersContainer != null) {
                if (buildersContainer.list != null) {

                    for (BuilderDef buildDef : loadedBuilders.list) {
                        if (buildDef != null) {
                            int[] integers = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(buildDef.trnBuilders, "trnBuilders", buildDef.unitIdString);
                            // builders is transient, so Gson leaves it unset and it is filled here
                            // from trnBuilders.
                            buildDef.builders = integers;
                        }
                    }
                }
            }

        }
    }

    /**
     * the result is cached per unit type
     *
     * @param unitTypeId
     * @return
     */
    public static ArrayList<Integer> getBuildablesThisUnitTypeCanBuild(int unitTypeId) {
        // Example: if entries X and Y both list unit 3 among their builders, the first call for 3
        // builds [X, Y] and stores it, and later calls return that stored list;
        // loadBuildersFromJson does not clear this map.
        if (!unitsCanBuildThese.containsKey(unitTypeId)) {
            // needs to be constructed
            ArrayList<Integer> buildables = new ArrayList<Integer>();

            for (BuilderDef buildersDef : loadedBuilders.list) {
                if ((buildersDef != null) && (buildersDef.builders != null)) {
                    int canBuild = ZTSPacket.arrayFind(buildersDef.builders, unitTypeId);

                    if (canBuild > -1) {
                        buildables.add(buildersDef.getUnitTypeID());
                    }
                }
            }

            unitsCanBuildThese.put(unitTypeId, buildables);
        }

        return unitsCanBuildThese.get(unitTypeId);
    }


    public class BuilderDef {
        public String unitIdString;

        int unitID = 0;

        public Unit.UnitList trnBuilders;

        public transient int[] builders;

        public int getUnitTypeID() {
            // 0 marks not yet translated; a failed lookup stores -1 and is not retried.
            if (unitID == 0) {
                unitID = Unit.translateUnit(unitIdString);
            }

            return unitID;
        }
    }

    /**
     * BUILDERS
     */
    public class BuildersContainer {
        public ArrayList<BuilderDef> list;
    }
}
