/*
 * Holds the game's shared rule tables as static maps keyed by id: effect definitions, terrain
 * types, unit groups, predefined messages and transform types. Most nested definition classes add
 * themselves to their map from their own constructor and create the map on first use, so building
 * an object is what makes lookups find it. initSystemValues builds the built-in categories, the
 * system messages and two system effect defs, loads the remaining effect defs from the "effects"
 * asset folder, then fills effectDefIDInPriorOrder with every effect id sorted from highest to
 * lowest priority. The static lookup helpers only read these maps and answer -1, null or false
 * when nothing matches.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.KtTools;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * EffectDef, TerrainType, Group, UnitGroup, PredefMessage, PredefMessageIndicator and
 * ListEffectDefComparator are inner (non-static) classes, so each must be created through a Const
 * instance; initSystemValues is an instance method and supplies that instance for the objects it
 * builds.
 */
public class Const {



    /**
     * Maps a TMX tile type name to a terrain id. Only the five-argument TerrainType constructor
     * writes here, so grouped terrain types never appear, and getTerrainIDByTypeName cannot return
     * their ids.
     */
    public static HashMap<String,Integer> terrainTmxTileTypeNameIndex;
    /**
     * Holds both plain and grouped terrain types by id; the first TerrainType constructed creates
     * it.
     */
    public static SparseArrayToGson<TerrainType> terrainTypes;

    /**
     * Ids of the two system effect defs that initSystemValues registers before the JSON defs.
     * Because 0 also means "none" in effectDefIDRelated and effectDefIDOnFail, and onAllyOrEnemy
     * only follows related ids above 0, neither system def can be reached through those links.
     */
    public static final int SYSTEM_EFFECT_DEF_ID_MULTI_AURA =-1;
    public static final int SYSTEM_EFFECT_DEF_ID_MULTI_EFFECT =0;

    /**
     * Codes for EffectDef.systemSpecialEffectID. 0 is the value a def keeps unless a constructor
     * or the loader sets another code, and the predicates in EffectDef (isSummon, isTransform,
     * isEnvironmental, isInflictsArea and others) each test for one or two of these codes.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_DEFAULT =0;
    public static final int SYSTEM_SPECIAL_EFFECT_CONVERT =100;
    public static final int SYSTEM_SPECIAL_EFFECT_HEAL =101;
    public static final int SYSTEM_SPECIAL_EFFECT_DISENCHANT =102;
    /**
     * Counts as a summon together with SUMMON_IMMEDIATE in isSummon; initChecks then demands that
     * the def targets HIMSELF.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_SUMMON =103;
    public static final int SYSTEM_SPECIAL_EFFECT_REGENERATION =104;
    public static final int SYSTEM_SPECIAL_EFFECT_FORESTWALK =108;
    public static final int SYSTEM_SPECIAL_EFFECT_MOUNTAINWALK =109;
    public static final int SYSTEM_SPECIAL_EFFECT_WATERWALK =110;
    public static final int SYSTEM_SPECIAL_EFFECT_AIRWALK =111;
    /**
     * Both isReanimation and isUnitSpawnerEffect test for this code, and
     * isRangedSpellGetRangeModifier keeps it ranged even when it targets HIMSELF.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD =113;
    /**
     * The environmental constructor sets this code itself, and initChecks then requires a non-null
     * environmentalDef.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL =114;
    public static final int SYSTEM_SPECIAL_EFFECT_DISABLE =115;
    public static final int SYSTEM_SPECIAL_EFFECT_LASTSTURN_MODIFIER =116;
    /**
     * Summons with this code are still summons but are excluded from isCastedWithFloating.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE =117;
    public static final int SYSTEM_SPECIAL_EFFECT_RELOCATE =118;
    public static final int SYSTEM_SPECIAL_EFFECT_REVEAL =119;
    public static final int SYSTEM_SPECIAL_EFFECT_PROD_SPEEDUP =120;
    public static final int SYSTEM_SPECIAL_EFFECT_COOLDOWN_MODIFIER =121;
    public static final int SYSTEM_SPECIAL_EFFECT_TERRAIN_DECORATION_SET =122;
    /**
     * Like ENVIRONMENTAL, initChecks requires environmentalDef for this code; isInflictsArea tests
     * for it.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA =123;
    /**
     * getTransformTo falls back to the unit sample's second transform only for TRANSFORM2;
     * TRANSFORM1, and every other code, use the first.
     */
    public static final int SYSTEM_SPECIAL_EFFECT_TRANSFORM2 =124;
    public static final int SYSTEM_SPECIAL_EFFECT_TRANSFORM1 =112;

    public static LoadConsts.TerrainAffects terrainAffects;


    /**
     * Keyed by the modifying category; each set holds the categories that one modifies. Filled by
     * addUnitModifierRel.
     */
    @Deprecated
    public static SparseArrayToGson<HashSet<Integer>> unitModifierRel;
    /**
     * Keyed the opposite way to unitModifierRel: by the modified category, each set holding the
     * categories listed as not modifying it. Filled by addUnitNOTModifierRel.
     */
    @Deprecated
    public static SparseArrayToGson<HashSet<Integer>> unitNotModifierRel;

    LoadInitialSetup li;

    /**
     * Every effect def by id. Each EffectDef constructor adds itself through init, and related ids
     * (auras, effect spells, onAllyOrEnemy) are resolved by looking them up here, so a related def
     * must be registered before it is looked up.
     */
    public static SparseArrayToGson<EffectDef> effectDefs;
    /**
     * One effect or spell definition: how it behaves over turns, whom it targets, what it costs,
     * how it is drawn, and which other defs it links to by id. Instances come from the
     * constructors below, each of which ends in init, so that the def is registered and checked
     * once its fields are set.
     */
    public class EffectDef implements Serializable {
        /**
         * null will throw an exception when the effect defs are sorted by priority
         */
        public Integer priority;

        private static final long serialVersionUID = 5858405998665548177L;
        /**
         * Set by init from effectNameResID when that id is positive. getName, getDescription and
         * translateEffectDefIDString all work from this string.
         */
        public String effectNameString;


        /**
         * 0 means no string resource; init then leaves effectNameString as it is.
         */
        public int effectNameResID =0;
        /**
         ******************
         * AURA: related individual effect def. example: caused by a aura -> effect becomes on a unit
         * MULTI EFFECTS (systemSpecialEffectID): related individual effect def. example: multieffect of an environmental
         * MULTI AURAS: listed in getEffectingAurasOnTarget()
         */
        public int effectDefIDRelated =0;
        public String trnEffectDefIDRelated = null; //translate food
        public ArrayList<Integer> effectDefIDRelatedList;
        public String[] trnEffectDefIDRelatedList; //translate food

        /**
         * 0 means no fallback def; hasEffectOnFail tests exactly that.
         */
        public int effectDefIDOnFail =0;
        public String trnEffectDefIDOnFail = null; //translate food
        /**
         * Any non-zero id makes isWeaponEffectPlacer true.
         */
        public int placedAsWeaponEffectEffectDefID =0;
        public int placedAsWeaponEffectSlot =0;
        public int propertyChangerUnitIDForCaster = -1;
        public Unit.UnitList trnSpecCostTypeList;
        public int[] specCostTypeList;
        /**
         * The environmental constructor forces this to 1f, and both system defs in
         * initSystemValues pass 1f.
         */
        public float chancePercent;

        /**
         * Each constructor sets this to the same id under which init registers the def.
         */
        public int effectDefID;
        public int propertyChangerUnitID;
        /**
         * hasTimeout treats only -1 and below as "no timeout"; a value of 0, the default, still
         * counts as having one.
         */
        public int lastsTurnNr;
        public EeffectBehaviours effectBehaviour;
        public EeffectTargets effectTargets;
        public Integer dataInt;

        /**
         * Kept private so that callers go through getRemovesBuffs, which reads null as NONE.
         */
        private EeffectRemovesEnchants removesBuffs;
        public String trnTransformTo = null; //translate food
        /**
         * When set, getTransformTo uses this before the unit sample, and getSmartImageOfEffect
         * draws its single target unit type.
         */
        public Transform transformTo = null;

        public String trnActionFailUnitID = null;


        public String trnActionUnitID = null;
        public String trnActionUnitIDForCaster = null;
        public String trnIndicatorTextureID; //translate food

        public int indicatorTextureID=0;

        public String trnButtonTextureID; //translate food
        public int buttonTextureID=0;
        /**
         * Read only when buttonTextureID is set explicitly: true makes the button image not
         * over-texturable and false makes it over-texturable; null keeps the default of
         * over-texturable.
         */
        public Boolean buttonTextureWithBackground =null;

        /**
         * trnProjectileSpriteID usually only for converts
         */
        public String trnProjectileSpriteID; //translate food

        /**
         * Also used for icons: getSmartActionTextureID takes this sprite's texture when
         * actionTextureID is 0.
         */
        public int projectileSpriteID=0;

        public String trnActionTextureID; //translate food
        public int actionTextureID=0;

        public String trnDecorSpellcastSpriteID = null;
        public int decorSpellcastSpriteID=0;

        /**
         * trnSpotAnimationSpriteID usually spellcast targeted area
         */
        public String trnSpotAnimationSpriteID; //translate food
        /**
         * Only the environmental constructor sets this among the constructors.
         */
        public int spotAnimationSpriteID=0;

        public int auraRadius =0;
        public boolean isMultipliableEffect = false;
        public boolean isOneTimeSpell = false;

        /**
         * Plus casterRange, this modifies the range of association to the caster
         */
        public int castRangeModifier=0;
        /**
         * Defaults to 1 while specCost is null, so a count exists even for defs without a cost.
         */
        public int specCostNr=1;
        /**
         * null means no cost (hasSpecCost false). ACTION_POINT counts as a cost but not as
         * consuming something, which matters to isInstinctAiCanUseMe.
         */
        public ECost specCost=null;

        public int systemSpecialEffectID =0;
        public String trnSystemSpecialEffectID = null; //translate food
        /**
         * null means no weapon slot is removed; hasSlotAsRemovingWeaponSlot passes it straight to
         * arrayFind.
         */
        public int[] removingWeaponSlots=null;
        public Unit.EWeaponSlotType[] removingWeaponSlotTypes;
        /**
         * initChecks rejects a non-null array unless effectBehaviour is TRIGGERED_EFFECT.
         */
        public EEffectTriggers[] effectTriggers=null;
        /**
         * null is read as "no specs" by hasSpec, so every spec test is then false.
         */
        public ESpec[] specs;
        public String[] trnSpecs;
        /**
         * Needed for the ENVIRONMENTAL and TARGET_AND_AREA special effects; initChecks throws when
         * either lacks it.
         */
        public EffectDefEnvironmental environmentalDef = null;
        /**
         * hasCooldown is true above 0; a value above 1 also keeps the instinct AI from using the
         * def.
         */
        public int cooldownTurnNr = 0;

        /**
         * Entry points:
         * ActionManager.takeAction
         * Effect Timeout evaluation in: postEffectTurnExecution
         * effectWeaponFiringStatic
         * refreshWeaponEffectArrays
         * getTaskListFromTasks
         *
         * actionType definition but CAN NOT target: setSmartActionType already set in LoadEffectDefs
         *
         */
        public ActionType actionType;
        /**
         * Tech requirements passed to Player.hasTechToRequirement; the first entry also serves as
         * the last image fallback in getSmartImageOfEffect.
         */
        public ArrayList<Integer> requires;
        public String[] trnRequires=null; //translate food


        /**
         * INSTANT_ENVIRONMENTAL and INSTANT_TARGET_AND_AREA -> PropertyChangerEffects
         * If not given, the last   AffectedEffectDefs will be used as this object, as they are on each other in conversion
         */
        public int[] affectedEffectDefs;
        public String[] trnAffectedEffectDefs;

        /**
         * Registers this def in effectDefs, optionally runs the config checks and resolves the name string
         */
       public void init(int listEffectDefID, boolean runChecks) {
            // The first EffectDef ever built creates the shared registry; later ones add to it.
            if (Const.effectDefs == null) {
                Const.effectDefs = new SparseArrayToGson<Const.EffectDef>();
            }
            // Registration happens before initChecks, so a def that fails a check is already in
            // effectDefs when the RuntimeException leaves the constructor.
            Const.effectDefs.put(listEffectDefID, this);
            if (runChecks) initChecks();

           // getResourceEntryName yields the resource's entry name, not translated text; getName
           // turns that name into display text later. A resource id of 0 or below leaves the
           // string untouched.
           if (effectNameResID>0)
            effectNameString = ZTSApplication.getContext().getResources().getResourceEntryName(effectNameResID);



        }

        /**
         * Validates the configuration, throws on inconsistent settings
         */
        public void initChecks() {
            // For an aura, getEffectingEffectOnTargetUnit returns the related def, so with id 0 it
            // would hand back the multi-effect system def registered under key 0 instead of a real
            // effect.
            if (isAura() && effectDefIDRelated == 0)
                throw new RuntimeException("CONFIG ERROR! effectBehaviour == EeffectBehaviours.AURA_EFFECT && effectDefIDRelated == 0");

            // Triggers are only meaningful for triggered effects; any other behaviour with a
            // trigger list is a config error.
            if (effectBehaviour != EeffectBehaviours.TRIGGERED_EFFECT && effectTriggers != null)
                throw new RuntimeException("CONFIG ERROR! effectBehaviour != EeffectBehaviours.TRIGGERED_EFFECT && effectTriggers != null");

            // Summons must target the caster; isRangedSpellGetRangeModifier already treats every
            // summon as not ranged.
            if (isSummon() && effectTargets != EeffectTargets.HIMSELF)
                throw new RuntimeException("CONFIG ERROR! systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_SUMMON && effectTargets != EeffectTargets.HIMSELF");

            // The environmental constructor always sets this code, so the environmentalDef it is
            // given must not be null or construction fails here.
            if (systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL && environmentalDef == null)
                throw new RuntimeException("CONFIG ERROR! INSTANT_ENVIRONMENTAL but no environmentalDef!");

            if (systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA && environmentalDef == null)
                throw new RuntimeException("CONFIG ERROR! INSTANT_TARGET_AND_AREA but no environmentalDef!");


        }

        public boolean isWeaponEffectPlacer() {
            // Negative ids count as placers too; only exactly 0 means none.
            return this.placedAsWeaponEffectEffectDefID != 0;
        }

        /**
         * Mode ONE related Effect, this def is the one that is put on the unit.
         * And this is not a group related effect.
         *
         */
        public EffectDef(int listEffectDefID, int effectNameResID, int indicatorTextureID, float chance, int turnNr_lasts_counted_without_vanishing, EeffectBehaviours effectBehaviour, EeffectTargets effectTargets, int auraRadius, int effectDefIDRelated) {
            // This constructor leaves propertyChangerUnitID and systemSpecialEffectID at 0, so
            // hasPropertyChangerUnitID is false and the def has no special effect.
            this.setIndicatorTextureID(indicatorTextureID);
            this.effectDefID = listEffectDefID;
            this.effectDefIDRelated = effectDefIDRelated;
            this.effectNameResID = effectNameResID;

            this.chancePercent = chance;
            this.lastsTurnNr = turnNr_lasts_counted_without_vanishing;
            this.auraRadius = auraRadius;
            this.effectBehaviour = effectBehaviour;
            this.effectTargets = effectTargets;
            // A modifier of 0 still counts as ranged in isRangedSpellGetRangeModifier unless the
            // def targets HIMSELF, is a summon, or has IS_EFFECT_RANGE_ABSOLUTE.
            this.castRangeModifier = 0;

            // init runs last because initChecks reads behaviour, targets, triggers and
            // special-effect fields; called earlier it would check defaults instead of the passed
            // values.
            init(listEffectDefID, true);
        }

        public EffectDef(int listEffectDefID, int effectNameResID, int propertyChangerUnitID, int propertyChangerUnitIDForCaster, int buttonTextureID, int projectileSpriteID, int actionTextureID, float chance, int turnNr_lasts_counted_without_vanishing, EeffectBehaviours effectBehaviour, EeffectTargets effectTargets, int effectDefIDRelated, int castRangeModifier) {
            // No indicator texture or aura radius is taken here; both stay 0.
            this.castRangeModifier = castRangeModifier;
            this.effectDefID = listEffectDefID;
            this.effectDefIDRelated = effectDefIDRelated;
            this.effectNameResID = effectNameResID;

            this.propertyChangerUnitID = propertyChangerUnitID;
            this.propertyChangerUnitIDForCaster = propertyChangerUnitIDForCaster;
            this.buttonTextureID = buttonTextureID;
            this.projectileSpriteID = projectileSpriteID;
            this.actionTextureID = actionTextureID;

            this.chancePercent = chance;
            this.lastsTurnNr = turnNr_lasts_counted_without_vanishing;
            this.effectBehaviour = effectBehaviour;
            this.effectTargets = effectTargets;

            init(listEffectDefID, true);
        }

        /**
         * Mode ONE related Effect, this def is the one that is put on the unit.
         * And this is not a group related effect.
         *
         */
        public EffectDef(int listEffectDefID, int effectNameResID, int propertyChangerUnitID, int propertyChangerUnitIDForCaster, int indicatorTextureID, int buttonTextureID, int projectileSpriteID, int actionTextureID, float chance, int turnNr_lasts_counted_without_vanishing, EeffectBehaviours effectBehaviour, EeffectTargets effectTargets, int castRangeModifier) {
            // effectDefIDRelated stays 0 in this constructor, so passing AURA_EFFECT makes
            // initChecks throw. Both system defs in initSystemValues are built with it, using
            // INSTANT and FRIENDLY.
            this.effectDefID = listEffectDefID;
            this.castRangeModifier = castRangeModifier;
            this.effectNameResID = effectNameResID;


            this.propertyChangerUnitID = propertyChangerUnitID;
            this.propertyChangerUnitIDForCaster = propertyChangerUnitIDForCaster;
            this.setIndicatorTextureID(indicatorTextureID);
            this.buttonTextureID = buttonTextureID;
            this.projectileSpriteID = projectileSpriteID;
            this.actionTextureID = actionTextureID;

            this.chancePercent = chance;
            this.lastsTurnNr = turnNr_lasts_counted_without_vanishing;
            this.effectBehaviour = effectBehaviour;
            this.effectTargets = effectTargets;

            init(listEffectDefID, true);
        }

        /**
         * Mode ONE related Effect, this def is the one that is put on the unit.
         * And this is not a group related effect.
         *
         */
        public EffectDef(int listEffectDefID, int effectNameResID, int propertyChangerUnitID, int propertyChangerUnitIDForCaster, int indicatorTextureID, int buttonTextureID, int projectileSpriteID, int actionTextureID, float chance, int turnNr_lasts_counted_without_vanishing, EeffectBehaviours effectBehaviour, EeffectTargets effectTargets, Integer systemSpecialEffectID, int auraRadius, boolean isMultipliableEffect, boolean isOneTimeSpell, EEffectTriggers[] effectTriggers, int[] removingWeaponSlots, int castRangeModifier) {
            // The broadest constructor: it also takes the special-effect code, multiplicity,
            // one-time flag, triggers and removed weapon slots, but no related def id.
            this.castRangeModifier = castRangeModifier;
            this.effectDefID = listEffectDefID;
            this.effectNameResID = effectNameResID;


            this.propertyChangerUnitID = propertyChangerUnitID;
            this.propertyChangerUnitIDForCaster = propertyChangerUnitIDForCaster;
            this.setIndicatorTextureID(indicatorTextureID);
            this.buttonTextureID = buttonTextureID;
            this.auraRadius = auraRadius;
            this.projectileSpriteID = projectileSpriteID;
            this.actionTextureID = actionTextureID;

            this.chancePercent = chance;
            this.lastsTurnNr = turnNr_lasts_counted_without_vanishing;
            this.effectBehaviour = effectBehaviour;
            this.effectTargets = effectTargets;
            // A null code keeps the default 0 rather than failing on unboxing.
            if (systemSpecialEffectID != null) this.systemSpecialEffectID = systemSpecialEffectID;
            this.isMultipliableEffect = isMultipliableEffect;
            this.isOneTimeSpell = isOneTimeSpell;
            // A non-null trigger array is only accepted by initChecks with TRIGGERED_EFFECT
            // behaviour.
            this.effectTriggers = effectTriggers;
            this.removingWeaponSlots = removingWeaponSlots;

            init(listEffectDefID, true);
        }


        /**
         * Environmental effects only, these effects are never put on the unit,
         * they always have system call in the targeted area
         *
         */
        public EffectDef(int listEffectDefID, int effectNameResID, int buttonTextureID, int projectileSpriteID, int spotAnimationSpriteID, int actionTextureID, EeffectBehaviours effectBehaviour, EeffectTargets effectTargets, int effectDefIDRelated, int castRangeModifier, EffectDefEnvironmental environmentalDef, int cooldownTurnNr_calc_while_lasting) {
            // No chance or duration is passed: chance is forced to 1f below and lastsTurnNr stays
            // 0, so hasTimeout is true for these defs.
            this.effectNameResID = effectNameResID;

            this.effectDefID = listEffectDefID;
            this.effectDefIDRelated = effectDefIDRelated;


            this.buttonTextureID = buttonTextureID;
            this.projectileSpriteID = projectileSpriteID;
            this.spotAnimationSpriteID = spotAnimationSpriteID;
            this.actionTextureID = actionTextureID;


            this.castRangeModifier = castRangeModifier;
            this.effectBehaviour = effectBehaviour;
            this.effectTargets = effectTargets;
            this.environmentalDef = environmentalDef;

            // Sets the field directly, so every def from this constructor is environmental and
            // must come with environmentalDef.
            systemSpecialEffectID = SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL;
            this.chancePercent = 1f;

            this.cooldownTurnNr = cooldownTurnNr_calc_while_lasting;

            init(listEffectDefID, true);
        }

        public String getDescription(String trnPrefix) {
            // Built from effectNameString, so it depends on init having resolved the name.
            return Unit.getDescriptiveTXT(this.effectNameString, trnPrefix);
        }

        public boolean hasEffectOnFail() {
            return this.effectDefIDOnFail != 0;
        }

        public EeffectRemovesEnchants getRemovesBuffs() {
            // Lets callers compare against NONE without a null check.
            return (removesBuffs == null ? EeffectRemovesEnchants.NONE : removesBuffs);
        }

        public void setRemovesBuffs(EeffectRemovesEnchants removesBuffs) {
            this.removesBuffs = removesBuffs;
        }

        public boolean hasSlotAsRemovingWeaponSlot(Integer firstStrongestWeaponEffectSlotNr) {
            // A result of -1 from arrayFind is read as "slot not listed".
            return (ZTSPacket.arrayFind(removingWeaponSlots, firstStrongestWeaponEffectSlotNr) != -1);
        }


        public ArrayList<String> getRemovesEffectGroups() {
            return removesEffectGroups;
        }
        public ArrayList<String> removesEffectGroups;
        public boolean hasRemovesEffectGroups() {
            // Both null and an empty list mean no groups are removed.
            return (removesEffectGroups != null && removesEffectGroups.size() > 0);
        }

        public boolean hasSpecCost() {
            return (specCost != null);
        }

        public boolean hasSpecCostConsumingSomething() {
            // Example: a def with specCost ACTION_POINT has a cost but returns false here;
            // SACRIFICE_HP_AMOUNT returns true.
            return (hasSpecCost() && specCost != Const.ECost.ACTION_POINT);
        }

        public boolean isConsumesEnviroment() {
            // Reanimation is currently the only case that counts as consuming the environment.
            return (isReanimation());

        }

        public boolean isReanimation() {
            return systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD;
        }

        public boolean isSpecCostSacrificeType() {
            // NEARBY_CORPSE and ACTION_POINT are the two costs not counted as sacrifices.
            return specCost != null && (specCost == ECost.SACRIFICE_UNIT_COST_SUM || specCost == ECost.SACRIFICE_UNIT || specCost == Const.ECost.SACRIFICE_HP_AMOUNT || specCost == Const.ECost.SACRIFICE_POWER_AMOUNT);
        }

        public boolean hasSpec(ESpec spec) {
            // Linear scan over specs; a null array means false for every spec.
            if (specs == null) return false;
            for (ESpec spec2 : specs) {
                if (spec2 == spec) return true;
            }
            return false;
        }

        public boolean isBypassesAllResistances() {
            // Example: specs {BYPASS_SPELL_RESISTANCE, RESISTED_BY_HP} give false, because any
            // resistance spec overrides the bypass.
            return (hasSpec(ESpec.BYPASS_SPELL_RESISTANCE) && !hasSpec(ESpec.RESISTED_BY_DODGE_MELEE) && !hasSpec(ESpec.RESISTED_BY_DODGE_RANGED) && !hasSpec(ESpec.RESISTED_BY_HP) && !hasSpec(ESpec.RESISTED_BY_POWER));
        }

        public boolean isAbilityPowerRelated() {
            return hasSpec(ESpec.AMOUNT_BY_ABILITY) || hasSpec(ESpec.CHG_POWER_BY_ABILITY_MULTIPLY) || hasSpec(ESpec.CHG_POWER_BY_ABILITY_ADD);
        }

        public boolean isAmountType() {
            // AMOUNT_BY_ABILITY makes a def count both as an amount type and as ability-power
            // related.
            return hasSpec(ESpec.AMOUNT_BY_ABILITY) || hasSpec(ESpec.AMOUNT_BY_HP) || hasSpec(ESpec.AMOUNT_BY_STRENGTH);
        }

        public String getName() {
            // The name string is passed as both arguments to Tools.getTextFromStringID.
            return Tools.getTextFromStringID(effectNameString, effectNameString);
        }

        /**
         * Names checked by isInGroup against a caller's group list.
         */
        public ArrayList<String> groups;

        public int getSummonedUnitType() {
            // Summons reuse propertyChangerUnitID as the unit type to spawn, which is why
            // hasPropertyChangerUnitID returns false for them.
            return this.propertyChangerUnitID;
        }

        public boolean isTriggeredInstantRunnable() {
            // Returns false in this class, so its term in needsImmediateExecution adds nothing
            // here.
            return false;
        }

        /**
         * Pairs the sprite chosen by getSmartProjectileSprite with the holder it came from; the
         * holder may be null.
         */
        public class SpriteAndHolder {
            AnimatedSprite sprite;
            PreparedSprites.PreparedSpriteHolder spriteHolder;

            public SpriteAndHolder(AnimatedSprite sprite,
                                   PreparedSprites.PreparedSpriteHolder spriteHolder) {
                super();
                this.sprite = sprite;
                this.spriteHolder = spriteHolder;
            }

        }

        public boolean isRangedSpell() {
            // True whenever a modifier is returned, including a modifier of 0.
            return isRangedSpellGetRangeModifier() != null;
        }

        public Integer isRangedSpellGetRangeModifier() {
           // Self-targeted defs are not ranged, except reanimation, which still reaches out to its
           // target.
           if (this.effectTargets == EeffectTargets.HIMSELF && this.systemSpecialEffectID != SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD)
                return null;
            if (isSummon()) return null;
            // Example: castRangeModifier 0 with IS_EFFECT_RANGE_ABSOLUTE gives null (not ranged);
            // the same 0 without that spec returns 0 and counts as ranged.
            if (hasSpec(ESpec.IS_EFFECT_RANGE_ABSOLUTE) && this.castRangeModifier == 0) return null;
            return this.castRangeModifier;
        }

        public boolean hasRequirements(Player p) {
            // A null answer from hasTechToRequirement is read as "all requirements met".
            return (p.hasTechToRequirement(this.requires, false, false) == null);
        }

        public boolean needsImmediateExecution() {
            // True for instant, enchantment, effect-spell, aura and instant-repetitive behaviours;
            // REPETITIVE_VANISHING, REPETITIVE_VANISHING_ENCHANTMENT, SUSPENDED and
            // TRIGGERED_EFFECT give false.
            return (this.effectBehaviour == EeffectBehaviours.INSTANT || this.effectBehaviour == EeffectBehaviours.ENCHANTMENT
                    || this.effectBehaviour == EeffectBehaviours.ENCHANTMENT_VANISHING || this.effectBehaviour == EeffectBehaviours.EFFECT_SPELL
                    || isAura()
                    || this.effectBehaviour == EeffectBehaviours.INSTANT_REPETITIVE_VANISHING
                    || this.isTriggeredInstantRunnable());
        }

        public boolean isAura() {
            return (this.effectBehaviour == EeffectBehaviours.AURA_EFFECT);
        }

        public boolean hasTimeout() {
            // -1 means the def never times out; 0 and above count as having a duration.
            return (this.lastsTurnNr > -1);
        }

        public boolean hasCooldown() {
            return (this.cooldownTurnNr > 0);
        }

        public boolean hasCooldownGreaterThan1() {
            return (this.cooldownTurnNr > 1);
        }

        public boolean isDamagingTargetHp() {
            // Judged on the def that actually lands on the target: the related def for effect
            // spells and auras, this def otherwise.
            EffectDef e = getEffectingEffectOnTargetUnit();

            return e.hasPropertyChangerUnitID() && Unit.isApplyPropChangeDecreasesHP(e.propertyChangerUnitID, e);
        }



        public boolean hasPropertyChangerUnitID() {
            // Summons and transforms store a unit type in propertyChangerUnitID, so for them it is
            // not a property changer.
            if (this.isSummon() || this.isTransform()) return false;
            // Both 0 and -1 mean no property changer unit.
            return (this.propertyChangerUnitID != 0 && this.propertyChangerUnitID != -1);
        }

        public boolean hasTargetFilterSet() {
            // The property changer unit also serves as the target filter, so the two answers
            // always match.
            return this.hasPropertyChangerUnitID();
        }

        public boolean isSummon() {
            // Both summon codes count; isCastedWithFloating tells them apart.
            return (this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_SUMMON || this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE);
        }

        public boolean isUnitSpawnerEffect() {
            return (this.isSummon() || this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD);
        }


        public boolean isEffectDraggedToLocationType() {
            return (this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_RELOCATE || this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_REVEAL);
        }

        public boolean isEnvironmental() {
            return (this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL);
        }

        public boolean isInflictsArea() {
            return (this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA);
        }


        public boolean isTransform() {
            return (this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TRANSFORM1 || this.systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TRANSFORM2);
        }

        public Integer getForcedTransformUnitType() {
            // Only -1 yields null; the default 0 is returned as unit type 0.
            if (this.propertyChangerUnitID != -1) {
                return this.propertyChangerUnitID;
            }
            return null;
        }

        public boolean isEnchantment() {
            // Both the plain and the vanishing enchantment count.
            return this.effectBehaviour == EeffectBehaviours.ENCHANTMENT || this.effectBehaviour == EeffectBehaviours.ENCHANTMENT_VANISHING;

        }

        public boolean isSummonOrEnvironmental() {
            return isEnvironmental() || isSummon();
        }

        public boolean isCastedWithFloating() {
            // Summons and environmental effects are cast with floating unless they are triggered
            // or use SUMMON_IMMEDIATE.
            return (this.isSummonOrEnvironmental() && this.effectBehaviour != EeffectBehaviours.TRIGGERED_EFFECT && this.systemSpecialEffectID != SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE);

        }

        public boolean onEnemy(Unit target) {
            return onAllyOrEnemy(target, true);
        }

        public boolean onAlly(Unit target) {
            return onAllyOrEnemy(target, false);
        }

        public boolean onAllyOrEnemy(Unit target, boolean isEnemy) {
            // Decides by the related def's action type when one is set (id above 0), otherwise by
            // this def's own.
            EffectDef effectDef = (this.effectDefIDRelated > 0 ? Const.effectDefs.get(this.effectDefIDRelated) : this);

            // A null actionType gives false. The cooldown check uses this def's id, not the
            // related one, and a null target skips the cooldown check altogether.
            return effectDef.actionType != null &&
                    ( (!isEnemy && effectDef.actionType.onAlly())
                            || (isEnemy && effectDef.actionType.onEnemy()) )
                    && (target == null || !EffectManager.isEffectInCooldown(target, this.effectDefID));
        }


        public EffectDef getEffectingEffectOnTargetUnit() {
            // Effect spells and auras place their related def on the unit; the result is whatever
            // effectDefs holds for that id.
            if (this.effectBehaviour == EeffectBehaviours.EFFECT_SPELL || isAura()) {
                return Const.effectDefs.get(this.effectDefIDRelated);
            }
            return this;
        }

        public Transform getTransformTo(int unitType, Player p) {
            // Logging only; the lookup below does not depend on it.
            if (Defines.isL()) Defines.logv("getTransformTo", "unit type: " + unitType + "effect level: " + transformTo);
            // An explicit transformTo wins over the unit's own transforms.
            if (this.transformTo != null) {
                return this.transformTo.getTransform(p);
            } else {
                // Example: a TRANSFORM2 def without transformTo on unit type 7 returns sample 7's
                // second transform; any other code returns sample 7's first.
                if (this.systemSpecialEffectID == Const.SYSTEM_SPECIAL_EFFECT_TRANSFORM2)
                    return UnitSamples.getSample(unitType).getTransformTo2(p);
                else
                    return UnitSamples.getSample(unitType).getTransformTo1(p);
            }
        }

        public boolean isInGroup(ArrayList<String> groupNames) {
            // False whenever either list is null, even if the other one is not.
            if (groupNames != null && groups != null
                    && KtTools.INSTANCE.arraysHaveCommonElement(groupNames, groups)) {
                return true;
            }
            return false;
        }

        public boolean isInstinctAiCanUseMe() {

            // Excludes cooldowns above 1, environmental effects, transforms, costs that consume
            // something, reanimation and NO_AUTOCAST. Example: cooldownTurnNr 1 still allows AI
            // use, 2 does not.
            return !hasCooldownGreaterThan1() && systemSpecialEffectID != SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL &&
                    !isTransform() && !hasSpecCostConsumingSomething() && !this.isConsumesEnviroment() && !hasSpec(ESpec.NO_AUTOCAST);

        }

        public boolean isHitsInattackables() {
            return hasSpec(ESpec.CAN_TARGET_INATTACKABLES);
        }

        public int getSmartButtonTextureID() {
            // Falls back to the action texture chain when no button texture is set.
            return (this.buttonTextureID == 0 ? getSmartActionTextureID() : this.buttonTextureID);
        }

        public int getSmartActionTextureID() {
            // Example: actionTextureID 0 and projectileSpriteID 5 give the texture id of prepared
            // sprite holder 5; with both 0 the result is 0.
            int localButtonTextureId = this.actionTextureID;
            if (localButtonTextureId == 0 && this.projectileSpriteID != 0) {
                localButtonTextureId = PreparedSprites.getHolder(this.projectileSpriteID).textureID;
            }
            return localButtonTextureId;
        }

        public SpriteAndHolder getSmartProjectileSprite(Ui.UiUnit uiUnitFrom, int speedX, int speedY, AnimatedSprite sprite) {

            // Starts from the casting unit's CONVERT feature sprite; a projectile sprite set on
            // the def replaces it.
            PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitFrom.getFeatureSprite(Ui.UiUnit.EUnitSpriteFeatureTypes.CONVERT);
            if (this.projectileSpriteID != 0) {
                spriteHolder = PreparedSprites.getHolder(this.projectileSpriteID);
                if (Defines.isL()) Log.e("postBasicTask", "TASK COONVERT/spellcast sprite found: sprite:" + this.projectileSpriteID);
                sprite = spriteHolder.sprite;
                // Only holders that need rotation are turned to face along the speed vector.
                if (spriteHolder.needsRotation())
                    sprite.setRotation(Ui.getProjectileRotation(uiUnitFrom, speedX, speedY, spriteHolder));
            } else if (spriteHolder != null) {
                // With neither a projectile nor a feature sprite, the sprite passed in is returned
                // unchanged with a null holder.
                sprite = spriteHolder.sprite;
            }
            return new SpriteAndHolder(sprite, spriteHolder);


        }


        private void imageFromUnit(Context c, TextureManager tm, Defines.EColors newColor, int unitType, TextureOrImageName mapToFill) {
            // A null TextureManager means only the image name is filled, with no texture loaded.
            boolean isRuntime = (tm != null);
            // Always uses the first visual of the unit's UI definition.
            mapToFill.imageName = Ui.unitDefinitions.get(unitType).uiDefinition.visuals[0].imgName;
            if (isRuntime) {
                mapToFill.tiledTextureRegion =
                        BitmapHandler.getUnitImageTextureRuntime(tm, unitType, newColor);

            }
            mapToFill.isOverTexturableImage = true;

        }

        public TextureOrImageName getSmartImageOfEffect(TextureManager tm, Defines.EColors newColor, Unit summoner) {
            // Builds the icon for this effect by trying sources in order: button or action
            // texture, then summoned unit, then transform target, then the first required unit. At
            // runtime (non-null tm) the texture is loaded too; otherwise only imageName is filled.
            Context c = ZTSApplication.getContext();
            boolean isRuntime = (tm != null);
            TextureOrImageName mapToFill = new TextureOrImageName();
            mapToFill.isOverTexturableImage = false;
            mapToFill.tiledTextureRegion = null;
            int localButtonTextureId = getSmartButtonTextureID();

            // Example: buttonTextureID 0, actionTextureID 0 and projectileSpriteID 4 still take
            // this branch through the projectile's texture, so the unit-based fallbacks below are
            // never reached.
            if (localButtonTextureId != 0) {
                PreparedTextures.PreparedTextureHolder s = PreparedTextures.getHolder(localButtonTextureId);
                // A texture id without a prepared holder is a config error reported with the def
                // id.
                if (s == null)
                    throw new RuntimeException("PreparedTextures.getHolder(localButtonTextureId) NULL: effectdef " + this.effectDefID);
                mapToFill.imageName = s.imgName;
                if (isRuntime) {
                    mapToFill.tiledTextureRegion = PreparedTextures.get(c, tm, localButtonTextureId);
                }
                mapToFill.isOverTexturableImage = true;

                // The background flag only applies when the button texture was set explicitly, not
                // when it came from the action fallback.
                if (this.buttonTextureID != 0 && this.buttonTextureWithBackground != null) {
                    mapToFill.isOverTexturableImage = !this.buttonTextureWithBackground;
                }
            } else if (this.isSummon() && this.getSummonedUnitType() != -1) {
                imageFromUnit(c, tm, newColor, getSummonedUnitType(), mapToFill);
            } else if (this.isTransform()) {
                // Transform image order: forced unit type, then a single explicit target, then the
                // summoner's single first transform target, then the generic transform texture.
                if (getForcedTransformUnitType() != null) {

                    imageFromUnit(c, tm, newColor, getForcedTransformUnitType(), mapToFill);
                } else if (this.transformTo != null && this.transformTo.targetUnitTypes.length == 1) {

                    imageFromUnit(c, tm, newColor, this.transformTo.targetUnitTypes[0], mapToFill);

                } else if (summoner.transformTo1 != null && summoner.transformTo1.targetUnitTypes.length == 1) {
                    imageFromUnit(c, tm, newColor, summoner.transformTo1.targetUnitTypes[0], mapToFill);


                } else {
                    if (isRuntime) {
                        mapToFill.tiledTextureRegion = PreparedTextures.get(c, tm, PreparedTextures.TEXTURE_ACTION_TRANSFORM, newColor);
                    }
                    mapToFill.imageName = PreparedTextures.IMG_TEXTURE_ACTION_TRANSFORM;
                    mapToFill.isOverTexturableImage = true;
                }


            } else if (this.requires != null && this.requires.size() > 0) {
                imageFromUnit(c, tm, newColor, this.requires.get(0), mapToFill);

            }
            // When no branch matches, imageName stays null and both texture fields keep their
            // initial values.
            return mapToFill;
        }

        public TextureOrImageName getSmartImageNameOfEffect(Unit summoner) {
            // Passes null for both the texture manager and the color, so no texture is loaded and
            // only names are filled.
            return getSmartImageOfEffect(null, null, summoner);
        }


        /**
         * Result of getSmartImageOfEffect: the image name, whether the image may be drawn over a
         * texture, and the loaded region when one was loaded at runtime.
         */
        public class TextureOrImageName {

            public String imageName;
            boolean isOverTexturableImage = false;
            TiledTextureRegion tiledTextureRegion = null;

        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        /**
         * this is a graphical effect
         *
         * @param indicatorTextureID the indicatorTextureID to set
         */
        public void setIndicatorTextureID(int indicatorTextureID) {
            this.indicatorTextureID = indicatorTextureID;
        }

        /**
         * this is a graphical effect
         *
         * @return the indicatorTextureID
         */
        public int getIndicatorTextureID() {
            return indicatorTextureID;
        }

        public boolean isSticky() {
            // Returns true for every def.
            return true;
        }


    }

    /**
     * Static, and not registered anywhere; each environmental or target-and-area def holds its own
     * instance.
     */
    public static class EffectDefEnvironmental {

        public EffectDefEnvironmental(float density, int range) {
            super();
            this.density = density;
            this.range = range;
        }

        public float density;
        /**
         * in tiles
         */
        public int range;
    }

    public enum EeffectTargets {
        HIMSELF, FRIENDLY, FRIENDLY_BUT_NOT_ME, ENEMY, ENEMY_OR_FRIENDLY, ENEMY_OR_FRIENDLY_BUT_NOT_ME
    }

    public enum EeffectRemovesEnchants {
        ENEMYSPELLS, ALL, NONE
    }

    public enum EEffectTriggers {
        ON_DAMAGED, ON_DAMAGED_AMOUNT, ON_DIED, ON_KILL_ENEMY, ON_DAMAGES, ON_DAMAGES_AMOUNT
    }

    public enum ECost {
        SACRIFICE_UNIT, SACRIFICE_HP_AMOUNT, SACRIFICE_POWER_AMOUNT, SACRIFICE_UNIT_COST_SUM, NEARBY_CORPSE, ACTION_POINT
    }

    /**
     * The behaviour decides needsImmediateExecution, isAura and isEnchantment, and initChecks
     * allows trigger lists only with TRIGGERED_EFFECT.
     */
    public enum EeffectBehaviours {
        INSTANT, ENCHANTMENT, ENCHANTMENT_VANISHING, INSTANT_REPETITIVE_VANISHING, REPETITIVE_VANISHING,
        REPETITIVE_VANISHING_ENCHANTMENT, SUSPENDED, TRIGGERED_EFFECT, EFFECT_SPELL, AURA_EFFECT
    }

    /**
     * Flags kept in EffectDef.specs and read through hasSpec; a def can carry any number of them.
     */
    public enum ESpec {
        BYPASS_SPELL_RESISTANCE,
        /**
         * If target HP is high enough (~+20%), it can dodge this kind of spell. For example Bless
         */
        RESISTED_BY_DODGE_MELEE,
        /**
         * If target ABILITY is high enough (~+20%), it can dodge this kind of spell. For example a Firespell
         */
        RESISTED_BY_DODGE_RANGED,
        /**
         * If target HP is high enough (~+20%), it can shrugz this kind of spell. For example an animation is halfed
         */
        RESISTED_BY_HP,
        /**
         * If target ABILITY is high enough (~+20%), it can shrugz this kind of spell. For example a flamebath is halfed
         */
        RESISTED_BY_POWER,

        /**
         * The effect is a negative effect. For example Poison.
         */
        IS_NEGATIVE_EFFECT,
        /**
         * When the spell is successfully cast, it cannot be cast again for a given amount of time
         */
        IS_COOLDOWN_ON_SPAWN,
        /**
         * When the spell is successfully cast, it has only a given use in a given period of time.
         */
        IS_COUNTDOWN_ON_SPAWN,
        /**
         * With castRangeModifier 0 the effect does not count as a ranged spell
         */
        IS_EFFECT_RANGE_ABSOLUTE,
        IS_EFFECT_RANGE_IS_RANGE_ATTACK,
        /**
         * when the mapgenerator creates terrain tile drawables (tmx AND also map editor live view),
         * it usually has a small chance of putting some areas of this terra. For example sand terrain in snow
         */
        IS_TERRAIN_SOURCE,
        /**
         * This effect not casted from AI instinct (for example prevent insane spending)
         */
        NO_AUTOCAST,
        /**
         * Cancels the enchantment after movement
         */
        WEARS_OFF_AFTER_MOVE,
        /**
         * Cancels the enchantment after an attack (UNIT TARGET or TC TARGET)
         */
        WEARS_OFF_AFTER_ATTACK,
        /**
         * Cancels the enchantment after using an ability
         */
        WEARS_OFF_AFTER_ABILITY_USE,

        /**
         * Unit can target TC itself  even when the TC is hidden behind units, can target TC immediately, as if the unit was in range
         */
        CAN_TARGET_TC_FIRST,
        /**
         * Unit can target TC itself  even when the TC is hidden behind units, can target TC api the unit met a targetable unit (full and closest)
         */
        CAN_TARGET_TC_FIRST_TARGETABLE,
        /**
         * Unit can attack other units that are inattackables
         */
        CAN_TARGET_INATTACKABLES,
        /**
         * Spell amount is percent of spellcaster strength
         */
        AMOUNT_BY_STRENGTH,
        /**
         * Spell amount is percent of the spellcaster hp
         */
        AMOUNT_BY_HP,

        /**
         * amount affected by strength or spellcasting ability skill
         */
        AMOUNT_BY_ABILITY,
        CHG_POWER_BY_ABILITY_MULTIPLY,

        CHG_POWER_BY_ABILITY_ADD,

        /**
         * Used on attack
         */
        CHG_POWER_BY_ATTACK_MULTIPLY,


        SET_TARGETED_UNIT_TYPE_ON_EFFECT_AFFECT,

        RUN_RELATED_EFFECT_FIRST,

        /**
         * Drops terrain onto each targeted tile
         */
        ENV_AFFECT_EACH_TILE,

        /**
         * if SystemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA, if neither updateableUnit neither the EffectDef doesn't have an effect that costs power or crystal,
         * the button won't be visible at all
         */
        HIDE_BUTTON_IF_NO_SPEC_COST_AVAILABLE;

    }

    /**
     * Groups by group id; a Group adds itself on construction.
     */
    public static SparseArrayToGson<Group> groups;
    /**
     * Reverse index from unit id to the ids of the groups containing it, filled as a side effect
     * of building Groups.
     */
    public static SparseArrayToGson<UnitGroup> unitGroups;
    public static SparseArrayToGson<PredefMessage> predefMessages;
    public static SparseArrayToGson<PredefMessageIndicator> predefMessagesIndicator;
    public static HashMap<String, TransformType> transformTypes;
    /**
     * Registers itself in predefMessagesIndicator by id when built.
     */
    class PredefMessageIndicator {
        int id;
        int spriteID;
        int soundID;

        public PredefMessageIndicator(int id, int spriteID, int soundID) {
            super();
            this.id = id;
            this.spriteID = spriteID;
            this.soundID = soundID;
            if (Const.predefMessagesIndicator == null) {
                Const.predefMessagesIndicator = new SparseArrayToGson<Const.PredefMessageIndicator>();
            }
            Const.predefMessagesIndicator.put(id, this);
        }

    }

    /**
     * Static and keyed by string id; getTransformation reads the transform back out.
     */
    public static class TransformType {
        String idString;
        Transform transform;

        public TransformType(String idString, Transform transform) {
            super();
            this.idString = idString;

            this.transform = transform;

            if (Const.transformTypes == null) {
                Const.transformTypes = new HashMap<String, TransformType>();
            }
            Const.transformTypes.put(idString, this);
        }

    }

    /**
     * A map terrain. Built with a TMX name it is a single type and also goes into the name index;
     * built with sub types it is a group of other terrain ids.
     */
    public class TerrainType {

        public int id;

        public String idString;
        String tmxTileTypeName;
        int introMapColor;
        public WorldMap.ETileType oldTileTypeForBackwardCompatibility;
        public boolean isWater = false;

        public int[] groupedTerrainTypes;

        /**
         * Registers under id and indexes tmxTileTypeName, so two types sharing a TMX name leave
         * the index pointing at whichever was built last.
         */
        public TerrainType(int id, String idString, String tmxTileTypeName, int introMapColor, WorldMap.ETileType oldTileTypeForBackwardCompatibility) {
            super();
            this.id = id;
            this.idString = idString;
            this.tmxTileTypeName = tmxTileTypeName;
            this.introMapColor = introMapColor;
            this.oldTileTypeForBackwardCompatibility = oldTileTypeForBackwardCompatibility;
            this.isWater = false;
            if (Const.terrainTypes == null) {
                Const.terrainTypes = new SparseArrayToGson<Const.TerrainType>();
            }
            Const.terrainTypes.put(id, this);
            if (Const.terrainTmxTileTypeNameIndex == null) {
                Const.terrainTmxTileTypeNameIndex = new HashMap<>();
            }
            Const.terrainTmxTileTypeNameIndex.put(tmxTileTypeName, id);
        }

        /**
         * Group form: no TMX name, no intro color and no old tile type, and it is not added to the
         * name index.
         */
        public TerrainType(int id, String idString, int[] subTypes) {
            super();
            this.id = id;
            this.idString = idString;
            groupedTerrainTypes = subTypes;
            if (Const.terrainTypes == null) {
                Const.terrainTypes = new SparseArrayToGson<Const.TerrainType>();
            }
            Const.terrainTypes.put(id, this);
        }

        public boolean isGroup() {
            return (groupedTerrainTypes != null);
        }

        public boolean isMeOrMyGroupMember(int theTileType) {
            // Recurses through nested groups, so every grouped id must already be in terrainTypes.
            // Example: group 50 of {1, 51}, where 51 groups {2, 3}, matches tile types 1, 2 and 3.
            if (isGroup()) {
                for (int t : groupedTerrainTypes) {
                    if (terrainTypes.get(t).isMeOrMyGroupMember(theTileType)) return true;
                }
                return false;
            } else {
                return (theTileType == this.id);
            }
        }

        public ArrayList<Integer> getUnpackedList() {
            // Flattens nested groups depth first into plain ids; ids reached through two paths
            // appear twice.
            ArrayList<Integer> ret = new ArrayList<>();
            if (isGroup()) {
                for (int t : groupedTerrainTypes) {
                    ret.addAll(terrainTypes.get(t).getUnpackedList());
                }
            } else {
                ret.add(this.id);
            }
            return ret;
        }

    }

    @Deprecated
    public static void addUnitModifierRel(int unitCategoryID, int modifiedCategoryID) {
        // Only logs when Defines.isL() is true; the category names it prints must exist in
        // CategoryHandler.categories.
        if (Defines.isL()) {
            Log.v("translateInAnUnitlist", "unitModifierRel: " + CategoryHandler.categories.get(unitCategoryID).categoryName + " mod:" + CategoryHandler.categories.get(modifiedCategoryID).categoryName);
        }
        if (Const.unitModifierRel == null) {
            Const.unitModifierRel = new SparseArrayToGson<HashSet<Integer>>();
        }
        // Creates the set for a modifying category the first time that category is seen.
        HashSet<Integer> p = Const.unitModifierRel.get(unitCategoryID);
        if (p == null) {
            p = new HashSet<Integer>();
            Const.unitModifierRel.append(unitCategoryID, p);
        }
        if (!p.contains(modifiedCategoryID)) {
            p.add(modifiedCategoryID);
        }
    }

    /**
     * Keyed by modifiedCategoryID, the reverse of addUnitModifierRel.
     */
    public static void addUnitNOTModifierRel(int unitCategoryID, int modifiedCategoryID) {
        if (Const.unitNotModifierRel == null) {
            Const.unitNotModifierRel = new SparseArrayToGson<HashSet<Integer>>();
        }
        HashSet<Integer> p = Const.unitNotModifierRel.get(modifiedCategoryID);
        if (p == null) {
            p = new HashSet<Integer>();
            Const.unitNotModifierRel.append(modifiedCategoryID, p);

        }
        if (!p.contains(unitCategoryID)) {
            p.add(unitCategoryID);
        }
    }

    public static  boolean isBuildableInGroup(int unitType, int groupID) {
        // An unknown group id gives false rather than an error.
        Group g = Const.groups.get(groupID);
        if (g == null) return false;

        // A result of -1 from arrayFind means the unit is not in the group.
        return (ZTSPacket.arrayFind(g.units, unitType)!=-1);
    }

    public ArrayList<Const.PredefMessage> predefMessagesGetFilteredList(GameMessages.EMessageTargetType msgTargetType) {
        // Keeps messages whose hasTargetType accepts the type. Messages with a null type array
        // pass for every type, while the system messages, built with empty arrays, never pass.
        ArrayList<Const.PredefMessage> ret = new ArrayList<>();
        for (int i = 0; i < Const.predefMessages.size(); i++) {
            int key = Const.predefMessages.keyAt(i);
            Const.PredefMessage pm = predefMessages.get(key);
            if (pm.hasTargetType(msgTargetType)) {

                ret.add(pm);
            }
        }
        return ret;
    }

    /**
     * Building a Group also records its id in each member's UnitGroup; a unit listed twice gets
     * the group id twice.
     */
    public class Group {
        int groupId;
        int[] units;

        public Group(int groupId, int[] units) {
            super();
            this.groupId = groupId;
            this.units = units;

            if (Const.groups == null) {
                Const.groups = new SparseArrayToGson<Const.Group>();
            }
            Const.groups.put(groupId, this);
            // Must exist before any UnitGroup is built, because the UnitGroup constructor puts
            // itself into it.
            if (Const.unitGroups == null) {
                Const.unitGroups = new SparseArrayToGson<Const.UnitGroup>();
            }
            for (int unit : units) {
                UnitGroup ug = unitGroups.get(unit);
                if (ug == null) {
                    // The new UnitGroup registers itself, so later groups containing this unit
                    // find and extend it.
                    ug = new UnitGroup(unit);
                }
                ug.groups.add(groupId);
            }
        }

    }

    /**
     * Holds, per unit id, the ids of every group that lists it; it is only ever created from
     * Group.
     */
    public class UnitGroup {
        int unitId;
        ArrayList<Integer> groups;

        public UnitGroup(int unitId) {
            super();
            this.unitId = unitId;
            groups = new ArrayList<Integer>();

            Const.unitGroups.put(unitId, this);
        }
    }

    public class PredefMessage {
        GameMessages.EMessageTargetType[] enabledTargetTypesForUser;
        public int textID;
        public int shortTextID;
        public int id;
        public PredefMessage(int id, int shortTextID , int textID, GameMessages.EMessageTargetType[] enabledTargetTypesForUser) {
            super();
            this.id = id;
            this.textID = textID;
            this.enabledTargetTypesForUser = enabledTargetTypesForUser;
            this.shortTextID = shortTextID;
            if (Const.predefMessages == null) {
                Const.predefMessages = new SparseArrayToGson<Const.PredefMessage>();
            }
            Const.predefMessages.put(id, this);
        }

        public boolean hasTargetType(GameMessages.EMessageTargetType msgType) {
            // null means every target type is allowed; an empty array allows none.
            if (enabledTargetTypesForUser == null) return true;
            for (GameMessages.EMessageTargetType t : enabledTargetTypesForUser) {
                if (t == msgType) return true;
            }
            return false;
        }
    }

    public static int translateTerrainTypeIDString(String idString) {
        // Linear scan by idString over plain and grouped types; -1 when the map is missing or no
        // type matches.
        if (terrainTypes == null) return -1;
        for (int i = 0; i < terrainTypes.size(); i++) {
            if (ZTSPacket.cmpString(terrainTypes.valueAt(i).idString, idString)) return Const.terrainTypes.keyAt(i);
        }
        return -1;
    }

    public static Integer getTerrainIDByTypeName(String terrainName) {
        // null both when the index does not exist yet and when the name is unknown.
        return Const.terrainTmxTileTypeNameIndex!=null?Const.terrainTmxTileTypeNameIndex.get(terrainName):null;


    }


    public static int translateEffectDefIDString(String idString) {
        // Matches on effectNameString, the resource entry name; the first match by index wins.
        for (int i = 0; i < effectDefs.size(); i++) {
            if (ZTSPacket.cmpString(effectDefs.valueAt(i).effectNameString, idString)) return Const.effectDefs.keyAt(i);
        }
        return -1;
    }

    public static Transform getTransformation(String idString) {
        // null when the id was never registered.
        TransformType t = transformTypes.get(idString);
        if (t == null) return null;
        return t.transform;
    }

    /**
     * Registers the built-in categories, messages and effect defs, then orders the effect defs by priority
     */
    public void initSystemValues() {

        // Write position into effectDefIDInPriorOrder, advanced once per sorted def.
        int i = 0;

        // Built-in categories 100 to 103 are created before any effect def is loaded.
        new CategoryHandler.Category(102, "CAT_ARCHER", R.string.SYS_CAT_ARCHER, Defines.IMG_HUD_MAPEDIT_RANGED, Defines.IMG_HUD_MAPEDIT_RANGED, false);
        new CategoryHandler.Category(103, "CAT_BUILDING", R.string.SYS_CAT_BUILDING, Defines.IMG_HUD_MAPEDIT_BUILDING, Defines.IMG_HUD_MAPEDIT_BUILDING, false);
        new CategoryHandler.Category(101, "CAT_INFANTRY", R.string.SYS_CAT_INFANTRY, Defines.IMG_HUD_MAPEDIT_CLOSECOMBAT, Defines.IMG_HUD_MAPEDIT_CLOSECOMBAT, false);
        new CategoryHandler.Category(100, "CAT_SHIP", R.string.SYS_CAT_SHIP, Defines.IMG_HUD_MAPEDIT_SHIPS, Defines.IMG_HUD_MAPEDIT_SHIPS, false);

        // The system messages use the negative ids below and empty target type arrays, so no user
        // message filter ever lists them.
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_ALLY_RESIGNED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_ALLY_RESIGNED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_ALLY_KILLED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_ALLY_KILLED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_RESIGNED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_RESIGNED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_ASSASSIN_REVEALED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_ASSASSIN_REVEALED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_ASSASSIN_KILLED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_ASSASSIN_KILLED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_ASSASSINATED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_ASSASSINATED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_SKIPPED, 0 , R.string.PREDEF_SYSTEM_MESSAGE_SKIPPED, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_STOLE_TECH, 0 , R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_STOLE_TECH, new GameMessages.EMessageTargetType[]{});
        new PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE, 0 , R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE, new GameMessages.EMessageTargetType[]{});



        // Both system defs use the -1 property changer, so hasPropertyChangerUnitID is false for
        // them.
        new EffectDef(SYSTEM_EFFECT_DEF_ID_MULTI_EFFECT, 0, -1, -1, PreparedTextures.TEXTURE_MULTIPLE_EFFECTS, 0, 0, 0, 1f, 0, Const.EeffectBehaviours.INSTANT, Const.EeffectTargets.FRIENDLY, 0);
        new EffectDef(SYSTEM_EFFECT_DEF_ID_MULTI_AURA, 0, -1, -1, PreparedTextures.TEXTURE_MULTIPLE_AURAS, 0, 0, 0, 1f, 0, Const.EeffectBehaviours.INSTANT, Const.EeffectTargets.FRIENDLY, 0);

        // Priorities must be set before sorting: the comparator throws on any def whose priority
        // is null.
        setPri(SYSTEM_EFFECT_DEF_ID_MULTI_EFFECT, 0);
        setPri(SYSTEM_EFFECT_DEF_ID_MULTI_AURA, 0);
        Log.e("Load Time", "loadEffectsFromJsons start");
        // Every def loaded here also needs a priority, or the sort below fails with an INIT ERROR.
        loadEffectsFromJsons();
        Log.e("Load Time", "loadEffectsFromJsons end");

        // Sized after loading, so it covers the system defs and every loaded def.
        effectDefIDInPriorOrder = new int[effectDefs.size()];
        ArrayList<EffectDef> eds = new ArrayList<EffectDef>();


        for (int l = 0; l < effectDefs.size(); l++) {
            int key = effectDefs.keyAt(l);
            EffectDef t = effectDefs.get(key);

            eds.add(t);
        }
        // reverseOrder puts the highest priority first. Example: priorities 0, 5, 3 give ids in
        // order 5, 3, 0; equal priorities keep their registry order because the sort is stable.
        Collections.sort(eds, Collections.reverseOrder(new Const.ListEffectDefComparator()));
        for (EffectDef t : eds) {
            effectDefIDInPriorOrder[i++] = t.effectDefID;

        }


    }

    private void loadEffectsFromJsons() {
        AssetManager am = ZTSApplication.getContext().getAssets();
        // Cleared first so that the list only reflects this load pass.
        LoadEffectDefs.throwLoadEffectDefinitionException.clear();

        for (String fileName : FileManager.listAssetFileNames(am, "effects")) {
            // Any asset name containing "zip" is skipped; every other file in the folder is
            // loaded.
            if (!fileName.contains("zip")) {
                LoadEffectDefs.loadEffectDefinition(am, fileName, null);
            }
        }
    }

    public static void setPri(int effectDefId, int pri) {
        EffectDef eff = Const.effectDefs.get(effectDefId);
        // An id that is not registered is ignored without error.
        if (eff == null) return;
        eff.setPriority(pri);
    }

    /**
     * Effect ids sorted by descending priority; filled by initSystemValues and null before it
     * runs.
     */
    public static int[] effectDefIDInPriorOrder;

    public class ListEffectDefComparator implements Comparator<EffectDef> {
        @Override
        public int compare(EffectDef o1, EffectDef o2) {
            // Fails loudly so that a def without a priority is reported by id instead of ending up
            // at an arbitrary place.
            if (o1.getPriority() == null || o2.getPriority() == null) {
                throw new RuntimeException("INIT ERROR: No effectdef priority given! : " + o1.effectDefID + " or:" + o2.effectDefID);
            }
            return o1.getPriority().compareTo(o2.getPriority());
        }
    }




    /**
     * Negative ids from -100 to -109 for the system messages that initSystemValues registers.
     */
    public static final int PREDEF_SYSTEM_MESSAGE_ALLY_RESIGNED = -100;
    public static final int PREDEF_SYSTEM_MESSAGE_ALLY_KILLED = -101;
    public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED = -102;
    public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_RESIGNED = -103;

    public static final int PREDEF_SYSTEM_MESSAGE_ASSASSIN_REVEALED = -104;
    public static final int PREDEF_SYSTEM_MESSAGE_ASSASSIN_KILLED = -105;//assassin killed
    public static final int PREDEF_SYSTEM_MESSAGE_ASSASSINATED = -106;//target killed
    public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_SKIPPED = -107;
    public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_STOLE_TECH = -108;
    public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE = -109;






}
