package com.tellevan.strategylibrary;

import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fields marked transient are not serialized and come back as null after deserialization, so map,
 * carriedBy, unitCanBuildTheseTypes and the build cache must be set again before use.
 */
public class Unit extends Buildable implements Serializable
{
	public int sight;
	public int rangeAttack=1;
	public int rangeAttackMin=0;
	public float hpMax;
	public float hpMaxPercent=0;
	public int armorPierce=0;
	public int armorNormal=0;
	public int maxActionCount=1;
	public float power;
	public int powerBaseModifier=0;
	public int powerRange=0;
	public int powerRangePenaltyPercent=0;
	public float powerRangePowerDrop=0;
	public float powerAccuracyPenalty=0;
	
	public float dodgeRanged=0;
	public float dodgeClose=0;
	public float dodgeCounter=0;
	
	@Deprecated public int rangeSwim=0;
	public int rangeWalk=0;
	@Deprecated public int rangeFly=0;
	
	public int mendRate=0;
	public int healRate=0;
	public int rangeHeal=0;
	public int rangeMend=0;
	
	public int carryCapacity=0;
	public boolean isFactory=false;
	
	public float bonusHealing=0;
	public float bonusMending=0;
	public float bonusMendingWhenConstructing=0;
	
	public int convertRange=0;
	public float convertPossibility=0;
	public float convertResistance=0;
	
	public float abilityPower=0;
	
	public WorldMap.TileLocation wayPoint;
	
	public transient ArrayList<Integer> unitCanBuildTheseTypes;
	
	public transient WorldMap map;
	
	String playerGlobalIDCreator;
	
	public transient Unit carriedBy=null;
	
	/**
	 * Volatile because other units read it when checking running technologies; readers should copy
	 * it to a local once, as isTechAlreadyRunningInOtherFactory does.
	 */
	public volatile ParamToBuild currentlyBuilding=null;
	
	public float hp=0, hpPercent=0;
	
	public int remainingMovement=0;
	
	private int row, column;
	transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
	
    public static class BonusValues
    {
        public float bonusPercent = 0, bonusValue = 0;
        public BonusValues(float bp, float bv) { bonusPercent = bp; bonusValue = bv; }
        /**
         * Each field keeps its own maximum, so the result can mix sources: (0.2, 5) merged with
         * (0.5, 3) gives (0.5, 5).
         */
        public void mergeBiggestValues(float bp, float bv) 
        {
            if (bp>bonusPercent) 
            { 
                bonusPercent = bp; 
            }
            if (bv>bonusValue) 
            { 
                bonusValue = bv; 
            }
        }
        public boolean isPositiveBonus() { return bonusPercent>0 || bonusValue>0; }
    }

    public boolean isFactoryCanBuildUnitType(int unitType)
    {
        return isFactoryCanBuildUnitType(unitType, true);
    }

    /**
     * Returns true only when the Ex check gives no reason string.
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
     * Returns null when the type can be listed, otherwise the first failing reason; the order of
     * the checks decides which reason is reported.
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
            // Passes false, so listing does not require the player to have the tech to build the
            // type.
            final String isNoneOfTheseFactoryError = this.isFactoryCanBuildUnitTypeEx(unitType, false);
            if (isNoneOfTheseFactoryError != null) return "Factory can not build me:" + isNoneOfTheseFactoryError;
        }
        // A type that needs a shop item passes only if upgrades are allowed and the account holds
        // the item.
        if (needShopItemToBuild(unitType) && !(canUseUpgrades && hasShopItemToBuild(unitType, accountDataHandler))) return "hasNoShopItemGrant";
        if (!canUseFunUnits && isFun) return "Fun buildable not allowed";
        if (isFactory() && !this.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(unitType, null)) return "Surrounding terrain check";
        // A null map ident skips the map grant check.
        if (playedMapIdent != null && !playedMapIdent.hasGrantToBuildable(unitType)) return "Map Grant missing to build this unit";
        return null;
    }
    
    public String isFactoryCanBuildUnitTypeEx(int unitType, boolean buildingForHumanPlayer)
    {
        // Unknown types are rejected before any lookup that depends on them.
        if (!FileHandling.isUnitExistsInGame(unitType ) ) return "Unknown unit type: null";
        if (isTechnology(unitType) && getPlayer().hasTech(unitType)) return "Tech already owned";
        
        if (isFunUnit(unitType) && !getGame().canUseFunUpgradeUnits()) return "Fun unit not buidable on this map";
        
        ArrayList<Integer> revokers = UnitRelations.getRevokerTechsForUnitType(unitType);
        // A type counts as revoked only if the player owns every revoker; an empty revoker list
        // never revokes. With revokers {A, B} and only A owned, the type stays buildable.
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

        // Looks up what this unit's own type can build, not the requested type.
        ArrayList<Integer> buildables = LoadBuilders.getBuildablesThisUnitTypeCanBuild(type);
        if (!buildables.contains(unitType)) return "I am not a builder of this, me:" + this.unitTypeName + " this:" + unitType;

        if (!getPlayer().canBuildUnitType(unitType)) return "Player can not build me";

        // The tech prerequisite is checked only for human players.
        if ((buildingForHumanPlayer) && !getPlayer().hasTechToBuild(unitType))
            return "Tech is missing to build this";
 
        return null;
    }
    
    /**
     * Only technologies count. Returns true if another unit, never this one, is building the same
     * type.
     */
    public boolean isTechAlreadyRunningInOtherFactory(int unitType, ArrayList<Unit> ownersUnits)
    {
        if (isTechnology(unitType))
        {
            for (Unit u : ownersUnits)
            {
                // Read once into a local so the null check and the type lookup see the same value.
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
	 * The result is cached until removeUnitLevelCaches runs, and the cached list itself is
	 * returned. Callers must not modify it, and the cache must be cleared whenever the checks
	 * below could change their answer.
	 */
	public ArrayList<Integer> getFactoryBuildableUnitTypes()
	{
	    if (getFactoryBuildableUnitTypesCache != null) return getFactoryBuildableUnitTypesCache;
	    
	    // A sample with no build list yields an empty list, and that empty list is cached too.
	    ArrayList<Integer> list = UnitSamples.getSample(this.type).unitCanBuildTheseTypes;
        ArrayList<Integer> cba = new ArrayList<Integer>();
        if (list != null)
        {
            for (Integer k : list)
            {
                // Always evaluated as for a human player, so the cache includes the tech
                // prerequisite check.
                boolean canB = this.isFactoryCanBuildUnitType(k,true);
                if (canB) cba.add(k);
            }
        }
        getFactoryBuildableUnitTypesCache = cba;
        return getFactoryBuildableUnitTypesCache;
	}
	
	public ArrayList<Integer> getProducableUnitTypesFilteredByRunningTechsAndEasterEggs()
	{
        ArrayList<Integer> cba = getFactoryBuildableUnitTypes();
	    ArrayList<Unit> ownersUnits = map.getAllPlayerUnits(this.getPlayer(), 3);
	    ArrayList<Integer> ret = null;
	    for (int tech : cba)
	    {
	    	if (isTechnology(tech) || hasSpecUnitAction(tech, ESpecUnitAction.IS_TOJAS))
	    	{
	    		// The copy is made only when something may be removed, so the cached list is never
	    		// changed. With no technology or IS_TOJAS type present, the cache itself is
	    		// returned.
	    		if (ret == null) ret = new ArrayList<Integer>(cba);
		        // IS_TOJAS types are always removed. Technologies are removed only while another
		        // factory is building them.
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
	 * Carried units take damage first. The carrier is hit only if it can be attacked; null means
	 * nothing can be hit.
	 */
	public Unit getFirstCarriedUnitToDamage()
	{
	    Iterator<Unit> carried = getCarriedUnitsForReading().iterator();
	    if (carried.hasNext()) return carried.next();
	    else if (!this.isInattackable()) return this;
	    else return null;
	}
	
	public Unit getFirstCarriedUnitToAffect(Const.EffectDef effectDef, Unit casterUnit, boolean isPositive)
	{
	    for (Unit carried : getCarriedUnitsForReading())
	    {
	        if (EffectManager.isEffectOfCasterApplicableOnMe(carried, effectDef, casterUnit, isPositive, false)) return carried;
	    }
	    return null;
	}
	
	public void carryMe(Unit carried, boolean recursion)
	{
	    // Multi-tile units are made single before being carried.
	    if (!carried.isSingleTiled())
	    {
	        map.generateMegaUnitToSingular(carried);
	    }
	    this.getCarriedUnits().add(carried);
	    carried.carriedBy = this;
	    // A carrier with zero movement range keeps the carried unit on its own tile.
	    if (this.getMovementRange() == 0) carried.setRowColumn(this.getSafeRow(), this.getSafeCol());
	    else carried.setRowColumn(-1, -1); // not on the map while carried
	    // With recursion set, the carried unit takes over the carrier's waypoint.
	    if (recursion) carried.setWayPoint(wayPoint);
	    map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}
	
	public void carryMeNoMore(Unit carried, boolean dontRemoveFromList)
	{
		// When dontRemoveFromList is true, only the back-reference is cleared and the caller must
		// remove the list entry itself.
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
	    WorldMap.TileLocation ret = tl;
	    // applying accuracy
	    float attackAccuracyDropPerRangeTile = attackingUnit.powerAccuracyPenalty;
	    // The drop uses the target's movement range times the attacker's penalty per tile. Range 3
	    // with penalty 0.1 gives accuracy 0.7.
	    float attackAccuraccyDrop = this.getMovementRange() * attackAccuracyDropPerRangeTile;
	    float attackAccuracy = 1 - attackAccuraccyDrop; // higher is good
	    
	    if (attackingUnit.isHaveBonusAgainst(type))
	    {
	        // bonus targets are always hit
	        attackAccuracy = 1;
	    }
	    
	    double rnd = attackingUnit.nextRandomGet(attackAccuracy);
	    if (Defines.isL()) Defines.logv("applyDamageNeighbouring", "Accuracy calc: rnd:" + rnd + " prob:" + attackAccuracy);
	    // A roll above the accuracy misses onto an adjacent tile.
	    if (rnd > attackAccuracy)
	    {
	        ArrayList<WorldMap.TileLocation> adjAreas = map.getValidAdjacentTiles(tl.row, tl.column);
	        int i=0;
	        // Each tile in turn is taken on a coin flip, so the chances are not even. With 3 tiles
	        // they are 1/2, 1/4 and 1/4, because the last tile also takes every case where no flip
	        // succeeded.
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

	public static boolean isDodgeProbabilitySuccess(Unit attackingUnit, Unit defender, float defenderDodge)
	{
        // A bonus against the defender halves its dodge, so 0.4 becomes 0.2.
        if(attackingUnit.isHaveBonusAgainst(defender.type)){
            defenderDodge = defenderDodge/2;
            
        }
	    return isProbabilitySuccess(defender, defenderDodge);
	}
	public static boolean isProbabilitySuccess(Unit defender, float defenderDodge)
    {
        double rnd = defender.nextRandomGet(defenderDodge);
        // Returns true when the roll exceeds the given value, so a larger value makes true less
        // likely.
        if (rnd > defenderDodge)
        {
            return true;
        }
        return false;
    }

    public void applyPropChangeUndo(Integer creatingUnitType, int undoNBR)
    {
        // Undoes one application per count and stops early if the unit dies.
        int i=0;
        for ( ; i<undoNBR; i++)
        {
            if (!isAlive()) break;
            applyPropChange(creatingUnitType, true, true);
        }
    }
	
    public float applyPropChangeDoMulti(Integer creatingUnitType, PropChgModifiers pcm)
    {
        float allHpChangeDiff=0;
        // The count is read once before the loop. Later rewrites of pcm.thisManyTimes by
        // applyPropChange do not change how many times this loop runs.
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
    
    public static boolean isApplyPropChangeDecreasesHP(Integer creatingUnitType, Const.EffectDef ef)
	{
		Unit changeSrcUnit = UnitSamples.getSample(creatingUnitType);
		if (changeSrcUnit==null) throw new RuntimeException("Error: isApplyPropChangeDecreasesHP: unit sample not found:" + creatingUnitType + " ef:" + ef.effectNameString);
		// Because && binds tighter than ||, the hpMaxPercent condition counts only when the unit
		// has an hpMaxPercent.
		return changeSrcUnit.hp < 0 || changeSrcUnit.hpMax < 0 || changeSrcUnit.hasHpMaxPercent() && changeSrcUnit.hpMaxPercent < 1 || changeSrcUnit.hpPercent < 0;
	}
	
	public static int getApplyPropChangeHPDecrement(Integer creatingUnitType)
	{
		Unit changeSrcUnit = UnitSamples.getSample(creatingUnitType);
		// Returns the decrement as a positive number, so hp -7.5 gives 7.
		if (changeSrcUnit.hp < 0) return (int)Math.floor((changeSrcUnit.hp * (-1)));
		else if (changeSrcUnit.hpPercent < 0) return Math.round((changeSrcUnit.hpMax * changeSrcUnit.hpPercent));
		return (int)Math.floor((changeSrcUnit.hpMax * (-1)));
	}
	
    public float applyPropChange(Integer creatingUnitType, boolean addOrRemoveModifictations, boolean undoIt)
	{
        return applyPropChange(creatingUnitType, addOrRemoveModifictations, undoIt, null, null);
	}

    public float applyPropChange(Integer creatingUnitType, boolean addOrRemoveModifictations, boolean undoIt, Player singlePropertyChangerPlayerOwner, PropChgModifiers pcm)
    {
        // Undo applies each changer with a negated multiplier.
        float m = undoIt ? -1 : 1;

        ArrayList<Integer> propertyChangerTechs;
        // A null type applies all property changer techs of the given owner, or of this unit's
        // player if no owner is given.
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
                if (ZTSPacket.isStrEmpty(playerGlobalIDCreator)) {}

                if (Defines.isL()) Defines.logv("AOS-runEffectAffects", "propr chg2");
                if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "bef propr change");
                
                Unit changeSrcUnit = null;
                if (addOrRemoveModifictations)
                {
                    // skip changers that are not valid for this unit type
                    changeSrcUnit = UnitSamples.getSample(changeSrcUnitType);
                    // Target validity is checked only when modifications are added or removed.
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
                // A bonus percent of 0.5 against this type scales the multiplier by 1.5.
                if (sampleDefenderBonusPercent != 0)  m *= (sampleDefenderBonusPercent+1);

                float addendum=0;
                if (pcm != null)
                {
                    if (pcm.hasCasterBasedAltering())
                    {
                        EffectManager.Modifiers modifiers = new EffectManager.Modifiers(0, m);
                        EffectManager.getFieldModifiers(modifiers , pcm.casterUnit, pcm.ef);
                        if (Defines.isL()) Log.e("applyEffectsByThisSlot", "changer:" + pcm.logMe() + " m:" + m + " modifiers.m:" + modifiers.m + " modifiers.addendum:" + modifiers.addendum);
                        m = modifiers.m;
                        // The sample's bonus value against this type is added only on the
                        // caster-based path; otherwise the addendum stays 0.
                        addendum=modifiers.addendum + sampleDefenderBonusValue;
                        // Rewrites the repeat count that callers read from pcm.
                        pcm.thisManyTimes = Math.round(m);
                    }
                    // Density is applied after the caster modifiers.
                    m *= pcm.density;
                }

                sight += addMagnitude(changeSrcUnit.sight * m, addendum);
                rangeAttack += addMagnitude(changeSrcUnit.rangeAttack * m, addendum);
                rangeAttackMin += addMagnitude(changeSrcUnit.rangeAttackMin * m, addendum);
                // Overwritten for each changer, so only the last changer's hp change is returned.
                returningValue = applyPropChangeHpMaxHandler(pcm,m, this, changeSrcUnit, addendum);
                armorPierce += addMagnitude(changeSrcUnit.armorPierce * m, addendum);
                armorNormal += addMagnitude(changeSrcUnit.armorNormal * m, addendum);
                power += addMagnitude(changeSrcUnit.power * m, addendum);
                powerBaseModifier += changeSrcUnit.powerBaseModifier;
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
                // 1 when a unit that can move has already used all of its movement.
                int currentlyHasXXXMovementLeft = getRemainingMovement()==0 && getMovementRange() > 0 ? 1 : 0;
                rangeWalk += addMagnitude(changeSrcUnit.rangeWalk * m, addendum);
                int rangeWalkDiff = rangeWalk - origRangeWalk;
                if (rangeWalkDiff != 0)
                {
                    // a gained walk range is not given to a unit that has already used up its movement
                    if (rangeWalkDiff >=0 && currentlyHasXXXMovementLeft==1) {}
                    else
                    {
                        // Remaining movement shifts by the range change and is clamped to the
                        // range: 2 remaining with a change of -3 gives 0.
                        int oldRest = getRemainingMovement();
                        int restNew = oldRest + rangeWalkDiff;
                        if (restNew < 0) restNew = 0;
                        if (restNew > getMovementRange()) restNew = getMovementRange();
                        if (restNew != getRemainingMovement()) setRemainingMovement(restNew, false);
                    }
                }
                // Only changers with nonzero remaining movement touch it, and the result is
                // clamped to 0 through the movement range.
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

                // The first time, the constructing bonus is seeded from the plain mending bonus
                // before either is altered.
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
                // The remaining actions use the rounded product without the addendum.
                this.remainingActionModify(Math.round(changeSrcUnit.maxActionCount * m), false);

                
                EffectManager.applyPropChangeEffectAffects(this,  changeSrcUnit);
                EffectManager.applyPropChangeWeaponEffects(undoIt, this, changeSrcUnit);
            }
        }
        
        // Death is checked only after all changers are applied, so a unit can pass through
        // negative hp mid-loop.
        if (!isAlive()) killMe();
        return returningValue;
    }
}
