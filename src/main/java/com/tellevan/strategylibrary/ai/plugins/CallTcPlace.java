package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.WorldMap;

/**
 * Hands the town centre placement parameters of a new random map to the placer plugin.
 */
public class CallTcPlace {

    /** No town centre placer plugin is installed, so the parameters are only logged. */
    public static void getParamsInClass(Game game, WorldMap.EMapTCs mapAmount) {
        if (Defines.isL()) Defines.logv("CallTcPlace", "map:" + game.mWorldMap.mapSizeRows + "x" + game.mWorldMap.mapSizeColumns
                + " players:" + game.getNonNeutralPlayerCount() + " tcs:" + mapAmount);
    }
}
