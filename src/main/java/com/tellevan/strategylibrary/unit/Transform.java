package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Player;

import java.util.ArrayList;

/**
 * A transformation definition: the unit types a unit turns into and what it keeps or resets.
 */
public class Transform {

	public enum ESpec {
		TO_GAIA, TO_EFFECT_CASTER_PLAYER, KEEP_HP, KEEP_HP_VALUE, KEEP_NAME, KEEP_ENCHANTS, DROP_ID,
		RESET_ACTION, RESET_MOVEMENT, RESET_ACTION_MOVEMENT, CLEAR_ACTION, CLEAR_MOVEMENT, CLEAR_ACTION_MOVEMENT
	}

	public int[] targetUnitTypes;
	public ArrayList<ESpec> specs;

	public boolean hasSpec(ESpec spec) {
		return specs != null && specs.contains(spec);
	}

	/**
	 * The form used for the given player; one definition serves every player.
	 */
	public Transform getTransform(Player player) {
		return this;
	}

	/**
	 * The forced type when given, else the first target type.
	 */
	public int getTransformTargetUnitType(Player player, Integer forcedUnitType) {
		return forcedUnitType != null ? forcedUnitType : targetUnitTypes[0];
	}
}
