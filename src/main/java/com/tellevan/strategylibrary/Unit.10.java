package com.tellevan.strategylibrary;
import android.util.Log;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {
	
    public static enum EUnitStance { NORMAL, AI_CONTROL, WAYPOINT_GO, WAYPOINT_ATTACK, STAND_GROUND, STAND_GROUND_TILL_HEALED, STAND_GROUND_NO_ATTACK };

    /**
     * Non-static inner class: each instance keeps a reference to the Unit that created it.
     */
    public class CallCarrier {
    	public static final int CALL_WATER_CARRIER = 1;
    	public static final int CALL_LAND_CARRIER = 2;


        Unit assignedCarrier;
    	int callType;
    	WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed; //the final location the unit was headed to before calling the carrier

        /**
         * The location where the carried unit and the carrier meet for loading
         */
        private WorldMap.TileLocation tileRendezvous;


        public Unit getAssignedCarrier() {
            return assignedCarrier;
        }

        public CallCarrier(int aCallType, WorldMap.TileLocation aTileToFinallyArrive,WorldMap.TileLocation tileRendezvous) {
        	callType = aCallType;
        	tileToFinallyArriveAsTheTaskInstructed = aTileToFinallyArrive;
            this.setTileRendezvous(tileRendezvous);
        }

        public WorldMap.TileLocation getTileRendezvous() {
            return tileRendezvous;
        }

        public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
            this.tileRendezvous = tileRendezvous;
        }
    }


    /**
     * Transient fields are not serialized. After deserialization they hold null or 0 until they
     * are set again, and the map is repaired at the turn start.
     */
    public transient WorldMap map;

    private transient Player player;

    private int   row;
    private int   column;


    public int         remainingMovement = 0;
    private int  id;




    private EUnitStance unitStance = EUnitStance.NORMAL;


    public boolean isFactory = false;



    public boolean canBuild = false;

    public volatile ParamToBuild currentlyBuilding = null;

    public static enum EOvr {RND_PROD, TOP_UPGRADE, ALL};


    //the unit is currently carried but already shown on the map
    public boolean isCarriedButRevealed = false;

    public boolean isUnderConstruction = false;



    private transient Ai.AiTask aiTask = null;
    private transient float aiTaskScore = 0f; //score for the current Ai.AiTask
    private transient CallCarrier aiCallCarrier = null;


    public float hp = 0;

    public ArrayList<Integer> bestAgainstMeGround;
    public ArrayList<Integer> bestAgainstMeWater;
    public UnitList trnBestAgainstMeGround;
    public UnitList trnBestAgainstMeWater;

    public UnitList trnDetectedStealthUnits;

    public transient int[] detectedStealthUnits;

    public UnitList trnCanNotCarryMe;
    public UnitList trnCanNotCarryThese;
    public UnitList trnCanCarryThese;
    public transient int[] canCarryThese;
    public int[] canNotCarryMe;
    public transient int[] canNotCarryThese;


    /**
     * Adds one rate step only for a factory that is producing, is not under construction and still
     * needs more turns. Returns whether progress was added.
     */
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
            // Only a carried unit in NORMAL stance whose charge value matches exactly is used, and
            // at most one unit is removed per call.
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
        // Half of costTurn, rounded half up: costTurn 5 gives 3, and costTurn 4 gives 2.
        return Math.round(Float.valueOf(this.costTurn) / 2f);
    }


    public void unitStartNewTurn(boolean isObservePlayer, boolean isShowUnits, WorldMap map) {
        // Caches are cleared before production runs. Effects and cooldowns advance only on the
        // non-observer pass, so they count once per turn.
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
        // A map whose UI connector is null is also replaced with the given map. The map is set
        // even if building the log text throws.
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

            // Speedup units are consumed before the hold check, so they still advance production
            // that is on hold.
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
        // Production counts as finished one rate step early: with costTurn 6 and rate 2, it needs
        // more turns only while nextTurnsPressed is below 4. This is always false when nothing is
        // being produced.
        return isProducingCurrently() && this.currentlyBuilding.nextTurnsPressed < (this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn - this.getFactoryProductionRatePerTurn());
    }

    private void unitStartNewTurnFactoryProdUnit(boolean isShowUnits) {
        Unit aUnit = UnitSamples.getSample(this.currentlyBuilding.getCreateUnitType());
        boolean uniqueOrLegendary = aUnit.hasSpecUnitAction(ESpecUnitAction.IS_LEGENDARY, ESpecUnitAction.IS_UNIQUE);
        // At the pop limit nothing is created and the progress is left as it is, so completion is
        // retried at the next turn start.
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

            // True when the new unit is a factory that the builder's player can no longer build.
            boolean onFactoryTechReached = Unit.isFactory(newType) && !this.currentlyBuilding.unitBuilder.player.canBuildThisFactory(newType);

            EventHandler.eventUnitOrTechProduced(this.getGame(), newUnit.getPlayer(), newUnit, this.currentlyBuilding.unitBuilder);


            // For a unique or legendary unit, or such a factory, production is cancelled when
            // there is no next item. Otherwise the counter is reset for the next item.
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
        // A level-up technology upgrades only this factory, and only when its type is the type the
        // upgrade revokes. Otherwise it counts as unsuccessful.
        if (!aUnit.isLevelUpTechnology()) {
            succesful = this.getPlayer().addTech(aUnit.type);
            if (succesful && aUnit.isAgeTechnology()) {

                this.map.game.getGameMessages().new MessageLogItem(this.map.game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, null, -109,new String[]{this.getPlayer().name, aUnit.name()});

                // The age notice goes only to players other than the producer, while the new-tech
                // notice further down goes only when the producer is the observer.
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


        // Fires even when the technology was not successfully applied.
        EventHandler.eventUnitOrTechProduced(this.map.mapUiConnector.getGame(), this.getPlayer(), aUnit, this);
    }

    private void unitStartNewTurnFactoryMoneyCourier() {
        int costTurn = this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn;
        // Never consumes speedup units while the factory is itself producing a speedup unit.
        if(!this.isProducingProdSpeedupUnit()) {
            // Keeps consuming carried speedup units until production no longer needs more turns or
            // no matching unit is left. The 3- and 2-charge units are used only while more than
            // two turns' worth of rate remains: with costTurn 10 and rate 1, only while
            // nextTurnsPressed is below 8. After that only 1-charge units are used.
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

    /**
     * Precondition: currentlyBuilding is not null. An unknown unit type throws.
     */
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
        // Order matters: the random replacement is picked first, and the top-level upgrade is then
        // looked up for that picked type, not for the original one. A null or empty override list
        // means ALL, which applies both.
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
        // Weighted pick: the random value is scaled to the total weight, and each entry's weight
        // is subtracted until the value reaches zero or below. With weights 2, 3, 5 and a random
        // of 0.45, the value is 4.5, then 2.5 after the first entry and -0.5 after the second, so
        // the second entry is chosen. With no in-scope entries the total is 0 and the unit's own
        // type is returned.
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
        // A zero change shows nothing. Gains are prefixed with "+", and losses already carry their
        // sign.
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
        // The chance succeeds when the random number is at most the chance, so an equal roll
        // counts as a success.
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
                    int distance = WorldMap.getTileDistance(aTc2, rowx, columnx);
                    // A strict comparison keeps the earliest match in row-major order when
                    // distances tie. Returns null when no other factory of the player exists.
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

        // Land or space tiles suit any building, and water tiles suit factories only. When a
        // caster is given, the tile must be exactly one tile from it.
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



    /**
     * Returns the first suitable tile in the order getValidAdjacentTiles gives, or null if none is
     * suitable.
     */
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

        // Picks randomly among the steppable neighbours, or returns null when there are none.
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


    /**
     * Returns 0 when moving costs an action that is no longer left, or when the unit is carried by
     * a carrier that cannot load or unload. getRemainingMovementRaw skips these rules.
     */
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


    /**
     * Sample units are the ones without a map.
     */
    public boolean isSampleUnit() {
        return (this.map == null);
    }



    /**
     * Standing ground uses up this turn's action and movement and drops the waypoint.
     */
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
        // A null stance counts as NORMAL, so null matches only NORMAL.
        return (this.unitStance != null && this.unitStance == aUnitStance || this.unitStance == null && aUnitStance == EUnitStance.NORMAL);
    }

    public boolean canBuild() {
        // NO_CONSTRUCT overrides the canBuild flag.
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

}
