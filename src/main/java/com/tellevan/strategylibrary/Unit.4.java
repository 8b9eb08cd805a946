package com.tellevan.strategylibrary;

import android.content.Context;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;


public class Unit
 extends Buildable
 implements Serializable {
  
public static int[] allUnitTypes;
  
  // unit size in tiles
public int unitSizeRow = 1;
public int unitSizeCol = 1;
  
transient WorldMap.TileLocation unitTiles[];
  
public int maxActionCount = 1;
  
public int rangeHeal = 0;
public int rangeMend = 0;
  
// is the unit walkable through for an enemy unit
@Deprecated
public boolean isWalkableThrough = true;
  
public boolean isFactory = false;
public boolean canBuild = false;

public float hpMax = 0;
  
public transient Transform transformOnDie;
public transient Transform transformOnRevive;
public transient Transform transformTo1;
public transient Transform transformTo2;
  
transient public WorldMap map;
  
public volatile ParamToBuild currentlyBuilding = null;
public ParamToBuild currentlyBuildingNextProduct = null;
public boolean isUnderConstruction = false;
  
public transient int infoFactoryAffinityToWaterUnits = 0;
  
private int remainingActionCount = 0;
private boolean remainingAction = true;
  
ArrayList<Double> nextRandom;
  
public String name() {
    
    // get name
    String name = this.name;
    
    // TC units never take the sample's name.
    if (!isTC()
        && name == null
        && UnitSamples.hasSamples()) {
      Unit unit = UnitSamples.getSample(this.type);
      
      if (unit == null
          || unit.name == null) {
      } else {
        name = unit.name;
      }
    }
    
    // safety checks
    if (name == null) {
      // Ensures a non-null result.
      name = "(MISSING NAME)";
    }
    
    return name;
  }
  
  
public Transform getTransformOnDie(Player player) {
    
    // Resolves the player-specific transform; a missing transform stays null.
    if (this.transformOnDie != null) {
      return this.transformOnDie.getTransform(player);
    } else {
      return this.transformOnDie;
    }
  }
  
public Transform getTransformOnRevive(Player player) {
    
    if (this.transformOnRevive != null) {
      return this.transformOnRevive.getTransform(player);
    } else {
      return this.transformOnRevive;
    }
  }
  
public Transform getTransformTo1(Player player) {
    if (Defines.isL())
      Defines.logv("getTransformTo1", "unit type: " + this.unitTypeName + " unit level: " + this.transformTo1);
    
    if (this.transformTo1 != null) {
      return this.transformTo1.getTransform(player);
    } else {
      return this.transformTo1;
    }
  }
  
public Transform getTransformTo2(Player player) {
    if (Defines.isL())
      Defines.logv("getTransformTo2", "unit type: " + this.unitTypeName + " unit level: " + this.transformTo2);
    
    if (this.transformTo2 != null) {
      return this.transformTo2.getTransform(player);
    } else {
      return this.transformTo2;
    }
  }
  
public boolean isCurrentlyBuilding() {
    
    // get measured info if currently building
    return isProducingCurrently();
  }
  
/**
 * Lazy means an idle, finished, enabled factory that could list at least one type. A null result
 * from isListableToBuild counts as listable. Needs map and game set.
 */
public boolean isLazyFactory() {
    boolean lazyFactory = false;
    
    lazyFactory = isFactory()
        && !isCurrentlyBuilding()
        && !isUnderConstruction
        && !isDisabled();
    
    
    if (lazyFactory) {
      
      // go through all factories buildables
      ArrayList<Integer> buildables = getFactoryBuildableUnitTypes();
      
      AccountDataHandler accData = new AccountDataHandler(ZTSApplication.getContext());
      MapIdent mi = this.map.game.getMapIdent();
      
      lazyFactory = false;
      
      for (Iterator iterator = buildables.iterator(); iterator.hasNext();) {
        Integer integer = (Integer) iterator.next();
        
        lazyFactory =
            isListableToBuild(accData, mi, integer, true) == null;
        
        if (lazyFactory)
          break;
      }
    }
    
    return lazyFactory;
  }
  
/**
 * keepNext keeps the queued product for after the cancel.
 */
public void currentlyBuildingCancel(boolean keepNext) {
    
    this.currentlyBuilding = null;
    
    if (!keepNext)
      this.currentlyBuildingNextProduct = null;
    
    this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
  }
  
/**
 * Needs currentlyBuilding non-null whenever a next product is queued. The queued product is always
 * cleared, and true means it was taken.
 */
public boolean currentlyBuildingNext() {
    boolean ret = false;
    
    // set next building
    if (this.currentlyBuildingNextProduct != null) {
      
      // if different from original & trigger event
      if (this.currentlyBuilding.getCreateUnitType()
          != this.currentlyBuildingNextProduct.getCreateUnitType()) {
        EventHandler.eventPlayerProductionChanged(getGame(), getPlayer(),
            this.currentlyBuildingNextProduct.getCreateUnitType());
      }
      
      this.currentlyBuilding = this.currentlyBuildingNextProduct;
      
      ret = true;
    }
    
    // refresh the turn cost from the sample
    if (isProducingCurrently()) {
      // get sample unit
      Unit createdUnit = UnitSamples.getSample(this.currentlyBuilding.getCreateUnitType());
      
      // transfer ini settings
      if (createdUnit != null) {
        this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn = createdUnit.costTurn;
      }
    }
    
    this.currentlyBuildingNextProduct = null;
    
    return ret;
  }
  
public void currentlyBuildingSet(ParamToBuild paramToBuild, boolean callUpdateUi) {
    this.currentlyBuilding = paramToBuild;
    
    if (callUpdateUi) {
      this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }
  }
  
  // == race part
  
public int getRace() {
    return getPlayer().raceOfPlayer;
  }
  
public boolean isRaceAssigned(int race) {
    boolean ret = false;
    
    // A unit with no race list matches no race.
    if (races != null) {
      
      for (int i : races) {
        if (race == i) {
          ret = true;
          break;
        }
      }
    }
    
    return ret;
  }
  
public static boolean isRaceAssigned(int unitType, int race) {
    
    return FileHandling.isRaceInUnitSurely(unitType, race);
  }
  
public boolean isAnyOfTheRacesAssigned(int[] array) {
    
    if (array != null)
      for (int each : array) {
        if (isRaceAssigned(each))
          return true;
      }
    
    return false;
  }
  
public void initUnitTiles() {
    
    // re-new tiles
    this.unitTiles = getUnitTilesWithStartTile(getSafeRow(), getSafeCol());
  }
  
public WorldMap.TileLocation[] getUnitTilesWithStartTile(int row, int col) {
    // Rows grow upward and columns rightward from the start tile, in row-major order. Example: a
    // 2x2 unit at (5,3) covers (5,3), (5,4), (4,3), (4,4).
    WorldMap.TileLocation[] tiles = new WorldMap.TileLocation[this.unitSizeRow * this.unitSizeCol];
    
    int cnt = 0;
    for (int currentRow = 0; currentRow < this.unitSizeRow; currentRow++) {
      for (int currentCol = 0; currentCol < this.unitSizeCol; currentCol++) {
        
        if (this.map != null)
          // get map based if possible
          tiles[cnt] = this.map.getTileLocation(row - currentRow, col + currentCol);
        else
          // else get a new unsafe
          tiles[cnt] = new WorldMap.TileLocation(row - currentRow, col + currentCol);
        
        cnt++;
      }
    }
    
    return (tiles);
  }
  
/**
 * Tiles are cached. A change of position or size shows only after initUnitTiles runs again, and
 * the transient cache is rebuilt after deserialization.
 */
public WorldMap.TileLocation[] getUnitTiles() {
    
    // get tiles to return
    if (this.unitTiles == null) {
      initUnitTiles();
    }
    
    return (this.unitTiles);
  }
  
public boolean isTileInsideUnitTiles(WorldMap.TileLocation tl) {
    boolean ret = false;
    
    ret = WorldMap.isTileInArray(getUnitTiles(), tl);
    
    return ret;
  }
  
public static int getDescriptiveTXTid(String str) {
    int ret = 0;
    
    // 0 means no text, which the missing-text checks rely on.
    if (str == null) {
      return ret;
    }
    
    ret =
        Tools.getTextID((getDescriptiveTextFormat(str)));
    
    return (ret);
  }
  
public static String getDescriptiveTXT(String str, String defTxt) {
    String ret = null;
    
    ret =
        Tools.getTextFromStringID(getDescriptiveTextFormat(str),
            defTxt);
    
    return ret;
  }
  
public static String getDescriptiveTextFormat(String str) {
    
    if (str == null)
      str = "(missing_for_name)";
    
    // The postfix only hides inner markers for a moment, so it must never appear in a real type
    // name. Example: "TECH_UNIT_BOOST" becomes "TECH_TXT_UNIT_BOOST". Without the hiding step it
    // would become "TECH_TXT_UNIT_TXT_BOOST".
    String postfix = "QQQQQQQQ";
    
    // protect inner markers from the prefix replacement
    str = str.replace("_UNIT_", "_UNIT" + postfix)
        .replace("_TECH_", "_TECH" + postfix)
        .replace("_EFFECT_", "_EFFECT" + postfix);
    
    // These replacements run in chain order, UNIT_ first, so each prefix gets TXT_ added once.
    // Example: "UNIT_ARCHER" becomes "UNIT_TXT_ARCHER".
    str = str.replace("UNIT_", "UNIT_TXT_")
        .replace("TECH_", "TECH_TXT_")
        .replace("EFFECT_", "EFFECT_TXT_");
    
    // restore inner markers
    str = str.replace("_UNIT" + postfix, "_UNIT_")
        .replace("_TECH" + postfix, "_TECH_")
        .replace("_EFFECT" + postfix, "_EFFECT_");
    
    return str;
  }
  
  // --------------------------
  
public static ArrayList<String> getNonDescriptiveTextedOnes() {
    // Result order: missing names for units, techs, others, effects and categories, then all
    // missing descriptive keys at the end.
    ArrayList<String> ret = new ArrayList<String>();
    ArrayList<String> withoutDescriptive = new ArrayList<String>();
    
    int[] allUnits = getAllUnitTypes();
    
    int i;
    
    // units first
    for (i = 0; i < allUnits.length; i++) {
      
      int curUnitTypeID = allUnits[i];
      String unitName = FileHandling.translateUnitTypeIDToName(curUnitTypeID);
      
      if (unitName.startsWith("UNIT"))
        getNonDescriptiveTextedOnesSub(ret, withoutDescriptive, curUnitTypeID, unitName);
    }
    
    // then techs
    for (i = 0; i < allUnits.length; i++) {
      
      int curUnitTypeID = allUnits[i];
      String unitName = FileHandling.translateUnitTypeIDToName(curUnitTypeID);
      
      if (unitName.startsWith("TECH"))
        getNonDescriptiveTextedOnesSub(ret, withoutDescriptive, curUnitTypeID, unitName);
    }
    
    // then all the others
    for (i = 0; i < allUnits.length; i++) {
      
      int curUnitTypeID = allUnits[i];
      String unitName = FileHandling.translateUnitTypeIDToName(curUnitTypeID);
      
      if (!unitName.startsWith("TECH")
          && !unitName.startsWith("UNIT")) {
        
        getNonDescriptiveTextedOnesSub(ret, withoutDescriptive, curUnitTypeID, unitName);
      }
    }
    
    // check effects
    for (i = 0; i < Const.effectDefs.size(); i++) {
      int key = Const.effectDefs.keyAt(i);
      
      String effectName = Const.effectDefs.get(key).effectNameString;
      
      if (effectName == null) {
        ret.add("missing effect name: key: " + key);
      } else {
        
        if (Tools.getTextID(effectName) == 0)
          ret.add(effectName);
        
        if (getDescriptiveTXTid(effectName) == 0)
          withoutDescriptive.add(getDescriptiveTextFormat(effectName));
      }
    }
    
    // check categories
    for (i = 0; i < CategoryHandler.categories.size(); i++) {
      
      int key = CategoryHandler.categories.keyAt(i);
      
      String categoryName = CategoryHandler.categories.get(key).categoryName;
      
      if (Tools.getTextID(categoryName) == 0)
        ret.add(categoryName);
    }
    
    // add to
    ret.addAll(withoutDescriptive);
    
    return ret;
  }
  
  // ---------------------------
  
public static void getNonDescriptiveTextedOnesSub(ArrayList<String> ret,
      ArrayList<String> withoutDescriptive, int curUnitTypeID, String unitName) {
    String addUnit;
    
    Unit unit = UnitSamples.getSample(curUnitTypeID);
    
    if (unitName == null) {
      ret.add("missing unit name: key: " + curUnitTypeID);
    } else if (unit.isPropChanger())
      ;
    else {
      
      if (Tools.getTextID(unitName) == 0)
        ret.add(unitName);
      
      // A missing descriptive text is reported only if the ancestor and transform fallback finds
      // none either.
      if (getDescriptiveTXTid(unitName) == 0) {
        
        addUnit = unitName;
        
        Unit uAnc = getAncestorDescriptiveTextSmart(unit, false);
        
        // add if neither found by ancestor
        if (getDescriptiveTXTid(uAnc.unitTypeName)
            == 0) {
          
          withoutDescriptive.add(getDescriptiveTextFormat(addUnit));
        }
      }
    }
  }
  
public void fillTexts(Context mContext, String name) {
    
    this.unitTypeName = name;
    
    // fill name
    this.name =
        Tools.getTextFromStringID(this.unitTypeName, name);
    
    // fill description
    this.descriptiveTextResID = getDescriptiveTXTid(name);
  }
  
  //----------------------------------------------------------------
  // shop
  
public static boolean needShopItemToBuild(int unitType) {
    
    ArrayList<Integer> itemsToCheck = getAncestorShopRequirementToCheck(unitType);
    
    return (itemsToCheck != null && itemsToCheck.size() > 0);
  }
  
/**
 * A type with no shop requirement is buildable. Otherwise owning any one of the listed items is
 * enough.
 */
public static boolean hasShopItemToBuild(int unitType, AccountDataHandler accDb) {
    boolean ret = true;
    
    ArrayList<Integer> itemsToCheck = getAncestorShopRequirementToCheck(unitType);
    
    if (itemsToCheck != null && itemsToCheck.size() > 0) {
      
      ret = false;
      
      if (accDb == null)
        accDb = new AccountDataHandler();
      
      for (int i = 0; i < itemsToCheck.size(); i++) {
        
        if (accDb.hasShopItem(itemsToCheck.get(i))) {
          ret = true;
          break;
        }
      }
    }
    
    return ret;
  }
  
  /**
   * Self is checked first, then ancestors until a non-empty item list is found or the ancestor id
   * is 0 or below. More than 20 ancestor steps throws.
   */
  private static ArrayList<Integer> getAncestorShopRequirementToCheck(int unitType) {
    ArrayList<Integer> itemsToCheck;
    int wc = 0;
    
    // check self first, then the ancestors until items are found
    int curUnitAncType = UnitRelations.getAncestorForUnitType(unitType);
    itemsToCheck = ShopItems.shopUnitShopitemRelation.get(unitType);
    
    // sub-loop for ancestors
    while ((itemsToCheck == null || itemsToCheck.size() == 0)
        && curUnitAncType > 0) {
      wc++;
      
      // loop-detection check
      if (wc > 20)
        throw new RuntimeException("Never ending loop: Wrong unit ancestor definition in:" + curUnitAncType);
      
      // get next one with ancestor type
      itemsToCheck = ShopItems.shopUnitShopitemRelation.get(curUnitAncType);
      
      // get next ancestor
      curUnitAncType = UnitRelations.getAncestorForUnitType(curUnitAncType);
      
    }
    return itemsToCheck;
  }
  
/**
 * Search order: the unit, its ancestor chain, then each transform form and that form's chain.
 * Never returns null; it falls back to the unit itself.
 */
public static Unit getAncestorDescriptiveTextSmart(Unit unit, boolean forceDocFound) {
    Unit ret = null;
    
    // get valid unit from ancestor
    
    if (getAncestorDescriptiveTextSmartIsFound(unit, forceDocFound)) {
      // accept not unit ancestor when found
      ret = unit;
    }
    // unit not accepted trying ancestor part
    else {
      // try unit ancestor ancestor valid
      Unit possUnit = getAncestorDescriptiveTaxtSmartAncestorPart(unit, forceDocFound);
      
      if (getAncestorDescriptiveTextSmartIsFound(possUnit, forceDocFound)) {
        ret = possUnit;
      }
      // until not found special work with transformed items
      else {
        for (Unit sample : unit.getTransformForms()) {
          if (getAncestorDescriptiveTextSmartIsFound(sample, forceDocFound)) {
            ret = sample;
            break;
          }
          
          // try unit ancestor ancestor valid
          possUnit = getAncestorDescriptiveTaxtSmartAncestorPart(sample, forceDocFound);
          
          if (getAncestorDescriptiveTextSmartIsFound(possUnit, forceDocFound)) {
            ret = possUnit;
            break;
          }
        }
      }
    }
    
    // if still not found, return any
    if (ret == null) {
      ret = unit;
    }
    
    return ret;
  }
  
  // ---------------------
  
private static Unit getAncestorDescriptiveTaxtSmartAncestorPart(Unit unitPar,
      boolean forceDocFound) {
    // Returns the last unit reached even when no text or doc was found. The caller re-checks it.
    Unit ret;
    Unit unit = unitPar;
    int wc = 0;
    
    // search ancestor or self until valid is found
    while (!getAncestorDescriptiveTextSmartIsFound(unit, forceDocFound)
        && unit.upgradeAncestor > 0) {
      wc++;
      
      // loop-detection check
      if (wc > 20)
        throw new RuntimeException("Never ending loop(getAncestorDescriptiveTextSmart): Wrong unit ancestor definition in:" + unit.upgradeAncestor);
      
      // get new unit unsafe
      unit = UnitSamples.getSample(unit.upgradeAncestor);
    }
    
    ret = unit;
    return ret;
  }
  
/**
 * With forceDocFound only a non-empty urlDoc counts. Otherwise only an existing descriptive text
 * counts.
 */
private static boolean getAncestorDescriptiveTextSmartIsFound(Unit newUnit, boolean forceDocFound) {
    boolean ret = (!forceDocFound
        && Tools.getTextFromStringID(getDescriptiveTextFormat(newUnit.unitTypeName),
            null) != null);
    
    if (forceDocFound
        && !ZTSPacket.isStrEmpty(newUnit.urlDoc)) {
      ret = true;
    }
    
    return ret;
  }
  
public boolean getRandomIsWaterToBeManufactured(Integer percent) {
    
    // get percent
    if (percent == null)
      percent = this.infoFactoryAffinityToWaterUnits;
    
    // return instant decision
    return Math.random() * 99 < (percent);
  }
  
  //----------------------------------------------------------------
  // action count of units
  
public int getRemainingActionCount() {
    return remainingActionCount;
  }
  
public void setRemainingActionCount(int remainingActionCount) {
    this.remainingActionCount = remainingActionCount;
    // Keeps the flag in step with the count, so 0 or a negative count means no action.
    this.remainingAction = remainingActionCount > 0 ? true : false;
  }
  
public boolean hasRemainingAction() {
    return isRemainingAction() && !isUnderConstruction;
  }
  
public boolean hasRemainingActionAll() {
    // Exact match, so a count above maxActionCount also gives false.
    return getRemainingActionCount() == this.maxActionCount
        && !isUnderConstruction;
  }
  
public boolean hasRemainingAction(Const.EffectDef effec) {
    boolean ret = false;
    
    // Action-point costs are compared to the count directly and ignore isUnderConstruction.
    if (effec.hasSpecCost()
        && effec.specCost == Const.ECost.ACTION_POINT) {
      ret = effec.specCostNr <= this.remainingActionCount;
    } else
      ret = hasRemainingAction();
    
    return ret;
  }
  
synchronized void nextRandomFill() {
    if (this.nextRandom == null)
      this.nextRandom = new ArrayList<Double>();
    
    // Keeps maxActionCount + 2 values queued, so 3 for the default of 1. A non-positive result
    // falls back to 2.
    int checkSize = this.maxActionCount + 2;
    
    checkSize = checkSize > 0 ? checkSize : 2;
    
    if (this.nextRandom.size() < checkSize) {
      int itemsToAdd = checkSize - this.nextRandom.size();
      for (int i = 0; i < itemsToAdd; i++) {
        this.nextRandom.add(Math.random());
      }
    }
  }
  
/**
 * Peeks without consuming, so the next nextRandomGet returns this same value.
 */
public synchronized double nextRandomRead() {
    
    if (this.nextRandom == null
        || this.nextRandom.size() == 0)
      nextRandomFill();
    
    return this.nextRandom.get(0);
  }
  
public synchronized double nextRandomGet() {
    
    if (this.nextRandom == null
        || this.nextRandom.size() == 0)
      nextRandomFill();
    
    // Refilling right after removal keeps the queue non-empty, so nextRandomRead can preview the
    // upcoming value.
    double ret = this.nextRandom.remove(0);
    
    nextRandomFill();
    
    return ret;
  }
  
synchronized double nextRandomGet(float chance) {
    
    double ret = 0;
    
    // A chance of 1 or more returns 0 and leaves the queue untouched.
    if (chance < 1)
      return nextRandomGet();
    
    return ret;
  }
  
  // -------------------------------------------------------------
  
public static class BonusValues {
    public float bonusPercent;
    public float bonusValue;
    
public BonusValues(float bonusPercent, float bonusValue) {
      this.bonusPercent = bonusPercent;
      this.bonusValue = bonusValue;
    }
    
/**
 * Each field keeps its own maximum, so the result may mix the percent of one bonus with the value
 * of another.
 */
public void mergeBiggestValues(float bonusPercent, float bonusValue) {
      if (bonusPercent > this.bonusPercent)
        this.bonusPercent = bonusPercent;
      if (bonusValue > this.bonusValue)
        this.bonusValue = bonusValue;
    }
    
/**
 * Either part alone being positive counts.
 */
public boolean isPositiveBonus() {
      return this.bonusPercent > 0 || this.bonusValue > 0;
    }
  }
  
public boolean isHaveBonusAgainst(int type) {
    boolean ret = false;
    
    BonusValues bonus = getBonusAgainst(type);
    
    if (bonus != null)
      ret = bonus.isPositiveBonus();
    
    return ret;
  }
  
public BonusValues getBonusAgainst(int type) {
    BonusValues ret = null;
    
    SparseArrayToGson<BonusValues> bonusMapped = haveBonusAgainstMappedGet();
    
    if (bonusMapped != null) {
      ret = bonusMapped.get(type);
    }
    
    return ret;
  }
  
public int getTurnsToBuildThis(int type) {
    int ret = 0;
    
    // prepare dummy units for getting settings
    ArrayList<Integer> propertyChangrersToCheck = new ArrayList<Integer>();
    
    Unit unitTemplate = UnitSamples.getSample(type);
    
    ArrayList<Integer> techIDsOfProperyChangers =
        getPlayer().getPropertyChangerTechs();
    
    // add all valid property changers to list
    if (techIDsOfProperyChangers != null) {
      for (Integer property : techIDsOfProperyChangers) {
        Unit sampleUnitPropChanger =
            UnitSamples.getSample(property);
        
        if (sampleUnitPropChanger
            .isValidTarget(unitTemplate.type)) {
          propertyChangrersToCheck.add(property);
        }
      }
    }
    
    // create new if changers are found
    if (propertyChangrersToCheck.size() > 0) {
      // Property changes go onto a new Unit, not the object returned by getSample. The sample is
      // used as is when no changer applies.
      unitTemplate =
          new Unit(this.map, type,
              false);
      
      // set the correct player wise settings for max-mend
      unitTemplate.setPlayer(getPlayer(), false);
      
      for (Integer property : propertyChangrersToCheck) {
        unitTemplate.applyPropChange(property, true, false);
      }
    }
    
    float hpMendOnce = unitTemplate.applyMendGetAdditionalHP(this, true);
    
    float hpHidden = (unitTemplate.hasSpecUnitAction(ESpecUnitAction.IS_BUILD_IMMEDIATE)) ? 0 : 1;
    
    // Unless the unit is built immediately, one HP counts as already present and then adds one
    // turn. Example: hpMax 10 and a mend of 2 give ceil(9 / 2 + 1) = 6 turns, or ceil(10 / 2) = 5
    // when immediate. A mend of 0 gives infinity, which the int cast turns into Integer.MAX_VALUE.
    ret = (int) Math.ceil((unitTemplate.hpMax - hpHidden) / (hpMendOnce) + hpHidden);
    
    // return result
    return ret;
  }
  
public boolean isPassiveUnitForVictory() {
    
    boolean hasMoveAttackHeal =
        canBuild() || canAttack()
            || this.rangeHeal > 0 || this.rangeMend > 0
            || canMove();
    
    boolean ret = hasMoveAttackHeal || isFactory() || isTC();
    
    // IS_PASSIVE_UNIT makes the unit passive even when it has abilities.
    if (ret
        && hasSpecUnitAction(ESpecUnitAction.IS_PASSIVE_UNIT)) {
      // but still going under passive units
      ret = false;
    }
    
    // passive when it has no ability or is marked passive
    return !ret;
  }
  
public boolean isPassiveUnitForRemainingToDoIndication() {
    
    boolean ret = canBuild() || canAttack()
        || this.rangeHeal > 0
        || this.rangeMend > 0 || canMove();
    
    return !ret;
  }
  
public boolean isPassiveUnitForAiTargeting() {
    
    boolean ret = false;
    
    // passive units count only when not walkable through
    if (isPassiveUnitForVictory())
      ret = !isWalkableThrough();
    
    return ret;
  }
  
public boolean hasRemainingToDo() {
    
    // Passive and under-construction units always report something to do.
    return isPassiveUnitForRemainingToDoIndication()
        || isUnderConstruction
        || getRemainingMovement() != 0
        || (isRemainingAction() && canAttack() && this.map.hasEnemyInRange(this))
        || (isRemainingAction() && canMend() && this.map.hasMendableInRange(this))
        || (isRemainingAction() && canHeal() && this.map.hasHealableInRange(this))
        // any usable effect to cast
        || (isRemainingAction() && EffectManager.hasUsableEffectToCast(this, -3));
  }
  
public boolean hasRemainingToDoForUnusedUnits() {
    
    // if movement is non-0
    if (getRemainingMovement() > 0)
      return true;
    
    // if has any remaining action
    if (isRemainingAction()) {
      
      // canBuild alone counts, while healing also needs a positive rangeHeal.
      return (canAttack() && this.map.hasEnemyInRange(this))
          || (canMend() && this.map.hasMendableInRange(this))
          || canBuild()
          || (canHeal() && this.map.hasHealableInRange(this) && this.rangeHeal > 0)
          // any usable effect to cast
          || EffectManager.hasUsableEffectToCast(this, -3);
    }
    
    return false;
  }
  
@Deprecated
public int getSafeMendRange() {
    int ret = this.rangeMend;
    
    // builder units with mending range 0 get range 1
    if (canBuild() && !isTC()
        && this.rangeMend == 0)
      ret = 1;
    
    return ret;
  }
  
public int getMyLakeID() {
    // Stored ids may be negative, and both signs give the same id, e.g. -3 and 3 both give 3.
    return Math.abs(this.map.getTileWaters()[getSafeRow()][getSafeCol()]);
  }
  
/**
 * Same sign-folding as the lake id.
 */
public int getMyLandID() {
    return Math.abs(this.map.tileLands[getSafeRow()][getSafeCol()]);
  }
}
