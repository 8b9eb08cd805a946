package com.tellevan.strategylibrary;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.KtTools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Unit extends Buildable implements Serializable {
  transient
  Unit aiAssignedCarrierForThisUnit;
  private int row;
  private int column;
  public int unitSizeRow = 1;
  public int unitSizeCol = 1;
  public int maxActionCount = 1;
  //if this unit can mend adjacent units. Value is how much.
  public int mendRate = 0;
  public int healRate = 0;
  public boolean canWalkForest = false;
  public boolean canOccupyBuilding = false;
  public boolean isFactory = false;
  public transient WorldMap map;
  private transient Player player;
  String playerGlobalID;
  String playerGlobalIDCreator;
  public int playerIndex;
  public float hpMax;
  public boolean canBuild = false;
  public boolean isCarrierHidesCarriedUnits = true;
  public transient Unit carriedBy = null;
  public boolean isUnderConstruction = false;
  public float hp = 0;
  private ArrayList<Unit> carriedUnits = null;
  public float power;
  public ESpecUnitAction[] specUnitActions = null;
  public int remainingMovement = 0;
  public static class ParamToBuildClassInfoGrabber {
    String uiUnitImgTexture;
    boolean uiUnitIsOnlyWaterUnit;
    int costTurn;
  }
  public class CallCarrier {
    public static final int CALL_LAND_CARRIER = 2;
    public static final int CALL_WATER_CARRIER = 1;
    Unit assignedCarrier;
    private WorldMap.TileLocation tileRendezvous;
    int callType;
    WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;
    public Unit getAssignedCarrier() {
      return assignedCarrier;
    }
    public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed, WorldMap.TileLocation location) {
      this.callType = callType;
      this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
      setTileRendezvous(location);
    }
    public WorldMap.TileLocation getTileRendezvous() {
      return tileRendezvous;
    }
    public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
      this.tileRendezvous = tileRendezvous;
    }
  }
  /**
   * Picks a random counter to this unit's type from its ground or water list, keeping only types
   * the building can produce and the map allows. With none left it returns the building's default
   * production when forProduction is set, otherwise -1.
   */
  public int getBestAgainstMeForProduction(Defines.EController controller, boolean water, Unit sampleBuilding, boolean forProduction) {
    Unit sample = UnitSamples.getSample(type);
    ArrayList<Integer> bestAgainstMe = new ArrayList<>();
    if (water) {
      if (sample.bestAgainstMeWaterGet() != null && sample.bestAgainstMeWaterGet().size() > 0) {
        bestAgainstMe.addAll(sample.bestAgainstMeWaterGet());
      }
    } else {
      if (sample.bestAgainstMeGroundGet() != null && sample.bestAgainstMeGroundGet().size() > 0) {
        bestAgainstMe.addAll(sample.bestAgainstMeGroundGet());
      }
    }
    boolean apply = AiDifficultyManager.hasAbility(controller, AiDifficulty.EAblility.USE_UPGRADE_UNITS);
    ArrayList<Integer> prodSimpFull = sampleBuilding.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
    // remove units we are unable to build directly.
    bestAgainstMe = KtTools.INSTANCE.filterArrayListByArrayList(bestAgainstMe, prodSimpFull);
    // The flag passed is the inverse of the difficulty ability, so it is true when this controller
    // may not use upgrade units.
    AiProduction.removeTojasAndUpgradeUnits(bestAgainstMe, !apply);
    //remove the units that are not allowed to spawn on this map.
    AiProduction.removeMapRestrictedUnits(bestAgainstMe, sampleBuilding);
    if (bestAgainstMe.size() > 0) {
      return getRandomFromList(bestAgainstMe);
    }
    if (forProduction) {
      return AiProduction.getDefaultProduction(sampleBuilding);
    }
    return -1;
  }
  public static String logUnitList(ArrayList<Integer> bestAgainstMe) {
    String str = "";
    for (Integer i : bestAgainstMe) {
      Unit sample = UnitSamples.getSample(i);
      str += sample.name();
    }
    return str;
  }
  public boolean canCarriedUnitsMendFromMe() {
    return isTC() || !isCarrierHidesCarriedUnits;
  }
  public boolean canMendCurrently() {
    // A carried unit may mend only while its carrier is a town center or shows its carried units.
    if (isCarriedCurrently()
            && !carriedBy.canCarriedUnitsMendFromMe()) {
      return false;
    } else {
      return true;
    }
  }
  public boolean canBuildCurrently() {
    if (!canBuild()) {
      return false;
    }
    return canMendCurrently();
  }
  //value relative to the highest unit value, weighted down by the unit's role
  public float getUnitValue() {
    // Example: hpMax 100, power 20 and hp 50 with a max unit value of 250 give (100 + 20 + 5) /
    // 250 = 0.5. A mobile attacker that cannot occupy buildings then scores 0.25, and a static
    // attacker scores about 0.167.
    float out = (hpMax + power + hp * 0.1F) / Game.units.getMaxUnitValue();
    if (canAttack()) {
      if (!canMove()) {
        return out / (float) 3;
      }
      if (canOccupyBuilding) {
        return out;
      }
      return out / (float) 2;
    }
    if (canOccupyBuilding) {
      return out / 8;
    }
    return out / 10;
  }
  //falls back to the unit file data when the actions are not loaded on this unit.
  public boolean hasSpecUnitAction(ESpecUnitAction specAction0, ESpecUnitAction... others) {
    // Without loaded actions, the unit-type file data for this type is consulted instead.
    if (specUnitActions == null) {
      return hasSpecUnitActionOnDemandOnly(type, specAction0, others);
    }
    for (ESpecUnitAction specUnitActionThis : specUnitActions) {
      if (specUnitActionThis == specAction0) {
        return true;
      }
      if (others != null && others.length > 0) {
        for (ESpecUnitAction specUnitActionAdditional : others) {
          if (specUnitActionThis == specUnitActionAdditional) {
            return true;
          }
        }
      }
    }
    return false;
  }
  public static boolean hasSpecUnitAction(int sampleType, ESpecUnitAction specAction, ESpecUnitAction... others) {
    return hasSpecUnitActionOnDemandOnly(sampleType, specAction, others);
  }
  public static boolean hasSpecUnitActionOnDemandOnly(int sampleType, ESpecUnitAction specAction, ESpecUnitAction[] others) {
    Iterator<ESpecUnitAction> iterator = FileHandling.getFileDataSpecActions(sampleType).iterator();
    while (iterator.hasNext()) {
      ESpecUnitAction specUnitActionThis = iterator.next();
      if (specUnitActionThis == specAction) {
        return true;
      }
      if (others != null && others.length > 0) {
        for (ESpecUnitAction specUnitActionNext : others) {
          if (specUnitActionThis == specUnitActionNext) {
            return true;
          }
        }
      }
    }
    return false;
  }
  //null for false
  public Unit hasSpyNearby(Player enemy) {
    // Also finds spies carried inside units on the adjacent tiles.
    for (WorldMap.TileLocation currentTile : this.map.getValidAdjacentTiles(this)) {
      Unit currentTileUnit = this.map.getTileUnits()[currentTile.row][currentTile.column];
      if (currentTileUnit != null) {
        Unit testUnit = currentTileUnit.findUnitMultilevel(enemy, ESpecUnitAction.CAN_SPY_ENEMY_CARRIER, false);
        if (testUnit != null) {
          return testUnit;
        }
      }
    }
    return null;
  }
  //null for false
  public Unit hasSpyTechStealerNearby(Player enemy) {
    for (WorldMap.TileLocation currentTile : this.map.getValidAdjacentTiles(this)) {
      Unit currentTileUnit = this.map.getTileUnits()[currentTile.row][currentTile.column];
      if (currentTileUnit != null) {
        // Unlike hasSpyNearby, a tech stealer counts only if it still has an action left.
        Unit testUnit = currentTileUnit.findUnitMultilevel(enemy, ESpecUnitAction.CAN_STEAL_TECH_FROM_TC, true);
        if (testUnit != null) {
          return testUnit;
        }
      }
    }
    return null;
  }
  public Unit findUnitMultilevel(Player enemy, ESpecUnitAction key, boolean needsToHaveRemainingActionPoint) {
    // The owner is compared by reference to the given player. This unit is checked before its
    // carried units, which are searched depth first.
    if (this.getPlayer() == enemy && this.hasSpecUnitAction(key) && (!needsToHaveRemainingActionPoint || this.hasRemainingAction())) {
      return this;
    }
    if (this.isCarryingCurrently()) {
      for (Unit carriedUnit : this.carriedUnits) {
        Unit testReturn = carriedUnit.findUnitMultilevel(enemy, key, needsToHaveRemainingActionPoint);
        if (testReturn != null) {
          return testReturn;
        }
      }
    }
    return null;
  }
  public int getSafeRowLATER() {
    return getSafeRow();
  }
  public int getSafeColLATER() {
    return getSafeCol();
  }
  public int getSafeRow() {
    // A carried unit reports its carrier's position, recursively up to the topmost carrier, so its
    // stored row is ignored while carried. A carriedBy chain that loops back overflows the stack,
    // and the overflow is rethrown with the stored position and type for the log.
    try {
      int rowMy = row;
      if (isCarriedCurrently()) {
        return carriedBy.getSafeRow();
      }
      return rowMy;
    } catch (StackOverflowError ignored) {
      throw new RuntimeException("StackOverflowError on getsaferow: row" + row + " col:" + column + " type:" + type + "/" + unitTypeName);
    }
  }
  public int getSafeCol() {
    try {
      int colMy = column;
      if (isCarriedCurrently()) {
        return carriedBy.getSafeCol();
      }
      return colMy;
    } catch (StackOverflowError ignored) {
      throw new RuntimeException("StackOverflowError on getsafecol: row" + row + " col:" + column + " type:" + type + "/" + unitTypeName);
    }
  }
  public WorldMap.TileLocation getSafeLocation() {
    return map.getTileLocation(getSafeRow(), getSafeCol());
  }
  public String logLocation() {
    return "r:" + getSafeRow() + " c:" + getSafeCol();
  }
  public String logMe() {
    return "name:" + name() + " " + logLocation();
  }
  public static String logMeSafe(Unit unit) {
    if (unit != null) {
      return unit.logMe();
    } else {
      return "(no unit to log)";
    }
  }
  public static String logMeSafe(int unitType) {
    return logMeSafe(UnitSamples.getSample(unitType));
  }
  public boolean isInArea(int rowStart, int colStart, int rowEnd, int colEnd) {
    // Bounds are inclusive and use the carrier's position when carried.
    return this.getSafeRow() >= rowStart && this.getSafeRow() <= rowEnd && this.getSafeCol() >= colStart && this.getSafeCol() <= colEnd;
  }
  //setting the position also updates the z index in the UI.
  public void setRowColumn(int row, int col) {
    this.row = row;
    this.column = col;
    setUnitZIndex();
  }
  public void setUnitZIndex() {
    // Does nothing for units without a map or UI connector.
    if (this.map != null && map.mapUiConnector != null) {
      map.mapUiConnector.setUnitZIndex(this, row);
    }
  }
  public EUnitArmyType getUnitArmyClass() {
    // Order decides overlaps: a unit that can both mend and heal is a MENDER, and a moving carrier
    // is a CARRIER even with high power.
    if (canMend()) {
      return EUnitArmyType.MENDER;
    }
    if (canHeal()) {
      return EUnitArmyType.HEALER;
    }
    if (canCarry() && getMovementRange() > 0) {
      return EUnitArmyType.CARRIER;
    }
    // Example: movement range 2 with power 25 is SIEGE, while range 3 or power 20 falls through to
    // ARMY.
    if (getMovementRange() < 3 && power > 20) {
      return EUnitArmyType.SIEGE;
    } else {
      return EUnitArmyType.ARMY;
    }
  }
  public EIsUnitVisibile isVisibleToObserver() {
    EIsUnitVisibile isVisible = EIsUnitVisibile.YES;
    if (!map.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(this)) {
      isVisible = EIsUnitVisibile.NO;
      // Only town centers stay shown once known, even when they are out of sight.
      if (isTC()) {
        if (map.turnHandler.currentObservingPlayer.isTileKnownToPlayer(this)) {
          isVisible = EIsUnitVisibile.YES_FOR_STATIC_UNIT;
        }
      }
    }
    return isVisible;
  }
  public enum EUnitArmyType {
    SIEGE, ARMY, CARRIER, MENDER, HEALER;
  }
  public enum EIsUnitVisibile {YES, NO, YES_FOR_STATIC_UNIT}
  public void initFinalize() {
    // Technologies get no hp or movement, but action points and the random fill are always set. A
    // town-center name is generated only when none exists.
    if (!isTechnology) {
      applyHp(hpMax);
    }
    if (!isTechnology) {
      setRemainingMovement(getMovementRange());
    }
    setRemainingActionCount(maxActionCount);
    nextRandomFill();
    if (isTC() && name == null) {
      name = Defines.genTcName();
    }
  }
  public Player getPlayer() {
    return this.player;
  }
  public void setPlayer(Player player, boolean addToPlayerUnit) {
    Player playerOld = null;
    // With addToPlayerUnit set, the unit moves between unit lists only when the owner actually
    // changes. Reassigning the same player does not add it twice.
    if (addToPlayerUnit) {
      playerOld = this.player;
      if (playerOld != null && playerOld != player) {
        playerOld.removeUnitFromUnitList(this);
      }
    }
    this.player = player;
    if (addToPlayerUnit) {
      if (playerOld == null || playerOld != player) {
        player.addUnitToUnitList(this);
      }
    }
    removeUnitLevelCaches();
    // The player must not be null here, even when the unit lists are left untouched.
    playerGlobalID = this.player.globalID;
    // The creator ID is set only while it is empty, so it keeps the first owner across later
    // ownership changes.
    if (ZTSPacket.isStrEmpty(playerGlobalIDCreator)) {
      playerGlobalIDCreator = playerGlobalID;
    }
    playerIndex = player.playerIndex;
  }
  public void setPlayer(Player player) {
    setPlayer(player, true);
  }
  public boolean canWalkForest() {
    return canWalkForest || EffectManager.hasSpecSystemEffect(this, 108);
  }
  public void setRemainingMovement(int remainingMovementNew, boolean updateUi) {
    //units under construction cannot move.
    if (isUnderConstruction) {
      remainingMovementNew = 0;
    }
    remainingMovement = remainingMovementNew;
    if (updateUi) {
      map.mapUiConnector.updateUiUnitRemainingToDo(this);
    }
    EventHandler.eventUnitRemainMovementChanged(map.game, this);
  }
  public void remainingActionConsume(boolean shouldConsumeEverything) {
    if (!shouldConsumeEverything) {
      setRemainingActionCount(getRemainingActionCount() - 1);
      if (getRemainingActionCount() < 0) {
        setRemainingActionCount(0);
      }
    } else {
      setRemainingActionCount(0);
    }
    map.mapUiConnector.updateUiUnitRemainingToDo(this);
    EventHandler.eventUnitRemainActionChanged(map.game, this);
  }
  public void remainingActionConsume(Const.EffectDef effectDef) {
    // Example: 3 actions with an action-point cost of 2 leaves 1, and a cost of 5 clamps to 0.
    // Effects without that cost take a single point.
    if (effectDef.hasSpecCost() && effectDef.specCost == Const.ECost.ACTION_POINT) {
      setRemainingActionCount(getRemainingActionCount() - effectDef.specCostNr);
      if (getRemainingActionCount() < 0) {
        setRemainingActionCount(0);
      }
      map.mapUiConnector.updateUiUnitRemainingToDo(this);
      EventHandler.eventUnitRemainActionChanged(map.game, this);
      return;
    }
    remainingActionConsume(false);
  }
  public void remainingActionUnConsume() {
    //refills the action points.
    setRemainingActionCount(maxActionCount);
    map.mapUiConnector.updateUiUnitRemainingToDo(this);
    EventHandler.eventUnitRemainActionChanged(map.game, this);
  }
  /**
   * Unlike the consume methods, this does not clamp, so the count may leave the range
   * 0..maxActionCount.
   */
  public void remainingActionModify(int delta, boolean updateUi) {
    setRemainingActionCount(getRemainingActionCount() + delta);
    if (updateUi) {
      map.mapUiConnector.updateUiUnitRemainingToDo(this);
    }
    EventHandler.eventUnitRemainActionChanged(map.game, this);
  }
  public void registerCallCarrier(int callType, int row, int col, int rendezvousRow, int rendezvousCol) {
    // The first registered call stays until it is unregistered, and later calls are ignored.
    if (getAiCallCarrier() != null) {
      return;
    }
    CallCarrier callCarrier = new CallCarrier(callType, map.getTileLocation(row, col), map.getTileLocation(rendezvousRow, rendezvousCol));
    setAiCallCarrier(callCarrier);
  }
  public void unRegisterCallCarrier() {
    if (getAiCallCarrier() == null) {
      return;
    }
    // Clears the carrier's back-link first, so the carrier can be assigned to another unit.
    deassignCalledCarrier();
    setAiCallCarrier(null);
  }
  //carrier calls back...
  public boolean assignCalledCarrier(Unit carrier) {
    if (getAiCallCarrier() == null) {
      return false;
    }
    // A carrier serves only one calling unit at a time. Assigning it again to the same unit still
    // succeeds.
    if (carrier.aiAssignedCarrierForThisUnit != null && carrier.aiAssignedCarrierForThisUnit != this) {
      return false;
    }
    getAiCallCarrier().assignedCarrier = carrier;
    carrier.aiAssignedCarrierForThisUnit = this;
    return true;
  }
  public void deassignCalledCarrier() {
    if (getAiCallCarrier() == null || getAiCallCarrier().assignedCarrier == null) {
      return;
    }
    getAiCallCarrier().assignedCarrier.aiAssignedCarrierForThisUnit = null;
    getAiCallCarrier().assignedCarrier = null;
  }
  public boolean canMend() {
    return !isUnderConstruction && mendRate != 0;
  }
  public boolean canHeal() {
    return !isUnderConstruction && (healRate != 0);
  }
  public boolean canHealCarriedUnits() {
    return !isUnderConstruction && canHeal();
  }
  public boolean canMendCarriedUnits() {
    // Only units with a mend range of 0 can mend the units they carry.
    return !isUnderConstruction && canMend() && getSafeMendRange() == 0;
  }
  public static ParamToBuildClassInfoGrabber getBuildInfoUnitNoUi(int type) {
    Unit unit = UnitSamples.getSample(type);
    ParamToBuildClassInfoGrabber out = new ParamToBuildClassInfoGrabber();
    out.uiUnitIsOnlyWaterUnit = unit.canSwimOnly();
    out.uiUnitImgTexture = null;
    out.costTurn = unit.costTurn;
    return out;
  }
  //lazily created list.
  public ArrayList<Unit> getCarriedUnits() {
    if (carriedUnits == null) {
      carriedUnits = new ArrayList<>();
    }
    return carriedUnits;
  }
  //replaces the carried units and updates their carriedBy links.
  public void setCarriedUnits(ArrayList<Unit> carriedUnitsNew) {
    // Old units are unlinked before the new ones are linked, so a unit in both lists ends up
    // linked to this carrier. The given list is stored as is, not copied, and null is accepted.
    if (carriedUnits != null) {
      for (Unit carriedUnit : carriedUnits) {
        carriedUnit.carriedBy = null;
      }
    }
    carriedUnits = carriedUnitsNew;
    if (carriedUnits != null) {
      for (Unit carriedUnit : carriedUnits) {
        carriedUnit.carriedBy = this;
      }
    }
  }
  public ArrayList<Unit> getCarriedUnitsForReading() {
    // Shallow copy, so the caller can iterate while the carried list itself changes.
    return (ArrayList<Unit>) getCarriedUnits().clone();
  }
  public ArrayList<Unit> getCarriedUnitsClone() {
    return (ArrayList<Unit>) getCarriedUnits().clone();
  }
  public ArrayList<Unit> getCarriedUnitsHierarchical() {
    // Only units that can carry and are carrying now return anything. The direct carried units
    // come first, followed by the units nested in each of them.
    if (!(!canCarry() || !isCarryingCurrently())) {
      ArrayList<Unit> out = new ArrayList<Unit>(getCarriedUnits());
      for (Unit unit : getCarriedUnits()) {
        if (unit.canCarry()) {
          if (unit.isCarryingCurrently()) {
            ArrayList<Unit> hierachical = unit.getCarriedUnitsHierarchical();
            if (hierachical.size() > 0) {
              out.addAll(hierachical);
            }
          }
        }
      }
      return out;
    } else {
      return new ArrayList<Unit>();
    }
  }
  public Unit getBiggestCarrier() {
    if (!isCarriedCurrently()) {
      return null;
    }
    Unit biggestCarrier = this;
    int carrierBiggestArea = 0;
    Unit carrier = this;
    // Walks up the whole chain. Only a strictly larger area replaces the pick, so on a tie the
    // carrier nearest this unit wins. Because the area starts at 0, the direct carrier is always a
    // candidate.
    do {
      carrier = carrier.carriedBy;
      int thisArea = carrier.unitSizeCol * carrier.unitSizeRow;
      if (carrierBiggestArea < thisArea) {
        carrierBiggestArea = thisArea;
        biggestCarrier = carrier;
      }
    } while (carrier.isCarriedCurrently());
    return biggestCarrier;
  }
  public Unit getTopmostCarrier(boolean ignoreSacrificial) {
    if (!isCarriedCurrently()) {
      return null;
    }
    Unit carrier = this;
    Unit carrierTop = carrier;
    do {
      carrier = carrier.carriedBy;
      if (!carrier.isBridgeLike()) {
        carrierTop = carrier;
      }
    } while (carrier.isCarriedCurrently());
    // If every carrier above is bridge-like, carrierTop is still this unit, so that is what gets
    // returned.
    if (ignoreSacrificial) {
      return carrierTop;
    } else {
      return carrier;
    }
  }
  //all carriers from the direct one up to the topmost, without this unit.
  public ArrayList<Unit> getCarriers() {
    ArrayList<Unit> out = new ArrayList<Unit>();
    if (!isCarriedCurrently()) {
      return out;
    }
    Unit carrier = this;
    // Ordered from the direct carrier up to the topmost one.
    do {
      out.add(carrier.carriedBy);
      carrier = carrier.carriedBy;
    } while (carrier.isCarriedCurrently());
    return out;
  }
  //Returns carried units that can heal, except the given one.
  public ArrayList<Unit> getCarriedHealerUnits(Unit exclude) {
    ArrayList<Unit> carriedUnits = getCarriedUnitsClone();
    ArrayList<Unit> healable = new ArrayList<Unit>();
    // Only directly carried units are checked, not units nested deeper.
    for (Unit carriedUnit : carriedUnits) {
      if (carriedUnit.canHeal()) {
        if (exclude == null || carriedUnit != exclude) {
          healable.add(carriedUnit);
        }
        ;
      }
    }
    return healable;
  }
  public ArrayList<Unit> getCarriedMenderUnits(Unit exclude) {
    ArrayList<Unit> carriedUnits = getCarriedUnitsClone();
    ArrayList<Unit> healable = new ArrayList<Unit>();
    for (Unit carriedUnit : carriedUnits) {
      if (carriedUnit.canMend()) {
        if (exclude == null || carriedUnit != exclude) {
          healable.add(carriedUnit);
        }
        ;
      }
    }
    return healable;
  }
  public boolean isFactoryByTheShore() {
    return isFactoryByTheShore(map);
  }
  public boolean isFactoryByTheShore(WorldMap map) {
    if (!isFactory()) {
      return false;
    }
    ArrayList<WorldMap.TileLocation> adjacentTiles = map.getValidAdjacentTiles(this);
    for (int i = 0; i < adjacentTiles.size(); i++) {
      WorldMap.TileLocation adjTile = adjacentTiles.get(i);
      // Adjacent tiles are bounds-checked again before the terrain lookup.
      if (map.isTileInMap(adjTile.row, adjTile.column)) {
        if (map.getTileTerrain()[adjTile.row][adjTile.column].isWater()) {
          return true;
        }
      }
    }
    return false;
  }
  //creates a unit sample when none is given.
  public boolean isFactoryCanBuildUnitTypeSurroundingTerrainCheck(int sampleType, Unit sample) {
    if (sample == null) {
      sample = UnitSamples.getSample(sampleType);
    }
    // When both have terrain affinity, technologies always pass. Other units need to fit either
    // the factory's own tile or, when the factory emulates good terrain for them, one adjacent
    // tile.
    if (sample.hasTerrainAffinity() && hasTerrainAffinity()) {
      if (sample.isTechnology) {
        return true;
      }
      //check if can step on this tile.
      WorldMap.TileLocation thisTileLocation = getSafeLocation();
      if (canStepOnTileTerrainCheckWaterFree(sample, map, thisTileLocation)) {
        return true;
      }
      //otherwise one of the adjacent tiles has to fit.
      if (isCarrierEmulatesGoodTerrainForMe(sample)) {
        ArrayList<WorldMap.TileLocation> adjacentTiles = map.getValidAdjacentTiles(this);
        for (int i = 0; i < adjacentTiles.size(); i++) {
          WorldMap.TileLocation adjTile = adjacentTiles.get(i);
          if (canStepOnTileTerrainCheckWaterFree(sample, map, adjTile)) {
            return true;
          }
        }
      }
    } else {
      // Without terrain affinity, any unit that walks or cannot swim passes, and swim-only units
      // need a factory next to water.
      if (!sample.canSwim() || sample.canWalk()) {
        return true;
      }
      //check if happens to be a port.
      if (!isFactoryByTheShore() || !sample.canSwim()) {
        return false;
      }
      return true;
    }
    return false;
  }
}
