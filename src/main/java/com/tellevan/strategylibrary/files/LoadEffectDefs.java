package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.Arrays;

/** loads the effect definitions */
public class LoadEffectDefs {
    public static ThrowedExceptions throwLoadEffectDefinitionException = new ThrowedExceptions();

    public static void loadEffectDefinition(AssetManager am, String fileName, String jsonText) {
        throw new UnsupportedOperationException("data");
    }

    /** the effect def ids of these names; an unknown name is reported and left out */
    public static int[] translateTrnEffectsToArray(String[] trnEffects, String where) {
        int[] result = new int[trnEffects.length];
        int n = 0;
        for (String name : trnEffects) {
            int id = Const.translateEffectDefIDString(name);
            if (id > -1) result[n++] = id;
            else throwLoadEffectDefinitionException.append(where + ": effect not found: " + name);
        }
        return Arrays.copyOf(result, n);
    }
}
