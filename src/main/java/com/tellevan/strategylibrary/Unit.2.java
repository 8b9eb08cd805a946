package com.tellevan.strategylibrary;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {

	/**
	 * Index of the owning player
	 */
	public int playerIndex;

	public boolean needOccupacyDisplay = false;
	
	public int unitSizeRow = 1, unitSizeCol = 1;
	/**
	 * null means the flag is not set, and isDisabled treats it as false.
	 */
	public Boolean isSetDisabled = null;
	
	public float hpMax;

	public int sight;
	public int rangeAttack = 1;
	// ranged unit can not attack targets below this range
	public int rangeAttackMin = 0;
	public boolean attackTypeArrow = false;
	public boolean attackTypeBurningRock = false;
	public float hpMaxPercent = 0;
	public int armorPierce = 0;
	public int armorNormal = 0;
	public boolean isOccupiableBuilding = false;

	public int maxActionCount = 1;
	
	public float power;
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
	public int rangeHeal = 0, rangeMend = 0;
	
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
	
	public boolean isCarriedButRevealed = false;
	public boolean isStealthUnit = false;
	public boolean canSeeStealthUnits = false;
	
	public boolean isUnderConstruction = false;
	
	public float hp = 0;
	public float hpPercent = 0;
	
	public ESpecUnitAction[] specUnitActions = null;
	
	public SparseIntArrayToGson weaponEffects = null;
	/**
	 * Key -3 holds all effect def indexes of the unit type
	 */
	public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
	public ArrayList<EffectAffect> weaponEffectAffects = null;

	public int remainingMovement = 0;

	public transient Transform transformTo1;
	public transient Transform transformTo2;
	public transient Transform transformOnDie;
	public transient Transform transformOnRevive;
	
	public ArrayList<Integer> bestAgainstMeWater, bestAgainstMeGround;
	public int[] canNotCarryMe;
	public transient int[] canCarryThese;
	public transient int[] canNotCarryThese;
	
	public ArrayList<Integer> emulatesTerrains;
	
	@Deprecated
	public int[] haveBonusAgainst;
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
			
	public String[] trnCategories;
	public WalkTerrain[] trnWalkTerrain;
	public Bonus[] trnBonusList;
	
	public String trnTransformTo1;
	public String trnTransformTo2;
	public String trnTransformOnDie;
	public String trnTransformOnRevive;
	public String[] trnEffectAffectTurnsLeft;
	public TrnWeaponEffect[] trnWeaponEffects;
	
	public String[] trnSpecUnitActions;
	public String[] trnEmulatesTerrains;
	public String[] trnRaces;
		
	public UnitList trnBestAgainstMeWater, trnBestAgainstMeGround
	, trnBuilders, trnModifiers;		
	
	
	public UnitList trnInValidTargets, trnValidTargets
	, trnDetectedStealthUnits;
	public UnitList trnCanNotCarryMe, trnCanCarryThese, trnCanNotCarryThese;
	
	public UnitList trnRevokerTechs;
	
	public UnitList trnEquivalents;
	
	public UnitList trnRequires;
	
	public String trnUpgradeAncestor;
	
	public transient WorldMap map;
	
	/**
	 * The copy is shallow, so its EffectAffect elements are shared with this unit.
	 * weaponEffectAffects must not be null.
	 */
	public ArrayList<EffectAffect> getWeaponEffectsListClone() {
		return (ArrayList<Unit.EffectAffect>) weaponEffectAffects.clone(); 
	}
	
	public ArrayList<EffectAffect> getAttachedEffectsClone() {
		return getWeaponEffectsListClone();  
	}
	
	/**
	 * Returns the live list, so changes through it affect this unit.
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
	 * Reads the effect list from the type sample under key -3, because weaponEffectOptions is
	 * transient and may be absent on this instance. Returns true as soon as one effect depends on
	 * ability power.
	 */
	public boolean hasAbilityPowerInUse() {
		Unit sample = UnitSamples.getSample(type);
		SparseArrayToGson<int[]> weaponEffectOptions = sample.weaponEffectOptions;
		if (weaponEffectOptions != null) {
			int[] allEffects = weaponEffectOptions.get(-3);
			for (int effectDbIndex : allEffects) {
				if (Const.effectDefs.get(effectDbIndex).isAbilityPowerRelated()) 
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Copies the definition unit into this one. Arrays, lists and maps are cloned so later edits
	 * do not reach the definition. Transforms, terrain emulation and all trn* fields are shared by
	 * reference. Where the definition holds null for a cloned collection, this unit's current
	 * value is left as it was.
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
		// A technology takes the definition's stored hp. Any other unit starts at full health.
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
		
		haveBonusAgainst = optionDefunit.haveBonusAgainst;
		if (optionDefunit.haveBonusAgainstMapped != null)
				haveBonusAgainstMapped = optionDefunit.haveBonusAgainstMapped.clone();
		
		if (optionDefunit.builders != null) builders = optionDefunit.builders.clone();
		if (optionDefunit.grantorShopItems != null) grantorShopItems = optionDefunit.grantorShopItems.clone();
		
		// INTERACTIONS
		if (!isUpgrading) {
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
		// Each EffectAffect is cloned as well, because cloning the list alone would still share
		// the elements with the definition.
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
	 * Switches this unit to the upgraded type in place. The injury ratio, disabled flag,
	 * construction state, remaining movement and remaining actions are kept. Everything else comes
	 * from the new type's defaults, the tech changes and the enchantments.
	 */
	public void upgradeUnit(UnitUpgradeDef def) {
		float oldHpMax = hpMax;
		// -1 marks a unit that is not injured
		float oldHp = isUnitInjured() ? hp : -1;
		// The aura pass must run while type still holds the old form, and the second pass (with
		// false) only after the new properties are set. Without this pairing the old aura would
		// stay on the map or the new one would never be applied.
		map.auras.auraUnitSpawnedOrMovedOrDies(this, null, true);
		type = def.grantedUnitType;
		boolean wasUnderConstruction = isUnderConstruction;
		Boolean wasSetDisabled = isSetDisabled;
		// These are read before initUnitProperties because that call resets them. They are put
		// back at the end so an upgrade grants no fresh moves or actions.
		int oldRemainingMovement = getRemainingMovement();
		int oldRemainingActionCount = getRemainingActionCount();
		initUnitProperties(false, false);
		applyPropChange(null, true, false);
		EffectManager.applyEnchantmentEffects(this);
		// Scales hp to the new maximum. For example, 30 of 40 becomes 30 / 40 * 60 = 45 on a 60
		// max. 10 of 30 becomes 16.67 on a 50 max, which is rounded up to 17. A unit under
		// construction keeps the fractional value. An uninjured unit keeps the hp that
		// initUnitProperties gave it.
		if (oldHp > -1) {
			// keep the injury ratio on the new max hp
			float scaledHp = hp = oldHp / oldHpMax * hpMax;
			if (!isUnderConstruction)
				hp = Math.round(Math.ceil(scaledHp));
		}
		map.auras.auraUnitSpawnedOrMovedOrDies(this, null, false);
		// Restored after the aura pass, so the aura pass runs with the new type's values rather
		// than the saved ones.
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
	 * An own flag of true wins. Otherwise the type sample's flag decides.
	 */
	public boolean needOccupacyDisplay() {
		return needOccupacyDisplay ? needOccupacyDisplay :
			UnitSamples.getSample(type).needOccupacyDisplay;
	}

	public float getHpPercent() {
		return hpMaxPercent;
	}

	public void onCreateUnitBeforeAuras() {
		if (Defines.isL()) Defines.logv("addUnit", "started applying techs on brand new unit:" + name());
		
		applyPropChange(null, true, false);
	}
	
	public void onCreateUnitOnSpawned() {
		// new unit summoned/created/purchased
		map.auras.auraUnitSpawnedOrMovedOrDies(this, null, false);
		
		// A unit still under construction starts neither cooldowns nor countdowns when it spawns.
		if (!isUnderConstruction) {
			startCooldownOnSpawn();
			startCountdownOnSpawn();
		}
	}

	/**
	 * Only effects flagged IS_COOLDOWN_ON_SPAWN start a cooldown. They are visited in the order
	 * returned by sortWeaponOptions.
	 */
	public void startCooldownOnSpawn() {
		Unit sample = UnitSamples.getSample(type);
		SparseArrayToGson<int[]> weaponEffectOptions = sample.weaponEffectOptions;
		if (weaponEffectOptions != null) {
			int[] allEffects = weaponEffectOptions.get(-3);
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
	 * Both 1x1 and 0x0 count as single-tiled.
	 */
	public boolean isSingleTiled() {
		return (unitSizeRow == 1 && unitSizeCol == 1)
			|| (unitSizeRow == 0 && unitSizeCol == 0);
	}
	
	/**
	 * Disabled by its flag or by the system effect 115
	 */
	public boolean isDisabled() {
		// A null flag counts as not disabled.
		return (isSetDisabled != null && isSetDisabled)
				|| EffectManager.hasSpecSystemEffect(this, 115);
	}
	
	public int getPlayerIndex() {
		return playerIndex;
	}
	

	
	/**
	 * Arrow attacks always hit pierce armor. Other attacks hit it only with
	 * IS_EFFECT_REDUCED_BY_PARMOR and without BYPASS_PARMOR.
	 */
	public boolean isAttackHitsPArmor() {
		return 
				attackTypeArrow 
				|| (hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR) && !hasSpecUnitAction(Unit.ESpecUnitAction.BYPASS_PARMOR));
	}
	/**
	 * An attack that hits pierce armor never hits normal armor, so at most one armor type applies.
	 */
	public boolean isAttackHitsArmor() {
		return !isAttackHitsPArmor() && !(hasSpecUnitAction(ESpecUnitAction.BYPASS_ARMOR)); 
	}
	
	
	/**
	 * ATTACK_NOT_RANGED turns an arrow or burning-rock attack into a close one.
	 */
	public boolean isAttackRanged() {
		return (attackTypeArrow || attackTypeBurningRock)
				&& !hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED);
	}
	
	/**
	 * CAN_HIT_FLYING works for any attack type. An arrow attack hits flyers only while it stays
	 * ranged.
	 */
	public boolean isAttackHitsFlyers() {
		return 	hasSpecUnitAction(ESpecUnitAction.CAN_HIT_FLYING) ||
				(attackTypeArrow && !hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED));
	}
	

	/**
	 * Also checks the unit's status
	 * @return
	 */
	public boolean canAttack() {
		// A rangeAttack of 0 means the unit has no attack at all, whatever its status.
		return rangeAttack != 0 && canAttackOrCastByStatus();
	}
	
	public boolean canAttackWithTransform() {
		if (canAttack()) return true;
		
		return false;
	}
	
	/**
	 * If several forms can attack, the last one found wins. Returns null if none can.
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
	 * Builds one sample unit per effect that transforms this type for the owning player. Effects
	 * with no transform and target types with no sample are skipped.
	 */
	private ArrayList<Unit> getTransformForms() {
		ArrayList<Unit> result = new ArrayList<Unit>();
		Unit u = UnitSamples.getSample(type);
		SparseArrayToGson<int[]> weaponEffectOptions = u.weaponEffectOptions;
		if (weaponEffectOptions != null) {
			int[] allEffects = weaponEffectOptions.get(-3);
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
	    
}
