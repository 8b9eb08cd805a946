/*
 * Chooses a unit type for the AI to produce or build, from a race, a production role string, water
 * or land, an optional target tile and an optional producing unit. The public helpers turn each
 * need into a role string and hand it to the private getProducableUnitType. That method walks
 * Unit.buildTargets and keeps the entries that fit race, role and terrain. It narrows each
 * weighted priority group to the types the producer may make, picks a group by weight and a random
 * type inside it, and maps that type to the player's top owned upgrade. It returns -1 when
 * buildTargets is null or no group is picked, and the filter helpers change the list they are
 * given in place.
 */
package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.map.MapIdent;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////////////////////////////
public class AiProduction {
//////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static int getFastestUnitRangeThatCanOccupy(Unit factoryToUse, Unit targetBuilding){
        // A null producer means no factory restriction list is built and the pick is not mapped to
        // an owned upgrade.
        int unitWithTheseSettings =getProducableUnitType(factoryToUse.getRace(),false , "FASTEST_UNIT_THAT_CAN_OCCUPY", null);
        Log.e("PRODUNITS", "getFastestUnitRangeThatCanOccupy: "+unitWithTheseSettings);
        if (unitWithTheseSettings != -1) {
            UnitSamples.getSample(unitWithTheseSettings).getMovementRange();
        }
        // The value returned is the chosen unit type id itself, or -1.
        return unitWithTheseSettings;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static int getWaterCarrier(Unit factoryToUse){
        // Passing the factory as producer limits the pick to types it can make now and maps the
        // result to the player's top owned upgrade.
        int unitWithTheseSettings =getProducableUnitType(factoryToUse.getRace(),false , "TASK_DO_WATER_CARRY", factoryToUse);
        return unitWithTheseSettings;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static int getExplorer(Unit factoryToUse){
        int unitWithTheseSettings =getProducableUnitType(factoryToUse.getRace(),false , "TASK_EXPLORING", factoryToUse);
        return unitWithTheseSettings;
    }

    public static int getDefaultProduction(Unit factoryToUse){
        int unitWithTheseSettings =getProducableUnitType(factoryToUse.getRace(),false , "DEFAULT_PRODUCTION", factoryToUse);
        return unitWithTheseSettings;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static int getSiegeRangeAttacker(Unit factoryToUse, boolean onWater){
        // The onWater flag decides whether build targets tied to water or to land terrain are
        // considered; targets without a terrain fit either.
        int unitWithTheseSettings = getProducableUnitType(factoryToUse.getRace(), onWater, "FIELD_ATTACKER_CHEAP", factoryToUse);
        return unitWithTheseSettings;
    }

    public static int getFieldAttackerCheap(Unit factoryToUse){
        int unitWithTheseSettings = getProducableUnitType(factoryToUse.getRace(), false, "FIELD_ATTACKER_CHEAP", factoryToUse);
        return unitWithTheseSettings;
    }

    public static int getHealer(Unit factoryToUse){
        int unitWithTheseSettings = getProducableUnitType(factoryToUse.getRace(), false, "TASK_HEAL_UNIT", factoryToUse);
        return unitWithTheseSettings;
    }

    public static int getConverter(Unit factoryToUse){
        int unitWithTheseSettings = getProducableUnitType(factoryToUse.getRace(), false, "TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT", factoryToUse);
        return unitWithTheseSettings;
    }

    public static int getFastTCOccupier(Unit factoryToUse){
        int unitWithTheseSettings = getProducableUnitType(factoryToUse.getRace(), false, "TASK_TC_OCCUPY_ENEMY", factoryToUse);
        return unitWithTheseSettings;
    }

    public static int getMender(Unit factoryToUse){
        int unitWithTheseSettings = getProducableUnitType(factoryToUse.getRace(), false, "TASK_MEND_UNIT", factoryToUse);
        return unitWithTheseSettings;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static int getBuilder(Unit factoryToUse){
        int unitWithTheseSettings =getProducableUnitType(factoryToUse.getRace(),false , "GET_BUILDER", factoryToUse);
        return unitWithTheseSettings;
    }
    public static int getBridge(Unit factoryToUse){
        return getProducableUnitType(factoryToUse.getRace(),false, "BASIC_TASK_BUILD_BRIDGE", factoryToUse);
    }
    public static int getBuilder(Player player) {
        // With no producer the candidates are unrestricted, so the upgrade mapping is done here
        // instead.
        int builderType = getProducableUnitType(player.raceOfPlayer,false,  "GET_BUILDER", null);

        // -1 is not a unit type, so it is returned before the upgrade lookup.
        if (builderType == -1) return builderType;
        builderType = player.getTopLevelOwnedUpgradeOfUnit(builderType);

        return builderType;
    }

    public static int getTCType(Player player, WorldMap.Tile tile) {
        // The tile narrows each group to types whose sample can step on it safely, while the null
        // producer leaves the factory restrictions off.
        int tcType = getProducableUnitType(player.raceOfPlayer, false, tile, "GET_TC", null);

        return tcType;
    }

    public static int getTowerType(Player player, WorldMap.Tile tile, Unit aiMaster) {
        // No tile is passed, so step safety is not checked, and aiMaster supplies the producer
        // restrictions.
        int towerType = getProducableUnitType(player.raceOfPlayer, false, "TASK_TC_BUILD_DEFENSE", aiMaster);

        if (towerType == -1) return towerType;
        towerType = player.getTopLevelOwnedUpgradeOfUnit(towerType);

        return towerType;
    }

    public static int getUnitTypeForBasicTask(Unit butcherWorker, int basicValueThis, WorldMap.Tile targetTile) {
        if (Unit.buildTargets == null) return -1;

        int raceId = butcherWorker.getRace();
        // Only decides which terrain-bound targets fit; the tile itself is not passed on, so no
        // step-safety filter runs.
        boolean onWater = !targetTile.isLand();

        String productionRole="";
        // Task 9 maps to the bridge role and tasks 7, 8, 10 and 11 map to the factory role; any
        // other value passes the empty role on unchanged.
        switch (basicValueThis) {
            case 9: productionRole="BASIC_TASK_BUILD_BRIDGE"; break;
            case 10:
            case 11:
            case 7:
            case 8:productionRole="BASIC_TASK_BUILD_FACTORY";break;

        }
        int producableUnitType = getProducableUnitType(raceId, onWater, productionRole, butcherWorker);
        return producableUnitType;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static int getProducableUnitType(int raceId, boolean onWater, String productionRole, Unit unitToConsider) {
        // Delegates with a null tile, which skips the step-safety filtering.
        return getProducableUnitType(raceId, onWater, null, productionRole, unitToConsider);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<Integer> getProducableUnitTypesUnfiltered(int forRace, String productionRole) {
        ArrayList<Integer> resultList=new ArrayList<>();
        for (LoadBuildables.BuildTarget buildTarget : Unit.buildTargets) {
            if (!buildTarget.isRaceFit(forRace))continue;
            if (!buildTarget.isProductionRole(productionRole))continue;

            for (LoadBuildables.BuildPrior buildPrior : buildTarget.getBuildPriors()) {
                resultList.addAll(Tools.arrayToArrayList(buildPrior.getUnits()));
            }
        }
        return resultList;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static int getProducableUnitType(int raceId, boolean onWater, WorldMap.Tile targetTile, String productionRole, Unit unitToConsider) {
        if (Unit.buildTargets == null) return -1;

        // Check unit restriction
        ArrayList<Integer> forceProducableUnits = null;
        // Only factories and builders get a restriction list; for any other unit, or none, the
        // list stays null and every group counts as buildable.
        if(unitToConsider!=null && (unitToConsider.isFactory || unitToConsider.canBuild())) {
            forceProducableUnits = unitToConsider.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
            // May return a new list, leaving the one from the tech filter untouched.
            forceProducableUnits = getProducableUnitTypesFilteredBySingleFactoryRestriction(unitToConsider, forceProducableUnits);
        }
        boolean filterForRichAis = false;
        // For AI players the list is also cut to the map's granted types. Players without the
        // USE_UPGRADE_UNITS ability also lose types that need a shop item.
        if(unitToConsider!=null && unitToConsider.getPlayer().isAiControlled()){
            removeMapRestrictedUnits(forceProducableUnits, unitToConsider);
            filterForRichAis = !AiDifficultyManager.hasAbility(unitToConsider.getPlayer().controller, AiDifficulty.EAblility.USE_UPGRADE_UNITS);
        }
        // IS_TOJAS types are always removed from the restriction list; the call does nothing when
        // there is no list.
        removeTojasAndUpgradeUnits(forceProducableUnits, filterForRichAis);



        ArrayList<LoadBuildables.BuildPrior> allowedProductionsForRolesTerraingGroups=new ArrayList<>();
        // Sums only the weights of groups kept below, so the weighted draw covers just those
        // groups.
        float allSumWeight=0;
        for (LoadBuildables.BuildTarget buildTarget : Unit.buildTargets) {
            if(!buildTarget.isRaceFit(raceId))continue;
            if(!buildTarget.isProductionRole(productionRole))continue;
            // Targets without a terrain match both land and water.
            if (buildTarget.getTerrain()!=null && Const.terrainTypes.get(buildTarget.getTerrain()).isWater != onWater) continue;


            for (LoadBuildables.BuildPrior buildPrior : buildTarget.getBuildPriors()) {
                if(buildPrior.getUnits()==null) {
                    // Every priority group in the build list must name its units, so a missing
                    // list is treated as a configuration error.
                    throw new RuntimeException("BuildPrior setting missing from buildlist.json: raceID:"+raceId+" isWater:"+onWater+" target: "+productionRole);
                }

                boolean atLeastOneCanBuild=false;
                ArrayList<Integer> allowedForPriorityGroup = new ArrayList<>();
                // A non-null restriction list implies unitToConsider is non-null, which the
                // upgrade lookup below relies on.
                if(forceProducableUnits!=null) {
                    for (int i = 0; i < buildPrior.getUnits().length; i++) {
                        int unitTypeInGroup = buildPrior.getUnits()[i];
                        // Keeps the group's types the producer can make, e.g. group [5,6,7] with
                        // producible [6,9] keeps [6].
                        if (forceProducableUnits.contains(unitTypeInGroup)) {
                            allowedForPriorityGroup.add(unitTypeInGroup);
                            atLeastOneCanBuild = true;
                        }
                    }
                    // none of the group is buildable directly: try the owned upgrades of the group's units
                    if (!atLeastOneCanBuild) {
                        for (int i = 0; i < buildPrior.getUnits().length; i++) {
                            int unitTypeInGroup = buildPrior.getUnits()[i];
                            int upgradeToUnitType = unitToConsider.getPlayer().getTopLevelOwnedUpgradeOfUnit(unitTypeInGroup);
                            // An upgrade only counts if it differs from the base type and the
                            // producer can make it.
                            if (unitTypeInGroup != upgradeToUnitType && forceProducableUnits.contains(upgradeToUnitType)) {
                                allowedForPriorityGroup.add(upgradeToUnitType);
                                atLeastOneCanBuild = true;
                            }
                        }

                    }
                }else atLeastOneCanBuild=true;

                //keep only unit types that can safely step on the target tile
                if (atLeastOneCanBuild && targetTile!=null) {
                    // An empty list here means no restriction applied, so the full group is tested
                    // for step safety.
                    if (allowedForPriorityGroup.size() == 0) {
                        for (int unitInPriorityGroup : buildPrior.getUnits()) {
                            allowedForPriorityGroup.add(unitInPriorityGroup);
                        }
                    }
                    ArrayList<Integer> removedListForGrounded = new ArrayList<>();
                    for (Integer unitProtoType : allowedForPriorityGroup) {
                        Unit sample = UnitSamples.getSample(unitProtoType);
                        if (sample.canStepTileSafe(targetTile)) {
                            removedListForGrounded.add(unitProtoType);
                        }
                    }
                    // The group is dropped when none of its types can step on the tile safely.
                    if (removedListForGrounded.size() > 0) {
                        allowedForPriorityGroup=removedListForGrounded;
                        atLeastOneCanBuild = true;
                    }else {
                        atLeastOneCanBuild=false;
                    }
                }

                if (atLeastOneCanBuild) {
                    allSumWeight += buildPrior.getWeight();
                    // An empty list only remains when there was neither a restriction nor a tile,
                    // so the original group is kept as is; otherwise a copy with the same weight
                    // and the narrowed units is used.
                    if (allowedForPriorityGroup.size() > 0) {
                        LoadBuildables.BuildPrior modifiedBuildPrior = new LoadBuildables.BuildPrior();
                        modifiedBuildPrior.setWeight(buildPrior.getWeight());
                        modifiedBuildPrior.setUnits(allowedForPriorityGroup);
                        allowedProductionsForRolesTerraingGroups.add(modifiedBuildPrior);
                    } else {
                        allowedProductionsForRolesTerraingGroups.add(buildPrior);
                    }
                }
            }
        }

        // Yields -1 when no group survived the filters.
        int activeGroup = getWightedRandomGroupIndex(allowedProductionsForRolesTerraingGroups, allSumWeight);
        // Picks within the chosen group, and maps the pick to an owned upgrade when a producer is
        // given.
        int producableUnitType = getRandomFromGroupList(unitToConsider, allowedProductionsForRolesTerraingGroups, activeGroup);
        return producableUnitType;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static void removeTojasAndUpgradeUnits(ArrayList<Integer> forceProducableUnits, boolean forRichAiOnly) {
        // A null list means no restriction, so there is nothing to filter.
        if (forceProducableUnits==null) return;

        // Removals are collected first, because removing from the list while iterating it would
        // throw ConcurrentModificationException.
        ArrayList<Integer> removeFrom = new ArrayList<>();
        for (int unitType : forceProducableUnits) {
            if(UnitSamples.getSample(unitType).hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS)) removeFrom.add(unitType);
            else if (forRichAiOnly && Unit.needShopItemToBuild(unitType)) {
                removeFrom.add(unitType);
            }
        }
        for (int unitType : removeFrom) {
            // The cast makes remove work by value; a plain int would be taken as an index.
            forceProducableUnits.remove((Integer) unitType);
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////////////////////////////////////////
    static public void removeMapRestrictedUnits(ArrayList<Integer> forceProducableUnits, Unit aiFactory) {
        MapIdent mapIdent = aiFactory.map.game.getMapIdent();
        // Without a map identity no grants apply and the list stays unchanged.
        if(mapIdent==null) return;
        if(forceProducableUnits==null)return;

        ArrayList<Integer> toRemove = new ArrayList<>();

        for (Integer unitType : forceProducableUnits) {
            if (!mapIdent.hasGrantToBuildable(unitType)) toRemove.add(unitType);
        }
        for (Integer unitType : toRemove) {
            // Removing an Integer object deletes by value, not by index.
            forceProducableUnits.remove(unitType);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static ArrayList<Integer> getProducableUnitTypesFilteredBySingleFactoryRestriction(Unit unitToConsider, ArrayList<Integer> unitTypesToFilter) {
        // The copy is made lazily on the first AI_FACTORY_SINGLE type, so the caller's list is
        // never changed and is returned as is when no such type occurs.
        ArrayList<Integer> resultList=null;
        for (Integer unitAICanBuild : unitTypesToFilter) {
            Unit buildableSample = UnitSamples.getSample(unitAICanBuild);
            if(buildableSample.hasSpecUnitAction(Unit.ESpecUnitAction.AI_FACTORY_SINGLE)){
                if(resultList==null){
                    resultList = new ArrayList<>(unitTypesToFilter);
                }

                // such a unit type may exist only once per player
                boolean forbidSingleFactory=false;
                // The player already owning a unit of this type rules it out.
                for (Unit playerUnit : unitToConsider.map.getAllPlayerUnits(unitToConsider.getPlayer(), 3)) {
                    if (playerUnit.type == unitAICanBuild) {
                        forbidSingleFactory = true;
                        break; //not continue
                    }
                }

                if(forbidSingleFactory){
                    int indexOf = resultList.indexOf(unitAICanBuild);
                    // The copy started equal to the input, so a missing entry would break the
                    // list's expected content.
                    if(indexOf<0) throw new RuntimeException("Wrong removing from array, notforund 2");
                    resultList.remove(indexOf);
                }
            }

        }
        // Returns the filtered copy if one was made, otherwise the input list itself.
        return resultList!=null ? resultList : unitTypesToFilter;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static int getRandomFromGroupList(Unit unitToConsider, ArrayList<LoadBuildables.BuildPrior> buildPriors, int activeGroup) {

        int producableUnitType=-1;
        if(activeGroup>-1){
            producableUnitType=Unit.getRandomFromList(buildPriors.get(activeGroup).getUnits());
        }

        // Upgrade mapping needs a player, so it only runs when a producer was given and a real
        // type was picked.
        if (unitToConsider != null && producableUnitType > 0) {
            producableUnitType = unitToConsider.getPlayer().getTopLevelOwnedUpgradeOfUnit(producableUnitType);
        }

        return (producableUnitType);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private static int getWightedRandomGroupIndex(ArrayList<LoadBuildables.BuildPrior> buildPriors, float sumOfWeight) {
        // Draws a value in [0, sum) and subtracts group weights until it reaches zero. For
        // example, with weights 1 and 3 (sum 4) and a draw of 2.5, it goes to 1.5 and then to
        // -1.5, which selects index 1.
        double randomValue = Math.random() * sumOfWeight;
        int activePriorityGroup=-1;
        // An empty list leaves the index at -1; if all weights are zero the draw is 0 and group 0
        // is chosen.
        for (int priorityGroup = 0; priorityGroup < buildPriors.size(); priorityGroup++) {
            randomValue -= buildPriors.get(priorityGroup).getWeight();
            if(randomValue <= 0.0f){
                activePriorityGroup = priorityGroup;
                break;
            }
        }
        return activePriorityGroup;
    }

}
