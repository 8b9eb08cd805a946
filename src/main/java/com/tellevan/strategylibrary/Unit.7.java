package com.tellevan.strategylibrary;

import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {
    private int column;
    private int row;
    public float power;
    public float hpMax;
    public float hpMaxPercent = 0.0f;
    public int armorPierce = 0;
    public int armorNormal = 0;
    public int mendRate = 0;
    public int healRate = 0;
    public float bonusHealing = 0.0f;
    public float bonusMending = 0.0f;
    public float bonusMendingWhenConstructing = 0.0f;
    
    public float convertPossibility = 0.0f;
    public float convertResistance = 0.0f;
    public boolean isUnderConstruction = false;
    public float hp = 0.0f;
    public float hpPercent = 0.0f;
    public ESpecUnitAction[] specUnitActions = null;
        
    
    public static ArrayList<ESpecUnitAction> notAddableESpecUnitAction;
    
    public enum EActionTarget
    {
    	MEND,HEAL,CAST,
    }

    
    //non serialized fields:
    public transient WorldMap map;
    public transient Unit carriedBy =null;
  
    
    public float applyPropChangeHpMaxHandler(PropChgModifiers modifier,float mult,Unit affectedUnit,Unit giver,float adds4Hp)
	{ 
		float addhp;
	if (giver.hasHpMaxPercent())
	{
		
		// Percent givers scale multiplicatively and reverts divide. With hpMax 100, hpMaxPercent
		// 1.2 and mult 1, addhp is +20. The revert (mult -1) on hpMax 120 gives 120 - 120/1.2 =
		// -20, so the two cancel.
		addhp= (float) (Math.abs(affectedUnit.hpMax-affectedUnit.hpMax*Math.pow(giver.hpMaxPercent*Math.abs(mult),Math.signum(mult))) *Math.signum(mult));
	}else{
		addhp = giver.hpMax !=0 ? giver.hpMax*mult: 0;
	}
	// The hp/hpMax ratio is taken before hpMax changes, so hp can be rescaled to the same fraction
	// of the new maximum.
	float zoom=affectedUnit.hp/(float)affectedUnit.hpMax;
	float changeHpMax=(float) Math.round(Math.floor(affectedUnit.hpMax+addMagnitude(addhp,adds4Hp)));
	affectedUnit.hpMax=changeHpMax;
	float aff4 =0;
	// Rounding goes toward the old value: up when shrinking, down when growing. This keeps the
	// rescaled hp from overshooting in either direction.
	if (mult<0)
		aff4=(float) (Math.ceil(changeHpMax*zoom)-affectedUnit.hp);
	else
		aff4=(float) (Math.floor(changeHpMax*zoom)-affectedUnit.hp);
	
	// A max-hp change never kills the unit. If the rescale would leave hp at or below 0, hp is set
	// to exactly 1 instead.
	if (affectedUnit.hp+aff4<=0)
		aff4=1-affectedUnit.hp;
	
	return affectedUnit.applyPropChangeHp(mult,  adds4Hp,  giver, aff4,modifier);
	
	}
  
    /**
     * Adds adds4Hp to the size of hpgive and keeps hpgive's sign, e.g. (-5, 2) gives -7. A zero
     * hpgive stays zero, so the bonus never starts a change by itself.
     */
    private float addMagnitude(float hpgive, float adds4Hp)
    {
    	float add = hpgive==0 ?0: adds4Hp;
    	return Math.copySign(Math.abs(hpgive)+add, hpgive);
    }
    
   public float applyPropChangeHp(float hpgiverhp,  float adds4Hp,Unit giver,float additionalRefresh,PropChgModifiers modifier)
    {

			float addhp = addMagnitude(giver.hp, adds4Hp);
		
		// A unit under construction with hp at or below 1 does not get the rescale offset.
		float singleviggets_the_additional = (isUnderConstruction && this.hp<=1) ? this.hp: this.hp+additionalRefresh;
		
		
		// The first change is giver.hp scaled by the multiplier. The second is a share of this
		// unit's own hpMax given by giver.hpPercent. Both go through armor reduction.
		float new_reffed_hp = singleviggets_the_additional + applyPropChangeCalcHpChg( giver, addhp*hpgiverhp);
		new_reffed_hp+=applyPropChangeCalcHpChg( giver, this.hpMax*giver.hpPercent);
			
		if (new_reffed_hp>this.hpMax)
		new_reffed_hp=this.hpMax;

			// Fractional hp is kept while under construction; otherwise hp is floored to a whole
			// number.
			if (!isUnderConstruction)
		new_reffed_hp = Math.round(Math.floor(new_reffed_hp));
	
			final Const.EffectDef ef = modifier != null ? modifier.ef : null;
		// isTC() units, and inattackable units the effect cannot hit, keep their hp. The result is
		// then a zero change.
		if (this.isTC() ||  isInattackableByThisEffect(this, ef))
			new_reffed_hp = this.hp;
		// The change is measured before applyHp, because applyHp overwrites this.hp.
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
     * Returns the hp delta after clamping the target to 0..hpMax. For example, a target of -3 at
     * hp 10 gives -10.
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
     * Works on a copy so the giver's array is not modified. notAddableESpecUnitAction must be set
     * before this runs whenever the giver has actions.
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
    			for(ESpecUnitAction buffontroled:notAddableESpecUnitAction)
    			{
    				if (curr2 == buffontroled)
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
    			// A revert removes one matching entry per action (first match only). An action
    			// added twice needs two reverts to disappear.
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
    						// An emptied array is stored as null, the same as a unit that never
    						// had actions.
    						if (affectedUnit.specUnitActions.length==0)
    							affectedUnit.specUnitActions=null;
    					}
    				}
    			}
    		}
    		}
    		
    	}
    			
    }
    
    public void addSpecUnitActions(ESpecUnitAction[] specUnitActions)
    {
    	// The first add stores a copy. Reverts null entries of this array in place, which must not
    	// reach the caller's array. Duplicates are kept.
    	if (this.specUnitActions==null)
			this.specUnitActions= specUnitActions.clone();
		else
		this.specUnitActions= ZTSPacket.arrayJoin(ESpecUnitAction.class, this.specUnitActions,specUnitActions);
    }
    
    /**
     * Armor reduces only the size of the change, with a floor of 1, and the sign is then restored.
     * For example, -10 against armorNormal 3 gives -7, and 2 against armor 5 gives 1. Normal armor
     * takes precedence over pierce armor.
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
		// hp is set to 0 before deletion so the hp-change UI and event still fire.
		applyHp(0);
		map.deleteUnit(this,null);
	}

	public void applyShopStuffy() {
		// Halves rounding up, e.g. 7 becomes 4. hpMax is lowered first so applyHp clamps hp
		// against the new maximum.
		this.hpMax = (int)Math.round(Math.ceil(this.hpMax/2.0f));
		this.power = (int)Math.round(Math.ceil(this.power/2.0f));
		applyHp((int)Math.round(Math.ceil(this.hp/2.0f)),true);
	}

	public Unit getActionTarget( Unit.EActionTarget etype, Unit toTakeFlagFrom) {
		return getActionTarget(etype, null, toTakeFlagFrom);
	}
	
	public Unit getActionTarget(EActionTarget etype, Const.EffectDef ef, Unit toTakeFlagFrom) { 
		
		if (etype==Unit.EActionTarget.HEAL && this.isUnitInjured() && this.canBeHealed(toTakeFlagFrom))
			return this;
		if (etype==Unit.EActionTarget.MEND && this.isUnitInjured() && this.canBeMended(toTakeFlagFrom) )
			return this;
		boolean carrierIsInjured =this.canCarry() && this.isCarryingCurrently();

				if (carrierIsInjured && this.isBridgeLike())
				return this.getFirstCarriedUnitToDamage();
				else
					if (carrierIsInjured && this.isCarriedDamagable())
					{
						return this.getActionTargetInCarrier(ef,toTakeFlagFrom,this);

					}

		return this;
	}

	public Unit getActionTargetInCarrier(Const.EffectDef ef, Unit toTakeFlagFrom,Unit def) {
		Unit tcKishi = this.getFirstCarriedUnitToDamage();
		Unit effectTarget = this.getFirstCarriedUnitToAffect(ef, toTakeFlagFrom,false);
		// && binds before ||. ef is only read when effectTarget is non-null, so ef must be
		// non-null whenever a carried unit can be affected.
		if (effectTarget != null && ef.hasSpec(Const.ESpec.CAN_TARGET_TC_FIRST_TARGETABLE)
		|| effectTarget != null && ef.hasSpec(Const.ESpec.CAN_TARGET_TC_FIRST) && tcKishi == effectTarget)
				return  effectTarget;
		return def;
	}
	
	public void actionHeal(Unit toTakeFlagFrom) { 
		
		// The action point is checked and consumed on the healer, not on this unit, on both the
		// effect and the plain heal path.
		if (!toTakeFlagFrom.hasRemainingAction())
			return; 
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "HEAL has effect?");
		// slot -1 is the heal slot
		if (EffectManager.hasWeaponEffect(toTakeFlagFrom, -1))
		{
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "HEAL has effect!");
		    EffectManager.applyEffectsByThisSlot(this, -1, toTakeFlagFrom, true);
		}else{
			applyHeal(toTakeFlagFrom,false);
		}
		toTakeFlagFrom.remainingActionConsume(false);
	}
	
	public void applyHeal(Unit toTakeFlagFrom, boolean sureheal) { 
		if (!sureheal)
		{
			
		float companybonusHealing=1f;
		if (toTakeFlagFrom.canCarry())
		{
			ArrayList<Unit> carloadtoheal = toTakeFlagFrom.getCarriedHealerUnits(null);
			if (carloadtoheal.size()>0)
				companybonusHealing=carloadtoheal.size()*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
		}
		
		float toheal = Math.round(Math.floor((toTakeFlagFrom.healRate)*this.bonusHealing*companybonusHealing));
		toheal = this.hp+toheal;
		unitSpotOnHpChange(getEffectiveHpChange(toheal));
		this.applyHp(toheal);
		}else{
			unitSpotOnHpChange(getEffectiveHpChange(this.hpMax));
			this.applyHp(this.hpMax);
		}
		
		if (EffectManager.disenchantBySlot(this, -1,  Const.EeffectRemovesEnchants.ENEMYSPELLS)) 
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	} 
	
	
	public void applyHp(float hp)
	{
		applyHp(hp,false);
	}
	
	public void applyHp(float hp, boolean curative) { 
		// An unchanged value returns early, so no UI update or hp event is raised.
		if (this.hp==hp)
			return;

		if (hp>this.hpMax)
			hp=this.hpMax;
		if (hp<0f )
			hp=0f;
		boolean positiveHp=hp>this.hp;
		this.hp=hp;
		boolean createdNow=false;
		// Checked after clamping, so overshooting the maximum also finishes construction, and only
		// once.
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

	public float applyMendGetAdditionalHP(Unit toTakeFlagFrom, boolean constr) {
		if (Defines.isL())
			Defines.logv("MEND","mender:"+toTakeFlagFrom.name()+" construction bonus:"+bonusMendingWhenConstructing+" is under construction?"+constr);
		// While constructing, bonusMendingWhenConstructing is used if non-zero, otherwise
		// bonusMending. The result is floored only outside construction, which matches the
		// fractional hp allowed there.
		float bonusToUse = ! constr ? this.bonusMending : ( this.bonusMendingWhenConstructing != 0 ? this.bonusMendingWhenConstructing : this.bonusMending);
		float bonusToUseCompanied=1f;
		if (toTakeFlagFrom.canCarry())
		{
			ArrayList<Unit> carloadtomend = toTakeFlagFrom.getCarriedMenderUnits(null);
			if (carloadtomend.size()>0)
				bonusToUseCompanied=carloadtomend.size()*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
		}
		float tomend = toTakeFlagFrom.mendRate *bonusToUse*bonusToUseCompanied;
		if (Defines.isL())
			Defines.logv("MEND","addition hp:"+tomend+" mendrate:"+toTakeFlagFrom.mendRate+" bonusToUse:"+bonusToUse+" bonusToUseCompanied:"+bonusToUseCompanied);
		return !constr ? Math.round(Math.floor(tomend)) : tomend; 
	}
	
	public void applyMend(Unit toTakeFlagFrom) { 
		float additionalHp = applyMendGetAdditionalHP(toTakeFlagFrom,this.isUnderConstruction);
		// Read before applyHp, which clears isUnderConstruction when the unit completes.
		boolean wasUnderConstr =this.isUnderConstruction;
		this.applyHp(this.hp+additionalHp);
		if (wasUnderConstr)
			if (!this.isUnderConstruction)
			{
				this.setRemainingMovement(getMovementRange(), true);
		this.getPlayer().refreshVisibility(true, true);
		EventHandler.eventUnitOrTechProduced(this.map.mapUiConnector.getGame(), getPlayer(), this, toTakeFlagFrom);
			
			}
		// slot -2 is the mend slot
		if (EffectManager.disenchantBySlot(this, -2, Const.EeffectRemovesEnchants.ENEMYSPELLS))
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}
	
	public boolean applySteal(Unit toTakeFlagFrom,boolean byEffect,ArrayList<Integer> techFilter) { 
		
		Player stealer = toTakeFlagFrom.getPlayer();
		// Neutral owners are never robbed. Only isTC() units or units with IS_STEALABLE can be
		// stolen from.
		if (this.getPlayer().isNeutral())
			return false;
		if (this.isTC() || this.hasSpecUnitAction(ESpecUnitAction.IS_STEALABLE))
		{
		}else{
			return false;
		}
		// Base chance is 10%, +30% with the stealer's tech and -30% with the victim's defense,
		// floored at 0. With both techs the chance stays 10%. A steal by effect always succeeds
		// the roll.
		float percent = 0.10f;
		if (stealer.hasTechStealing())
			percent+=0.30f;
		if (this.getPlayer().hasTechStealingDefense())
			percent-=0.30f;
		if (percent <0)
			percent=0;
		if (byEffect)	
			percent=1.0f;
		if ( toTakeFlagFrom.nextRandomGet(percent) <=percent)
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
			ArrayList<Integer> canucan =this.getPlayer().techsThatPlayerCanStealFromYou(stealer,techFilter);
			if (canucan.size()>0)
				{
					if (Defines.isL())
						Defines.logv("applySteal", "we can steal");
				final int stolenTech  = canucan.get((int)(canucan.size()*toTakeFlagFrom.nextRandomGet()));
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
	
	public void applyConvert(Player convertTo,boolean fromRegainFlag, Unit exclude){ 
		// With the loyalty tech, a regain does not change owner; the unit drops to 1 hp instead.
		if (fromRegainFlag && this.getPlayer().hasTechLoyalty())
			{
			this.applyHp(1, true);
			}else{
		
		this.applyConvertExecute(convertTo,exclude);
		
		// Every carried unit, including nested ones, changes owner together with the carrier.
		if (isCarryingCurrently())
			for(Unit carried: this.getCarriedUnitsHierarchical())
			{
				carried.applyConvertExecute(convertTo,exclude);
			}
			}
	}
	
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
		// Auras are removed under the old owner before setPlayer and re-added under the new one,
		// so each side's aura effects are updated.
		this.map.auras.auraUnitSpawnedOrMovedOrDies(this, null,true);
		this.setPlayer(convertTo);
		this.map.auras.auraUnitSpawnedOrMovedOrDies(this, null,false);
		this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, true);
		convertTo.refreshVisibility(true, true);
		EventHandler.eventUnitChangedOwner(this.map.game,oldowner, this,from);
		}
	
	
	
	
	public boolean hasSpaceNearByToSpawnUnit(Const.EffectDef ef) {
	    final ArrayList<WorldMap.TileLocation> adjacents = this.map.getTilesInRange(this,getCastRange(ef));
	    Log.e("SUMMON","adjacents:"+adjacents.size());
	    for (WorldMap.TileLocation rodi: adjacents)
	    {
	    	// Only state 2 (free tile) counts here. A unit on the tile that could take one in does
	    	// not.
	    	if (this.canStepOnTile(this.map, rodi.row, rodi.column, true, false)==2)
	    	{
	    		Log.e("SUMMON","found good place");
	    		return true;
	    	}
	    }

		Log.e("SUMMON","adjacents FAIL");
		return false;
	
	}
	
	
	public boolean applyCloneYourself() { 
			WorldMap.TileLocation firstFreeSpace =null;
			Unit carrier=null;
			// A carried unit clones into its own carrier. If that carrier is full, no adjacent
			// tile is searched and the method returns false.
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
	
	
	
	public void actionMend(Unit toTakeFlagFrom) {
		if (!toTakeFlagFrom.hasRemainingAction())
			return; 
		this.applyMend(toTakeFlagFrom);
		toTakeFlagFrom.remainingActionConsume(false);
	}
	
	public boolean actionSpellCast(Unit toTakeFlagFrom,Boolean overrideSuccess) { 
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "spellcast?");
		float probability =toTakeFlagFrom.convertPossibility;
		// Resistance removes that fraction of the chance, e.g. 0.6 with resistance 0.5 gives 0.3.
		probability-=this.convertResistance*probability;		
		Const.EeffectRemovesEnchants metaticMode = Const.EeffectRemovesEnchants.NONE;
		boolean swimmingUpstream=true;
		Const.EffectDef eff = null;
		// slot -3 is the spellcast slot
		if (EffectManager.hasWeaponEffect(toTakeFlagFrom, -3))
		{
			final Integer effectID = EffectManager.getWeaponEffectID(toTakeFlagFrom, -3);
			if (effectID != null && Const.effectDefs !=null)
			{
				swimmingUpstream=false;
				eff = Const.effectDefs.get(effectID);
				metaticMode=eff.getRemovesBuffs();
				if (!toTakeFlagFrom.hasRemainingAction( eff))
					return false;
				toTakeFlagFrom.remainingActionConsume(eff);
				EffectManager.startCooldownIfAny(toTakeFlagFrom, eff);
				probability=actionSpellcastDetermineProbability(toTakeFlagFrom, eff);
			}
		}
		
		// Without a spell effect the generic action is used. Either way the action is spent before
		// the roll, so a miss still costs it.
		if (swimmingUpstream)
		{
		if (!toTakeFlagFrom.hasRemainingAction())
			return false;
		toTakeFlagFrom.remainingActionConsume(false);
		}
		
		boolean didSucceed;
		didSucceed = actionSpellCastIsPassed(toTakeFlagFrom, probability, eff);
		
		// A non-null overrideSuccess decides the outcome regardless of the roll.
		if (overrideSuccess !=null ? overrideSuccess.booleanValue() : didSucceed)
			{	    
			didSucceed=true;
			if (actionSpellcastExecute(toTakeFlagFrom, metaticMode,EffectManager.wearingOffEffects(toTakeFlagFrom,Const.ESpec.WEARS_OFF_AFTER_ABILITY_USE)))
			{
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
			}
			
		}else{
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "SPELL UNSUCCESS, target: "+this.name()+" caster:"+toTakeFlagFrom.name());
			map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, this);
			if (eff!=null && eff.hasEffectOnFail())
			{
   		     EffectManager.applyEffect(this, eff.effectDefIDOnFail, toTakeFlagFrom, 0, new PropChgModifiers(1.0f));
				
			}
			didSucceed=false;
			
		}
		
		
		return didSucceed;
	}
    	
}
