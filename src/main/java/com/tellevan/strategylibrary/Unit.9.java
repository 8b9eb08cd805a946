package com.tellevan.strategylibrary;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Transient fields are not written by Java serialization, so they are null on a deserialized
 * instance.
 */
public class Unit extends Buildable implements Serializable {

	public transient WorldMap map;

	private int row;
	private int column;
	
    private transient Player player;

    public WorldMap.TileLocation wayPoint;

    public int rangeAttack = 1;//by default
    public int maxActionCount = 1;
    public int rangeHeal = 0;
    public int carryCapacity = 0;
    public boolean canBeCarried = false;
    public int convertRange = 0;
    public transient Unit carriedBy = null;
    public boolean isCarriedButRevealed = false;
    public boolean isStealthUnit = false;
    public boolean isUnderConstruction = false;
    
    /**
     * Keyed by slot; this class reads key -3 from the type sample for cast and summon options.
     */
    public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
    
    public WorldMap.TileLocation getTileClosestUnitTileHandleMegaBuilding(int row , int col) {
    	Unit mega = getMegaBuildingIAmIn();
    	return map.getTileClosestUnitTile(mega,row,col);
    }

    public WorldMap.TileLocation getTileFarestUnitTileHandleMegaBuilding(int row , int col) {
    	Unit mega = getMegaBuildingIAmIn();
    	return map.getTileFarestUnitTile(mega,row,col); 
    }    
    
	/**
	 * Returns the carrier when it spans several tiles, so the tile helpers above measure to the
	 * whole building.
	 */
	public Unit getMegaBuildingIAmIn() {
		if (this.isCarriedCurrently() && !carriedBy.isSingleTiled())
			//a carrier that is not single tiled is a multi-tile building
			return carriedBy; 
		else {
			return this;
		}
	}

    @Deprecated
    public boolean canConvertToRangeCheck(int targetRow, int targetCol, int castRangeMargin) {
        // The margin is added to the distance, so it demands being that much closer. With
        // convertRange 3 and distance 2, margin 1 passes and margin 2 fails.
        int distance = WorldMap.getTileDistance(this, targetRow, targetCol);
        return distance + castRangeMargin <= getCastRangePLAIN(null);
    }

    public boolean canShootToTile(WorldMap worldMap, Unit targetIteratedUnit) {
        //shooting to the closest tile of the target only
        WorldMap.TileLocation iteratedTargetTileOfClosest = worldMap.getTileClosestUnitTile(targetIteratedUnit, getSafeRow(), getSafeCol());
        return canShootOrConvertToTile(worldMap, iteratedTargetTileOfClosest.row, iteratedTargetTileOfClosest.column, 0, true, true, false);
    }

    public boolean canShootToTile(WorldMap worldMap, int targetRow, int targetCol, int castRangeMargin) {
        return canShootOrConvertToTile(worldMap, targetRow, targetCol, castRangeMargin, true, true, false);
    }

    /**
     * Succeeds only against a unit whose player is neither this unit's owner nor an ally, with no
     * IS_INFINITE_TALL unit in the line of fire. Conversion also refuses carriers and units that
     * cannot be converted. disableRangeCalculation skips both range checks.
     */
    public boolean canShootOrConvertToTile(WorldMap worldMap,int targetRow, int targetCol, int castRangeMargin, boolean shootTrueConvertFalse , boolean checkAndResolveStealthAll, boolean disableRangeCalculation) {
        {
            //checks
            if (! worldMap.isTileInMap(targetRow, targetCol) ) return false;
            if (!hasRemainingAction()) {
                return false;
            }
            if (!canAttackOrCastByStatus()) {
                return false;
            }
            if (shootTrueConvertFalse && !disableRangeCalculation && !canShootFromToRangeCheck(this, 0,0,targetRow,targetCol,castRangeMargin)) {
                return false;
            }
            if (!shootTrueConvertFalse && !disableRangeCalculation && !canConvertToRangeCheck(targetRow, targetCol, castRangeMargin)) {
                return false;
            }
            // A carried unit fires only when its carrier allows it.
            if (isCarriedCurrently() && !carriedBy.isCarrierLetsShoot(this)) {
                return false;
            }
        }
        // The first check keeps these indexes within the map.
        Unit targetUnit = worldMap.getTileUnits()[targetRow][targetCol];

        //carried damagable check
        {
            // For a carrier with damagable carried units, the shot goes to the first carried unit
            // to damage. On bridge-like carriers a stealth unit is picked only when this player
            // can see it. On other carriers a stealth unit is never picked, and the carrier stays
            // the target.
            if (targetUnit != null && targetUnit.isCarryingCurrently() && targetUnit.isCarriedDamagable()) {
                Unit firstCarriedUnitToDamage = targetUnit.getFirstCarriedUnitToDamage();
                if (targetUnit.isBridgeLike()) {// topmost boat or bridge
                    if (!firstCarriedUnitToDamage.isStealthUnit() || getPlayer().isStealthUnitVisibleToMe(firstCarriedUnitToDamage))
                        targetUnit = firstCarriedUnitToDamage;
                } else if (!firstCarriedUnitToDamage.isStealthUnit())
                    targetUnit = firstCarriedUnitToDamage;
            }
        }

        {//checks for targetUnit:
            // An invisible stealth target becomes null, and the check fails.
            if (checkAndResolveStealthAll) {
                targetUnit = canShootOrConvertToUnitStealthCheck(targetUnit);
            }
            if (targetUnit == null) return false;

            if (targetUnit.isInattackableNow()) {
                return false;
            }
        }
        if (!isValidTarget(targetUnit.type)) return false;

        // An empty carrier whose carried units are damagable cannot be targeted while
        // isInattackable holds.
        if (targetUnit.isCarriedDamagable() && ! targetUnit.isCarryingCurrently() && targetUnit.isInattackable())
            return false;

        //carriers can be shot but not converted
        if (shootTrueConvertFalse || !targetUnit.canCarry()) {
            Player targetPlayer = targetUnit.player;
            // Players are compared by identity, so own units are never targets.
            if (targetPlayer != player && !player.isAlly(targetPlayer)) {
                if (shootTrueConvertFalse || targetUnit.canBeConverted()) {
                    if (!isTargetingBlocked(map,getSafeLocation() ,map.getTileLocation(targetRow,targetCol))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Units under construction never attack or cast. ATTACK_NEEDS_OPERATOR units must be carrying
     * someone.
     */
    public boolean canAttackOrCastByStatus() {
        boolean ret = !isUnderConstruction;

        if (hasSpecUnitAction(ESpecUnitAction.ATTACK_NEEDS_OPERATOR) && !isCarryingCurrently()) {
            ret = false;
        }
        return ret;
    }

    /**
     * Any unit flagged IS_INFINITE_TALL on the Bresenham line between the two locations blocks the
     * shot.
     */
    public static boolean isTargetingBlocked(WorldMap map, WorldMap.TileLocation sourceLocation,WorldMap.TileLocation targetLocation) {
        boolean blocked = false;

        Iterator<WorldMap.TileLocation> locations = map.findBresenhamLine(sourceLocation, targetLocation).iterator();
        Unit unit = null;
        while (locations.hasNext()) {
            unit = map.getTileUnit(locations.next());
            if (unit != null && unit.hasSpecUnitAction((Unit.ESpecUnitAction.IS_INFINITE_TALL))) {
                blocked = true;
                break;
            }
        }

        return blocked;
    }

    /**
     * Null input passes through; a stealth target this player cannot see becomes null.
     */
    public Unit canShootOrConvertToUnitStealthCheck(Unit targetUnit) {
        if (targetUnit != null && targetUnit.isStealthUnit() ) {
             if (!getPlayer().isStealthUnitVisibleToMe(targetUnit)) targetUnit = null;
        }
        return targetUnit;
    }

    @Deprecated
    public boolean canConvertToTile(WorldMap worldMap, int targetRow, int targetCol, int castRangeMargin) {
        return canShootOrConvertToTile(worldMap,targetRow, targetCol, castRangeMargin,false, true,false);
    }

    public boolean canHealToTile(WorldMap worldMap, int targetRow, int targetCol) {
        if (! worldMap.isTileInMap(targetRow, targetCol) ) return false;
        if (worldMap.getTileTerrain()[targetRow][targetCol] == null) return false;
        if (!isRemainingAction()) return false;
        Unit targetUnit = worldMap.getTileUnits()[targetRow][targetCol];
        if (targetUnit == null) return false;
        if (!canHeal()) return false;
        // When EffectManager.hasWeaponEffect(this, -1) holds, the injury and canBeHealed checks
        // are skipped. Otherwise, a bridge-like carrier that cannot be healed passes the heal to
        // its first carried unit to damage.
        if (!EffectManager.hasWeaponEffect(this,-1) && !canHealUnit(targetUnit)) {
            if (targetUnit.canCarry() && targetUnit.isCarryingCurrently() && targetUnit.isBridgeLike() ) {
                targetUnit = targetUnit.getFirstCarriedUnitToDamage();
                if ( !canHealUnit(targetUnit)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        if (WorldMap.getTileDistance(getSafeRow(),getSafeCol(),targetRow,targetCol) > rangeHeal) {
            return false;
        }
        Player targetPlayer = targetUnit.player;
        if (targetPlayer != player) {
            //units of other players only if allied
            return player.isAlly(targetPlayer);
        }
        return true;
    }

    public boolean canHealUnit(Unit targetUnit) {
        if (!targetUnit.isUnitInjured()) return false;
        if (!targetUnit.canBeHealed(this)) return false;
        return true;
    }

    public boolean canSummon(boolean isPlayerElseAI) {
        if (!isRemainingAction()) return false;

        Const.EffectDef summonEffRpFaked = getBestCastableSummoning(isPlayerElseAI);
        if (summonEffRpFaked != null) {
            if (hasSpaceNearByToSpawnUnit(summonEffRpFaked)) {
                return true;
            }
        }
        return false;
    }

    public boolean canCastAnythingOnUnit(Unit targetUnit, boolean playerORai) {
        boolean isCastableHurting = false;
        Integer effId = getBestSpellOnUnit(targetUnit, isCastableHurting, playerORai);
        return effId != null;
    }

    public boolean isEffectInCooldown(int effectDefIDRoPFaked) {
        return EffectManager.isEffectInCooldown(this, effectDefIDRoPFaked);
    }

    /**
     * Options come from the type sample under key -3, checked in priority order. The first effect
     * out of cooldown rated 1 wins at once; otherwise the first rated 0 is kept; null when none
     * fits. With isPlayerElseAI true, only effects flagged isInstinctAiCanUseMe count.
     */
    public Integer getBestSpellOnUnit(Unit targetUnit, boolean isSoftNegOrHardNegCheckCasting, boolean isPlayerElseAI) {
        Unit pairingSample = UnitSamples.getSample(type);
        Integer npcMainEffectDefID = null;

        if (hasRemainingAction() && pairingSample.weaponEffectOptions != null) {
            int[] weaponEffectOptionIntegerArray = pairingSample.weaponEffectOptions.get(-3);
            Const.EffectDef effectDefFromOption;
            int priorOrderIndexInt;
            //options are checked in effect priority order
            for (int effectDefIDWeaponOptionLoopEnlisted : sortWeaponOptions(weaponEffectOptionIntegerArray)) {
                effectDefFromOption = Const.effectDefs.get(effectDefIDWeaponOptionLoopEnlisted);
                if (isEffectInCooldown(effectDefFromOption.effectDefID)) continue;
                if (EffectManager.canEffectToUnit(this, targetUnit, effectDefFromOption, -3, true)) {
                    if ( !isPlayerElseAI || effectDefFromOption.isInstinctAiCanUseMe()) {
                        priorOrderIndexInt = EffectManager.isEffectWorthyOnUnit(targetUnit, effectDefFromOption, this);
                        if (priorOrderIndexInt == 1) {
                            npcMainEffectDefID = effectDefIDWeaponOptionLoopEnlisted;
                            if (Defines.isL()) Defines.loge("DEBUG_AI_TASK", "selecting best to cast: "+effectDefFromOption.getName());
                            break;
                        } else if (priorOrderIndexInt == 0 && npcMainEffectDefID == null) {
                            //first acceptable one is kept while searching for a better one
                            npcMainEffectDefID = effectDefIDWeaponOptionLoopEnlisted;
                        }
                    }
                }
            }
        }
        return npcMainEffectDefID; //maybe null
    }

    /**
     * The result has the input's length and follows Const.effectDefIDInPriorOrder. Ids missing
     * from that order are dropped, duplicates collapse, and the unused trailing slots stay 0.
     * Example: options {7,3,9} with order {9,7} give {9,7,0}.
     */
    public int[] sortWeaponOptions (int[] weaponOptions) {
        int[] sortedWeaponOptions = new int[weaponOptions.length];
        int destIndex = 0;
        for (int effectId : Const.effectDefIDInPriorOrder) {
            if (ZTSPacket.arrayFind(weaponOptions, effectId) != -1) {
                sortedWeaponOptions[destIndex] = effectId;
                destIndex++;
            }
        }
        return sortedWeaponOptions;
    }

    /**
     * Options are scanned in stored order, not priority order. The first summon out of cooldown
     * whose requirements the owner meets is returned. With aiOnly true, only effects flagged
     * isInstinctAiCanUseMe count.
     */
    public Const.EffectDef getBestCastableSummoning(boolean aiOnly) {
        Unit pairingSample = UnitSamples.getSample(type);
        if (pairingSample.weaponEffectOptions != null) {
            int[] weaponEffectOptionIntegerArray = pairingSample.weaponEffectOptions.get(-3);
            Const.EffectDef effectDefFromOption;
            for (int effectDefIDWeaponOptionLoopEnlisted : weaponEffectOptionIntegerArray) {
                effectDefFromOption = Const.effectDefs.get(effectDefIDWeaponOptionLoopEnlisted);
                if (!effectDefFromOption.isSummon()) continue;
                if (!aiOnly || effectDefFromOption.isInstinctAiCanUseMe()) {
                    if (isEffectInCooldown(effectDefFromOption.effectDefID)) continue;
                    if (effectDefFromOption.hasRequirements(this.getPlayer())) {
                        return effectDefFromOption;
                    }
                }
            }
        }
        return null;//maybe null
    }

    public boolean canTransformUnitHere(Const.EffectDef trEffectDef) {
        Transform trn = trEffectDef.getTransformTo(type, getPlayer());
        if (Defines.isL()) {
            if (trn == null) {
                Defines.logv("canTransformUnitHere", "has transform?  no, trn is null");
            } else {
                Defines.logv("canTransformUnitHere", "has transform?  yes:" + Tools.logIntArray(trn.targetUnitTypes));
            }
        }
        return trn != null && canTransformUnitHere(trn,trEffectDef.getForcedTransformUnitType());
    }

    /**
     * The target type is the forced one, or else the first entry of targetUnitTypes. The tile
     * check ignores occupancy because this unit stands on that tile. A carrying unit needs a
     * target type with enough capacity: capacity 2 with 3 carried is refused. Only the first
     * failing check is logged.
     */
    public boolean canTransformUnitHere(Transform trn, Integer targetUnitId) {
        boolean deselect = false;
        if (trn == null) {
            throw new RuntimeException("WARNING: Transformation effect but no transformation definition given:" + this.name());
        }
        int targetType = targetUnitId!=null ? targetUnitId : trn.targetUnitTypes[0];
        Unit targetTypeSample = UnitSamples.getSample(targetType);
        if (!isCarriedCurrently() && !map.isTileSteppableByBuildableNoOccupacyCheck(getSafeLocation(),targetType)) {
            deselect = true;
            if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","transformation location check fail! : targettype:"+targetType);
        } else if (isCarriedCurrently() && !targetTypeSample.canBeCarried) {
            deselect = true;
            if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","carrier check fail!");
        } else if (isCarriedCurrently() && !targetTypeSample.canCarryMeCheck(carriedBy.type) ) {
            deselect = true;
            if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","carrier check fail 2!");
        } else if (isCarryingCurrently() && !targetTypeSample.canCarry()) {
            deselect = true;
        } else if (isCarryingCurrently() && targetTypeSample.carryCapacity < getCarriedUnits().size() ) {
            //the transformed unit has to be able to keep all carried units
            deselect = true;
        }
        return !deselect;
    }

    /**
     * Absolute effects use castRangeModifier alone. Others add it to convertRange, or to
     * rangeAttack when flagged. Example: convertRange 2, rangeAttack 4 and modifier 1 give 3 or 5;
     * absolute gives 1.
     */
    public int getCastRange(Const.EffectDef effectDef) {
        int castRange = convertRange;
        if (effectDef.hasSpec(Const.ESpec.IS_EFFECT_RANGE_ABSOLUTE)) {
            return effectDef.castRangeModifier;
        } else {
            if (effectDef.hasSpec(Const.ESpec.IS_EFFECT_RANGE_IS_RANGE_ATTACK)) castRange = rangeAttack;
            return castRange + effectDef.castRangeModifier;
        }
    }

    /**
     * Ignores effectDef, so callers may pass null; only convertRange is returned.
     */
    public int getCastRangePLAIN(Const.EffectDef effectDef) {
        int castRange = convertRange;
        return castRange;
    }

    public boolean canMendToTile(WorldMap worldMap, Unit mendedCarriedUnit) {
        WorldMap.TileLocation targetTile = worldMap.getTileClosestUnitTile(mendedCarriedUnit, getSafeRow(), getSafeCol());
        return canMendToTile(worldMap, targetTile.row, targetTile.column);
    }

    public boolean canMendToTile(WorldMap worldMap, int targetRow, int targetCol) {
        if (! worldMap.isTileInMap(targetRow, targetCol) ) return false;
        if (worldMap.getTileTerrain()[targetRow][targetCol] == null) return false;
        if (!isRemainingAction()) return false;
        if (!canMendCurrently()) return false;
        Unit targetUnit = worldMap.getTileUnits()[targetRow][targetCol];
        if (targetUnit == null) return false;
        if (!canMend()) return false;
        if (!targetUnit.isUnitInjured()) return false;
        if (!targetUnit.canBeMended(this)) return false;
        if (WorldMap.getTileDistance(this,targetRow,targetCol) > getSafeMendRange()) return false;
        Player targetPlayer = targetUnit.player;
        if (targetPlayer != player) {
            //units of other players only if allied
            return player.isAlly(targetPlayer);
        }
        return true;
    }

    public Unit canCarryMeAfterMovingIn(Unit unitToBeCarried, boolean checkDeathForBlackCorrois) {
        return canCarryMeAfterMovingIn(unitToBeCarried, checkDeathForBlackCorrois, true);
    }

    /**
     * The load/unload check is made on this unit, even when the returned carrier is one of its
     * carried units.
     */
    public Unit canCarryMeAfterMovingIn(Unit unitToBeCarried, boolean checkDeathForBlackCorrois, boolean isloadUnloadCheck) {
        Unit canCarry = canCarryMe(unitToBeCarried, checkDeathForBlackCorrois);
        boolean loadUnload = isloadUnloadCheck ? canLoadUnload() : true;

        Unit ret = canCarry != null && loadUnload ? canCarry : null;
        return ret;
    }

    public Unit canCarryMe(Unit unitToBeCarried, boolean checkDeathForBlackCorrois) {
        return canCarryMe(unitToBeCarried, true, checkDeathForBlackCorrois);
    }

    /**
     * A direct fit of this unit is tried first. The nested calls pass goDeep false, so only units
     * carried directly by this one are searched. A unit never carries itself.
     */
    public Unit canCarryMe(Unit unitToBeCarried, boolean goDeep, boolean checkDeathForBlackCorrois) {
        //returns the unit that can carry, which may be one of the units carried by this one
        boolean ret = unitToBeCarried != this && canCarryMeNoCapacityChecked(unitToBeCarried) && canCarryOneMore(checkDeathForBlackCorrois);
        if (goDeep && !ret && canCarry()) {
            Unit canCarryMe;
            for (Unit carried : getCarriedUnitsForReading()) {
                canCarryMe = carried.canCarryMe(unitToBeCarried, false, checkDeathForBlackCorrois);
                if (canCarryMe != null) {
                    return canCarryMe;
                }
            }
        }
        return ret ? this : null;
    }

    private boolean canCarryMeNoCapacityChecked(Unit unitToBeCarried) {
        return unitToBeCarried.canBeCarried && this.canCarry() && unitToBeCarried.canCarryMeCheck(type);
    }

    /**
     * Called on the unit to be carried, with the carrier's type. If the carrier sample has an
     * allow list, only membership in it decides and its deny list is ignored. With only a deny
     * list, any type not listed may board. The carried sample's canNotCarryMe list is consulted
     * only when the carrier has neither list.
     */
    public boolean canCarryMeCheck(int carrierType) {
        Unit carrierSample = UnitSamples.getSample(carrierType);
        boolean canCarry = false;
        if (carrierSample.canNotCarryTheseGet() != null || carrierSample.canCarryTheseGet() != null) {
            canCarry = carrierSample.canNotCarryTheseGet() != null && ZTSPacket.arrayFind(carrierSample.canNotCarryTheseGet(), type) == -1;
            if (carrierSample.canCarryTheseGet() == null) return canCarry;
            canCarry = ZTSPacket.arrayFind(carrierSample.canCarryTheseGet(), type) != -1;
            return canCarry;
        } else {
            Unit carriedSample = UnitSamples.getSample(type);
            if (carriedSample.canNotCarryMeGet() == null ||
                    ZTSPacket.arrayFind(carriedSample.canNotCarryMeGet(), carrierType) == -1) return true;
        }
        return false;
    }

    public Ai.AiTask getInstinctAction() {
        return map.ai.generateTaskForUnit(player, map.game, map, this, true);
    }

    public Ai.AiTask getNoPlayerControlledAction() {
        if (hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
            return map.ai.generateTaskForUnit(player, map.game, map, this, false);
        }
        return null;
    }

    /**
     * Enabled units regain their action and full movement. Disabled ones get the action consumed
     * and movement set to 0.
     */
    public void revokeUnitOnNextTurn() {
        if (!isDisabled()) {
            remainingActionUnConsume();
            setRemainingMovement(getMovementRange(), true);
        } else {
            remainingActionConsume(true);
            setRemainingMovement(0, true);
        }
    }

    /**
     * NO_PLAYER_CONTROLLED units never follow waypoints. A reached waypoint is cleared. Nothing is
     * planned when the waypoint tile holds the same unit as this unit's own tile. With
     * andExecuteNow the task runs and null is returned; otherwise the task is returned.
     */
    public BasicTaskToPost goToWayPoint(boolean andExecuteNow) {
        if (hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
            return null;
        } else {
            if (wayPoint != null && getSafeRow() == wayPoint.row && getSafeCol() == wayPoint.column) {
                //waypoint reached
                setWayPoint(null);
            } else if (!isDisabled() && getRemainingMovement() > 0 && wayPoint != null && map.isTileInMap(wayPoint.row, wayPoint.column) &&
                    (wayPoint.row != getSafeRow() || wayPoint.column != getSafeCol()) &&
                    map.getTileUnits()[wayPoint.row][wayPoint.column] != map.getTileUnits()[getSafeRow()][getSafeCol()]) {
                BasicTaskToPost taskToPost = getTaskManager().evaluateGetCloserToBeInRange(wayPoint.row, wayPoint.column, false,TaskManager.EGetCloser.FOR_WAYPOINT,this);

                if (andExecuteNow && taskToPost!=null) {
                    map.mapUiConnector.basicTaskExecution(taskToPost);
                } else {
                    return taskToPost;
                }
            }
        }
        return null;
    }

    public void unitPreNextTurn() {
        doInstinctActionsAutomatically();
    }

    /**
     * Runs only for units of human players, for at most maxActionCount rounds while the unit is
     * enabled and has an action or movement left. A no-player-controlled task is preferred and
     * runs whatever its type. An instinct task is fetched only when an action remains, and it runs
     * only for the listed task types. A null task ends the loop.
     */
    public void doInstinctActionsAutomatically() {
        if (!(getPlayer().isAiControlled())) {
            goToWayPoint(true);

            int instinctActionCount = maxActionCount;

            Ai.AiTask instinctAction = null;
            boolean isInstinctTaskStarted = false;
            while (isInstinctAiCanHandleMe() && instinctActionCount > 0) {
                isInstinctTaskStarted = false;
                instinctAction = getNoPlayerControlledAction();

                if (Defines.isL()) Defines.loge("DEBUG_AI_TASK", "NoPlayerControlledd action?: null?" + (instinctAction == null) + " for unit:" + logMe());
                if (instinctAction == null && isRemainingAction()) {
                    if (Defines.isL()) Defines.loge("DEBUG_AI_TASK", "--------------- INSTINCT ACTION GETTING: for unit:" + logMe() + " ---------------------");
                    instinctAction = getInstinctAction();
                    isInstinctTaskStarted = true;
                }

                if (Defines.isL()) Defines.loge("DEBUG_AI_TASK", "Instinct action? null?" + (instinctAction == null) + " for unit:" + logMe());

                if (instinctAction != null) {
                    BasicTaskToPost basicTaskToPost = getTaskManager().getBasicTaskToPost(instinctAction, this);
                    if (Defines.isL()) Defines.loge("DEBUG_AI_TASK CHOSEN:", "task:" + Ai.getTaskTypeName(instinctAction.getTaskType()) + "unit:" + name() + " basicTaskGot:"+(basicTaskToPost!=null));
                    //instinct tasks are executed only for these task types, no-player-controlled ones always
                    if (basicTaskToPost != null &&
                            (
                                basicTaskToPost.getTaskType() == 2 ||
                                basicTaskToPost.getTaskType() == 3 ||
                                basicTaskToPost.getTaskType() == 6 ||
                                basicTaskToPost.getTaskType() == 4 ||
                                basicTaskToPost.getTaskType() == 5 ||
                                !isInstinctTaskStarted )
                           ) {
                        if (Defines.isL()) Defines.loge("DEBUG_AI_TASK EXEC:", "EXECUTING: task:" + Ai.getTaskTypeName(instinctAction.getTaskType()) + "unit:" + name());
                        map.mapUiConnector.basicTaskExecution(basicTaskToPost);
                    }
                } else {
                    //nothing to do, stop the loop
                    instinctActionCount = 0;
                }
                // After the null-task branch sets the count to 0 this makes it -1; the loop stops
                // either way.
                instinctActionCount--;
            }
            // Reset here only for units of non-AI owners.
            isCarriedButRevealed = false;
        }
    }

    private boolean isInstinctAiCanHandleMe() {
        return
            !isDisabled() &&
            (
                hasRemainingAction() || getRemainingMovement() > 0
            )
        ;
    }

    /**
     * Carried units are healed or mended by this carrier before their own turn step, which
     * recurses into nested carriers. The carrier's disabled state is read before its own refresh.
     */
    public void unitNextTurn(){
        if (canCarry()) {
            for (Unit unit : getCarriedUnitsForReading()) {
                if (!isDisabled() &&  canHealCarriedUnits()) unit.applyHeal(this, false);
                if (!isDisabled() &&  canMendCarriedUnits()) unit.applyMend(this);
                unit.unitNextTurn();
            }
        }
        revokeUnitOnNextTurn();
        if (isUnitHiddenInBuildingOrTemporaryInvisible()) {
            map.mapUiConnector.hideUiUnit(this);
        }
    }

	/**
	 * Returns only the last call's result. Zero or negative amounts return false without any call.
	 */
	public boolean decreaseTurnsLeftOnBuild(int amountOfTurn) {
        boolean res = false;
        for (int i = 0 ; i < amountOfTurn ; i++) res = decreaseTurnsLeftOnBuild();
        return res;
    }

}
