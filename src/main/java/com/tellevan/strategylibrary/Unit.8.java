package com.tellevan.strategylibrary;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const.EeffectRemovesEnchants;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Const.ESpec;
import com.tellevan.strategylibrary.WorldMap.Tile;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {
	private int row;
	private int column;
	private transient Player player;
	public transient WorldMap map;
	public float power;

	public int sight;

	public int rangeAttack=1;
	public int rangeAttackMin=0;

	public float dodgeRanged = 0;
	public float dodgeClose = 0;

	public float convertPossibility;
	public float convertResistance;

	public boolean canWalkWater = false;
	public boolean canWalkGround=true;
	public boolean canWalkHill=false;
	public boolean canWalkForest=false;
	public boolean canWalkSpace = false;
	
	public boolean canFlyAsteroid = false;
	public boolean canOccupyBuilding = false;
	
	public boolean isStealthUnit = false;

	public int carryCapacity = 0;
	
	@Deprecated
	public boolean isWalkableThrough = true;
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	public boolean isCarrierHidesCarriedUnits = true;

	public float hp=0;
	
	public ArrayList<Integer> emulatesTerrains;
	public boolean actionSpellcastExecute(Unit spellcastingUnit, EeffectRemovesEnchants removesEnchants, boolean isOneWpnSlotCast) {
		boolean ret=false;
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "has effect?");
		// When the caster has an effect in slot -3, the given disenchant mode is used and the slot
		// effects are applied. Otherwise only enemy spells are removed and a conversion is tried.
		if (EffectManager.hasWeaponEffect(spellcastingUnit, -3)) {
			ret = EffectManager.disenchantBySlot(this, -3, removesEnchants);
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "has effect!");
			EffectManager.applyEffectsByThisSlot(this, -3, spellcastingUnit, false);
		}
		else {
			ret = EffectManager.disenchantBySlot(this, -3, EeffectRemovesEnchants.ENEMYSPELLS);
			applyConvert(spellcastingUnit.getPlayer(),true,spellcastingUnit);
		}
		// This is true for a one-slot cast, or when the disenchant reported a change.
		if (isOneWpnSlotCast || ret) return true;
		else return false;
	}
	
	public boolean actionSpellCastIsPassed(Unit spellcastingUnit, float probability,EffectDef effectDef) {
		double r= spellcastingUnit.nextRandomGet(probability);
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "probability: "+probability);				
		// The draw above is made before the ally check, so it is taken for allies too. Setting r
		// to 0 passes whenever probability is 0 or more.
		if (getPlayer().isAlly(spellcastingUnit.getPlayer())) r=0; // allies always pass
		if (r<=probability) return true;
		return false;
	}
	
	public float actionSpellcastDetermineProbability(Unit spellcastingUnit,EffectDef effectDef) {
		float probability;
		// The first matching resist spec wins, so the order of these checks matters.
		if (effectDef.hasSpec(ESpec.RESISTED_BY_DODGE_MELEE)) {
			probability=actionSpellCastProbabilityCalc(spellcastingUnit,effectDef,dodgeClose);
		}
		else if (effectDef.hasSpec(ESpec.RESISTED_BY_DODGE_RANGED)) {
			probability=actionSpellCastProbabilityCalc(spellcastingUnit,effectDef,dodgeRanged);
		}
		else if (effectDef.hasSpec(ESpec.RESISTED_BY_HP)) {
			float resistance=actionSpellcastGetSmallBigDiffResistance(hp, Float.valueOf(Defines.DEFINE_UNIT_BIG_HP_VALUE).floatValue(), Float.valueOf(Defines.DEFINE_UNIT_SMALL_HP_VALUE).floatValue());
			probability=actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, resistance);			
		}
		else if (effectDef.hasSpec(ESpec.RESISTED_BY_POWER)) {
			float resistance=actionSpellcastGetSmallBigDiffResistance(power, Float.valueOf(Defines.DEFINE_UNIT_BIG_POWER_VALUE).floatValue(), Float.valueOf(Defines.DEFINE_UNIT_SMALL_POWER_VALUE).floatValue());
			probability=actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, resistance);
		}
		else if (effectDef.hasSpec(ESpec.BYPASS_SPELL_RESISTANCE)) {
			probability=actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, 0);	
		}
		else {
			float resistance=convertResistance;
			float myPossibility=spellcastingUnit.convertPossibility;
		
			int powerBoost=1;
			if (effectDef.systemSpecialEffectID==100) {
				// the carried units resist as well, and each of them has to be converted
				resistance=getConvertResistanceWithCarrieds();
				// The boost counts the carrier plus every unit it carries at any depth. A carrier
				// holding two units raises the chance to the third power.
				if (isCarryingCurrently()) powerBoost=1+getCarriedUnitsHierarchical().size();
			}
			probability=actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, resistance,powerBoost);
		}
		return probability;
	}
	public float getConvertResistanceWithCarrieds() {
		float resistance;
		boolean isAnyIncon=false;
		if (hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE)) isAnyIncon=true; // the unit itself is inconvertible
		resistance=convertResistance;
		if (!isAnyIncon) {
			if (isCarryingCurrently()) { // carried hierarchy check
				for (Unit carried:getCarriedUnitsHierarchical()) {
					resistance+=carried.convertResistance;
					if (carried.hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE)) isAnyIncon=true;
				}
			}
		}
		// Summed resistances can also exceed 1, for example 0.3 + 0.4 + 0.5 = 1.2, and that
		// already gives probability 0 in the calc.
		if (isAnyIncon) resistance = 1;
		return resistance;
	}
	public float actionSpellCastProbabilityCalc(Unit spellcastingUnit,EffectDef effectDef,float resistance) {
		return actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, resistance,1);
	}
	public float actionSpellCastProbabilityCalc(Unit spellcastingUnit,EffectDef effectDef,float resistance,int powerExponent) {
		// The chance sum is raised to the power boost and then scaled by the remaining resistance.
		// For example, a sum of 0.5, a boost of 3 and a resistance of 0.2 give 0.125 * 0.8 = 0.1.
		float probability = (float)Math.pow(spellcastingUnit.getChancePercentSum(effectDef),powerExponent) * (1-resistance);
		// A resistance of 1 or more always yields 0, even though the product above was already
		// computed.
		if (resistance >= 1) return 0;
		return probability;
	}
	/* = effect chance percent + convert possibility */
	public float getChancePercentSum(EffectDef effectDef) {
		return convertPossibility + effectDef.chancePercent;
	}

	public void actionOccupy(Unit occupyingUnit) {
		Player newPlayer = occupyingUnit.getPlayer();
		if (getPlayer() != newPlayer) {
			Player oldPlayer=getPlayer();
			// The steal runs while the old owner is still set; the owner change comes after it.
			applySteal(occupyingUnit, false, null);
			actionOccupyInner(occupyingUnit, newPlayer, oldPlayer);
		}
		// The UI is refreshed even when the owner did not change.
		map.mapUiConnector.showUiUnit(this);
	}

	public void actionOccupyInner(Unit occupyingUnit,Player newPlayer, Player oldPlayer) {
		this.setPlayer(newPlayer);
		// Any build in progress is cancelled when the owner changes.
		currentlyBuildingCancel(false);
		EventHandler.eventUnitChangedOwner(map.game,
				oldPlayer,
				this,
				occupyingUnit);
	}

	public boolean canStepTerrain(int terrainTypeID) {
		return getTerrainMovementModifier(terrainTypeID) > -1;
	}

	public boolean hasTerrainAffinity() {
		  Unit thiz = UnitSamples.getSample(type);
		  
		  return thiz.terrainAffGet() != null && thiz.terrainAffGet().size() > 0;
	}

	public float getTerrainMovementModifier(int terrainTypeID) {
		ArrayList<TerrainAffinity> tas = UnitSamples.getSample(type).terrainAffGet();
		float fracReal = -1;
		if (tas != null) {
			for (TerrainAffinity ta:UnitSamples.getSample(type).terrainAffGet()) {
				if (Const.terrainTypes.get(ta.terrainTypeID).isMeOrMyGroupMember(terrainTypeID)) {
					// The best modifier among all matching affinities is kept; -1 means no
					// affinity matched, and canStepTerrain relies on that. For example, matches of
					// 0.5 and 1.0 give 1.0.
					if (fracReal < ta.movementModifier) fracReal = ta.movementModifier;
				}
			}
		}
		return fracReal;
	}
	public boolean hasTerrainAffinityWater(boolean terrainIsWater) {
		Unit thiz = UnitSamples.getSample(type);
		ArrayList<TerrainAffinity> tas = thiz.terrainAffGet();

		boolean hasWater = false;
		boolean hasNonWater = false;
		if (tas != null) {
			for (TerrainAffinity ta:thiz.terrainAffGet()) {
				if (Const.terrainTypes.get(ta.terrainTypeID).isWater) {
					// For a non-water tile, a single water affinity is enough to answer true. For
					// a water tile, the unit needs water affinities only.
					if (terrainIsWater == false) {
						return true;
					}
					hasWater = true;
				}
				else {
					hasNonWater = true;
				}
			}
		}
		if (terrainIsWater) return hasWater && !hasNonWater;
		else return hasWater;
	}

	public int canStepOnTile(WorldMap wmap, int checkRow, int checkCol,boolean checkForContainer,boolean isIgnoreStealthUnits) {
		return canStepOnTile(wmap, checkRow, checkCol,0,true,checkForContainer,isIgnoreStealthUnits);
	}
	public boolean canStepOnTileReally(WorldMap wmap, int checkRow, int checkCol,boolean checkForContainer,boolean isIgnoreStealthUnits) {
		int canMove=canStepOnTile(wmap, checkRow, checkCol,0,true,checkForContainer,isIgnoreStealthUnits);
		return canMove==2||canMove==3;
	}
	public Unit canSeeUnit(Unit u) {
		// Null, own units and units within sight range are returned unchanged.
		if (u == null || u.getPlayer() == getPlayer() || WorldMap.getUnitDistance(this, u) <= sight) return u;
		return null;
	}
	public Unit canSeeStealthUnit(Unit u) {
		boolean isEnemy;
		if (isSampleUnit()) {
			isEnemy = false;
		}
		else {
			isEnemy = u != null && u.getPlayer() != getPlayer();
			if (u != null && u.getPlayer() != null && getPlayer() != null) isEnemy = !u.getPlayer().isAlly(getPlayer());
		}
		int[] detectedStealthUnits = UnitSamples.getSample(type).detectedStealthUnitsGet();
		boolean canSeeStealths = canSeeStealthUnits();
		// A null detection list means every stealth type can be detected; otherwise the target's
		// type must be listed.
		if (u != null) canSeeStealths = canSeeStealths && (detectedStealthUnits == null || ZTSPacket.arrayFind(detectedStealthUnits, u.type) > -1);
		// Non-enemies, non-stealth units and units at distance 1 or less are always returned.
		if (u == null || !isEnemy || canSeeStealths || !u.isStealthUnit() || WorldMap.getUnitDistance(this, u) <= 1) return u;
		return null;
	}
	public int canStepOnTile(WorldMap wmap, int checkRow, int checkCol,int checkedTerrain,boolean chkForContainer,boolean checkElse,boolean isIgnoreStealthUnits) {
		if (!isSingleTiled() && chkForContainer) {
			TileLocation tls[] = getUnitTilesWithStartTile(checkRow, checkCol);
			int[] canSteps = new int[tls.length];
			for (int i=0;i<tls.length;i++) {
				canSteps[i] = canStepOnTile(wmap, checkRow, checkCol, checkedTerrain, tls[i], true, checkElse, isIgnoreStealthUnits);
			}
			// On a multi-tile footprint, any -1 tile vetoes the whole step. Otherwise the highest
			// code wins, so {2,3,2} gives 3.
			for (int i=0;i<canSteps.length;i++) {
				if (canSteps[i] == -1) return -1;
			}
			int highestRet = 0;
			for (int i=0;i<canSteps.length;i++) {
				if (canSteps[i] > highestRet) highestRet = canSteps[i];
			}
			return highestRet;
		}
		return canStepOnTile(wmap, checkRow, checkCol, checkedTerrain, null, true, checkElse, isIgnoreStealthUnits);
	}
	/**
	 * Returns -1 if the tile can't be stepped on, 2 if it is free to step on,
	 * 3 if the unit there can carry this one, 4 if this unit can go through the unit there.
	 */
	public int canStepOnTile(WorldMap wmap, int checkRow, int checkCol,int checkedTerrain,TileLocation tl,boolean chkForContainer,boolean checkElse,boolean isIgnoreStealthUnits) {
		if (tl != null) {
			checkRow = tl.row;
			checkCol = tl.column;
		}
		if (!wmap.isTileInMap(checkRow, checkCol)) return -1;
		Tile[][] tls = wmap.getTileTerrain();
		Tile baseTerrain = tls[checkRow][checkCol];
		if (baseTerrain == null) return -1;
		
		// Under fog, tiles the observer cannot see report 2 before any unit is looked at, so
		// hidden units do not show up through path results.
		if (isIgnoreStealthUnits && !wmap.isRevealedMap()
				&& !wmap.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(checkRow,checkCol)
				) return 2; // unseen tiles are assumed to be free
 
		Unit containerUnit = null;
		if (chkForContainer) {
			containerUnit = wmap.getTileUnits()[checkRow][checkCol];
			// The unit's own current tile never blocks it.
			if (containerUnit == this) containerUnit = null;
			
			if (!isSampleUnit() && containerUnit!=null && containerUnit.isStealthUnit()
					&& !containerUnit.getPlayer().isAlly(this.getPlayer())) {
				// An enemy stealth unit is treated as absent if this player cannot see it or it is
				// steppable.
				if (!getPlayer().isStealthUnitVisibleToMe(containerUnit) || containerUnit.isSteppable()) containerUnit = null;
			}
			if (containerUnit != null) {
				if (containerUnit.hasSpecUnitAction(ESpecUnitAction.IS_STEPPABLE)) {
					containerUnit = null;
				}
			}
			if (isIgnoreStealthUnits) {
				if (containerUnit != null && containerUnit.isStealthUnit()) {
					if (!wmap.turnHandler.getCurrentPlayer().isStealthUnitVisibleToMe(containerUnit)) {
						containerUnit = null;
					}
				}
			}
		}
		
		// This is the default "free" code. The javadoc above lists the other codes.
		int checkAble = 2;
		boolean isNotSample = !isSampleUnit();
		boolean isContainerRemovesTerrainDrawbacks = false;
		if (containerUnit != null) {
			if (isNotSample) {
				isContainerRemovesTerrainDrawbacks = containerUnit.isCarrierRemovesTerrainDrawbacks;
				// A foreign unit blocks by these rules unless it is an allied bridge-like carrier.
				// Allied bridge-like carriers go to the branch below instead.
				if (containerUnit.player != this.player
						&& (!containerUnit.getPlayer().isAlly(getPlayer()) || !containerUnit.isBridgeLike())) {
					if (checkedTerrain == 0 && !hasSpecUnitAction(ESpecUnitAction.CAN_GO_TRU_ENEMY_OBJECTS)) {
						if (this.player.isAlly(containerUnit.player)) {
							if (containerUnit.isWalkableThrough() || containerUnit.canThisGoTruMe(this)) {
								checkAble = 4;	
							}
							else {
								checkAble = -1;	
							}
						}
						else if (containerUnit.isWalkableThrough() && containerUnit.canCarry() && containerUnit.isOccupiable()
								&& !containerUnit.isCarryingCurrently() && canOccupyBuilding
								&& containerUnit.canCarryMeAfterMovingIn(this, checkElse) != null) {
							checkAble = 3;
						}
						else {
							if (containerUnit.canThisGoTruMe(this)) checkAble = 4;
							else checkAble = -1;						
						}
					}
					else if (containerUnit.isWalkableThrough() && containerUnit.canCarry() && containerUnit.isOccupiable()
							&& !containerUnit.isCarryingCurrently() && canOccupyBuilding
							&& containerUnit.canCarryMeAfterMovingIn(this, checkElse) != null) {
						checkAble = 3;
					}
					else {
						checkAble = 4;
					}
				}
				else if (checkedTerrain == 0 || checkedTerrain == 1) {
					if (containerUnit.canCarryMeAfterMovingIn(this, checkElse) != null) {
						checkAble = 3;
					}
					else if (containerUnit.isWalkableThrough() || containerUnit.canThisGoTruMe(this)) {
						checkAble = 4;	
					}
					else checkAble = -1;
				}
				else {
					if (!containerUnit.isWalkableThrough()) checkAble = -1;
				}
			}
			else checkAble = -1;
		}
		
		boolean allowAllMovements = false;
		// This branch is taken only for affinity units on a water tile with checkedTerrain 3, and
		// it skips the terrain safety check.
		if (baseTerrain.hasTerrainTypeID() && hasTerrainAffinity() && baseTerrain.isTerrainWater() && checkedTerrain == 3) {
			allowAllMovements = true;
		}
		
		int ret = -1;
		// The && clauses bind tighter than the trailing ||, so a carrier that removes terrain
		// drawbacks makes the tile pass even when every walk flag fails. The result is then
		// checkAble, which may already be -1 from the unit checks.
		if (this.hasTerrainAffinity()) {
			ret = canStepOnTileTerrainCheck(checkAble, baseTerrain, containerUnit, allowAllMovements);
		}
		else if ((!baseTerrain.isWater() || baseTerrain.isLand() || canSwim() || canFly() || canWalkWater || checkedTerrain == 3)
			&& (!baseTerrain.isHill() || canWalkHill || canFly())
			&& (!baseTerrain.isWood() || canWalkForest() || canFly())
			&& (!baseTerrain.isClearGround() || baseTerrain.isWater() || canWalk() || canFly() || canWalkGround)
			&& (!baseTerrain.isSpace() || canFlySpace() || canWalkSpace)
			&& (!baseTerrain.isSpaceAsteroid() || canFlyAsteroid)
			|| isContainerRemovesTerrainDrawbacks) {
				ret = checkAble;
		}
		return ret;
	}
	
	public boolean isBridgeLike() {
		// This looks at canCarry() on the instance, while the unit-type variant below only needs a
		// nonzero capacity.
		return !isCarrierHidesCarriedUnits && canCarry();
	}
	public boolean isBridgeLikeUnitType() {
		return !isCarrierHidesCarriedUnits && carryCapacity!=0;
	}
	
	public boolean canStepOnTileTerrainCheck(TileLocation tl) {
		return canStepOnTileTerrainCheckOnSample(map, tl);	
	}
	public boolean canStepOnTileTerrainCheckOnSample(WorldMap wmap,TileLocation tl) {
		int checkRow = tl.row;
		int checkCol = tl.column;
		if (!wmap.isTileInMap(checkRow, checkCol)) return false;
		Tile[][] tile = wmap.getTileTerrain();
		Tile baseTerrain = tile[checkRow][checkCol];
		int ret = canStepOnTileTerrainCheck(2, baseTerrain, null, false);
		// Only codes 2 and higher count as passable, so -1 fails.
		return ret > 1;
	}
	public static boolean canStepOnTileTerrainCheckWaterFree(Unit forUnit,WorldMap wmap, TileLocation tl) {
		int checkRow = tl.row;
		int checkCol = tl.column;
		if (!wmap.isTileInMap(checkRow, checkCol)) return false;
		Tile[][] tile = wmap.getTileTerrain();
		Tile baseTerrain = tile[checkRow][checkCol];
		return forUnit.canStepTileSafe(baseTerrain);
	}
	public int canStepOnTileTerrainCheck(int checkedTerrain,Tile baseTerrain,Unit containerUnit,boolean allowAllmovements) {
		Integer isAbleTerrain = checkedTerrain;
		if (!allowAllmovements) {
			if (!canStepTileSafe(baseTerrain)) isAbleTerrain= -1;
		}
		// a carrier that emulates a good terrain lets this unit stand on it anyway
		if (isAbleTerrain != null) {
			if (containerUnit != null) {
				if (containerUnit.isCarrierEmulatesGoodTerrainForMe(this)) {
					// A carrier that emulates usable terrain restores the original code even when
					// the tile itself failed, provided it can hold this unit.
					if (canStepOnTileCarrierCanHoldMe(containerUnit)) return checkedTerrain;
				}
			}
		}
		
		return isAbleTerrain;	
	}
	public boolean canStepTileSafe(Tile baseTerrain) {
		return baseTerrain.hasTerrainTypeID() && hasTerrainAffinity() && canStepTerrain(baseTerrain.terrainTypeID);
	}
	public boolean canStepOnTileCarrierCanHoldMe(Unit containerUnit) {
		// Two live units at the same location count as already held, so no capacity check is made.
		if (!isSampleUnit() && !containerUnit.isSampleUnit() && containerUnit.getSafeLocation() == getSafeLocation()) return true;
		return containerUnit.canCarryMeNoCapacityChecked(this);
	}
	private boolean isCarrierEmulatesGoodTerrainForMe(Unit topper) {
		if (isCarrierRemovesTerrainDrawbacks) return true;
		if (emulatesTerrains != null && topper.hasTerrainAffinity()) {
			for (Integer trID:getEmulatesTerrainsUngrouped()) {
				if (topper.canStepTerrain(trID)) return true;
			}
		}
		return false;
	}

	public boolean canMoveToTile(WorldMap map,Unit  unit,int[][]  highlight,boolean isCheckingForPath) {
		// Multi-tile units are checked at their safe row and column. Single-tiled units pass if
		// any of their tiles is reachable.
		if (!unit.isSingleTiled()) {
			return canMoveToTile(map, unit.getSafeRow(), unit.getSafeCol(), highlight, isCheckingForPath);
		}
		else {
			if (highlight == null) highlight = map.highlightForUnit(this, 0, isCheckingForPath,false);
			for (TileLocation tl:unit.getUnitTiles()) {
				int movable = highlight[tl.row][tl.column];
				// Only codes 2 and 3 are destinations; pass-through (4) is not.
				if (movable == 3 || movable == 2) {
					return true;
				}
			}
			return false;
		}
	}	
	public boolean canMoveToTile(WorldMap map,int row,int col,int[][]  highlight,boolean isCheckingForPath) {
		if (!map.isTileInMap(row, col)) return false;
		if (highlight==null) highlight = map.highlightForUnit(this, 0, isCheckingForPath,false);
		int movable = highlight[row][col];
		if (movable==3 || movable==2) return true;
		return false;
	}
	public boolean canMoveSomeWhere(WorldMap map,int[][]  highlight,boolean isCheckingForPath) {
		if (highlight==null) highlight = map.highlightForUnit(this, 0, isCheckingForPath,false);
		for (int row=0;row<highlight.length;row++) {
			for (int col=0;col<highlight[row].length;col++) {
				int movable = highlight[row][col];
				// The unit's own tile does not count as somewhere to move.
				if (row != getSafeRow() || col != getSafeCol()) {
					if (movable==3 || movable==2) return true;
				}
			}
		}
		return false;
	}
	public boolean canMoveAdjacentOrToTile(Unit toUnit,boolean canMoveAdjacent,boolean canMove,boolean isCheckingForPath) {
		return canMoveAdjacentOrToTile(toUnit.getSafeRowLATER(), toUnit.getSafeColLATER(), canMoveAdjacent, canMove, isCheckingForPath);
	}
	public boolean canMoveAdjacentOrToTile(int row,int col,boolean canMoveAdjacent,boolean canMove,boolean isCheckingForPath) {
		boolean path = false;
		int[][] walkMap = map.highlightForUnit(this, 0, isCheckingForPath,false);
		if (canMove) {
			path = canMoveToTile(map, row, col, walkMap, isCheckingForPath);
		}
		if (!path && canMoveAdjacent) {
			// Only the four orthogonal neighbours are tried. Off-map neighbours return false from
			// canMoveToTile.
			path = canMoveToTile(map, row+1, col, walkMap, isCheckingForPath) || canMoveToTile(map, row-1, col, walkMap, isCheckingForPath)
				|| canMoveToTile(map, row, col-1, walkMap, isCheckingForPath) || canMoveToTile(map, row, col+1, walkMap, isCheckingForPath);
		}
		return path;
	}
	public boolean canShootFromToRangeCheck(Unit enemyToShoot,int shootFromRow,int shootFromCol,int shootToRow,int shootToCol,int targetRange) {
		if (enemyToShoot != null) {
			TileLocation fromTl = getTileClosestUnitTileHandleMegaBuilding(shootToRow, shootToCol);
			shootFromRow = fromTl.row;
			shootFromCol = fromTl.column;
		}
		// The maximum range is measured from the closest footprint tile, plus the target's extent.
		// For example, with range 3, target range 1 and distance 2, 3 <= 3 passes.
		boolean rangeCheck = WorldMap.getTileDistance(shootFromRow, shootFromCol, shootToRow, shootToCol) + targetRange <= rangeAttack;
		if (rangeCheck && rangeAttackMin > 0) {
			if (enemyToShoot != null) {
				TileLocation fromTl = getTileFarestUnitTileHandleMegaBuilding(shootToRow, shootToCol);
				shootFromRow = fromTl.row;
				shootFromCol = fromTl.column;
			}
			// The minimum range is measured from the farthest footprint tile, so only one
			// footprint tile has to be far enough.
			rangeCheck = WorldMap.getTileDistance(shootFromRow, shootFromCol, shootToRow, shootToCol) + targetRange >= rangeAttackMin;
		}
		if (rangeCheck) return true;
		return false;
	}
}
