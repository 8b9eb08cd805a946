package com.tellevan.strategylibrary;

/**
 * A terrain cell as WorldMap.generateTCs takes it.
 */
public interface ITileTerrain {
}
