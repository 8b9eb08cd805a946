package com.tellevan.strategylibrary.unit;

/**
 * A terrain type a unit can walk on, with its movement modifier (1 is full speed).
 */
public class TerrainAffinity {
	public int terrainTypeID;
	public float movementModifier;

	public TerrainAffinity(int terrainTypeID, float movementModifier) {
		this.terrainTypeID = terrainTypeID;
		this.movementModifier = movementModifier;
	}
}
