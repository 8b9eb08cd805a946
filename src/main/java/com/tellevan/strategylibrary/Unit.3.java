package com.tellevan.strategylibrary;
import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable game unit. The fields map, validTargets, invalidTargets and carriedBy are transient
 * and come back null after deserialization.
 */
public class Unit extends Buildable implements Serializable {

    public transient WorldMap map;
    public WorldMap.TileLocation wayPoint;
    public ArrayList<Integer> emulatesTerrains;
    private EUnitStance unitStance = EUnitStance.NORMAL;
    public float hpMax;
    public boolean isOccupiableBuilding = false;
    public int powerRangePenaltyPercent = 0;
    @Deprecated
    public int rangeSwim = 0;
    public int rangeWalk = 0;
    @Deprecated
    public int rangeFly = 0;
    @Deprecated
    public int rangeFlySpace = 0;
    public int carryCapacity = 0;
    @Deprecated
    public boolean isWalkableThrough = true;
    public boolean isFactory = false;
    public boolean canBuild = false;
    public boolean isCarrierCanCarryUnderConstruction = false;
    public float bonusHealing = 0f;
    public float bonusMending = 0f;
    public float bonusMendingWhenConstructing = 0f;

    public float convertPossibility = 0f;
    public float convertResistance = 0f;
    public transient int[] validTargets;
    public transient int[] invalidTargets;

    public transient Unit carriedBy = null;
    public boolean isStealthUnit = false;
    public boolean canSeeStealthUnits = false;

    public boolean isUnderConstruction = false;
    public float hp = 0f;

    public static enum ECarrierType {
        ANY, TRANSPORTER, WAYPOINTED_TRANSPORTER
    }

    public static enum EUnitStance {
        NORMAL, AI_CONTROL, WAYPOINT_GO, WAYPOINT_ATTACK, STAND_GROUND, STAND_GROUND_TILL_HEALED, STAND_GROUND_NO_ATTACK
    }

    public boolean canCounterAttack(Unit otherUnit) {
        // Counterattacks happen only against adjacent units, at distance 1.
        if (!this.isUnderConstruction
                && WorldMap.getUnitDistance(this, otherUnit) == 1
                && !this.isDisabled()
                && !this.hasSpecUnitAction(ESpecUnitAction.CAN_NOT_COUNTERATTACK)
                && !otherUnit.hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE)
        )
            return true;
        else
            return false;
    }

    public boolean isOccupiable() {
        return isOccupiableBuilding || hasSpecUnitAction(ESpecUnitAction.IS_OCCUPIABLE);
    }

    public boolean isTC() {
        // An occupiable building always counts as a TC, which also makes it inattackable and lets
        // its carried units be damaged.
        return isOccupiableBuilding
                || hasSpecUnitAction(ESpecUnitAction.IS_TC);
    }

    public static boolean isTC(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.IS_TC);
    }

    public boolean isCarriedDamagable() {
        return isTC() || hasSpecUnitAction(ESpecUnitAction.IS_CARRIED_DAMAGABLE);
    }

    public boolean isInattackable() {
        return
                isTC() || hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE);
    }


    public boolean canLoadUnload() {
        // An explicit CAN_LOAD_UNLOAD wins over CAN_NOT_LOAD_UNLOAD when both are set. With
        // neither set, loading is allowed.
        if (hasSpecUnitAction(ESpecUnitAction.CAN_LOAD_UNLOAD)) {
            return true;
        }
        if (hasSpecUnitAction(ESpecUnitAction.CAN_NOT_LOAD_UNLOAD)) {
            return false;
        }

        return true;
    }

    public static boolean isValidTargetNullSafe(Unit unit, int unitType) {
        if (unit == null) {
            return false;
        } else {
            return unit.isValidTarget(unitType);
        }
    }

    public boolean isValidTarget(int unitType) {
        Unit sampleUnit = UnitSamples.getSample(type);

        // A non-null invalidTargets list takes precedence, even when empty; an empty list makes
        // every type valid. validTargets is read only when invalidTargets is null, and an empty
        // validTargets means no restriction. Both lists come from the type's sample, because the
        // instance's transient arrays are not serialized.
        if (sampleUnit.invalidTargets != null) {
            return ZTSPacket.arrayFind(sampleUnit.invalidTargets, unitType) == -1;
        }

        if (sampleUnit.validTargets != null && sampleUnit.validTargets.length > 0) {
            return ZTSPacket.arrayFind(sampleUnit.validTargets, unitType) > -1;
        }

        // no target restrictions: everything is a valid target
        return true;
    }

    public boolean isInattackableNow() {
        // An inattackable carrier becomes attackable while it carries units and those units can be
        // damaged inside it.
        return isInattackable() && !(canCarry() && isCarryingCurrently() && isCarriedDamagable());
    }

    public float getPowerRangePenaltyPercent() {
        // Values above 100 are capped before conversion to a fraction, so 150 gives 1.0 and 25
        // gives 0.25. Negative values are passed through.
        int resultValue = powerRangePenaltyPercent > 100 ? 100 : powerRangePenaltyPercent;
        return Float.valueOf(resultValue) / 100f;
    }

    public boolean canSwim() {
        if (rangeSwim > 0 || hasTerrainAffinityWater(false))
            return true;
        else
            return false;
    }

    public boolean canWalk() {
        // Units with a water terrain affinity never count as walkers, whatever their walk range.
        if (rangeWalk > 0 && !hasTerrainAffinityWater(true))
            return true;
        else
            return false;
    }

    public boolean canFly() {
        if (
                (rangeFly > 0
                        || hasSpecUnitAction(ESpecUnitAction.CAN_FLY)
                        || hasSpecUnitAction(ESpecUnitAction.CAN_FLY_HIGH)
                )
        )
            return true;
        else
            return false;
    }

    public boolean canSwimOnly() {
        if (canSwim() && !canWalk() && !canFly())
            return true;
        else
            return false;
    }

    public boolean canFlySpace() {
        if (rangeFlySpace > 0)
            return true;
        else
            return false;
    }

    public boolean canMove() {
        if (getMovementRange() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getMovementRange() {
        // Uses the largest of the four ranges, and negative results become 0. Walk 3, fly 0, swim
        // -1 and space 0 give 3.
        int mR = rangeFly >= rangeSwim ? rangeFly : rangeSwim; // max
        mR = mR >= rangeWalk ? mR : rangeWalk;
        mR = mR >= rangeFlySpace ? mR : rangeFlySpace;
        mR = (mR < 0) ? 0 : mR;
        return mR;
    }

    public boolean canCarry() {
        // Any nonzero capacity counts, including a negative one. A unit under construction carries
        // only if isCarrierCanCarryUnderConstruction is set.
        if (carryCapacity != 0 && (!isUnderConstruction || isCarrierCanCarryUnderConstruction)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canCarryIfConstructionReady() {
        if (carryCapacity != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canCarryOneMore(boolean ignoreIsAlreadyCarried) {
        // A factory keeps one slot free unless the caller ignores that reservation. With capacity
        // 3, a factory accepts a new unit only while it carries at most 1 unit; otherwise it
        // accepts one while it carries at most 2.
        int factoryReductionDueConstruction = 0;
        if (!ignoreIsAlreadyCarried && isFactory()) {
            factoryReductionDueConstruction = 1;
        }

        return canCarry()
                && getCarriedUnits().size() < (carryCapacity - factoryReductionDueConstruction);
    }

    public boolean isTransportWater() {
        if (canCarry() && canSwim()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWalkableThrough() {
        // A unit under construction blocks passage unless isCarrierCanCarryUnderConstruction is
        // set.
        if (isWalkableThrough && !hasSpecUnitAction(ESpecUnitAction.NO_WALKABLE_TROUGH)
                && (!isUnderConstruction || isCarrierCanCarryUnderConstruction)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFactory() {
        // A true instance flag short-circuits. Otherwise the per-type definition decides.
        return isFactory ? isFactory : FileHandling.isFactory(type);
    }

    public static boolean isFunUnit(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.IS_FUN_UNIT);
    }

    public static boolean isTechnology(int unitType) {
        return FileHandling.isTechnology(unitType);
    }

    public static boolean isFactory(int unitType) {
        return FileHandling.isFactory(unitType);
    }

    public static boolean isStealthUnit(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.STEALTH_UNIT, ESpecUnitAction.STEALTH_ONLY_UNIT);
    }

    public boolean isUnitCountedAsMega() {
        return isUnitCountedAsMega(this.type);
    }

    public static boolean isUnitCountedAsMega(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA) || TEMP_MegaByCategoryName(unitType);
    }

    private static boolean TEMP_MegaByCategoryName(int unitType) {
        return isInCategoryShallow(unitType, "U_MEGA_BUILDINGS") || isInCategoryShallow(unitType, "U_GROUND_BUILDING_MEGA");
    }

    public boolean isUnitCountedAsNormalFactoryNegative() {
        return hasSpecUnitAction(ESpecUnitAction.IS_DECREASE_COUNT_FACTORY);
    }

    public boolean isUnitCountedAsMegaNegative() {
        return hasSpecUnitAction(ESpecUnitAction.IS_DECREASE_COUNT_MEGA);
    }

    public boolean isUnitCountedAsNormalFactory() {
        // Because && binds tighter than ||, IS_FACTORY_COUNTED_AS_NORMAL alone makes this true,
        // even for a TC or a mega building.
        return !isTC() && isFactory() && !hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_NOT_COUNTED)
                && !hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA) && !TEMP_MegaByCategoryName(type)
                || hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_COUNTED_AS_NORMAL);
    }

    public boolean isAgeTechnology() {
        return hasSpecUnitAction(ESpecUnitAction.TECH_AGE);
    }

    public static boolean isAgeTechnology(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.TECH_AGE);
    }

    public boolean isLevelUpTechnology() {
        return this.buildableSubType == Buildable.ESubType.TECH_LEVEL_UP
                || hasSpecUnitAction(ESpecUnitAction.TECH_LEVEL_UP);
    }

    public static boolean isLevelUpTechnology(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.TECH_LEVEL_UP);
    }

    public boolean isFactoryBuildingNoTC() {
        return isFactory() && !isOccupiable();
    }

    public boolean isStationary() {
        return getMovementRange() == 0;
    }

    public float getBonusMendingWhenConstructingNormalized() {
        return getBonusNormalized(bonusMendingWhenConstructing);
    }


    public float getBonusMendingNormalized() {
        return getBonusNormalized(bonusMending);
    }

    public boolean canBeHealed(Unit healerUnit) {
        boolean canBeHealed = bonusHealing != 0f;
        return checkNoMendHealFromUnits(healerUnit, canBeHealed);
    }

    public boolean canBeMended(Unit healerUnit) {
        Unit mendSample = UnitSamples.getSample(type);

        // The type sample's bonus is also checked, so a unit counts as mendable when either the
        // instance or its type has a nonzero mending bonus.
        boolean canBeMended =
                (bonusMending != 0f || mendSample.bonusMending != 0f);

        // With a null healer both clauses pass. Otherwise a unit cannot mend itself if it has
        // NO_MEND_HIMSELF, and a unit under construction cannot be mended by a healer with
        // NO_CONSTRUCT.
        canBeMended = canBeMended &&
                (((healerUnit == null || healerUnit != this) || !healerUnit.hasSpecUnitAction(ESpecUnitAction.NO_MEND_HIMSELF)) &&
                        ((healerUnit == null || !this.isUnderConstruction) || !healerUnit.hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT)));

        canBeMended = checkNoMendHealFromUnits(healerUnit, canBeMended);

        canBeMended = checkCanMendThatType(healerUnit, canBeMended);

        return canBeMended;
    }

    /**
     * A healer with CAN_MEND_IT_CAN_CONSTRUCT may mend only unit types that list its type in
     * builders. A null or empty builders array then always yields false.
     */
    public boolean checkCanMendThatType(Unit healerUnit, boolean canBeMended) {
        // such a healer may only mend unit types it can build
        if (canBeMended && healerUnit != null && healerUnit.hasSpecUnitAction(ESpecUnitAction.CAN_MEND_IT_CAN_CONSTRUCT)) {
            canBeMended = false;
            if (builders != null && builders.length > 0) {
                for (int builderTestedUnitType : builders) {
                    if (healerUnit.type == builderTestedUnitType) {
                        canBeMended = true;
                        break;
                    }
                }
            }
        }
        return canBeMended;
    }

    public boolean checkNoMendHealFromUnits(Unit healerUnit, boolean canBeMended) {
        // A unit with NO_MEND_HEAL_FROM_UNITS accepts healing only from the carrier that holds it
        // directly. A null healer is never blocked here.
        if (healerUnit != null && canBeMended && hasSpecUnitAction(ESpecUnitAction.NO_MEND_HEAL_FROM_UNITS)
                && !(isCarriedCurrently() && carriedBy == healerUnit)) {
            canBeMended = false;
        }
        return canBeMended;
    }

    public boolean canThisGoTruMe(Unit unit) {
        // The argument is the moving unit. A high flyer passes over anything. A plain flyer passes
        // only units with CAN_BE_FLOWN_TRU. Any unit may pass a unit with CAN_BE_PASSED_BY_ENEMY.
        boolean CAN_BE_PASSED_OVER = unit.hasSpecUnitAction(ESpecUnitAction.CAN_FLY) && hasSpecUnitAction(ESpecUnitAction.CAN_BE_FLOWN_TRU)
                || unit.hasSpecUnitAction(ESpecUnitAction.CAN_FLY_HIGH);
        CAN_BE_PASSED_OVER = CAN_BE_PASSED_OVER || hasSpecUnitAction(ESpecUnitAction.CAN_BE_PASSED_BY_ENEMY);

        return CAN_BE_PASSED_OVER;
    }

    public boolean canConvert() {
        return convertPossibility > 0f;
    }

    public boolean canBeConverted() {
        return convertResistance < 1f && !hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE);
    }

    public void setWayPoint(WorldMap.TileLocation projection) {
        wayPoint = projection;
        if (wayPoint != null) {
            // A waypoint always forces WAYPOINT_GO, and clearing it resets to NORMAL, not to the
            // previous stance.
            unitStance = EUnitStance.WAYPOINT_GO;
        } else {
            unitStance = EUnitStance.NORMAL;
        }
        // map is transient, so it must be set again after deserialization before this is called.
        // Setting or clearing a waypoint replaces whatever stance was active.
        map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }


    public boolean isCarriedCurrently() {
        return carriedBy != null;
    }

    public boolean isCarriedCurrentlyByNonBridgeCarrier() {
        // Only a carrier that is not bridge-like counts here.
        return isCarriedCurrently() && !carriedBy.isBridgeLike();
    }

    public Unit getCarrier(ECarrierType carrierType) {
        Unit unitTested = this;
        Unit carrierUnit = null;
        // Walks the chain of carriers outward and returns the nearest one that fits the requested
        // type, or null when none fits.
        while (unitTested.isCarriedCurrently() && carrierUnit == null) {
            if (unitTested.isUnitFitsCarrierType(unitTested.carriedBy, carrierType)) {
                carrierUnit = unitTested.carriedBy;
            }
            unitTested = unitTested.carriedBy;
        }
        return carrierUnit;
    }

    private boolean isUnitFitsCarrierType(Unit carrierUnit, ECarrierType carrierType) {
        boolean isFitCarrier = false;
        switch (carrierType) {
            case TRANSPORTER:
                isFitCarrier = carrierUnit.getMovementRange() > 0;
                break;
            case WAYPOINTED_TRANSPORTER:
                isFitCarrier = carrierUnit.getMovementRange() > 0 && carrierUnit.wayPoint != null;
                break;
            case ANY:
                isFitCarrier = true;
                break;
            default:
                isFitCarrier = false;
        }
        return isFitCarrier;
    }

    public boolean isUnitHiddenInBuildingOrTemporaryInvisible() {
        return isCarriedCurrently() && carriedBy.isCarrierHidesCarriedUnits;
    }


    public boolean isMultipleActionUnit() {
        return canBuild() || (canConvert() && Defines.ENGINE_BASED_CONVERTING_FOR_AOS);
    }

    public boolean isDeathTouch() {
        return isStealthDeathTouchUnit();
    }

    public boolean isKillingMeDeathTouch() {
        return isStealthDeathTouchUnit();
    }

    public boolean isKillingMeSteal() {
        return isStealthDeathTouchUnit();
    }

    public boolean isKillingMeSabotage() {
        return isStealthDeathTouchUnit();
    }

    public boolean canSpyCarrier() {
        return hasSpecUnitAction(ESpecUnitAction.CAN_SPY_ENEMY_CARRIER);
    }

    public boolean canSeeStealthUnits() {
        return canSeeStealthUnits || hasSpecUnitAction(ESpecUnitAction.STEALTH_CAN_SEE_STEALTH);
    }

    public boolean isStealthDeathTouchUnit() {
        // The death-touch variant is the stronger form. STEALTH_ONLY_UNIT adds plain stealth
        // without it.
        return isStealthUnit || hasSpecUnitAction(ESpecUnitAction.STEALTH_UNIT);
    }

    public boolean isStealthUnit() {
        return isStealthDeathTouchUnit() || hasSpecUnitAction(ESpecUnitAction.STEALTH_ONLY_UNIT);
    }

    public boolean isSteppable() {
        return isStealthDeathTouchUnit() || hasSpecUnitAction(ESpecUnitAction.IS_STEPPABLE)
                || hasSpecUnitAction(ESpecUnitAction.STEALTH_FORCES_STEP_ON);
    }

    public boolean canSteal() {
        return hasSpecUnitAction(ESpecUnitAction.CAN_STEAL_TECH_FROM_TC);
    }

    public float getConstructionPercent() {
        // A fraction, not a percent: hp 30 of hpMax 120 gives 0.25.
        return hp / hpMax;
    }


    private boolean hasUnitUpgradeCache(boolean isPureUpgrade) {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
        if (isPureUpgrade) {
            // A pure upgrade needs exactly one valid definition. Otherwise any entry, even an
            // empty list, counts.
            return (cache != null && cache.size() == 1 && cache.get(0).isValid());
        } else {
            return cache != null;
        }
    }

    private static boolean hasUnitUpgradeCache(int unitType, boolean isPureUpgrade) {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(unitType);
        if (isPureUpgrade) {
            return (cache != null && cache.size() == 1 && cache.get(0).isValid());
        } else {
            return cache != null;
        }
    }

    public boolean isUnitUpgradable() {
        return hasUnitUpgradeCache(true);
    }

    public static boolean isUnitUpgradable(int unitType) {
        return hasUnitUpgradeCache(unitType, true);
    }

    public boolean isRequirementTechOnly(int techToCheck, boolean sameResult) {
        boolean isRequirement;

        if (this.requires != null && this.requires.contains(techToCheck)) {
            // A required tech counts only for an upgraded unit whose ancestor does not revoke that
            // tech. Units without an ancestor return the caller's sameResult.
            if (upgradeAncestor > 0) {
                Unit ancestor = UnitSamples.getSample(upgradeAncestor);
                if (ancestor.revokerTechs != null && ZTSPacket.arrayFind(ancestor.revokerTechs, techToCheck) != -1) {
                    isRequirement = false;
                } else {
                    if (ZTSPacket.cmpString(unitTypeName,
                            "UNIT_CROSSBOWMAN")
                            ) {
                        // Diagnostic output only for one type name; it does not affect the result.
                        Log.e("TECHPRINT", "RETURNING TRUE crossbow isReq tech " + techToCheck + " where ancestor " + upgradeAncestor + " revoker list:" + Tools.logIntArray(ancestor.revokerTechs));
                    }
                    isRequirement = true;
                }
            } else // no upgrade / ancestor
            {
                isRequirement = sameResult;
            }
        } else {
            isRequirement = false;
        }

        return isRequirement;
    }

    public boolean isRevokerTechOnly(int techToCheck, boolean sameResult) {
        boolean isRevoker;

        if (this.revokerTechs != null && ZTSPacket.arrayFind(this.revokerTechs, techToCheck) != -1) {
            // A listed revoker counts only if the upgraded successor does not require the same
            // tech. Without a successor, the caller's sameResult is returned.
            int upgradeChild = getUnitUpgrade();
            if (upgradeChild > 0) {
                Unit upgradedUnit = UnitSamples.getSample(upgradeChild);
                if (upgradedUnit.requires == null || !upgradedUnit.requires.contains(techToCheck)) {
                    isRevoker = true;
                } else {
                    isRevoker = false;
                }
            } else // no upgrade / ancestor
            {
                isRevoker = sameResult;
            }
        } else {
            isRevoker = false;
        }

        return isRevoker;
    }

    public boolean isTechUnitUpgradeTech() {
        return hasUnitUpgradeCache(false);
    }

    public static boolean isTechUnitUpgradeTech(int unitTech) {
        return hasUnitUpgradeCache(unitTech, false);
    }

    public static boolean isTechUnitUpgradeTechForThisUnit(int unitTech, int carrierUnitIdTesting) {
        boolean isSuccessor = hasUnitUpgradeCache(unitTech, false);

        // True only when the tech has upgrade definitions and also appears among the upgrade techs
        // of the given unit type.
        if (isSuccessor) {
            ArrayList<Integer> techsRequiredForUnitType = UnitRelations.getAllUpgradeTechsForUnitType(carrierUnitIdTesting);
            for (Integer usuallyRequiredTech : techsRequiredForUnitType) {
                if (unitTech == usuallyRequiredTech) {
                    return true;
                }
            }
            return false;
        } else {
            return isSuccessor;
        }
    }

    public boolean hasExactlyOneUpgraderCacheItem() {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
        if (cache != null && cache.size() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasUpgradeCacheItem() {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
        if (cache != null && cache.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public UnitUpgradeDef getUpgradeFirst() {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
        if (cache != null) {
            return cache.get(0);
        } else {
            return null;
        }
    }

    public int getUnitUpgrade() {
        if (hasUpgradeCacheItem()) {
            ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
            for (UnitUpgradeDef u : cache) {
                // Picks the definition that revokes this unit's own type. 0 means no upgrade, and
                // callers test for a value greater than 0.
                if (u.revokedUnitType == type) {
                    return u.grantedUnitType;
                }
            }
        }
        return 0;
    }

    public UnitUpgradeDef getUnitUpgradeDef() {
        if (hasUpgradeCacheItem()) {
            ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
            for (UnitUpgradeDef u : cache) {
                if (u.revokedUnitType == type) {
                    return u;
                }
            }
        }
        return null;
    }

    public static ArrayList<Integer> getUpgradeRequiredTechs(Unit dyingUnit, Player upgradingPlayer) {
        return getUpgradeRequiredTechs(dyingUnit, upgradingPlayer, null);
    }


    public static ArrayList<Integer> getUpgradeRequiredTechs(Unit dyingUnit, Player upgradingPlayer, ArrayList<Integer> resultTechs) {
        // now get new techs out of it and ADD to incoming result techs
        if (resultTechs == null) {
            // When the caller passes a list, that same list is filled and returned.
            resultTechs = new ArrayList<Integer>();
        }

        int grantedUnitType = UnitRelations.getSuccessorForUnitType(dyingUnit.type);
        if (grantedUnitType > 0) {
            ArrayList<Integer> techsRequired = UnitRelations.getRequiresForUnitType(grantedUnitType);
            for (Integer techRequired : techsRequired) {
                // Skips techs the player already owns and techs already in the list, so the list
                // gains no duplicates. With a null player, every required tech not yet listed is
                // added.
                if ((upgradingPlayer != null && upgradingPlayer.hasTech(techRequired)) || resultTechs.contains(techRequired)) {
                    // SKIP HASEXISTING TECH OR ALREADY ADDED TECH
                } else {
                    resultTechs.add(techRequired);
                }

            }
        }

        // .....no upgrade for that unit, no new tech
        return resultTechs;
    }

    public ArrayList<Integer> getEmulatesTerrainsUngrouped() {
        // emulated terrains may be terrain groups; unpack them into single terrains
        ArrayList<Integer> terrains = new ArrayList<>();
        if (emulatesTerrains != null) {
            for (int terrainGroupOrTerrain : emulatesTerrains) {
                // Each entry is expanded through its terrain definition. Overlapping groups can
                // add the same terrain more than once.
                terrains.addAll(Const.terrainTypes.get(terrainGroupOrTerrain).getUnpackedList());
            }
        }
        return terrains;
    }

    public boolean isAlive() {
        return hp > 0f;
    }

    public void killMe() {
        applyHp(0f);
    }

    public int getHpPercentStatus() {
        if (hpMax > 0f) {
            // Rounded to whole percent: 33 of 120 gives 27.5, which rounds to 28. A non-positive
            // hpMax yields 0.
            return Math.round(hp * 100f / hpMax);
        } else {
            return 0;
        }
    }

    public boolean isUnitInjured() {
        return hp < hpMax;
    }

    public boolean isUnitBadlyInjured() {
        // Thresholds relative to hpMax. With hpMax 100, this is true below about 71.4 hp, and the
        // fatally check is true below about 83.3 hp.
        return hp * 1.4 < hpMax;
    }

    public boolean isUnitFatallyInjured() {
        return hp * 1.2 < hpMax;
    }

    public boolean isCarryingCurrently() {
        return getCarriedUnits().size() > 0;
    }



    public static int getSlotByName(String constName) {
        // Healing, mending and spellcasting use negative slots, and weapons use positive ones.
        // Integer.MIN_VALUE marks an unknown name.
        int slot = Integer.MIN_VALUE;
        if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_HEAL", constName))
            slot = -1;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_MEND", constName))
            slot = -2;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_SPELLCAST", constName))
            slot = -3;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_1", constName))
            slot = 1;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_2", constName))
            slot = 2;
        return slot;
    }


}
