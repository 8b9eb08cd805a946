package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Relations between unit types: upgrade lines (ancestor, successor, the techs that grant and
 * revoke them) and the random production replacements of a type.
 */
public class UnitRelations {

	public enum ERndProdScope {
		PRODUCTION, SUMMON
	}

	/**
	 * One unit type that may be produced instead of another, with its weight and the scopes it
	 * applies to (all scopes when none are given).
	 */
	public static class InsteadOfUnit {
		public int unitTypeTo;
		public int weight;
		public ArrayList<ERndProdScope> scopes;

		public boolean isInScope(ERndProdScope scope) {
			return scopes == null || scopes.contains(scope);
		}
	}

	public static HashMap<Integer, ArrayList<Unit.UnitUpgradeDef>> upgradeDefs = new HashMap<Integer, ArrayList<Unit.UnitUpgradeDef>>();
	public static HashMap<Integer, ArrayList<InsteadOfUnit>> unitsInsteadOf = new HashMap<Integer, ArrayList<InsteadOfUnit>>();

	/** 0 when the type has no ancestor. */
	public static int getAncestorForUnitType(int unitType) {
		Unit u = UnitSamples.getSample(unitType);
		return u == null ? 0 : u.upgradeAncestor;
	}

	/** 0 when the type has no upgrade. */
	public static int getSuccessorForUnitType(int unitType) {
		Unit u = UnitSamples.getSample(unitType);
		return u == null ? 0 : u.getUnitUpgrade();
	}

	public static ArrayList<Integer> getRequiresForUnitType(int unitType) {
		Unit u = UnitSamples.getSample(unitType);
		if (u == null || u.requires == null) return new ArrayList<Integer>();
		return u.requires;
	}

	public static ArrayList<Integer> getRevokerTechsForUnitType(int unitType) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		Unit u = UnitSamples.getSample(unitType);
		if (u != null && u.revokerTechs != null) {
			for (int t : u.revokerTechs) res.add(t);
		}
		return res;
	}

	/**
	 * The techs required by every upgrade further up the line of this type.
	 */
	public static ArrayList<Integer> getAllUpgradeTechsForUnitType(int unitType) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		int next = getSuccessorForUnitType(unitType);
		while (next > 0 && next != unitType) {
			for (Integer t : getRequiresForUnitType(next)) {
				if (!res.contains(t)) res.add(t);
			}
			int after = getSuccessorForUnitType(next);
			if (after == next) break;
			next = after;
		}
		return res;
	}

	/**
	 * Registers the upgrade definition of a unit type loaded at runtime: its ancestor is
	 * replaced by it through its required techs, as UnitSamples.fillUnitUpgradeCache does for all.
	 */
	public static void fillRequiresRevokerAncestorForUnit(Unit u) {
		if (u.upgradeAncestor <= 0 || u.requires == null || u.requires.isEmpty()) return;
		Unit.UnitUpgradeDef def = new Unit.UnitUpgradeDef(u.upgradeAncestor, u.type, u.requires);
		UnitSamples.cacheUnitUpgradeDefAdd(u.type, def);
		UnitSamples.cacheUnitUpgradeDefAdd(u.upgradeAncestor, def);
		for (int rq : u.requires) UnitSamples.cacheUnitUpgradeDefAdd(rq, def);
	}
}
