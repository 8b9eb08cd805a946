/*
 * Runs the life of unit effects: it checks whether an effect may be cast on a unit or tile,
 * attaches it to the target as an EffectAffect, runs its property changes and special actions,
 * counts it down each turn and removes it. The usual path is applyEffect, applyEffectOnUnit,
 * applyEffectAttachAndRun, applyEffectRun and then runEffectAffect; area effects branch off
 * through runEffectAffectEnvironmental, and summons finish in a placement callback. State lives on
 * the Unit objects passed in: the weaponEffectAffects list of attached affects, the weaponEffects
 * slot map and the weaponEffectOptionCooldown map. Definitions are read from the shared
 * Const.effectDefs table. Several loops iterate a copy of the affects list, because running or
 * removing an effect can change that list, and sacrifice costs are paid (units deleted) at the
 * moment an effect runs.
 */
package com.tellevan.strategylibrary.unit;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Const.ECost;
import com.tellevan.strategylibrary.Const.EEffectTriggers;
import com.tellevan.strategylibrary.Const.EeffectBehaviours;
import com.tellevan.strategylibrary.Const.EeffectRemovesEnchants;
import com.tellevan.strategylibrary.Const.EeffectTargets;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.EActionTarget;
import com.tellevan.strategylibrary.Unit.EQueryIndicators;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.Unit.PropChgModifiers;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.WorldMap.ENearbyUnitType;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.andengine.util.adt.array.ArrayUtils;

public class EffectManager
{

    /**
     * @param slotPlacementGroup the weapon slot whose placed effects can be removed
     */
    public static boolean disenchantBySlot(Unit caster,int slotPlacementGroup, EeffectRemovesEnchants removeNegatives)
    {
        // Passes a null group definition, so slot mode is used. A null removeNegatives becomes
        // NONE inside, and NONE removes nothing in slot mode.
        return EffectManager.disenchantBySlotOrGroup(caster,slotPlacementGroup,removeNegatives,null);
    }

    public static boolean disenchantByGroup(Unit caster, EffectDef ef)
    {
        // Passes a null slot, so only group mode can apply. If the definition has no removed
        // groups, nothing is removed and false is returned.
        return EffectManager.disenchantBySlotOrGroup(caster,null,ef.getRemovesBuffs(),ef);
    }

    /**
     * Both modes share one loop. In slot mode the candidates are the attached affects whose
     * definition lists the slot in removingWeaponSlots. In group mode every attached affect is a
     * candidate, and the group filter is applied later in disenchantBySlotInner. Returns true when
     * at least one affect was removed.
     */
    private static boolean disenchantBySlotOrGroup(Unit caster,Integer removingSlot, EeffectRemovesEnchants removingFlag, EffectDef byEffectFlag)
    {
        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "disenchantBySlot 1");
        boolean changed = false;

        // A given slot wins: when both a slot and a group definition are passed, group mode stays
        // off.
        boolean byslot = removingSlot != null;

        boolean bygroup = byslot==false && byEffectFlag!=null && byEffectFlag.hasRemovesEffectGroups();

        if (removingFlag == null){
            removingFlag = EeffectRemovesEnchants.NONE;
        }

        if(removingFlag == EeffectRemovesEnchants.NONE && bygroup){ // if no removesBuffs in effect def but it is by the groups then assume we remove everything
            removingFlag = EeffectRemovesEnchants.ALL;
        }

        // only by slot or only by group, if both null then no go
        if( (byslot || bygroup) && caster.weaponEffectAffects!=null)
        {
            // Iterates a copy because removeEffect changes caster.weaponEffectAffects while the
            // loop runs.
            for (EffectAffect ea: caster.getWeaponEffectsListClone())
            {
                EffectDef ef = ea.getEffectDef();

                if( (bygroup ||  (byslot && ef.removingWeaponSlots != null && ef.hasSlotAsRemovingWeaponSlot(removingSlot)==true) ) ){ // this spell can do the removing
                    // An earlier removal in this loop may already have detached this entry, so it
                    // is checked against the live list before anything is done with it.
                    if(caster.weaponEffectAffects.contains(ea))
                    {
                        changed = disenchantBySlotInner(caster,removingFlag,byEffectFlag,bygroup,changed,ea,ef);
                    }
                }
            }
        }

        return changed;
    }

    private static boolean disenchantBySlotInner(Unit caster, EeffectRemovesEnchants removingFlag, EffectDef byEffectFlag, boolean bygroup, boolean changed, EffectAffect ea, EffectDef ef)
    {
        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "disenchantBySlot 2");

        // Compares the player who cast the affect with the owner of the unit carrying it. An
        // affect whose caster player cannot be resolved is kept. An affect cast by an ally goes
        // only with ALL. An affect cast by an enemy goes with any flag except NONE, so a flag
        // value other than ALL and NONE strips only enemy-cast affects.
        Player casterPlayer = ea.getCasterPlayer(caster.map.game); // it could be null!
        if(casterPlayer!=null){
            boolean alliesAndEffectRemovesAllies = (
                    casterPlayer.isAlly(caster.getPlayer()) == true && removingFlag == EeffectRemovesEnchants.ALL
            );

            boolean enemiesAndEffectRemovesEnemies = (
                    casterPlayer.isAlly(caster.getPlayer()) == false && removingFlag != EeffectRemovesEnchants.NONE
            );

            if(alliesAndEffectRemovesAllies == true || enemiesAndEffectRemovesEnemies == true)
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "disenchantBySlot 3");

                // by group only the effects in the removed groups go
                if(bygroup == false || ef.isInGroup(byEffectFlag.getRemovesEffectGroups()))
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "disenchantBySlot 4");

                    // Passes false so the indicator is not refreshed for each removal;
                    // runEffectAffect refreshes it once when the group disenchant returns true.
                    removeEffect(caster,ea,false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * removes the effect affect from the unit and clears the weapon slot it has placed
     * @param notFromList when true the affect is not removed from the list
     */
    public static void removeWeaponEffectAffect(Unit caster, EffectAffect effectAffect, boolean notFromList)
    {
        // With notFromList true the list is left untouched, but the slot cleanup below still runs.
        if(notFromList == false && caster.weaponEffectAffects!=null)
        {
            caster.weaponEffectAffects.remove(effectAffect);
        }

        EffectDef ef = effectAffect.getEffectDef();
        // The slot is cleared only when it still holds the id this definition placed. If another
        // placer has since written a different id into the same slot, that entry stays.
        if(ef.isWeaponEffectPlacer()==true && caster.weaponEffects!=null && caster.weaponEffects.get(ef.placedAsWeaponEffectSlot)==ef.placedAsWeaponEffectEffectDefID)
        {
            caster.weaponEffects.delete(ef.placedAsWeaponEffectSlot); // remove the whole slot
        }
    }

    public static boolean applyEffect(Unit runningOnEffectOnUnitNotCaster, int effectDefID, Unit unitCaster, int effectOrigin, PropChgModifiers effectAlternators)
    {
        // Overload with neverRunEffectYet false, so an applicable effect is attached and run.
        return EffectManager.applyEffect(runningOnEffectOnUnitNotCaster,effectDefID,unitCaster,effectOrigin,false, effectAlternators);
    }

    public static boolean applyEffect(Unit runningOnEffectOnUnitNotCaster, int effectDefID, Unit unitCaster, int effectOrigin, boolean neverRunEffectYet, PropChgModifiers effectAlternators)
    {
        // The definition is looked up by id without a null check, so effectDefID must exist in
        // Const.effectDefs.
        EffectDef ef = Const.effectDefs.get(effectDefID);

        // Area-inflicting effects do not attach to the unit. They run centred on the unit's tile
        // through the environmental path and report true without any applicability test.
        if(ef.isInflictsArea()==true ){
            EffectManager.runEffectAffectEnvironmental(runningOnEffectOnUnitNotCaster.getSafeLocation(),ef,unitCaster);
            return true; // ends here
        }
        else{
            return applyEffectOnUnit(runningOnEffectOnUnitNotCaster,unitCaster,effectOrigin,neverRunEffectYet,ef,effectAlternators);
        }
    }

    private static boolean applyEffectOnUnit(Unit runningOnEffectOnUnitNotCaster, Unit unitCaster, int effectOrigin, boolean neverRunEffectYet, EffectDef ef,PropChgModifiers effectAlternators)
    {
        // Keeps the related id of the definition as passed, before ef may be swapped for its spell
        // below, so the error and log text can show both.
        int origEfDefId = ef.effectDefIDRelated;

        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "applyEffect start, ef:"+ef.effectNameString);

        // Origin 1 marks an effect the unit is born with, and such an effect bypasses the
        // applicability test. applyPropChangeEffectAffects passes 1; the cast paths in this class
        // pass 0.
        boolean bornWithEffect = (effectOrigin == 1);

        try{
            if(ef.effectDefIDRelated!=0 && ef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL) // casting spells
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "applyEffect changed spell from "+ef.effectNameString);
                // For a spell wrapper with a related id, the spell definition replaces ef. The
                // applicability test, the attached affect and the run below then all use the
                // spell.
                ef = Const.effectDefs.get(ef.effectDefIDRelated); // this way spell casters can get data from their spellDef (range etc)
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "applyEffect changed spell to spell:"+ef.effectNameString);
            }

            int origEff2DefId = ef.effectDefIDRelated;

            // Other effects are tested with messages on (last argument true), which can show a
            // no-space or missing-sacrifice text to the player.
            if(bornWithEffect==true || isEffectOfCasterApplicableOnMe(runningOnEffectOnUnitNotCaster,ef,unitCaster,false,true))
            {
                if(neverRunEffectYet==false){ // if its false execute the effect, if true skip
                    // With neverRunEffectYet true nothing is attached here, and the method still
                    // returns true.
                    applyEffectAttachAndRun(runningOnEffectOnUnitNotCaster,unitCaster,effectOrigin,ef,bornWithEffect,null, effectAlternators);
                }
            }
            else
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "not applicable effect def_id:"+ef.effectDefID+" related:"+origEfDefId+" 2xrelated:"+origEff2DefId);
                return false;
            }

            return true;
        }
        catch(Exception e)
        {
            // Any exception from the chain is rethrown as a RuntimeException whose text carries
            // both definition ids, the unit names and the stack trace. unitCaster may be null at
            // this point; runningOnEffectOnUnitNotCaster is dereferenced.
            String callerName = "caster is null!";
            if(unitCaster!=null){
                callerName=unitCaster.name();
            }

            String msg = "Effect apply error: efdef:"+ef.effectDefID+" rel:"+origEfDefId+" caster:"+callerName+" this:"+runningOnEffectOnUnitNotCaster.name()+ Log.getStackTraceString(e);
            throw new RuntimeException(msg);
        }
    }

    // for kotlin calls as no optional args there (no overloads)
    public static void applyEffectAttachAndRunFORKOTLIN(Unit runningOnEffectOnUnitNotCaster, Unit caster, int effectOrigin, EffectDef ef, boolean bornWithEffect, EffectAffect effectAffectToRun, float amplify)
    {
        // Builds the modifiers from the single amplify factor; the Java method takes a ready
        // PropChgModifiers instead.
        PropChgModifiers effectAlternators = new PropChgModifiers(amplify);

        applyEffectAttachAndRun(runningOnEffectOnUnitNotCaster,caster,effectOrigin,ef, bornWithEffect,effectAffectToRun,effectAlternators);
    }

    /**
     * called after all applicability checks: attaches the effect affect if it is not yet on the unit,
     * then runs it unless it is a triggered effect that can not run instantly
     *
     * @param caster when bornWithEffect is set the affect is created without caster
     */
    public static void applyEffectAttachAndRun(Unit runningOnEffectOnUnitNotCaster, Unit caster, int effectOrigin, EffectDef ef, boolean bornWithEffect, EffectAffect effectAffectToRun, PropChgModifiers effectAlternators)
    {
        // The affects list is created lazily; addWeaponEffectAffect below relies on it being
        // non-null.
        if(runningOnEffectOnUnitNotCaster.weaponEffectAffects==null){
            runningOnEffectOnUnitNotCaster.weaponEffectAffects = new ArrayList<EffectAffect>();
        }

        // A non-multipliable effect already on the unit is reused and refreshed rather than
        // stacked. For multipliable effects this lookup returns null, so a new affect is made each
        // time.
        EffectAffect alreadyOnUnitEffectAffect = isEffectAlreadyOnUnit(runningOnEffectOnUnitNotCaster, ef);
        // If effectAffectToRun was passed, its data is copied into the new or reused affect, and
        // the returned object replaces the parameter.
        effectAffectToRun = EffectManager.applyEffectGetEffectAffect(runningOnEffectOnUnitNotCaster,caster,effectOrigin,ef,bornWithEffect,alreadyOnUnitEffectAffect,
                effectAffectToRun, effectAlternators);

        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString + "is triggered?:" + ef.effectBehaviour.name());

        // Only a newly created affect is added to the list and causes an indicator refresh; a
        // refreshed one is already in the list.
        if(alreadyOnUnitEffectAffect==null){
            addWeaponEffectAffect(runningOnEffectOnUnitNotCaster,effectAffectToRun);
            runningOnEffectOnUnitNotCaster.map.mapUiConnector.updateUiUnitEffectIndicator(runningOnEffectOnUnitNotCaster);
        }

        // A triggered effect waits for its trigger unless it is flagged as instant-runnable. The
        // fourth argument tells applyEffectRun whether the affect is new; for a refresh (false)
        // the main run is skipped.
        if(ef.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT || ef.isTriggeredInstantRunnable()==true){
            EffectManager.applyEffectRun(runningOnEffectOnUnitNotCaster,caster,effectAffectToRun,alreadyOnUnitEffectAffect==null, effectAlternators,false);
        }
    }

    /**
     * @param addNotRun when false only the related effect is run
     * @param isTriggered runs the effect even if it does not need immediate execution
     */
    public static void applyEffectRun(Unit runningOnEffectOnUnit, Unit casterUnit, EffectAffect effectAffectToRun, boolean addNotRun, PropChgModifiers effectAlternators, boolean isTriggered)
    {
        EffectDef ef = effectAffectToRun.getEffectDef();
        // The caster player is stored on the shared modifiers so that later steps such as
        // runEffectAffectTransform can read it. The passed casterUnit is replaced by the affect's
        // own caster unit.
        effectAlternators.casterPlayer = effectAffectToRun.getCasterPlayer(runningOnEffectOnUnit.map.game); // may be null
        casterUnit = effectAffectToRun.effectCasterUnit;
        if(Defines.isL()) Defines.logv("applyEffectRun", "SAVING to effectAlternators.casterPlayer adding effect affect, casting player:"+effectAffectToRun.effectCasterPlayerGlobalID);

        if(addNotRun==true){
            // With RUN_RELATED_EFFECT_FIRST, the related effect runs here, and only for new
            // affects. Without that spec, the call at the end of the method runs the related
            // effect for new and refreshed affects alike.
            if(ef.hasSpec(Const.ESpec.RUN_RELATED_EFFECT_FIRST)==true){
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString + "Checking related first in order?");
                EffectManager.applyEffectAttachAndRunRelated(runningOnEffectOnUnit, casterUnit, ef, effectAlternators);
            }
            // An effect that needs no immediate execution waits for the per-turn run in
            // runEffectAffectTriggering. Calls coming from a trigger pass isTriggered true to
            // force the run.
            if(ef.needsImmediateExecution()==true || isTriggered==true){
                // runEffectAffect can return a different unit after a transform, so the non-sticky
                // removal and the related effect below act on that unit.
                runningOnEffectOnUnit = runEffectAffect(runningOnEffectOnUnit,effectAffectToRun,true,effectAlternators);
            }
            else{
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString + "not immediate");
            }
            // A non-sticky affect is detached right after this run instead of lasting into later
            // turns.
            if(ef.isSticky()==false){
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString + "not sticky");
                EffectManager.removeWeaponEffectAffect(runningOnEffectOnUnit, effectAffectToRun,false);
            }
        }

        if(ef.hasSpec(Const.ESpec.RUN_RELATED_EFFECT_FIRST)==false){
            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString + "Checking related last in order:");
            EffectManager.applyEffectAttachAndRunRelated(runningOnEffectOnUnit,casterUnit,ef,effectAlternators);
        }
    }


    /**
     * applies the related effect of the effect def to the unit, except for auras <br>
     * a null caster falls back to the unit itself
     */
    public static void applyEffectAttachAndRunRelated(Unit runningOnEffectOnUnit, Unit casterUnit, EffectDef ef, PropChgModifiers effectAlternators)
    {
        // A related id of 0 means there is no related effect.
        if(ef.effectDefIDRelated !=0 )
        {
            if(ef.isAura() ==false)
            {
                // The related definition is looked up without a null check, so a non-zero related
                // id must exist in Const.effectDefs.
                EffectDef relEf = Const.effectDefs.get(ef.effectDefIDRelated);
                if(casterUnit==null){
                    casterUnit = runningOnEffectOnUnit; // self casted
                }

                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "have related effect! YES!:" + relEf.effectNameString);
                // The same modifiers object is passed on, so the related effect sees values this
                // run stored on it, such as casterPlayer.
                applyEffect(runningOnEffectOnUnit, relEf.effectDefID, casterUnit, 0, effectAlternators); // 0 is from casting caster
            }
            else
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString+"  related effect SHOULD NOT run as it is an AURA casted");
            }
        }
        else{
            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString + " have NO related effect");
        }
    }


    public static void applyEffectsByThisSlot(Unit target, int slot, Unit casterUnit, boolean checkEffectCooldown)
    {
        if(Defines.isL()){
            Log.e("applyEffectsByThisSlot","POISON like: applying SLOT:"+slot+" to:"+target.logMe()+" chancechek:"+checkEffectCooldown+" attacker:"+casterUnit);
        }
        // For slot WP_1 with an attacker, effects are gathered from several sources (see
        // getWeaponEffectsList) and each is rolled on its own. For any other slot, only the single
        // id stored in the attacker's slot is read.
        if(slot==Unit.WEAPON_EFFECT_SLOT_WP_1 && casterUnit != null)
        {
            ArrayList<EffectDef> effectsByThisSlot = EffectManager.getWeaponEffectsList(casterUnit, true);

            if(Defines.isL())
            {
                String efs = "list_start:";
                for (EffectDef ef: effectsByThisSlot){
                    efs +=ef.getName()+", ";
                }

                Log.e("applyEffectsByThisSlot","unit:"+casterUnit.logMe()+" effects:"+efs);
            }

            for (EffectDef ef: effectsByThisSlot)
            {
                // The flag only switches on the chancePercent roll for each effect; no cooldown
                // value is read here.
                if(checkEffectCooldown==false || isChanceSuccessfulUnitSafe(casterUnit,ef))// it is within limits to hit on proc chance
                {
                    if(Defines.isL()){
                        Log.e("applyEffectsByThisSlot", "Real apply start(weapon):" + slot + " to:" + target.logMe());
                    }

                    // Each applied effect gets a fresh PropChgModifiers, so values stored during
                    // one run do not carry into the next.
                    applyEffect(target,ef.effectDefID,casterUnit,0,new PropChgModifiers(1f));  // 0 is casting by original caster
                }
            }
        }
        else{
            Integer effectByThisSlot = EffectManager.getWeaponEffectID(casterUnit, slot);
            // The id can never be 0 here, because getWeaponEffectID turns 0 into null.
            if(effectByThisSlot!=null && Const.effectDefs!=null) {
                EffectDef ef = Const.effectDefs.get(effectByThisSlot);
                if(checkEffectCooldown==false || isChanceSuccessfulUnitSafe(casterUnit,ef)) {
                    if(Defines.isL()) {
                        Log.e("applyEffectsByThisSlot", "Real apply start(spell):" + slot + " to:" + target.logMe());
                    }

                    applyEffect(target,effectByThisSlot,casterUnit,0,new PropChgModifiers(1f));  // 0 is casting by original caster
                }
            }
        }
    }

    public static ArrayList<EffectDef> getWeaponEffectsList(Unit casterUnit, boolean alsoOtherPropertyChangingEffectsOnAttacker)
    {
        // Collects the WP_1 effect of up to three kinds of source, skipping duplicates: the unit
        // itself; when the flag is set, the samples named by the property changers of its attached
        // effects; and the samples of its player's techs that accept the unit's type.
        ArrayList<EffectDef> list = new ArrayList<EffectDef>();

        getWeaponEffectsListInner(list,casterUnit);

        if(alsoOtherPropertyChangingEffectsOnAttacker==true){
            // An attached enchantment whose property-changer sample carries a WP_1 effect thus
            // adds that effect to the attack.
            ArrayList<EffectAffect> attachedEffects = casterUnit.getAttachedEffects();
            if(attachedEffects!=null)
            {
                for(EffectAffect ea : attachedEffects)
                {
                    EffectDef ef = ea.getEffectDef();

                    if(ef.hasPropertyChangerUnitID())
                    {
                        Unit enchantSample = UnitSamples.getSample(ef.propertyChangerUnitID);

                        getWeaponEffectsListInner(list,enchantSample);
                    }
                }
            }
        }

        if(casterUnit.getPlayer()!=null && casterUnit.getPlayer().techs!=null)
        {
            for (Integer t : casterUnit.getPlayer().techs){
                Unit techSample = UnitSamples.getSample(t);

                if(techSample.isValidTarget(casterUnit.type)){// only techs that are the good type get checked
                    getWeaponEffectsListInner(list,techSample);
                }
            }
        }

        return list;
    }

    private static void getWeaponEffectsListInner(ArrayList<EffectDef> list, Unit unitOfUnitWithLevels)
    {
        // Reads only slot WP_1 of the given unit or sample. Entries without a definition or a name
        // are skipped. An effect already in the list is not added again, so the same effect coming
        // from both the unit and a tech is applied once per attack.
        if(unitOfUnitWithLevels.weaponEffects!=null)
        {
            int efId = unitOfUnitWithLevels.weaponEffects.get(Unit.WEAPON_EFFECT_SLOT_WP_1);
            EffectDef ef = Const.effectDefs.get(efId);
            if(ef!=null && ef.effectNameString!=null && list.contains(ef)==false)
            {
                list.add(ef);
            }
        }
    }

    public static boolean isChanceSuccessfulUnitSafe(Unit casterUnit, EffectDef ef)
    {
        if(casterUnit!=null){ // no caster counts as successful
            return casterUnit.isChanceSuccessful(ef.chancePercent);
        }

        return true;
    }

    public static void removeEffect(Unit unit, EffectAffect effectAffectToRemove, boolean enchantmentResetUiIndicator)
    {
        // Before the affect is detached, the property changes it made are undone according to its
        // behaviour. For the repetitive vanishing enchantment the undo covers every turn that
        // already ran: with lastsTurnNr 5, turnsLeft 2 and amount 3 it undoes (5 - 2) * 3 = 9.
        EffectDef ef = effectAffectToRemove.getEffectDef();

        if(ef.effectBehaviour==EeffectBehaviours.REPETITIVE_VANISHING_ENCHANTMENT){
            unit.applyPropChangeUndo(ef.propertyChangerUnitID,((ef.lastsTurnNr - effectAffectToRemove.turnsLeft)*effectAffectToRemove.getAmount()));
        }

        // Plain and vanishing enchantments applied their change once, so a single amount is
        // undone.
        if(ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT || ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING){
            unit.applyPropChangeUndo(ef.propertyChangerUnitID,effectAffectToRemove.getAmount());
        }
        if(ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT){ // handle removal of aura effects
            unit.map.auras.auraBeforeVanish(effectAffectToRemove);
        }

        // Mirrors the branch for the same special id in runEffectAffect, which consumed the action
        // and set movement to 0.
        if(ef.systemSpecialEffectID==115)
        {
            unit.remainingActionUnConsume(); // gives back the action and the movement
            unit.setRemainingMovement(unit.getMovementRange());
        }

        // The undo steps above run while the affect is still attached; this call then detaches it
        // and clears any weapon slot it placed.
        EffectManager.removeWeaponEffectAffect(unit, effectAffectToRemove,false);

        if(enchantmentResetUiIndicator){
            unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
        }
    }

    public static void runEffectAffectsOnTrigger(Unit runningOnEffectOnUnit, EEffectTriggers trigger, int additionalValueForTheAmountTrigger)
    {
        // Iterates a copy because running an effect can add or remove affects while the loop runs.
        if(runningOnEffectOnUnit.weaponEffectAffects!=null && runningOnEffectOnUnit.weaponEffectAffects.size()>0)
        {
            for (EffectAffect ea : runningOnEffectOnUnit.getWeaponEffectsListClone()){
                EffectDef ef = ea.getEffectDef();
                if(Defines.isL()) Defines.logv("runEffectAffectsOnTrigger", "triggering effect?:"+ef.getName());

                if(ef.effectTriggers!=null){
                    for(EEffectTriggers efTrigger: ef.effectTriggers){

                        if(Defines.isL()) Defines.logv("runEffectAffectsOnTrigger", "yes, trigger:"+efTrigger.name());

                        // ON_DAMAGED and ON_DAMAGES each have an amount variant, and an effect
                        // listening to the variant also fires, with the value passed as the second
                        // PropChgModifiers argument. For example, ON_DAMAGED with value 12 runs
                        // ON_DAMAGED_AMOUNT effects with 12 and plain ON_DAMAGED effects with 0.
                        EEffectTriggers amountTriggerNeededForTriggeringTheEffect = null; // the amount variant of the incoming trigger
                        if(trigger==EEffectTriggers.ON_DAMAGED){
                            amountTriggerNeededForTriggeringTheEffect = EEffectTriggers.ON_DAMAGED_AMOUNT;
                        }
                        if(trigger==EEffectTriggers.ON_DAMAGES){
                            amountTriggerNeededForTriggeringTheEffect = EEffectTriggers.ON_DAMAGES_AMOUNT;
                        }

                        // An effect that lists several matching triggers runs once per match,
                        // because the inner loop does not stop after a hit.
                        if(efTrigger==trigger){
                            applyEffectRun(runningOnEffectOnUnit,null,ea,true, // addNotRun is TRUE as no need to add it again
                                    new PropChgModifiers(1,0), true);
                        }else if(efTrigger==amountTriggerNeededForTriggeringTheEffect){
                            applyEffectRun(runningOnEffectOnUnit,null,ea,true,
                                    new PropChgModifiers(1,additionalValueForTheAmountTrigger), true);
                        }
                    }
                }
            }
        }
    }

    public static boolean countDownEffectAffect(Unit target, EffectAffect effect)
    {
        EffectDef ef = effect.getEffectDef();
        if(Defines.isL()) Defines.logv("countDownEffectAffect","countdown?:"+ef.effectDefID);
        boolean changed = false;
        // Effects without a timeout are never counted down or removed here.
        if(ef.hasTimeout())
        {
            if(Defines.isL()) Defines.logv("countDownEffectAffect","countdown!:"+ef.effectDefID);
            // The new value is written through setTurnsLeft with the unit rather than straight
            // into the field.
            int newTurnsLeft = effect.turnsLeft - 1;
            effect.setTurnsLeft(target, newTurnsLeft);
            // Instant effects and spell wrappers are removed after their first countdown, whatever
            // turns remain. Other effects go once turnsLeft reaches 0: 1 turn left becomes 0 and
            // the affect is removed.
            if(effect.turnsLeft<=0 || ef.effectBehaviour==EeffectBehaviours.INSTANT || ef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL)
            {
                try{
                    removeEffect(target,effect,false);// this will remove the effect object
                    changed = true;
                }
                catch(Exception e)
                {
                    // A failure during removal is rethrown with the effect id and the stack trace
                    // added.
                    throw new RuntimeException("countDownEffectAffect: effect:"+effect.getEffectDefID()+" -"+e.getMessage()+Log.getStackTraceString(e));
                }
            }
        }
        return changed;
    }

    /**
     * changes the turns left of the given effects by the amount; reaching 0 or less sets it to 1 and runs the effect
     */
    public static void countDownTimerModification(Unit runningOnEffectOnUnit, int[] affectEffectID, int byAmount)
    {
        if(runningOnEffectOnUnit.weaponEffectAffects!=null)
        {
            // Copies into an array because runEffectAffectTriggering below can remove entries from
            // the live list.
            int amountToRemove = runningOnEffectOnUnit.weaponEffectAffects.size();
            EffectAffect[] efArr = new EffectAffect[amountToRemove];
            runningOnEffectOnUnit.weaponEffectAffects.toArray(efArr); // because of ConcurrentModificationException
            for(int i =0;i<amountToRemove;i++)
            {
                EffectAffect ea = efArr[i];
                int efId = ea.getEffectDefID();

                if(ArrayUtils.contains(affectEffectID, efId))
                {
                    EffectDef ef = ea.getEffectDef();

                    if(ef.hasTimeout())
                    {
                        int oldValue = ea.turnsLeft;
                        // byAmount may be negative. Example: turnsLeft 2 with byAmount -3 gives
                        // -1, so the affect is set to 1 and triggered at once; the countdown
                        // inside that trigger brings it to 0 and removes it, unless it is a
                        // born-with effect on a unit under construction.
                        int newTurnsLeft = oldValue + byAmount;
                        ea.setTurnsLeft(runningOnEffectOnUnit, newTurnsLeft);
                        if(ea.turnsLeft<=0)
                        {
                            ea.setTurnsLeft(runningOnEffectOnUnit, 1);// make sure it runs
                            EffectManager.runEffectAffectTriggering(runningOnEffectOnUnit, ea);
                        }
                    }
                }
            }
        }
    }

    /**
     * changes the cooldown of the given effects by the amount
     */
    public static void cooldownModification(Unit runningOnEffectOnUnit, int[] effectDefID, int byAmount)
    {
        if(runningOnEffectOnUnit.weaponEffectAffects!=null)
        {
            int amountToAdd = runningOnEffectOnUnit.weaponEffectAffects.size();
            EffectAffect[] efArr = new EffectAffect[amountToAdd];
            runningOnEffectOnUnit.weaponEffectAffects.toArray(efArr); // because of ConcurrentModificationException
            for(int i =0;i<amountToAdd;i++)
            {
                EffectAffect ea = efArr[i];
                int efId = ea.getEffectDefID();

                if(ArrayUtils.contains(effectDefID, efId))
                {
                    EffectDef ef = ea.getEffectDef();

                    // Only definitions currently attached as affects are looked up in
                    // weaponEffectOptionCooldown. Example: 3 turns with byAmount -1 becomes 2 with
                    // no refresh, while 1 with -1 ends the cooldown and refreshes the indicator.
                    if(ef.hasCooldown()){
                        boolean success = EffectManager.changeCooldownBy(runningOnEffectOnUnit,ea.getEffectDefID(),byAmount); // changes by amount and when reaches <= 0 it deletes itself
                        if(success){
                            runningOnEffectOnUnit.map.mapUiConnector.updateUiUnitEffectIndicator(runningOnEffectOnUnit);
                        }
                    }
                }
            }
        }
    }

    /**
     * runs the related effect on the area, then the caster part and the cooldown
     */
    public static void runEffectAffectEnvironmental(WorldMap.TileLocation location, EffectDef efDef, Unit caster)
    {
        runEffectAffectOnArea(location,efDef,caster);
        runEffectAffectEnvSummonCommon(caster,efDef);
    }

    private static void runEffectAffectOnArea(WorldMap.TileLocation location, EffectDef efDef, Unit caster)
    {
        // Ids of multi-tile units already hit, so an area covering several of their tiles hits
        // them once.
        ArrayList<Integer> unitsGiven = new ArrayList<Integer>(); // multi tiled units already affected
        WorldMap map = caster.map;
        int radius = efDef.environmentalDef.range;
        float density = efDef.environmentalDef.density;
        // One modifiers object is shared by every tile; its thisManyTimes and density are set
        // again for each tile below.
        PropChgModifiers efAlternators = new PropChgModifiers(density);// keeps info about how many times it was sacrificed/affected

        // Sacrifices are consumed once for the whole area before any tile is hit, and the
        // resulting count is kept in thisManyTimes.
        runEffectAffectConsumeSacrifices(caster.map, efDef, caster, efAlternators);

        int thisManyTimes = efAlternators.thisManyTimes;

        EffectDef relatedDef = Const.effectDefs.get(efDef.effectDefIDRelated);
        // A related effect of the dragged-to-location type acts on the location itself instead of
        // on the units around it.
        if(relatedDef !=null && relatedDef.isEffectDraggedToLocationType()==true)
        {
            runEffectEnvironmentalOnLocation(relatedDef,caster,location,radius);
        }
        else{// it runs on everything around it
            Unit tileUnit = map.getTileUnit(location);
            WorldMap.TileLocation origin;
            // When a multi-tile unit stands on the target tile, the area is centred on its tile
            // closest to the caster rather than on the chosen tile.
            if(tileUnit!=null && tileUnit.isSingleTiled()==false){
                origin = map.getTileClosestUnitTile(tileUnit, caster.getSafeRow(),caster.getSafeCol());
            }
            else{
                origin = location;
            }

            // Scans the square around the centre and keeps the tiles that lie inside the map and
            // within radius by tile distance.
            for (int row = origin.row - radius; row <= origin.row + radius ; row++) {
                for (int column = origin.column - radius; column <= origin.column + radius; column++) {
                    int distance = WorldMap.getTileDistance(origin.row,origin.column,row,column);
                    if(map.isTileInMap(row,column) && distance<=radius)
                    {
                        // Strength falls off as density raised to the distance: with density 0.5
                        // the centre gets 1.0, distance 1 gets 0.5 and distance 2 gets 0.25.
                        // Density 1 gives every tile full strength.
                        Float pow = new Float(Math.pow(density,distance));
                        efAlternators.density = pow;
                        // Set again because the run on the previous tile rewrites thisManyTimes on
                        // this shared object when it consumes sacrifices and applies the caster's
                        // ability modifier.
                        efAlternators.thisManyTimes = thisManyTimes;

                        Log.e("applyEffectsByThisSlot","AREA loop. env density:"+density+" density to use:"+pow+" distance:"+distance+" row:"+row+" col:"+column+" center:"+origin.toString());

                        EffectManager.runEffectEnvironmentalOnUnit(efDef,caster,unitsGiven,row,column,efAlternators);
                    }
                }
            }
        }
    }

    private static void runEffectEnvironmentalOnLocation(EffectDef efDef, Unit caster, WorldMap.TileLocation location, int radius)
    {
        // Special id 118 moves the caster onto the target tile, but only if canStepOnTileReally
        // allows it; otherwise nothing happens.
        if(efDef.systemSpecialEffectID==118){
            if(caster.canStepOnTileReally(caster.map,location.row,location.column,true,false)){
                caster.map.moveUnitToLoc(caster, location.row,location.column);
            }
        }
        else if(efDef.systemSpecialEffectID==119){ // shop item reveal
            // Receives the area radius passed in from runEffectAffectOnArea.
            caster.getPlayer().shopItemRevealerExecute(location.row,location.column,radius);
        }
    }

    /**
     * runs the related effect on the unit of the given tile
     */
    public static void runEffectEnvironmentalOnUnit(EffectDef efDef, Unit caster, ArrayList<Integer> unitsGiven,int row, int column, PropChgModifiers effectAlternators)
    {
        // Reads the unit array directly, so row and column must already be inside the map;
        // runEffectAffectOnArea checks this before calling.
        Unit affectedUnit = caster.map.getTileUnits()[row][column];
        if(affectedUnit!=null && unitsGiven.contains(affectedUnit.getId())==false)
        {
            if(affectedUnit.isSingleTiled()==false){
                // With ENV_AFFECT_EACH_TILE a multi-tile unit is not recorded, so it is hit once
                // for every tile it covers in range.
                if(efDef.hasSpec(Const.ESpec.ENV_AFFECT_EACH_TILE)==false){
                    unitsGiven.add(affectedUnit.getId()); // add big things so that they cant be hit twice by the same aoe effect
                }
            }

            // The tile unit may hand the cast to another target; a null result means nothing is
            // hit.
            Unit unitToAffect = affectedUnit.getActionTarget(EActionTarget.CAST, efDef, caster);
            if(unitToAffect!=null)
            {
                // The related definition is what lands on units; efDef itself supplies the area
                // settings.
                EffectManager.applyEffect(unitToAffect,efDef.effectDefIDRelated,caster,0,effectAlternators);  // 0 is casted by original caster
            }
        }
    }

    public static void runEffectAffectEnvSummonCommon(Unit caster, EffectDef efDef)
    {
        PropChgModifiers modifiers = new PropChgModifiers(0,1);

        // Builds an affect of efDef on the caster, or refreshes one already attached, without
        // adding it to the list. It is used only to carry caster data into
        // runEffectAffectOnCaster.
        EffectAffect effectAffect = applyEffectGetEffectAffect(caster,caster,0,efDef,false,modifiers);  // 0 is casting by original caster

        runEffectAffectOnCaster(caster,effectAffect,modifiers,efDef); // runs the prop changes on the caster

        startCooldownIfAny(caster,efDef); // put on cooldown
    }

    /**
     * @param run true when the effect is newly run; enchantments act and auras spawn only then
     * @return the unit the effect ended on (a transform can replace it)
     */
    public static Unit runEffectAffect(Unit runningOnEffectOnUnit, EffectAffect effectAffectToRun, boolean run, PropChgModifiers effectAlternators)
    {
        // Starts as the input unit and is replaced only by a transform; every step after the
        // action switch uses it.
        Unit runningOnNewUnit = runningOnEffectOnUnit;

        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","start runEffectAffect");

        // Returns early when the unit carries no affects at all; whether this affect is in the
        // list is not checked.
        if(runningOnEffectOnUnit.weaponEffectAffects==null || runningOnEffectOnUnit.weaponEffectAffects.size()==0){
            return runningOnNewUnit;
        }

        EffectDef ef = effectAffectToRun.getEffectDef();

        // Decides whether the action part runs on this call. Instant and repeating kinds run each
        // time. Enchantments run only when run is true, that is on first application. SUSPENDED
        // runs only at 1 turn left: 3 turns left does nothing, 1 turn left acts.
        boolean canDoAction = (
                ef.effectBehaviour==EeffectBehaviours.INSTANT
                ||ef.effectBehaviour==EeffectBehaviours.REPETITIVE_VANISHING
                ||ef.effectBehaviour==EeffectBehaviours.INSTANT_REPETITIVE_VANISHING
                ||ef.effectBehaviour==EeffectBehaviours.REPETITIVE_VANISHING_ENCHANTMENT
                ||(ef.effectBehaviour==EeffectBehaviours.SUSPENDED && (effectAffectToRun.turnsLeft - 1)==0)
                ||(ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT && run==true)
                ||(ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING && run==true)
                ||ef.effectBehaviour==EeffectBehaviours.TRIGGERED_EFFECT
        );
        Log.e("applyEffectsByThisSlot","type:"+ef.effectBehaviour+" name:"+ef.effectNameString+" turnsleft:"+effectAffectToRun.turnsLeft+" doaction:"+canDoAction);

        boolean isChg = (
                ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT
                        ||ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING
        );

        Log.e("applyEffectsByThisSlot","effectAlternators(bef sac):"+effectAlternators.logMe());

        Unit dispellerUnit = null;
        boolean cancelCastEffect = false;

        // Consumes sacrifices and fixes thisManyTimes before anything else. If a sacrifice or
        // corpse is missing, the cast is cancelled: the action block is skipped and only the
        // removal and disenchant steps below run.
        cancelCastEffect = EffectManager.runEffectAffectConsumeSacrifices(runningOnEffectOnUnit.map, ef, effectAffectToRun.effectCasterUnit, effectAlternators);

        if(cancelCastEffect==false)
        {
            Log.e("applyEffectsByThisSlot", "effectAlternators(after sac):"+effectAlternators.logMe());

            // summons and environmentals do no caster or target prop change here
            if(canDoAction==true && ef.isSummonOrEnvironmental()==false){
                runEffectAffectOnCaster(runningOnEffectOnUnit,effectAffectToRun,effectAlternators, ef);
                runEffectAffectOnTarget(runningOnEffectOnUnit,effectAffectToRun,ef,effectAlternators);
            }

            // If the effect killed the unit, the method returns here and skips removal, disenchant
            // and the UI refresh.
            if(runningOnEffectOnUnit.isAlive() == false){ // died from the effect
                return runningOnNewUnit;
            }

            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","convert?");

            // Only one branch of the else-if chain runs. The listed special ids are tested before
            // isTransform, so a transform definition that also carries one of those ids is handled
            // by the id.
            if(canDoAction)
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","can do action");
                if(ef.systemSpecialEffectID==100)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","convert!");
                    // Hands the unit over to the caster's player; effectCasterUnit is dereferenced
                    // here, so it must be set.
                    runningOnEffectOnUnit.applyConvert(effectAffectToRun.effectCasterUnit.getPlayer(),true, effectAffectToRun.effectCasterUnit);
                }
                else if(ef.systemSpecialEffectID==101)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","heal!");
                    runningOnEffectOnUnit.applyHeal(effectAffectToRun.effectCasterUnit,false);
                }
                else if(ef.systemSpecialEffectID==120)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","SYSTEM_SPECIAL_EFFECT_PROD_SPEEDUP!");
                    runningOnEffectOnUnit.applyProductionSpeedupEffect(effectAffectToRun.effectCasterUnit,ef);
                }
                else if(ef.systemSpecialEffectID==104)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","heal!");
                    runningOnEffectOnUnit.applyHeal(effectAffectToRun.effectCasterUnit,true);
                }
                else if(ef.systemSpecialEffectID==116)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","laststurn modif! by:"+ef.dataInt);
                    // dataInt is the amount added to turnsLeft of the affects listed in
                    // affectedEffectDefs; a null dataInt skips the change.
                    if(ef.dataInt!=null){
                        EffectManager.countDownTimerModification(runningOnEffectOnUnit, ef.affectedEffectDefs, ef.dataInt);
                    }
                }
                else if(ef.systemSpecialEffectID==121)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","cooldown modif! by:"+ef.dataInt);
                    if(ef.dataInt!=null){
                        EffectManager.cooldownModification(runningOnEffectOnUnit, ef.affectedEffectDefs, ef.dataInt);
                    }
                }
                else if(ef.systemSpecialEffectID==102)
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchant!");
                    // Only records the dispeller. The removal itself happens after the action
                    // block in runEffectAffectDisenchant, on the unit that is current at that
                    // point.
                    dispellerUnit = effectAffectToRun.effectCasterUnit;
                }
                else if(ef.systemSpecialEffectID==115)
                {
                    // Removing this affect with removeEffect gives back the action and the
                    // movement.
                    runningOnEffectOnUnit.remainingActionConsume(true);
                    runningOnEffectOnUnit.setRemainingMovement(0);
                }
                else if(ef.isTransform()){
                    // The returned unit replaces runningOnNewUnit, so aura spawning, removal and
                    // UI updates below apply to the transformed unit.
                    runningOnNewUnit = runEffectAffectTransform(runningOnEffectOnUnit, effectAffectToRun, effectAlternators, ef);
                }
                else if(ef.systemSpecialEffectID==122){
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","terrain decor set terrain_id:"+ef.dataInt);
                    runningOnEffectOnUnit.map.mapUiConnector.terrainDecorSet(ef.dataInt, runningOnEffectOnUnit.getSafeRow(), runningOnEffectOnUnit.getSafeCol());
                }
                else if(ef.isEffectDraggedToLocationType()==true){
                    // do nothing here, drags location
                }
                else if(ef.systemSpecialEffectID==113){
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","animate all deads!");
                    // Called with false as the last argument; canEffectToUnit calls the same
                    // method with true before the cast and refuses the cast when it returns false.
                    runningOnEffectOnUnit.map.animateAllDead(runningOnEffectOnUnit.getPlayer(), runningOnEffectOnUnit.getSafeLocation(),runningOnEffectOnUnit.getCastRange(ef),0,false);
                }
                else if(ef.isSummon())
                {
                    // thisManyTimes, as left by the sacrifice step, is the number of units
                    // summoned.
                    runEffectAffectSummon(runningOnEffectOnUnit,effectAlternators.thisManyTimes,ef);
                }
                else if(ef.isEnvironmental()==true){
                    // nothing to do here
                }
            }// end if(canDoAction)


            // Auras are registered with the map's aura handling only on first application (run
            // true), using the unit as it is after any transform.
            if(ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT && run==true)
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","AURA ADDED (START), handling aura spwning, unit:"+Unit.logMeSafe(runningOnNewUnit));
                runningOnNewUnit.map.auras.auraUnitSpawnedOrMovedOrDies(runningOnNewUnit,null,false);

                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","AURA ADDED (END), handling aura spwning, unit:"+Unit.logMeSafe(runningOnNewUnit));
            }

        }// end cast cancelled

        // Instant effects and spell wrappers are removed right after running, and their removal
        // marks the UI for a refresh.
        boolean castNeedsFix = removeEffectIfNotToStick(runningOnNewUnit,effectAffectToRun,false,ef);

        castNeedsFix = EffectManager.runEffectAffectDisenchant(runningOnNewUnit, castNeedsFix, dispellerUnit);

        // Every run also tries a group disenchant with this definition; a definition without
        // removed groups changes nothing there.
        if(EffectManager.disenchantByGroup(runningOnNewUnit, ef)){
            castNeedsFix = true; //UI check next
        }

        // A dead unit gets no indicator refresh.
        if(castNeedsFix && runningOnNewUnit.isAlive() == true){
            runningOnNewUnit.map.mapUiConnector.updateUiUnitEffectIndicator(runningOnNewUnit);
        }

        return runningOnNewUnit;
    }

    /**
     * @return the transformed unit, or the original one when no new unit was made
     */
    public static Unit runEffectAffectTransform(Unit runningOnEffectOnUnit, EffectAffect effectAffectToRun, PropChgModifiers effectAlternators, EffectDef ef)
    {
        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform 1!");
        Unit runningOnNewUnit = runningOnEffectOnUnit;

        // A transform effect without a transform definition for this unit type and player is
        // treated as an error and throws.
        Transform transform = ef.getTransformTo(runningOnEffectOnUnit.type,runningOnEffectOnUnit.getPlayer());
        if(transform==null){
            throw new RuntimeException("Transformation effect but no transformation definition given:"+runningOnEffectOnUnit.name());
        }
        Integer forcedUnitType = effectAffectToRun.getForcedTransformUnitType(); // not from transform file, the effect has a dataUnitType
        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform forcerd unit type? : "+forcedUnitType);

        Player ownerSetByOrigEf = null;
        // With TO_EFFECT_CASTER_PLAYER the new unit goes to the player that applyEffectRun stored
        // on the modifiers; otherwise null is passed to transformUnit.
        if(transform.hasSpec(Transform.ESpec.TO_EFFECT_CASTER_PLAYER)){
            ownerSetByOrigEf = effectAlternators.casterPlayer;
        }

        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform player:"+ownerSetByOrigEf);
        Unit newTransformedUnit = runningOnEffectOnUnit.map.transformUnit(runningOnEffectOnUnit, transform, ownerSetByOrigEf,forcedUnitType,effectAffectToRun);
        // A null result from transformUnit leaves the original unit as the one returned.
        if(newTransformedUnit!=null){
            runningOnNewUnit = newTransformedUnit;
        }
        if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform finished");
        return runningOnNewUnit;
    }

    /**
     * only to run at effect run
     * @return true when the cast is cancelled
     */
    private static boolean runEffectAffectConsumeSacrifices(WorldMap map, EffectDef effectDef, Unit caster, PropChgModifiers baseModifiers)
    {
        // The amount starts from thisManyTimes (0 counts as 1) plus what the sacrifices yield, and
        // -1 marks a failed sacrifice. Example: with thisManyTimes 0, an HP sacrifice of units
        // with 4.7 and 3.2 HP gives 1 + 4 + 3 = 8, before the caster properties are added.
        baseModifiers.thisManyTimes = runEffectAffectGetAmount(map, caster, baseModifiers.thisManyTimes, effectDef);
        int amount = baseModifiers.thisManyTimes;

        boolean cancelCastEffect = false;
        if(amount==-1)
        {
            cancelCastEffect = true;
        }

        if(cancelCastEffect==false)
        {
            // test for proper amount at last, by buffs of the caster
            if(caster!=null && caster.isAlive())
            {
                // For a living caster, AMOUNT_BY_ABILITY scales the amount by ability power (see
                // getFieldAmountModifier).
                amount = getFieldAmountModifier(caster,amount,effectDef);
                baseModifiers.thisManyTimes = amount;
            }

            // Corpse costs are paid after the amount is settled; if no corpse can be taken, the
            // cast is cancelled.
            if(runEffectAffectSacCorpse(map,caster,effectDef)==false){
                cancelCastEffect = true;
            }
        }

        return cancelCastEffect;
    }

    /**
     * removes instant effects and spells after they ran
     */
    public static boolean removeEffectIfNotToStick(Unit runningOnEffectOnUnit, EffectAffect effectAffectToRun, boolean castNeedsFix, EffectDef ef)
    {
        if(ef.effectBehaviour==EeffectBehaviours.INSTANT || ef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL){
            EffectManager.removeEffect(runningOnEffectOnUnit,effectAffectToRun,false);

            castNeedsFix = true;
        }
        return castNeedsFix;
    }

    public static int runEffectAffectGetAmount(WorldMap map, Unit caster, int amount, EffectDef ef)
    {
        // An amount of 0 counts as 1, so a fresh modifiers object still runs the effect once.
        if(amount==0){
            amount = 1; // default amount
        }

        // Only the four sacrifice kinds reach runEffectAffectSpecCost. For SACRIFICE_UNIT and
        // SACRIFICE_UNIT_COST_SUM it adds 0, so those kinds only consume units.
        if(ef.specCost!=null){
            if(ef.specCost==ECost.SACRIFICE_HP_AMOUNT
                    || ef.specCost==ECost.SACRIFICE_POWER_AMOUNT
                    || ef.specCost==ECost.SACRIFICE_UNIT
                    ||ef.specCost==ECost.SACRIFICE_UNIT_COST_SUM
                    ){
                int amountToAddFromSacrifice = runEffectAffectSpecCost(map, caster, ef);
                // A -1 from the sacrifice step overrides any base amount and skips the caster
                // bonus below.
                if(amountToAddFromSacrifice==-1){
                    amount = -1;
                }
                else {
                    amount += amountToAddFromSacrifice;
                }
            }
        }

        if(amount!=-1)
        {
            // spec cost + base plus the modifiers of the caster
            if(caster!=null )
            {
                amount = caster.incrementAmountByCasterProperties(ef,amount);
            }
        }
        return amount;
    }

    /**
     * an enemy dispeller removes the positive casted effects, an allied one the negative ones
     */
    public static boolean runEffectAffectDisenchant(Unit runningOnEffectOnUnit, boolean castNeedsFix, Unit dispellerUnit)
    {
        // Each loop searches again from the start after every removal, because removeEffect
        // changes the list being searched.
        if(dispellerUnit!=null)
        {
            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchant!");

            // The dispeller's player must be non-null here. An enemy dispeller strips every cast
            // (origin 0) affect without IS_NEGATIVE_EFFECT, and an allied one strips every cast
            // affect that has it. Affects with any other origin, such as born-with ones, stay.
            if(dispellerUnit.getPlayer().isAlly(runningOnEffectOnUnit.getPlayer()) == false)
            {
                EffectAffect effectAffect = EffectManager.hasEffectPositiveCasted(runningOnEffectOnUnit);
                while(effectAffect!=null){
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","removing positive enchant!"+effectAffect.getEffectDefID());
                    removeEffect(runningOnEffectOnUnit,effectAffect,false);
                    castNeedsFix = true;
                    effectAffect = EffectManager.hasEffectPositiveCasted(runningOnEffectOnUnit);
                }
            }
            else
            {
                EffectAffect effectAffect = EffectManager.hasEffectNegativeCasted(runningOnEffectOnUnit);
                while(effectAffect!=null){
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","removing negative enchant!" + effectAffect.getEffectDefID());
                    removeEffect(runningOnEffectOnUnit,effectAffect,false);
                    castNeedsFix = true;
                    effectAffect = EffectManager.hasEffectNegativeCasted(runningOnEffectOnUnit);
                }
            }
        }
        return castNeedsFix;
    }

    /**
     * runs the property change of the effect on the target
     */
    public static void runEffectAffectOnTarget(Unit runningOnEffectOnUnit, EffectAffect effectAffectToRun, EffectDef efToExecuteWith, PropChgModifiers efAlternators)
    {
        if(efToExecuteWith.hasPropertyChangerUnitID())
        {
            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","prop chg based on: "+efToExecuteWith.propertyChangerUnitID + " thisManyTimes:"+efAlternators.thisManyTimes);

            // The caster is passed for amplification only while it is alive; a dead or missing
            // caster gives null.
            Unit unitToAmplifyEffectFrom = effectAffectToRun.hasAliveCaster() ? effectAffectToRun.effectCasterUnit : null;

            efAlternators.casterUnit = unitToAmplifyEffectFrom; // used when the caster has levels etc
            efAlternators.ef = efToExecuteWith;

            // applyPropChangeDoMulti applies the change with the modifiers (thisManyTimes, caster,
            // definition), and its result is passed to unitSpotOnHpChange for display.
            runningOnEffectOnUnit.unitSpotOnHpChange(runningOnEffectOnUnit.applyPropChangeDoMulti(efToExecuteWith.propertyChangerUnitID, efAlternators));

            // When the change lowers HP and the unit survives, ON_DAMAGED effects on the unit fire
            // with the decrement per application times thisManyTimes: 5 HP applied 3 times passes
            // 15. This can run further effects in turn.
            if(Unit.isApplyPropChangeDecreasesHP(efToExecuteWith.propertyChangerUnitID, efToExecuteWith) && runningOnEffectOnUnit.isAlive()){
                int valueOfDamageOnTile = Unit.getApplyPropChangeHPDecrement(efToExecuteWith.propertyChangerUnitID);
                EffectManager.runEffectAffectsOnTrigger(runningOnEffectOnUnit,EEffectTriggers.ON_DAMAGED,valueOfDamageOnTile * efAlternators.thisManyTimes);
            }

            // The damage UI update runs even when the unit died; the alive flag tells which case
            // applies.
            DamageManager.applyDamageCalculationUpdateUI(runningOnEffectOnUnit.isAlive(), effectAffectToRun.getCasterPlayer(runningOnEffectOnUnit.map.game), runningOnEffectOnUnit);
        }
    }

    /**
     * runs the caster property change of the effect on the alive caster
     */
    public static void runEffectAffectOnCaster(Unit runningOnEffectOnUnit, EffectAffect effectAffectToRun, PropChgModifiers effectAlternators, EffectDef efDef)
    {
        // A value of -1 means there is no caster-side change; a dead or missing caster is skipped.
        if(efDef.propertyChangerUnitIDForCaster!=-1 && effectAffectToRun.hasAliveCaster())
        {
            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","CASTER prop chg based on: "+efDef.propertyChangerUnitIDForCaster);

            // The caster part gets fresh modifiers built from factor 1, the current thisManyTimes,
            // the caster and the definition, so it shares no stored values with the target's
            // modifiers.
            runningOnEffectOnUnit.unitSpotOnHpChange(effectAffectToRun.effectCasterUnit.applyPropChangeDoMulti(efDef.propertyChangerUnitIDForCaster,
                    new PropChgModifiers(1f,effectAlternators.thisManyTimes, effectAffectToRun.effectCasterUnit,efDef)));

            if(Unit.isApplyPropChangeDecreasesHP(efDef.propertyChangerUnitIDForCaster, efDef) && effectAffectToRun.effectCasterUnit.isAlive()==true){
                int valueOfDamageOnTile = Unit.getApplyPropChangeHPDecrement(efDef.propertyChangerUnitIDForCaster);
                // Unlike the target case, the caster's trigger value is the decrement alone, not
                // multiplied by thisManyTimes.
                EffectManager.runEffectAffectsOnTrigger(effectAffectToRun.effectCasterUnit,EEffectTriggers.ON_DAMAGED,valueOfDamageOnTile);
            }

            DamageManager.applyDamageCalculationUpdateUI(effectAffectToRun.effectCasterUnit.isAlive(), null, effectAffectToRun.effectCasterUnit);
        }
    }

    public static void applyEnchantmentEffects(Unit unit)
    {
        // Re-applies the property change of every enchantment on the unit, with fresh modifiers
        // for each.
        if(unit.weaponEffectAffects!=null){
            for ( EffectAffect ea : unit.weaponEffectAffects){
                EffectDef ef = ea.getEffectDef();
                if(ef.isEnchantment()){
                    EffectManager.runEffectAffectOnTarget(unit,ea,ef,new PropChgModifiers(1,1));
                }
            }
        }
    }

    public static boolean hasWeaponEffects(Unit unit, int slot)
    {
        // Weapon effect options come from the sample of the unit's type, not from the unit; a unit
        // under construction reports none.
        Unit unitTypeSample = UnitSamples.getSample(unit.type);
        return unit.isUnderConstruction==false && unitTypeSample.weaponEffectOptions!=null && unitTypeSample.weaponEffectOptions.get(slot)!=null;
    }

    public static EEffectUnUsableReason getEffectUnUsableReason(Unit caster, EffectDef effectDef)
    {
        // The checks run in a fixed order and the first failure is reported, so a unit both on
        // cooldown and out of actions reports COOLDOWN.
        boolean inCooldown = EffectManager.isEffectInCooldown(caster,effectDef.effectDefID);
        if(inCooldown) {
            return EEffectUnUsableReason.COOLDOWN;
        }

        boolean hasRequirements = effectDef.hasRequirements(caster.getPlayer());
        if(hasRequirements == false) {
            return EEffectUnUsableReason.REQUIREMENT;
        }

        if(effectDef.isSummon()){
            if (Unit.hasShopItemToBuild(effectDef.getSummonedUnitType(),null) == false) {
                return EEffectUnUsableReason.SHOPITEM;
            }
        }

        if(effectDef.isUnitSpawnerEffect() && caster.getPlayer().isPopLimitReached()==true) {
            return EEffectUnUsableReason.POPLIMIT;
        }

        // An effect aimed at anything but the caster itself is blocked while the caster is carried
        // by a carrier that does not let it shoot.
        if(effectDef.effectTargets!= EeffectTargets.HIMSELF && caster.isCarriedCurrently() && caster.getBiggestCarrier().isCarrierLetsShoot(caster)==false) {
            return EEffectUnUsableReason.NEED_UN_GARRISON;
        }

        if(caster.hasRemainingAction(effectDef)==false) {
            return EEffectUnUsableReason.NO_ACTION_REMAINED;
        }

        if (isMissingSacrificableUnits(caster, effectDef)) {
            return EEffectUnUsableReason.NEED_SPEC_COST_UNIT;
        }

        if (isMissingSacrificableCorpses(caster, effectDef)) {
            return EEffectUnUsableReason.NEED_SPEC_COST_CORPSE;
        }

        if (effectDef.isTransform() && caster.canTransformUnitHere(effectDef) == false) {
            return EEffectUnUsableReason.CAN_NOT_TRANSFORM_THERE;
        }

        return EEffectUnUsableReason.USABLE;
    }

    /**
     * not in cooldown, requirements met, shop item and pop limit ok, etc
     */
    public static boolean isEffectUsable(Unit caster, EffectDef effectDef)
    {
        EEffectUnUsableReason pool = getEffectUnUsableReason(caster, effectDef);
        return pool == EEffectUnUsableReason.USABLE;
    }

    public static boolean hasUsableEffectToCast(Unit caster, int slot)
    {
        // Returns true at the first option in the slot that is usable and has at least one target
        // tile in range.
        if(hasWeaponEffects(caster,slot)==true)
        {
            Unit unitTypeSample = UnitSamples.getSample(caster.type);
            for (int effectDefId : unitTypeSample.weaponEffectOptions.get(slot))
            {
                EffectDef effectDef = Const.effectDefs.get(effectDefId);

                if(isEffectUsable(caster,effectDef)==true && isEffectHasTarget(caster,slot,effectDef)==true)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isEffectHasTarget(Unit caster, int slot, EffectDef ef)
    {
        // Scans the square of side 2 * range + 1 around the caster and keeps tiles within range by
        // tile distance; range 2 covers rows and columns from the caster's minus 2 to plus 2.
        int range = caster.getCastRange(ef);
        int startRow = caster.getSafeRow() - range;
        int endRow = caster.getSafeRow() + range;
        int startColumn = caster.getSafeCol() - range;
        int endColumn = caster.getSafeCol() + range;


        for (int row = startRow; row <= endRow; row++)
        {
            for (int column = startColumn; column <= endColumn; column++)
            {
                if(caster.map.isTileInMap(row, column) && WorldMap.getTileDistance(caster,row,column)<=range
                        && canEffectToTile(caster, caster.map, row, column, ef,slot))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isEffectInCooldown(Unit unit, int effectDefID)
    {
        // Any positive remaining count means the effect is on cooldown; a unit without a cooldown
        // map gives 0.
        return getEffectInCooldown(unit,effectDefID)>0;
    }

    public static int getEffectInCooldown(Unit unit, int effectDefID)
    {
        int cooldown = 0;
        if(unit.weaponEffectOptionCooldown!=null)
        {
            cooldown = unit.weaponEffectOptionCooldown.get(effectDefID);
        }
        return cooldown;
    }

    public static void startCooldownIfAny(Unit unit, EffectDef effectDef)
    {
        if(effectDef.cooldownTurnNr>0) // has cd
        {
            if(unit.weaponEffectOptionCooldown==null)
            {
                unit.weaponEffectOptionCooldown = new SparseIntArrayToGson();
            }

            // An existing cooldown is neither reset nor extended; only a definition with no entry
            // gets cooldownTurnNr.
            if(unit.weaponEffectOptionCooldown.indexOfKey(effectDef.effectDefID)<0)
            {
                unit.weaponEffectOptionCooldown.append(effectDef.effectDefID,effectDef.cooldownTurnNr);
            }
        }
    }

    public static boolean hasSpecSystemEffect(Unit runningOnEffectOnUnit, int specialEffectID)
    {
        if(runningOnEffectOnUnit.weaponEffectAffects!=null)
        {
            for(EffectAffect ea: runningOnEffectOnUnit.weaponEffectAffects)
            {
                // True at the first attached affect whose definition has this special id.
                if(ea.getEffectDef().systemSpecialEffectID==specialEffectID)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static void applyPropChangeWeaponEffects(boolean isUndo, Unit runningOnEffectOnUnit, Unit unitTypeAsInSampleGivesTheSpell)
    {
        if(unitTypeAsInSampleGivesTheSpell.weaponEffects!=null && unitTypeAsInSampleGivesTheSpell.weaponEffects.size()>0)
        {
            Integer spellId = EffectManager.getWeaponEffectID(unitTypeAsInSampleGivesTheSpell, Unit.WEAPON_EFFECT_SLOT_WP_1);
            if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","WE have weapon/spell effect apply! and this effect:"+spellId);
            if(spellId!=null)
            {
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","Now we have weapon effect apply!");

                // Only the undo case changes state. When the unit's WP_1 effect equals the
                // sample's, an entry of the unit's weaponEffects is deleted; with isUndo false
                // nothing changes.
                if(isUndo==true){
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","WE have weapon effect apply - but on undo");

                    Integer thisUnitsSpell = EffectManager.getWeaponEffectID(runningOnEffectOnUnit, Unit.WEAPON_EFFECT_SLOT_WP_1);
                    if(thisUnitsSpell!=null){
                        if(spellId.equals(thisUnitsSpell)) // the unit has the same effect as given, so remove it
                        {
                            if(runningOnEffectOnUnit.weaponEffects!=null){
                                runningOnEffectOnUnit.weaponEffects.delete(1); // remove the whole slot
                                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot","WE have weapon effect apply - UNDOED:"+spellId);
                            }
                        }
                    }
                }
            }
        }

    }

    public static void applyPropChangeEffectAffects(Unit newTransformedUnit, Unit unitTypeAsInSample)
    {
        // Copies each affect of the sample onto the new unit as a born-with effect (origin 1),
        // with the unit as its own caster, so the applicability test is skipped.
        if(unitTypeAsInSample.weaponEffectAffects!=null)
        {
            for(int i =0; i < unitTypeAsInSample.weaponEffectAffects.size(); i++){
                applyEffect(newTransformedUnit,unitTypeAsInSample.weaponEffectAffects.get(i).getEffectDefID(),newTransformedUnit,1,new PropChgModifiers(1f));  // 1 is born with
            }
        }
    }

    public static boolean isEffectEnvAffectsRightWay(Unit caster, EffectDef efDef, WorldMap.TileLocation effectOrigin)
    {
        // Non-environmental effects pass without a check.
        if(efDef.isEnvironmental()==false){
            return true;
        }
        boolean toRun = false;

        int range = efDef.environmentalDef.range;
        // Scans the square around the centre, and the first ally in range gives false at once. The
        // break leaves only the current row's column loop, so later rows are still scanned and an
        // ally found there still gives false.
        for (int row = effectOrigin.row-range; row <= effectOrigin.row+range; row++)
        {
            for (int column = effectOrigin.column-range; column <= effectOrigin.column+range; column++)
            {
                if(caster.map.isTileInMap(row,column))
                {
                    Unit tileUnit = caster.map.getTileUnits()[row][column];
                    if(tileUnit!=null)
                    {
                        // Distance is measured from the unit's safe location to the centre, not
                        // from the scanned tile.
                        int distanceFromEnchantCenter = WorldMap.getTileDistance(tileUnit.getSafeRow(),tileUnit.getSafeCol(), effectOrigin);
                        if(distanceFromEnchantCenter<=range)
                        {
                            if(caster.getPlayer().isAlly(tileUnit.getPlayer())){

                                return false;// an ally would be hit
                            }
                            else{
                                toRun = true;
                                break;
                            }
                        }
                    }// end if there is a unit there
                }
            } // end x
        }// end y

        return toRun;
    }


    /**
     * @param effectCasterUnit the unit the effect is checked on
     * @return -1 when not worth it, 0 when already on with a used timer, 1 when not yet on the unit
     */
    public static int isEffectWorthyOnUnit(Unit effectCasterUnit, EffectDef ef, Unit target){
        int worthy = -1;
        // ef is replaced by the result of getEffectingEffectOnTargetUnit before any test.
        ef = ef.getEffectingEffectOnTargetUnit();

        // The area test is called with target in the caster role and centred on effectCasterUnit's
        // location; the presence test below looks at effectCasterUnit's own affects. With
        // lastsTurnNr 3, an affect at 3 turns left gives -1 and one at 2 gives 0.
        if(EffectManager.isEffectEnvAffectsRightWay(target,ef,effectCasterUnit.getSafeLocation())==true)
        {
            EffectAffect alreadyOnUnitEffectAffect = EffectManager.findEffectAffect(effectCasterUnit,ef.effectDefID);
            if(alreadyOnUnitEffectAffect!=null){
                if(ef.hasTimeout() && alreadyOnUnitEffectAffect.turnsLeft!=ef.lastsTurnNr){
                    worthy = 0;
                }
            }
            else{
                worthy = 1;
            }
        }
        return worthy;
    }

    /**
     * checks the currently selected effect of the caster against the target
     */
    public static boolean canCastSelectedEffectToUnit(Unit caster, Unit target)
    {
        EffectDef ef = getWeaponEffect(caster, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);// gets the latest selected one

        if (Defines.isL()) Defines.loge("DEBUG_AI_TASK","loaded effect null?:"+(ef==null));
        if(ef!=null){
            if(Defines.isL()) Defines.loge("DEBUG_AI_TASK","loaded effect:"+ef.getName());
            return EffectManager.canEffectToUnit(caster, target, ef, Unit.WEAPON_EFFECT_SLOT_SPELLCAST,true);
        }
        else{
            return false;
        }
    }

    /**
     * @param slot decides the range used: -3 cast range, 1 attack, -1 heal, -2 mend
     */
    public static boolean canEffectToUnit(Unit caster, Unit target, EffectDef ef, int slot, boolean tileEnchantChecksFreeOrInvalidSlot)
    {
        // The action, cooldown and requirement checks come first; range is checked before the
        // visibility and carrier rules.
        if(caster.hasRemainingAction(ef)==false){
            return false;
        }
        if( EffectManager.isEffectInCooldown(caster,ef.effectDefID) ) {
            return false;
        }
        if(ef.hasRequirements(caster.getPlayer()) == false) {
            return false;
        }

        // Slots other than the four listed fall back to the attack range.
        int rangeToUse = caster.rangeAttack;
        if (slot == Unit.WEAPON_EFFECT_SLOT_SPELLCAST) {
            rangeToUse = caster.getCastRange(ef);
        }
        else if (slot == Unit.WEAPON_EFFECT_SLOT_WP_1) {
            rangeToUse = caster.rangeAttack;
        }
        else if (slot == Unit.WEAPON_EFFECT_SLOT_HEAL) {
            rangeToUse = caster.rangeHeal;
        }
        else if (slot == Unit.WEAPON_EFFECT_SLOT_MEND) {
            rangeToUse = caster.rangeMend;
        }

        int distance = WorldMap.getUnitDistance(caster, target);
        if(distance>rangeToUse) {// can cast only by range
            return false;
        }
        if (caster.canShootOrConvertToUnitStealthCheck(target) == null) {// can not cast to invisible dude
            return false;
        }
        // When the target sits in a carrier that hides its units, the cast is allowed only if the
        // carrier picks this very unit as the target for this effect; a carrier that picks no unit
        // fails.
        if (target != caster && target.isCarriedCurrently() && target.carriedBy.isCarrierHidesCarriedUnits)
        {
            Unit unitInCarrierTarget = target.carriedBy.getActionTargetInCarrier(ef, caster, null);
            if (unitInCarrierTarget != null) {
                if (unitInCarrierTarget != target) {
                    return false; // can not cast on unit not seen as a target
                }
            }
            else{
                return false; // no one to hit anyway
            }
        }

        if(caster.isCarriedCurrently() && caster.carriedBy.isCarrierLetsShoot(caster) == false)// can not cast out of the carrier
        {
            return false;
        }

        // Messages are off here (last argument false); the passed tile flag decides whether
        // environmental effects may target units other than the caster.
        if(isEffectOfCasterApplicableOnMe(target,ef,caster,tileEnchantChecksFreeOrInvalidSlot,false) == false) {
            return false;
        }
        if(ef.isReanimation() == true)// only with dead nearby
        {
            // Called with true as the last argument; runEffectAffect calls it with false when the
            // effect runs. A false result blocks the reanimation here.
            if(caster.map.animateAllDead(caster.getPlayer(), caster.getSafeLocation(),caster.getCastRange(ef),0,true) == false){
                return false;
            }
        }

        return true;
    }

    public static boolean canEffectToTile(Unit caster, WorldMap world, int row, int column, EffectDef ef, int slot)
    {
        if(world.isTileInMap(row,column)==false){
            return false;
        }

        boolean canHitUnit = false;

        if(world.getTileTerrain()[row][column] == null){// can not cast on empty tile
            return false;
        }

        Unit unit = world.getTileUnits()[row][column];
        if(unit!=null)
        {
            // If the tile unit itself cannot be targeted, the unit that its getActionTarget
            // redirects to is tried instead.
            canHitUnit = canEffectToUnit(caster, unit, ef, slot,false);
            if(canHitUnit == false)
            {
                Unit finalTarget = unit.getActionTarget(EActionTarget.CAST, ef, caster);
                if(finalTarget!= unit) // if the final target is not the unit itself
                {
                    canHitUnit = canEffectToUnit(caster, finalTarget, ef, slot,false);
                }
            }
            if(canHitUnit == true){
                // A possible hit is then cancelled when targeting from the caster's location to
                // the tile is blocked.
                boolean isBlocked = Unit.isTargetingBlocked(caster.map, caster.getSafeLocation(),caster.map.getTileLocation(row,column));
                if(isBlocked == true){
                    canHitUnit = false;
                }
            }

        }
        return canHitUnit;
    }

    public static void decreaseEffectCooldownCounters(Unit runningOnEffectOnUnit)
    {
        if(runningOnEffectOnUnit.weaponEffectOptionCooldown!=null)
        {
            // Keys are gathered first because changeCooldownBy deletes finished entries, which
            // would shift the indices used by keyAt.
            ArrayList<Integer> removeKeys = new ArrayList<Integer>();
            for(int i =0;i < runningOnEffectOnUnit.weaponEffectOptionCooldown.size();i++){
                int key = runningOnEffectOnUnit.weaponEffectOptionCooldown.keyAt(i);
                removeKeys.add(key);
            }
            for (Integer defID : removeKeys) {
                changeCooldownBy(runningOnEffectOnUnit,defID,-1);
            }
        }
    }

    /**
     * @return true when the cooldown ended and was removed
     */
    public static boolean changeCooldownBy(Unit runningOnEffectOnUnit, int defID, int byAmount) {
        boolean changed = false;
        // Unknown ids are ignored. Example: 3 turns with byAmount -1 become 2 and false is
        // returned; 1 with -1 reaches 0, the entry is deleted and true is returned. A positive
        // byAmount lengthens the cooldown.
        if (runningOnEffectOnUnit.weaponEffectOptionCooldown.indexOfKey(defID) >= 0){
            int turns = runningOnEffectOnUnit.weaponEffectOptionCooldown.get(defID) + byAmount;
            if(turns<=0){
                runningOnEffectOnUnit.weaponEffectOptionCooldown.delete(defID);
                changed = true;
            }
            else{
                runningOnEffectOnUnit.weaponEffectOptionCooldown.put(defID,turns);
            }
        }
        return changed;
    }

    public static void unitStartNewTurnRunEffectsOnUnit(Unit unit, boolean onSpawn)
    {
        if(unit.weaponEffectAffects!=null){
            int amountToRemove = unit.weaponEffectAffects.size();
            EffectAffect[] efArr = new EffectAffect[amountToRemove];
            unit.weaponEffectAffects.toArray(efArr); // because of ConcurrentModificationException
            for(int i =0;i<amountToRemove;i++){
                EffectAffect ea = efArr[i];

                // On spawn, only affects with IS_COUNTDOWN_ON_SPAWN run; at a normal turn start
                // all of them do. The array copy keeps removals during a run out of the iteration.
                if(onSpawn==false || ea.getEffectDef().hasSpec(Const.ESpec.IS_COUNTDOWN_ON_SPAWN)){
                    EffectManager.runEffectAffectTriggering(unit, ea);
                }
            }
        }
    }

    public static void runEffectAffectTriggering(Unit target, EffectAffect ea)
    {
        // Born-with affects pause while the unit is under construction: they neither run nor count
        // down.
        if(target.isUnderConstruction==true && ea.origin==1){
            // born with effects wait while under construction
        }
        else{
            EffectDef ef = Const.effectDefs.get(ea.getEffectDefID());
            // Triggered effects run only from runEffectAffectsOnTrigger, but their timers still
            // count down here. run is false, so enchantments do not reapply their change each
            // turn.
            if(ef.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT){
                EffectManager.runEffectAffect(target,ea,false,new PropChgModifiers(1,0));
            }

            // The indicator is refreshed only when the countdown removed the affect.
            if(EffectManager.countDownEffectAffect(target, ea)){
                target.map.mapUiConnector.updateUiUnitEffectIndicator(target);
            }
        }
    }

    /**
     * @return the effect def id in the weapon slot, or null when there is none or it is 0
     */
    public static Integer getWeaponEffectID(Unit ownerWithWeaponEffect, int whichWeaponOption)
    {
        Integer effectDefID = null;

        if(ownerWithWeaponEffect.weaponEffects!=null && ownerWithWeaponEffect.weaponEffects.size()!=0){
            effectDefID = ownerWithWeaponEffect.weaponEffects.get(whichWeaponOption);

            // A stored 0 is treated as an empty slot and returned as null.
            if(effectDefID!=null && effectDefID==0){
                effectDefID = null;
            }
        }
        return effectDefID;
    }

    public static EffectDef getEffectDef(int effectDefID) {
        return Const.effectDefs.get(effectDefID);
    }

    public static EffectDef getWeaponEffect(Unit ownerWithWeaponEffect, int whichWeaponOption) {
        EffectDef ef = null;
        if (ownerWithWeaponEffect.weaponEffects != null && ownerWithWeaponEffect.weaponEffects.size() != 0) {
            int effectDefID = ownerWithWeaponEffect.weaponEffects.get(whichWeaponOption);
            // Unlike getWeaponEffectID, a 0 is not filtered out; the result is whatever
            // Const.effectDefs holds for the id, possibly null.
            ef = Const.effectDefs.get(effectDefID);
        }

        return ef;
    }

    public static Integer getWeaponEffectWeapon(Unit unitTypeWithWeaponEffect, int effectDefId)
    {
        Unit effectOwnerUnitTypeSample = UnitSamples.getSample(unitTypeWithWeaponEffect.type);
        if (effectOwnerUnitTypeSample.weaponEffectOptions!=null && effectOwnerUnitTypeSample.weaponEffectOptions.size()!=0)
        {
            // Slots are checked in the order spell cast, WP_1, heal; the first slot listing the id
            // is returned, and null means none lists it.
            if(ZTSPacket.arrayFind(effectOwnerUnitTypeSample.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST), effectDefId) > -1)
            {
                return Unit.WEAPON_EFFECT_SLOT_SPELLCAST;
            }

            if(ZTSPacket.arrayFind(effectOwnerUnitTypeSample.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_WP_1), effectDefId) > -1)
            {
                return Unit.WEAPON_EFFECT_SLOT_WP_1;
            }

            if(ZTSPacket.arrayFind(effectOwnerUnitTypeSample.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_HEAL), effectDefId) > -1)
            {
                return Unit.WEAPON_EFFECT_SLOT_HEAL;
            }
        }

        return null;
    }

    public static boolean hasWeaponEffect(Unit unit, int what)
    {
        Integer effSelected = getWeaponEffectID(unit,what);
        return (effSelected!=null && effSelected>0);
    }

    public static boolean hasWeaponEffectSummon(Unit unit)
    {
        boolean hasSummon = false;
        Unit unitTypeSample = UnitSamples.getSample(unit.type);
        if(unitTypeSample.weaponEffectOptions!=null){
            // Only the spell cast options are scanned, and the first summon found ends the loop.
            int[] spellOptions = unitTypeSample.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
            if(spellOptions!=null){
                for (int id : spellOptions) {
                    EffectDef ef = Const.effectDefs.get(id);

                    if(ef.isSummon()){
                        hasSummon = true;
                        break;
                    }
                }
            }
        }
        return hasSummon;
    }


    public static boolean hasWeaponEffectMulti(Unit runningOnEffectOnUnit)
    {
        // Counts how many of the WP_1, heal and spell cast slots hold a non-zero effect; true
        // means two or more.
        int count = 0;
        Integer effWeapon = EffectManager.getWeaponEffectID(runningOnEffectOnUnit, Unit.WEAPON_EFFECT_SLOT_WP_1);
        if(effWeapon!=null && effWeapon>0)
        {
            count++;
        }
        Integer effHealer = EffectManager.getWeaponEffectID(runningOnEffectOnUnit,Unit.WEAPON_EFFECT_SLOT_HEAL);
        if(effHealer!=null && effHealer>0)
        {
            count++;
        }
        Integer effSelected = EffectManager.getWeaponEffectID(runningOnEffectOnUnit,Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
        if(effSelected!=null && effSelected>0)
        {
            count++;
        }

        return count>1;
    }

    /**
     * @param onlyAuras when true counts the auras with indicator, else the non aura ones
     */
    public static boolean hasMultiEffectThatHasIndicator(Unit unit, boolean onlyAuras)
    {
        boolean has = false;

        // Counts the matching affects and returns true as soon as a second one is found.
        int amountToRemove = 0;
        if(unit.weaponEffectAffects!=null){

            for (EffectAffect ea : unit.weaponEffectAffects)
            {
                EffectDef ef = ea.getEffectDef();

                // Aura affects with an indicator texture count only in aura mode, and all other
                // affects with a texture count only in the other mode. Unlike
                // hasEffectThatHasIndicator, born-with auras are counted too.
                if (onlyAuras == true && ef.getIndicatorTextureID() != 0 && ef.effectBehaviour == EeffectBehaviours.AURA_EFFECT) {
                    amountToRemove++;
                }
                if (onlyAuras == false && ef.getIndicatorTextureID() != 0 && ef.effectBehaviour != EeffectBehaviours.AURA_EFFECT) {
                    amountToRemove++;
                }


                if(amountToRemove>1)
                {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }

    /**
     * @param onlyAuras when true looks for auras with indicator, else the non aura ones
     */
    public static EffectAffect hasEffectThatHasIndicator(Unit unit, boolean onlyAuras)
    {
        EffectAffect has = null;

        if(unit.weaponEffectAffects!=null){
            ArrayList<EffectAffect> effectsToUse = new ArrayList<EffectAffect>();

            for (EffectAffect ea : unit.weaponEffectAffects) {
                EffectDef ef = ea.getEffectDef();

                boolean willSelect = false;
                // Born-with auras (origin 1) are left out in aura mode.
                if (onlyAuras == true && ef.getIndicatorTextureID() != 0 && ef.effectBehaviour == EeffectBehaviours.AURA_EFFECT && ea.origin!= 1) {
                    willSelect = true;
                }
                if (onlyAuras == false && ef.getIndicatorTextureID() != 0 && ef.effectBehaviour != EeffectBehaviours.AURA_EFFECT ) {
                    willSelect = true;
                }


                if(willSelect==true){
                    // Affects with exactly 1 turn left are put in front. When several have 1 left,
                    // the last one found ends up first, and the first element is returned.
                    if(ea.turnsLeft==1)
                    {
                        effectsToUse.add(0,ea); // the one with 1 turn left comes first
                    }
                    else
                    {
                        effectsToUse.add(ea);
                    }
                }
            }

            if (effectsToUse.size() > 0) {
                has = effectsToUse.get(0);
            }
        }
        return has;
    }

    /**
     * @param stopsAtFirst when true the list is returned as soon as it has an element
     * @return null when nothing matches
     */
    public static ArrayList<EffectAffect> hasEffectThatHasIndicatorList(Unit unit, EQueryIndicators queryType, boolean stopsAtFirst)
    {
        ArrayList<EffectAffect> effectsToUse = null;

        if(unit.weaponEffectAffects!=null){

            effectsToUse = new ArrayList<EffectAffect>();

            for (EffectAffect ea : unit.weaponEffectAffects) {
                EffectDef ef = ea.getEffectDef();

                // BOTH collects auras and non-aura affects that have an indicator. ONLY_AURA
                // collects only auras that are not born-with. Any other query type collects only
                // non-aura affects that have an indicator.
                if ((queryType==EQueryIndicators.ONLY_AURA || queryType==EQueryIndicators.BOTH) && ef.getIndicatorTextureID() != 0 && ef.effectBehaviour == EeffectBehaviours.AURA_EFFECT && ea.origin!= 1) {
                    effectsToUse.add(ea);
                }
                if (queryType!=EQueryIndicators.ONLY_AURA && ef.getIndicatorTextureID() != 0 && ef.effectBehaviour != EeffectBehaviours.AURA_EFFECT ) {
                    effectsToUse.add(ea);
                }
                // With stopsAtFirst the list is returned as soon as it has one entry; an affect
                // can match only one of the two branches, so it then holds exactly one.
                if(stopsAtFirst==true)
                {
                    if(effectsToUse.size()>0)
                    {
                        return effectsToUse;
                    }
                }
            }

            // An empty result is returned as null, the same as for a unit without an affects list.
            if (effectsToUse.size() == 0) {
                effectsToUse = null;
            }
        }
        return effectsToUse;
    }

    public static EffectAffect hasEffectNegativeCasted(Unit unit)
    {
        EffectAffect hasNegative = null;

        if(unit.weaponEffectAffects!=null){
            for (EffectAffect ea : unit.weaponEffectAffects)
            {
                EffectDef ef = ea.getEffectDef();

                // Only cast affects (origin 0) count, and the first match is returned.
                // runEffectAffectDisenchant calls this repeatedly, removing each result until null
                // comes back.
                if ( ea.origin == 0 && ef.hasSpec(Const.ESpec.IS_NEGATIVE_EFFECT)) {
                    hasNegative = ea;
                    break;
                }
            }
        }
        return hasNegative;
    }

    public static EffectAffect hasEffectPositiveCasted(Unit unit)
    {
        EffectAffect hasPositive = null;

        if(unit.weaponEffectAffects!=null){
            for (EffectAffect ea : unit.weaponEffectAffects)
            {
                EffectDef ef = ea.getEffectDef();

                if (ea.origin == 0 && ef.hasSpec(Const.ESpec.IS_NEGATIVE_EFFECT) == false) {
                    hasPositive = ea;
                    break;
                }
            }
        }
        return hasPositive;
    }

    public static EffectAffect hasEffectBornWithAndTimer(Unit unit)
    {
        EffectAffect has = null;

        if(unit.weaponEffectAffects!=null){
            for (EffectAffect ea : unit.weaponEffectAffects)
            {
                EffectDef ef = ea.getEffectDef();

                // Returns the first born-with affect that has a timeout, or null.
                if (ea.origin == 1 && ef.hasTimeout()) {
                    has = ea;
                    break;
                }
            }
        }
        return has;
    }

    public static EffectDef hasEffectAura(Unit unit)
    {
        EffectDef has = null;

        if(unit.weaponEffectAffects!=null){
            for (EffectAffect ea : unit.weaponEffectAffects)
            {
                EffectDef ef = ea.getEffectDef();

                if (ef.effectBehaviour == EeffectBehaviours.AURA_EFFECT) {
                    has = ef;
                    break;
                }
            }
        }
        return has;
    }



    public static void clearWeaponEffect(Unit unit, int what)
    {
        // Deletes only when the slot holds a value other than -1, which is the default passed in
        // for a missing key.
        if(unit.weaponEffects!=null && unit.weaponEffects.get(what, -1)!=-1){
            unit.weaponEffects.delete(what);
        }
    }

    public static void setWeaponEffect(Unit unit, int what, int effectDefId)
    {
        if(unit.weaponEffects==null){
            unit.weaponEffects = new SparseIntArrayToGson();
        }
        // Overwrites any effect already in the slot.
        unit.weaponEffects.put(what, effectDefId);
    }

    /**
     * @param envChecksFreeOrInvalidSlot lets environmental effects be cast on others than the caster
     * @param borderCheckCantMoveThere when true failure messages are shown
     */
    public static boolean isEffectOfCasterApplicableOnMe(Unit runningOnEffectOnUnitNotCaster, EffectDef ef, Unit caster, boolean envChecksFreeOrInvalidSlot, boolean borderCheckCantMoveThere)
    {
        WorldMap map = runningOnEffectOnUnitNotCaster.map;
        // Friendliness is computed first but only combined at the end; the special-id checks below
        // can reject on their own before that.
        boolean friendlinessOk = isFriendlinessOk(runningOnEffectOnUnitNotCaster, ef, caster);
        boolean carrierCheckOk = true; // false for inconvertible targets of a convert
        boolean tcCheckOk = true; // false for inattackable targets of damaging effects

        EffectDef relatedDef = null;
        // Special id 100 on a unit with IS_INCONVERTIBLE fails through carrierCheckOk instead of
        // returning, and the final AND then rules out every alternative, including the related
        // spell.
        if(ef.systemSpecialEffectID== 100
                && runningOnEffectOnUnitNotCaster.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INCONVERTIBLE)==true) {
            carrierCheckOk = false;
        }
        // Special ids 101 and 104 need a unit that can be healed and is injured.
        if(ef.systemSpecialEffectID==101
                && (runningOnEffectOnUnitNotCaster.canBeHealed(null)==false || runningOnEffectOnUnitNotCaster.isUnitInjured()==false)){
            return false;
        }
        // Special id 120 needs a unit that is building, is not producing a speedup unit, and still
        // needs more turns.
        if(ef.systemSpecialEffectID==120
                && (runningOnEffectOnUnitNotCaster.isCurrentlyBuilding()==false || runningOnEffectOnUnitNotCaster.isProducingProdSpeedupUnit() || runningOnEffectOnUnitNotCaster.productionNeedsMoreTurns()==false)){
            return false;
        }
        if(ef.systemSpecialEffectID== 104
                && (runningOnEffectOnUnitNotCaster.canBeHealed(null)==false || runningOnEffectOnUnitNotCaster.isUnitInjured()==false)){
            return false;
        }

        // Sacrifice and corpse costs are checked on the caster; with messages on, the player is
        // told the required count.
        if(isMissingSacrificableUnits(caster, ef)){
            if(borderCheckCantMoveThere){messageMissingSacrificableUnit(ef, caster);}
            return false;
        }
        if(isMissingSacrificableCorpses(caster, ef)){
            if(borderCheckCantMoveThere){messageMissingSacrificableCorpse(ef, caster);}
            return false;
        }

        // A dispel applies only when there is something to remove: a negative cast affect on an
        // ally, or a positive cast affect on an enemy, matching what runEffectAffectDisenchant
        // removes.
        if(ef.systemSpecialEffectID==102) {
            if(caster.getPlayer().isAlly(runningOnEffectOnUnitNotCaster.getPlayer())==true && EffectManager.hasEffectNegativeCasted(runningOnEffectOnUnitNotCaster)==null){ // nothing to dispel
                return false;
            }
            if(caster.getPlayer().isAlly(runningOnEffectOnUnitNotCaster.getPlayer())==false && EffectManager.hasEffectPositiveCasted(runningOnEffectOnUnitNotCaster)==null){ // nothing to dispel
                return false;
            }
        }
        else if(ef.isSummon()==true){
            // A summon can only be cast on the caster itself and needs free space near it.
            if(caster!=runningOnEffectOnUnitNotCaster || caster.hasSpaceNearByToSpawnUnit(ef) == false) { // no place to summon
                if(borderCheckCantMoveThere== true){
                    map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MSG,Lang.getString(R.string.cast_spell_no_space_to_summon),caster);
                }
                return false;
            }
        }
        else if(ef.isEnvironmental()){
            // An environmental effect targets only the caster unless envChecksFreeOrInvalidSlot
            // allows other units.
            if(caster != runningOnEffectOnUnitNotCaster){
                if(envChecksFreeOrInvalidSlot == false){
                    return false;
                }
            }
        }
        else if(ef.isTransform()){
            boolean canTransformHere = runningOnEffectOnUnitNotCaster.canTransformUnitHere(ef);
            if(Defines.isL()) Defines.logv("isEffectOfCasterApplicableOnMe","can transform here?:"+canTransformHere);
            if(canTransformHere==false){
                return false;
            }
        }
        else if(ef.isEffectDraggedToLocationType()){
            // Dragged-to-location effects never apply to a unit; runEffectAffectOnArea sends them
            // to a location instead.
            return false;
        }
        else if(ef.systemSpecialEffectID==113){
            // no extra check
        }
        else if(ef.systemSpecialEffectID==116){
            // Special id 116 needs at least one attached affect whose definition is in
            // affectedEffectDefs; id 121 below also needs that affect to be in cooldown.
            boolean hasEffectWithLastTurn = false;
            if(runningOnEffectOnUnitNotCaster.weaponEffectAffects!=null)
            {
                int amountToRemove = runningOnEffectOnUnitNotCaster.weaponEffectAffects.size();
                EffectAffect[] efArr = new EffectAffect[amountToRemove];
                runningOnEffectOnUnitNotCaster.weaponEffectAffects.toArray(efArr); // because of ConcurrentModificationException
                for(int i =0;i<amountToRemove;i++)
                {
                    EffectAffect ea = efArr[i];
                    int efId = ea.getEffectDefID();

                    if(ef.affectedEffectDefs!=null && ArrayUtils.contains(ef.affectedEffectDefs, efId))
                    {
                        hasEffectWithLastTurn = true;
                        break;
                    }
                }
            }
            if(hasEffectWithLastTurn==false)
            {
                return false;
            }
        }
        else if(ef.systemSpecialEffectID==121){
            boolean hasEffectWithLastTurn = false;
            if(runningOnEffectOnUnitNotCaster.weaponEffectAffects!=null)
            {
                int amountToRemove = runningOnEffectOnUnitNotCaster.weaponEffectAffects.size();
                EffectAffect[] efArr = new EffectAffect[amountToRemove];
                runningOnEffectOnUnitNotCaster.weaponEffectAffects.toArray(efArr); // because of ConcurrentModificationException
                for(int i =0;i<amountToRemove;i++)
                {
                    EffectAffect ea = efArr[i];
                    int efId = ea.getEffectDefID();

                    if(ef.affectedEffectDefs!=null && ArrayUtils.contains(ef.affectedEffectDefs, efId) && ea.isInCooldown(runningOnEffectOnUnitNotCaster))
                    {
                        hasEffectWithLastTurn = true;
                        break;
                    }
                }
            }
            if(hasEffectWithLastTurn==false)
            {
                return false;
            }
        }


        // For spell wrappers, the spell itself is tested recursively in the final condition.
        if(ef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL){
            relatedDef = Const.effectDefs.get(ef.effectDefIDRelated);// the spell to be cast, it gets checked as well
        }

        // Effects that damage HP fail on units that are inattackable right now.
        if(runningOnEffectOnUnitNotCaster.isInattackable() && runningOnEffectOnUnitNotCaster.isInattackableNow() && ef.isDamagingTargetHp()){
            tcCheckOk = false;
        }
        if(ef.hasPropertyChangerUnitID() && runningOnEffectOnUnitNotCaster.isUnderConstruction){
            Unit unitOfEffectSample = UnitSamples.getSample(ef.propertyChangerUnitID);
            if(unitOfEffectSample!=null && unitOfEffectSample.hasSpecUnitAction(Unit.ESpecUnitAction.IS_EFFECT_NOT_FOR_UNDERCONSTR)){
                return false;
            }
        }

        if(Defines.isL()){ Defines.logv("isEffectOfCasterApplicableOnMe", "friendlinessOk:"+friendlinessOk+" carrierCheckOK:"+carrierCheckOk+" tcCheckOK:"+tcCheckOk);}

        //does it have any effects on the unit - if it finds a match on either the effect is ok
        boolean valid = friendlinessOk
                && carrierCheckOk
                && tcCheckOk
                && (
                (ef.hasPropertyChangerUnitID() && UnitSamples.getSample(ef.propertyChangerUnitID).isValidTarget(runningOnEffectOnUnitNotCaster.type)==true) // has any effect
                        || (ef.systemSpecialEffectID!=0 && ef.hasPropertyChangerUnitID()==false) // only has special
                        ||(ef.hasTargetFilterSet()==false && ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT)
                        || (relatedDef != null && isEffectOfCasterApplicableOnMe(runningOnEffectOnUnitNotCaster, relatedDef,caster,envChecksFreeOrInvalidSlot,borderCheckCantMoveThere)==true) // the spell to be cast is valid
                        || (ef.systemSpecialEffectID!=0 && ef.isSummonOrEnvironmental())
                        || ef.isTransform()
                        || ef.isWeaponEffectPlacer()
        );
        // The effect passes when friendliness, the convert check and the attackability check all
        // hold, and at least one listed reason gives it something to do on this unit, such as a
        // property changer whose sample accepts the unit's type, or a special id without a
        // property changer.
        return valid;
    }

    public static boolean isFriendlinessOk(Unit runningOnEffectOnUnitNotCaster, EffectDef ef, Unit caster)
    {
        // && binds tighter than ||, so this reads as five alternatives: an enemy target with
        // ENEMY; an ally target with FRIENDLY, or with FRIENDLY_BUT_NOT_ME or
        // ENEMY_OR_FRIENDLY_BUT_NOT_ME when it is not the caster; the caster itself with HIMSELF;
        // anyone with ENEMY_OR_FRIENDLY; anyone but the caster with ENEMY_OR_FRIENDLY_BUT_NOT_ME.
        // So FRIENDLY_BUT_NOT_ME cast on an enemy fails.
        return (caster.getPlayer().isAlly(runningOnEffectOnUnitNotCaster.getPlayer())==false && ef.effectTargets==EeffectTargets.ENEMY)
                 || (caster.getPlayer().isAlly(runningOnEffectOnUnitNotCaster.getPlayer())==true ) && (
                        ef.effectTargets==EeffectTargets.FRIENDLY
                        || ((ef.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY_BUT_NOT_ME || ef.effectTargets==EeffectTargets.FRIENDLY_BUT_NOT_ME)  && caster!=runningOnEffectOnUnitNotCaster)
                )
                || (caster==runningOnEffectOnUnitNotCaster && (ef.effectTargets==EeffectTargets.HIMSELF))
                ||  (ef.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY)
                ||  (ef.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY_BUT_NOT_ME && caster!=runningOnEffectOnUnitNotCaster)
                ;
    }

    public static void messageMissingSacrificableCorpse(EffectDef ef, Unit unit)
    {
        // The required count specCostNr is passed as the text argument.
        String msg = Lang.getString(R.string.cast_spell_spec_cost_missing_corpse,ef.specCostNr+"");
        unit.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MSG,msg,unit);
    }
    public static void messageMissingSacrificableUnit(EffectDef ef, Unit unit)
    {
        String msg = Lang.getString(R.string.cast_spell_spec_cost_missing_unit,ef.specCostNr+"");
        // Cost-sum sacrifices use the text about total cost instead of the one about a unit count.
        if(ef.specCost == ECost.SACRIFICE_UNIT_COST_SUM){
            msg = Lang.getString(R.string.cast_spell_spec_cost_missing_unit_cost,ef.specCostNr+"");
        }
        unit.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MSG,msg,unit);
    }
    public static boolean isMissingSacrificableCorpses(Unit unit, EffectDef ef) {
        return ef.specCost==ECost.NEARBY_CORPSE && unit.map.hasValidSacrificableUnitForMe(unit,ef,ENearbyUnitType.CORPSE) == false;
    }
    public static boolean isMissingSacrificableUnits(Unit unit, EffectDef ef) {
        return ef.isSpecCostSacrificeType() && unit.map.hasValidSacrificableUnitForMe(unit,ef,ENearbyUnitType.UNIT) == false;
    }


    public static void addWeaponEffectAffect(Unit unit, EffectAffect effectAffect)
    {
        EffectDef ef = effectAffect.getEffectDef();
        // The affects list must exist; applyEffectAttachAndRun creates it before calling.
        unit.weaponEffectAffects.add(effectAffect);

        if(ef.isWeaponEffectPlacer()==true){ // places its effect into the weapon slot
            if(unit.weaponEffects==null){
                unit.weaponEffects = new SparseIntArrayToGson();
            }
            // The slot is overwritten; removeWeaponEffectAffect later clears it only if it still
            // holds this id.
            unit.weaponEffects.put(ef.placedAsWeaponEffectSlot,ef.placedAsWeaponEffectEffectDefID);
        }
    }

    /**
     * creates or refreshes the effect affect of the effect on the unit
     */
    public static EffectAffect applyEffectGetEffectAffect(Unit runningOnEffectOnUnit, Unit casterUnit, int effectOrigin, EffectDef ef, boolean bornWithEffect, PropChgModifiers effectAlternators)
    {
        EffectAffect alreadyOnUnitEffectAffect = isEffectAlreadyOnUnit(runningOnEffectOnUnit, ef);

        // Passes null as the affect to copy, so either a new affect is built from the definition
        // or the existing one has its turns reset.
        return applyEffectGetEffectAffect(runningOnEffectOnUnit,casterUnit,effectOrigin,ef,bornWithEffect,alreadyOnUnitEffectAffect,null,effectAlternators);
    }

    /**
     * @param alreadyOnUnitEffectAffect the affect already on the unit, refreshed when given
     * @param effectAffectToChange when given its data is cloned into the returned affect
     * @return the new or refreshed effect affect
     */
    public static EffectAffect applyEffectGetEffectAffect(Unit runningOnEffectOnUnit, Unit casterUnit, int effectOrigin, EffectDef ef, boolean bornWithEffect, EffectAffect alreadyOnUnitEffectAffect, EffectAffect effectAffectToChange, PropChgModifiers effectAlternators)
    {
        // Four cases: new from the definition; new as a copy of effectAffectToChange; existing
        // reset to its full duration; or existing overwritten with the data of
        // effectAffectToChange.
        if(alreadyOnUnitEffectAffect==null)
        {
            if(effectAffectToChange==null)
            {
                Integer dataUnitTypeWithSourceCarrier = null;
                // With SET_TARGETED_UNIT_TYPE_ON_EFFECT_AFFECT, the target's current type is
                // stored on the affect as its data unit type.
                if(ef.hasSpec(Const.ESpec.SET_TARGETED_UNIT_TYPE_ON_EFFECT_AFFECT))
                {
                    if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", ef.effectNameString+" Altering transform target type to targeted unit type:"+runningOnEffectOnUnit.type);
                    dataUnitTypeWithSourceCarrier = runningOnEffectOnUnit.type;
                }

                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot", "adding effect affect, casting unit:"+Unit.logMeSafe(casterUnit)+" isBornWith:"+bornWithEffect);
                // A born-with affect gets no caster unit. The modifiers object itself is stored on
                // the affect, so later changes made through the caller's reference show up on the
                // affect.
                alreadyOnUnitEffectAffect = runningOnEffectOnUnit.new EffectAffect(ef.effectDefID,ef.lastsTurnNr,(bornWithEffect==true ? null : casterUnit),effectOrigin,dataUnitTypeWithSourceCarrier);// main effect
                alreadyOnUnitEffectAffect.efAlter = effectAlternators;
            }
            else{ // make a clone of the object, so if it is changed it wont change the original
                alreadyOnUnitEffectAffect = runningOnEffectOnUnit.new EffectAffect(ef.effectDefID,
                        effectAffectToChange.turnsLeft,effectAffectToChange.effectCasterUnit,effectAffectToChange.origin,effectAffectToChange.dataUnitType);
                alreadyOnUnitEffectAffect.effectCasterPlayerGlobalID = effectAffectToChange.effectCasterPlayerGlobalID;
                alreadyOnUnitEffectAffect.effectCasterUnitID = effectAffectToChange.effectCasterUnitID;
                alreadyOnUnitEffectAffect.efAlter = null;
                if(effectAffectToChange.efAlter!=null){
                    alreadyOnUnitEffectAffect.efAlter = effectAffectToChange.efAlter.cloneMe();
                }
                if(Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"Transform case: cloning previous effect affect, datatype:"+alreadyOnUnitEffectAffect.dataUnitType+" turnsleft:"+alreadyOnUnitEffectAffect.turnsLeft);
            }
        }
        else
        { // refreshing existing
            if(effectAffectToChange==null)
            {
                // A refresh resets turnsLeft to the full lastsTurnNr; the caster and modifiers
                // stay as they were.
                alreadyOnUnitEffectAffect.setTurnsLeft(runningOnEffectOnUnit,ef.lastsTurnNr);
            }
            else
            {
                alreadyOnUnitEffectAffect.resetAllData(runningOnEffectOnUnit,effectAffectToChange.getEffectDefID(),effectAffectToChange.turnsLeft,effectAffectToChange.effectCasterUnit,
                        effectAffectToChange.effectCasterPlayerGlobalID,effectAffectToChange.origin,effectAffectToChange.dataUnitType,
                        effectAffectToChange.efAlter==null ? null : effectAffectToChange.efAlter.cloneMe());
            }
        }

        return alreadyOnUnitEffectAffect;
    }

    public static EffectAffect isEffectAlreadyOnUnit(Unit runningOnEffectOnUnit, EffectDef ef)
    {
        EffectAffect alreadyOnUnitEffectAffect = null;
        if(ef.isMultipliableEffect==false && runningOnEffectOnUnit.weaponEffectAffects!=null)// not multipliable effectdefs can not be added over each other
        {
            for (EffectAffect ea : runningOnEffectOnUnit.weaponEffectAffects){
                // There is no break, so if several affects match, the last one is returned.
                if(ea.getEffectDefID()==ef.effectDefID){
                    alreadyOnUnitEffectAffect = ea;
                }
            }
        }
        return alreadyOnUnitEffectAffect;
    }

    public static EffectAffect findEffectAffect(Unit runningOnEffectOnUnit, int efDefId)
    {
        if(runningOnEffectOnUnit.weaponEffectAffects!=null && runningOnEffectOnUnit.weaponEffectAffects.size()>0)
        {
            for(EffectAffect ea : runningOnEffectOnUnit.weaponEffectAffects)
            {
                if(ea.getEffectDefID()==efDefId)
                {
                    return ea;
                }
            }
        }
        return null;
    }

    /**
     * sacrifices the units of the spec cost
     * @return the amount gained from the sacrifices, -1 when nothing could be sacrificed
     */
    public static int runEffectAffectSpecCost(WorldMap map, Unit caster, EffectDef effectDef)
    {
        int amountToAdd = 0;
        ArrayList<Unit> sacrificables = EffectManager.getValidSacrificables(map, caster, effectDef, effectDef.specCostNr);
        boolean canAfford = sacrificables.size()>0;

        // An empty list means the cost cannot be paid, and -1 makes the caller cancel the cast.
        if(canAfford==false){
            return -1; // fail cast if cant be sacrificed
        }
        else{
            for (Unit dude : sacrificables)
            {
                // HP and power sacrifices add each unit's floored value, while the unit-count
                // kinds add nothing; every returned unit is deleted either way. Power 2.9 and 4.0
                // add 2 + 4 = 6.
                switch (effectDef.specCost){
                    case SACRIFICE_UNIT:
                    case SACRIFICE_UNIT_COST_SUM:
                    default:
                        break;
                    case SACRIFICE_HP_AMOUNT:
                        amountToAdd += (int) Math.floor(dude.hp);
                        break;
                    case SACRIFICE_POWER_AMOUNT:
                        amountToAdd += (int) Math.floor(dude.power);
                        break;
                }
                map.deleteUnit(dude,null,false);
            }
        }

        return amountToAdd;
    }

    public static ArrayList<Unit> getValidSacrificables(WorldMap map, Unit caster, EffectDef effectDef, int amountToSacrifice)
    {
        // Cost-sum costs pick adjacent units by their costTurn. All other kinds ask the map, for
        // corpses with NEARBY_CORPSE and for units otherwise.
        if(effectDef.specCost==ECost.SACRIFICE_UNIT_COST_SUM){
            return getValidSacrificableUnitsByCostSum(caster, effectDef.specCostNr, effectDef.specCostTypeList);
        }
        else{
            ENearbyUnitType cost = effectDef.specCost== ECost.NEARBY_CORPSE ? ENearbyUnitType.CORPSE : ENearbyUnitType.UNIT;
            return map.getValidSacrificableUnitsForMe(caster,cost,effectDef.specCostTypeList,amountToSacrifice);
        }
    }

    private static ArrayList<Unit> getValidSacrificableUnitsByCostSum(Unit caster, int specCostNr, final int[] specCostTypesInOrder)
    {
        ArrayList<Unit> sacrifices = new ArrayList<Unit>();
        WorldMap map = caster.map;
        // Picks adjacent units whose costTurn total reaches specCostNr while overshooting as
        // little as possible, in three passes. Example with minimum 10 and costs 8, 5 and 3: the
        // biggest-first pass takes 8, because 5 and 3 do not fit in the remaining 2; the
        // smallest-first pass adds 3 for a total of 11; the single and pair check finds nothing
        // cheaper than 11.
        int sacrificeMin = specCostNr;
        int cost = 0;

        int casterRow = caster.getSafeRow();
        int casterCol = caster.getSafeCol();
        // Only the tiles next to the caster, corners included, are searched, filtered by the
        // allowed types.
        ArrayList<WorldMap.TileLocation> foundSacrs = map.getValidAdjacentTilesAndCorners(casterRow, casterCol,false);
        ArrayList<Unit> options = new ArrayList<Unit>();
        for (WorldMap.TileLocation tr : foundSacrs)
        {
            Unit dude = caster.map.getTileUnits()[tr.row][tr.column];
            if(dude!=null){
                if(WorldMap.isUnitGoodForSacrifice(caster, dude,specCostTypesInOrder)){
                    options.add(dude);
                }
            }
        }

        // sort max, favoring big guys
        Comparator<Unit> uComp = new Comparator<Unit>() {
            @Override
            public int compare(Unit unit1, Unit unit2) {
                return unit2.costTurn - unit1.costTurn;
            }
        };
        Collections.sort(options,uComp);

        // fill in biggest first
        for (Unit dude : options)
        {
            int unitsCost = dude.costTurn;
            // Takes only units that still fit under the minimum, so this pass never overshoots,
            // and an exact hit returns at once.
            if(unitsCost<=sacrificeMin-cost){
                sacrifices.add(dude);
                cost += unitsCost;
            }
        }

        if(cost==sacrificeMin){
            return sacrifices;
        }

        // sort min, and find by combination the closest bigger than min diff
        uComp = new Comparator<Unit>() {
            @Override
            public int compare(Unit unit1, Unit unit2) {
                return unit1.costTurn - unit2.costTurn;
            }
        };
        Collections.sort(options,uComp);

        // fill in smallest first up to being at least min
        for (Unit dude : options)
        {
            int unitsCost = dude.costTurn;
            // Adds each unit not yet chosen that is big enough to reach the minimum on its own,
            // and stops adding once the minimum is reached.
            if(cost<sacrificeMin && unitsCost>=sacrificeMin-cost && sacrifices.contains(dude)==false){
                sacrifices.add(dude);
                cost += unitsCost;
            }
        }

        // if there is any combo that will be active
        int nearestC = 999;
        Unit combo1 = null;
        Unit combo2 = null;
        for (Unit dude : options) {
            for (Unit dude2 : options) {
                if(dude.equals(dude2)==false){
                    if(dude.costTurn+dude2.costTurn<nearestC && dude.costTurn+dude2.costTurn >= sacrificeMin){
                        nearestC = dude.costTurn+dude2.costTurn;
                        combo1 = dude;
                        combo2 = dude2;
                    }
                }
                else{
                    if(dude.costTurn < nearestC && dude.costTurn >= sacrificeMin){ // in case one dude is only needed
                        nearestC = dude.costTurn;
                        combo1 = dude;
                        combo2 = null;
                    }
                }
            }
        }
        // The best pair or single replaces the filled list only when it is strictly cheaper. In
        // the example the fill stops at 8 and 3 (cost 11), and no pair or single is cheaper.
        if(nearestC<cost && combo1!=null) {
            sacrifices.clear();
            sacrifices.add(combo1);
            if(combo2!=null){
                sacrifices.add(combo2);
            }
            cost = nearestC;
        }

        ArrayList<Unit> returnVal = null;
        // If even the best choice falls short, an empty list tells the caller the cost cannot be
        // paid.
        if(cost>=sacrificeMin){
            returnVal = sacrifices;
        }
        else{
            returnVal = new ArrayList<Unit>();// no go anyway
        }
        return returnVal;
    }

    public static boolean runEffectAffectSacCorpse(WorldMap map, Unit caster, EffectDef effectDef)
    {
        boolean result = false;

        if(effectDef.specCost== ECost.NEARBY_CORPSE)
        {
            // All returned corpses are deleted when at least one exists; effects without a corpse
            // cost pass with true.
            ArrayList<Unit> sacrificables = map.getValidSacrificableUnitsForMe(caster,ENearbyUnitType.CORPSE,effectDef.specCostTypeList, effectDef.specCostNr);
            boolean can = sacrificables.size()>0;

            if(can){
                result = true;

                for (Unit dude : sacrificables)
                {
                    map.deleteUnit(dude,null,false);
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * summons the units of the effect, each placed by floating
     * @param amount how many to summon, at least 1
     */
    public static void runEffectAffectSummon(Unit caster, int amount, EffectDef ef)
    {
        if(Defines.isL()) Defines.logv("runEffectAffectSummon","Summon eg. goblins?:" + "   amount:"+amount);

        boolean floatingInit = (ef.isCastedWithFloating()==false);

        // One chance roll covers all the summons of this call.
        boolean isSuccessfulOnChance = caster.isChanceSuccessful(ef.chancePercent);
        if(isSuccessfulOnChance == true)
        {
            // An amount of 0 or less summons one unit.
            int summonThisMany = 1;
            if(amount>0){
                summonThisMany = amount;
            }

            if(Defines.isL()) Defines.loge("applyEffectsByThisSlot","Summon eg. goblins?: "+summonThisMany+ " thisManyTimes:"+amount);

            for(int i = 0; i < summonThisMany; i++)
            {
                final Unit unitToSummon = UnitSamples.getSample(ef.getSummonedUnitType());
                // The summoned type may be replaced by an override type chosen with the caster's
                // next random value; the build callback calls nextRandomGet when the sample has
                // random production.
                final int masterGivenTypeByRandomOrNotRandom = Unit.getProductionOverride(unitToSummon,caster.nextRandomRead(),caster.getPlayer(),UnitRelations.ERndProdScope.SUMMON,Unit.EOvr.RND_PROD,Unit.EOvr.TOP_UPGRADE);

                final EffectDef efSummonCasterEffect = ef;
                final Unit summoner = caster;

                // Each summon starts an interactive placement. The real work happens in onBuild
                // once a tile is chosen, and it runs once for each placed unit.
                summoner.map.mapUiConnector.startFloating(masterGivenTypeByRandomOrNotRandom, null, summoner, null, summoner.getSafeLocation(), summoner.getCastRange(efSummonCasterEffect), new GameForm.OnBuildListener() {
                    @Override
                    public void onBuild(final WorldMap.TileLocation targetTile) {
                        if (efSummonCasterEffect.effectBehaviour != EeffectBehaviours.TRIGGERED_EFFECT) { // triggered effects do not consume
                            summoner.remainingActionConsume(efSummonCasterEffect);
                        }
                        if (unitToSummon.isRndProd()) {
                            summoner.nextRandomGet(); // consume the random value
                        }
                        // The caster cost and cooldown run for each placed unit;
                        // startCooldownIfAny does not restart an existing cooldown, so the
                        // cooldown is set once.
                        EffectManager.runEffectAffectEnvSummonCommon(summoner, efSummonCasterEffect);
                        summoner.map.mapUiConnector.addUnitToGameCall(masterGivenTypeByRandomOrNotRandom, summoner.getPlayer(), null, targetTile);
                        ActionListManager.addActionBuildStructureOrSummon(masterGivenTypeByRandomOrNotRandom, targetTile, summoner, summoner.map.game);
                    }
                },floatingInit);

            }
        }
        else {
            // A failed roll on a non-triggered effect still uses up the action and shows a failure
            // message.
            if(ef.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT){// failed on chance
                caster.remainingActionConsume(ef);
                caster.map.mapUiConnector.showMessage(null, R.string.game_spell_unsuccessful, true);
            }
        }
    }

    public static boolean wearingOffEffects(Unit unit, Const.ESpec spec)
    {
        boolean changed = false;
        if(unit.weaponEffectAffects!=null)
        {
            // Removes every attached affect whose definition has the given spec; it iterates a
            // copy and checks membership again before each removal.
            for (EffectAffect ea : unit.getWeaponEffectsListClone())
            {
                if(ea.getEffectDef().hasSpec(spec) && unit.weaponEffectAffects.contains(ea))
                {
                    removeEffect(unit,ea,false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public static boolean isEffectUnUsableReasonSpecCoster(EEffectUnUsableReason reason)
    {
        return reason == EEffectUnUsableReason.NEED_SPEC_COST_UNIT || reason == EEffectUnUsableReason.NEED_SPEC_COST_CORPSE;
    }

    public static int getFieldAmountModifierByCaster(Unit caster, EffectDef ef, int amount)
    {
        // Adds the caster's floored power and floored HP when the matching specs are set: power
        // 3.7 and HP 10.2 with both specs add 3 + 10 = 13.
        if(ef.hasSpec(Const.ESpec.AMOUNT_BY_STRENGTH)){
            amount += (int) Math.floor(caster.power);
        }
        if(ef.hasSpec(Const.ESpec.AMOUNT_BY_HP)){
            amount += (int) Math.floor(caster.hp);
        }
        return amount;
    }

    public static int getFieldAmountModifiers(Unit caster, EffectDef ef, int amount)
    {
        if(ef.hasSpec(Const.ESpec.AMOUNT_BY_STRENGTH)){
            amount += (int) Math.floor(caster.power);
        }
        if(ef.hasSpec(Const.ESpec.AMOUNT_BY_HP)){
            amount += (int) Math.floor(caster.hp);
        }
        // Same as getFieldAmountModifierByCaster, plus the floored ability power when
        // AMOUNT_BY_ABILITY is set.
        if(ef.hasSpec(Const.ESpec.AMOUNT_BY_ABILITY)){
            amount += (int) Math.floor(caster.abilityPower);
        }
        return amount;
    }

    public static int getFieldAmountModifier(Unit caster, int amount, EffectDef ef)
    {
        if(ef.hasSpec(Const.ESpec.AMOUNT_BY_ABILITY) && caster.hasAbilityPower()){
            // Multiplies instead of adding: amount 3 with ability power 1.5 gives floor(4.5) = 4.
            // The absolute value keeps the result non-negative, so -3 also gives 4.
            return (int) Math.floor(Math.abs((float) amount * caster.abilityPower)); // multiplied by the ability power
        }
        return amount;
    }

    public static void getFieldModifiers(Modifiers modifiers, Unit caster, EffectDef ef)
    {
        // Ability power either multiplies m or replaces addendum with its floor, depending on the
        // specs. Attack power multiplies m whether or not there is ability power. Example: m 1 and
        // ability power 2.5 with both ability specs give m 2.5 and addendum 2.
        if(caster.hasAbilityPower()){
            float abilityPower = caster.abilityPower;
            if(ef.hasSpec(Const.ESpec.CHG_POWER_BY_ABILITY_MULTIPLY)){
                modifiers.m *= abilityPower;
            }
            if(ef.hasSpec(Const.ESpec.CHG_POWER_BY_ABILITY_ADD)){
                modifiers.addendum = (int) Math.floor(abilityPower);
            }
        }
        if(ef.hasSpec(Const.ESpec.CHG_POWER_BY_ATTACK_MULTIPLY)){
            modifiers.m *= caster.power;
        }
    }

    /**
     * A pair of additive and multiplicative adjustments, filled in by getFieldModifiers.
     */
    public static class Modifiers
    {
        public float addendum;
        public float m; // multiplier

        public Modifiers(float addendum, float m) {
            this.addendum = addendum;
            this.m = m;
        }

        public boolean hasChange() {
            // Counts as a change for a positive addendum or any multiplier other than 1; a
            // negative addendum alone is not a change.
            return addendum > 0 || m != 1;
        }
    }

    /**
     * Reasons returned by getEffectUnUsableReason, listed in the order that method checks them,
     * with USABLE last.
     */
    public static enum EEffectUnUsableReason {
        COOLDOWN, REQUIREMENT, SHOPITEM, POPLIMIT, NEED_UN_GARRISON, NO_ACTION_REMAINED, NEED_SPEC_COST_UNIT, NEED_SPEC_COST_CORPSE, CAN_NOT_TRANSFORM_THERE,
        USABLE
    }
}
