/*
 * Holds one game unit's stats and its state during a game, and most unit behaviour runs through
 * it. Stats come from the type's sample or UI definition through alterUnitProperties.
 * applyPropChange then adds the owner's property-changer techs, or subtracts them with undo.
 * Movement, actions and pre-rolled random numbers are per-turn state: initFinalize fills them,
 * unitNextTurn refills them and the consume methods spend them. Carrying forms a tree through
 * carriedUnits and carriedBy, which position, targeting and stepping checks walk. Factory
 * production advances through currentlyBuilding at each unitStartNewTurn. Many checks read the
 * type's shared sample rather than this instance.
 */
package com.tellevan.strategylibrary;
import android.content.Context;
import android.util.Log;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const.ESpec;
import com.tellevan.strategylibrary.Const.EeffectRemovesEnchants;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.WorldMap.Tile;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.KtTools;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.Transform;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Serializable game unit. The fields map, validTargets, invalidTargets and carriedBy are transient
 * and come back null after deserialization.
 * Fields marked transient are not serialized and come back as null after deserialization, so map,
 * carriedBy, unitCanBuildTheseTypes and the build cache must be set again before use.
 * Transient fields are not written by Java serialization, so they are null on a deserialized
 * instance.
 */
public class Unit extends Buildable implements Serializable {


	/**
	 * Set on a carrier by assignCalledCarrier to the unit whose CallCarrier it answers. While it
	 * points at another unit, assignCalledCarrier refuses to pair this carrier again, and
	 * deassignCalledCarrier clears it. It is transient, so a deserialized carrier has no pairing.
	 */
	transient Unit aiAssignedCarrierForThisUnit = null;


	/**
	 * This is an inner class, not a static one, so every instance holds a reference to its
	 * enclosing Unit. assignedCarrier stays null until something sets it.
	 * Non-static inner class: each instance keeps a reference to the Unit that created it.
	 * Non-static inner class, so each instance is tied to an enclosing Unit.
	 */
	public class CallCarrier {
		/**
		 * Null until assignCalledCarrier on the enclosing unit succeeds, and set back to null by
		 * deassignCalledCarrier.
		 */
		public Unit getAssignedCarrier() {
			return assignedCarrier;
		}

		/**
		 * registerCallCarrier builds these from the map's own tile locations. callType is compared
		 * against CALL_WATER_CARRIER and CALL_LAND_CARRIER by its users, but the constructor
		 * stores any value unchecked.
		 */
		public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed, WorldMap.TileLocation rendezvousLoc) {
			this.callType = callType;
			this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
			this.setTileRendezvous(rendezvousLoc);
		}

		int callType;
		public static final int CALL_WATER_CARRIER = 1;
		public static final int CALL_LAND_CARRIER = 2;
		/**
		 * Written directly by the outer Unit's assignCalledCarrier and deassignCalledCarrier,
		 * which also set the carrier's aiAssignedCarrierForThisUnit, so the two links change
		 * together.
		 */
		Unit assignedCarrier;
		//the final location the unit was headed to before calling the carrier
		WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;
		/**
		 * The location where the carried unit and the carrier meet for loading
		 */
		private WorldMap.TileLocation tileRendezvous;

		public WorldMap.TileLocation getTileRendezvous() {
			return this.tileRendezvous;
		}

		public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
			this.tileRendezvous = tileRendezvous;
		}
	}

	/**
	 * Set together with aiTaskScore by setAiTask; clearAiTask nulls the task but leaves the score
	 * in place. Both are transient and come back empty after deserialization.
	 */
	private transient Ai.AiTask aiTask;
	//score for the current Ai.AiTask
	private transient float aiTaskScore;
	/**
	 * Slot keys for weaponEffects and weaponEffectOptions: the negative values are the heal, mend
	 * and spellcast ability slots, the positive ones the two weapon slots. getSlotByName turns the
	 * constant names into these values, and the EffectManager calls in this class pass them as the
	 * slot argument.
	 */
	public static final transient int WEAPON_EFFECT_SLOT_HEAL = -1;
	public static final transient int WEAPON_EFFECT_SLOT_MEND = -2;
	public static final transient int WEAPON_EFFECT_SLOT_SPELLCAST = -3; //spellcasting abilities
	public static final transient int WEAPON_EFFECT_SLOT_WP_1 = 1; //first weapon
	public static final transient int WEAPON_EFFECT_SLOT_WP_2 = 2; //second weapon

	/**
	 * setWayPoint switches between WAYPOINT_GO and NORMAL, and stanceToStandGround and
	 * stanceToNormal set the other stances used here. isStance treats a null stance as NORMAL,
	 * which covers units restored from data without the field.
	 */
	public enum EUnitStance {
		NORMAL,
		AI_CONTROL,
		WAYPOINT_GO,
		WAYPOINT_ATTACK,
		STAND_GROUND,
		STAND_GROUND_TILL_HEALED,
		STAND_GROUND_NO_ATTACK,
	}

	;

	/**
	 * Must stay fixed so that saved units still deserialize after the class changes; a different
	 * value makes existing serialized units fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 6923299089011476046L;

	/**
	 * Step and walk blocking results for units.
	 */
	public static final int CAN_STEP_INTO = 3;
	/**
	 * canStepOnTile and canMoveToTile use the bare values -1, 2, 3 and 4 rather than these names.
	 * Those values mean blocked, free, enter the unit on the tile as its cargo, and pass through
	 * it, which matches NO_STEP, CAN_STEP, CAN_STEP_INTO and CAN_GO_TRU.
	 */
	public static final int CAN_GO_TRU = 4;
	public static final int CAN_STEP = 2;
	public static final int CAN_STEP_IF_GREATER = 1;
	public static final int NO_STEP_BUT_AIM = 1;
	public static final int NO_STEP = -1;
	public static final int NO_STEP_BUT_HEAL = -2;
	public static final int NO_STEP_BUT_MEND = -3;

	public static final int BLOCKING_TYPE_NORMAL = 0;
	public static final int BLOCKING_TYPE_ENEMY_NOT = 1;
	public static final int BLOCKING_TYPE_NOBODY = 2;
	public static final int BLOCKING_TYPE_NOBODY_AND_NO_WATER = 3;

	public static final transient int NO_UNIT = -1;

	public enum EFacingDirection {LEFT, RIGHT, NOFLIP};

	/**
	 * Lazy cache filled by getAllUnitTypes on its first call. Only null is checked, so the first
	 * result is kept; setting it back to null makes the next call rebuild it.
	 */
	public static int[] allUnitTypes;
	public static int[] buildOrderUnitsLoaded;
	public static int[] buildOrderTechsLoaded;
	public static int[] buildNotOrderUnitsLoaded;
	public static LoadBuildables.BuildTarget[] buildTargets;
	public static LoadBuildables.OtherSettings otherSettings;
	/**
	 * Cleared by translateBonusListIfNeeded after every bonus-list translation, so it only holds
	 * errors from the translation in progress.
	 */
	static ThrowedExceptions translateAllJsonNamingsErrors = new ThrowedExceptions();
	public static final int AFFECT_CASTED = 0;
	public static final int AFFECT_BORN_WITH = 1;
	public static final int AFFECT_AURA = 2;
	public static final int AFFECT_TERRAIN = 3;
	/**
	 * Spec actions that mark the changer tech or effect itself rather than a property it grants.
	 * applyPropChangeSpecUnitActions drops them from a changer's list before adding its actions to
	 * the affected unit or removing them.
	 */
	public static ArrayList<ESpecUnitAction> notAddableESpecUnitAction;
	static {
		// Filled in the static initializer, so the list exists before any instance calls
		// applyPropChangeSpecUnitActions.
		notAddableESpecUnitAction = new ArrayList<Unit.ESpecUnitAction>();
		notAddableESpecUnitAction.add(ESpecUnitAction.TECH_IS_PROP_CHANGER);
		notAddableESpecUnitAction.add(ESpecUnitAction.TECH_AGE);
		notAddableESpecUnitAction.add(ESpecUnitAction.TECH_LEVEL_UP);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_ALL_TECH_MEMBER);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_NOT_ALL_TECH_MEMBER);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_TECH_DEFAULT_FOR_AI);
		notAddableESpecUnitAction.add(ESpecUnitAction.PROD_SPEEDUP);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_AFFECT);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_NOT_FOR_UNDERCONSTR);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_REDUCED_BY_ARMOR);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_NOT_FOR_UNDERCONSTR);

	}

	transient int[][] cachedHighlight;
	transient long cachedHighlightID = 0;

	/**
	 * Transient: a deserialized unit has a null player until setPlayer runs. playerIndex and
	 * playerGlobalID, which setPlayer also writes, are serialized and survive.
	 */
	private transient Player player;

	/**
	 * At most one pending carrier call: registerCallCarrier returns early while this is set.
	 * unRegisterCallCarrier first drops any carrier pairing and then clears it.
	 */
	private transient CallCarrier aiCallCarrier;
	/**
	 * Raw counter lists copied from a sample. Readers such as getBestAgainstMeForProduction go
	 * through bestAgainstMeGroundGet and bestAgainstMeWaterGet, which resolve them together with
	 * the trn lists.
	 */
	public ArrayList<Integer> bestAgainstMeGround;
	public ArrayList<Integer> bestAgainstMeWater;
	/**
	 * Transient carry rules. canCarryMeCheck reads them from the carrier's sample through
	 * canCarryTheseGet and canNotCarryTheseGet, not from this instance.
	 */
	public transient int[] canCarryThese;
	public int[] canNotCarryMe;
	public transient int[] canNotCarryThese;
	/**
	 * Only setRowColumn writes row and column. carryMe gives a unit carried by a mobile carrier
	 * -1,-1, so position reads must go through getSafeRow and getSafeCol, which ask the carrier.
	 */
	private int column;
	public transient int[] detectedStealthUnits;
	public ArrayList<Integer> emulatesTerrains;
	/**
	 * Per-instance cache of getFactoryBuildableUnitTypes. removeUnitLevelCaches clears it on every
	 * setPlayer and at each unitStartNewTurn, because the answer depends on the owner's techs.
	 */
	transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
	@Deprecated
	public int[] haveBonusAgainst;
	/**
	 * Bonus values keyed by target unit type. Lookups go through haveBonusAgainstMappedGet, which
	 * always reads this type's sample, so getBonusAgainst ignores a value set on an instance.
	 */
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
	@Deprecated
	public float[] haveBonusValueAgainst;
	public float hpMax;
	/**
	 * EffectAffect stores this id as effectCasterUnitID to record which unit cast an effect.
	 */
	private int id;
	public transient int[] invalidTargets;
	/**
	 * Transient fields are not serialized. After deserialization they hold null or 0 until they
	 * are set again, and the map is repaired at the turn start.
	 */
	//non serialized fields:
	public transient WorldMap map;
	/**
	 * Queue of pre-rolled Math.random values that nextRandomFill keeps at least maxActionCount + 2
	 * long. It is not transient, so pending rolls are saved and restored with the unit.
	 */
	ArrayList<Double> nextRandom;
	/**
	 * playerGlobalID follows the current owner. playerGlobalIDCreator is set by the first
	 * setPlayer that finds it empty and then kept, so a converted or occupied unit still records
	 * its first owner.
	 */
	String playerGlobalID;
	String playerGlobalIDCreator;
	/**
	 * Index of the owning player
	 */
	public int playerIndex;
	public float power;
	private int row;
	/**
	 * Compared with the unit distance in canSeeUnit: a unit of another player farther away than
	 * this is not returned.
	 */
	public int sight;
	/**
	 * Read only from the sample through terrainAffGet, which runs the name translation for sample
	 * units. A null or empty list makes canStepOnTile use the movement flags instead.
	 */
	public transient ArrayList<TerrainAffinity> terrainAff;
	/**
	 * Transform definitions shared by reference with the sample in alterUnitProperties. The
	 * getTransform... methods resolve the player-specific variant through Transform.getTransform.
	 */
	public transient Transform transformOnDie;
	public transient Transform transformOnRevive;
	public transient Transform transformTo1;
	public transient Transform transformTo2;
	/**
	 * The trn fields hold the untranslated names from the definition files. alterUnitProperties
	 * copies them by reference, and the ...Get methods near the end of the class resolve them into
	 * type ids through LoadUnitDefinitions.
	 */
	public UnitList trnBestAgainstMeGround;
	public UnitList trnBestAgainstMeWater;
	public Bonus[] trnBonusList;
	public UnitList trnBuilders;
	public UnitList trnCanCarryThese;
	public UnitList trnCanNotCarryMe;
	public UnitList trnCanNotCarryThese;
	public String[] trnCategories;
	public UnitList trnDetectedStealthUnits;
	public String[] trnEffectAffectTurnsLeft;
	public String[] trnEmulatesTerrains;
	public UnitList trnEquivalents;
	public UnitList trnInValidTargets;
	public UnitList trnModifiers;
	public String[] trnRaces;
	public UnitList trnRequires;
	public UnitList trnRevokerTechs;
	public String[] trnSpecUnitActions;
	public String trnTransformOnDie;
	public String trnTransformOnRevive;
	public String trnTransformTo1;
	public String trnTransformTo2;
	public String trnUpgradeAncestor;
	public UnitList trnValidTargets;
	public WalkTerrain[] trnWalkTerrain;
	public TrnWeaponEffect[] trnWeaponEffects;
	public transient IUiUnitReference uiReference;
	/**
	 * Read from the sample by getFactoryBuildableUnitTypes; each listed type is then filtered
	 * through isFactoryCanBuildUnitType.
	 */
	public transient ArrayList<Integer> unitCanBuildTheseTypes;
	/**
	 * Built by initUnitTiles from the current safe position. getUnitTiles rebuilds it only while
	 * it is null, and setRowColumn does not reset it, so after a move it keeps the old tiles until
	 * initUnitTiles runs again.
	 */
	transient WorldMap.TileLocation[] unitTiles;
	public transient int[] validTargets;
	/**
	 * Serialized target tile. Setting it through setWayPoint also sets the stance, and
	 * goToWayPoint clears it once the unit stands on it.
	 */
	public WorldMap.TileLocation wayPoint;
	public SparseIntArrayToGson weaponEffectOptionCooldown;
	/**
	 * Field initializers do not run when Java deserializes a Serializable class, so this is null
	 * on a restored unit; getTaskManager recreates it.
	 */
	private transient TaskManager taskManager = new TaskManager();
	public boolean needOccupacyDisplay = false;
	// unit size in tiles
	public int unitSizeRow = 1;
	/**
	 * The footprint spans unitSizeRow rows upward from the anchor row and unitSizeCol columns to
	 * the right, as getUnitTilesWithStartTile lays it out. Both 1x1 and 0x0 count as single-tiled.
	 */
	public int unitSizeCol = 1;
	/**
	 * Changed by setWayPoint, stanceToStandGround and stanceToNormal, and read through isStance.
	 */
	private EUnitStance unitStance = EUnitStance.NORMAL;
	/**
	 * Boxed so it can hold null, which is its default, as a third state besides true and false.
	 * null means the flag is not set, and isDisabled treats it as false.
	 */
	public Boolean isSetDisabled = null;
	public int cosmeticID = 0;
	//by default
	public int rangeAttack = 1;
	// ranged unit can not attack targets below this range
	public int rangeAttackMin = 0;
	public boolean attackTypeArrow = false;
	public boolean attackTypeBurningRock = false;
	/**
	 * On a changer, a non-zero value makes applyPropChangeHpMaxHandler scale the target's hpMax by
	 * this factor instead of adding hpMax; hasHpMaxPercent tests exactly this.
	 */
	public float hpMaxPercent = 0;
	public int armorPierce = 0;
	public int armorNormal = 0;
	public boolean isOccupiableBuilding = false;
	public int maxActionCount = 1;
	public int powerBaseModifier = 0;
	/**
	 * getPowerRangePenaltyPercent reads powerRangePenaltyPercent as a whole-number percent and
	 * caps it at 100.
	 */
	public int powerRange = 0;
	public int powerRangePenaltyPercent = 0;
	public float powerRangePowerDrop = 0;
	/**
	 * Accuracy lost per tile of the target's movement range in getCenterOfAttackBasedOnAccuracy.
	 */
	public float powerAccuracyPenalty = 0;
	/**
	 * Dodge chances on a 0..1 scale; isProbabilitySuccess compares a roll from the defender's
	 * queue with them.
	 */
	public float dodgeRanged = 0;
	public float dodgeClose = 0;
	public float dodgeCounter = 0;
	@Deprecated
	public int rangeSwim = 0;
	/**
	 * rangeWalk and the deprecated rangeSwim, rangeFly and rangeFlySpace are all still read.
	 * getMovementRange takes their maximum, and canSwim, canWalk, canFly and canFlySpace each test
	 * one of them.
	 */
	public int rangeWalk = 0;
	@Deprecated
	public int rangeFly = 0;
	@Deprecated
	public int rangeFlySpace = 0;
	//if this unit can mend adjacent units. Value is how much.
	public int mendRate = 0;
	/**
	 * Heal amount per action. applyHeal multiplies it by the target's bonusHealing and by the
	 * bonus for healers garrisoned in the actor.
	 */
	public int healRate = 0;
	public int rangeHeal = 0;
	public int rangeMend = 0;
	public boolean canWalkWater = false;
	public boolean canWalkGround = true;
	public boolean canWalkHill = false;
	public boolean canWalkForest = false;
	public boolean canWalkSpace = false;
	public boolean canFlyAsteroid = false;
	public boolean canKillForest = false;
	public boolean canOccupyBuilding = false;
	// how many units it can carry
	public int carryCapacity = 0;
	/**
	 * canCarryMeNoCapacityChecked needs this true on the carried unit. canTransformUnitHere needs
	 * it true on the target type's sample when the unit is carried.
	 */
	public boolean canBeCarried = false;
	public boolean isCarriedUnitSurvivesIfIDie = false;
	// is the unit walkable through for an enemy unit
	@Deprecated
	public boolean isWalkableThrough = true;
	/**
	 * When false, isFactory() still answers true if the unit file data marks the type as a
	 * factory.
	 */
	public boolean isFactory = false;
	public boolean isFactoryThatNotAffectsFactoryLimits = false;
	public boolean canBuild = false;
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	/**
	 * A carrier with this false and a non-zero capacity is bridge-like (isBridgeLike). Its cargo
	 * stays visible, is targeted first, can shoot and can mend from it.
	 */
	public boolean isCarrierHidesCarriedUnits = true;
	public boolean isCarrierCanCarryUnderConstruction = false;
	public boolean isCarrierLetCarriedUnitsToShoot = false;
	/**
	 * Multiplier on healing received; 0 makes canBeHealed false. resetUnitProperties leaves it at
	 * 0 because its second assignment wins.
	 */
	public float bonusHealing = 0;
	public float bonusMending = 0;
	/**
	 * Used instead of bonusMending while the target is under construction, but only when non-zero.
	 * applyPropChange seeds it from bonusMending while it is still 0.
	 */
	public float bonusMendingWhenConstructing = 0;
	/**
	 * convertPossibility feeds spell chances through getChancePercentSum. convertResistance is
	 * subtracted as a fraction, and 1 or more makes canBeConverted false and the computed
	 * probability 0.
	 */
	public int convertRange = 0;
	public float convertPossibility = 0;
	public float convertResistance = 0;
	public float abilityPower = 0;
	/**
	 * Back link of carriedUnits, kept in step by carryMe, carryMeNoMore and setCarriedUnits. It is
	 * transient, so the carrying tree has to be rebuilt after deserialization.
	 */
	public transient Unit carriedBy = null;
	/**
	 * volatile, so a write to this field is visible to other threads without further locking.
	 * Volatile because other units read it when checking running technologies; readers should copy
	 * it to a local once, as isTechAlreadyRunningInOtherFactory does.
	 */
	public volatile ParamToBuild currentlyBuilding = null;
	/**
	 * Queued follow-up product. currentlyBuildingNext promotes it into currentlyBuilding and
	 * clears it; currentlyBuildingCancel clears it unless told to keep it.
	 */
	public ParamToBuild currentlyBuildingNextProduct = null;
	//the unit is currently carried but already shown on the map
	public boolean isCarriedButRevealed = false;
	public boolean isStealthUnit = false;
	public boolean canSeeStealthUnits = false;
	/**
	 * applyHp clears this the moment hp reaches hpMax and then runs onCreateUnitOnSpawned. While
	 * it is set the unit cannot move, act or mend, and it carries only if
	 * isCarrierCanCarryUnderConstruction.
	 */
	public boolean isUnderConstruction = false;
	/**
	 * On a changer tech, hp is an amount added by applyPropChangeHp rather than a health value,
	 * which is why alterUnitProperties copies it unchanged for technologies.
	 */
	public float hp = 0;
	/**
	 * On a changer, a fraction of the target's hpMax that applyPropChangeHp adds to its hp; a
	 * negative value marks the changer as lowering hp.
	 */
	public float hpPercent = 0;
	/**
	 * Created lazily by getCarriedUnits. resetUnitProperties sets it to null without clearing
	 * carriedBy on the units that were in it.
	 */
	private ArrayList<Unit> carriedUnits = null;
	/**
	 * Default percent for getRandomIsWaterToBeManufactured when the caller passes no percent.
	 */
	public transient int infoFactoryAffinityToWaterUnits = 0;
	public transient Set<Unit> infoCommonLakeTCs = null;
	/**
	 * Null means not loaded, and hasSpecUnitAction then falls back to the unit file data for the
	 * type. applyPropChangeSpecUnitActions adds and removes entries, and sets the array back to
	 * null when a removal empties it.
	 */
	public ESpecUnitAction[] specUnitActions = null;
	/**
	 * Slot-to-effect mapping cloned from the source in alterUnitProperties; the keys are the
	 * WEAPON_EFFECT_SLOT_ constants.
	 */
	public SparseIntArrayToGson weaponEffects = null;
	/**
	 * Key -3 holds all effect def indexes of the unit type
	 * Keyed by slot; this class reads key -3 from the type sample for cast and summon options.
	 */
	public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
	/**
	 * Effects attached to this unit. alterUnitProperties gives each unit its own clones, so turn
	 * counters are not shared with the sample.
	 */
	public ArrayList<EffectAffect> weaponEffectAffects = null;
	/**
	 * Raw value. Game logic reads getRemainingMovement, which returns 0 under the action-cost
	 * rules or inside a carrier that cannot unload.
	 */
	public int remainingMovement = 0;
	/**
	 * setRemainingActionCount keeps remainingAction equal to remainingActionCount > 0;
	 * isRemainingAction reads the count itself.
	 */
	private int remainingActionCount = 0;
	private boolean remainingAction = true;
	public EFacingDirection facingDirection = EFacingDirection.RIGHT;

	/**
	 * Marker type for the UI object stored in uiReference; it declares no methods.
	 */
	public interface IUiUnitReference {
	}

	// -------------------------------------------------------------

	/**
	 * Each field keeps its own maximum, so the result may mix the percent of one bonus with the value
	 * of another.
	 * Each field keeps its own maximum, so the result can mix sources: (0.2, 5) merged with
	 * (0.5, 3) gives (0.5, 5).
	 * Each field keeps its own maximum, so the result can mix two sources. Example: (10, 5)
	 * merged with (20, 2) gives (20, 5).
	 */
	public static class BonusValues {
		/**
		 * bonusPercent is a fraction: applyPropChange multiplies its factor by bonusPercent + 1,
		 * so 0.5 gives 1.5 times. bonusValue is added as a flat amount through addMagnitude when
		 * caster modifiers apply.
		 */
		public float bonusPercent;
		public float bonusValue;

		public BonusValues(float bonusPercent, float bonusValue) {
			this.bonusPercent = bonusPercent;
			this.bonusValue = bonusValue;
		}

		/** Keeps the larger of the current and the given values. */
		public void mergeBiggestValues(float bonusPercent, float bonusValue) {
			if (bonusPercent > this.bonusPercent) {
				this.bonusPercent = bonusPercent;
			}
			if (bonusValue > this.bonusValue) {
				this.bonusValue = bonusValue;
			}
		}

		public boolean isPositiveBonus() {
			// A single positive component is enough, even if the other is negative. For example,
			// (-10%, 3) counts as positive.
			// Positive if either the percent or the flat value is positive, even when the other is
			// negative.
			return bonusPercent > 0 || bonusValue > 0;
		}
	}

	/**
	 * Overrides several field defaults with 0 or false. Such a unit has a 0x0 footprint (still
	 * single-tiled), no attack range, no actions and no ground walking until properties are loaded
	 * into it.
	 */
	public Unit() {
		unitSizeRow = 0;
		unitSizeCol = 0;
		rangeAttack = 0;
		maxActionCount = 0;
		costTurn = 0;
		canWalkGround = false;
		isWalkableThrough = false;
		isCarrierHidesCarriedUnits = false;
	}

	/**
	 * type is set first because initUnitProperties looks up the sample or definition by it. With
	 * useDefinition false the type must have a sample, or initUnitProperties throws a
	 * RuntimeException.
	 */
	public Unit(WorldMap map, int type, boolean useDefinition) {
		this.type = type;
		initUnit(map);
		initUnitProperties(false, useDefinition);
	}

	public Unit(WorldMap map, int type) {
		this(map, type, false);
	}

	/**
	 * This and isEffectAffect both go through hasSpecUnitAction, so they see either the loaded
	 * actions or the file data for the type.
	 */
	public boolean isPropChanger() {
		return hasSpecUnitAction(Unit.ESpecUnitAction.TECH_IS_PROP_CHANGER);
	}

	public boolean isEffectAffect() {
		return hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_AFFECT);
	}

	public boolean isModifierTechOrEffect() {
		return this.isEffectAffect() || this.isPropChanger();
	}
	/**
	 * Called on the carrier with the carried unit as defender. Bridge-like carriers always allow
	 * shooting; otherwise a defender with CAN_NOT_ATTACK_WHEN_GARRISONED never may. In every other
	 * case the flag of the highest non-bridge carrier above this unit decides, or this unit's own
	 * flag when it is not carried.
	 */
	public boolean isCarrierLetsShoot(Unit defender) {
		if (this.isBridgeLike())
			return true;
		else if (defender.hasSpecUnitAction(ESpecUnitAction.CAN_NOT_ATTACK_WHEN_GARRISONED))
			return false;
		// getTopmostCarrier returns this unit itself when every carrier above it is bridge-like,
		// so the null branch below is only reached when this unit is not carried.
		Unit carrier = this.getTopmostCarrier(true);

		if (carrier != null) {
			return carrier.isCarrierLetCarriedUnitsToShoot;
		} else {
			return this.isCarrierLetCarriedUnitsToShoot;
		}
	}
	/**
	 * Transform effects pass whatever the carrier allows; all other effects follow the same rule
	 * as shooting.
	 */
	public  boolean isCarrierLetsCastThis(Unit defender, Const.EffectDef eff) {
		if (eff.isTransform()) {
			return true;
		} else {
			return this.isCarrierLetsShoot(defender);

		}

	}
	/**
	 * Untranslated bonus entry from the unit files. translateBonusListIfNeeded turns a sample's
	 * trnBonusList into haveBonusAgainstMapped.
	 */
	public static class Bonus {
		public float modifier;
		public float modifierValue;
		public String copyFromUnitBonus;
		public UnitList unitList;
		public Bonus(float m, float mV, UnitList uL) {
			super();
			this.modifier = m;
			this.modifierValue = mV;
			this.unitList = uL;
		}

		public Bonus() {
		}

	}
	public static class WalkTerrain {
		public String terrainType;
		public float modifier;
		public String copyFromUnitTerrain;

		public WalkTerrain(String t, float m) {
			super();
			this.terrainType = t;
			this.modifier = m;
		}
		public WalkTerrain() {
			super();
		}
	}
	public static class TrnWeaponEffect {
		public String effDefault;
		public String weaponSlot;
		public String[] effOptions;

		public TrnWeaponEffect (String slot, String[] eff, String effDefault) {
			this.weaponSlot = slot;
			this.effDefault = effDefault;
			this.effOptions = eff;
		}
		public TrnWeaponEffect () {
		}
	}

	/**
	 * Only translation or copying sets haveBonusAgainstMapped, so a non-null value tells
	 * translateBonusListIfNeeded that no second translation is needed.
	 */
	public boolean isTrnBonusListTranslated() {
		return this.haveBonusAgainstMapped != null;
	}

	/**
	 * Only stores the map. A unit whose map stays null counts as a sample (isSampleUnit), which
	 * changes the stealth, container and ownership checks in canStepOnTile.
	 */
	public void initUnit(WorldMap map) {
		this.map = map;
	}

	/**
	 * Built on first use from the file identifications, in the map's iteration order, then merged
	 * with the Game.units types. Later calls return the same array.
	 */
	public static int[] getAllUnitTypes() {
		if (allUnitTypes == null) {
			allUnitTypes = new int[FileHandling.fileIdentificationsUnit.size()];
			int u = 0;
			for (Map.Entry<Integer, FileHandling.FileIdentificationUnit> entry : FileHandling.fileIdentificationsUnit.entrySet()) {
				Integer unitTypeKey = entry.getKey();
				FileHandling.FileIdentificationUnit unitType = entry.getValue();
				allUnitTypes[u] = unitType.id;
				u++;
			}
			allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, Game.units.getAllUnitTypes());
		}
		return allUnitTypes;
	}

	/**
	 * The order matters. An optional reset comes first, then Game.units fills defaults, then the
	 * stats are copied from the UI definition or from the sample. initFinalize runs last and fills
	 * hp, movement, actions and the random queue from the copied values.
	 */
	public void initUnitProperties(boolean reset, boolean useDefinition) {
		if (reset) {
			resetUnitProperties();
		}

		Game.units.initUnitProperties(this);


		if (Defines.isL()) {
			Defines.logv("initUnitProperties", "on unit:" + this.name() + " type:" + type);
		}


		// A missing definition or stat sheet leaves the Game.units defaults in place, while the
		// sample path below throws when no sample exists.
		if (useDefinition) {
			if (Ui.isUnitDefinitionExists(this.type)) {
				Ui.UiUnit.UnitDefinition unitDef = Ui.unitDefinitions.get(this.type);
				if (unitDef.unitStatSheet != null) {
					if (unitDef.unitStatSheet.unit != null) {
						this.alterUnitProperties(unitDef.unitStatSheet.unit, unitDef.unitType, unitDef.unitTypeName, useDefinition);
					}
				}
			}
		} else {
			Unit unitSample = null;
			if (UnitSamples.hasSamples()) {
				unitSample = UnitSamples.getSample(this.type);
			}
			if (unitSample != null) {
				this.alterUnitProperties(unitSample, unitSample.type, unitSample.unitTypeName, useDefinition);
				if (Defines.isL()) {
					Defines.logv("alterUnitProperties", "INIT REAL UNIT from sample on unit:" + this.name());
				}
			} else {
				throw new RuntimeException("Unit type not found in sampleallunits!:" + this.unitTypeName + "typeid:" + this.type);
			}
		}

		initFinalize();


	}

	/**
	 * Recreates the manager when it is null, which is the case after deserialization because the
	 * field is transient.
	 */
	public TaskManager getTaskManager() {
		if (taskManager == null) {
			taskManager = new TaskManager();
		}
		return taskManager;
	}

	public static int translateUnit(String unitTypeName) {
		return FileHandling.translateUnitTypeNameToId(unitTypeName);
	}


	/**
	 * Several fields are assigned twice and the later value wins: canWalkForest, canOccupyBuilding
	 * and canBeCarried end false, and bonusHealing ends 0. The unit finishes with no movement and
	 * one action.
	 */
	public void resetUnitProperties() {
		this.costTurn = 1;
		this.sight = 0;
		this.needOccupacyDisplay = false;
		this.rangeAttack = 1;
		this.rangeAttackMin = 0;
		this.hpMax = 0;
		this.hpMaxPercent = 0;
		this.armorPierce = 0;
		this.armorNormal = 0;
		this.power = 0;
		this.powerBaseModifier = 0;
		this.powerRange = 0;
		this.powerRangePenaltyPercent = 0;
		this.powerRangePowerDrop = 0;

		this.maxActionCount = 1;

		this.dodgeRanged = 0;
		this.dodgeClose = 0;
		this.dodgeCounter = 0;

		this.rangeSwim = 0;
		this.rangeWalk = 0;
		this.rangeFly = 0;
		this.rangeFlySpace = 0;
		this.mendRate = 0;
		this.rangeHeal = 0;
		this.healRate = 0;

		this.canWalkHill = false;
		this.canWalkForest = true;
		this.canKillForest = false;
		this.canOccupyBuilding = true;
		this.carryCapacity = 0;
		this.canBeCarried = true;

		bonusHealing = 1;

		bonusMending = 0;


		this.convertRange = 0;
		this.convertPossibility = 0;
		this.convertResistance = 0;
		this.abilityPower = 0;

		this.haveBonusAgainst = null;
		this.haveBonusAgainstMapped = null;

		this.bestAgainstMeGround = null;
		this.bestAgainstMeWater = null;
		this.builders = null;
		this.grantorShopItems = null;
		this.canNotCarryMe = null;
		this.canCarryThese = null;
		this.canNotCarryThese = null;
		this.isCarriedButRevealed = false;
		this.isCarriedUnitSurvivesIfIDie = false;

		this.isCarrierRemovesTerrainDrawbacks = false;
		this.isCarrierHidesCarriedUnits = true;
		this.isCarrierCanCarryUnderConstruction = false;
		this.isCarrierLetCarriedUnitsToShoot = false;
		unitSizeRow = 1;
		unitSizeCol = 1;
		attackTypeArrow = false;
		attackTypeBurningRock = false;
		this.isOccupiableBuilding = false;
		powerAccuracyPenalty = 0;
		rangeMend = 0;

		canWalkWater = false;
		canWalkGround = true;
		canWalkHill = false;
		canWalkForest = false;
		canWalkSpace = false;
		canFlyAsteroid = false;
		canKillForest = false;
		canOccupyBuilding = false;
		carryCapacity = 0;
		canBeCarried = false;
		isCarriedUnitSurvivesIfIDie = false;

		isWalkableThrough = true;

		this.isFactory = false;
		this.isFactoryThatNotAffectsFactoryLimits = false;
		this.canBuild = false;

		bonusHealing = 0;
		bonusMending = 0;
		bonusMendingWhenConstructing = 0;

		this.convertRange = 0;
		this.convertPossibility = 0;
		this.convertResistance = 0;

		this.currentlyBuilding = null;
		this.isCarriedButRevealed = false;
		isStealthUnit = false;
		canSeeStealthUnits = false;

		this.isUnderConstruction = false;

		this.hp = 0;
		this.hpPercent = 0;
		carriedUnits = null;
		specUnitActions = null;
		emulatesTerrains = null;

		weaponEffects = null;
		this.setRemainingMovement(0);

		this.setRemainingActionCount(1);
	}
	
	/**
	 * Shallow copy: the list is new but the EffectAffect objects are shared. weaponEffectAffects
	 * must be non-null.
	 */
	public ArrayList<EffectAffect> getWeaponEffectsListClone() {
		return (ArrayList<Unit.EffectAffect>) weaponEffectAffects.clone(); 
	}
	
	public ArrayList<EffectAffect> getAttachedEffectsClone() {
		return getWeaponEffectsListClone();  
	}
	
	/**
	 * Returns the live list, so changes made through it alter this unit's effects directly.
	 */
	public ArrayList<EffectAffect> getAttachedEffects() {
		return weaponEffectAffects;  
	}
	
	public boolean hasAura() {
		return EffectManager.hasEffectAura(this) != null;
	}
	
	public boolean hasAbilityPower() {
		return abilityPower > 0;
	}
	
	/**
	 * Reads the spellcast options of the type's sample and answers true at the first effect
	 * related to ability power. The sample must have an entry under the spellcast key whenever it
	 * has options at all.
	 */
	public boolean hasAbilityPowerInUse() {
		Unit sample = UnitSamples.getSample(type);
		SparseArrayToGson<int[]> weaponEffectOptions = sample.weaponEffectOptions;
		if (weaponEffectOptions != null) {
			int[] allEffects = weaponEffectOptions.get(WEAPON_EFFECT_SLOT_SPELLCAST);
			for (int effectDbIndex : allEffects) {
				if (Const.effectDefs.get(effectDbIndex).isAbilityPowerRelated()) 
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Copies every stat from optionDefunit into this unit. The last flag chooses how interaction
	 * lists are read: false uses the source's translating getters, true copies its raw fields.
	 * Arrays and lists are cloned, while transforms, races, emulatesTerrains and all trn fields
	 * are shared by reference.
	 */
	public void alterUnitProperties(Unit optionDefunit, int itemid, String forcedUnittype, boolean isUpgrading) {
		// id and translations
		
		type = itemid; unitTypeName = forcedUnittype;
		if (unitTypeName != null) {
			fillTexts(ZTSApplication.getContext(), unitTypeName);
		}

		isNeedMapGrant = optionDefunit.isNeedMapGrant;
		isTechnology = optionDefunit.isTechnology;
		isFunModeBuildable = optionDefunit.isFunModeBuildable;
		costTurn = optionDefunit.costTurn;
		
		this.needOccupacyDisplay = optionDefunit.needOccupacyDisplay;
		
		sight = optionDefunit.sight; rangeAttack = optionDefunit.rangeAttack; rangeAttackMin = optionDefunit.rangeAttackMin;
		hpMax = optionDefunit.hpMax;
		hpMaxPercent = optionDefunit.hpMaxPercent;
		// For technologies hp is a change amount later applied by applyPropChangeHp, so it is
		// copied as is; real units start at full health.
		if (isTechnology) hp = optionDefunit.hp;
		else hp = optionDefunit.hpMax;
		hpPercent = optionDefunit.hpPercent;
		armorPierce = optionDefunit.armorPierce; armorNormal = optionDefunit.armorNormal;
		power = optionDefunit.power;
		powerBaseModifier = optionDefunit.powerBaseModifier;
		powerRange = optionDefunit.powerRange;
		powerRangePenaltyPercent = optionDefunit.powerRangePenaltyPercent;
		powerRangePowerDrop = optionDefunit.powerRangePowerDrop;
		dodgeRanged = optionDefunit.dodgeRanged;
		dodgeClose = optionDefunit.dodgeClose;
		dodgeCounter = optionDefunit.dodgeCounter;
		maxActionCount = optionDefunit.maxActionCount;
		rangeSwim = optionDefunit.rangeSwim; rangeWalk = optionDefunit.rangeWalk;
		remainingMovement = optionDefunit.remainingMovement; 
		rangeFly = optionDefunit.rangeFly; rangeFlySpace = optionDefunit.rangeFlySpace;
		mendRate = optionDefunit.mendRate;
		rangeHeal = optionDefunit.rangeHeal;
		healRate = optionDefunit.healRate;
		canWalkHill = optionDefunit.canWalkHill; canWalkForest = optionDefunit.canWalkForest; canKillForest = optionDefunit.canKillForest; canOccupyBuilding = optionDefunit.canOccupyBuilding;
		carryCapacity = optionDefunit.carryCapacity; canBeCarried = optionDefunit.canBeCarried;
		bonusHealing = optionDefunit.bonusHealing; bonusMending = optionDefunit.bonusMending;
		convertRange = optionDefunit.convertRange; convertPossibility = optionDefunit.convertPossibility; convertResistance = optionDefunit.convertResistance;
		abilityPower = optionDefunit.abilityPower;
		
		// haveBonusAgainst is shared, while the mapped form is cloned, so bonus changes on this
		// unit do not reach the sample.
		haveBonusAgainst = optionDefunit.haveBonusAgainst;
		if (optionDefunit.haveBonusAgainstMapped != null)
				haveBonusAgainstMapped = optionDefunit.haveBonusAgainstMapped.clone();
		
		if (optionDefunit.builders != null) builders = optionDefunit.builders.clone();
		if (optionDefunit.grantorShopItems != null) grantorShopItems = optionDefunit.grantorShopItems.clone();
		
		// INTERACTIONS
		if (!isUpgrading) {
			// The getters translate the source's trn lists when needed, so the copied lists hold
			// resolved type ids.
			if (optionDefunit.bestAgainstMeGroundGet() != null)
				bestAgainstMeGround = (ArrayList<Integer>) optionDefunit.bestAgainstMeGroundGet().clone();
			if (optionDefunit.bestAgainstMeWaterGet() != null)
					bestAgainstMeWater = (ArrayList<Integer>) optionDefunit.bestAgainstMeWaterGet().clone();
			
			if (optionDefunit.canNotCarryMeGet() != null)
				canNotCarryMe = optionDefunit.canNotCarryMeGet().clone();
			if (optionDefunit.canNotCarryTheseGet() != null)
					canNotCarryThese = optionDefunit.canNotCarryTheseGet().clone();			
			if (optionDefunit.canCarryTheseGet() != null)
					canCarryThese = optionDefunit.canCarryTheseGet().clone();
		} else {
			if (optionDefunit.bestAgainstMeGround != null)
				bestAgainstMeGround = (ArrayList<Integer>) optionDefunit.bestAgainstMeGround.clone();
			if (optionDefunit.bestAgainstMeWater != null)
					bestAgainstMeWater = (ArrayList<Integer>) optionDefunit.bestAgainstMeWater.clone();
			
			if (optionDefunit.canNotCarryMe != null)
				canNotCarryMe = optionDefunit.canNotCarryMe.clone();
			if (optionDefunit.canNotCarryThese != null)
					canNotCarryThese = optionDefunit.canNotCarryThese.clone();
			if (optionDefunit.canCarryThese != null)
					canCarryThese = optionDefunit.canCarryThese.clone();
		}
			
		// MISC CONSTANTS
		this.isCarriedButRevealed = optionDefunit.isCarriedButRevealed;
		// Several fields from here on were already copied above; repeating the assignment writes
		// the same values again.
		this.isCarriedUnitSurvivesIfIDie = optionDefunit.isCarriedUnitSurvivesIfIDie;
		this.isCarrierRemovesTerrainDrawbacks = optionDefunit.isCarrierRemovesTerrainDrawbacks;
		this.isCarrierHidesCarriedUnits = optionDefunit.isCarrierHidesCarriedUnits;
		this.isCarrierCanCarryUnderConstruction = optionDefunit.isCarrierCanCarryUnderConstruction;
		this.isCarrierLetCarriedUnitsToShoot = optionDefunit.isCarrierLetCarriedUnitsToShoot;
		
		unitSizeRow = optionDefunit.unitSizeRow; unitSizeCol = optionDefunit.unitSizeCol;
		isSetDisabled = optionDefunit.isSetDisabled;
		
		attackTypeArrow = optionDefunit.attackTypeArrow;
		attackTypeBurningRock = optionDefunit.attackTypeBurningRock;
		isOccupiableBuilding = optionDefunit.isOccupiableBuilding;
		powerAccuracyPenalty = optionDefunit.powerAccuracyPenalty;
		rangeMend = optionDefunit.rangeMend;
		canWalkWater = optionDefunit.canWalkWater; canWalkGround = optionDefunit.canWalkGround;
		canWalkHill = optionDefunit.canWalkHill; canWalkForest = optionDefunit.canWalkForest;
		canWalkSpace = optionDefunit.canWalkSpace; canFlyAsteroid = optionDefunit.canFlyAsteroid; canKillForest = optionDefunit.canKillForest;
		canOccupyBuilding = optionDefunit.canOccupyBuilding;
		carryCapacity = optionDefunit.carryCapacity; canBeCarried = optionDefunit.canBeCarried;
		isCarriedUnitSurvivesIfIDie = optionDefunit.isCarriedUnitSurvivesIfIDie;
		isWalkableThrough = optionDefunit.isWalkableThrough;
		isFactory = optionDefunit.isFactory;
		isFactoryThatNotAffectsFactoryLimits = optionDefunit.isFactoryThatNotAffectsFactoryLimits;
		canBuild = optionDefunit.canBuild;
		bonusHealing = optionDefunit.bonusHealing;
		bonusMending = optionDefunit.bonusMending;
		bonusMendingWhenConstructing = optionDefunit.bonusMendingWhenConstructing;
		
		convertRange = optionDefunit.convertRange; convertPossibility = optionDefunit.convertPossibility;
		convertResistance = optionDefunit.convertResistance;
		
		abilityPower = optionDefunit.abilityPower;
		
		isStealthUnit = optionDefunit.isStealthUnit;
		canSeeStealthUnits = optionDefunit.canSeeStealthUnits;
		isUnderConstruction = optionDefunit.isUnderConstruction;
		emulatesTerrains = optionDefunit.emulatesTerrains;
		
		urlDoc = optionDefunit.urlDoc; urlImage = optionDefunit.urlImage;
				
		if (optionDefunit.specUnitActions != null)
			specUnitActions = optionDefunit.specUnitActions.clone();
		if (optionDefunit.weaponEffects  != null)
			weaponEffects = optionDefunit.weaponEffects.clone();
		// The list is cloned first and then each element is replaced by its own clone, so each
		// unit counts its effect turns separately.
		if (optionDefunit.weaponEffectAffects != null) {
			weaponEffectAffects = (ArrayList<EffectAffect>) optionDefunit.weaponEffectAffects.clone();
			for (int i = 0; i < weaponEffectAffects.size(); i++) {
				EffectAffect affect = weaponEffectAffects.get(i);
				weaponEffectAffects.set(i, affect.clone());
			}
		}
		
		transformTo1 = optionDefunit.transformTo1;
		transformTo2 = optionDefunit.transformTo2;
		transformOnDie = optionDefunit.transformOnDie;
		transformOnRevive = optionDefunit.transformOnRevive;
		
		races = optionDefunit.races;
		buildableSubType = optionDefunit.buildableSubType;
		
		trnTransformOnDie = optionDefunit.trnTransformOnDie;
		trnTransformOnRevive = optionDefunit.trnTransformOnRevive;

		trnTransformTo1 = optionDefunit.trnTransformTo1;
		trnTransformTo2 = optionDefunit.trnTransformTo2;
		
		trnEffectAffectTurnsLeft = optionDefunit.trnEffectAffectTurnsLeft;
		trnWeaponEffects = optionDefunit.trnWeaponEffects;
		
		trnRaces = optionDefunit.trnRaces;
		trnSpecUnitActions = optionDefunit.trnSpecUnitActions;
		trnCategories = optionDefunit.trnCategories;
		
		trnWalkTerrain = optionDefunit.trnWalkTerrain;
		trnBonusList = optionDefunit.trnBonusList;
		trnBestAgainstMeWater = optionDefunit.trnBestAgainstMeWater;
		trnBestAgainstMeGround = optionDefunit.trnBestAgainstMeGround;
		trnBuilders = optionDefunit.trnBuilders;
		trnModifiers = optionDefunit.trnModifiers;
		
		trnInValidTargets = optionDefunit.trnInValidTargets;
		trnValidTargets = optionDefunit.trnValidTargets;
		trnDetectedStealthUnits = optionDefunit.trnDetectedStealthUnits;
		
		trnCanNotCarryMe = optionDefunit.trnCanNotCarryMe;
		trnCanCarryThese = optionDefunit.trnCanCarryThese;
		trnCanNotCarryThese = optionDefunit.trnCanNotCarryThese;
		
		trnRevokerTechs = optionDefunit.trnRevokerTechs;
		
		trnEquivalents = optionDefunit.trnEquivalents;
		trnRequires = optionDefunit.trnRequires;
		
		trnUpgradeAncestor = optionDefunit.trnUpgradeAncestor;
		
		trnEmulatesTerrains = optionDefunit.trnEmulatesTerrains;
	}

	/**
	 * Re-creates the unit as the granted type in place. The old stats' auras are removed first,
	 * then stats are reloaded from the sample and the owner's changers and enchantments are
	 * applied again. hp is rescaled and auras are re-added. Finally the construction, disabled,
	 * movement and action state saved before the reload is put back.
	 */
	public void upgradeUnit(UnitUpgradeDef def) {
		float oldHpMax = hpMax;
		// -1 marks a unit that is not injured
		float oldHp = isUnitInjured() ? hp : -1;
		// Runs while the old type and stats are still in place, so the aura handling removes
		// exactly what the old unit spread.
		map.auras.auraUnitSpawnedOrMovedOrDies(this, null, true);
		type = def.grantedUnitType;
		boolean wasUnderConstruction = isUnderConstruction;
		Boolean wasSetDisabled = isSetDisabled;
		int oldRemainingMovement = getRemainingMovement();
		int oldRemainingActionCount = getRemainingActionCount();
		// initFinalize resets hp, movement and actions from the new sample, which is why those
		// values were saved above.
		initUnitProperties(false, false);
		applyPropChange(null, true, false);
		EffectManager.applyEnchantmentEffects(this);
		// oldHp is -1 only for uninjured units, which keep the full hp the reload gave them.
		if (oldHp > -1) {
			// keep the injury ratio on the new max hp
			float scaledHp = hp = oldHp / oldHpMax * hpMax;
			// Example: 30 of 50 hp upgraded to hpMax 80 gives 48, and 25 of 60 gives 33.3, rounded
			// up to 34. A unit under construction keeps the fraction.
			if (!isUnderConstruction)
				hp = Math.round(Math.ceil(scaledHp));
		}
		map.auras.auraUnitSpawnedOrMovedOrDies(this, null, false);
		// Put back after the reload because alterUnitProperties copies these from the sample.
		isSetDisabled = wasSetDisabled;
		isUnderConstruction = wasUnderConstruction;
		setRemainingMovement(oldRemainingMovement);
		setRemainingActionCount(oldRemainingActionCount);
		map.mapUiConnector.refreshUnitUi(this);
	}
	
	public boolean hasHpMaxPercent() {
		return hpMaxPercent != 0;
	}


	/**
	 * The instance flag counts when it is true; otherwise the sample's flag decides.
	 */
	public boolean needOccupacyDisplay() {
		return needOccupacyDisplay ? needOccupacyDisplay :
			UnitSamples.getSample(type).needOccupacyDisplay;
	}

	public float getHpPercent() {
		return hpPercent;
	}

	/**
	 * Applies all of the owner's property changers to a brand-new unit, before
	 * onCreateUnitOnSpawned, so that the aura handling there sees the changed stats.
	 */
	public void onCreateUnitBeforeAuras() {
		if (Defines.isL()) Defines.logv("addUnit", "started applying techs on brand new unit:" + name());
		
		applyPropChange(null, true, false);
	}
	
	/**
	 * applyHp also calls this when construction completes, which is why cooldowns and countdowns
	 * start here only for units not under construction.
	 */
	public void onCreateUnitOnSpawned() {
		// new unit summoned/created/purchased
		map.auras.auraUnitSpawnedOrMovedOrDies(this, null, false);
		
		if (!isUnderConstruction) {
			startCooldownOnSpawn();
			startCountdownOnSpawn();
		}
	}

	/**
	 * Goes through the sample's spellcast effects in priority order and starts a cooldown only for
	 * those marked IS_COOLDOWN_ON_SPAWN.
	 */
	public void startCooldownOnSpawn() {
		Unit sample = UnitSamples.getSample(type);
		SparseArrayToGson<int[]> weaponEffectOptions = sample.weaponEffectOptions;
		if (weaponEffectOptions != null) {
			int[] allEffects = weaponEffectOptions.get(WEAPON_EFFECT_SLOT_SPELLCAST);
			allEffects = sortWeaponOptions(allEffects);
			for (int effectDbIndex : allEffects) {
				Const.EffectDef effectDef = Const.effectDefs.get(effectDbIndex);
				if (effectDef.hasSpec(Const.ESpec.IS_COOLDOWN_ON_SPAWN))
					EffectManager.startCooldownIfAny(this, effectDef);
			}
		}
	}
	
	public void startCountdownOnSpawn() {
		EffectManager.unitStartNewTurnRunEffectsOnUnit(this, true);
	}
	
	public Game getGame() {
		return map.mapUiConnector.getGame();
	}
	
	/**
	 * 0x0 counts too, because the no-argument constructor leaves both sizes at 0.
	 */
	public boolean isSingleTiled() {
		return (unitSizeRow == 1 && unitSizeCol == 1)
			|| (unitSizeRow == 0 && unitSizeCol == 0);
	}
	
	/**
	 * Disabled by its flag or by the system effect 115
	 */
	public boolean isDisabled() {
		return (isSetDisabled != null && isSetDisabled)
				|| EffectManager.hasSpecSystemEffect(this, 115);
	}
	
	public int getPlayerIndex() {
		return playerIndex;
	}
	

	
	/**
	 * Arrows always hit piercing armour. Otherwise IS_EFFECT_REDUCED_BY_PARMOR does, unless
	 * BYPASS_PARMOR is also present.
	 */
	public boolean isAttackHitsPArmor() {
		return 
				attackTypeArrow 
				|| (hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR) && !hasSpecUnitAction(Unit.ESpecUnitAction.BYPASS_PARMOR));
	}
	/**
	 * Normal armour applies to every attack that is not resolved against piercing armour and does
	 * not bypass armour.
	 */
	public boolean isAttackHitsArmor() {
		return !isAttackHitsPArmor() && !(hasSpecUnitAction(ESpecUnitAction.BYPASS_ARMOR)); 
	}
	
	
	/**
	 * Arrows and burning rocks count as ranged unless ATTACK_NOT_RANGED is set; only arrows, or
	 * CAN_HIT_FLYING, reach flyers in isAttackHitsFlyers.
	 */
	public boolean isAttackRanged() {
		return (attackTypeArrow || attackTypeBurningRock)
				&& !hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED);
	}
	
	public boolean isAttackHitsFlyers() {
		return 	hasSpecUnitAction(ESpecUnitAction.CAN_HIT_FLYING) ||
				(attackTypeArrow && !hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED));
	}
	

	/**
	 * Also checks the unit's status
	 * @return
	 */
	public boolean canAttack() {
		return rangeAttack != 0 && canAttackOrCastByStatus();
	}
	
	/**
	 * Gives the same answer as canAttack; the transform forms are not consulted here.
	 */
	public boolean canAttackWithTransform() {
		if (canAttack()) return true;
		
		return false;
	}
	
	/**
	 * Overwrites the result on every match, so it returns the last form in getTransformForms order
	 * that can attack, or null.
	 */
	public Unit getTransfomFormThatCanAttack() {
		Unit result = null;
		for (Unit transform : getTransformForms()) {
			if (transform.canAttack())
				result = transform;
		}
		
		return result;
	}
	
	/**
	 * Collects the samples of every form this type can turn into through its spellcast effects for
	 * the current owner. Effects without a transform for this type, and targets without a sample,
	 * are skipped.
	 */
	private ArrayList<Unit> getTransformForms() {
		ArrayList<Unit> result = new ArrayList<Unit>();
		Unit u = UnitSamples.getSample(type);
		SparseArrayToGson<int[]> weaponEffectOptions = u.weaponEffectOptions;
		if (weaponEffectOptions != null) {
			int[] allEffects = weaponEffectOptions.get(WEAPON_EFFECT_SLOT_SPELLCAST);
			for (int effectDbIndex : allEffects) {
				Const.EffectDef effectDef = Const.effectDefs.get(effectDbIndex);
				Transform transformTo = effectDef.getTransformTo(type, getPlayer());
				if (transformTo != null) {
					Unit unit = UnitSamples.getSample(transformTo.getTransformTargetUnitType(getPlayer(), effectDef.getForcedTransformUnitType()));
					if (unit != null)
						result.add(unit);
				} 
			}
		}
		return result;
	}

    public static enum ECarrierType {
        ANY, TRANSPORTER, WAYPOINTED_TRANSPORTER
    }

    /**
     * Only adjacent attackers (unit distance 1) are countered, and only by a finished, enabled
     * unit whose attacker lacks IS_INATTACKABLE.
     */
    public boolean canCounterAttack(Unit otherUnit) {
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

    /**
     * Any occupiable building counts as a TC here. isOccupiable also accepts IS_OCCUPIABLE, which
     * this test does not.
     */
    public boolean isTC() {
        return isOccupiableBuilding
                || hasSpecUnitAction(ESpecUnitAction.IS_TC);
    }

    /**
     * The static form reads only the unit file data, never actions loaded on an instance.
     */
    public static boolean isTC(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.IS_TC);
    }

    public boolean isCarriedDamagable() {
        return isTC() || hasSpecUnitAction(ESpecUnitAction.IS_CARRIED_DAMAGABLE);
    }

    /**
     * TCs are always inattackable by this test. isInattackableNow lets a TC that holds units with
     * damagable cargo be attacked.
     */
    public boolean isInattackable() {
        return
                isTC() || hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE);
    }


    /**
     * CAN_LOAD_UNLOAD wins over CAN_NOT_LOAD_UNLOAD; with neither present, loading is allowed.
     */
    public boolean canLoadUnload() {
        if (hasSpecUnitAction(ESpecUnitAction.CAN_LOAD_UNLOAD)) {
            return true;
        }
        if (hasSpecUnitAction(ESpecUnitAction.CAN_NOT_LOAD_UNLOAD)) {
            return false;
        }

        return true;
    }

    /**
     * A null sample counts as invalid, so applyPropChange skips a changer whose sample is missing.
     */
    public static boolean isValidTargetNullSafe(Unit unit, int unitType) {
        if (unit == null) {
            return false;
        } else {
            return unit.isValidTarget(unitType);
        }
    }

    /**
     * Reads the sample of this type. A non-null invalidTargets list decides alone, even when
     * empty, in which case everything is valid. Otherwise a non-empty validTargets list must
     * contain the type, and with neither list every type is valid.
     */
    public boolean isValidTarget(int unitType) {
        Unit sampleUnit = UnitSamples.getSample(type);

        if (sampleUnit.invalidTargets != null) {
            return ZTSPacket.arrayFind(sampleUnit.invalidTargets, unitType) == -1;
        }

        if (sampleUnit.validTargets != null && sampleUnit.validTargets.length > 0) {
            return ZTSPacket.arrayFind(sampleUnit.validTargets, unitType) > -1;
        }

        // no target restrictions: everything is a valid target
        return true;
    }

    /**
     * Example: an inattackable TC with no cargo cannot be hit, but once it holds a unit and
     * isCarriedDamagable is true it becomes a target.
     */
    public boolean isInattackableNow() {
        return isInattackable() && !(canCarry() && isCarryingCurrently() && isCarriedDamagable());
    }

    /**
     * Example: 150 gives 1.0 and 25 gives 0.25. Only the upper side is capped.
     */
    public float getPowerRangePenaltyPercent() {
        int resultValue = powerRangePenaltyPercent > 100 ? 100 : powerRangePenaltyPercent;
        return Float.valueOf(resultValue) / 100f;
    }

    /**
     * Swimming needs swim range or any water terrain affinity. canWalk below needs walk range and
     * an affinity list that is not water-only.
     */
    public boolean canSwim() {
        if (rangeSwim > 0 || hasTerrainAffinityWater(false))
            return true;
        else
            return false;
    }

    public boolean canWalk() {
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

    /**
     * Example: fly 0, swim 2, walk 4 and space 1 give 4. A result below 0 is reported as 0.
     */
    public int getMovementRange() {
        int mR = rangeFly >= rangeSwim ? rangeFly : rangeSwim; // max
        mR = mR >= rangeWalk ? mR : rangeWalk;
        mR = mR >= rangeFlySpace ? mR : rangeFlySpace;
        mR = (mR < 0) ? 0 : mR;
        return mR;
    }

    /**
     * Construction blocks carrying unless isCarrierCanCarryUnderConstruction is set;
     * canCarryIfConstructionReady ignores construction.
     */
    public boolean canCarry() {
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

    /**
     * A factory keeps one slot free for its product unless told to ignore it. Example: a factory
     * with capacity 3 holds two units, and takes a third only when ignoreFactoryReservedSlot is
     * true.
     */
    public boolean canCarryOneMore(boolean ignoreFactoryReservedSlot) {
        int factoryReductionDueConstruction = 0;
        if (!ignoreFactoryReservedSlot && isFactory()) {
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

    /**
     * The deprecated field still takes part: the flag must be set, NO_WALKABLE_TROUGH must be
     * absent, and the construction rule must hold.
     */
    public boolean isWalkableThrough() {
        if (isWalkableThrough && !hasSpecUnitAction(ESpecUnitAction.NO_WALKABLE_TROUGH)
                && (!isUnderConstruction || isCarrierCanCarryUnderConstruction)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFactory() {
        return isFactory ? isFactory : FileHandling.isFactory(type);
    }

    public static boolean isFunUnit(int unitType) {
        return hasSpecUnitAction(unitType, ESpecUnitAction.IS_FUN_UNIT);
    }

    /**
     * Half-open range: the start id is a draft, the end id is not.
     */
    public static boolean isUnitDraft(int unitType) {
        return unitType >= LocalUnitDrafts.LOCAL_UNIT_TYPE_ID_START && unitType < LocalUnitDrafts.LOCAL_UNIT_TYPE_ID_END;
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

    /**
     * A type counts as mega either by IS_FACTORY_COUNTED_AS_MEGA or by belonging to one of the two
     * mega categories.
     */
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

    /**
     * && binds tighter than ||, so IS_FACTORY_COUNTED_AS_NORMAL alone makes a unit count as a
     * normal factory, even a TC or a non-factory.
     */
    public boolean isUnitCountedAsNormalFactory() {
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

    /**
     * getBonusNormalized turns a multiplier into an increment: 1.5 becomes 0.5, and 0 stays 0.
     */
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

    /**
     * A non-zero bonusMending on the instance or its sample allows mending. A healer with
     * NO_MEND_HIMSELF cannot mend itself, and one with NO_CONSTRUCT cannot mend a unit under
     * construction. The garrison rule and the builder-type rule then apply, in that order.
     */
    public boolean canBeMended(Unit healerUnit) {
        Unit mendSample = UnitSamples.getSample(type);

        boolean canBeMended =
                (bonusMending != 0f || mendSample.bonusMending != 0f);

        canBeMended = canBeMended &&
                (((healerUnit == null || healerUnit != this) || !healerUnit.hasSpecUnitAction(ESpecUnitAction.NO_MEND_HIMSELF)) &&
                        ((healerUnit == null || !this.isUnderConstruction) || !healerUnit.hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT)));

        canBeMended = checkNoMendHealFromUnits(healerUnit, canBeMended);

        canBeMended = checkCanMendThatType(healerUnit, canBeMended);

        return canBeMended;
    }

    /**
     * An empty or null builders list lets such a healer mend nothing.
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

    /**
     * NO_MEND_HEAL_FROM_UNITS blocks every outside healer except the carrier this unit sits in
     * directly.
     */
    public boolean checkNoMendHealFromUnits(Unit healerUnit, boolean canBeMended) {
        if (healerUnit != null && canBeMended && hasSpecUnitAction(ESpecUnitAction.NO_MEND_HEAL_FROM_UNITS)
                && !(isCarriedCurrently() && carriedBy == healerUnit)) {
            canBeMended = false;
        }
        return canBeMended;
    }

    /**
     * Called on the unit being passed, with the moving unit as argument. Flyers pass units marked
     * CAN_BE_FLOWN_TRU, high flyers pass anything, and CAN_BE_PASSED_BY_ENEMY lets every unit
     * pass.
     */
    public boolean canThisGoTruMe(Unit unit) {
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

    /**
     * Needs map and its UI connector, which it updates. A null waypoint resets the stance to
     * NORMAL, whatever it was before.
     */
    public void setWayPoint(WorldMap.TileLocation projection) {
        wayPoint = projection;
        if (wayPoint != null) {
            unitStance = EUnitStance.WAYPOINT_GO;
        } else {
            unitStance = EUnitStance.NORMAL;
        }
        map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }


    public boolean isCarriedCurrently() {
        return carriedBy != null;
    }

    public boolean isCarriedCurrentlyByNonBridgeCarrier() {
        return isCarriedCurrently() && !carriedBy.isBridgeLike();
    }

    /**
     * Walks up the carriedBy chain and returns the nearest carrier matching the type. TRANSPORTER
     * needs movement, and WAYPOINTED_TRANSPORTER also needs a waypoint. Returns null when none
     * matches or the unit is not carried.
     */
    public Unit getCarrier(ECarrierType carrierType) {
        Unit unitTested = this;
        Unit carrierUnit = null;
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

    /**
     * Only the direct carrier's flag counts, not those of carriers further up.
     */
    public boolean isUnitHiddenInBuildingOrTemporaryInvisible() {
        return isCarriedCurrently() && carriedBy.isCarrierHidesCarriedUnits;
    }


    public boolean isMultipleActionUnit() {
        return canBuild() || (canConvert() && Defines.ENGINE_BASED_CONVERTING_FOR_AOS);
    }

    /**
     * These four all answer with isStealthDeathTouchUnit.
     */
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

    /**
     * Float division, so hpMax 0 gives NaN or Infinity rather than an exception.
     */
    public float getConstructionPercent() {
        return hp / hpMax;
    }


    /**
     * A pure upgrade needs exactly one upgrade definition for the type, and that one must be
     * valid; the other mode only asks whether any list exists.
     */
    private boolean hasUnitUpgradeCache(boolean isPureUpgrade) {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
        if (isPureUpgrade) {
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

    /**
     * A tech in requires is a real requirement only when the upgrade ancestor does not list it as
     * a revoker. Without an ancestor the caller's sameResult is returned. Techs not in requires
     * give false.
     */
    public boolean isRequirementTechOnly(int techToCheck, boolean sameResult) {
        boolean isRequirement;

        if (this.requires != null && this.requires.contains(techToCheck)) {
            if (upgradeAncestor > 0) {
                Unit ancestor = UnitSamples.getSample(upgradeAncestor);
                if (ancestor.revokerTechs != null && ZTSPacket.arrayFind(ancestor.revokerTechs, techToCheck) != -1) {
                    isRequirement = false;
                } else {
                    // Logs for this one type name only and does not change the result.
                    if (ZTSPacket.cmpString(unitTypeName,
                            "UNIT_CROSSBOWMAN")
                            ) {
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

    /**
     * Mirror of isRequirementTechOnly: a listed revoker counts only when the upgraded successor
     * does not itself require the tech. Without an upgrade the caller's sameResult is returned.
     */
    public boolean isRevokerTechOnly(int techToCheck, boolean sameResult) {
        boolean isRevoker;

        if (this.revokerTechs != null && ZTSPacket.arrayFind(this.revokerTechs, techToCheck) != -1) {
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

    /**
     * True only when unitTech has upgrade definitions and is among the upgrade techs of the given
     * unit type.
     */
    public static boolean isTechUnitUpgradeTechForThisUnit(int unitTech, int carrierUnitIdTesting) {
        boolean isSuccessor = hasUnitUpgradeCache(unitTech, false);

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

    /**
     * Expects a non-empty list whenever one exists for the type; a missing list gives null.
     */
    public UnitUpgradeDef getUpgradeFirst() {
        ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
        if (cache != null) {
            return cache.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the granted type of the definition that revokes this exact type, or 0 when there is
     * none.
     */
    public int getUnitUpgrade() {
        if (hasUpgradeCacheItem()) {
            ArrayList<UnitUpgradeDef> cache = UnitRelations.upgradeDefs.get(type);
            for (UnitUpgradeDef u : cache) {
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


    /**
     * Adds the techs required by this unit's successor type to resultTechs. Techs the player owns
     * and techs already listed are skipped, so repeated calls build one list without duplicates.
     */
    public static ArrayList<Integer> getUpgradeRequiredTechs(Unit dyingUnit, Player upgradingPlayer, ArrayList<Integer> resultTechs) {
        // now get new techs out of it and ADD to incoming result techs
        if (resultTechs == null) {
            resultTechs = new ArrayList<Integer>();
        }

        int grantedUnitType = UnitRelations.getSuccessorForUnitType(dyingUnit.type);
        if (grantedUnitType > 0) {
            ArrayList<Integer> techsRequired = UnitRelations.getRequiresForUnitType(grantedUnitType);
            for (Integer techRequired : techsRequired) {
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

    /**
     * A null list gives an empty result; terrains named by several groups appear more than once.
     */
    public ArrayList<Integer> getEmulatesTerrainsUngrouped() {
        // emulated terrains may be terrain groups; unpack them into single terrains
        ArrayList<Integer> terrains = new ArrayList<>();
        if (emulatesTerrains != null) {
            for (int terrainGroupOrTerrain : emulatesTerrains) {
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

    /**
     * Example: 37 of 50 hp gives 74. An hpMax of 0 or less gives 0.
     */
    public int getHpPercentStatus() {
        if (hpMax > 0f) {
            return Math.round(hp * 100f / hpMax);
        } else {
            return 0;
        }
    }

    public boolean isUnitInjured() {
        return hp < hpMax;
    }

    /**
     * Badly injured means below about 71% of hpMax (1/1.4), fatally injured below about 83%
     * (1/1.2). For hpMax 100 the limits are 71.43 and 83.33.
     */
    public boolean isUnitBadlyInjured() {
        return hp * 1.4 < hpMax;
    }

    public boolean isUnitFatallyInjured() {
        return hp * 1.2 < hpMax;
    }

    /**
     * Creates the empty carried list as a side effect when it was null.
     */
    public boolean isCarryingCurrently() {
        return getCarriedUnits().size() > 0;
    }



    /**
     * An unknown name returns Integer.MIN_VALUE, which matches no slot constant.
     */
    public static int getSlotByName(String constName) {
        int slot = Integer.MIN_VALUE;
        if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_HEAL", constName))
            slot = WEAPON_EFFECT_SLOT_HEAL;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_MEND", constName))
            slot = WEAPON_EFFECT_SLOT_MEND;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_SPELLCAST", constName))
            slot = WEAPON_EFFECT_SLOT_SPELLCAST;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_1", constName))
            slot = WEAPON_EFFECT_SLOT_WP_1;
        else if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_2", constName))
            slot = WEAPON_EFFECT_SLOT_WP_2;
        return slot;
    }
  
/**
 * TCs skip the sample fallback because initFinalize gives each TC its own generated name. Any unit
 * still without a name gets the placeholder.
 */
public String name() {
    
    // get name
    String name = this.name;
    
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
      name = "(MISSING NAME)";
    }
    
    return name;
  }
  
  
/**
 * These return the player-specific variant through getTransform, or null when the type has no such
 * transform.
 */
public Transform getTransformOnDie(Player player) {
    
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
 * A lazy factory is idle, finished and enabled, and at least one of its buildable types passes
 * isListableToBuild with the factory-type check skipped. A new AccountDataHandler is created on
 * every call that reaches the loop.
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
 * keepNext keeps the queued follow-up so the factory can resume with it later. The UI indicator
 * update needs map and its connector.
 */
public void currentlyBuildingCancel(boolean keepNext) {
    
    this.currentlyBuilding = null;
    
    if (!keepNext)
      this.currentlyBuildingNextProduct = null;
    
    this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
  }
  
/**
 * Promotes the queued product and fires a production-changed event when its type differs.
 * currentlyBuilding must be non-null whenever a product is queued. The turn cost is then refreshed
 * from the product's sample; progress in nextTurnsPressed is left for the caller. Returns whether
 * a queued product existed.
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
  
/**
 * races may be null, and then no race is assigned.
 */
public boolean isRaceAssigned(int race) {
    boolean ret = false;
    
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
  
/**
 * True at the first race in the array that this unit has; a null or empty array gives false.
 */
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
  
/**
 * Tiles run upward in rows and right in columns from the anchor. Example: a 2x2 unit at row 5,
 * column 3 covers (5,3), (5,4), (4,3) and (4,4). Without a map the locations are new objects
 * rather than the map's own.
 */
public WorldMap.TileLocation[] getUnitTilesWithStartTile(int row, int col) {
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
  
/**
 * Returns 0 for null, and also when no text resource exists under the formatted name.
 */
public static int getDescriptiveTXTid(String str) {
    int ret = 0;
    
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
  
/**
 * Turns a type name into its description key by inserting TXT after the leading prefix, so
 * UNIT_ARCHER becomes UNIT_TXT_ARCHER. Inner markers are protected first. Without that,
 * TECH_UNIT_X would become TECH_TXT_UNIT_TXT_X; with it, the result is TECH_TXT_UNIT_X.
 */
public static String getDescriptiveTextFormat(String str) {
    
    if (str == null)
      str = "(missing_for_name)";
    
    // Works as a temporary marker only while it cannot occur in real names and contains none of
    // UNIT_, TECH_ or EFFECT_.
    String postfix = "QQQQQQQQ";
    
    // protect inner markers from the prefix replacement
    str = str.replace("_UNIT_", "_UNIT" + postfix)
        .replace("_TECH_", "_TECH" + postfix)
        .replace("_EFFECT_", "_EFFECT" + postfix);
    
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
    // Builds a report of missing texts. Names without a text resource come first, then formatted
    // description keys without one. Units, techs and other types are scanned in three separate
    // passes so the report is grouped, followed by effects and categories.
    ArrayList<String> ret = new ArrayList<String>();
    ArrayList<String> withoutDescriptive = new ArrayList<String>();
    
    int[] allUnits = getAllUnitTypes();
    
    int i;
    
    // units first
    for (i = 0; i < allUnits.length; i++) {
      
      int curUnitTypeID = allUnits[i];
      String unitName = FileHandling.translateUnitTypeIDToName(curUnitTypeID);
      
      if (unitName == null || unitName.startsWith("UNIT"))
        getNonDescriptiveTextedOnesSub(ret, withoutDescriptive, curUnitTypeID, unitName);
    }
    
    // then techs
    for (i = 0; i < allUnits.length; i++) {
      
      int curUnitTypeID = allUnits[i];
      String unitName = FileHandling.translateUnitTypeIDToName(curUnitTypeID);
      
      if (unitName != null && unitName.startsWith("TECH"))
        getNonDescriptiveTextedOnesSub(ret, withoutDescriptive, curUnitTypeID, unitName);
    }
    
    // then all the others
    for (i = 0; i < allUnits.length; i++) {
      
      int curUnitTypeID = allUnits[i];
      String unitName = FileHandling.translateUnitTypeIDToName(curUnitTypeID);
      
      if (unitName != null && !unitName.startsWith("TECH")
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
    // Prop changers are skipped. A missing description is reported only when neither the unit nor
    // the unit found by getAncestorDescriptiveTextSmart has one.
    String addUnit;
    
    Unit unit = UnitSamples.getSample(curUnitTypeID);
    
    if (unitName == null) {
      ret.add("missing unit name: key: " + curUnitTypeID);
    } else if (unit.isPropChanger())
      ;
    else {
      
      if (Tools.getTextID(unitName) == 0)
        ret.add(unitName);
      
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
  
/**
 * Sets the type name, then the display name from the text resources, which falls back to the type
 * name itself, then the description resource id.
 */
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
    
    // True when the type itself, or its nearest ancestor that has shop items, needs at least one.
    ArrayList<Integer> itemsToCheck = getAncestorShopRequirementToCheck(unitType);
    
    return (itemsToCheck != null && itemsToCheck.size() > 0);
  }
  
/**
 * Owning one item from the list is enough. A type with no items needs none and gets true. A null
 * handler is replaced with a default one.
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
   * Looks at the type itself first, then up the ancestor chain until it finds a non-empty list.
   * More than 20 steps is treated as a broken ancestor chain and throws.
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
 * Search order: the unit itself, then its ancestor chain, then each transform form followed by
 * that form's ancestor chain. When nothing has the text, the unit itself is returned, so the
 * result is never null.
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
    // Walks up upgradeAncestor while the current unit lacks the text. It stops at a unit without
    // an ancestor and throws after 20 steps.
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
 * Without forceDocFound, a unit counts as found when its description text exists; with it, only a
 * non-empty urlDoc counts.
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
  
/**
 * percent uses a 0..100 scale against Math.random() * 99. So 30 gives about a 30 in 99 chance, 0
 * never succeeds, and 99 or more always does.
 */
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
  
/**
 * The only setter that keeps remainingAction in step with the count; negative counts are stored as
 * given.
 */
public void setRemainingActionCount(int remainingActionCount) {
    this.remainingActionCount = remainingActionCount;
    this.remainingAction = remainingActionCount > 0 ? true : false;
  }
  
/**
 * A unit under construction never has an action, whatever the count says.
 */
public boolean hasRemainingAction() {
    return isRemainingAction() && !isUnderConstruction;
  }
  
/**
 * True only when no action has been used this turn, which IS_MOVEMENT_COSTS_ALL_ACTION needs.
 */
public boolean hasRemainingActionAll() {
    return getRemainingActionCount() == this.maxActionCount
        && !isUnderConstruction;
  }
  
/**
 * Effects costing action points need specCostNr points, so with cost 2 and one point left this is
 * false. Other effects need one action and a finished unit.
 */
public boolean hasRemainingAction(Const.EffectDef effec) {
    boolean ret = false;
    
    if (effec.hasSpecCost()
        && effec.specCost == Const.ECost.ACTION_POINT) {
      ret = effec.specCostNr <= this.remainingActionCount;
    } else
      ret = hasRemainingAction();
    
    return ret;
  }
  
/**
 * Tops the queue up to maxActionCount + 2 rolls, or 2 when that sum is not positive;
 * maxActionCount 1 keeps at least three rolls queued. It is synchronized with the readers below
 * because they share the list.
 */
synchronized void nextRandomFill() {
    if (this.nextRandom == null)
      this.nextRandom = new ArrayList<Double>();
    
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
 * Peeks without consuming, so the next nextRandomGet returns the same value.
 */
public synchronized double nextRandomRead() {
    
    if (this.nextRandom == null
        || this.nextRandom.size() == 0)
      nextRandomFill();
    
    return this.nextRandom.get(0);
  }
  
/**
 * Takes the head and refills at once, so the queue never drops below its minimum between calls.
 */
public synchronized double nextRandomGet() {
    
    if (this.nextRandom == null
        || this.nextRandom.size() == 0)
      nextRandomFill();
    
    double ret = this.nextRandom.remove(0);
    
    nextRandomFill();
    
    return ret;
  }
  
/**
 * A chance of 1 or more returns 0 without consuming a roll. Callers testing roll <= chance then
 * always succeed, and callers testing roll > chance always fail.
 */
synchronized double nextRandomGet(float chance) {
    
    double ret = 0;
    
    if (chance < 1)
      return nextRandomGet();
    
    return ret;
  }
  
/**
 * Only positive bonuses count; a bonus whose two parts are both 0 or below counts as none.
 */
public boolean isHaveBonusAgainst(int type) {
    boolean ret = false;
    
    BonusValues bonus = getBonusAgainst(type);
    
    if (bonus != null)
      ret = bonus.isPositiveBonus();
    
    return ret;
  }
  
/**
 * Reads the mapping of this type's sample, translating it on first use.
 */
public BonusValues getBonusAgainst(int type) {
    BonusValues ret = null;
    
    SparseArrayToGson<BonusValues> bonusMapped = haveBonusAgainstMappedGet();
    
    if (bonusMapped != null) {
      ret = bonusMapped.get(type);
    }
    
    return ret;
  }
  
/**
 * Estimates build turns for a type from this unit's mending. If the owner has changers valid for
 * the type, a temporary unit gets them applied first. Example: hpMax 100 mended 20 per turn gives
 * ceil(99 / 20 + 1) = 6, and with IS_BUILD_IMMEDIATE ceil(100 / 20) = 5.
 */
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
    
    ret = (int) Math.ceil((unitTemplate.hpMax - hpHidden) / (hpMendOnce) + hpHidden);
    
    // return result
    return ret;
  }
  
/**
 * Passive for victory means the unit cannot build, attack, heal, mend or move, and is neither a
 * factory nor a TC. IS_PASSIVE_UNIT makes any unit passive, overriding all of these.
 */
public boolean isPassiveUnitForVictory() {
    
    boolean hasMoveAttackHeal =
        canBuild() || canAttack()
            || this.rangeHeal > 0 || this.rangeMend > 0
            || canMove();
    
    boolean ret = hasMoveAttackHeal || isFactory() || isTC();
    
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
  
/**
 * Among units passive for victory, only those that block movement count as AI targets.
 */
public boolean isPassiveUnitForAiTargeting() {
    
    boolean ret = false;
    
    // passive units count only when not walkable through
    if (isPassiveUnitForVictory())
      ret = !isWalkableThrough();
    
    return ret;
  }
  
/**
 * True while the unit still needs the player's attention. Passive units, units under construction
 * and units with movement left always count. Others need an action and either a target in range
 * for attack, mend or heal, or a castable spell.
 */
public boolean hasRemainingToDo() {
    
    return isPassiveUnitForRemainingToDoIndication()
        || isUnderConstruction
        || getRemainingMovement() != 0
        || (isRemainingAction() && canAttack() && this.map.hasEnemyInRange(this))
        || (isRemainingAction() && canMend() && this.map.hasMendableInRange(this))
        || (isRemainingAction() && canHeal() && this.map.hasHealableInRange(this))
        // any usable effect to cast
        || (isRemainingAction() && EffectManager.hasUsableEffectToCast(this, WEAPON_EFFECT_SLOT_SPELLCAST));
  }
  
/**
 * Like hasRemainingToDo, but without the passive and construction cases. Builders with an action
 * count even without a target, and healing also needs a heal range above 0.
 */
public boolean hasRemainingToDoForUnusedUnits() {
    
    // if movement is non-0
    if (getRemainingMovement() > 0)
      return true;
    
    // if has any remaining action
    if (isRemainingAction()) {
      
      return (canAttack() && this.map.hasEnemyInRange(this))
          || (canMend() && this.map.hasMendableInRange(this))
          || canBuild()
          || (canHeal() && this.map.hasHealableInRange(this) && this.rangeHeal > 0)
          // any usable effect to cast
          || EffectManager.hasUsableEffectToCast(this, WEAPON_EFFECT_SLOT_SPELLCAST);
    }
    
    return false;
  }
  
@Deprecated
public int getSafeMendRange() {
    // Builders that are not TCs reach adjacent tiles even when rangeMend is 0; every other unit
    // uses rangeMend as is. canMendCarriedUnits reads a result of 0 as mending cargo only.
    int ret = this.rangeMend;
    
    // builder units with mending range 0 get range 1
    if (canBuild() && !isTC()
        && this.rangeMend == 0)
      ret = 1;
    
    return ret;
  }
  
/**
 * Lake and land ids are taken as absolute values, so sign differences in the map arrays do not
 * matter here.
 */
public int getMyLakeID() {
    return Math.abs(this.map.getTileWaters()[getSafeRow()][getSafeCol()]);
  }
  
public int getMyLandID() {
    return Math.abs(this.map.tileLands[getSafeRow()][getSafeCol()]);
  }

  /**
   * Build info copied into ParamToBuild. costTurn is the figure that productionNeedsMoreTurns and
   * getTurnsLeftValue count against.
   */
  public static class ParamToBuildClassInfoGrabber {
    String uiUnitImgTexture;
    boolean uiUnitIsOnlyWaterUnit;
    int costTurn;
  }
  /**
   * Chooses a type the sample building can produce against this unit's type. Candidates are the
   * sample's counters for water or ground, narrowed to what the building can produce now, with
   * removed kinds and map-restricted units dropped. It picks one at random, else returns the
   * default production when forProduction, else -1.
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
  /**
   * Cargo can mend from TCs and from carriers that keep their cargo visible.
   */
  public boolean canCarriedUnitsMendFromMe() {
    return isTC() || !isCarrierHidesCarriedUnits;
  }
  public boolean canMendCurrently() {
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
    // Example: hpMax 50, power 10 and hp 50 over a maximum of 200 gives 65 / 200 = 0.325.
    // Stationary attackers get a third and mobile attackers able to occupy buildings the full
    // value. Other mobile attackers get half, non-attacking occupiers an eighth, and all others a
    // tenth.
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
    if (specUnitActions == null) {
      return hasSpecUnitActionOnDemandOnly(type, specAction0, others);
    }
    // Matches when any loaded action equals the first argument or any of the extra ones.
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
  /**
   * Reads the spec actions stored in the unit file data for the type, not actions changed at
   * runtime on an instance.
   */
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
    // Checks the unit standing on each adjacent tile and, through findUnitMultilevel, everything
    // it carries.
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
        Unit testUnit = currentTileUnit.findUnitMultilevel(enemy, ESpecUnitAction.CAN_STEAL_TECH_FROM_TC, true);
        if (testUnit != null) {
          return testUnit;
        }
      }
    }
    return null;
  }
  /**
   * Depth-first: this unit is tested first, then each carried unit with its own cargo in list
   * order. The owner must be exactly the given player.
   */
  public Unit findUnitMultilevel(Player enemy, ESpecUnitAction key, boolean needsToHaveRemainingActionPoint) {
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
  /**
   * A carried unit reports its carrier's position, recursively up the chain. A cycle in carriedBy
   * would recurse without end, and the StackOverflowError is turned into a RuntimeException naming
   * the unit.
   */
  public int getSafeRow() {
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
    return this.getSafeRow() >= rowStart && this.getSafeRow() <= rowEnd && this.getSafeCol() >= colStart && this.getSafeCol() <= colEnd;
  }
  //setting the position also updates the z index in the UI.
  public void setRowColumn(int row, int col) {
    this.row = row;
    this.column = col;
    setUnitZIndex();
  }
  /**
   * The UI z index is derived from the stored row. Without a map or connector nothing is updated,
   * which keeps samples silent.
   */
  public void setUnitZIndex() {
    if (this.map != null && map.mapUiConnector != null) {
      map.mapUiConnector.setUnitZIndex(this, row);
    }
  }
  /**
   * The checks run in a fixed order, so a unit that can both mend and heal counts as MENDER.
   * Example: a unit with movement range 2 and power 25 that cannot mend, heal or carry is SIEGE;
   * with power 20 it is ARMY.
   */
  public EUnitArmyType getUnitArmyClass() {
    if (canMend()) {
      return EUnitArmyType.MENDER;
    }
    if (canHeal()) {
      return EUnitArmyType.HEALER;
    }
    if (canCarry() && getMovementRange() > 0) {
      return EUnitArmyType.CARRIER;
    }
    if (getMovementRange() < 3 && power > 20) {
      return EUnitArmyType.SIEGE;
    } else {
      return EUnitArmyType.ARMY;
    }
  }
  /**
   * Needs the turn handler's observing player. A TC that is not visible but whose tile is known is
   * still shown as a static unit.
   */
  public EIsUnitVisibile isVisibleToObserver() {
    EIsUnitVisibile isVisible = EIsUnitVisibile.YES;
    if (!map.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(this)) {
      isVisible = EIsUnitVisibile.NO;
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
  /**
   * Technologies keep the hp and movement values copied from the sample, because for them these
   * are change amounts. Every unit gets a full action count and a filled random queue, and a TC
   * without a name gets a generated one.
   */
  public void initFinalize() {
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
  /**
   * With addToPlayerUnit the unit moves between the players' unit lists, and is not added again
   * when the owner stays the same. player must not be null. Caches are cleared because buildable
   * types depend on the owner, and the creator id is written only once.
   */
  public void setPlayer(Player player, boolean addToPlayerUnit) {
    Player playerOld = null;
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
    playerGlobalID = this.player.globalID;
    if (ZTSPacket.isStrEmpty(playerGlobalIDCreator)) {
      playerGlobalIDCreator = playerGlobalID;
    }
    playerIndex = player.playerIndex;
  }
  public void setPlayer(Player player) {
    setPlayer(player, true);
  }
  /**
   * The system effect with id 108 also grants forest walking.
   */
  public boolean canWalkForest() {
    return canWalkForest || EffectManager.hasSpecSystemEffect(this, 108);
  }
  /**
   * Units under construction always get 0. The change event fires even without a UI update, so map
   * must be set. The one-argument setter further down writes the raw value without these steps.
   */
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
  /**
   * Spends one action, or all of them with true; the count never goes below 0.
   */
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
  /**
   * Action-point effects spend specCostNr points at once; other effects spend one action through
   * the plain overload.
   */
  public void remainingActionConsume(Const.EffectDef effectDef) {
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
  /**
   * Refills to maxActionCount, as revokeUnitOnNextTurn does for enabled units at turn start.
   */
  public void remainingActionUnConsume() {
    //refills the action points.
    setRemainingActionCount(maxActionCount);
    map.mapUiConnector.updateUiUnitRemainingToDo(this);
    EventHandler.eventUnitRemainActionChanged(map.game, this);
  }
  /**
   * Adds delta without clamping, so a negative delta can take the count below 0. applyPropChange
   * uses this to follow changes of maxActionCount.
   */
  public void remainingActionModify(int delta, boolean updateUi) {
    setRemainingActionCount(getRemainingActionCount() + delta);
    if (updateUi) {
      map.mapUiConnector.updateUiUnitRemainingToDo(this);
    }
    EventHandler.eventUnitRemainActionChanged(map.game, this);
  }
  /**
   * Keeps the first call: while one is registered, new calls return without replacing it.
   */
  public void registerCallCarrier(int callType, int row, int col, int rendezvousRow, int rendezvousCol) {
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
    deassignCalledCarrier();
    setAiCallCarrier(null);
  }
  //carrier calls back...
  public boolean assignCalledCarrier(Unit carrier) {
    // Pairs this unit's call with the carrier and marks the carrier as taken. Fails when there is
    // no call or the carrier already serves another unit; pairing again with the same unit
    // succeeds.
    if (getAiCallCarrier() == null) {
      return false;
    }
    if (carrier.aiAssignedCarrierForThisUnit != null && carrier.aiAssignedCarrierForThisUnit != this) {
      return false;
    }
    getAiCallCarrier().assignedCarrier = carrier;
    carrier.aiAssignedCarrierForThisUnit = this;
    return true;
  }
  /**
   * Clears both sides of the pairing so the carrier can answer another call.
   */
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
  /**
   * Cargo mending only happens for menders whose getSafeMendRange is 0.
   */
  public boolean canMendCarriedUnits() {
    return !isUnderConstruction && canMend() && getSafeMendRange() == 0;
  }
  /**
   * Takes build info straight from the sample, without UI data; the texture stays null.
   */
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
  /**
   * Both return shallow copies, so callers may iterate while carried units are added or removed.
   */
  public ArrayList<Unit> getCarriedUnitsForReading() {
    return (ArrayList<Unit>) getCarriedUnits().clone();
  }
  public ArrayList<Unit> getCarriedUnitsClone() {
    return (ArrayList<Unit>) getCarriedUnits().clone();
  }
  /**
   * Returns every unit below this one, not the unit itself. Direct cargo comes first, then each
   * carrier's own hierarchy is appended in order. Empty when this unit cannot carry or holds
   * nothing.
   */
  public ArrayList<Unit> getCarriedUnitsHierarchical() {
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
  /**
   * Returns the carrier with the largest footprint along the chain. On a tie the lower carrier
   * stays, because only a strictly larger area replaces it. Null when the unit is not carried.
   */
  public Unit getBiggestCarrier() {
    if (!isCarriedCurrently()) {
      return null;
    }
    Unit biggestCarrier = this;
    int carrierBiggestArea = 0;
    Unit carrier = this;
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
  /**
   * With ignoreSacrificial true, returns the highest carrier that is not bridge-like, or this unit
   * when all of them are. With false, returns the very top of the chain. Null when the unit is not
   * carried.
   */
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
  /**
   * Needs a factory with at least one adjacent water tile inside the map.
   */
  public boolean isFactoryByTheShore(WorldMap map) {
    if (!isFactory()) {
      return false;
    }
    ArrayList<WorldMap.TileLocation> adjacentTiles = map.getValidAdjacentTiles(this);
    for (int i = 0; i < adjacentTiles.size(); i++) {
      WorldMap.TileLocation adjTile = adjacentTiles.get(i);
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
    // Uses the given sample or looks one up. When both the product and this factory use terrain
    // affinity, a technology always fits. Otherwise the product must be able to stand on this
    // tile, or on an adjacent one if this factory emulates good terrain for it. Without affinity,
    // units that walk or cannot swim always fit, and swim-only units need a factory on the shore.
    if (sample == null) {
      sample = UnitSamples.getSample(sampleType);
    }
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

    public boolean isFactoryCanBuildUnitType(int unitType)
    {
        return isFactoryCanBuildUnitType(unitType, true);
    }

    /**
     * Delegates to the Ex version, where null means there is no reason to refuse.
     */
    public boolean isFactoryCanBuildUnitType(int unitType, boolean buildingForHumanPlayer)
    {
        return isFactoryCanBuildUnitTypeEx(unitType, buildingForHumanPlayer) == null; 
    }
    
    public String isListableToBuild(AccountDataHandler accountDataHandler, MapIdent playedMapIdent, int unitType)
    {
        return isListableToBuild(accountDataHandler, playedMapIdent, unitType, false);
    }
    
    /**
     * Returns null when the type may be listed for this factory, otherwise the first failing
     * reason. The checks run in order: owned tech, player rules, this factory's own rules (unless
     * ignored), shop item, fun units, surrounding terrain and map grant.
     */
    public String isListableToBuild(AccountDataHandler accountDataHandler, MapIdent playedMapIdent, int unitType, boolean ignoreThisFactoryType)
    {
        final Player p = this.getPlayer();
        final boolean canUseUpgrades = map.game.canUseUpgrades();
        final boolean canUseFunUnits = map.game.canUseFunUpgradeUnits();
        final boolean isFun = isFunUnit(unitType);
        
        if (isTechnology(unitType) && p.hasTech(unitType)) return "Technology already owned";
        if (!p.canBuildUnitType(unitType)) return "player can not build it";
        if (!ignoreThisFactoryType)
        {
            final String isNoneOfTheseFactoryError = this.isFactoryCanBuildUnitTypeEx(unitType, false);
            if (isNoneOfTheseFactoryError != null) return "Factory can not build me:" + isNoneOfTheseFactoryError;
        }
        if (needShopItemToBuild(unitType) && !(canUseUpgrades && hasShopItemToBuild(unitType, accountDataHandler))) return "hasNoShopItemGrant";
        if (!canUseFunUnits && isFun) return "Fun buildable not allowed";
        if (isFactory() && !this.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(unitType, null)) return "Surrounding terrain check";
        if (playedMapIdent != null && !playedMapIdent.hasGrantToBuildable(unitType)) return "Map Grant missing to build this unit";
        return null;
    }
    
    /**
     * Returns null when this factory can build the type, else a reason. A type counts as revoked
     * only when the owner has every revoker tech for it; missing any one keeps it available.
     * buildingForHumanPlayer adds the tech-requirement check.
     */
    public String isFactoryCanBuildUnitTypeEx(int unitType, boolean buildingForHumanPlayer)
    {
        if (!FileHandling.isUnitExistsInGame(unitType ) ) return "Unknown unit type: null";
        if (isTechnology(unitType) && getPlayer().hasTech(unitType)) return "Tech already owned";
        
        if (isFunUnit(unitType) && !getGame().canUseFunUpgradeUnits()) return "Fun unit not buidable on this map";
        
        ArrayList<Integer> revokers = UnitRelations.getRevokerTechsForUnitType(unitType);
        if (revokers.size() > 0)
        { // check for revokers
            boolean isRevoked = true; // suppose revoked
            for (int revoker : revokers)
            { // and if any of revokers is missing, then its ok
                if (!getPlayer().hasTech(revoker)) isRevoked = false;
            }
            if (isRevoked) 
            {
                if (Defines.isL()) Defines.logv("SHOW_UNIT_IN_LIST", "REVOKED!");
                return "Revoked untit type";
            }
        }

        ArrayList<Integer> buildables = LoadBuilders.getBuildablesThisUnitTypeCanBuild(type);
        if (!buildables.contains(unitType)) return "I am not a builder of this, me:" + this.unitTypeName + " this:" + unitType;

        if (!getPlayer().canBuildUnitType(unitType)) return "Player can not build me";

        if ((buildingForHumanPlayer) && !getPlayer().hasTechToBuild(unitType))
            return "Tech is missing to build this";
 
        return null;
    }
    
    /**
     * Only technologies are checked. Each unit's volatile currentlyBuilding is read once into a
     * local, so it cannot turn null between the null check and the type read.
     */
    public boolean isTechAlreadyRunningInOtherFactory(int unitType, ArrayList<Unit> ownersUnits)
    {
        if (isTechnology(unitType))
        {
            for (Unit u : ownersUnits)
            {
                ParamToBuild cb = u.currentlyBuilding;
                if (u!=this && cb!=null)
                {
                    if (cb.getCreateUnitType()==unitType)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public void removeUnitLevelCaches() { getFactoryBuildableUnitTypesCache = null; }
	/**
	 * Filters the sample's buildable list with the human-player rules, including the tech
	 * requirement, and caches the result per unit until removeUnitLevelCaches runs.
	 */
	public ArrayList<Integer> getFactoryBuildableUnitTypes()
	{
	    if (getFactoryBuildableUnitTypesCache != null) return getFactoryBuildableUnitTypesCache;
	    
	    ArrayList<Integer> list = UnitSamples.getSample(this.type).unitCanBuildTheseTypes;
        ArrayList<Integer> cba = new ArrayList<Integer>();
        if (list != null)
        {
            for (Integer k : list)
            {
                boolean canB = this.isFactoryCanBuildUnitType(k,true);
                if (canB) cba.add(k);
            }
        }
        getFactoryBuildableUnitTypesCache = cba;
        return getFactoryBuildableUnitTypesCache;
	}
	
	/**
	 * Removes technologies already running in another factory of the owner, and every IS_TOJAS
	 * type. The cached list is copied at the first technology or IS_TOJAS entry, so the cache
	 * itself is never changed. When there is no such entry, the cached list itself is returned.
	 */
	public ArrayList<Integer> getProducableUnitTypesFilteredByRunningTechsAndEasterEggs()
	{
        ArrayList<Integer> cba = getFactoryBuildableUnitTypes();
	    ArrayList<Unit> ownersUnits = map.getAllPlayerUnits(this.getPlayer(), 3);
	    ArrayList<Integer> ret = null;
	    for (int tech : cba)
	    {
	    	if (isTechnology(tech) || hasSpecUnitAction(tech, ESpecUnitAction.IS_TOJAS))
	    	{
	    		if (ret == null) ret = new ArrayList<Integer>(cba);
		        if (isTechAlreadyRunningInOtherFactory(tech, ownersUnits) || hasSpecUnitAction(tech, ESpecUnitAction.IS_TOJAS))
		        {
		        	int idx = ret.indexOf(tech);
		        	if (idx < 0) throw new RuntimeException("Wrong removing from array, notfound");
		        	ret.remove(idx);
		        }
	    	}
	    }
	    return ret != null ? ret : cba;
	}
	
	@Deprecated
    public boolean isUnitTypeBuildableInThisFactory(int unitType)
	{
		ArrayList<Integer> cba = this.getFactoryBuildableUnitTypes();
	    boolean found = false;
	    for (int f: cba)
	    {
	        if (f == unitType) found = true; 
	    }
	    return found;
	}
	
	/**
	 * The first carried unit takes damage before the carrier. An empty carrier returns itself
	 * unless it is inattackable, and then null.
	 */
	public Unit getFirstCarriedUnitToDamage()
	{
	    Iterator<Unit> carried = getCarriedUnitsForReading().iterator();
	    if (carried.hasNext()) return carried.next();
	    else if (!this.isInattackable()) return this;
	    else return null;
	}
	
	/**
	 * Returns the first carried unit on which the caster's effect is applicable with the given
	 * polarity, or null.
	 */
	public Unit getFirstCarriedUnitToAffect(Const.EffectDef effectDef, Unit casterUnit, boolean isPositive)
	{
	    for (Unit carried : getCarriedUnitsForReading())
	    {
	        if (EffectManager.isEffectOfCasterApplicableOnMe(carried, effectDef, casterUnit, isPositive, false)) return carried;
	    }
	    return null;
	}
	
	/**
	 * The map first makes multi-tile cargo single-tiled. Stationary carriers keep their cargo on
	 * their own tile, while mobile ones set it to -1,-1 so position reads go through the carrier.
	 * With recursion the cargo takes over the carrier's waypoint.
	 */
	public void carryMe(Unit carried, boolean recursion)
	{
	    if (!carried.isSingleTiled())
	    {
	        map.generateMegaUnitToSingular(carried);
	    }
	    this.getCarriedUnits().add(carried);
	    carried.carriedBy = this;
	    if (this.getMovementRange() == 0) carried.setRowColumn(this.getSafeRow(), this.getSafeCol());
	    else carried.setRowColumn(-1, -1); // not on the map while carried
	    if (recursion) carried.setWayPoint(wayPoint);
	    map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}
	
	/**
	 * dontRemoveFromList lets a caller that is iterating the list clear the back link without
	 * changing the list.
	 */
	public void carryMeNoMore(Unit carried, boolean dontRemoveFromList)
	{
		if (!dontRemoveFromList) getCarriedUnits().remove(carried);
	    carried.carriedBy = null;
	    map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}
	
	/**
	 * Applies attack accuracy, chances of inaccuracy hit will hit adjacent area
	 * @param attackingUnit
	 * @return filtered target
	 */
	public WorldMap.TileLocation getCenterOfAttackBasedOnAccuracy(Unit attackingUnit, WorldMap.TileLocation tl)
	{
	    // Called on the target. Accuracy is 1 minus the attacker's penalty times the target's
	    // movement range, so range 4 and penalty 0.1 give 0.6. A roll of 0.7 then moves the hit to
	    // an adjacent tile. A bonus against the target sets accuracy to 1, and a chance of 1 or
	    // more uses no roll.
	    WorldMap.TileLocation ret = tl;
	    // applying accuracy
	    float attackAccuracyDropPerRangeTile = attackingUnit.powerAccuracyPenalty;
	    float attackAccuraccyDrop = this.getMovementRange() * attackAccuracyDropPerRangeTile;
	    float attackAccuracy = 1 - attackAccuraccyDrop; // higher is good
	    
	    if (attackingUnit.isHaveBonusAgainst(type))
	    {
	        // bonus targets are always hit
	        attackAccuracy = 1;
	    }
	    
	    double rnd = attackingUnit.nextRandomGet(attackAccuracy);
	    if (Defines.isL()) Defines.logv("applyDamageNeighbouring", "Accuracy calc: rnd:" + rnd + " prob:" + attackAccuracy);
	    if (rnd > attackAccuracy)
	    {
	        // Each adjacent tile is taken in turn with a 50% chance, and the last one when none
	        // was taken. The list must not be empty.
	        ArrayList<WorldMap.TileLocation> adjAreas = map.getValidAdjacentTiles(tl.row, tl.column);
	        int i=0;
	        for ( ; i<adjAreas.size(); i++)
	        {
	            if (Math.random() > 0.5) // pick one of the adjacent tiles at random
	            {
	                break;
	            }
	        }
            if (i>=adjAreas.size()) i = adjAreas.size()-1;
	        
	        ret = adjAreas.get(i);
	        if (Defines.isL()) Defines.logv("applyDamageNeighbouring", "Accuracy changed location: " + tl.row + "/" + tl.column + " to:" + ret.row + "/" + ret.column);
	    }
	    return ret;
	}

	/**
	 * A bonus against the defender halves its dodge, so 0.4 becomes 0.2.
	 */
	public static boolean isDodgeProbabilitySuccess(Unit attackingUnit, Unit defender, float defenderDodge)
	{
        if(attackingUnit.isHaveBonusAgainst(defender.type)){
            defenderDodge = defenderDodge/2;
            
        }
	    return isProbabilitySuccess(defender, defenderDodge);
	}
	/**
	 * Succeeds when the roll exceeds defenderDodge. A dodge of 1 or more gives roll 0 and never
	 * succeeds; a dodge of 0 succeeds for any roll above 0.
	 */
	public static boolean isProbabilitySuccess(Unit defender, float defenderDodge)
    {
        double rnd = defender.nextRandomGet(defenderDodge);
        if (rnd > defenderDodge)
        {
            return true;
        }
        return false;
    }

    /**
     * Undoes the changer undoNBR times, stopping early once the unit is dead.
     */
    public void applyPropChangeUndo(Integer creatingUnitType, int undoNBR)
    {
        int i=0;
        for ( ; i<undoNBR; i++)
        {
            if (!isAlive()) break;
            applyPropChange(creatingUnitType, true, true);
        }
    }
	
    /**
     * The repeat count is read once at the start, even though applyPropChange may rewrite
     * pcm.thisManyTimes from caster modifiers. The hp changes of all rounds are summed.
     */
    public float applyPropChangeDoMulti(Integer creatingUnitType, PropChgModifiers pcm)
    {
        float allHpChangeDiff=0;
        int multi = pcm.thisManyTimes;
        if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "starting applyPropChangeDoMulti changer:" + pcm.logMe());
        int i=0;
        for ( ; i<multi; i++)
        {
            if (!isAlive()) break;
            float hpChangeTurnCount = applyPropChange(creatingUnitType, true, false, null, pcm);
            allHpChangeDiff += hpChangeTurnCount;
        }
        if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "applyPropChangeDoMulti sumHpChange:" + allHpChangeDiff);
        return allHpChangeDiff;
    }
    
    /**
     * A changer lowers hp when its hp, hpMax or hpPercent is negative, or when it scales hpMax by
     * a factor below 1.
     */
    public static boolean isApplyPropChangeDecreasesHP(Integer creatingUnitType, Const.EffectDef ef)
	{
		Unit changeSrcUnit = UnitSamples.getSample(creatingUnitType);
		if (changeSrcUnit==null) throw new RuntimeException("Error: isApplyPropChangeDecreasesHP: unit sample not found:" + creatingUnitType + " ef:" + ef.effectNameString);
		return changeSrcUnit.hp < 0 || changeSrcUnit.hpMax < 0 || changeSrcUnit.hasHpMaxPercent() && changeSrcUnit.hpMaxPercent < 1 || changeSrcUnit.hpPercent < 0;
	}
	
	/**
	 * Example: hp -7.5 gives 7. With hp not negative and hpPercent -0.2 on hpMax 100, the result
	 * is round(-20) = -20. Otherwise it is floor(-hpMax).
	 */
	public static int getApplyPropChangeHPDecrement(Integer creatingUnitType)
	{
		Unit changeSrcUnit = UnitSamples.getSample(creatingUnitType);
		if (changeSrcUnit.hp < 0) return (int)Math.floor((changeSrcUnit.hp * (-1)));
		else if (changeSrcUnit.hpPercent < 0) return Math.round((changeSrcUnit.hpMax * changeSrcUnit.hpPercent));
		return (int)Math.floor((changeSrcUnit.hpMax * (-1)));
	}
	
    public float applyPropChange(Integer creatingUnitType, boolean addOrRemoveModifictations, boolean undoIt)
	{
        return applyPropChange(creatingUnitType, addOrRemoveModifictations, undoIt, null, null);
	}

    /**
     * Adds each changer's stats to this unit, scaled by m: 1 to apply, -1 to undo. A null
     * creatingUnitType means all changer techs of the owner, or of the given player. Values are
     * added in place, so an undo gives back the old values only with the same bonus, caster and
     * density factors as the apply. Returns the hp change of the last changer processed.
     */
    public float applyPropChange(Integer creatingUnitType, boolean addOrRemoveModifictations, boolean undoIt, Player singlePropertyChangerPlayerOwner, PropChgModifiers pcm)
    {
        float m = undoIt ? -1 : 1;

        ArrayList<Integer> propertyChangerTechs;
        if (creatingUnitType==null) { Player p = singlePropertyChangerPlayerOwner==null ? this.getPlayer() : singlePropertyChangerPlayerOwner; propertyChangerTechs=p.getPropertyChangerTechs(); }
        else
        {
            propertyChangerTechs = new ArrayList<Integer>();
            propertyChangerTechs.add(creatingUnitType);
        }
        if (Defines.isL()) Defines.logv("AOS-runEffectAffects", "propr tech:" + creatingUnitType + " ch:" + propertyChangerTechs);
        float returningValue = 0;
        if (propertyChangerTechs != null)                
        {
            if (Defines.isL()) Defines.logv("AOS-runEffectAffects", "propr chg111");
            for (int changeSrcUnitType : propertyChangerTechs)
            {
                // m is reset for each changer because the bonus and caster factors below change
                // it.
                m = undoIt ? -1 : 1;
                if (ZTSPacket.isStrEmpty(playerGlobalIDCreator)) {}

                if (Defines.isL()) Defines.logv("AOS-runEffectAffects", "propr chg2");
                if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "bef propr change");
                
                Unit changeSrcUnit = null;
                if (addOrRemoveModifictations)
                {
                    // skip changers that are not valid for this unit type
                    changeSrcUnit = UnitSamples.getSample(changeSrcUnitType);
                    // Invalid changers are skipped only when addOrRemoveModifictations is true;
                    // with false every listed changer is applied.
                    if (!isValidTargetNullSafe(changeSrcUnit, this.type)) continue;
                }

                if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "running prop change for:" + this.name() + " isUndo:" + undoIt + " this modificator:" + changeSrcUnitType + " hp now:" + hp);


                if (changeSrcUnit==null) changeSrcUnit = UnitSamples.getSample(changeSrcUnitType);
                BonusValues sampleDefenderBonus = changeSrcUnit.getBonusAgainst(type);
                float sampleDefenderBonusPercent = 0, sampleDefenderBonusValue = 0;
                if (sampleDefenderBonus != null)
                {
                    sampleDefenderBonusPercent = sampleDefenderBonus.bonusPercent;
                    sampleDefenderBonusValue = sampleDefenderBonus.bonusValue;
                }
                // Example: a changer with a 0.5 bonus percent against this type applies 1.5 times
                // its values, and an undo subtracts 1.5 times.
                if (sampleDefenderBonusPercent != 0)  m *= (sampleDefenderBonusPercent+1);

                float addendum=0;
                if (pcm != null)
                {
                    // Caster-based altering replaces m, adds a flat addendum plus the changer's
                    // bonus value, and writes the rounded m back as the repeat count.
                    if (pcm.hasCasterBasedAltering())
                    {
                        EffectManager.Modifiers modifiers = new EffectManager.Modifiers(0, m);
                        EffectManager.getFieldModifiers(modifiers , pcm.casterUnit, pcm.ef);
                        if (Defines.isL()) Log.e("applyEffectsByThisSlot", "changer:" + pcm.logMe() + " m:" + m + " modifiers.m:" + modifiers.m + " modifiers.addendum:" + modifiers.addendum);
                        m = modifiers.m;
                        addendum=modifiers.addendum + sampleDefenderBonusValue;
                        pcm.thisManyTimes = Math.round(m);
                    }
                    m *= pcm.density;
                }

                // addMagnitude adds the addendum in the direction of the change and leaves zero
                // changes at zero, so stats the changer does not touch stay unchanged.
                sight += addMagnitude(changeSrcUnit.sight * m, addendum);
                rangeAttack += addMagnitude(changeSrcUnit.rangeAttack * m, addendum);
                rangeAttackMin += addMagnitude(changeSrcUnit.rangeAttackMin * m, addendum);
                returningValue = applyPropChangeHpMaxHandler(pcm,m, this, changeSrcUnit, addendum);
                armorPierce += addMagnitude(changeSrcUnit.armorPierce * m, addendum);
                armorNormal += addMagnitude(changeSrcUnit.armorNormal * m, addendum);
                power += addMagnitude(changeSrcUnit.power * m, addendum);
                // Applied unscaled: m, density and the addendum do not affect this stat.
                powerBaseModifier += undoIt ? -changeSrcUnit.powerBaseModifier : changeSrcUnit.powerBaseModifier;
                powerRange += addMagnitude(changeSrcUnit.powerRange * m, addendum);
                powerRangePenaltyPercent += addMagnitude(changeSrcUnit.powerRangePenaltyPercent * m, addendum);
                powerRangePowerDrop += addMagnitude(changeSrcUnit.powerRangePowerDrop * m, addendum);
                powerAccuracyPenalty += addMagnitude(changeSrcUnit.powerAccuracyPenalty * m, addendum);
                dodgeRanged += addMagnitude(changeSrcUnit.dodgeRanged * m, addendum);
                dodgeClose += addMagnitude(changeSrcUnit.dodgeClose * m, addendum);
                dodgeCounter += addMagnitude(changeSrcUnit.dodgeCounter * m, addendum);
                rangeSwim += addMagnitude(changeSrcUnit.rangeSwim * m, addendum);
                rangeFly += addMagnitude(changeSrcUnit.rangeFly * m, addendum);
                int origRangeWalk = rangeWalk;
                // 1 when the unit has movement range but has already used all of its movement this
                // turn.
                int currentlyHasXXXMovementLeft = getRemainingMovement()==0 && getMovementRange() > 0 ? 1 : 0;
                rangeWalk += addMagnitude(changeSrcUnit.rangeWalk * m, addendum);
                int rangeWalkDiff = rangeWalk - origRangeWalk;
                // Example: walk range 3 with 2 left and a +1 changer gives range 4 with 3 left;
                // undoing it gives range 3 with 2 left. A unit that has used all its movement does
                // not get the gained range, but a loss is still subtracted and clamped at 0.
                if (rangeWalkDiff != 0)
                {
                    // a gained walk range is not given to a unit that has already used up its movement
                    if (rangeWalkDiff >=0 && currentlyHasXXXMovementLeft==1) {}
                    else
                    {
                        int oldRest = getRemainingMovement();
                        int restNew = oldRest + rangeWalkDiff;
                        if (restNew < 0) restNew = 0;
                        if (restNew > getMovementRange()) restNew = getMovementRange();
                        if (restNew != getRemainingMovement()) setRemainingMovement(restNew, false);
                    }
                }
                // Changers can also grant movement for this turn, clamped to 0..getMovementRange.
                if (changeSrcUnit.remainingMovement !=0)
                {
                    remainingMovement += addMagnitude(changeSrcUnit.remainingMovement * m, addendum);
                    if (remainingMovement < 0) remainingMovement = 0;
                    if (remainingMovement > getMovementRange()) remainingMovement= getMovementRange();
                }
                mendRate += addMagnitude(changeSrcUnit.mendRate * m, addendum);
                healRate += addMagnitude(changeSrcUnit.healRate * m, addendum);
                rangeHeal += addMagnitude(changeSrcUnit.rangeHeal * m, addendum);
                rangeMend += addMagnitude(changeSrcUnit.rangeMend * m, addendum);
                carryCapacity += addMagnitude(changeSrcUnit.carryCapacity * m, addendum);

                // Seeded from bonusMending the first time, so the construction bonus starts from
                // the normal one.
                if (bonusMendingWhenConstructing==0) bonusMendingWhenConstructing = bonusMending;
                bonusHealing = getNewAlteredHealingMendingValue(bonusHealing, m, changeSrcUnit.bonusHealing);
                bonusMending = getNewAlteredHealingMendingValue(bonusMending, m, changeSrcUnit.bonusMending);
                bonusMendingWhenConstructing = getNewAlteredHealingMendingValue(bonusMendingWhenConstructing, m, changeSrcUnit.bonusMendingWhenConstructing);

                applyPropChangeSpecUnitActions(undoIt, this, changeSrcUnit);
                convertPossibility += addMagnitude(changeSrcUnit.convertPossibility * m, addendum);
                convertRange += addMagnitude(changeSrcUnit.convertRange * m, addendum);
                convertResistance += addMagnitude(changeSrcUnit.convertResistance * m, addendum);
                abilityPower += addMagnitude(changeSrcUnit.abilityPower * m, addendum);

                // the max action count changes, and the remaining actions follow it
                this.maxActionCount += addMagnitude(changeSrcUnit.maxActionCount * m, addendum);
                // The remaining actions move by the same rounded amount, without the addendum, and
                // fire the action-changed event, so map must be set.
                this.remainingActionModify(Math.round(changeSrcUnit.maxActionCount * m), false);

                
                EffectManager.applyPropChangeEffectAffects(this,  changeSrcUnit);
                EffectManager.applyPropChangeWeaponEffects(undoIt, this, changeSrcUnit);
            }
        }
        
        // killMe sets hp to 0 through applyHp, for units the changes have left without hp.
        if (!isAlive()) killMe();
        return returningValue;
    }
    
    public enum EActionTarget
    {
    	MEND,HEAL,CAST,
    }
  
    
    /**
     * In percent mode the change is hpMax times factor to the power sign(mult), minus hpMax, with
     * the sign of mult. Example: hpMax 100 with factor 1.2 grows by 20 to 120, and undoing on 120
     * uses 1/1.2 and shrinks by 20 back to 100. hp keeps its ratio (50 of 100 becomes 60 of 120),
     * rounded down on gains and up on losses, and is raised to 1 if it would end at 0 or below.
     */
    public float applyPropChangeHpMaxHandler(PropChgModifiers modifier,float mult,Unit affectedUnit,Unit giver,float adds4Hp)
	{ 
		float addhp;
	if (giver.hasHpMaxPercent())
	{
		
		addhp= (float) (Math.abs(affectedUnit.hpMax-affectedUnit.hpMax*Math.pow(giver.hpMaxPercent*Math.abs(mult),Math.signum(mult))) *Math.signum(mult));
	}else{
		addhp = giver.hpMax !=0 ? giver.hpMax*mult: 0;
	}
	float zoom=affectedUnit.hp/(float)affectedUnit.hpMax;
	float changeHpMax=(float) Math.round(Math.floor(affectedUnit.hpMax+addMagnitude(addhp,adds4Hp)));
	affectedUnit.hpMax=changeHpMax;
	float aff4 =0;
	if (mult<0)
		aff4=(float) (Math.ceil(changeHpMax*zoom)-affectedUnit.hp);
	else
		aff4=(float) (Math.floor(changeHpMax*zoom)-affectedUnit.hp);
	
	if (affectedUnit.hp+aff4<=0)
		aff4=1-affectedUnit.hp;
	
	return affectedUnit.applyPropChangeHp(mult,  adds4Hp,  giver, aff4,modifier);
	
	}
  
    /**
     * Example: (-5, 2) gives -7, (5, 2) gives 7 and (0, 2) gives 0.
     */
    private float addMagnitude(float hpgive, float adds4Hp)
    {
    	float add = hpgive==0 ?0: adds4Hp;
    	return Math.copySign(Math.abs(hpgive)+add, hpgive);
    }
    
   /**
    * New hp is the base hp plus the changer's hp scaled by the multiplier, plus its hpPercent of
    * the already changed hpMax, which is added without the multiplier. Both parts pass the armour
    * rules. The result is capped at hpMax and floored unless under construction. TCs and units the
    * effect cannot hit keep their hp. Returns the change actually applied.
    */
   public float applyPropChangeHp(float hpMultiplier,  float adds4Hp,Unit giver,float additionalRefresh,PropChgModifiers modifier)
    {

			float addhp = addMagnitude(giver.hp, adds4Hp);
		
		// A unit under construction at 1 hp or less does not get the ratio adjustment from the
		// hpMax handler.
		float baseHp = (isUnderConstruction && this.hp<=1) ? this.hp: this.hp+additionalRefresh;
		
		
		float new_reffed_hp = baseHp + applyPropChangeCalcHpChg( giver, addhp*hpMultiplier);
		new_reffed_hp+=applyPropChangeCalcHpChg( giver, this.hpMax*giver.hpPercent);
			
		if (new_reffed_hp>this.hpMax)
		new_reffed_hp=this.hpMax;

			if (!isUnderConstruction)
		new_reffed_hp = Math.round(Math.floor(new_reffed_hp));
	
			final Const.EffectDef ef = modifier != null ? modifier.ef : null;
		if (this.isTC() ||  isInattackableByThisEffect(this, ef))
			new_reffed_hp = this.hp;
		float hp_changed = getEffectiveHpChange(new_reffed_hp);
		applyHp(new_reffed_hp);
		return hp_changed;
    }

	private boolean isInattackableByThisEffect(Unit affectedUnit, final Const.EffectDef ef) {
    	if (ef!= null)
		return affectedUnit.isInattackable() && !ef.isHitsInattackables();
    	return affectedUnit.isInattackable();
	}
    
    /**
     * Example: with hp 40 and hpMax 50, a target of -10 gives -40, 70 gives 10, and 45 gives 5.
     */
    public float getEffectiveHpChange(float new_reffed_hp)
    {
    	float hp_changed;
		if (new_reffed_hp <0)
			hp_changed = -1* hp;
		else if (new_reffed_hp> hpMax)
			hp_changed = hpMax -hp;
		else
			hp_changed = new_reffed_hp - hp;
    	return hp_changed;
    }
    
    /**
     * Adds the changer's spec actions, minus the non-addable markers, or removes them again when
     * reverted. Removal takes out one matching entry per changer action, so an action added by two
     * changers stays until both are undone. When removal leaves the array empty it is set to null.
     */
    public static void applyPropChangeSpecUnitActions(boolean reverted, Unit affectedUnit,Unit giver)
    {
    	ESpecUnitAction[] specUnitActionsToApply = giver.specUnitActions;
    	if (specUnitActionsToApply!=null)
    	{
    		ESpecUnitAction[] cloned = specUnitActionsToApply.clone();
    		boolean wasRemoved =false;
    		int i=0;
    		for(ESpecUnitAction curr2: cloned)
    		{
    			for(ESpecUnitAction notAddable:notAddableESpecUnitAction)
    			{
    				if (curr2 == notAddable)
    				{
    					cloned[i]=null;
    					wasRemoved=true;
    					break;
    				}
    			}
    			i++;
    		}
    		if (wasRemoved)
    			cloned=ZTSPacket.arrayAnyShrink(Unit.ESpecUnitAction.class,cloned);
    		if (cloned.length>0)
    		{
    			boolean ch = !reverted;
    		if (ch)
    			affectedUnit.addSpecUnitActions(cloned);
    		if (!ch)
    		{
    			if (affectedUnit.specUnitActions !=null)
    			{
    				if (affectedUnit.specUnitActions.length>0)
    				{
    				wasRemoved =false;
    					for (ESpecUnitAction curr: cloned)
    					{
    						int j=0;
    						for(ESpecUnitAction curr2: affectedUnit.specUnitActions)
    						{
    							if (curr2 == curr)
    							{
    								affectedUnit.specUnitActions[j] =null;
    								wasRemoved =true;
    								break;
    							}
    							j++;
    						}
    					}
    					if (wasRemoved)
    					{
    						affectedUnit.specUnitActions=ZTSPacket.arrayAnyShrink(ESpecUnitAction.class, affectedUnit.specUnitActions);
    						if (affectedUnit.specUnitActions.length==0)
    							affectedUnit.specUnitActions=null;
    					}
    				}
    			}
    		}
    		}
    		
    	}
    			
    }
    
    /**
     * Appends without removing duplicates, so the one-entry-per-action removal above counts
     * additions from separate changers.
     */
    public void addSpecUnitActions(ESpecUnitAction[] specUnitActions)
    {
    	if (this.specUnitActions==null)
			this.specUnitActions= specUnitActions.clone();
		else
		this.specUnitActions= ZTSPacket.arrayJoin(ESpecUnitAction.class, this.specUnitActions,specUnitActions);
    }
    
    /**
     * Armour shrinks the size of any non-zero change, gains as well as losses, using normal or
     * piercing armour depending on the changer, but never below 1. Example: -10 with armour 3
     * gives -7, and -2 with armour 5 gives -1.
     */
    public float applyPropChangeCalcHpChg( Unit giver, float change)
    {
    	if (change==0)
    		return change;
    	int neg =1;
    	if (change<0)
    		neg=-1;
    	
    	change=Math.abs(change);
		float prop= change;
    	if (change >0)
		{
			if (giver.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_ARMOR))
				prop-=this.armorNormal;
			else
				if (giver.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR))
					prop-=this.armorPierce;
			if (prop<1)
				prop=1;
		}

    	return prop*neg;
    }
    
	public void applyShopStrengthen() {		
		this.power *= 2;
	}

	public void applyShopCure() {
		applyHp(this.hpMax, true);
	}

	public void applyShopIncinerate() {
		applyHp(0);
		map.deleteUnit(this,null);
	}

	public void applyShopStuffy() {
		// Halves hpMax, power and hp, rounding up, so 15 becomes 8.
		this.hpMax = (int)Math.round(Math.ceil(this.hpMax/2.0f));
		this.power = (int)Math.round(Math.ceil(this.power/2.0f));
		applyHp((int)Math.round(Math.ceil(this.hp/2.0f)),true);
	}

	public Unit getActionTarget( Unit.EActionTarget etype, Unit actor) {
		return getActionTarget(etype, null, actor);
	}
	
	/**
	 * Heal and mend target this unit while it is injured and accepts the actor. Otherwise a
	 * bridge-like carrier with cargo hands over its first cargo unit, and a carrier with damagable
	 * cargo lets getActionTargetInCarrier choose. In all other cases this unit is the target.
	 */
	public Unit getActionTarget(EActionTarget etype, Const.EffectDef ef, Unit actor) { 
		
		if (etype==Unit.EActionTarget.HEAL && this.isUnitInjured() && this.canBeHealed(actor))
			return this;
		if (etype==Unit.EActionTarget.MEND && this.isUnitInjured() && this.canBeMended(actor) )
			return this;
		boolean carrierIsInjured =this.canCarry() && this.isCarryingCurrently();

				if (carrierIsInjured && this.isBridgeLike())
				return this.getFirstCarriedUnitToDamage();
				else
					if (carrierIsInjured && this.isCarriedDamagable())
					{
						return this.getActionTargetInCarrier(ef,actor,this);

					}

		return this;
	}

	/**
	 * Redirects to a cargo unit only when the effect allows it. CAN_TARGET_TC_FIRST_TARGETABLE
	 * accepts any applicable cargo, while CAN_TARGET_TC_FIRST accepts only the first cargo unit.
	 * ef must be non-null here.
	 */
	public Unit getActionTargetInCarrier(Const.EffectDef ef, Unit actor,Unit def) {
		Unit firstCarriedToDamage = this.getFirstCarriedUnitToDamage();
		Unit effectTarget = this.getFirstCarriedUnitToAffect(ef, actor,false);
		if (effectTarget != null && ef.hasSpec(Const.ESpec.CAN_TARGET_TC_FIRST_TARGETABLE)
		|| effectTarget != null && ef.hasSpec(Const.ESpec.CAN_TARGET_TC_FIRST) && firstCarriedToDamage == effectTarget)
				return  effectTarget;
		return def;
	}
	
	/**
	 * Uses the heal-slot effect when the actor has one, else the plain heal; either way one action
	 * is spent. Nothing happens without an action.
	 */
	public void actionHeal(Unit actor) { 
		
		if (!actor.hasRemainingAction())
			return; 
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "HEAL has effect?");
		// slot -1 is the heal slot
		if (EffectManager.hasWeaponEffect(actor, WEAPON_EFFECT_SLOT_HEAL))
		{
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "HEAL has effect!");
		    EffectManager.applyEffectsByThisSlot(this, WEAPON_EFFECT_SLOT_HEAL, actor, true);
		}else{
			applyHeal(actor,false);
		}
		actor.remainingActionConsume(false);
	}
	
	/**
	 * Example: healRate 10 on a target with bonusHealing 1.5 heals floor(15) = 15. Healers
	 * garrisoned in the actor multiply this by their count times the garrison bonus, and sureheal
	 * restores full hp. Enemy spells are then removed through the heal slot.
	 */
	public void applyHeal(Unit actor, boolean sureheal) { 
		if (!sureheal)
		{
			
		float companybonusHealing=1f;
		if (actor.canCarry())
		{
			ArrayList<Unit> carloadtoheal = actor.getCarriedHealerUnits(null);
			if (carloadtoheal.size()>0)
				companybonusHealing=carloadtoheal.size()*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
		}
		
		float toheal = Math.round(Math.floor((actor.healRate)*this.bonusHealing*companybonusHealing));
		toheal = this.hp+toheal;
		unitSpotOnHpChange(getEffectiveHpChange(toheal));
		this.applyHp(toheal);
		}else{
			unitSpotOnHpChange(getEffectiveHpChange(this.hpMax));
			this.applyHp(this.hpMax);
		}
		
		if (EffectManager.disenchantBySlot(this, WEAPON_EFFECT_SLOT_HEAL,  Const.EeffectRemovesEnchants.ENEMYSPELLS)) 
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	} 
	
	
	public void applyHp(float hp)
	{
		applyHp(hp,false);
	}
	
	/**
	 * Clamps to 0..hpMax and ignores unchanged values. Reaching hpMax ends construction and runs
	 * onCreateUnitOnSpawned. UI updates and the hp event need a map with a UI connector, so sample
	 * units change silently.
	 */
	public void applyHp(float hp, boolean curative) { 
		if (this.hp==hp)
			return;

		if (hp>this.hpMax)
			hp=this.hpMax;
		if (hp<0f )
			hp=0f;
		boolean positiveHp=hp>this.hp;
		this.hp=hp;
		boolean createdNow=false;
		if (this.isUnderConstruction && hp==this.hpMax)
		{
			this.isUnderConstruction=false;
			createdNow=true;
		}
	
		
		if (this.map!=null && this.map.mapUiConnector!=null)
		{
			
			if (createdNow)
			{
				this.onCreateUnitOnSpawned();
				this.map.mapUiConnector.updateUiUnitImage(this, IMapUiConnector.EUnitImageChangeReason.OBJ_CREATED, true);
			}else{
			this.map.mapUiConnector.updateUiUnitImage(this, positiveHp ? IMapUiConnector.EUnitImageChangeReason.HP_GAIN: IMapUiConnector.EUnitImageChangeReason.HP_LOSS, true);
			}
			EventHandler.eventUnitHpChanged(this.map.game, this);
			if (curative)
				this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
		}
	}

	/**
	 * For units under construction the construction bonus is used when non-zero, and the result
	 * stays fractional; other mending is rounded down. Example: mendRate 10 with bonus 1.5 gives
	 * 15, and with a construction bonus of 2 gives 20.
	 */
	public float applyMendGetAdditionalHP(Unit actor, boolean constr) {
		if (Defines.isL())
			Defines.logv("MEND","mender:"+actor.name()+" construction bonus:"+bonusMendingWhenConstructing+" is under construction?"+constr);
		float bonusToUse = ! constr ? this.bonusMending : ( this.bonusMendingWhenConstructing != 0 ? this.bonusMendingWhenConstructing : this.bonusMending);
		float bonusToUseCompanied=1f;
		if (actor.canCarry())
		{
			ArrayList<Unit> carloadtomend = actor.getCarriedMenderUnits(null);
			if (carloadtomend.size()>0)
				bonusToUseCompanied=carloadtomend.size()*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
		}
		float tomend = actor.mendRate *bonusToUse*bonusToUseCompanied;
		if (Defines.isL())
			Defines.logv("MEND","addition hp:"+tomend+" mendrate:"+actor.mendRate+" bonusToUse:"+bonusToUse+" bonusToUseCompanied:"+bonusToUseCompanied);
		return !constr ? Math.round(Math.floor(tomend)) : tomend; 
	}
	
	/**
	 * When this mend finishes construction, the unit gets full movement, the owner's visibility is
	 * refreshed, and a produced event names the mender.
	 */
	public void applyMend(Unit actor) { 
		float additionalHp = applyMendGetAdditionalHP(actor,this.isUnderConstruction);
		boolean wasUnderConstr =this.isUnderConstruction;
		this.applyHp(this.hp+additionalHp);
		if (wasUnderConstr)
			if (!this.isUnderConstruction)
			{
				this.setRemainingMovement(getMovementRange(), true);
		this.getPlayer().refreshVisibility(true, true);
		EventHandler.eventUnitOrTechProduced(this.map.mapUiConnector.getGame(), getPlayer(), this, actor);
			
			}
		// slot -2 is the mend slot
		if (EffectManager.disenchantBySlot(this, WEAPON_EFFECT_SLOT_MEND, Const.EeffectRemovesEnchants.ENEMYSPELLS))
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}
	
	/**
	 * Neutral owners, and units that are neither TCs nor IS_STEALABLE, cannot be robbed. The
	 * chance starts at 0.10, gains 0.30 with the stealer's tech, loses 0.30 with the defender's,
	 * and is floored at 0; byEffect makes it certain. techFilter narrows which techs can be taken.
	 */
	public boolean applySteal(Unit actor,boolean byEffect,ArrayList<Integer> techFilter) { 
		
		Player stealer = actor.getPlayer();
		if (this.getPlayer().isNeutral())
			return false;
		if (this.isTC() || this.hasSpecUnitAction(ESpecUnitAction.IS_STEALABLE))
		{
		}else{
			return false;
		}
		float percent = 0.10f;
		if (stealer.hasTechStealing())
			percent+=0.30f;
		if (this.getPlayer().hasTechStealingDefense())
			percent-=0.30f;
		if (percent <0)
			percent=0;
		if (byEffect)	
			percent=1.0f;
		if ( actor.nextRandomGet(percent) <=percent)
			{
			if (Defines.isL())
				Defines.logv("applySteal", " percen ok:");
			ArrayList<Integer> stealfrom =this.getPlayer().techs;
			if (techFilter!=null)
				stealfrom=techFilter;
			if (Defines.isL())
				Defines.logv("applySteal", "tech is null?:"+(stealfrom==null)+" player:"+this.getPlayer().name);
			if (stealfrom!=null)
			{
			ArrayList<Integer> stealableTechs =this.getPlayer().techsThatPlayerCanStealFromYou(stealer,techFilter);
			if (stealableTechs.size()>0)
				{
					if (Defines.isL())
						Defines.logv("applySteal", "we can steal");
				// The roll lies in 0..1, excluding 1, so the index always falls within the list.
				final int stolenTech  = stealableTechs.get((int)(stealableTechs.size()*actor.nextRandomGet()));
				stealer.addTech(stolenTech);
				this.map.game.getGameMessages().new MessageLogItem(map.game,GameMessages.EMessageTargetType.ALL_PLAYERS,null,null,-108,new String[]{stealer.name, UnitSamples.getSample(stolenTech).name()});
				if (stealer==this.map.turnHandler.currentObservingPlayer)
					this.map.mapUiConnector.notifyNewTech(stolenTech,true, this);
				
				return true;
				
				}
			}
		}
		return false;
	}
	
	/**
	 * When the regain flag is set and the owner has the loyalty tech, the unit is only set to 1
	 * hp. Otherwise the unit and all its cargo change owner.
	 */
	public void applyConvert(Player convertTo,boolean fromRegainFlag, Unit exclude){ 
		if (fromRegainFlag && this.getPlayer().hasTechLoyalty())
			{
			this.applyHp(1, true);
			}else{
		
		this.applyConvertExecute(convertTo,exclude);
		
		if (isCarryingCurrently())
			for(Unit carried: this.getCarriedUnitsHierarchical())
			{
				carried.applyConvertExecute(convertTo,exclude);
			}
			}
	}
	
	/**
	 * With a source unit, the techs required by this type may be stolen first. Auras are removed
	 * before the owner changes and added again after, so they follow the new owner.
	 */
	public void applyConvertExecute(Player convertTo,Unit from){ 
		final Player oldowner = getPlayer();
		if (from!=null)
		{
			ArrayList<Integer> techReq =UnitSamples.getSample(this.type).requires;
			if (techReq !=null && techReq.size()>0)
			{
				applySteal(from, false, techReq);
			}
		}
		this.map.auras.auraUnitSpawnedOrMovedOrDies(this, null,true);
		this.setPlayer(convertTo);
		this.map.auras.auraUnitSpawnedOrMovedOrDies(this, null,false);
		this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, true);
		convertTo.refreshVisibility(true, true);
		EventHandler.eventUnitChangedOwner(this.map.game,oldowner, this,from);
		}
	
	
	
	
	/**
	 * Needs a free tile (result 2) within cast range; tiles holding a carrier do not count.
	 */
	public boolean hasSpaceNearByToSpawnUnit(Const.EffectDef ef) {
	    final ArrayList<WorldMap.TileLocation> adjacents = this.map.getTilesInRange(this,getCastRange(ef));
	    Log.e("SUMMON","adjacents:"+adjacents.size());
	    for (WorldMap.TileLocation tile: adjacents)
	    {
	    	if (this.canStepOnTile(this.map, tile.row, tile.column, true, false)==2)
	    	{
	    		Log.e("SUMMON","found good place");
	    		return true;
	    	}
	    }

		Log.e("SUMMON","adjacents FAIL");
		return false;
	
	}
	
	
	/**
	 * A carried unit clones into its carrier when there is room, ignoring the factory slot. A unit
	 * on the map uses the first adjacent tile that is free or whose unit can take the clone.
	 * Returns false when neither exists, which includes carried units without room.
	 */
	public boolean applyCloneYourself() { 
			WorldMap.TileLocation firstFreeSpace =null;
			Unit carrier=null;
			if (this.isCarriedCurrently() && this.carriedBy.canCarryOneMore(true))
				carrier=this.carriedBy;
			else if (!this.isCarriedCurrently())
			{
				final ArrayList<WorldMap.TileLocation> freeNeared = this.map.getValidAdjacentTiles( this);
				for(WorldMap.TileLocation nearedTile:freeNeared)
				{
					// 2: free tile to spawn on, 3: the unit on the tile can take the clone in
					final int tileState = this.canStepOnTile(this.map, nearedTile.row,nearedTile.column, true, false);					
					if (tileState==2 )
					{
						firstFreeSpace=nearedTile;
						break;
					}else if (tileState==3)
					{
						carrier=this.map.getTileUnits()[nearedTile.row][nearedTile.column];
						break;
					}
				}
			}
			
			if (carrier!=null || firstFreeSpace!=null)
			{
				this.map.mapUiConnector.addUnitToGameCall(this.type,this.getPlayer(),carrier,firstFreeSpace);
				return true;
			}else{
				return false;
			}
			
	}
	
	
	
	public void actionMend(Unit actor) {
		if (!actor.hasRemainingAction())
			return; 
		this.applyMend(actor);
		actor.remainingActionConsume(false);
	}
	
	/**
	 * Without a spellcast effect the chance is the caster's convertPossibility reduced by this
	 * unit's resistance: 0.6 with resistance 0.5 gives 0.3. With an effect, action points and
	 * cooldown are spent first and the chance comes from actionSpellcastDetermineProbability. The
	 * cost is paid before the roll, so a failed cast still uses it. overrideSuccess, when given,
	 * replaces the roll.
	 */
	public boolean actionSpellCast(Unit actor,Boolean overrideSuccess) { 
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "spellcast?");
		float probability =actor.convertPossibility;
		probability-=this.convertResistance*probability;		
		Const.EeffectRemovesEnchants removesEnchants = Const.EeffectRemovesEnchants.NONE;
		boolean noSpellEffect=true;
		Const.EffectDef eff = null;
		// slot -3 is the spellcast slot
		if (EffectManager.hasWeaponEffect(actor, WEAPON_EFFECT_SLOT_SPELLCAST))
		{
			final Integer effectID = EffectManager.getWeaponEffectID(actor, WEAPON_EFFECT_SLOT_SPELLCAST);
			if (effectID != null && Const.effectDefs !=null)
			{
				noSpellEffect=false;
				eff = Const.effectDefs.get(effectID);
				removesEnchants=eff.getRemovesBuffs();
				if (!actor.hasRemainingAction( eff))
					return false;
				actor.remainingActionConsume(eff);
				EffectManager.startCooldownIfAny(actor, eff);
				probability=actionSpellcastDetermineProbability(actor, eff);
			}
		}
		
		if (noSpellEffect)
		{
		if (!actor.hasRemainingAction())
			return false;
		actor.remainingActionConsume(false);
		}
		
		boolean didSucceed;
		didSucceed = actionSpellCastIsPassed(actor, probability, eff);
		
		if (overrideSuccess !=null ? overrideSuccess.booleanValue() : didSucceed)
			{	    
			didSucceed=true;
			if (actionSpellcastExecute(actor, removesEnchants,EffectManager.wearingOffEffects(actor,Const.ESpec.WEARS_OFF_AFTER_ABILITY_USE)))
			{
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
			}
			
		}else{
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "SPELL UNSUCCESS, target: "+this.name()+" caster:"+actor.name());
			map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, this);
			if (eff!=null && eff.hasEffectOnFail())
			{
   		     EffectManager.applyEffect(this, eff.effectDefIDOnFail, actor, 0, new PropChgModifiers(1.0f));
				
			}
			didSucceed=false;
			
		}
		
		
		return didSucceed;
	}

	/**
	 * With a spellcast effect, the slot's effects are applied after disenchanting. Without one,
	 * enemy spells are removed and the target is converted as a regain. Returns true when
	 * disenchanting removed something or isOneWpnSlotCast is true.
	 */
	public boolean actionSpellcastExecute(Unit spellcastingUnit, EeffectRemovesEnchants removesEnchants, boolean isOneWpnSlotCast) {
		boolean ret=false;
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "has effect?");
		if (EffectManager.hasWeaponEffect(spellcastingUnit, WEAPON_EFFECT_SLOT_SPELLCAST)) {
			ret = EffectManager.disenchantBySlot(this, WEAPON_EFFECT_SLOT_SPELLCAST, removesEnchants);
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "has effect!");
			EffectManager.applyEffectsByThisSlot(this, WEAPON_EFFECT_SLOT_SPELLCAST, spellcastingUnit, false);
		}
		else {
			ret = EffectManager.disenchantBySlot(this, WEAPON_EFFECT_SLOT_SPELLCAST, EeffectRemovesEnchants.ENEMYSPELLS);
			applyConvert(spellcastingUnit.getPlayer(),true,spellcastingUnit);
		}
		if (isOneWpnSlotCast || ret) return true;
		else return false;
	}
	
	/**
	 * A roll is taken even for allies, who then always pass with r set to 0.
	 */
	public boolean actionSpellCastIsPassed(Unit spellcastingUnit, float probability,EffectDef effectDef) {
		double r= spellcastingUnit.nextRandomGet(probability);
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "probability: "+probability);				
		if (getPlayer().isAlly(spellcastingUnit.getPlayer())) r=0; // allies always pass
		if (r<=probability) return true;
		return false;
	}
	
	/**
	 * The resistance depends on the effect. It is melee or ranged dodge, or hp or power scaled
	 * between the small and big limits. BYPASS_SPELL_RESISTANCE gives none, and by default
	 * convertResistance is used.
	 */
	public float actionSpellcastDetermineProbability(Unit spellcastingUnit,EffectDef effectDef) {
		float probability;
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
				// A conversion has to take the whole cargo too. Resistance includes the cargo, and
				// the chance is raised to 1 plus the cargo count: chance 0.8 with two carried
				// units gives 0.8^3 = 0.512 before resistance.
				if (isCarryingCurrently()) powerBoost=1+getCarriedUnitsHierarchical().size();
			}
			probability=actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, resistance,powerBoost);
		}
		return probability;
	}
	/**
	 * Adds the resistances of the whole cargo, so 0.2 with cargo of 0.1 and 0.3 gives 0.6. Any
	 * inconvertible unit, this one included, makes the result 1.
	 */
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
		if (isAnyIncon) resistance = 1;
		return resistance;
	}
	public float actionSpellCastProbabilityCalc(Unit spellcastingUnit,EffectDef effectDef,float resistance) {
		return actionSpellCastProbabilityCalc(spellcastingUnit, effectDef, resistance,1);
	}
	/**
	 * Example: chance 0.5, exponent 1 and resistance 0.2 give 0.4; a resistance of 1 or more gives
	 * 0.
	 */
	public float actionSpellCastProbabilityCalc(Unit spellcastingUnit,EffectDef effectDef,float resistance,int powerExponent) {
		float probability = (float)Math.pow(spellcastingUnit.getChancePercentSum(effectDef),powerExponent) * (1-resistance);
		if (resistance >= 1) return 0;
		return probability;
	}
	/* = effect chance percent + convert possibility */
	public float getChancePercentSum(EffectDef effectDef) {
		// Called on the caster, so the caster's convertPossibility is added to the effect's
		// chance.
		return convertPossibility + effectDef.chancePercent;
	}

	/**
	 * Only a change of owner triggers stealing and the transfer; the UI is shown either way.
	 */
	public void actionOccupy(Unit occupyingUnit) {
		Player newPlayer = occupyingUnit.getPlayer();
		if (getPlayer() != newPlayer) {
			Player oldPlayer=getPlayer();
			applySteal(occupyingUnit, false, null);
			actionOccupyInner(occupyingUnit, newPlayer, oldPlayer);
		}
		map.mapUiConnector.showUiUnit(this);
	}

	public void actionOccupyInner(Unit occupyingUnit,Player newPlayer, Player oldPlayer) {
		this.setPlayer(newPlayer);
		// Cancels production including the queued product.
		currentlyBuildingCancel(false);
		EventHandler.eventUnitChangedOwner(map.game,
				oldPlayer,
				this,
				occupyingUnit);
	}

	/**
	 * A terrain is steppable when some affinity matches it with a modifier of at least 0;
	 * getTerrainMovementModifier gives -1 when none matches.
	 */
	public boolean canStepTerrain(int terrainTypeID) {
		return getTerrainMovementModifier(terrainTypeID) > -1;
	}

	public boolean hasTerrainAffinity() {
		  Unit thiz = UnitSamples.getSample(type);
		  
		  return thiz.terrainAffGet() != null && thiz.terrainAffGet().size() > 0;
	}

	/**
	 * Takes the highest modifier among all affinities whose terrain, or terrain group, includes
	 * the given terrain.
	 */
	public float getTerrainMovementModifier(int terrainTypeID) {
		ArrayList<TerrainAffinity> tas = UnitSamples.getSample(type).terrainAffGet();
		float fracReal = -1;
		if (tas != null) {
			for (TerrainAffinity ta:UnitSamples.getSample(type).terrainAffGet()) {
				if (Const.terrainTypes.get(ta.terrainTypeID).isMeOrMyGroupMember(terrainTypeID)) {
					if (fracReal < ta.movementModifier) fracReal = ta.movementModifier;
				}
			}
		}
		return fracReal;
	}
	/**
	 * With false, true when any affinity is water. With true, true only when all affinities are
	 * water, which canWalk uses to spot water-only units.
	 */
	public boolean hasTerrainAffinityWater(boolean terrainIsWater) {
		Unit thiz = UnitSamples.getSample(type);
		ArrayList<TerrainAffinity> tas = thiz.terrainAffGet();

		boolean hasWater = false;
		boolean hasNonWater = false;
		if (tas != null) {
			for (TerrainAffinity ta:thiz.terrainAffGet()) {
				if (Const.terrainTypes.get(ta.terrainTypeID).isWater) {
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
	/**
	 * Only 2 (free) and 3 (enter a carrier) count as a real step; passing through (4) does not.
	 */
	public boolean canStepOnTileReally(WorldMap wmap, int checkRow, int checkCol,boolean checkForContainer,boolean isIgnoreStealthUnits) {
		int canMove=canStepOnTile(wmap, checkRow, checkCol,0,true,checkForContainer,isIgnoreStealthUnits);
		return canMove==2||canMove==3;
	}
	/**
	 * Returns own units and units within sight; null means not seen.
	 */
	public Unit canSeeUnit(Unit u) {
		if (u == null || u.getPlayer() == getPlayer() || WorldMap.getUnitDistance(this, u) <= sight) return u;
		return null;
	}
	/**
	 * Returns u unless it is an enemy stealth unit farther than one tile that this unit cannot
	 * detect. Detection needs the stealth-seeing ability and, when the sample lists detected
	 * types, u's type in that list. Samples treat every unit as friendly.
	 */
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
		if (u != null) canSeeStealths = canSeeStealths && (detectedStealthUnits == null || ZTSPacket.arrayFind(detectedStealthUnits, u.type) > -1);
		if (u == null || !isEnemy || canSeeStealths || !u.isStealthUnit() || WorldMap.getUnitDistance(this, u) <= 1) return u;
		return null;
	}
	/**
	 * Multi-tile units test every tile of their footprint at the target. Any blocked tile blocks;
	 * otherwise the highest result wins, so free on three tiles and a carrier on one gives 3.
	 */
	public int canStepOnTile(WorldMap wmap, int checkRow, int checkCol,int checkedTerrain,boolean chkForContainer,boolean checkElse,boolean isIgnoreStealthUnits) {
		if (!isSingleTiled() && chkForContainer) {
			TileLocation tls[] = getUnitTilesWithStartTile(checkRow, checkCol);
			int[] canSteps = new int[tls.length];
			for (int i=0;i<tls.length;i++) {
				canSteps[i] = canStepOnTile(wmap, checkRow, checkCol, checkedTerrain, tls[i], true, checkElse, isIgnoreStealthUnits);
			}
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
		// tl, when given, replaces checkRow and checkCol.
		if (tl != null) {
			checkRow = tl.row;
			checkCol = tl.column;
		}
		if (!wmap.isTileInMap(checkRow, checkCol)) return -1;
		Tile[][] tls = wmap.getTileTerrain();
		Tile baseTerrain = tls[checkRow][checkCol];
		if (baseTerrain == null) return -1;
		
		// When stealth is ignored on an unrevealed map, tiles the observer cannot see are treated
		// as free.
		if (isIgnoreStealthUnits && !wmap.isRevealedMap()
				&& !wmap.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(checkRow,checkCol)
				) return 2; // unseen tiles are assumed to be free
 
		Unit containerUnit = null;
		if (chkForContainer) {
			containerUnit = wmap.getTileUnits()[checkRow][checkCol];
			if (containerUnit == this) containerUnit = null;
			
			// Enemy stealth units that this owner cannot see, or that can be stepped on, are
			// treated as absent, as are IS_STEPPABLE units.
			if (!isSampleUnit() && containerUnit!=null && containerUnit.isStealthUnit()
					&& !containerUnit.getPlayer().isAlly(this.getPlayer())) {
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
		
		// Results are -1 blocked, 2 free, 3 enter the unit on the tile as cargo, and 4 pass
		// through it. A sample can never share a tile with another unit.
		int checkAble = 2;
		boolean isNotSample = !isSampleUnit();
		boolean isContainerRemovesTerrainDrawbacks = false;
		if (containerUnit != null) {
			if (isNotSample) {
				isContainerRemovesTerrainDrawbacks = containerUnit.isCarrierRemovesTerrainDrawbacks;
				// Allied units that are not bridge-like are passed when walkable through or
				// crossable. Enemy units are passed only when crossable (canThisGoTruMe), unless
				// this unit can occupy an empty occupiable building there (3). With
				// CAN_GO_TRU_ENEMY_OBJECTS or a non-zero checkedTerrain, anything that cannot be
				// occupied is passed (4).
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
					// Own units and allied bridge-like units are entered when they can carry this
					// one, passed when walkable or crossable, and block otherwise.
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
		// Only with checkedTerrain 3 may a unit with terrain affinity stand on water regardless of
		// its affinities.
		if (baseTerrain.hasTerrainTypeID() && hasTerrainAffinity() && baseTerrain.isTerrainWater() && checkedTerrain == 3) {
			allowAllMovements = true;
		}
		
		int ret = -1;
		// Units with terrain affinity use it. Others use the movement flags, and a carrier that
		// removes terrain drawbacks overrides all of them.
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
	
	/**
	 * Bridge-like carriers keep their cargo visible, let it shoot, and expose it to attacks first.
	 */
	public boolean isBridgeLike() {
		return !isCarrierHidesCarriedUnits && canCarry();
	}
	public boolean isBridgeLikeUnitType() {
		return !isCarrierHidesCarriedUnits && carryCapacity!=0;
	}
	
	public boolean canStepOnTileTerrainCheck(TileLocation tl) {
		return canStepOnTileTerrainCheckOnSample(map, tl);	
	}
	/**
	 * Checks terrain alone, as if the tile were free: true when the result is 2.
	 */
	public boolean canStepOnTileTerrainCheckOnSample(WorldMap wmap,TileLocation tl) {
		int checkRow = tl.row;
		int checkCol = tl.column;
		if (!wmap.isTileInMap(checkRow, checkCol)) return false;
		Tile[][] tile = wmap.getTileTerrain();
		Tile baseTerrain = tile[checkRow][checkCol];
		int ret = canStepOnTileTerrainCheck(2, baseTerrain, null, false);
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
	/**
	 * An affinity failure becomes -1. A carrier on the tile that emulates good terrain and can
	 * hold this unit restores the original result. isAbleTerrain is never null here, so that check
	 * runs whenever a carrier is given.
	 */
	public int canStepOnTileTerrainCheck(int checkedTerrain,Tile baseTerrain,Unit containerUnit,boolean allowAllmovements) {
		Integer isAbleTerrain = checkedTerrain;
		if (!allowAllmovements) {
			if (!canStepTileSafe(baseTerrain)) isAbleTerrain= -1;
		}
		// a carrier that emulates a good terrain lets this unit stand on it anyway
		if (isAbleTerrain != null) {
			if (containerUnit != null) {
				if (containerUnit.isCarrierEmulatesGoodTerrainForMe(this)) {
					if (canStepOnTileCarrierCanHoldMe(containerUnit)) return checkedTerrain;
				}
			}
		}
		
		return isAbleTerrain;	
	}
	public boolean canStepTileSafe(Tile baseTerrain) {
		return baseTerrain.hasTerrainTypeID() && hasTerrainAffinity() && canStepTerrain(baseTerrain.terrainTypeID);
	}
	/**
	 * Real units whose carrier stands at the same map location object are taken as already held;
	 * otherwise the carry rules are checked without capacity.
	 */
	public boolean canStepOnTileCarrierCanHoldMe(Unit containerUnit) {
		if (!isSampleUnit() && !containerUnit.isSampleUnit() && containerUnit.getSafeLocation() == getSafeLocation()) return true;
		return containerUnit.canCarryMeNoCapacityChecked(this);
	}
	/**
	 * Called on the carrier. A carrier that removes terrain drawbacks always fits; otherwise one
	 * of its emulated terrains must be steppable for the carried unit.
	 */
	private boolean isCarrierEmulatesGoodTerrainForMe(Unit topper) {
		if (isCarrierRemovesTerrainDrawbacks) return true;
		if (emulatesTerrains != null && topper.hasTerrainAffinity()) {
			for (Integer trID:getEmulatesTerrainsUngrouped()) {
				if (topper.canStepTerrain(trID)) return true;
			}
		}
		return false;
	}

	/**
	 * Highlight values 2 and 3 mark reachable tiles. A multi-tile target unit is tested only at
	 * its anchor position, a single-tiled one on each tile of its footprint. A missing highlight
	 * is computed for this unit.
	 */
	public boolean canMoveToTile(WorldMap map,Unit  unit,int[][]  highlight,boolean isCheckingForPath) {
		if (!unit.isSingleTiled()) {
			return canMoveToTile(map, unit.getSafeRow(), unit.getSafeCol(), highlight, isCheckingForPath);
		}
		else {
			if (highlight == null) highlight = map.highlightForUnit(this, 0, isCheckingForPath,false);
			for (TileLocation tl:unit.getUnitTiles()) {
				int movable = highlight[tl.row][tl.column];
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
	/**
	 * Any reachable tile other than the current one counts.
	 */
	public boolean canMoveSomeWhere(WorldMap map,int[][]  highlight,boolean isCheckingForPath) {
		if (highlight==null) highlight = map.highlightForUnit(this, 0, isCheckingForPath,false);
		for (int row=0;row<highlight.length;row++) {
			for (int col=0;col<highlight[row].length;col++) {
				int movable = highlight[row][col];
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
	/**
	 * Adjacent means the four orthogonal neighbours; the highlight is computed once and shared by
	 * all checks.
	 */
	public boolean canMoveAdjacentOrToTile(int row,int col,boolean canMoveAdjacent,boolean canMove,boolean isCheckingForPath) {
		boolean path = false;
		int[][] walkMap = map.highlightForUnit(this, 0, isCheckingForPath,false);
		if (canMove) {
			path = canMoveToTile(map, row, col, walkMap, isCheckingForPath);
		}
		if (!path && canMoveAdjacent) {
			path = canMoveToTile(map, row+1, col, walkMap, isCheckingForPath) || canMoveToTile(map, row-1, col, walkMap, isCheckingForPath)
				|| canMoveToTile(map, row, col-1, walkMap, isCheckingForPath) || canMoveToTile(map, row, col+1, walkMap, isCheckingForPath);
		}
		return path;
	}
	/**
	 * Example: rangeAttack 3 and rangeAttackMin 2 allow targets at distance 2 or 3 only. With a
	 * unit given, the maximum is measured from its closest tile and the minimum from its farthest,
	 * which matters inside a multi-tile building.
	 */
	public boolean canShootFromToRangeCheck(Unit enemyToShoot,int shootFromRow,int shootFromCol,int shootToRow,int shootToCol,int targetRange) {
		if (enemyToShoot != null) {
			TileLocation fromTl = getTileClosestUnitTileHandleMegaBuilding(shootToRow, shootToCol);
			shootFromRow = fromTl.row;
			shootFromCol = fromTl.column;
		}
		boolean rangeCheck = WorldMap.getTileDistance(shootFromRow, shootFromCol, shootToRow, shootToCol) + targetRange <= rangeAttack;
		if (rangeCheck && rangeAttackMin > 0) {
			if (enemyToShoot != null) {
				TileLocation fromTl = getTileFarestUnitTileHandleMegaBuilding(shootToRow, shootToCol);
				shootFromRow = fromTl.row;
				shootFromCol = fromTl.column;
			}
			rangeCheck = WorldMap.getTileDistance(shootFromRow, shootFromCol, shootToRow, shootToCol) + targetRange >= rangeAttackMin;
		}
		if (rangeCheck) return true;
		return false;
	}
    
    public WorldMap.TileLocation getTileClosestUnitTileHandleMegaBuilding(int row , int col) {
    	Unit mega = getMegaBuildingIAmIn();
    	return map.getTileClosestUnitTile(mega,row,col);
    }

    public WorldMap.TileLocation getTileFarestUnitTileHandleMegaBuilding(int row , int col) {
    	Unit mega = getMegaBuildingIAmIn();
    	return map.getTileFarestUnitTile(mega,row,col); 
    }    
    
	/**
	 * A carrier larger than one tile counts as a multi-tile building, and ranges are then measured
	 * from its tiles.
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
        int distance = WorldMap.getTileDistance(this, targetRow, targetCol);
        return distance + castRangeMargin <= getCastRangePLAIN(null);
    }

    /**
     * Aims at the tile of the target that is closest to this unit.
     */
    public boolean canShootToTile(WorldMap worldMap, Unit targetIteratedUnit) {
        //shooting to the closest tile of the target only
        WorldMap.TileLocation iteratedTargetTileOfClosest = worldMap.getTileClosestUnitTile(targetIteratedUnit, getSafeRow(), getSafeCol());
        return canShootOrConvertToTile(worldMap, iteratedTargetTileOfClosest.row, iteratedTargetTileOfClosest.column, 0, true, true, false);
    }

    public boolean canShootToTile(WorldMap worldMap, int targetRow, int targetCol, int castRangeMargin) {
        return canShootOrConvertToTile(worldMap, targetRow, targetCol, castRangeMargin, true, true, false);
    }

    /**
     * Checks run in order: tile, action, status, range (unless disabled), carrier permission. The
     * target is then resolved, preferring damagable cargo and dropping hidden stealth units. It
     * must be valid, attackable, owned by a non-allied enemy and in line of fire. Carriers can be
     * shot but not converted, and conversion also needs canBeConverted.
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
            if (isCarriedCurrently() && !carriedBy.isCarrierLetsShoot(this)) {
                return false;
            }
        }
        Unit targetUnit = worldMap.getTileUnits()[targetRow][targetCol];

        //carried damagable check
        {
            // Cargo is hit first. Bridge-like carriers expose it unless it is a stealth unit this
            // owner cannot see; other carriers expose it unless it is a stealth unit.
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
            if (checkAndResolveStealthAll) {
                targetUnit = canShootOrConvertToUnitStealthCheck(targetUnit);
            }
            if (targetUnit == null) return false;

            if (targetUnit.isInattackableNow()) {
                return false;
            }
        }
        if (!isValidTarget(targetUnit.type)) return false;

        if (targetUnit.isCarriedDamagable() && ! targetUnit.isCarryingCurrently() && targetUnit.isInattackable())
            return false;

        //carriers can be shot but not converted
        if (shootTrueConvertFalse || !targetUnit.canCarry()) {
            Player targetPlayer = targetUnit.player;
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

    public boolean canAttackOrCastByStatus() {
        boolean ret = !isUnderConstruction;

        // Units needing an operator can attack only while they carry someone.
        if (hasSpecUnitAction(ESpecUnitAction.ATTACK_NEEDS_OPERATOR) && !isCarryingCurrently()) {
            ret = false;
        }
        return ret;
    }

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
        if (!EffectManager.hasWeaponEffect(this,WEAPON_EFFECT_SLOT_HEAL) && !canHealUnit(targetUnit)) {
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

    public Integer getBestSpellOnUnit(Unit targetUnit, boolean isSoftNegOrHardNegCheckCasting, boolean isPlayerElseAI) {
        Unit pairingSample = UnitSamples.getSample(type);
        Integer npcMainEffectDefID = null;

        if (hasRemainingAction() && pairingSample.weaponEffectOptions != null) {
            int[] weaponEffectOptionIntegerArray = pairingSample.weaponEffectOptions.get(WEAPON_EFFECT_SLOT_SPELLCAST);
            Const.EffectDef effectDefFromOption;
            int priorOrderIndexInt;
            //options are checked in effect priority order
            for (int effectDefIDWeaponOptionLoopEnlisted : sortWeaponOptions(weaponEffectOptionIntegerArray)) {
                effectDefFromOption = Const.effectDefs.get(effectDefIDWeaponOptionLoopEnlisted);
                if (isEffectInCooldown(effectDefFromOption.effectDefID)) continue;
                if (EffectManager.canEffectToUnit(this, targetUnit, effectDefFromOption, WEAPON_EFFECT_SLOT_SPELLCAST, true)) {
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

    public Const.EffectDef getBestCastableSummoning(boolean aiOnly) {
        Unit pairingSample = UnitSamples.getSample(type);
        if (pairingSample.weaponEffectOptions != null) {
            int[] weaponEffectOptionIntegerArray = pairingSample.weaponEffectOptions.get(WEAPON_EFFECT_SLOT_SPELLCAST);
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

    public int getCastRange(Const.EffectDef effectDef) {
        int castRange = convertRange;
        if (effectDef.hasSpec(Const.ESpec.IS_EFFECT_RANGE_ABSOLUTE)) {
            return effectDef.castRangeModifier;
        } else {
            if (effectDef.hasSpec(Const.ESpec.IS_EFFECT_RANGE_IS_RANGE_ATTACK)) castRange = rangeAttack;
            return castRange + effectDef.castRangeModifier;
        }
    }

    public int getCastRangePLAIN(Const.EffectDef effectDef) {
        return convertRange;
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

    public Unit canCarryMeAfterMovingIn(Unit unitToBeCarried, boolean ignoreFactoryReservedSlot) {
        return canCarryMeAfterMovingIn(unitToBeCarried, ignoreFactoryReservedSlot, true);
    }

    public Unit canCarryMeAfterMovingIn(Unit unitToBeCarried, boolean ignoreFactoryReservedSlot, boolean isloadUnloadCheck) {
        Unit canCarry = canCarryMe(unitToBeCarried, ignoreFactoryReservedSlot);
        boolean loadUnload = isloadUnloadCheck ? canLoadUnload() : true;

        Unit ret = canCarry != null && loadUnload ? canCarry : null;
        return ret;
    }

    public Unit canCarryMe(Unit unitToBeCarried, boolean ignoreFactoryReservedSlot) {
        return canCarryMe(unitToBeCarried, true, ignoreFactoryReservedSlot);
    }

    public Unit canCarryMe(Unit unitToBeCarried, boolean goDeep, boolean ignoreFactoryReservedSlot) {
        //returns the unit that can carry, which may be one of the units carried by this one
        boolean ret = unitToBeCarried != this && canCarryMeNoCapacityChecked(unitToBeCarried) && canCarryOneMore(ignoreFactoryReservedSlot);
        if (goDeep && !ret && canCarry()) {
            Unit canCarryMe;
            for (Unit carried : getCarriedUnitsForReading()) {
                canCarryMe = carried.canCarryMe(unitToBeCarried, false, ignoreFactoryReservedSlot);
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

    public void revokeUnitOnNextTurn() {
        if (!isDisabled()) {
            remainingActionUnConsume();
            setRemainingMovement(getMovementRange(), true);
        } else {
            remainingActionConsume(true);
            setRemainingMovement(0, true);
        }
    }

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
                instinctActionCount--;
            }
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

	public boolean decreaseTurnsLeftOnBuild(int amountOfTurn) {
        boolean res = false;
        for (int i = 0 ; i < amountOfTurn ; i++) res = decreaseTurnsLeftOnBuild();
        return res;
    }

    public static enum EOvr {RND_PROD, TOP_UPGRADE, ALL};


    public boolean decreaseTurnsLeftOnBuild() {
        boolean did = false;
        if (this.isProducingCurrently() && !this.isUnderConstruction && this.isFactory() && this.productionNeedsMoreTurns()) {
            this.currentlyBuilding.nextTurnsPressed += this.getFactoryProductionRatePerTurn();
            did = true;
        }
        return did;
    }


    /**
     * Consumes the first carried unit that has the action and the given charge value
     */
    public boolean consumeConsumableUnit(ESpecUnitAction actionAndCharges, int paramChargeCost) {
        boolean res = false;
        for (Unit unit : this.getCarriedUnitsClone()) {
            int chargeCost = unit.getConsumableValue();
            if(unit.hasSpecUnitAction(actionAndCharges) && unit.isStance(Unit.EUnitStance.NORMAL) && chargeCost == paramChargeCost) {
                unit.killMe();
                this.map.deleteUnit(unit, null);
                res = true;
                break;
            }
        }
        return res;
    }
    public int getConsumableValue() {
        return Math.round(Float.valueOf(this.costTurn) / 2f);
    }


    public void unitStartNewTurn(boolean isObservePlayer, boolean isShowUnits, WorldMap map) {
        this.removeUnitLevelCaches();

        this.unitStartNewTurnFactoryProduction(isObservePlayer, isShowUnits);
        this.checkMapReferenceExistance(map);

        if(isObservePlayer && this.isCarriedButRevealed) {
            map.mapUiConnector.showUiUnit(this);
        }
        map.mapUiConnector.updateUiUnitRemainingToDo(this);

        if(!isObservePlayer) {
            EffectManager.decreaseEffectCooldownCounters(this);
            EffectManager.unitStartNewTurnRunEffectsOnUnit(this, false);
        }


    }

    /**
     * Logs and repairs a missing map reference by setting the given map
     */
    private void checkMapReferenceExistance(WorldMap map) {
        if(this.map == null || this.map.mapUiConnector == null) {
            String refString = "nope";
            try {
                refString += " mapnull?:"+(this.map == null);
                if (this.map != null) {
                    refString += " mapuinull?:"+(this.map.mapUiConnector == null);
                }
                refString += " name:"+this.name();
                refString += " type:"+this.unitTypeName;
                refString += " typeid:"+this.type;
                refString += " pos:"+this.logLocation();
                refString += " hp:"+this.hp;
                if(this.getPlayer() != null) {
                    refString += " player:"+this.getPlayer().name;
                }

            } catch (Exception e) {
                Log.e("Mapref error (fixed)","checkMapReferenceExistance Check failed with exception: " + Log.getStackTraceString(e));
            }
            Log.e("Mapref error (fixed)","checkMapReferenceExistance Check failed: " + refString);
            this.map = map;

        }
    }

    private void unitStartNewTurnFactoryProduction(boolean isObservePlayer, boolean isShowUnits) {
        if (!isObservePlayer && !this.isDisabled() && !this.isUnderConstruction
        && this.isFactory() && this.isProducingCurrently()) {

            this.unitStartNewTurnFactoryMoneyCourier();

            if (this.currentlyBuilding.isOnHold()) {
                //production paused: nothing to do this turn
            } else if (!this.productionNeedsMoreTurns()) { //production finished this turn

                Unit aUnit = UnitSamples.getSample(this.currentlyBuilding.getCreateUnitType());

                if (aUnit.isTechnology) {
                    unitStartNewTurnFactoryProdTech(aUnit);
                } else {
                    unitStartNewTurnFactoryProdUnit(isShowUnits);

                }
            } else {
                this.decreaseTurnsLeftOnBuild();
            }
        }
    }

    public boolean productionNeedsMoreTurns() {
        return isProducingCurrently() && this.currentlyBuilding.nextTurnsPressed < (this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn - this.getFactoryProductionRatePerTurn());
    }

    private void unitStartNewTurnFactoryProdUnit(boolean isShowUnits) {
        Unit aUnit = UnitSamples.getSample(this.currentlyBuilding.getCreateUnitType());
        boolean uniqueOrLegendary = aUnit.hasSpecUnitAction(ESpecUnitAction.IS_LEGENDARY, ESpecUnitAction.IS_UNIQUE);
        if (this.getPlayer().isPopLimitReached()) {
            if (isShowUnits) {
                int overPop = this.getPlayer().getPopOverPopLimit();
                this.map.mapUiConnector.notifyPopLimitReached(this, overPop * -1);
            }
        } else if(uniqueOrLegendary && this.map.getUniqueOrLegendaryUnitOnMap(aUnit.type, this.getPlayer()) != null) {
            this.map.mapUiConnector.notifyUniqueOrLegendaryStoppedProduction(this, aUnit);
        } else {
            int newType = Unit.getProductionOverride(aUnit, Double.valueOf(this.nextRandomGet()), this.getPlayer(), UnitRelations.ERndProdScope.PRODUCTION, EOvr.RND_PROD);
            Unit newUnit = this.map.mapUiConnector.addUnitToGameCall(newType, this.currentlyBuilding.unitBuilder.player, this.currentlyBuilding.unitBuilder, null);

            newUnit.isCarriedButRevealed = true;

            boolean onFactoryTechReached = Unit.isFactory(newType) && !this.currentlyBuilding.unitBuilder.player.canBuildThisFactory(newType);

            EventHandler.eventUnitOrTechProduced(this.getGame(), newUnit.getPlayer(), newUnit, this.currentlyBuilding.unitBuilder);


            if (!uniqueOrLegendary && !onFactoryTechReached) {
                this.currentlyBuildingNext();
                this.currentlyBuilding.nextTurnsPressed = 0;
            } else {
                boolean canContinue = this.currentlyBuildingNext();
                if (!canContinue) this.currentlyBuildingCancel(false);
            }

        }
    }

    private void unitStartNewTurnFactoryProdTech(Unit aUnit) {
        boolean succesful = true;
        if (!aUnit.isLevelUpTechnology()) {
            succesful = this.getPlayer().addTech(aUnit.type);
            if (succesful && aUnit.isAgeTechnology()) {

                this.map.game.getGameMessages().new MessageLogItem(this.map.game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, null, -109,new String[]{this.getPlayer().name, aUnit.name()});

                if(this.map.turnHandler.currentObservingPlayer != this.getPlayer()) {
                    this.map.mapUiConnector.notifyAgeReached(aUnit, this.getPlayer());
                }
            }
        } else if(aUnit.isLevelUpTechnology()){
            UnitUpgradeDef aUpgrade = UnitSamples.getSample(aUnit.type).getUpgradeFirst();
            if(this.type == aUpgrade.revokedUnitType) {
                this.upgradeUnit(aUpgrade);
            } else {
                succesful = false; //this unit cannot be upgraded
            }

        } else {
            succesful = false;
        }

        boolean canContinue = this.currentlyBuildingNext();
        if (!canContinue) this.currentlyBuildingCancel(false);

        if (succesful && this.map.turnHandler.currentObservingPlayer == this.getPlayer()) {
            this.map.mapUiConnector.notifyNewTech(aUnit.type, false, this);
        }


        EventHandler.eventUnitOrTechProduced(this.map.mapUiConnector.getGame(), this.getPlayer(), aUnit, this);
    }

    private void unitStartNewTurnFactoryMoneyCourier() {
        int costTurn = this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn;
        if(!this.isProducingProdSpeedupUnit()) {
            while(this.productionNeedsMoreTurns()) {
                if(this.currentlyBuilding.nextTurnsPressed < costTurn - this.getFactoryProductionRatePerTurn()*2 && this.consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 3)) {
                    this.decreaseTurnsLeftOnBuild(3);
                } else if(this.currentlyBuilding.nextTurnsPressed < costTurn - this.getFactoryProductionRatePerTurn()*2 && this.consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 2)) {
                    this.decreaseTurnsLeftOnBuild(2);
                } else if(this.consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 1)) {
                    this.decreaseTurnsLeftOnBuild(1);
                } else {
                    break;
                }
            }
        }
    }

    public boolean isProducingCurrently() {
        return this.currentlyBuilding != null;
    }

    public boolean isProducingProdSpeedupUnit() {
        int classToBuildId = this.currentlyBuilding.getCreateUnitType();
        Unit aUnit = UnitSamples.getSample(classToBuildId);
        if(aUnit == null) {//safety check
            throw new RuntimeException("Dev version Unknown unit type (?): " + classToBuildId + " player: " + this.getPlayer().name);
        }
        return aUnit.hasSpecUnitAction(ESpecUnitAction.PROD_SPEEDUP);
    }

    public void applyProductionSpeedupEffect(Unit sourceUnitSample, Const.EffectDef effect) {
        int applyValue = effect.dataInt;
        this.decreaseTurnsLeftOnBuild(applyValue);
    }

    public static int getProductionOverride(Unit aUnit, Double aNextRandomRnd, Player aPlayer, UnitRelations.ERndProdScope aScope, EOvr... aOverrides) {
        int type = aUnit.type;
        if(aOverrides == null || aOverrides.length==0) {
            aOverrides = new EOvr[]{EOvr.ALL};
        }
        for(EOvr aOverride : aOverrides) {
            if(aOverride==EOvr.RND_PROD || aOverride==EOvr.ALL) {
                type = Unit.getRandomTypeForProduction(aUnit, aNextRandomRnd, aScope);
            }
            if(aOverride==EOvr.TOP_UPGRADE || aOverride==EOvr.ALL) {
                type = aPlayer.getTopLevelOwnedUpgradeOfUnit(type);
            }
        }
        return type;
    }

    private static int getRandomTypeForProduction(Unit aUnit, Double aNextRandomRnd,  UnitRelations.ERndProdScope aScope) {
        if (!aUnit.isRndProd()) {
            return aUnit.type;
        }
        float totalUnitTypeWithWeight = 0f;

        //first: create weight list
        ArrayList<UnitRelations.InsteadOfUnit> uitList = new ArrayList<UnitRelations.InsteadOfUnit>();
        ArrayList<UnitRelations.InsteadOfUnit> possibleUnits = UnitRelations.unitsInsteadOf.get(aUnit.type);
        if(possibleUnits != null && possibleUnits.size()>0) {
            for (UnitRelations.InsteadOfUnit uitsReq : possibleUnits) {
                if (uitsReq.isInScope(aScope)) {
                    uitList.add(uitsReq);
                    totalUnitTypeWithWeight += (float) uitsReq.weight;
                }
            }
        }

        //second: pull random unit type from the weight list
        int randomType = -1;
        double ownRand = (aNextRandomRnd == null) ? Math.random() * totalUnitTypeWithWeight : aNextRandomRnd * totalUnitTypeWithWeight;
        for (int a = 0; a < uitList.size(); a++) {
            ownRand -= uitList.get(a).weight;
            if (ownRand <= 0) {
                randomType = a;
                break;
            }
        }

        int unitType = aUnit.type;
        if (randomType > -1 ) {
            unitType = uitList.get(randomType).unitTypeTo;
        }

        return unitType;
    }

    public int incrementAmountByCasterProperties(Const.EffectDef effect, int effectCount) {
        return EffectManager.getFieldAmountModifierByCaster(this, effect, effectCount);
    }

    public void unitSpotOnHpChange(float aHp) {
        if(0 < aHp) {
            String amountText = "+"+DocHandler.fmt(aHp);
            this.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.HEAL, amountText, this);
        }
        if(0 > aHp) {
            String amountText = DocHandler.fmt(aHp);
            this.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.DAMAGE_TARGET, amountText, this);
        }
    }

    public boolean isChanceSuccessful(float aAttackChance) {
        double rndNum = this.nextRandomGet(aAttackChance);
        if(Defines.isL()) Log.e("isChanceSuccessful", "chancePercent:"+aAttackChance+" rndNum:"+rndNum);
        return (rndNum <= aAttackChance);
    }



    public Unit findClosestTcOfPlayerToMe(Player aPlayer, Unit aTc) {
        //aTc is excluded from the search

        int closestFound = Integer.MAX_VALUE;
        Unit closestTc = null;
        int closestRow = -1;
        for (int rowx = 0; rowx < this.map.getTileUnits().length; rowx++) {
            for (int columnx = 0; columnx < this.map.getTileUnits()[rowx].length; columnx++) {

                Unit aTc2 = this.map.getTileUnits()[rowx][columnx];

                if(aTc2 != null && aTc2.isFactory() && aTc2.player == aPlayer && aTc2!=aTc) {
                    int distance = WorldMap.getTileDistance(this, rowx, columnx);
                    if(closestFound>distance) {
                        closestFound=distance;
                        closestTc=aTc2;
                        closestRow=rowx;
                    }
                }
            }
        }

        return (closestRow >= 0 && closestTc!=null) ? closestTc : null;

    }

    public WorldMap.TileLocation findBuildablePlaceAroundMeSub(Unit aCaster, WorldMap.TileLocation aTileLocation, boolean aIsFactory) {
        WorldMap.TileLocation foundTile = null;

        int rowx = aTileLocation.row;
        int columnx = aTileLocation.column;

        if ((this.map.isTileBuildableOnLand(rowx, columnx) || this.map.isTileBuildableOnSpace(rowx, columnx))
                || (aIsFactory && this.map.isTileBuildableOnWater(rowx, columnx))) {
            if (aCaster == null || WorldMap.getTileDistance(aCaster, rowx, columnx) == 1) {
                foundTile = aTileLocation;
            }
        }
        return foundTile;
    }

    public WorldMap.TileLocation findBuildablePlaceAroundMe(Unit aCaster) {
        return this.findBuildablePlaceAroundMe(aCaster, false);
    }



    public WorldMap.TileLocation findBuildablePlaceAroundMe(Unit aCaster, boolean aIsFactory) {
        WorldMap.TileLocation foundTile = null;

        ArrayList<WorldMap.TileLocation> validAdjacentTiles = this.map.getValidAdjacentTiles(this);

        for (WorldMap.TileLocation tile : validAdjacentTiles)
        {
            if((foundTile = this.findBuildablePlaceAroundMeSub(aCaster, tile, aIsFactory)) != null) {
                break;
            }
        }
        return foundTile;
    }

    public WorldMap.TileLocation findSteppablePlaceAroundMe(Unit stepper, boolean aIgnoreSentry) {
        ArrayList<WorldMap.TileLocation> neighbors = this.map.getValidAdjacentTiles(this);
        ArrayList<WorldMap.TileLocation> closeSteppables = new ArrayList<WorldMap.TileLocation>();

        for (WorldMap.TileLocation tloc : neighbors) {
            if(stepper.canStepOnTileReally(this.map, tloc.row, tloc.column, aIgnoreSentry, false)) {
                closeSteppables.add(tloc);
            }
        }

        WorldMap.TileLocation location = (closeSteppables.size()>0) ? WorldMap.getRandomTileLocation(closeSteppables) : null;

        return  location;
    }


    public Ai.AiTask getAiTask() {
        return aiTask;
    }
    public float getAiTaskScore() {
        return aiTaskScore;
    }

    public void setAiTask(Ai.AiTask aAiTask, float aScore) {
        this.aiTask = aAiTask;
        this.aiTaskScore = aScore;

    }
    public void clearAiTask() {
        this.aiTask = null;
    }

    public CallCarrier getAiCallCarrier() {
        return aiCallCarrier;
    }

    public void setAiCallCarrier(CallCarrier aAiCallCarrier) {
        this.aiCallCarrier = aAiCallCarrier;
    }

    public boolean isRemainingAction() {
        return this.getRemainingActionCount()>0;
    }


    public int getRemainingMovement() {
        if(this.hasSpecUnitAction(ESpecUnitAction.IS_MOVEMENT_COSTS_ACTION) && !this.hasRemainingAction()) {
            return 0;
        } else if(this.hasSpecUnitAction(ESpecUnitAction.IS_MOVEMENT_COSTS_ALL_ACTION) && !this.hasRemainingActionAll()) {
            return 0;
        } else if(this.isCarriedCurrently()) {
            Unit aCarrier = this.getBiggestCarrier();
            if (aCarrier != null && !aCarrier.canLoadUnload()) {
                return 0;
            }
        }
        return remainingMovement;
    }

    public int getRemainingMovementRaw() {
        return remainingMovement;
    }

    public void setRemainingMovement(int aRemainingMovement) {
        remainingMovement = aRemainingMovement;
    }

    public int getId() {
        return id;
    }

    public void setId(int aId) {
        id = aId;
    }


    public boolean isSampleUnit() {
        return (this.map == null);
    }



    public void stanceToStandGround() {
        this.setWayPoint(null);

        this.remainingActionConsume(true);
        this.setRemainingMovement(0, true);

        this.unitStance = EUnitStance.STAND_GROUND;

        this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }

    public void stanceToNormal() {
        this.setWayPoint(null);

        this.unitStance = EUnitStance.NORMAL;
    }

    /**
     * A missing stance counts as NORMAL
     */
    public boolean isStance(EUnitStance aUnitStance) {
        return (this.unitStance != null && this.unitStance == aUnitStance || this.unitStance == null && aUnitStance == EUnitStance.NORMAL);
    }

    public boolean canBuild() {
        return this.canBuild && !this.hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT);
    }


    public ArrayList<Integer> bestAgainstMeWaterGet() {
        return LoadUnitDefinitions.translateUnitlistRuntimeArraylist(this, this.bestAgainstMeWater, this.trnBestAgainstMeWater, "trnBestAgainstMeWater", this.unitTypeName);
    }

    public ArrayList<Integer> bestAgainstMeGroundGet() {
        return LoadUnitDefinitions.translateUnitlistRuntimeArraylist(this, this.bestAgainstMeGround, this.trnBestAgainstMeGround, "trnBestAgainstMeGround", this.unitTypeName);
    }

    public int[] detectedStealthUnitsGet() {
        return LoadUnitDefinitions.translateUnitlistRuntimeArray(this, this.detectedStealthUnits, this.trnDetectedStealthUnits, "trnDetectedStealthUnits", this.unitTypeName);
    }

    public int[] canNotCarryMeGet() {
        return LoadUnitDefinitions.translateUnitlistRuntimeArray(this, this.canNotCarryMe, this.trnCanNotCarryMe, "trnCanNotCarryMe", this.unitTypeName);
    }
    public int[] canCarryTheseGet() {
        return LoadUnitDefinitions.translateUnitlistRuntimeArray(this, this.canCarryThese, this.trnCanCarryThese, "trnCanCarryThese", this.unitTypeName);
    }
    public int[] canNotCarryTheseGet() {
        return LoadUnitDefinitions.translateUnitlistRuntimeArray(this, this.canNotCarryThese, this.trnCanNotCarryThese, "trnCanNotCarryThese", this.unitTypeName);
    }

    public enum EQueryIndicators
    {
        ONLY_AURA, ONLY_NON_AURA, BOTH
    }
    public SparseArrayToGson<BonusValues> haveBonusAgainstMappedGet() {
        Unit unit = UnitSamples.getSample(this.type);;

        translateBonusListIfNeeded(unit);

        return unit.haveBonusAgainstMapped;
    }


    public void translateBonusListIfNeeded(Unit unit){
        boolean needsTrInfo = false;
        if (unit.haveBonusAgainstMapped == null || unit.haveBonusAgainstMapped.size() <= 0) {
            Bonus[] trnBonusList=unit.trnBonusList;
            needsTrInfo = (trnBonusList != null && trnBonusList.length != 0 && !unit.isTrnBonusListTranslated());
        }
        if (needsTrInfo) {
            LoadUnitDefinitions.translateAllJsonNamingsBonuslist(unit);
            translateAllJsonNamingsErrors.clear();
        }
    }
    public Bonus[] trnBonuslistGet(){
        translateBonusListIfNeeded(this);
        return trnBonusList;
    }

    public ArrayList<TerrainAffinity> terrainAffGet() {
        if (isSampleUnit()) {
            LoadUnitDefinitions.translateAllJsonNamingsTerrainAff(this, 1);
        }
        return terrainAff;
    }

    public static boolean isInCategoryShallow(int unitType, String category) {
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
        return Tools.getTextFromStringID("SPEC_" + action.name(), null);
    }

    private float getFactoryProductionRatePerTurn() {
        return 1;
    }

    /* a direction of -1 divides by the alter factor, anything else multiplies by it */
    private float getNewAlteredHealingMendingValue(float value, float direction, float alterValue) {
        if (alterValue == 0) {
            return value;
        }
        float factor = alterValue + 1;
        return (value == 0 ? 1 : value) * (direction == -1 ? 1 / factor : factor);
    }

    public float actionSpellcastGetSmallBigDiffResistance(float value, float big, float small) {
        return value < small ? 0 : value > big ? 1 : (value - small) / (big - small);
    }

    public float getBonusNormalized(float bonus) {
        return bonus != 0 ? bonus - 1 : bonus;
    }
    public static class UnitList {
        public transient ArrayList<Integer> translatedList;
        public String[] unitTypes;
        public String[] categories;
        public String copyFromUnit;
        public String[] excludeUnitTypes;

        public boolean isTranslated() {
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
            return Float.valueOf(paramToBuildClassInfoGrabber.costTurn) - nextTurnsPressed;
        }
        public int getTurnsLeftRounded() {
          return  (int) Math.round(Math.ceil(getTurnsLeftValue()));
        }

        public float getTurnsLossIfBuildChanging() {
            return nextTurnsPressed;
        }
        public boolean isOnHold() {
          return   (unitBuilder !=null && unitBuilder.getCarriedUnits().size() >= unitBuilder.carryCapacity
                  && unitBuilder.carryCapacity!=0);
        }

        public int getCreateUnitType() {
            return createUnitClass;
        }
        public void setCreateUnitClass(int createUnitClass) {
            this.createUnitClass = createUnitClass;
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
            return (revokedUnitType > 0 && grantedUnitType > 0 && getGrantorTech() != null && getGrantorTech().get(0) > 0);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof UnitUpgradeDef)) return false;
            UnitUpgradeDef o1 = ((UnitUpgradeDef) o);
            if (revokedUnitType == o1.revokedUnitType && grantedUnitType == o1.grantedUnitType
                    && (getGrantorTech() == null ? o1.getGrantorTech() == null : getGrantorTech().equals(o1.getGrantorTech()))) {
                return true;
            } else return false;
        }

        @Override
        public int hashCode() {
            return 31 * (31 * revokedUnitType + grantedUnitType) + (getGrantorTech() == null ? 0 : getGrantorTech().hashCode());
        }

        public ArrayList<Integer> getGrantorTech() {
            return grantorTech;
        }

        public void setGrantorTech(ArrayList<Integer> grantorTech) {
            this.grantorTech = grantorTech;
        }
    }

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
            resetAllData(null, effectDefID, turns, casterUnit, null, origin, null, new PropChgModifiers(1, 1));
        }
        public EffectAffect(int effectDefID, int turns,Unit casterUnit ,int origin,Integer dataUnitType) {
            resetAllData(null, effectDefID, turns, casterUnit, null, origin, dataUnitType, new PropChgModifiers(1, 1));
        }
        public Player getCasterPlayer(Game game){
            if (!ZTSPacket.isStrEmpty(effectCasterPlayerGlobalID)) {
                Player player = game.getPlayerByID(effectCasterPlayerGlobalID);
                if (Defines.isL()) {
                    Defines.logv("getCasterPlayer","(v2) player global id:"+effectCasterPlayerGlobalID+" player found:"+player);
                }
                return player;
            } else return null;
        }
        public void setTurnsLeft(Unit unitMimicChange,int turnsLeft){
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
                if (effectCaster!=null) {
                    if (casterPlayerGlobalID!= null) {
                        this.effectCasterPlayerGlobalID = casterPlayerGlobalID;
                    }
                    if (effectCasterPlayerGlobalID == null) {
                        this.effectCasterPlayerGlobalID = effectCaster.getPlayer().globalID;
                    }
                    this.effectCasterUnitID = effectCaster.getId();
                    this.effectCasterUnit = effectCaster;
                }
        }

        @Override
        public EffectAffect clone() {
                EffectAffect effectAffect = new EffectAffect(getEffectDefID(), this.turnsLeft, null, this.origin);
                effectAffect.origin = this.origin;
                effectAffect.effectCasterPlayerGlobalID = this.effectCasterPlayerGlobalID;
                effectAffect.effectCasterUnitID = this.effectCasterUnitID;
                effectAffect.effectCasterUnit = this.effectCasterUnit;
                effectAffect.dataUnitType = this.dataUnitType;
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
                return (dataUnitType != null ? dataUnitType : getEffectDef().getForcedTransformUnitType());
        }

        public int getAmount() {
                return efAlter == null ? 1 : efAlter.thisManyTimes;
        }


    }


    public static class PropChgModifiers {
        public transient Player casterPlayer;
        public float density;
        public transient Unit casterUnit;
        public transient Const.EffectDef ef;
        public int thisManyTimes;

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
            PropChgModifiers pr = new PropChgModifiers(density, this.thisManyTimes);
            return pr;
        }
    }


    public enum EWeaponSlotType {
        HEAL, MEND, SPELLCAST, WP1, WP2
    }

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



}
