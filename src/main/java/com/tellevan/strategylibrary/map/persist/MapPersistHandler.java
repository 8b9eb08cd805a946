/*
 * Stores MapIdents as Gson JSON files named after their map key in a folder per type under the
 * app's files folder, and keeps each map saved or loaded in a static cache keyed by type and key.
 * All three public methods are synchronized on the class, so no two of them touch the cache or the
 * folders at once. loadMapIdent answers from the cache before looking at the file, so once cached
 * a map is not read from disk again.
 */
package com.tellevan.strategylibrary.map.persist;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.map.MapIdent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps user-designed and market-bought maps, one JSON file per map key in the app's files
 * folder (maps_user, maps_market), cached in memory.
 */
public class MapPersistHandler {

    public enum EMapidentType {
        USER, MARKET
    }

    /**
     * Keys look like "USER/custom_a", so a user and a market map with the same key stay apart.
     */
    static final HashMap<String, MapIdent> cache = new HashMap<String, MapIdent>();

    static File getDir(EMapidentType type) {
        // Gives "maps_user" or "maps_market"; mkdirs creates the folder on first use.
        File dir = new File(ZTSApplication.getContext().getFilesDir(), "maps_" + type.name().toLowerCase());
        dir.mkdirs();
        return dir;
    }

    public static synchronized void saveMapIdent(EMapidentType type, String mapKey, MapIdent mapIdent) {
        // An existing file for the key is overwritten; the cache is updated only after the write
        // succeeds, and on an IOException the error is logged and nothing is cached.
        try (FileOutputStream out = new FileOutputStream(new File(getDir(type), mapKey + ".json"))) {
            out.write(new Gson().toJson(mapIdent).getBytes(StandardCharsets.UTF_8));
            cache.put(type + "/" + mapKey, mapIdent);
        } catch (IOException e) {
            Defines.loge("MAP_PERSIST", "save failed: " + mapKey + " " + e);
        }
    }

    public static synchronized MapIdent loadMapIdent(EMapidentType type, String mapKey) {
        MapIdent mapIdent = cache.get(type + "/" + mapKey);
        File file = new File(getDir(type), mapKey + ".json");
        // With no cached entry and no file, null is returned.
        if (mapIdent == null && file.exists()) {
            // The buffer is sized from the file length and filled by the loop below.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < data.length) read += in.read(data, read, data.length - read);
                mapIdent = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), MapIdent.class);
                cache.put(type + "/" + mapKey, mapIdent);
            } catch (IOException e) {
                Defines.loge("MAP_PERSIST", "load failed: " + mapKey + " " + e);
            }
        }
        return mapIdent;
    }

    // the map keys kept of this type (for the map loader)
    public static synchronized ArrayList<String> listMapKeys(EMapidentType type) {
        ArrayList<String> keys = new ArrayList<String>();
        // list() gives null when the folder can't be read, which yields an empty list.
        String[] names = getDir(type).list();
        if (names != null)
            for (String name : names)
                if (name.endsWith(".json")) keys.add(name.substring(0, name.length() - 5));
        return keys;
    }
}
