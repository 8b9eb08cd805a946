package com.tellevan.strategylibrary;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class Unit extends Buildable implements Serializable {


	transient Unit aiAssignedCarrierForThisUnit = null;


	/**
	 * This is an inner class, not a static one, so every instance holds a reference to its
	 * enclosing Unit. assignedCarrier stays null until something sets it.
	 */
	public class CallCarrier {
		public Unit getAssignedCarrier() {
			return assignedCarrier;
		}

		/**
		 * callType is expected to be CALL_WATER_CARRIER or CALL_LAND_CARRIER.
		 */
		public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed, WorldMap.TileLocation rendezvousLoc) {
			this.callType = callType;
			this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
			this.setTileRendezvous(rendezvousLoc);
		}

		int callType;
		public static final int CALL_WATER_CARRIER = 1;
		public static final int CALL_LAND_CARRIER = 2;
		Unit assignedCarrier;
		WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;
		private WorldMap.TileLocation tileRendezvous;

		public WorldMap.TileLocation getTileRendezvous() {
			return this.tileRendezvous;
		}

		public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
			this.tileRendezvous = tileRendezvous;
		}
	}

	private transient Ai.AiTask aiTask;
	private transient float aiTaskScore;
	/**
	 * Negative slots are non-weapon abilities and positive slots are weapon numbers. Code that
	 * tests the sign relies on this split.
	 */
	public static final transient int WEAPON_EFFECT_SLOT_HEAL = -1;
	public static final transient int WEAPON_EFFECT_SLOT_MEND = -2;
	public static final transient int WEAPON_EFFECT_SLOT_SPELLCAST = -3; //spellcasting abilities
	public static final transient int WEAPON_EFFECT_SLOT_WP_1 = 1; //first weapon
	public static final transient int WEAPON_EFFECT_SLOT_WP_2 = 2; //second weapon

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
	 * Changing this value makes previously serialised units fail to deserialise.
	 */
	private static final long serialVersionUID = 6923299089011476046L;

	/**
	 * Step and walk blocking results for units.
	 */
	public static final int CAN_STEP_INTO = 3;
	public static final int CAN_GO_TRU = 4;
	public static final int CAN_STEP = 2;
	/**
	 * CAN_STEP_IF_GREATER and NO_STEP_BUT_AIM share the value 1, so a result of 1 cannot tell them
	 * apart.
	 */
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

	public static int[] allUnitTypes;
	public static int[] buildOrderUnitsLoaded;
	public static int[] buildOrderTechsLoaded;
	public static int[] buildNotOrderUnitsLoaded;
	public static LoadBuildables.BuildTarget[] buildTargets;
	public static LoadBuildables.OtherSettings otherSettings;
	static ThrowedExceptions translateAllJsonNamingsErrors = new ThrowedExceptions();
	public static final int AFFECT_CASTED = 0;
	public static final int AFFECT_BORN_WITH = 1;
	public static final int AFFECT_AURA = 2;
	public static final int AFFECT_TERRAIN = 3;
	public static ArrayList<ESpecUnitAction> notAddableESpecUnitAction;
	static {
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

	private transient Player player;

	private transient CallCarrier aiCallCarrier;
	public ArrayList<Integer> bestAgainstMeGround;
	public ArrayList<Integer> bestAgainstMeWater;
	public transient int[] canCarryThese;
	public int[] canNotCarryMe;
	public transient int[] canNotCarryThese;
	private int column;
	public transient int[] detectedStealthUnits;
	public ArrayList<Integer> emulatesTerrains;
	transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
	@Deprecated
	public int[] haveBonusAgainst;
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
	@Deprecated
	public float[] haveBonusValueAgainst;
	public float hpMax;
	private int id;
	public transient int[] invalidTargets;
	public transient WorldMap map;
	ArrayList<Double> nextRandom;
	String playerGlobalID;
	String playerGlobalIDCreator;
	public int playerIndex;
	public float power;
	private int row;
	public int sight;
	public transient ArrayList<TerrainAffinity> terrainAff;
	public transient Transform transformOnDie;
	public transient Transform transformOnRevive;
	public transient Transform transformTo1;
	public transient Transform transformTo2;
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
	public transient ArrayList<Integer> unitCanBuildTheseTypes;
	transient WorldMap.TileLocation[] unitTiles;
	public transient int[] validTargets;
	public WorldMap.TileLocation wayPoint;
	public SparseIntArrayToGson weaponEffectOptionCooldown;
	private transient TaskManager taskManager = new TaskManager();
	public boolean needOccupacyDisplay = false;
	public int unitSizeRow = 1;
	public int unitSizeCol = 1;
	private EUnitStance unitStance = EUnitStance.NORMAL;
	/**
	 * Boxed so it can hold null, which is its default, as a third state besides true and false.
	 */
	public Boolean isSetDisabled = null;
	public int cosmeticID = 0;
	public int rangeAttack = 1;
	public int rangeAttackMin = 0;
	public boolean attackTypeArrow = false;
	public boolean attackTypeBurningRock = false;
	public float hpMaxPercent = 0;
	public int armorPierce = 0;
	public int armorNormal = 0;
	public boolean isOccupiableBuilding = false;
	public int maxActionCount = 1;
	public int powerBaseModifier = 0;
	public int powerRange = 0;
	public int powerRangePenaltyPercent = 0;
	public float powerRangePowerDrop = 0;
	public float powerAccuracyPenalty = 0;
	public float dodgeRanged = 0;
	public float dodgeClose = 0;
	public float dodgeCounter = 0;
	@Deprecated
	public int rangeSwim = 0;
	public int rangeWalk = 0;
	@Deprecated
	public int rangeFly = 0;
	@Deprecated
	public int rangeFlySpace = 0;
	public int mendRate = 0;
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
	public int carryCapacity = 0;
	public boolean canBeCarried = false;
	public boolean isCarriedUnitSurvivesIfIDie = false;
	@Deprecated
	public boolean isWalkableThrough = true;
	public boolean isFactory = false;
	public boolean isFactoryThatNotAffectsFactoryLimits = false;
	public boolean canBuild = false;
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	public boolean isCarrierHidesCarriedUnits = true;
	public boolean isCarrierCanCarryUnderConstruction = false;
	public boolean isCarrierLetCarriedUnitsToShoot = false;
	public float bonusHealing = 0;
	public float bonusMending = 0;
	public float bonusMendingWhenConstructing = 0;
	public int convertRange = 0;
	public float convertPossibility = 0;
	public float convertResistance = 0;
	public float abilityPower = 0;
	public transient Unit carriedBy = null;
	/**
	 * volatile, so a write to this field is visible to other threads without further locking.
	 */
	public volatile ParamToBuild currentlyBuilding = null;
	public ParamToBuild currentlyBuildingNextProduct = null;
	public boolean isCarriedButRevealed = false;
	public boolean isStealthUnit = false;
	public boolean canSeeStealthUnits = false;
	public boolean isUnderConstruction = false;
	public float hp = 0;
	public float hpPercent = 0;
	private ArrayList<Unit> carriedUnits = null;
	public transient int infoFactoryAffinityToWaterUnits = 0;
	public transient Set<Unit> infoCommonLakeTCs = null;
	public ESpecUnitAction[] specUnitActions = null;
	public SparseIntArrayToGson weaponEffects = null;
	public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
	public ArrayList<EffectAffect> weaponEffectAffects = null;
	public int remainingMovement = 0;
	private int remainingActionCount = 0;
	private boolean remainingAction = true;
	public EFacingDirection facingDirection = EFacingDirection.RIGHT;

	public interface IUiUnitReference {
	}

	public static class BonusValues {
		public float bonusPercent;
		public float bonusValue;

		public BonusValues(float bonusPercent, float bonusValue) {
			this.bonusPercent = bonusPercent;
			this.bonusValue = bonusValue;
		}

		/** Keeps the larger of the current and the given values. */
		public void mergeBiggestValues(float bonusPercent, float bonusValue) {
			// Each component is compared on its own, so the result can mix the two inputs. For
			// example, (10%, 5) merged with (20%, 2) gives (20%, 5).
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
			return bonusPercent > 0 || bonusValue > 0;
		}
	}

	/**
	 * Zeroes size, attack range, action count, turn cost and some flags that the field
	 * initializers set to non-zero values. A unit built this way is 0x0 with no actions until
	 * properties are loaded into it.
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

	public Unit(WorldMap map, int type, boolean useDefinition) {
		// type must be set before initUnitProperties, because both the definition lookup and the
		// sample lookup are keyed by it. initUnit runs first so that map is already set during
		// that initialisation.
		this.type = type;
		initUnit(map);
		initUnitProperties(false, useDefinition);
	}

	public Unit(WorldMap map, int type) {
		this(map, type, false);
	}

	public boolean isPropChanger() {
		return hasSpecUnitAction(Unit.ESpecUnitAction.TECH_IS_PROP_CHANGER);
	}

	public boolean isEffectAffect() {
		return hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_AFFECT);
	}

	public boolean isModifierTechOrEffect() {
		return this.isEffectAffect() || this.isPropChanger();
	}
	public boolean isCarrierLetsShoot(Unit defender) {
		// Bridge-like units always allow shooting, whatever the carrier settings. Otherwise a unit
		// with CAN_NOT_ATTACK_WHEN_GARRISONED is refused. Failing both, the flag of the topmost
		// carrier decides, or this unit's own flag if it has no carrier.
		if (this.isBridgeLike())
			return true;
		else if (defender.hasSpecUnitAction(ESpecUnitAction.CAN_NOT_ATTACK_WHEN_GARRISONED))
			return false;
		Unit carrier = this.getTopmostCarrier(true);

		if (carrier != null) {
			return carrier.isCarrierLetCarriedUnitsToShoot;
		} else {
			return this.isCarrierLetCarriedUnitsToShoot;
		}
	}
	public  boolean isCarrierLetsCastThis(Unit defender, Const.EffectDef eff) {
		// Transform effects ignore the carrier restriction. Every other effect follows the same
		// rule as shooting.
		if (eff.isTransform()) {
			return true;
		} else {
			return this.isCarrierLetsShoot(defender);

		}

	}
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

	public boolean isTrnBonusListTranslated() {
		// The mapped form being non-null is the only marker of translation. resetUnitProperties
		// clears it, so a reset unit counts as untranslated again.
		return this.haveBonusAgainstMapped != null;
	}

	public void initUnit(WorldMap map) {
		this.map = map;
	}

	/**
	 * Built once and cached in a static field. Later changes to the unit file identifications are
	 * not reflected unless allUnitTypes is set back to null. Entries follow the map's iteration
	 * order, then are merged with the types known to Game.units.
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
	 * Order matters here. The optional reset runs first, then the shared defaults from Game.units,
	 * then the per-type values, and initFinalize runs last so it sees the final values. With
	 * useDefinition set and no definition for this type, nothing is altered and no error is
	 * raised. Without useDefinition, a missing sample throws.
	 */
	public void initUnitProperties(boolean reset, boolean useDefinition) {
		if (reset) {
			resetUnitProperties();
		}

		Game.units.initUnitProperties(this);


		if (Defines.isL()) {
			Defines.logv("initUnitProperties", "on unit:" + this.name() + " type:" + type);
		}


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

	public TaskManager getTaskManager() {
		// taskManager is transient, so it is null after deserialisation and is recreated here on
		// first use.
		if (taskManager == null) {
			taskManager = new TaskManager();
		}
		return taskManager;
	}

	public static int translateUnit(String unitTypeName) {
		return FileHandling.translateUnitTypeNameToId(unitTypeName);
	}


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
		// Several fields are assigned twice in this method, and the later assignment is the one
		// that holds. canWalkForest, canOccupyBuilding and canBeCarried end up false, and
		// bonusHealing ends up 0.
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

		// The action count is set to 1, matching the maxActionCount of 1 restored above.
		this.setRemainingActionCount(1);
	}



}
