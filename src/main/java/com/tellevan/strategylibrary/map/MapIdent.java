package com.tellevan.strategylibrary.map;

import android.app.Activity;
import android.content.Context;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.util.ArrayList;

/**
 * One map: its key and file, size, type, starter players, turn targets of the stars, setup
 * options, and (for TMX-free maps) its terrain, tiles, units and triggers.
 */
public class MapIdent {
    public String mapKey;
    public String fileName;
    public String niceName;
    public String introFile; // asset with the intro HTML
    public int sizeColumns;
    public int sizeRows;
    public Maps.EMapTypes mapType;
    public Maps.StarterPlayer[] starterPlayer;
    public int maxTurnsFor2Star;
    public int maxTurnsFor3Star;
    public WorldMap.EMapTechs mapTechs = WorldMap.EMapTechs.ALL;
    public WorldMap.EMapUpgrades mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
    public WorldMap.EMapVisibility mapVisiblity = WorldMap.EMapVisibility.REVEALED;
    public int maxPop;
    public ArrayList<Integer> grantedBuildables; // null: every unit may be built
    public TriggerManager.Trigger[] triggers;
    public Terrain terrain;
    public WorldMap.Tile[][] tileTerrain;
    public transient Unit[][] tileUnits;

    public boolean hasGrantToBuildable(int unitType) {
        return grantedBuildables == null || grantedBuildables.contains(unitType);
    }

    // built-in maps pay gems; user and market maps don't
    public boolean isPayable() {
        return !Maps.isTMXFreeMapID(mapKey);
    }

    // campaign maps open one after the other
    public boolean isLockable() {
        return mapType == Maps.EMapTypes.HIST && !Maps.isTMXFreeMapID(mapKey);
    }

    public boolean hasIntroText() {
        return introFile != null;
    }

    public String getIntroText(Context context) {
        return hasIntroText() ? FileManager.readAssetTextFile(context, introFile) : "";
    }

    // a map that only this device has can't be played by others
    public boolean canBeMultiplayerMapIfCustomMap() {
        return !Maps.isTMXFreeMapID(mapKey);
    }

    // a TMX map brings its units in its TMX layers when the game scene loads them, and its triggers with the map list;
    // a TMX-free map takes its triggers, terrain and tiles (which hold its units) from its kept file
    public void loadTriggersAndUnitsFromMapFile(Activity activity, String fileName) {
        if (!Maps.isTMXFreeMapID(mapKey))
            return;
        MapIdent kept = MapPersistHandler.loadMapIdent(MapPersistHandler.EMapidentType.USER, mapKey);
        if (kept == null)
            kept = MapPersistHandler.loadMapIdent(MapPersistHandler.EMapidentType.MARKET, mapKey);
        if (kept == null)
            return;
        triggers = kept.triggers;
        terrain = kept.terrain;
        tileTerrain = kept.tileTerrain;
    }
}
