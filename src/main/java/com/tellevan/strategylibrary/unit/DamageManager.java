package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

/**
 * Attack and damage rules.
 */
public class DamageManager {

	/**
	 * An attack aimed at the (accuracy-shifted) tile: the unit standing there takes the damage, an
	 * adjacent survivor strikes back, and the attacker spends its action.
	 */
	public static void actionDamage(Unit defender, Unit attacker, int targetRow, int targetCol) {
		if (!attacker.hasRemainingAction()) return;
		WorldMap map = attacker.map;
		Unit hit = map.isTileInMap(targetRow, targetCol) ? map.getTileUnits()[targetRow][targetCol] : null;
		if (hit == null || hit.getPlayer() == attacker.getPlayer()) {
			map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, defender);
		} else {
			applyDamage(hit, attacker, targetRow, targetCol);
			if (hit.isAlive() && hit.power > 0 && hit.canAttack() && hit.canCounterAttack(attacker) && attacker.isAlive()) {
				applyDamageInner(attacker, hit, true);
			}
		}
		if (attacker.isAlive()) {
			attacker.remainingActionConsume(false);
			EffectManager.wearingOffEffects(attacker, Const.ESpec.WEARS_OFF_AFTER_ATTACK);
			map.mapUiConnector.updateUiUnitStatusIndicators(attacker, null, false);
		}
	}

	/**
	 * One hit of the attacker on the defender (on the first carried unit of a carrier whose cargo
	 * takes the damage); the defender may dodge it.
	 */
	public static void applyDamage(Unit defender, Unit attacker, int targetRow, int targetCol) {
		if (defender.isCarriedDamagable() && defender.isCarryingCurrently()) defender = defender.getFirstCarriedUnitToDamage();
		applyDamageInner(defender, attacker, false);
	}

	static void applyDamageInner(Unit defender, Unit attacker, boolean isCounter) {
		float dodge = isCounter ? defender.dodgeCounter : attacker.isAttackRanged() ? defender.dodgeRanged : defender.dodgeClose;
		if (dodge > 0 && !Unit.isDodgeProbabilitySuccess(attacker, defender, dodge)) {
			defender.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, defender);
			return;
		}
		float oldHp = defender.hp;
		defender.applyHp(applyDamageCalculationGetNewHP(attacker, defender, isCounter, 1f, false));
		float lost = oldHp - defender.hp;
		if (Defines.isL()) Defines.logv("DAMAGE", attacker.name() + " hits " + defender.name() + " for " + lost + (isCounter ? " (counter)" : ""));
		defender.unitSpotOnHpChange(-lost);
		EffectManager.runEffectAffectsOnTrigger(attacker, Const.EEffectTriggers.ON_DAMAGES, Math.round(lost));
		if (defender.isAlive()) {
			EffectManager.runEffectAffectsOnTrigger(defender, Const.EEffectTriggers.ON_DAMAGED, Math.round(lost));
		} else {
			EffectManager.runEffectAffectsOnTrigger(attacker, Const.EEffectTriggers.ON_KILL_ENEMY, 1);
		}
		applyDamageCalculationUpdateUI(defender.isAlive(), attacker.getPlayer(), defender);
	}

	/**
	 * The defender's hp after the hit: the attacker's power times the multiplier, less the range
	 * penalty beyond adjacent tiles, plus its bonus against the defender's type, less the armor the
	 * attack meets (at least 1); a death touch kills at once.
	 */
	public static float applyDamageCalculationGetNewHP(Unit attacker, Unit defender, boolean isCounter, float multiplier, boolean isSimulation) {
		if (attacker.isDeathTouch() && !isCounter) return 0f;
		float power = attacker.power * multiplier;
		if (attacker.isAttackRanged() && WorldMap.getUnitDistance(attacker, defender) > 1) power *= 1f - attacker.getPowerRangePenaltyPercent();
		Unit.BonusValues bonus = attacker.getBonusAgainst(defender.type);
		if (bonus != null) power += attacker.power * bonus.bonusPercent + bonus.bonusValue;
		if (attacker.isAttackHitsPArmor()) power -= defender.armorPierce;
		else if (attacker.isAttackHitsArmor()) power -= defender.armorNormal;
		if (power < 1) power = 1;
		return Math.max(0f, defender.hp - power);
	}

	/**
	 * A survivor gets its indicators refreshed; a dead unit leaves the map, killed by the player.
	 */
	public static void applyDamageCalculationUpdateUI(boolean isAlive, Player killerPlayer, Unit unit) {
		if (isAlive) {
			unit.map.mapUiConnector.updateUiUnitStatusIndicators(unit, null, false);
		} else {
			unit.map.deleteUnit(unit, killerPlayer);
		}
	}
}
