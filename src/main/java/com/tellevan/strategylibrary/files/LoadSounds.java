package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.SoundsDef;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the sound packs */
public class LoadSounds {
    public static ThrowedExceptions throwLoadSoundsException = new ThrowedExceptions();
    public static SparseArrayToGson<SoundsDef.SoundPack> soundPacks;

    /** the id of the sound pack of this name, -1 when there is none */
    public static int translateSoundPackIDString(String packName) {
        if (soundPacks != null)
            for (int i = 0; i < soundPacks.size(); i++)
                if (soundPacks.valueAt(i).soundPackName.equals(packName)) return soundPacks.keyAt(i);
        return -1;
    }
}
