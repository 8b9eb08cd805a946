package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.Unit;

/**
 * Applies the effects of the terrain a unit stands on.
 */
public class TerrainAffectHandlerMethods {

    public static void applyToUnit(Unit unit) {
        throw new UnsupportedOperationException("actions");
    }
}
