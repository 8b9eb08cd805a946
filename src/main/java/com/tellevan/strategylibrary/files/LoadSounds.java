/*
 * Reads sounds.json and registers each sound pack in SoundsDef. A pack's name is stored against
 * its id, and its id is stored against the array of SoundsDef indices for its sound names. The id
 * comes from the JSON or, when absent, from SoundsDef.nextID(). The name check that rejects
 * duplicates goes through translateSoundPackIDString, which searches the class's soundPacks field.
 * Errors become messages in throwLoadSoundsException.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.SoundsDef;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the sound packs */
public class LoadSounds {
    public static final String fileSounds = "sounds.json";
    public static ThrowedExceptions throwLoadSoundsException = new ThrowedExceptions();
    /**
     * translateSoundPackIDString searches this; while it is null every name translates to -1.
     */
    public static SparseArrayToGson<SoundsDef.SoundPack> soundPacks;

    static class SoundsLoad {
        SoundPackLoad[] soundPacks;
    }

    static class SoundPackLoad {
        /**
         * An Integer rather than an int, so a missing id stays null and a new id is drawn instead
         * of 0.
         */
        Integer id;
        String soundPackName;
        String[] sounds;
    }

    /** the id of the sound pack of this name, -1 when there is none */
    public static int translateSoundPackIDString(String packName) {
        // A linear scan that returns the key of the first pack whose name is equal.
        if (soundPacks != null)
            for (int i = 0; i < soundPacks.size(); i++)
                if (soundPacks.valueAt(i).soundPackName.equals(packName)) return soundPacks.keyAt(i);
        return -1;
    }

    /** fills the packs by id and name (SoundsDef); the sound files are loaded when played */
    public static void loadSounds(AssetManager am) {
        throwLoadSoundsException.clear();
        String file = FileManager.readAssetTextFile(am, fileSounds);
        if (file == null) {
            throwLoadSoundsException.append("Sounds file missing:" + fileSounds);
            return;
        }
        SoundsLoad load;
        try {
            load = new Gson().fromJson(file, SoundsLoad.class);
        } catch (Exception e) {
            throwLoadSoundsException.append("Sounds Json ERROR:" + fileSounds + " x:" + Log.getStackTraceString(e));
            return;
        }
        // Reset only after a successful parse, so a bad file leaves the earlier packs registered.
        soundPacks = null;
        // A fresh map replaces the old one, so packs from an earlier load are dropped rather than
        // merged.
        SoundsDef.packs = new SparseArrayToGson<>();
        if (load.soundPacks == null) return;
        for (SoundPackLoad l : load.soundPacks) {
            // Packs without a name are skipped as well, since the name is what SoundsDef and the
            // lookup key on.
            if (l.soundPackName == null || translateSoundPackIDString(l.soundPackName) != -1) {
                throwLoadSoundsException.append("Sound pack without name or defined twice: " + l.soundPackName);
                continue;
            }
            // Example: {"soundPackName":"knights"} without an id is stored under
            // SoundsDef.nextID().
            int id = l.id != null ? l.id : SoundsDef.nextID();
            SoundsDef.addSoundPackName(l.soundPackName, id);
            // A pack without sounds gets an empty array, so the entry in packs is never null.
            String[] names = l.sounds != null ? l.sounds : new String[0];
            int[] sounds = new int[names.length];
            // Each name's SoundsDef.addSound index goes into the array in file order, so a sound's
            // position in the pack matches the JSON.
            for (int i = 0; i < names.length; i++) sounds[i] = SoundsDef.addSound(names[i]);
            SoundsDef.packs.put(id, sounds);
        }
    }
}
