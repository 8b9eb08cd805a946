/*
 * Fills Maps.maps with the shipped map idents by key and Maps.mapLists with lists of MapIdentLazy
 * keys, from maps.json and from maps kept through MapPersistHandler. loadMaps clears
 * Maps.mapLists, which also drops the user and market lists, so loadMapsUserCreated has to run
 * after it for those lists to exist. Both methods are static synchronized on the same class, so
 * these two loads do not overlap. Each method reports to its own exception collector, emptied at
 * its start.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

/** loads the map lists and the user's own maps */
public class LoadMaps {
    public static final String fileMaps = "maps.json";
    public static ThrowedExceptions throwLoadMapsException = new ThrowedExceptions();
    public static ThrowedExceptions throwLoadUserMaps = new ThrowedExceptions();

    static class MapsLoad {
        MapIdent[] maps;
        MapListLoad[] lists;
    }

    static class MapListLoad {
        int listId;
        String[] mapKeys;
    }

    /** the shipped maps by key and their lists (Maps.maps, Maps.mapLists) */
    public static synchronized void loadMaps(Context context) {
        throwLoadMapsException.clear();
        String file = FileManager.readAssetTextFile(context.getAssets(), fileMaps);
        if (file == null) {
            throwLoadMapsException.append("Maps file missing:" + fileMaps);
            return;
        }
        MapsLoad load;
        try {
            load = new Gson().fromJson(file, MapsLoad.class);
        } catch (Exception e) {
            throwLoadMapsException.append("Maps Json ERROR:" + fileMaps + " x:" + Log.getStackTraceString(e));
            return;
        }
        // Cleared only after the file is read and parsed.
        Maps.maps.clear();
        Maps.mapLists.clear();
        if (load.maps != null)
            for (MapIdent m : load.maps) {
                // A map needs mapKey and fileName; a later map with the same key replaces the
                // earlier one.
                if (m.mapKey == null || m.fileName == null) throwLoadMapsException.append("Map without mapKey or fileName: " + m.niceName);
                else Maps.maps.put(m.mapKey, m);
            }
        // All maps are stored before any list is built, so a list may name a map listed later in
        // the file.
        if (load.lists != null)
            for (MapListLoad l : load.lists) {
                ArrayList<MapIdentLazy> list = new ArrayList<>();
                if (l.mapKeys != null)
                    for (String key : l.mapKeys) {
                        // An unknown key is reported and left out of the list.
                        if (Maps.maps.containsKey(key)) list.add(new MapIdentLazy(key));
                        else throwLoadMapsException.append("Map list " + l.listId + ": map not found: " + key);
                    }
                // A later list with the same listId replaces the earlier one.
                Maps.mapLists.put(l.listId, list);
            }
    }

    /** the user's designed maps (Maps.LIST_ID_USER) and bought market maps (Maps.LIST_ID_MARKET) kept on the phone */
    public static synchronized void loadMapsUserCreated(Context context, AccountDataHandler accountDataHandler) {
        throwLoadUserMaps.clear();
        // Each call rebuilds both lists from the keys MapPersistHandler lists at that moment.
        Maps.mapLists.put(Maps.LIST_ID_USER, loadKept(MapPersistHandler.EMapidentType.USER));
        Maps.mapLists.put(Maps.LIST_ID_MARKET, loadKept(MapPersistHandler.EMapidentType.MARKET));
    }

    private static ArrayList<MapIdentLazy> loadKept(MapPersistHandler.EMapidentType type) {
        ArrayList<MapIdentLazy> list = new ArrayList<>();
        for (String key : MapPersistHandler.listMapKeys(type)) {
            try {
                // Each ident is loaded in full only to check it is readable, and only its key is
                // kept in a MapIdentLazy; an unreadable or failing key is reported, e.g. "USER map
                // not readable: k", and skipped.
                if (MapPersistHandler.loadMapIdent(type, key) != null) list.add(new MapIdentLazy(key));
                else throwLoadUserMaps.append(type + " map not readable: " + key);
            } catch (Exception e) {
                throwLoadUserMaps.append(type + " map ERROR: " + key + " x:" + e);
            }
        }
        return list;
    }
}
