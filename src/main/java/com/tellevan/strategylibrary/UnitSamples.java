/*
 * Keeps one sample Unit per unit type id and builds it on first request. getSample takes a
 * class-wide lock, then getSampleOnDemandLoad reads the unit's file, or a draft's stored
 * definition, and stores a new Unit in samples. It then translates its JSON names, links its
 * references, shop items and buildables, and fills its upgrade-ancestor relation.
 * samplesBeingProcessed marks types whose load is under way, so a nested request for the same type
 * returns instead of loading again. fillUnitUpgradeCache later reads every sample to fill
 * UnitRelations.upgradeDefs.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;

import org.andengine.util.adt.array.ArrayUtils;

public class UnitSamples {
	/**
	 * Maps unit type id to its sample; filled by fillUnitObject, emptied by clearMemory and
	 * clearSample.
	 */
	public static transient SparseArrayToGson<Unit> samples = new SparseArrayToGson<Unit>();
	/**
	 * Type ids are stored as strings so that remove(Object) removes by value; an Integer argument
	 * would pick remove(int) and remove by index instead.
	 */
	public static transient ArrayList<String> samplesBeingProcessed = new ArrayList<>();

    /**
     * Only the samples are dropped; any loading marks stay in samplesBeingProcessed.
     */
    public static void clearMemory() {
        samples = new SparseArrayToGson<>();
    }


    /**
     * Rebuilds each sample's buildable list by inverting the builder lists. If type 7 lists
     * builders {3}, type 3's list gets 7. A type is skipped for itself, if already listed, or if
     * it is non-buildable, which is logged.
     */
    public static void setFactoryBuildablesNOT_USED() {
        SparseArrayToGson<Unit> sample = UnitSamples.samples;
        int[] nonBuildables = Game.getNonBuildableUnits();
        for (int index_out=0;index_out<sample.size();index_out++)
        {
            int type_out = sample.keyAt(index_out);
            Unit factorySample = sample.get(type_out);
            factorySample.unitCanBuildTheseTypes = new ArrayList<>();
            for (int index_in=0;index_in<sample.size();index_in++) {
                int type_in = sample.keyAt(index_in);
                Unit buildableSample = sample.get(type_in);
                if (type_in==type_out) continue;
                if (buildableSample.builders ==null) continue;
                if (ArrayUtils.contains(buildableSample.builders, type_out) && !factorySample.unitCanBuildTheseTypes.contains(type_in)) {
                    //the buildable lists this factory among its builders.
                    if (!ArrayUtils.contains(nonBuildables,type_in)) {
                        factorySample.unitCanBuildTheseTypes.add(type_in);
                        //added to the factory buildable list.
                    }else
                    {
                        Log.e("Wrong json config","ot buildable but factory is assigned:"+buildableSample.unitTypeName);
                    }
                }
            }
        }
    }

    public static Unit getSample(int unittype)
	{
        /**
         * Loads the sample on demand; returns null for type -1 or 0,
         * or while the unit type is still being loaded.*/
		if (unittype==-1||unittype==0) return null;
		// Loading happens under the class lock, so only one thread loads at a time; the read below
		// is not locked.
		getSampleOnDemandSyncronized(unittype);
		Unit res = samples.get(unittype);
        return res;
	}

    public synchronized static void getSampleOnDemandSyncronized(int unittype)
    {
        Unit res = samples.get(unittype);
        if (res==null) {
            getSampleOnDemandLoad(unittype);
        }
    }
	public static void getSampleOnDemandLoad(int unittype)
	{
        // A nested request for a type being loaded returns here: getSample then sees null before
        // fillUnitObject has run, and the partly built sample after.
        if (samplesBeingProcessed.contains(""+unittype)) {
            return;
        }else{
            samplesBeingProcessed.add(""+unittype);
        }
		try {
            String fname = FileHandling.getFileNameOfUnitTypeID(unittype);
            // A type without a file name is valid only as a draft.
            if (fname==null && !Unit.isUnitDraft(unittype)) throw new RuntimeException("Unit type not loaded from unit types file:"+unittype);
            // A draft has no file: its stored definition is loaded instead.
            if (fname==null) LoadUnitDefinitions.loadUnitDefinition(ZTSApplication.getContext().getAssets(), LocalUnitDrafts.getUdCloneOfType(unittype));
			else LoadUnitDefinitions.loadUnitDefinition(ZTSApplication.getContext().getAssets(), fname,
                    null
                    ,false);
			Unit u = fillUnitObject(null, unittype);
			LoadUnitDefinitions.translateAllJsonNamings(u, false);
            clearTrnArraysAfterTranslate(u);
            setModifierRelationByValidTargets(u);
			// This throw is caught by the catch below, so a flagged definition error also clears
			// the sample and its mark.
			if (LoadUnitDefinitions.throwLoadUnitDefinitionException.isSet())
				throw new RuntimeException("throwLoadUnitDefinitionException:"+LoadUnitDefinitions.throwLoadUnitDefinitionException.get());
			LoadUnitDefinitions.loadUnitDefinitionFillReferencesItem(unittype);
            LoadShopItems.loadShopConfigJoinToUnitType(u);
			// Only factories and units that can build get a buildable list.
			if (u.isFactory() || u.canBuild())
			{
				u.unitCanBuildTheseTypes = LoadBuilders.getBuildablesThisUnitTypeCanBuild(u.type);
			}
            UnitRelations.fillRequiresRevokerAncestorForUnit(u);

			Log.e("UNIT_RUNTIME_LOAD","Runtime loaded Ready1:"+u.unitTypeName);
		}catch (Exception ex)
		{
			// The cause is not chained; its stack trace is kept only as text in the message.
			// The partly built sample and the loading mark are dropped, so a later request loads again.
			clearSample(unittype);
			throw new RuntimeException("Unit "+unittype+" ondemand load:"+ Log.getStackTraceString(ex));
		}
        // Reached only on success; the filled sample stays in samples.
        samplesBeingProcessed.remove(""+unittype);
	}

	/** Drops the sample of this type, so the next getSample loads it again. */
	public static void clearSample(int unittype) {
		samples.remove(unittype);
		samplesBeingProcessed.remove("" + unittype);
	}

	/**
	 * A fresh definition of this type read from its unit file (of a draft: a copy of its stored
	 * definition), untouched by loading; null when the type has neither.
	 */
	public static Ui.UiUnit.UnitDefinition getSampleOnDemandLoadForUnitEdit(int unittype) {
		// A unit file takes precedence over a draft with the same id. The draft is copied by a
		// JSON round trip, giving a separate object to edit.
		String fname = FileHandling.getFileNameOfUnitTypeID(unittype);
		Gson gson = new Gson();
		if (fname != null) return gson.fromJson(LoadUnitDefinitions.getUnitDefinitionJson(ZTSApplication.getContext().getAssets(), fname), Ui.UiUnit.UnitDefinition.class);
		for (LocalUnitDrafts.UnitDraft d : LocalUnitDrafts.getListDrafts())
			if (d.localUnitTypeID == unittype) return gson.fromJson(gson.toJson(d.ud), Ui.UiUnit.UnitDefinition.class);
		return null;
	}

	/**
	 * Returns true or throws; it never returns false.
	 */
	public static boolean unitVersionCheck(int unitType,String callerContextLocation)
	{
		boolean isKnownUnitType = FileHandling.isUnitExistsInGame(unitType);
		if (!isKnownUnitType) throw new RuntimeException("No latest version found (v2) at "+callerContextLocation+" : Not known unit type:"+unitType);
		return isKnownUnitType;
	}

	public static boolean hasSamples() {
		return samples!=null;
	}

	public static void initSamplesNOT_USED(WorldMap wm,boolean force)
	{
		initSamplesNOT_USED(wm,force,true,null);
	}
	/**
	 * Runs the whole load in order, reporting 10% to 80% through the optional listener. Both
	 * translation phases run over all samples before the arrays are finalized and the upgrade
	 * cache is built.
	 */
	public static void initSamplesNOT_USED(WorldMap wm, boolean force, boolean fillCache, GameForm.OnLoadProgressListener loadProgressListener)
	{
        if (Defines.isL()) Defines.logv("translateAllJsonNamingsInAnUnitlist","initsampleallunits start");
		if (force || isSamplesUnInitialized()) {
			String gameLoadingMessage = Lang.getString(R.string.splash_game_loading_units);

            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 10%");
            Unit.translateAllJsonNamingsErrors.clear();
            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 20%");
			fillUnitObjects(wm);
            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 30%");
            translateJsonNamingsNOT_USED(true);

            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 40%");

            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 50%");
			translateJsonNamingsNOT_USED(false);

            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 60%");
			Game.units.finalizeArrays();  //to make quick access as list instead of iterator.
            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 70%");
			setModifierRelationsByValidTargetsNOT_USED();

            if (loadProgressListener!=null) loadProgressListener.onLoadProgress(gameLoadingMessage+" 80%");
            if (fillCache) {
                fillUnitUpgradeCache();
            }
		}

	}
	/**
	 * If getAllUnitTypes returns null, samples is left unchanged.
	 */
	static void fillUnitObjects(WorldMap wm)
	{
		if (Unit.getAllUnitTypes()!=null)
			for (int type:Unit.getAllUnitTypes())
				fillUnitObject(wm, type);
	}
	/**
	 * Replaces any sample already stored for this type.
	 */
	private static Unit fillUnitObject(WorldMap wm, int type) {
		Unit u = new Unit(wm, type,true);
		samples.put(type, u);
		return u;
	}

	static void setModifierRelationsByValidTargetsNOT_USED()
	{
		for (int index=0;index<samples.size();index++)
		{
			int unittypekey = samples.keyAt(index);
            Unit u = getSample(unittypekey);
			setModifierRelationByValidTargets(u);
		}
	}

	private static void setModifierRelationByValidTargets(Unit u) {
	}

	/**
	 * The first phase runs over all samples before the second. The trn arrays are cleared only
	 * after the second phase.
	 */
	static void translateJsonNamingsNOT_USED(boolean firstphase)
	{

		for (int index=0;index<samples.size();index++)
		{
            int unittypekey = samples.keyAt(index);
            Unit u = getSample(unittypekey);
            LoadUnitDefinitions.translateAllJsonNamings(u, firstphase);
		}
		if (!firstphase)
		{
            for (int index = 0; index < samples.size(); index++) {
                int unittypekey = samples.keyAt(index);
                Unit u = getSample(unittypekey);
                clearTrnArraysAfterTranslate(u);
            }
		}
	}

	private static void clearTrnArraysAfterTranslate(Unit u) {
		u.trnRevokerTechs =null;
		u.trnRequires =null;
		u.trnBuilders =null;
		u.trnModifiers =null;
	}

	/** Builds the upgrade definitions: a unit whose requirement is a revoker tech of
	 * another (or its ancestor) unit is registered as that unit's upgrade. */
	public static void fillUnitUpgradeCache()
    {
        // getSample may load types on demand while the cache is built.
        int[] unities = Unit.getAllUnitTypes();
        for (int unittypeKey:unities) {
            Unit u = getSample(unittypeKey);
			// Earlier definitions of each type are removed, so the cache is rebuilt from the
			// current samples.
			if (u!=null) UnitRelations.upgradeDefs.remove(u.type);
		}
        for (int unittypeKey:unities) {
			Unit u = getSample(unittypeKey);
			// A type whose sample is null stops the whole build, for example one still being
			// loaded.
			if (u==null) throw new RuntimeException("This tech/unit is not in sampleallunits:"+unittypeKey);
			if (u.isTechnology) continue; //we handle units only
            if (!u.hasRequires()) continue;
            ArrayList<Integer> reqs = u.requires;
            for (int rq_int : reqs) {
                int rq = rq_int;
                Unit requirer = getSample(rq);
                boolean foundMatch=false;
                int[] findingrange;
                // A unit with an upgrade ancestor is matched only against that ancestor; otherwise
                // every unit type is searched.
                if (u.upgradeAncestor>0) {
                    int[] ancestrals = {u.upgradeAncestor};
                    findingrange = ancestrals.clone();
                }else findingrange = unities.clone(); //from all unit range.
                for (int fr:findingrange) {
                    Unit reqt = getSample(fr);
                    if (reqt==null) throw new RuntimeException("This tech/unit is not in sampleallunits(2):"+fr);
                    if (reqt.isTechnology) continue;
                    if (!reqt.hasRevokerTechs()) continue;
                    int[] revokerTechs = reqt.revokerTechs;
                    for (int revokerTech:revokerTechs) {
                        // Example: unit U requires tech T and unit R lists T among its revoker
                        // techs. The definition (R, U, U's requirements) is then stored under U, T
                        // and R, and the search for this requirement stops at the first match.
                        if (revokerTech == rq) {
                            Unit.UnitUpgradeDef def = new Unit.UnitUpgradeDef(fr, unittypeKey, reqs);
                            //reqt, requirer, u.
                            cacheUnitUpgradeDefAdd(u.type, def);
                            cacheUnitUpgradeDefAdd(requirer.type, def);
                            cacheUnitUpgradeDefAdd(reqt.type, def);
                            foundMatch = true;
                            break;
                        }
                    }
                    if (foundMatch) break;
                }
            }
        }
    }

	/**
	 * Creates the list on first use and skips a definition equal to one already stored, so adding
	 * the same def twice keeps one entry.
	 */
	public static void cacheUnitUpgradeDefAdd(int unit, Unit.UnitUpgradeDef def) {
		if (UnitRelations.upgradeDefs.get(unit)== null)
			UnitRelations.upgradeDefs.put(unit,new ArrayList<Unit.UnitUpgradeDef>());
		boolean itemNotExists=true;
		for (Unit.UnitUpgradeDef u:UnitRelations.upgradeDefs.get(unit))
			if (u.equals(def)){
				itemNotExists = false;
			}
		if (itemNotExists) UnitRelations.upgradeDefs.get(unit).add(def);
	}

	public static boolean isSamplesUnInitialized() {
		return false;
	}
}
