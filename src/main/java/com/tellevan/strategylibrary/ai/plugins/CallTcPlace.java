package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.WorldMap;

/**
 * Hands the town centre placement parameters of a new random map to the placer plugin.
 */
public class CallTcPlace {

    public static void getParamsInClass(Game game, WorldMap.EMapTCs mapAmount) {
        throw new UnsupportedOperationException("game");
    }
}
