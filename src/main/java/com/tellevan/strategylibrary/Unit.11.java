package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable{

    public enum EUnitArmyType
    {
        SIEGE,ARMY,CARRIER,MENDER,HEALER
    }
    public enum EFacingDirection
    {
        LEFT,RIGHT,
        NOFLIP;
    }

    public enum EQueryIndicators
    {
        ONLY_AURA, ONLY_NON_AURA, BOTH
    }

    public enum EOvr
    {
        RND_PROD, TOP_UPGRADE, ALL
    }

    public enum EUnitStance
    {
        NORMAL,
        AI_CONTROL,
        WAYPOINT_GO,
        WAYPOINT_ATTACK,
        STAND_GROUND,
        STAND_GROUND_TILL_HEALED,
        STAND_GROUND_NO_ATTACK}

    public enum EActionTarget{
        MEND, HEAL, CAST
    }

    static ThrowedExceptions translateAllJsonNamingsErrors = new ThrowedExceptions();
    /**
     * Transient fields are not serialized, so after deserialization they stay null until something
     * sets them again.
     */
    public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
    public transient WorldMap map;
    public transient ArrayList<TerrainAffinity> terrainAff;
    public Bonus[] trnBonusList;
    public float abilityPower = 0;
    public SparseArrayToGson<BonusValues> haveBonusAgainstMappedGet() {
        // Bonuses are read from the shared sample unit of this type, not from this instance, so
        // translation happens once per type and every unit of that type sees the same map.
        Unit unit = UnitSamples.getSample(this.type);;

        translateBonusListIfNeeded(unit);

        return unit.haveBonusAgainstMapped;
    }


    public void translateBonusListIfNeeded(Unit unit){
        boolean needsTrInfo = false;
        // Translation runs only when the map is still null or empty and there is an untranslated,
        // non-empty bonus list; an empty or null bonus list leaves the map as it is.
        if (unit.haveBonusAgainstMapped == null || unit.haveBonusAgainstMapped.size() <= 0) {
            Bonus[] trnBonusList=unit.trnBonusList;
            needsTrInfo = (trnBonusList != null && trnBonusList.length != 0 && !unit.isTrnBonusListTranslated());
        }
        if (needsTrInfo) {
            LoadUnitDefinitions.translateAllJsonNamingsBonuslist(unit);
            // The static error collector is shared by all units, so it is emptied after each
            // translation pass.
            translateAllJsonNamingsErrors.clear();
        }
    }
    public Bonus[] trnBonuslistGet(){
        // Unlike haveBonusAgainstMappedGet, this translates this instance's own list rather than
        // the sample's.
        translateBonusListIfNeeded(this);
        return trnBonusList;
    }

    public ArrayList<TerrainAffinity> terrainAffGet() {
        // Only sample units are translated here; any other unit returns its field as it is, which
        // may still be null.
        if (isSampleUnit()) {
            LoadUnitDefinitions.translateAllJsonNamingsTerrainAff(this, 1);
        }
        return terrainAff;
    }

    public static boolean isInCategoryShallow(int unitType, String category) {
        // Returns false for a type with no category entry instead of failing on the missing map
        // value.
        if (!FileHandling.fileCategoriesMap.containsKey(unitType)) {
            return false;
        }
        String[] categories = FileHandling.fileCategoriesMap.get(unitType).categories;
        for (String iter : categories) {
            if (ZTSPacket.cmpString(iter, category)) {
                return true;
            }
        }
        return false;
    }

    public static String getSpecUnitActionNameString(ESpecUnitAction action) {
        // The text key is built from the enum constant name, e.g. IS_TC looks up "SPEC_IS_TC", so
        // renaming a constant changes which text is found.
        return Tools.getTextFromStringID("SPEC_" + action.name(), null);
    }

    private float getFactoryProductionRatePerTurn() {
        return 1;
    }

    /* a direction of -1 divides by the alter factor, anything else multiplies by it */
    private float getNewAlteredHealingMendingValue(float value, float direction, float alterValue) {
        // A zero alter value leaves the value unchanged, even when the value is zero.
        if (alterValue == 0) {
            return value;
        }
        float factor = alterValue + 1;
        // A zero value is treated as 1. Example: value 10, alterValue 0.5 gives factor 1.5, so 15
        // when multiplying and about 6.67 when direction is -1; value 0 gives 1.5.
        return (value == 0 ? 1 : value) * (direction == -1 ? 1 / factor : factor);
    }

    public float actionSpellcastGetSmallBigDiffResistance(float value, float big, float small) {
        // Linear ramp clamped to 0..1 that needs big > small. Example: small 10, big 20, value 15
        // gives 0.5; below 10 gives 0, above 20 gives 1.
        return value < small ? 0 : value > big ? 1 : (value - small) / (big - small);
    }

    public float getBonusNormalized(float bonus) {
        // Turns a multiplier into a delta, e.g. 1.25 becomes 0.25; 0 stays 0 instead of becoming
        // -1.
        return bonus != 0 ? bonus - 1 : bonus;
    }

    public int carryCapacity = 0;
    public static class UnitList {
        public transient ArrayList<Integer> translatedList;
        public String[] unitTypes;
        public String[] categories;
        public String copyFromUnit;
        public String[] excludeUnitTypes;

        public boolean isTranslated() {
            // Counts as translated once the list exists, even if it is empty.
            return translatedList != null;
        }

        public String logMe() {
            String categoriesList = "categories:";
            String unitTypesList = "unit types:";
            String translatedListStr = "translatedList:";
            String logStr = "";
            logStr += "copyfromuunit:" + copyFromUnit + ";";
            if (unitTypes != null) {
                for (String unitName : unitTypes) {
                    unitTypesList += unitName + ",";
                }
            }
            logStr += unitTypesList + ";";
            if (categories != null) {
                for (String unitName : categories) {
                    categoriesList += unitName + ",";
                }
            }
            logStr += categoriesList + ";";
            if (translatedList != null) {
                for (Integer uId : translatedList) {
                    translatedListStr += uId + ",";
                }
            }
            logStr += translatedListStr + ";";
            return logStr;
        }
    }

    public static class ParamToBuildClassInfoGrabber {
       int costTurn;
       String uiUnitImgTexture;
       boolean uiUnitIsOnlyWaterUnit;
    }

    public static class ParamToBuild {
        int toRow;
        int toColumn;

        private int createUnitClass;
        transient Unit unitBuilder;
        boolean intoBuilderUnit;
        ParamToBuildClassInfoGrabber paramToBuildClassInfoGrabber;
        float nextTurnsPressed = 0;

        public ParamToBuild(int toRow, int toColumn, Unit produceUnitBuilder,Class clazz, int createUnitClass
        ,boolean isProduceIntoBuilderUnit ,ParamToBuildClassInfoGrabber paramToBuildClassInfoGrabber) {
            this.toRow = toRow;
            this.toColumn = toColumn;
            setCreateUnitClass(createUnitClass);
            this.unitBuilder = produceUnitBuilder;
            this.intoBuilderUnit = isProduceIntoBuilderUnit;
            this.paramToBuildClassInfoGrabber = paramToBuildClassInfoGrabber;
        }

        public float getTurnsLeftValue(){
            // Remaining build time is the full turn cost minus the progress already made, and can
            // be fractional.
            return Float.valueOf(paramToBuildClassInfoGrabber.costTurn) - nextTurnsPressed;
        }
        public int getTurnsLeftRounded() {
          // Rounds up, so any partial turn counts as a whole one. Example: cost 5, progress 2.3
          // gives 2.7, shown as 3.
          return  (int) Math.round(Math.ceil(getTurnsLeftValue()));
        }

        public float getTurnsLossIfBuildChanging() {
            // Changing the build discards all progress made so far.
            return nextTurnsPressed;
        }
        public boolean isOnHold() {
          // Production holds only while the builder is full. A capacity of 0 never holds, and a
          // null builder never holds.
          return   (unitBuilder !=null && unitBuilder.getCarriedUnits().size() >= unitBuilder.carryCapacity
                  && unitBuilder.carryCapacity!=0);
        }

        public int getCreateUnitType() {
            return createUnitClass;
        }
        /**
         * Despite the name, this stores a unit type id, the same value getCreateUnitType returns.
         */
        public void setCreateUnitClass(int createUnitClass) {
            this.createUnitClass = createUnitClass;
        }
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing Unit.
     */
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

        public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed,
                           WorldMap.TileLocation tileRendezvous) {
            this.callType = callType;
            this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
            setTileRendezvous(tileRendezvous);
        }

        public WorldMap.TileLocation getTileRendezvous() {
            return tileRendezvous;
        }

        public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
            this.tileRendezvous = tileRendezvous;
        }
    }

    public static class UnitUpgradeDef {
        public int revokedUnitType;
        public int grantedUnitType;
        private ArrayList<Integer> grantorTech;

        public UnitUpgradeDef(int revokedUnitType, int grantedUnitType, ArrayList<Integer> grantorTech) {
            this.revokedUnitType = revokedUnitType;
            this.grantedUnitType = grantedUnitType;
            setGrantorTech(grantorTech);

        }

        boolean isValid() {
            // Needs grantorTech to have at least one element, and only its first entry is checked
            // for being positive.
            return (revokedUnitType > 0 && grantedUnitType > 0 && getGrantorTech() != null && getGrantorTech().get(0) > 0);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnitUpgradeDef)) return false;
            UnitUpgradeDef o1 = ((UnitUpgradeDef) o);
            if (revokedUnitType == o1.revokedUnitType && grantedUnitType == o1.grantedUnitType && getGrantorTech() == o1.getGrantorTech()) {
                return true;
            } else return false;
        }

        public ArrayList<Integer> getGrantorTech() {
            return grantorTech;
        }

        public void setGrantorTech(ArrayList<Integer> grantorTech) {
            this.grantorTech = grantorTech;
        }
    }

    /**
     * Non-static inner class, so each effect is tied to the Unit that created it.
     */
    public class EffectAffect {

        public Integer effectCasterUnitID = null;
        public transient Unit effectCasterUnit;

        public String effectCasterPlayerGlobalID;
        private int effectDefID;
        public int turnsLeft;
        public int origin = 0;
        public Integer dataUnitType;
        public PropChgModifiers efAlter = null;

        public EffectAffect(int effectDefID, int turns,Unit casterUnit ,int origin) {
            // A null UI unit means the initial turns value notifies nothing. The modifiers default
            // to density 1, applied once.
            resetAllData(null, effectDefID, turns, casterUnit, null, origin, null, new PropChgModifiers(1, 1));
        }
        public EffectAffect(int effectDefID, int turns,Unit casterUnit ,int origin,Integer dataUnitType) {
            resetAllData(null, effectDefID, turns, casterUnit, null, origin, dataUnitType, new PropChgModifiers(1, 1));
        }
        public Player getCasterPlayer(Game game){
            // Returns null, without a lookup, when no caster player id is stored.
            if (!ZTSPacket.isStrEmpty(effectCasterPlayerGlobalID)) {
                Player player = game.getPlayerByID(effectCasterPlayerGlobalID);
                if (Defines.isL()) {
                    Defines.logv("getCasterPlayer","(v2) player global id:"+effectCasterPlayerGlobalID+" player found:"+player);
                }
                return player;
            } else return null;
        }
        public void setTurnsLeft(Unit unitMimicChange,int turnsLeft){
            // The UI is refreshed only when the count actually changes and a unit is given; that
            // unit's map must be set.
            boolean isChange = turnsLeft != this.turnsLeft;
            this.turnsLeft = turnsLeft;
            if (isChange && unitMimicChange != null) {
                unitMimicChange.map.mapUiConnector.updateUiUnitEffectIndicator(unitMimicChange);
            }
        }

        public void resetAllData(Unit unitMimicForNotifyingUi,int effectDefID, int turns, Unit effectCaster,String casterPlayerGlobalID
                                 , int origin, Integer dataUnitType, PropChgModifiers efAlter) {
                setEffectDefID(effectDefID);
                setTurnsLeft(unitMimicForNotifyingUi,turns);
                this.origin = origin;
                this.dataUnitType = dataUnitType;
                this.efAlter = efAlter;
                // Caster fields are only touched when a caster is given, so a null caster keeps
                // whatever caster data was stored before.
                if (effectCaster!=null) {
                    // An explicit player id always overrides the stored one.
                    if (casterPlayerGlobalID!= null) {
                        this.effectCasterPlayerGlobalID = casterPlayerGlobalID;
                    }
                    // This checks the stored field, not the argument, so the caster's own player
                    // is used only when no id has been stored yet.
                    if (effectCasterPlayerGlobalID == null) {
                        this.effectCasterPlayerGlobalID = effectCaster.getPlayer().globalID;
                    }
                    this.effectCasterUnitID = effectCaster.getId();
                    this.effectCasterUnit = effectCaster;
                }
        }

        @Override
        public EffectAffect clone() {
                // A null caster is passed so the constructor does no player lookup; the caster
                // fields are then copied directly below.
                EffectAffect effectAffect = new EffectAffect(getEffectDefID(), this.turnsLeft, null, this.origin);
                effectAffect.origin = this.origin;
                effectAffect.effectCasterPlayerGlobalID = this.effectCasterPlayerGlobalID;
                effectAffect.effectCasterUnitID = this.effectCasterUnitID;
                effectAffect.effectCasterUnit = this.effectCasterUnit;
                effectAffect.dataUnitType = this.dataUnitType;
                // cloneMe keeps only density and the repeat count, so the copy loses the caster
                // and effect references held in efAlter.
                effectAffect.efAlter = this.efAlter.cloneMe();
            return effectAffect;
        }

        public int getEffectDefID() {
            return effectDefID;
        }

        public Const.EffectDef getEffectDef() {
            return Const.effectDefs.get(effectDefID);
        }

        public String logAura() {
                return " aura:" + getEffectDef().effectNameString + " radius:" + getEffectDef().auraRadius;
        }

        public void setEffectDefID(int effectDefID) {
            this.effectDefID = effectDefID;
        }

        public boolean hasAliveCaster() {
          return (effectCasterUnit!=null && effectCasterUnit.isAlive());
        }

        public boolean isInCooldown(Unit unitForCheck) {
            return EffectManager.isEffectInCooldown(unitForCheck,effectDefID);
        }

        public Integer getForcedTransformUnitType() {
                // An explicit dataUnitType takes precedence over the effect definition's transform
                // type.
                return (dataUnitType != null ? dataUnitType : getEffectDef().getForcedTransformUnitType());
        }

        public int getAmount() {
                // Without modifiers the effect applies exactly once.
                return efAlter == null ? 1 : efAlter.thisManyTimes;
        }


    }


    public static class PropChgModifiers {
        public transient Player casterPlayer;
        public float density;
        public transient Unit casterUnit;
        public transient Const.EffectDef ef;
        public int thisManyTimes;

        /**
         * Repeat count defaults to 1. Caster and effect stay null, so hasCasterBasedAltering is
         * false.
         */
        public PropChgModifiers(float density) {
            this.thisManyTimes = 1;
            this.density = density;
        }

        public PropChgModifiers(float density, int thisNumberOfTimes, Unit casterUnit, Const.EffectDef ef) {
            this.thisManyTimes = thisNumberOfTimes;
            this.casterUnit = casterUnit;
            this.ef = ef;
            this.density = density;
        }

        public PropChgModifiers(float density, int thisNumberOfTimes) {
            this.thisManyTimes = thisNumberOfTimes;
            this.density = density;
        }

        public boolean hasCasterBasedAltering() {
            // Caster-based altering needs both the effect definition and the caster unit.
            return (ef != null && casterUnit != null);
        }

        public String logMe() {
            String efStr = "";
            String casterStr = "";
            if (ef != null) {
                efStr = " ef:" + ef.effectNameString;
            }
            if (casterUnit != null) {
                casterStr = " caster:" + casterUnit.name() + " abilitypower:" + casterUnit.abilityPower;
            }

            return "density:" + density + " thisManyTimes:" + thisManyTimes + efStr + casterStr;
        }

        public PropChgModifiers cloneMe() {
            // Only density and thisManyTimes are copied; the transient caster player, caster unit
            // and effect are left null.
            PropChgModifiers pr = new PropChgModifiers(density, this.thisManyTimes);
            return pr;
        }
    }


    public enum EWeaponSlotType {
        HEAL, MEND, SPELLCAST, WP1, WP2
    }

    public enum ECarrierType {
        ANY,
        TRANSPORTER,
        WAYPOINTED_TRANSPORTER
    }

    public enum EIsUnitVisibile{
        YES,NO,YES_FOR_STATIC_UNIT
    }

    public static class Bonus
    {
        public float modifier;
        public float modifierValue;
        public String copyFromUnitBonus;

        public UnitList unitList;

        public Bonus(float modifier, float modifierValue, UnitList unitList){
            this.modifier = modifier;
            this.modifierValue = modifierValue;
            this.unitList = unitList;
        }
        public Bonus(){

        }
    }



    public static class BonusValues {
        public float bonusPercent;
        public float bonusValue;

        public BonusValues(float percent, float value) {
            this.bonusPercent = percent;
            this.bonusValue = value;
        }


        /**
         * Each field keeps its own maximum, so the result can mix two sources. Example: (10, 5)
         * merged with (20, 2) gives (20, 5).
         */
        public void mergeBiggestValues(float percent, float value) {
            if (percent > bonusPercent) {
                bonusPercent = percent;
            }
            if (value > bonusValue) {
                bonusValue = value;
            }
        }

        public boolean isPositiveBonus() {
            // Positive if either the percent or the flat value is positive, even when the other is
            // negative.
            return (bonusPercent > 0 || bonusValue > 0);
        }
    }


    public static class WalkTerrain
    {
        public String terrainType;
        public float modifier;
        public String copyFromUnitTerrain;
        public WalkTerrain(String terrainType,float moveCost){
            this.terrainType = terrainType;
            this.modifier = moveCost;
        }
        public WalkTerrain(){

        }
    }

    public static class TrnWeaponEffect
    {
        public String weaponSlot;
        public String effDefault;
        public String[] effOptions;
        public TrnWeaponEffect(String weaponSlot ,String[] effOptions, String effDefault){
            this.weaponSlot = weaponSlot;
            this.effDefault = effDefault;
            this.effOptions = effOptions;
        }
        public TrnWeaponEffect(){

        }
    }

    /**
     * Constant names are used to build text keys in getSpecUnitActionNameString, so renaming one
     * changes which text is looked up.
     */
    public enum ESpecUnitAction  {
        IS_FUN_UNIT,
        TECH_IS_PROP_CHANGER,
        TECH_AGE,
        TECH_LEVEL_UP,

        IS_TOJAS,
        IS_LEGENDARY,IS_UNIQUE,

        IS_ALL_TECH_MEMBER,
        IS_NOT_ALL_TECH_MEMBER,

        IS_REANIMATABLE,

        IS_TERRAIN_ENTITY,
        IS_TC,
        IS_PASSIVE_UNIT,

        PROD_SPEEDUP,
        IS_TECH_DEFAULT_FOR_AI,

        IS_EFFECT_AFFECT,IS_EFFECT_NOT_FOR_UNDERCONSTR,
        CAN_BE_FLOWN_TRU,CAN_BE_PASSED_BY_ENEMY,
        NO_WALKABLE_TROUGH,
        IS_OCCUPIABLE    ,
        IS_STEALABLE,
        IS_CARRIED_DAMAGABLE,
        NO_CONSTRUCT,
        NO_MEND_HIMSELF,
        NO_MEND_HEAL_FROM_UNITS,
        CAN_MEND_IT_CAN_CONSTRUCT,

        CAN_FLY, CAN_FLY_HIGH, CAN_HIT_FLYING,

        CAN_NOT_LOAD_UNLOAD, CAN_LOAD_UNLOAD,
        CAN_NOT_COUNTERATTACK,

        NO_PLAYER_CONTROLLED,
        IS_BUILD_IMMEDIATE, CAN_GO_TRU_ENEMY_OBJECTS, IS_STEPPABLE, IS_INATTACKABLE
        , IS_MIRROR_UNIT,
        IS_INCONVERTIBLE,IS_FACTORY_NOT_COUNTED,
        IS_FACTORY_COUNTED_AS_MEGA

        ,IS_FACTORY_COUNTED_AS_NORMAL,

        IS_DECREASE_COUNT_FACTORY
        ,IS_DECREASE_COUNT_MEGA, IS_DIE_HARD,

        IS_MOVEMENT_COSTS_ACTION,
        IS_MOVEMENT_COSTS_ALL_ACTION,
        IS_BLOCKING_TERRAIN_AFFECTS, IS_INFINITE_TALL,
        STEALTH_UNIT, STEALTH_ONLY_UNIT, STEALTH_EXPLODES_ON_STEP, STEALTH_FORCES_STEP_ON, STEALTH_FORCES_STEP_BLOCKED,
        STEALTH_CAN_SEE_STEALTH,

        CAN_STEAL_TECH_FROM_TC,
        CAN_SPY_ENEMY_CARRIER,

        BYPASS_ARMOR, BYPASS_PARMOR, IS_EFFECT_REDUCED_BY_ARMOR, IS_EFFECT_REDUCED_BY_PARMOR,
        ATTACK_FIRST_STRIKE, ATTACK_FULL_COUNTER, ATTACK_FULL_COUNTER_IF_BONUS, ATTACK_COUNTER_DOUBLE, ATTACK_COUNTER_QUARTERED
        , ATTACK_COUNTER_NO_BONUS_VS_BONUS, ATTACK_COUNTER_NO_BONUS, ATTACK_NO_COUNTER_BONUS_AGAINST_ME, ATTACK_COUNTER_QUARTERED_AGAINST_ME, ATTACK_NO_COUNTER_AGAINST_ME,
        CAN_NOT_ATTACK_WHEN_GARRISONED, ATTACK_NEEDS_OPERATOR, ATTACK_NOT_RANGED,

        NO_LOOK_FOR_HEAL,

        AI_NO_DEFEND_TC,
        AI_FACTORY_SINGLE,

        IS_GAIA_ANIMAL,

        IS_GAIA_AI_ANIMAL_PEACEFUL, IS_GAIA_AI_ANIMAL_HOSTILE,IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED,

        TRANSPORTING_VEIN,

        SPAWNPOINT_2_PLAYER, SPAWNPOINT_4_PLAYER, SPAWNPOINT_6_PLAYER
}

    public interface IUiUnitReference {


    }

}
