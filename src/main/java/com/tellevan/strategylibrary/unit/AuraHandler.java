package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

/**
 * Keeps aura effects on the units in range of their casters.
 */
public class AuraHandler {
	final WorldMap map;

	public AuraHandler(WorldMap map) {
		this.map = map;
	}

	public void auraUnitSpawnedOrMovedOrDies(Unit unit, WorldMap.TileLocation oldLocation, boolean dies) {
		throw new UnsupportedOperationException("actions");
	}

	public void auraBeforeVanish(Unit.EffectAffect effectAffect) {
		throw new UnsupportedOperationException("actions");
	}
}
