package com.tellevan.strategylibrary;

/**
 * A unit cell as WorldMap.generateTCs takes it.
 */
public interface ITileUnits {
}
