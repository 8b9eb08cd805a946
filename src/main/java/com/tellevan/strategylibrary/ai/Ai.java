/*
 * Plans one AI player's moves for a turn. generateTasksInit snapshots the map, sorts every unit on
 * it into InfoLists and marks how close each tile is to enemy reach. gatherTasks turns that
 * picture into AiTask objects, generateAssignments pairs each task with the units, TCs and
 * factories that could take it, AiScoring scores the pairs, and the highest-scored pairs are
 * assigned first; tasks no unit claimed become factory production. The fields player, map, the
 * tile arrays and the army counters are set by generateTasksInit, so it must run before any other
 * planning step. generateTasks plans the whole player and returns units in execution-phase order,
 * while generateTaskForUnit runs the same pipeline for one unit and returns only its best task.
 */
package com.tellevan.strategylibrary.ai;

import android.graphics.Color;
import android.util.Log;

import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.ai.plugins.BuildSuggestionCall;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.TileConnection;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Decides every turn what the AI player's units and factories should do: gathers tasks, pairs them with
 * possible doers, scores the pairs and assigns the best ones.
 * The scoring is done in {@link AiScoring}.
 */
public class Ai {
    /**
     * Gates the detailed Log output and the logger helper; some Log.e and Log.v calls in gathering
     * and sorting are written whether or not it is set.
     */
    public static final boolean doLog = Defines.isL();
    /**
     * The only negative task id. getPri returns the type itself, so each task's base priority
     * equals its id and this task starts lowest.
     */
    public static final int TASK_DO_WATER_CARRY = -1;
    public static final int TASK_MEND_UNIT = 10;
    public static final int TASK_HEAL_UNIT = 9;
    /**
     * Equals TASK_WANDERING_AROUND, the highest task id in use.
     */
    public static final int TASK_LAST_TASK_TYPE_IN_LIST = 19;
    public static final int TASK_EXPLORING = 18;
    public static final int TASK_WANDERING_AROUND = 19;
    public static final int TASK_BUILD_TECH_CENTER = 17;
    public static final int TASK_BUILD_CASTLE = 16;
    public static final int TASK_BUILD_BRIDGE = 15;
    public static final int TASK_BUILD_DEFENSE_WALL = 14;
    public static final int TASK_BUILD_FACTORY = 13;
    public static final int TASK_TC_BUILD_DEFENSE = 12;
    public static final int TASK_SPELL_ON_FRIENDLY_UNIT = 11;
    public static final int TASK_SAVE_OWN_ASS = 8;
    public static final int TASK_ATTACK_ENEMY_UNIT = 4;
    public static final int TASK_ATTACK_ENEMY_BUILDING = 7;
    public static final int TASK_TC_GO_DEFEND = 0;
    public static final int TASK_TC_ATTACK = 1;
    public static final int TASK_TC_OCCUPY_ENEMY = 2;
    public static final int TASK_TC_OCCUPY_NEUTRAL = 3;
    public static final int TASK_SUMMON_NEW_UNIT = 5;
    public static final int TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT = 6;

    // exec orders: units are executed in ascending order
    public static final int EXEC_START_WITH_ME = 0;
    /**
     * Shares 0 with EXEC_START_WITH_ME. AiTask.setExecOrder only lowers a task's phase and every
     * task starts at EXEC_OTHERS; within this class only the heal and mend checks in
     * isTaskSuitable lower it.
     */
    public static final int EXEC_WATER_CARRY = 0;
    public static final int EXEC_OCCUPY_TC = 1;
    public static final int EXEC_SPELL_ON_ENEMY_OR_CONVERT = 2;
    public static final int EXEC_ATTACK_ONE_SHOT_KILL = 3;
    public static final int EXEC_HEALING = 4;
    public static final int EXEC_MENDING = 5;
    public static final int EXEC_ATTACK_OTHERS = 6;
    public static final int EXEC_OTHERS = 7;

    /**
     * Set by generateTasksInit and read by nearly every later step, including the ally checks in
     * fitUnitToLists and the neutral-player branches.
     */
    Player player;
    WorldMap map;
    /**
     * Obtained from the map in generateTasksInit while it is in its singular mega-unit state;
     * fitAllToUnitLists walks tileVisibleUnits row by row.
     */
    Unit[][] tileVisibleUnits;
    WorldMap.Tile[][] tileVisibleTerrain;
    /**
     * Number of own non-stationary units, the denominator of the army-share percentage in
     * genPossibleScoreForFactoryProduction; zero when the player has no mobile units.
     */
    int playerMobileUnitsCounter;
    /**
     * Count of own non-stationary units per army class, rebuilt by fillPlayerArmyTypesArray; a
     * class with no units has no entry, so lookups can return null.
     */
    HashMap<Unit.EUnitArmyType, Integer> playerArmyTypes;
    /**
     * Reset to EXEC_START_WITH_ME at each init.
     */
    public int currentExecutionPhase = EXEC_START_WITH_ME;
    /**
     * Milliseconds spent in gatherBuildBridgeAndShipyards during the last gatherTasks call; reset
     * to 0 at its start, left at 0 when long-term tasks are skipped, and shown in the debug cost
     * text.
     */
    public static long lastBridgePluginTime;

    public Ai() {
        // persistStorage is a static field of PluginBridgePlacer, so each new Ai replaces the
        // stored bridge data for every player, including the tile connections that the level-2
        // debug drawing reads.
        PluginBridgePlacer.persistStorage = new PluginBridgePlacer.PersistStorage();

    }

    /**
     * Scores producing the unit type the task needs, by how the player's share of that army class compares
     * to its healthy range.
     */
    public float genPossibleScoreForFactoryProduction(Ai.InfoLists lists, Unit builder, AiTask tempAiTask, float possibleScore) {
        // Non-factory builders, and tasks for which no type is found (-1), return possibleScore
        // unchanged. Otherwise the player's share of the sample's army class among mobile units is
        // compared with the healthy range from Game.units: above the max gives -100, strictly
        // between min and max gives 0, below the min gives 10, and a share exactly equal to either
        // bound keeps the incoming score.
        if (builder.isFactory()) {
            int unitTypeIDForGivenTask = getTypeTobuildIfGivenTaskNeeded(builder, tempAiTask, false, lists);
            if (unitTypeIDForGivenTask != -1) {
                Unit sample = UnitSamples.getSample(unitTypeIDForGivenTask);
                if (sample != null) {
                    Unit.EUnitArmyType armyClass = sample.getUnitArmyClass();
                    Integer currentArmyQuantity = 0;
                    // Needs playerArmyTypes from generateTasksInit; a class with no own units
                    // yields null here, which is treated as zero below.
                    currentArmyQuantity = playerArmyTypes.get(armyClass);
                    if (currentArmyQuantity == null) {
                        currentArmyQuantity = 0;
                    }
                    float healthyQuantityForArmy = 0;
                    if (playerMobileUnitsCounter != 0) {
                        // The percent is computed in integer arithmetic before the float store, so
                        // it is truncated: 3 units of a class out of 8 mobile units give 300 / 8 =
                        // 37, not 37.5. With no mobile units the share stays 0, so any class with
                        // a positive minimum scores 10.
                        healthyQuantityForArmy = currentArmyQuantity * 100 / playerMobileUnitsCounter;
                    }
                    if (healthyQuantityForArmy > Game.units.getHealthyArmyRatioMaxValue(armyClass)) {
                        possibleScore = -100;
                    } else if (healthyQuantityForArmy < Game.units.getHealthyArmyRatioMaxValue(armyClass)
                            && healthyQuantityForArmy > Game.units.getHealthyArmyRatioMinValue(armyClass)) {
                        possibleScore = 0;
                    } else if (healthyQuantityForArmy < Game.units.getHealthyArmyRatioMinValue(armyClass)) {
                        possibleScore = 10;
                    }
                } else {
                    // A type id without a sample aborts the whole planning run instead of
                    // producing a score.
                    throw new RuntimeException("Default production for factory: Unit type not in sampleallunittypes:" + unitTypeIDForGivenTask);
                }
            }
        }
        return possibleScore;
    }

    /**
     * Sorts one unit into the lists of InfoLists by owner and kind: own units and TCs, allies,
     * neutral TCs and enemies. Enemy units and enemy TCs also raise the war level of the tiles
     * they can reach through updateTileInfo; neutral TCs do not. Whatever list it lands in, the
     * unit's previous AI task and its spellcast weapon effect are cleared at the end, so no
     * assignment or prepared spell survives from an earlier run, and this includes units the AI
     * does not own.
     */
    public void fitUnitToLists(Unit unitToMatch, InfoLists lists) {
        //split up enemy for units/buildings
        if (unitToMatch == null) {
            return;
        }
        if (!unitToMatch.isTC()) {
            if (unitToMatch.getPlayer() == player) {
                lists.playerUnits.add(unitToMatch);
                if (unitToMatch.canHeal()) lists.playerHasHealer = true;
                if (unitToMatch.canMend()) lists.playerHasMender = true;
            } else {
                if (!player.isAlly(unitToMatch.getPlayer())) {
                    // A unit is skipped only when it is both steppable and owned by the neutral
                    // player; a steppable unit of a real enemy is still a target.
                    if (!unitToMatch.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE) ||
                            !unitToMatch.getPlayer().isNeutral()) { //steppable neutral units are no targets
                        if (!unitToMatch.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE)) {
                            // A null stealth list means there are no hidden units to exclude.
                            if (player.getUnitsStealthOnFieldIDontSee() == null || !player.getUnitsStealthOnFieldIDontSee().contains(unitToMatch)) {
                                lists.visibleEnemyUnits.add(unitToMatch);
                                updateTileInfo(lists, unitToMatch);
                            }
                        }
                    }
                } else {
                    lists.visibleAllyUnits.add(unitToMatch);
                }
            }
        } else {//is TC
            if (unitToMatch.getPlayer() == player) {
                // Own TCs go only into playerTC, wrapped with a defense build suggestion, and
                // never into playerUnits, so they are offered tasks only as producers.
                lists.playerTC.add(new TCInfoKeeper(unitToMatch));
                if (unitToMatch.canHeal()) lists.playerHasHealer = true;
                if (unitToMatch.canMend()) lists.playerHasMender = true;
            } else {
                if (!player.isAlly(unitToMatch.getPlayer())) {
                    if (unitToMatch.getPlayer().isNeutral()) {
                        lists.visibleNeutralTC.add(unitToMatch);
                    } else {
                        lists.visibleEnemyTC.add(unitToMatch);
                        updateTileInfo(lists, unitToMatch);
                    }
                } else {
                    lists.visibleAllyTC.add(unitToMatch);
                }
            }
        }
        // Also runs for carried units, since fitAllToUnitLists feeds them through here.
        unitToMatch.clearAiTask();
        EffectManager.clearWeaponEffect(unitToMatch, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
    }

    /**
     * Marks every tile inside a box around an enemy, clamped to the map, with the closest war
     * level that enemy reaches; passive targets and units with no power leave their surroundings
     * at PEACE.
     */
    private void updateTileInfo(InfoLists lists, Unit targetUnit) {
        if (targetUnit.isPassiveUnitForAiTargeting()) return;
        if (targetUnit.power > 0) {
            // mark the tiles this enemy can reach within a few turns
            int targetUnitMaxDamagingDistance = Unit.otherSettings.enemyDistanceCalculationFewTurnsFar;
            // The box spans attack range plus the movement of several turns on each side, clamped
            // to the map. Example: row 5, rangeAttack 1, movement 2 and a factor of 3 give a reach
            // of 7, so startRow is 0 (5 - 7 = -2, clamped) and the exclusive endRow is 13.
            int startRow = safeFrom(targetUnit.getSafeRow() - targetUnit.rangeAttack - targetUnit.getMovementRange() * targetUnitMaxDamagingDistance);
            int endRow = safeTo(targetUnit.getSafeRow() + targetUnit.rangeAttack + targetUnit.getMovementRange() * targetUnitMaxDamagingDistance + 1, map.mapSizeRows);
            int startCol = safeFrom(targetUnit.getSafeCol() - targetUnit.rangeAttack - targetUnit.getMovementRange() * targetUnitMaxDamagingDistance);
            int endCol = safeTo(targetUnit.getSafeCol() + targetUnit.rangeAttack + targetUnit.getMovementRange() * targetUnitMaxDamagingDistance + 1, map.mapSizeColumns);

            for (int iRow = startRow; iRow < endRow; iRow++) {
                for (int iCol = startCol; iCol < endCol; iCol++) {
                    updateTileInfoSetValue(lists, targetUnit, iRow, iCol);
                }
            }
        }
    }

    /**
     * Levels only ever move toward IN_RANGE, because each step compares ordinals and writes only
     * when the tile is currently farther, so overlapping enemies leave each tile at the closest
     * level any of them gives. Example: distance 3, rangeAttack 1, movement 2: 3 is beyond range 1
     * but within 1 + 2 = 3, so the tile becomes ONE_TURN and the FEW_TURNS step is skipped.
     */
    private void updateTileInfoSetValue(InfoLists lists, Unit tu, int iRow, int iCol) {
        int distance = WorldMap.getTileDistance(iRow, iCol, tu.getSafeLocation());
        if (lists.tileInfo[iRow][iCol].distanceFromWar.ordinal() > EWarTile.IN_RANGE.ordinal()) {
            if (distance <= tu.rangeAttack) {
                lists.tileInfo[iRow][iCol].distanceFromWar = EWarTile.IN_RANGE;
            }
        }
        if (lists.tileInfo[iRow][iCol].distanceFromWar.ordinal() > EWarTile.ONE_TURN.ordinal()) {
            if (distance <= tu.rangeAttack + tu.getMovementRange()) {
                lists.tileInfo[iRow][iCol].distanceFromWar = EWarTile.ONE_TURN;
            }
        }
        if (lists.tileInfo[iRow][iCol].distanceFromWar.ordinal() > EWarTile.FEW_TURNS.ordinal()) {
            if (distance <= tu.rangeAttack + tu.getMovementRange() * Unit.otherSettings.enemyDistanceCalculationFewTurnsFar) {
                lists.tileInfo[iRow][iCol].distanceFromWar = EWarTile.FEW_TURNS;
            }
        }
    }

    /**
     * The unit lists are filled while the map is switched by generateMegaUnitsToSingular, and
     * generateMegaUnitsToExpanded switches it back right after, so both calls must stay paired
     * around fitAllToUnitLists. After counting army classes, any null entries are dropped from
     * playerUnits so later loops can dereference every unit.
     */
    public void generateTasksInit(Player p, WorldMap targetWorldMap, InfoLists lists) {
        currentExecutionPhase = EXEC_START_WITH_ME;
        this.player = p;
        map = targetWorldMap;
        map.generateMegaUnitsToSingular();
        tileVisibleTerrain = map.getTileTerrain();
        tileVisibleUnits = map.getTileUnits();
        fitAllToUnitLists(lists);
        this.map.generateMegaUnitsToExpanded();

        // fillPlayerArmyTypesArray reports whether a null was met; only then is a filtered copy
        // built.
        if (fillPlayerArmyTypesArray(lists)) {
            ArrayList<Unit> noNullPlayerUnits = new ArrayList<>();
            for (Unit u : lists.playerUnits) {
                if (u != null) {
                    noNullPlayerUnits.add(u);
                }
            }
            lists.playerUnits = noNullPlayerUnits;
        }
    }

    /**
     * @param lists
     * @return true if the player units list contains null entries that have to be removed
     */
    private boolean fillPlayerArmyTypesArray(InfoLists lists) {
        // Counts only non-stationary units, both per army class and in total. Example: two units
        // of one class, one of another and a stationary tower give playerMobileUnitsCounter 3 and
        // a map of {first class: 2, second class: 1}.
        playerMobileUnitsCounter = 0;
        playerArmyTypes = new HashMap<>();
        boolean fixNeededOnPlayerUnits = false;
        for (int i = 0; i < lists.playerUnits.size(); i++) {
            Unit unit = lists.playerUnits.get(i);
            if (unit != null) {
                if (!unit.isStationary()) {
                    Unit.EUnitArmyType armyClass = unit.getUnitArmyClass();
                    Integer currentArmyQuantity = playerArmyTypes.get(armyClass);
                    if (currentArmyQuantity == null) {
                        currentArmyQuantity = 0;
                    }
                    currentArmyQuantity++;
                    playerArmyTypes.put(armyClass, currentArmyQuantity);
                    playerMobileUnitsCounter++;
                }
            } else {
                fixNeededOnPlayerUnits = true;
            }
        }
        return fixNeededOnPlayerUnits;
    }

    /**
     * Walks every tile of the snapshot; units inside a carrier that is currently carrying are
     * sorted too, so carried units become own doers or enemy targets like any other.
     */
    private void fitAllToUnitLists(InfoLists lists) {
        for (int u = 0; u < this.tileVisibleUnits.length; u++) {
            for (int w = 0; w < this.tileVisibleUnits[u].length; w++) {
                Unit unit = tileVisibleUnits[u][w];
                fitUnitToLists(unit, lists);
                if (unit != null && unit.canCarry() && unit.isCarryingCurrently()) {
                    for (Unit unitCarried : unit.getCarriedUnitsForReading()) {
                        fitUnitToLists(unitCarried, lists);
                    }
                }
            }
        }
    }

    /**
     * Runs the full turn pipeline for one player and returns the own units that hold a task,
     * ordered by execution phase. Production steps run after unit assignment, so factories only
     * take tasks that no unit claimed.
     */
    public Unit[] generateTasks(Player player, Game game, WorldMap targetMap) {
        long before = System.currentTimeMillis();
        if (doLog) {
            Log.e("AIT", "--------------------------------------- Generate tasks Starting ----------------------------------------");
        }
        // Fresh lists on each run: every tile's war level starts at PEACE and all unit lists start
        // empty.
        InfoLists lists = new InfoLists(targetMap);
        // The highlight cache ID is raised and the cache enabled for the planning steps; it is
        // disabled again before the result array is built.
        WorldMap.setEnableHighlightCacheID(WorldMap.getEnableHighlightCacheID() + 1);
        WorldMap.setEnableHighlightCache(true);

        if (doLog) {
            Log.e("AIT", "--------------------------------------- Init Starting ----------------------------------------");
        }
        generateTasksInit(player, targetMap, lists);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- Init finished ----------------------------------------");
        }

        // A null unit asks for tasks for the whole player, with long-term tasks included.
        ArrayList<AiTask> listTasksCollected = gatherTasks(null, lists, false, game);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- gather finished ----------------------------------------");
        }
        ArrayList<AiPossAssign> listPossAssignCollected = generateAssignments(null, listTasksCollected, lists, false);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- possass finished ----------------------------------------");
        }
        generateAssignmentScores(listPossAssignCollected, lists, false);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- scores finished ----------------------------------------");
        }
        // Sorts listPossAssignCollected ascending by score; assignTasksToFactories2 below depends
        // on that order.
        assignTasksToDoers(listPossAssignCollected, false);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- assign finished ----------------------------------------");
        }
        // Neutral players never produce, so both factory steps are skipped for them.
        if (!this.player.isNeutral()) {
            assignTasksToFactories2(listPossAssignCollected, lists);//handles for factory production and not only TC
        }
        if (doLog) {
            Log.e("AIT", "--------------------------------------- factories1 finished ----------------------------------------");
        }
        if (!this.player.isNeutral()) {
            // Runs after production assignment, so only factories still left with nothing to build
            // fall back to their default product.
            assignTasksToNotWorkingFactories();
        }
        if (doLog) {
            Log.e("AIT", "--------------------------------------- factories2 finished ----------------------------------------");
        }
        WorldMap.setEnableHighlightCache(false);
        Unit[] singles = returnUnitsToExecuteTheirTasks(lists);

        if (doLog) {
            Log.e("AIT", "--------------------------------------- resultgen finished ----------------------------------------");
        }
        // Debug overlay: each returned unit shows its score, priority modifier, short task name
        // and target location, colored by task kind; each task type matches at most one color
        // test, and types without one keep green.
        if (AccountFragment.isUserAskedAiDebugLv1()) {
            for (Unit unit : singles) {
                AiTask aiTask = unit.getAiTask();
                if (aiTask == null) {
                    continue;
                }
                int color = Color.GREEN;
                if (aiTask.getTaskType() == TASK_ATTACK_ENEMY_UNIT ||
                        aiTask.getTaskType() == TASK_ATTACK_ENEMY_BUILDING ||
                        aiTask.getTaskType() == TASK_TC_ATTACK) {
                    color = Color.RED;
                }
                if (aiTask.getTaskType() == TASK_HEAL_UNIT || aiTask.getTaskType() == TASK_MEND_UNIT) {
                    color = Color.GREEN;
                }
                if (aiTask.getTaskType() == Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT || aiTask.getTaskType() == Ai.TASK_SPELL_ON_FRIENDLY_UNIT) {
                    color = Color.MAGENTA;
                }

                if (aiTask.getTaskType() == TASK_BUILD_FACTORY || aiTask.getTaskType() == TASK_TC_OCCUPY_ENEMY || aiTask.getTaskType() == TASK_TC_OCCUPY_NEUTRAL) {
                    color = Color.WHITE;
                }
                if (aiTask.getTaskType() == TASK_DO_WATER_CARRY) {
                    color = Color.argb(255, 255, 246, 0);
                }
                if (aiTask.getTaskType() == TASK_TC_GO_DEFEND) {
                    color = Color.argb(255, 150, 124, 249);
                }
                unit.map.mapUiConnector.unitSpotDebug(IMapUiConnector.ETextType.MSG,
                        DocHandler.fmt(unit.getAiTaskScore()) + "(" + unit.getAiTask().priorityModifier + "):"
                                + getTaskTypeNameShort(aiTask.getTaskType()) + ":" + aiTask.getLocationOfAnyTarget().logMe(),
                        unit, aiTask.getLocationOfAnyTarget(), color);
            }
            // Measured from the start of the call, so the figure includes the overlay drawing
            // above.
            long costInMs = System.currentTimeMillis() - before;
            targetMap.mapUiConnector.spotShowTextBottomRight("Ai Cost: " + costInMs + " ms" + "(" + lastBridgePluginTime + "ms)");
        }
        return singles;
    }

    /**
     * Runs the same init, gather, pair and score steps for the single unit u and returns its
     * top-scored task, or null when nothing suits it. The task is not recorded on the unit through
     * AiTask.assign and no factory production is set, but any chosen spell is armed. Init still
     * sorts every unit on the map, which clears the AI task and spellcast effect of all of them.
     * instinctOnly drops long-term tasks and makes isTaskSuitable demand an immediate action for
     * heal, mend, attack and spells.
     */
    public AiTask generateTaskForUnit(Player player, Game game, WorldMap targetMap, Unit u, boolean instinctOnly) {
        InfoLists lists = new InfoLists(targetMap);
        WorldMap.setEnableHighlightCacheID(WorldMap.getEnableHighlightCacheID() + 1);
        WorldMap.setEnableHighlightCache(true);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- unit Init Starting ----------------------------------------");
        }
        generateTasksInit(player, targetMap, lists);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- unit Init finished ----------------------------------------");
        }
        ArrayList<AiTask> listTasksCollected = gatherTasks(u, lists, instinctOnly, game);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- unit gather finished, listTasksCollected size:" + listTasksCollected.size() + " -----------");
        }
        ArrayList<AiPossAssign> listPossAssignCollected = generateAssignments(u, listTasksCollected, lists,
                instinctOnly);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- unit possass finished, listPossAssignCollected size:" + listPossAssignCollected.size() + " ----------------------------------------");
        }
        generateAssignmentScores(listPossAssignCollected, lists, instinctOnly);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- unit scores finished ----------------------------------------");
        }
        WorldMap.setEnableHighlightCache(false);
        AiTask aiTask = getBestAssignmentAndActivateSpells(listPossAssignCollected, instinctOnly);
        if (doLog) {
            Log.e("AIT", "--------------------------------------- unit getbestassign AND spell activations finished ----------------------------------------");
        }
        return aiTask;
    }

    /**
     * Collects every candidate task for the current player. Neutral players get only wandering
     * tasks for animals and attack tasks on visible enemies. With skipLongTermTasks set, bridge,
     * TC attack and occupy, defense and factory building, fleeing and water-carry tasks are left
     * out. Gather order matters for ties: equal scores keep this order through the stable sort,
     * and the later task is tried first.
     */
    public ArrayList<AiTask> gatherTasks(Unit unit, InfoLists lists, boolean skipLongTermTasks, Game game) {
        // Cleared first so an instinct-only run, which skips bridge gathering, reports 0.
        lastBridgePluginTime = 0;
        ArrayList<AiTask> listTasksCollected = new ArrayList<>();
        if (!player.isNeutral()) {
            Log.e("AI", "Gathering for normal player:" + player.name + " for instinct?" + skipLongTermTasks);
            if (!skipLongTermTasks) {
                long before = System.currentTimeMillis();
                gatherBuildBridgeAndShipyards(lists, listTasksCollected, game, player);
                long after = System.currentTimeMillis();
                lastBridgePluginTime = (after - before);
            }
            gatherTaskAttackUnit(lists, listTasksCollected);

            if (!skipLongTermTasks) {
                gatherTaskAttackTCOrOccupy(lists, listTasksCollected);
            }
            gatherTaskMendHealCarryAndSpell(lists, skipLongTermTasks, listTasksCollected);

            gatherTaskHealOrMendAllies(lists, listTasksCollected);
            if (!skipLongTermTasks) {
                gatherTaskBuildDefenseFactory(lists, listTasksCollected);
            }
        } else {
            Log.e("AI", "Gathering for neutral player:" + player.name + " for instinct?" + skipLongTermTasks);
            gatherTasksForNeutral(lists, listTasksCollected);
        }
        return listTasksCollected;
    }

    /**
     * For each own TC, measures the threat against it, adds a defend task and at most one of a
     * defense build or a factory build, and stores a counter unit type to produce. The two count
     * arrays are created once and keep growing over the TC loop, so each TC's suggestion is based
     * on threats counted for it and for every TC before it. Indices match positions in
     * Unit.getAllUnitTypes(). canBuildFactory is asked once, with a null argument, for all TCs.
     */
    public void gatherTaskBuildDefenseFactory(InfoLists lists, ArrayList<AiTask> listTasksCollected) {
        boolean canBuildFactory = player.canBuildThisFactory(null);
        int[] countPriorsForAntiAir = new int[Unit.getAllUnitTypes().length];
        int[] countOtherForAntiAir = new int[Unit.getAllUnitTypes().length];
        for (int tc = 0; tc < lists.playerTC.size(); tc++) {
            TCInfoKeeper tcInfoKeeper = lists.playerTC.get(tc);
            Unit unitTC = tcInfoKeeper.unitTC;
            TaskPriorResult taskPriorResult = checkIfTCUnderThreat(lists, unitTC, countPriorsForAntiAir, countOtherForAntiAir);
            boolean hasTaskAlreadyAdded = addTaskDefendTC(listTasksCollected, canBuildFactory, unitTC, taskPriorResult);

            logger("AI", "TASK_TC_BUILD_DEFENSE collect end:", null, null);
            suggestUnitToBuild(tcInfoKeeper, countPriorsForAntiAir, countOtherForAntiAir);
            addTaskBuildFactory(unitTC, canBuildFactory, hasTaskAlreadyAdded, listTasksCollected);
        }
    }

    /**
     * Adds per own unit a flee task, heal or mend tasks, a summon task when it has a summon
     * effect, a water-carry task, and always one friendly-spell task; which units can really cast
     * is decided later in isTaskSuitable.
     */
    public void gatherTaskMendHealCarryAndSpell(InfoLists lists, boolean skipLongTermTasks, ArrayList<AiTask> listTasksCollected) {
        for (int u = 0; u < lists.playerUnits.size(); u++) {
            Unit unit = lists.playerUnits.get(u);
            addTaskSaveAss(lists, skipLongTermTasks, listTasksCollected, unit);
            addTaskHealOrMend(listTasksCollected, unit);
            listTasksCollected.add(new AiTask(TASK_SPELL_ON_FRIENDLY_UNIT, 0, unit));
            if (EffectManager.hasWeaponEffectSummon(unit)) {
                listTasksCollected.add(new AiTask(TASK_SUMMON_NEW_UNIT, 0, unit));
            }
            addTaskDoWaterCarry(skipLongTermTasks, listTasksCollected, unit);
        }
    }

    /**
     * Animals get a wandering task targeting themselves, and every visible enemy gets one attack
     * task.
     */
    private void gatherTasksForNeutral(InfoLists lists, ArrayList<AiTask> listTasksCollected) {
        for (int u = 0; u < lists.playerUnits.size(); u++) {
            Unit unit = lists.playerUnits.get(u);
            addTaskNeutralAnimalTasks(listTasksCollected, unit);
        }
        for (int u = 0; u < lists.visibleEnemyUnits.size(); u++) {
            Unit enemyUnit = lists.visibleEnemyUnits.get(u);
            listTasksCollected.add(new AiTask(TASK_ATTACK_ENEMY_UNIT, 0, enemyUnit));
        }
    }

    /**
     * Adds a factory build task targeting the TC itself only when factories may be built, no
     * defense build was added for this TC and a buildable place exists around it.
     */
    private void addTaskBuildFactory(Unit TC, boolean canBuildFactory, boolean hasTaskAlreadyAdded, ArrayList<AiTask> listTasksCollected) {
        if (canBuildFactory && !hasTaskAlreadyAdded) {
            WorldMap.TileLocation factoryBuildTarget = TC.findBuildablePlaceAroundMe(null);
            if (factoryBuildTarget != null) {
                listTasksCollected.add(new AiTask(TASK_BUILD_FACTORY, 0, TC));
                if (doLog) {
                    Log.v("AI", "COLLECTED:TASK_BUILD_FACTORY : " + "target:(" + TC.getSafeRow() + "/" + TC.getSafeCol() + ")");
                }
            }
        }
    }

    /**
     * Prefers the type counted most often among first-priority attackers and falls back to the
     * other counts; -1 from both keeps the no-unit default in the keeper. Example: priors {0, 2,
     * 1} pick index 1.
     */
    private void suggestUnitToBuild(TCInfoKeeper tcInfoKeeper, int[] countPriorsForAntiAir, int[] countOtherForAntiAir) {
        int targetIndex = getPositionOfMaxValueOfArray(countPriorsForAntiAir);
        if (targetIndex == -1) {
            targetIndex = getPositionOfMaxValueOfArray(countOtherForAntiAir);
        }
        if (targetIndex > -1) {
            tcInfoKeeper.unitTypeToBuildForDefense = Unit.getAllUnitTypes()[targetIndex];
        }
    }

    /**
     * With a threat the TC gets a defend task carrying the threat priority and the count of
     * first-priority attackers as extraData, plus a defense build at the same priority when there
     * is room. Without a threat a defense build at priority 0 is added only when factories cannot
     * be built. The result is true only for the defense build in the threatened branch, which
     * keeps addTaskBuildFactory from adding a second build task for the same TC.
     */
    private boolean addTaskDefendTC(ArrayList<AiTask> listTasksCollected, boolean canBuildFactory, Unit unitTC, TaskPriorResult taskPriorResult) {
        boolean hasTaskAlreadyAdded = false;
        if (taskPriorResult.putTaskWithPrior != Integer.MIN_VALUE) {

            listTasksCollected.add(new AiTask(TASK_TC_GO_DEFEND, taskPriorResult.putTaskWithPrior, unitTC, taskPriorResult.countFirstPriorAttackers));
            WorldMap.TileLocation defBuildTarget = unitTC.findBuildablePlaceAroundMe(null);
            if (defBuildTarget != null) {
                listTasksCollected.add(new AiTask(TASK_TC_BUILD_DEFENSE, taskPriorResult.putTaskWithPrior, unitTC));
                hasTaskAlreadyAdded = true;
                if (doLog) {
                    Log.v("AI", "COLLECTED:TASK_TC_BUILD_DEFENSE : " + "target:(" + unitTC.getSafeRow() + "/" + unitTC.getSafeCol() + ")");
                }
            }
        } else {
            if (!canBuildFactory) {
                WorldMap.TileLocation factoryBuildTarget = unitTC.findBuildablePlaceAroundMe(null);
                if (factoryBuildTarget != null) {
                    listTasksCollected.add(new AiTask(TASK_TC_BUILD_DEFENSE, 0, unitTC));
                    if (doLog) {
                        Log.v("AI", "COLLECTED:TASK_TC_BUILD_DEFENSE 2 : " + "target:(" + unitTC.getSafeRow() + "/" + unitTC.getSafeCol() + ")");
                    }
                }
            }
        }
        return hasTaskAlreadyAdded;
    }

    /**
     * Scores how urgently enemies threaten a TC, counting only enemies able to occupy buildings. A
     * non-carrier within twice its movement gives priority 0, and one within its movement that can
     * reach the TC or a tile next to it gives 20 and counts as a first-priority attacker; either
     * case adds the unit type best against it to the matching count array. A carrier gives 5 when
     * the fastest occupier it might hold plus its own movement reaches the TC. The highest
     * priority seen is kept. Example: movement 3 at distance 5 gives 0; at distance 3 and
     * reachable it gives 20.
     */
    @Deprecated
    private TaskPriorResult checkIfTCUnderThreat(InfoLists lists, Unit unitTC, int[] countPriorsForAntiAir, int[] countOtherForAntiAir) {
        //TODO lower prio after enough defenders on place
        TaskPriorResult taskPriorResult = new TaskPriorResult();
        for (int u = 0; u < lists.visibleEnemyUnits.size(); u++) {
            Unit enemyUnit = lists.visibleEnemyUnits.get(u);
            if (enemyUnit != null) {
                if (!enemyUnit.getPlayer().isAlly(player)) {
                    if (enemyUnit.canOccupyBuilding) {
                        int distance = WorldMap.getUnitDistance(enemyUnit, unitTC);
                        int priorToAdd = Integer.MIN_VALUE;
                        if (!enemyUnit.canCarry()) {
                            if (distance <= enemyUnit.getMovementRange() * 2) {
                                priorToAdd = 0;
                            }
                            if (distance <= enemyUnit.getMovementRange()) {
                                if (enemyUnit.canMoveAdjacentOrToTile(unitTC, true, true, true)) {
                                    taskPriorResult.countFirstPriorAttackers++;
                                    priorToAdd = 20;
                                }
                            }
                            if (priorToAdd > Integer.MIN_VALUE) {
                                int bestUnitType = enemyUnit.getBestAgainstMeForProduction(player.controller, false, unitTC, true);
                                // Arrays.binarySearch needs Unit.getAllUnitTypes() sorted
                                // ascending; a type not found gives a negative index and is not
                                // counted.
                                int indexUnit = Arrays.binarySearch(Unit.getAllUnitTypes(), bestUnitType);
                                if (indexUnit > -1) {
                                    if (priorToAdd == 20) {
                                        countPriorsForAntiAir[indexUnit]++;
                                    } else {
                                        countOtherForAntiAir[indexUnit]++;
                                    }
                                }
                            }
                        } else {//is carrier
                            if (AiProduction.getFastestUnitRangeThatCanOccupy(unitTC, enemyUnit) + enemyUnit.getMovementRange() >= distance)
                                priorToAdd = 5;
                        }
                        if (taskPriorResult.putTaskWithPrior < priorToAdd) taskPriorResult.putTaskWithPrior = priorToAdd;
                    }
                }
            }
        }
        return taskPriorResult;

    }

    /**
     * The task targets the animal itself; isTaskSuitable accepts a wandering task only when actor
     * and target are the same unit.
     */
    private void addTaskNeutralAnimalTasks(ArrayList<AiTask> listTasksCollected, Unit unit) {
        if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_PEACEFUL) ||
                unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE) ||
                unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED)) {
            listTasksCollected.add(new AiTask(TASK_WANDERING_AROUND, 0, unit));
        }

    }

    /**
     * Ally heal and mend tasks carry priority modifier -1, where the same tasks for own units
     * carry 0.
     */
    private void gatherTaskHealOrMendAllies(InfoLists lists, ArrayList<AiTask> listTasksCollected) {
        for (int u = 0; u < lists.visibleAllyUnits.size(); u++) {
            Unit unit = lists.visibleAllyUnits.get(u);
            logger("AI", "gatherTaskHealOrMendAllies : " + "target:(" + unit.name() + ")", null, null);
            if (unit.isUnitInjured()) {
                logger("AI", "gatherTaskHealOrMendAllies injured : " + "target:(" + unit.name() + ")", null, null);
                if (unit.canBeHealed(null)) {
                    listTasksCollected.add(new AiTask(TASK_HEAL_UNIT, -1, unit));
                    logger("AI", "gatherTaskHealOrMendAllies TASK_HEAL_UNIT: " + "target:(" + unit.name() + ")", null, null);
                }
                if (unit.canBeMended(null)) {
                    logger("AI", "gatherTaskHealOrMendAllies canBeMended: " + "target:(" + unit.name() + ")", null, null);
                    if (unit.isUnderConstruction) {
                        listTasksCollected.add(new AiTask(TASK_MEND_UNIT, -1, unit));
                        logger("AI", "gatherTaskHealOrMendAllies TASK_MEND_UNIT: " + "target:(" + unit.name() + ")", null, null);
                    } else {
                        listTasksCollected.add(new AiTask(TASK_MEND_UNIT, -1, unit));
                        logger("AI", "gatherTaskHealOrMendAllies TASK_MEND_UNIT2: " + "target:(" + unit.name() + ")", null, null);
                    }
                }
            }
        }
    }

    /**
     * Only a unit that has called a carrier gets this task, and the task targets that unit; a
     * swimming carrier or a shore factory on the same water is matched to it later.
     */
    private void addTaskDoWaterCarry(boolean skipLongTermTasks, ArrayList<AiTask> listTasksCollected, Unit unit) {
        if (!skipLongTermTasks) {
            if (unit.getAiCallCarrier() != null) {
                listTasksCollected.add(new AiTask(Ai.TASK_DO_WATER_CARRY, 0, unit));
            }
        }
    }

    /**
     * Own injured units get a heal and a mend task with modifier 0, one for each kind of repair
     * they accept.
     */
    private void addTaskHealOrMend(ArrayList<AiTask> listTasksCollected, Unit unit) {
        if (unit.isUnitInjured()) {
            if (unit.canBeHealed(null)) {
                listTasksCollected.add(new AiTask(TASK_HEAL_UNIT, 0, unit));
            }
            if (unit.canBeMended(null)) {
                if (unit.isUnderConstruction) {
                    listTasksCollected.add(new AiTask(TASK_MEND_UNIT, 0, unit));
                } else {
                    listTasksCollected.add(new AiTask(TASK_MEND_UNIT, 0, unit));
                }
            }
        }
    }

    /**
     * A badly injured mobile unit flees only when the player has a healer it can be healed by or a
     * mender it can be mended by, the run is not instinct-only, and the unit is not marked
     * NO_LOOK_FOR_HEAL. && binds tighter than ||, so each helper flag pairs with its own check.
     */
    private void addTaskSaveAss(InfoLists lists, boolean skipLongTermTasks, ArrayList<AiTask> listTasksCollected, Unit unit) {
        if (((lists.playerHasHealer && unit.canBeHealed(null) || lists.playerHasMender && unit.canBeMended(null)) &&
                unit.isUnitBadlyInjured() &&
                !skipLongTermTasks) && !unit.isStationary() && !unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_LOOK_FOR_HEAL)) {
            listTasksCollected.add(new AiTask(TASK_SAVE_OWN_ASS, 0, unit));
        }
    }

    /**
     * Every visible enemy TC gets an attack task, and an occupy task only when no units are inside
     * it; neutral TCs only get occupy tasks.
     */
    private void gatherTaskAttackTCOrOccupy(InfoLists lists, ArrayList<AiTask> listTasksCollected) {
        for (int u = 0; u < lists.visibleEnemyTC.size(); u++) {
            Unit unit = lists.visibleEnemyTC.get(u);
            listTasksCollected.add(new AiTask(TASK_TC_ATTACK, 0, unit));
            if (!unit.isCarryingCurrently()) {
                listTasksCollected.add(new AiTask(TASK_TC_OCCUPY_ENEMY, 0, unit));
            }
        }
        for (int u = 0; u < lists.visibleNeutralTC.size(); u++) {
            Unit unit = lists.visibleNeutralTC.get(u);
            listTasksCollected.add(new AiTask(TASK_TC_OCCUPY_NEUTRAL, 0, unit));
        }
    }

    /**
     * Each visible enemy gets both an attack and an enemy-spell task; which one a unit takes is
     * settled by suitability and score.
     */
    private void gatherTaskAttackUnit(InfoLists lists, ArrayList<AiTask> listTasksCollected) {
        for (int u = 0; u < lists.visibleEnemyUnits.size(); u++) {
            Unit unit = lists.visibleEnemyUnits.get(u);
            listTasksCollected.add(new AiTask(TASK_ATTACK_ENEMY_UNIT, 0, unit));
            listTasksCollected.add(new AiTask(TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT, 0, unit));
        }
    }

    /**
     * Turns the bridge plugin's suggestions into one TASK_BUILD_BRIDGE task per empty tile of each
     * bridge, targeting the tile location with no target unit. Priority modifiers scale bridge
     * scores linearly into 0 to 15 against the best score, which starts at 1. Example: best 40 and
     * score 10 give 10 / 40 * 15 = 3.75, rounded to 4; if all scores are at most 1, a score of 0.5
     * gives 7.5, rounded to 8. No suggestions means no tasks.
     */
    private void gatherBuildBridgeAndShipyards(InfoLists lists, ArrayList<AiTask> listTasksCollected, Game game, Player currentPlayer) {
        Log.e("AI", "Adding bridge tasks ");
        PluginBridgePlacer.BuildSuggestions buildSuggestionsForPlayer1 = BuildSuggestionCall.callIt(game, currentPlayer);

        if (buildSuggestionsForPlayer1 != null) {
            Log.e("AI", "Adding bridge tasks have some");
            float scoreMax = 1;
            for (API.Bridge bridge : buildSuggestionsForPlayer1.bridges) {
                if (bridge.score > scoreMax) scoreMax = bridge.score;
            }

            if (AccountFragment.isUserAskedAiDebugLv2()) {
                Log.e("AIbridge", "printing for:" + currentPlayer.playerIndex);
                ArrayList<API.PTileLocation> prevEnds = new ArrayList<>();
                for (TileConnection tc : PluginBridgePlacer.persistStorage.tileConnectionsGetForPlayer(currentPlayer.playerIndex).keySet()) {
                    Log.e("AIbridge", "connections for" + currentPlayer.playerIndex);
                    API.PTileLocation prev = null;
                    for (API.PTileLocation next : tc.path.keySet()) {
                        Log.e("AIbridge", "conenction-location" + next.logMe());
                        if (prevEnds.contains(next)) {
                            continue;
                        }
                        if (prev != null) {
                            game.mWorldMap.mapUiConnector.tileSpotLineDebug(IMapUiConnector.ETextType.MSG, null, prev, next, Color.YELLOW, 4);
                        }
                        prev = next;
                    }
                }
            }

            for (API.Bridge bridge : buildSuggestionsForPlayer1.bridges) {
                Log.e("AI", "Adding bridge tasks we ahve bridges ");
                // A bridge with any tile holding a unit under construction gets no tasks at all.
                boolean canBeBuildableSafe = true;
                for (API.BridgeTile tile : bridge.bridgeTiles) {
                    Unit unitOnBridgeTile = game.mWorldMap.getTileUnits()[tile.row][tile.column];
                    if (unitOnBridgeTile != null) {
                        if (unitOnBridgeTile.isUnderConstruction) {//TODO here should ensure 2 things: anywhere in
                            // the group (not only the 1st) to be built currently and not build over ground that
                            // is already halfway constructed
                            canBeBuildableSafe = false;
                        }
                    }
                }
                if (canBeBuildableSafe) {
                    for (API.BridgeTile tile : bridge.bridgeTiles) {
                        Log.e("AI", "Adding bridge task: " + tile.toString());
                        Unit unitOnBridgeTile = game.mWorldMap.getTileUnits()[tile.row][tile.column];
                        // Tiles already holding a unit are left out; the rest of the bridge still
                        // gets tasks.
                        if (unitOnBridgeTile == null) {
                            int boundrized = Math.round(boundarize(bridge.score, 0, scoreMax, 0, 15));
                            listTasksCollected.add(new AiTask(TASK_BUILD_BRIDGE, boundrized, null, tile));
                            if (AccountFragment.isUserAskedAiDebugLv1()) {
                                game.mWorldMap.mapUiConnector.tileSpotBoxDebug(IMapUiConnector.ETextType.MSG, String.valueOf(boundrized), tile, Color.GREEN, 7);
                            }
                        }
                    }
                }
            }
            Log.e("AI", "Now Adding shipyards");
            for (API.Shipyard yard : buildSuggestionsForPlayer1.shipyards) {
                Log.e("AI", "Adding shipyards task: " + yard.shipyardLocation.toString());
            }
        }
    }

    /**
     * Returns the first index holding the largest positive count, or -1 when the array is empty or
     * has no count above 0. Example: {0, 3, 3} gives 1.
     */
    public int getPositionOfMaxValueOfArray(int[] arrayCounts) {
        int maxValue = 0;
        int maxIndex = -1;
        for (int i = 0; i < arrayCounts.length; i++) {
            int priorsCount = arrayCounts[i];
            if (maxValue < priorsCount) {
                maxIndex = i;
                maxValue = priorsCount;
            }
        }
        return maxIndex;
    }

    /**
     * Whether the actor can take the task now; for production the check is {@link #isTaskSuitableToFactory}.
     */
    public boolean isTaskSuitable(Unit actor, AiTask t, boolean ignoreSingleTask, boolean isProduction, Ai.InfoLists lists) {
        // Production pairs use the separate factory check; the unit type is settled later and may
        // still turn out to be -1.
        if (isProduction) {
            return isTaskSuitableToFactory(actor, t);
        }
        boolean canSoleTaskDoMovement;
        boolean canSoleTaskDoAction;
        // A unit with neither movement nor action left, a disabled unit, or one still being built
        // cannot take any task.
        if ((actor.getRemainingMovement() == 0 && !actor.isRemainingAction()) || actor.isDisabled() ||
                actor.isUnderConstruction) {
            return false;
        }
        // When the target carries units that take damage first, the attack checks aim at that
        // carried unit; other cases keep using t.getTarget().
        Unit target = t.getTarget();
        if (target != null) {
            if (target.isCarriedDamagable()) {
                target = target.getFirstCarriedUnitToDamage();
            }
        }
        // A water transport that is carrying units gets both flags false, so every task that needs
        // them is refused; it can still flee, and water-carry needs an empty carrier anyway.
        if (!actor.isTransportWater() || !actor.isCarryingCurrently()) {
            canSoleTaskDoMovement = canSoleTaskDoAction = true;
        } else {
            canSoleTaskDoMovement = canSoleTaskDoAction = false;
        }
        switch (t.getTaskType()) {
            // The carrier must swim, move, carry and be empty, and the absolute value in
            // getTileWaters at the rendezvous must equal the one at its own tile.
            case TASK_DO_WATER_CARRY:
                if (actor.canSwim() && actor.getMovementRange() > 0 && actor.canCarry() && !actor.isCarryingCurrently()
                        && Math.abs(map.getTileWaters()[t.getTarget().getAiCallCarrier().getTileRendezvous().row][t.getTarget().getAiCallCarrier().getTileRendezvous().column])
                        == Math.abs(map.getTileWaters()[actor.getSafeRow()][actor.getSafeCol()])) {
                    return true;
                }
                break;
            // A unit with no movement left still qualifies when it is carried by the TC it would
            // defend.
            case TASK_TC_GO_DEFEND:
                if (!actor.hasSpecUnitAction(Unit.ESpecUnitAction.AI_NO_DEFEND_TC)) {
                    if ((canSoleTaskDoMovement && actor.getRemainingMovement() > 0 && actor.getMovementRange() > 0) ||
                            (canSoleTaskDoMovement && actor.getRemainingMovement() == 0 && actor.getMovementRange() > 0 &&
                                    actor.carriedBy != null && actor.carriedBy == t.getTarget())) {
                        return true;
                    }
                }
                break;
            case TASK_HEAL_UNIT:
                logger("AI", "TASK_HEAL_UNIT?:", actor, t);
                // Refused when the run is instinct-only and no action is left, or when the actor
                // cannot heal, cannot heal this target or cannot move. && binds tighter than ||,
                // so the action test applies only to instinct-only runs.
                if (!ignoreSingleTask && !actor.isRemainingAction() || !actor.canHeal() ||
                        !t.getTarget().canBeHealed(actor) ||
                        !actor.canMove()) {
                } else {
                    if (t.getTarget().isUnitInjured()) {
                        logger("AI", "TASK_HEAL_UNIT!:", actor, t);
                        // An immediate heal at the target's later position puts the task into the
                        // healing phase; otherwise a full run accepts a healer that can still move
                        // toward the target.
                        if (canSoleTaskDoAction && actor.isRemainingAction() && (actor.canHealToTile(map, t.getTarget().getSafeRowLATER(), t.getTarget().getSafeColLATER()))) {
                            t.setExecOrder(EXEC_HEALING);
                            return true;
                        } else if (ignoreSingleTask && canSoleTaskDoMovement && actor.getRemainingMovement() > 0) {
                            return true;
                        }
                    }
                }
                break;
            case TASK_MEND_UNIT:
                // Same pattern as healing, but the target must be injured up front and the actor
                // needs a movement range above 0 instead of canMove.
                if (!ignoreSingleTask && !actor.isRemainingAction() || !actor.canMend() ||
                        !t.getTarget().canBeMended(actor) ||
                        !t.getTarget().isUnitInjured() ||
                        actor.getMovementRange() <= 0) {
                } else {
                    if (canSoleTaskDoAction && actor.isRemainingAction() && (actor.canMendToTile(map, t.getTarget()))) {
                        t.setExecOrder(EXEC_MENDING);
                        return true;
                    } else if (ignoreSingleTask && canSoleTaskDoMovement && actor.getRemainingMovement() > 0) {
                        return true;
                    }
                }
                break;
            case TASK_TC_ATTACK:
            case TASK_ATTACK_ENEMY_BUILDING:
            case TASK_ATTACK_ENEMY_UNIT:
                boolean neutralWantsToAttack = isNeutralWantsToAttack(actor, target, t);
                if (neutralWantsToAttack)
                    Log.e("neutral", "attacks");
                // Refused when an instinct-only run has no action left or would hit a target that
                // can counter-attack, when the actor cannot attack even with a transform, when
                // there is no target, or when a neutral actor does not want to fight. Otherwise a
                // full run accepts any actor with movement left, and any run accepts one that can
                // shoot the target now.
                if (
                        (!ignoreSingleTask && (!actor.isRemainingAction() || t.getTarget().canCounterAttack(actor))) ||
                                !actor.canAttackWithTransform() || target == null ||
                                (player.isNeutral() && !neutralWantsToAttack) // neutral units attack only when they want to
                ) {
                } else {
                    if ((ignoreSingleTask && canSoleTaskDoMovement && actor.getRemainingMovement() > 0) ||
                            (canSoleTaskDoAction && actor.isRemainingAction() &&
                                    (actor.canShootToTile(map, t.getTarget())))) {
                        return true;
                    }
                }
                break;
            case TASK_TC_OCCUPY_ENEMY:
            case TASK_TC_OCCUPY_NEUTRAL:
                if (canSoleTaskDoMovement && actor.getRemainingMovement() > 0) {
                    // The actor must be able to occupy buildings and the TC must accept
                    // occupation.
                    if (actor.canOccupyBuilding && t.getTarget().isOccupiable()) {
                        return true;
                    }
                }
                break;
            case TASK_SAVE_OWN_ASS:
                // No movement or action flag is checked, so a loaded water transport can still
                // flee.
                if (actor.getRemainingMovement() > 0 && actor.isUnitBadlyInjured()) {
                    return true;
                }
                break;
            case TASK_SPELL_ON_FRIENDLY_UNIT:
                // The second argument is true only in instinct-only runs.
                if (canSoleTaskDoAction && actor.canCastAnythingOnUnit(t.getTarget(), !ignoreSingleTask)) {
                    logger("AI", "SCORED Is SUITABLE? YES:", actor, t);
                    return true;
                }
                logger("AI", "SCORED Is SUITABLE? NO:", actor, t);
                break;
            case TASK_SUMMON_NEW_UNIT:
                if (canSoleTaskDoAction && actor.canSummon(!ignoreSingleTask)) {
                    return true;
                }
                break;
            case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
                // ENGINE_BASED_CONVERTING_FOR_AOS chooses which check applies: conversion range
                // toward the target's later position, or any castable spell on it.
                if (Defines.ENGINE_BASED_CONVERTING_FOR_AOS) {
                    if (actor.canConvert() && t.getTarget().canBeConverted()) {
                        if (actor.canConvertToTile(map, t.getTarget().getSafeRowLATER(), t.getTarget().getSafeColLATER(), 0)) {
                            return true;
                        }
                    }
                }
                if (!Defines.ENGINE_BASED_CONVERTING_FOR_AOS) {
                    if (actor.canCastAnythingOnUnit(t.getTarget(), !ignoreSingleTask)) {
                        return true;
                    }
                }
                break;
            case TASK_BUILD_BRIDGE:
                // Each real bridge builder is recorded once in playerBridgeWorkers, and
                // theBridgeWorker becomes the one with the lowest id. Example: ids 12 then 7 leave
                // 7. This happens while suitability is checked, for every bridge task, before
                // movement is considered.
                if (actor.canBuild()) {
                    boolean isBuilderReally = AiProduction.getBridge(actor) != -1;
                    Log.e("Bridge", "unit is reallly builder? :" + actor.logMe() + " can:" + isBuilderReally);
                    if (isBuilderReally) {
                        if (!lists.playerBridgeWorkers.contains(actor)) {
                            lists.playerBridgeWorkers.add(actor);
                            if (lists.theBridgeWorker == null || lists.theBridgeWorker.getId() > actor.getId()) {
                                Log.e("Bridge", "setting as master builder :" + actor.logMe() + " id:" + actor.getId());
                                lists.theBridgeWorker = actor;
                            }
                        }
                        if ((canSoleTaskDoMovement && actor.getRemainingMovement() > 0) ||
                                canSoleTaskDoAction && actor.isRemainingAction()
                        ) {
                            return true;
                        }
                    }
                }
                break;
            case TASK_BUILD_DEFENSE_WALL:
            case TASK_BUILD_CASTLE:
            case TASK_BUILD_TECH_CENTER:
            case TASK_BUILD_FACTORY:
            case TASK_TC_BUILD_DEFENSE:
                // Besides movement, or an action with a free place around the target, a location
                // in space needs a space flyer and one at subspace needs a walker; those cases
                // fall through to false.
                if (actor.canBuild() && canBuildReally(actor, t)) {
                    if ((canSoleTaskDoMovement && actor.getRemainingMovement() > 0) ||
                            (canSoleTaskDoAction && actor.isRemainingAction() && t.getTarget().findBuildablePlaceAroundMe(actor) != null)
                    ) {
                        if (actor.map.isLocationOutInSpace(t.getLocationOfAnyTarget()) && !actor.canFlySpace()) {
                        } else if (actor.map.isLocationAtSubSpace(t.getLocationOfAnyTarget()) && !actor.canWalk()) {
                        } else {
                            return true;
                        }
                    }
                }
                break;
            case TASK_EXPLORING:
                if ((canSoleTaskDoMovement && actor.getRemainingMovement() > 0 && actor.getMovementRange() > 0)) {
                    return true;
                }
                break;
            case TASK_WANDERING_AROUND:
                if ((canSoleTaskDoMovement && actor.getRemainingMovement() > 0 && actor.getMovementRange() > 0)) {
                    // Animals only wander themselves; another unit cannot take their task.
                    if (actor == t.getTarget()) {
                        return true;
                    }
                }
                break;

        }

        return false;
    }

    public boolean canBuildReally(Unit builder, AiTask t) {
        // Looks up the unit type that the builder's own tile calls for and logs it with the task.
        WorldMap.TileLocation target = builder.getSafeLocation();
        if (target != null) {
            WorldMap.Tile targetTile = builder.map.getTileTerrain()[target.row][target.column];
            int unitTypeForBasicTask = AiProduction.getUnitTypeForBasicTask(builder, t.getTaskType(), targetTile);
            Log.e("Bridge", "can build?:" + builder.logMe() + " unitTypeTobuild:" + unitTypeForBasicTask + " task:" + t.getTaskTypeText()
                    + " targetlocation:" + target.toString());


        }
        return true;
    }

    /**
     * A factory that cannot attack or has no action left is treated only as a producer.
     */
    public boolean handleUnitAsFactoryOnly(Unit u) {
        return (u.isFactory() && (!u.canAttack() || !u.isRemainingAction()));
    }

    /**
     * Accepts any task from a finished factory, except enemy conversion under engine-based
     * converting and water-carry tasks whose factory is not by the shore or not on the same water
     * as the rendezvous. The unit type to build is chosen later in
     * getTypeTobuildIfGivenTaskNeeded.
     */
    public boolean isTaskSuitableToFactory(Unit factory, AiTask task) {
        if (factory.isUnderConstruction) return false;
        if (task.getTaskType() == Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT && Defines.ENGINE_BASED_CONVERTING_FOR_AOS) {
            return false;
        }
        if (task.getTaskType() == TASK_DO_WATER_CARRY) {
            if (!factory.isFactoryByTheShore()) return false;
            if (Math.abs(map.getTileWaters()[task.getTarget().getAiCallCarrier().getTileRendezvous().row][task.getTarget().getAiCallCarrier().getTileRendezvous().column]) !=
                    Math.abs(map.getTileWaters()[factory.getSafeRowLATER()][factory.getSafeColLATER()])) {
                return false;
            }
        }
        return true;
    }

    private boolean isNeutralWantsToAttack(Unit actor, Unit target, AiTask t) {
        // animals attack only units they see
        boolean probablyAttack = actor.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE) || (actor.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED) && actor.isUnitInjured());
        // Only TASK_ATTACK_ENEMY_UNIT qualifies, so neutral units never take TC or building
        // attacks.
        return t.getTaskType() == Ai.TASK_ATTACK_ENEMY_UNIT && (probablyAttack && actor.canSeeUnit(target) != null);
    }

    /**
     * With u null every own unit is paired with every task it suits, and for non-neutral players
     * each TC and each factory in playerUnits is paired again as a producer, so a factory unit can
     * appear twice, once as doer and once for production. With a given u only that unit is paired
     * and no production pairs are made. ignoreSingleTask is the inverse of instinctOnly.
     */
    public ArrayList<AiPossAssign> generateAssignments(Unit u, ArrayList<AiTask> listTasksCollected, InfoLists
            lists, boolean instinctOnly) {
        boolean ignoreSingleTask = !instinctOnly;
        ArrayList<AiPossAssign> listPossAssignCollected = new ArrayList<>();
        for (AiTask tempAiTask : listTasksCollected) {
            if (u == null) {
                for (Unit unitCharacter : lists.playerUnits) {
                    if (isTaskSuitable(unitCharacter, tempAiTask, ignoreSingleTask, false, lists)) {
                        listPossAssignCollected.add(new AiPossAssign(tempAiTask, unitCharacter, false));
                        tempAiTask.hasPossibleAssignmentNOTUSED = true;
                    }
                }
                if (!player.isNeutral()) {
                    //add TCs for idling productions
                    for (TCInfoKeeper tcInfoKeeper : lists.playerTC) {
                        Unit unitCharacter = tcInfoKeeper.unitTC;
                        if (isTaskSuitable(unitCharacter, tempAiTask, ignoreSingleTask, true, lists)) {
                            listPossAssignCollected.add(new AiPossAssign(tempAiTask, unitCharacter, true));
                            tempAiTask.hasPossibleAssignmentNOTUSED = true;
                        }
                    }
                    //add all other factories for idling factories
                    for (Unit u2 : lists.playerUnits) {
                        if (u2.isFactory()) {
                            if (isTaskSuitable(u2, tempAiTask, ignoreSingleTask, true, lists)) {
                                listPossAssignCollected.add(new AiPossAssign(tempAiTask, u2, true));
                                tempAiTask.hasPossibleAssignmentNOTUSED = true;
                            }
                        }
                    }
                }
            } else {
                if (isTaskSuitable(u, tempAiTask, ignoreSingleTask, false, lists)) {
                    listPossAssignCollected.add(new AiPossAssign(tempAiTask, u, false));
                    tempAiTask.hasPossibleAssignmentNOTUSED = true;
                }
            }

        }
        return listPossAssignCollected;
    }

    /**
     * All unit pairs are scored before any production pair, so every doer score exists by the time
     * production is scored.
     */
    public void generateAssignmentScores(ArrayList<AiPossAssign> listPossAssignCollected, InfoLists lists, boolean
            instinctOnly) {
        for (int i = 0; i < listPossAssignCollected.size(); i++) {
            AiPossAssign possAss = listPossAssignCollected.get(i);
            if (!possAss.forProduction) {
                AiScoring.genPossibleAssignmentScore(this, possAss, lists, instinctOnly);
            }
        }
        for (int i = 0; i < listPossAssignCollected.size(); i++) {
            AiPossAssign possAss = listPossAssignCollected.get(i);
            if (possAss.forProduction) {
                AiScoring.genPossibleAssignmentScore(this, possAss, lists, instinctOnly);
            }
        }
    }

    /**
     * Sorts pairs ascending by score and walks from the end, so the best pair claims its doer
     * first. A pair fails when the doer already holds a task or the task is full, and a successful
     * one arms the chosen spell. Collections.sort is stable, so equal scores keep gather order and
     * the later-gathered pair wins. Production pairs are left for assignTasksToFactories2. Returns
     * whether at least one pair was assigned.
     */
    public boolean assignTasksToDoers(ArrayList<AiPossAssign> listPossAssignCollected, boolean skipLongTermTask) {
        String taskTypeName;
        if (doLog) {
            Log.v("AI", "assignTasksToDoers sort start");
        }
        if (player.isNeutral()) {
            Log.v("AI", "neutral scores");
        }
        Collections.sort(listPossAssignCollected, new ListPossAssignCollectedComparator());
        if (doLog) {
            Log.v("AI", "assignTasksToDoers sort end");
        }
        boolean wasSuccessAssign = false;
        for (int i = listPossAssignCollected.size() - 1; i >= 0; --i) {
            AiPossAssign possAss = listPossAssignCollected.get(i);
            taskTypeName = getTaskTypeName(possAss.task.getTaskType());
            if (doLog) {
                Log.v("AI", "SCORED :" + taskTypeName + " score:" + possAss.score + " target:" + Unit.logMeSafe(possAss.task.getTarget()) + " actor:" + Unit.logMeSafe(possAss.possibleTaskDoer));
            }
            if (!possAss.forProduction) {
                if (possAss.task.assign(possAss.possibleTaskDoer, possAss.score)) {
                    generateBestSpellcastOnTarget(possAss.task, possAss.possibleTaskDoer, possAss, skipLongTermTask);
                    wasSuccessAssign = true;
                }
            }
        }
        return wasSuccessAssign;
    }

    public void generateBestSpellcastOnTarget(AiTask possAss, Unit possibleTaskDoer, AiPossAssign realPossAss, boolean instinctOnly) {
        // Summon tasks pick the best castable summoning now; other tasks use the effect stored on
        // the pair, and nothing is armed when it is null. Effects land in the spellcast slot that
        // fitUnitToLists clears at the next init.
        if (possAss.getTaskType() == TASK_SUMMON_NEW_UNIT) {
            Const.EffectDef effectDef = possibleTaskDoer.getBestCastableSummoning(instinctOnly);
            if (effectDef != null) {
                EffectManager.setWeaponEffect(possibleTaskDoer, Unit.WEAPON_EFFECT_SLOT_SPELLCAST, effectDef.effectDefID);
            }
        } else {
            if (realPossAss.usableWeaponEffectAsSpell != null) {
                EffectManager.setWeaponEffect(possibleTaskDoer, Unit.WEAPON_EFFECT_SLOT_SPELLCAST, realPossAss.usableWeaponEffectAsSpell);
            }
        }
    }

    public AiTask getBestAssignmentAndActivateSpells(ArrayList<AiPossAssign> listPossAssignCollected,
                                                     boolean skipLongTermTask) {
        String taskTypeName;
        // After the ascending sort the last pair has the highest score; among ties the one
        // gathered last wins. The task is returned without AiTask.assign, so its count and the
        // unit's task are not changed here.
        Collections.sort(listPossAssignCollected, new ListPossAssignCollectedComparator());
        int lastItem = listPossAssignCollected.size() - 1;
        if (lastItem >= 0) {
            AiPossAssign possAss = listPossAssignCollected.get(lastItem);
            taskTypeName = getTaskTypeName(possAss.task.getTaskType());

            if (doLog) {
                Log.v("AI", "BEST_TASK! :" + taskTypeName + " score:" + possAss.score + " target:" + Unit.logMeSafe(possAss.task.getTarget()) + " actor:" + Unit.logMeSafe(possAss.possibleTaskDoer) + "spell to be activated:" + possAss.usableWeaponEffectAsSpell);
            }
            generateBestSpellcastOnTarget(possAss.task, possAss.possibleTaskDoer, possAss, skipLongTermTask);
            return possAss.task;
        }
        return null;
    }

    /**
     * Maps a task to the unit type a factory should make for it, or -1 when none applies; task
     * types without a case here, such as fleeing, friendly spells, summoning and wandering, always
     * give -1. toCheckNav is drawn only for TC runs and passed only to the siege choice.
     */
    public int getTypeTobuildIfGivenTaskNeeded(Unit factory, AiTask tempAiTask, boolean onlyTC, InfoLists lists) {
        int result = -1;
        boolean toCheckNav = onlyTC ? factory.getRandomIsWaterToBeManufactured(null) : false;
        TCInfoKeeper tcInfoKeeper = null;

        switch (tempAiTask.getTaskType()) {
            case Ai.TASK_EXPLORING:
                result = AiProduction.getExplorer(factory);
                break;
            case Ai.TASK_BUILD_BRIDGE:
                result = AiProduction.getBuilder(factory);
                break;
            case Ai.TASK_BUILD_CASTLE:
            case Ai.TASK_BUILD_DEFENSE_WALL:
            case Ai.TASK_TC_BUILD_DEFENSE:
            case Ai.TASK_BUILD_FACTORY:
            case Ai.TASK_BUILD_TECH_CENTER:
                result = AiProduction.getBuilder(factory);
                break;
            case Ai.TASK_DO_WATER_CARRY:
                result = AiProduction.getWaterCarrier(factory);
                break;
            case Ai.TASK_HEAL_UNIT:
                result = AiProduction.getHealer(factory);
                break;
            case Ai.TASK_MEND_UNIT:
                result = AiProduction.getMender(factory);
                break;
            case Ai.TASK_TC_GO_DEFEND:
                // Finds the keeper for this factory; a factory that is not a TC has none and falls
                // back to the cheap field attacker.
                for (TCInfoKeeper cats : lists.playerTC) {
                    if (cats.unitTC == factory) tcInfoKeeper = cats;
                }
                if (tcInfoKeeper != null) {
                    // The no-unit id means suggestUnitToBuild counted no threat type for this TC.
                    if (tcInfoKeeper.unitTypeToBuildForDefense != Game.units.getNoUnitTypeID()) {
                        result = tcInfoKeeper.unitTypeToBuildForDefense;
                        break;
                    }
                }
                result = AiProduction.getFieldAttackerCheap(factory);
                break;
            case Ai.TASK_ATTACK_ENEMY_UNIT:
                // The counter unit is picked for water when the target can swim.
                boolean isWaterCurrently = tempAiTask.getTarget().canSwim();
                int possibleResult = tempAiTask.getTarget().getBestAgainstMeForProduction(player.controller, isWaterCurrently, factory, false);
                // Local copy of the static flag, with the same value.
                boolean doLog = Ai.doLog;
                if (doLog) {
                    Log.v("AI", "TCPROD: start based on this:" + Unit.logMeSafe(possibleResult) + " <- " + possibleResult);
                }
                // an upgrade tech is checked first, then a property changer tech
                boolean hasTechTaskAndNotCompleted = AiDifficultyManager.hasAbility(player.controller, AiDifficulty.EAblility.UPGRADE_TECHS);
                boolean hasNotImplementedTechChangerTasks = AiDifficultyManager.hasAbility(player.controller, AiDifficulty.EAblility.PROP_CHG_TECHS);
                if (hasTechTaskAndNotCompleted || hasNotImplementedTechChangerTasks) {
                    // techs are only considered for factories away from war
                    EWarTile unitDistanceOfWar = lists.getUnitDistanceOfWar(factory);
                    // Only an existing type and a factory on a PEACE tile can swap to a
                    // technology.
                    if (possibleResult != -1 && unitDistanceOfWar == EWarTile.PEACE) {
                        if (hasTechTaskAndNotCompleted) {
                            possibleResult = getTypeToBuildUpgradeTech(factory, possibleResult);
                            if (doLog) {
                                Log.v("AI", "TCPROD: changed to getTypeToBuildUpgradeTech:" + Unit.logMeSafe(possibleResult) + " <- " + possibleResult);
                            }
                        }
                        if (hasNotImplementedTechChangerTasks) {
                            possibleResult = getTypeToBuildOrItsPropertyChangerTechMaybe(factory, possibleResult, lists);
                            if (doLog) {
                                Log.v("AI", "TCPROD: changed to getTypeToBuildPropertyChangerTech:" + Unit.logMeSafe(possibleResult) + " <- " + possibleResult);
                            }
                        }
                    }
                }

                result = possibleResult;
                break;
            case Ai.TASK_TC_OCCUPY_ENEMY:
            case Ai.TASK_TC_OCCUPY_NEUTRAL:
                result = AiProduction.getFastTCOccupier(factory);
                break;
            case Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
                result = AiProduction.getConverter(factory);
                break;
            case Ai.TASK_ATTACK_ENEMY_BUILDING:
            case Ai.TASK_TC_ATTACK:
                result = AiProduction.getSiegeRangeAttacker(factory, toCheckNav);
                break;
        }
        if (doLog) {
            Log.v("AI", "TCPROD: finally suggested, building: " + "task type:" + getTaskTypeName(tempAiTask.getTaskType()) + " builder:" + Unit.logMeSafe(factory) + " tobuild:" + Unit.logMeSafe(result) + " <- " + result);
        }
        return result;
    }

    /**
     * Returns the first buildable property-changer technology from Game.getBuildableTechnologies
     * that targets the original type and that this factory can build; with no match, a null list
     * or an original that is itself a technology, the original id is returned.
     */
    private int getTypeToBuildOrItsPropertyChangerTechMaybe(Unit factory, int originalTypeIDToBuild, InfoLists lists) {
        Unit originalTypeToBuild = UnitSamples.getSample(originalTypeIDToBuild);
        // no property changer tech while any TC is already researching a technology
        for (TCInfoKeeper tcInfoKeeper : lists.playerTC) {
            Unit.ParamToBuild buildInFactory = tcInfoKeeper.unitTC.currentlyBuilding;
            if (buildInFactory != null) {
                Unit buildInFactoryTechOrNewBase = UnitSamples.getSample(buildInFactory.getCreateUnitType());
                if (buildInFactoryTechOrNewBase.isTechnology) {
                    return originalTypeIDToBuild;
                }
            }
        }

        // Technologies are never swapped for further technologies.
        if (!originalTypeToBuild.isTechnology) {
            int[] tileVisibleTechnologies = Game.getBuildableTechnologies();
            if (tileVisibleTechnologies != null) {
                for (int currentTech : tileVisibleTechnologies) {
                    Unit currentTechUnit = UnitSamples.getSample(currentTech);
                    if (currentTechUnit.isPropChanger()) {
                        if (currentTechUnit.isValidTarget(originalTypeToBuild.type)) {
                            if (factory.isFactoryCanBuildUnitType(currentTech, true)) {
                                return currentTech;
                            }
                        }
                    }
                }
            }
        }
        return originalTypeIDToBuild;
    }


    /**
     * For an upgradable unit, walks the grantor techs of its first upgrade and keeps the last one
     * the factory can build that no other building is already producing. Example: grantors [a, b],
     * both buildable and free, give b. Non-upgradable units, or an upgrade without grantors, keep
     * the original id.
     */
    private int getTypeToBuildUpgradeTech(Unit factory, int originalUnitTypeID) {
        Unit originalUnit2 = UnitSamples.getSample(originalUnitTypeID);
        if (originalUnit2.isUnitUpgradable()) {
            Unit.UnitUpgradeDef upgradeFirst = originalUnit2.getUpgradeFirst();
            if (upgradeFirst.getGrantorTech() != null) {
                for (Integer grantorTech : upgradeFirst.getGrantorTech()) {
                    int upgradeTech2 = grantorTech;
                    if (factory.isFactoryCanBuildUnitType(upgradeTech2)) {
                        Unit currentBuilding = player.findBuildingThatIsBuildingThis(upgradeTech2);
                        if (currentBuilding != null && currentBuilding != factory) {
                            continue; // already researched by another building
                        }
                        if (doLog) {
                            Log.v("AI", "TCPROD: suggested:" + Unit.logMeSafe(upgradeTech2) + " <- " + upgradeFirst.getGrantorTech());
                        }
                        originalUnitTypeID = upgradeTech2;
                    }
                }
            }
        }
        return originalUnitTypeID;
    }

    /**
     * Only tasks with no unit assigned are given to production. A factory is used at most once per
     * run through usedFactories, and is skipped when switching would lose turns, when it is still
     * being built, or when it is researching a technology. Attack-like tasks against passive
     * targets are skipped. If no type is found the factory keeps its current production. The same
     * list is returned, grown by the factory used.
     */
    public ArrayList<Unit> assignTasksToFactoriesSub2(AiTask possAss, Unit possibleTaskDoer, ArrayList<Unit> usedFactories, InfoLists lists) {
        if (possAss.countAssignments == 0) {
            Unit theTC = null;

            boolean TCAble = true;
            if (possibleTaskDoer.isProducingCurrently()) {
                if (possibleTaskDoer.currentlyBuilding.getTurnsLossIfBuildChanging() > 0) {
                    TCAble = false;//changing the current production would lose turns
                }
            }

            if (TCAble) {
                theTC = possibleTaskDoer;
                if (usedFactories.contains(theTC)) theTC = null;
                else if (theTC.isUnderConstruction) theTC = null;
                else if (theTC.isProducingCurrently() && UnitSamples.getSample(theTC.currentlyBuilding.getCreateUnitType()).isTechnology) {
                    theTC = null; //do not interrupt a technology research
                }
            }
            if (theTC != null) {
                if (possAss.isAttackLikeTask()) {
                    if (possAss.getTarget().isPassiveUnitForAiTargeting()) {
                        theTC = null;
                    }
                }
            }
            if (theTC != null) {
                // onlyTC true lets getTypeTobuildIfGivenTaskNeeded draw the random water choice
                // for siege units.
                int unitTypeTobuildIfGivenTaskNeeded = getTypeTobuildIfGivenTaskNeeded(theTC, possAss, true, lists);
                if (unitTypeTobuildIfGivenTaskNeeded != -1) {
                    if (doLog) {
                        Log.e("AI", "ASSIGNED TC " + "type:" + getTaskTypeName(possAss.getTaskType()) + " TAskTarget:" + Unit.logMeSafe(possAss.getTarget()) + " Tc:" + Unit.logMeSafe(theTC) + " toBuild:" + Unit.logMeSafe(unitTypeTobuildIfGivenTaskNeeded));
                    }
                    setFactoryToBuildThis(theTC, unitTypeTobuildIfGivenTaskNeeded);
                    usedFactories.add(theTC);
                }
            }
        }
        return usedFactories;
    }

    public void setFactoryToBuildThis(Unit factoryOrArmory, int unitTypeTobuildIfGivenTaskNeeded) {
        // Replaces the factory's current production with the given type, building the info without
        // UI and placing the build at the factory's own tile.
        Unit.ParamToBuildClassInfoGrabber buildInfoGrabber = Unit.getBuildInfoUnitNoUi(unitTypeTobuildIfGivenTaskNeeded);
        Unit.ParamToBuild params = new Unit.ParamToBuild(factoryOrArmory.getSafeRow(), factoryOrArmory.getSafeCol(),
                factoryOrArmory, null, unitTypeTobuildIfGivenTaskNeeded, true, buildInfoGrabber);
        factoryOrArmory.currentlyBuildingSet(params, Defines.DEV_DEBUG);
    }

    /**
     * Walks from the end of the list that assignTasksToDoers sorted ascending, so the best-scored
     * production pairs claim factories first; the list must already be sorted.
     */
    public void assignTasksToFactories2(ArrayList<AiPossAssign> listPossAssignCollected, InfoLists lists) {
        ArrayList<Unit> usedFactories = new ArrayList<>();
        for (int i = listPossAssignCollected.size() - 1; i >= 0; --i) {
            AiPossAssign possAss = listPossAssignCollected.get(i);
            if (possAss.forProduction) {
                usedFactories = assignTasksToFactoriesSub2(possAss.task, possAss.possibleTaskDoer, usedFactories, lists);
            }
        }
    }

    /**
     * Scans the whole map for own finished factories with nothing in production and gives each its
     * default product; a factory with no default (-1) stays idle and is logged.
     */
    public void assignTasksToNotWorkingFactories() {
        Unit factoryOrArmory = null;
        int defaultUnitType = -1;
        for (int u = 0; u < this.map.getTileUnits().length; u++) {
            for (int w = 0; w < this.map.getTileUnits()[u].length; w++) {
                Unit unitOnTile = this.map.getTileUnits()[u][w];
                if (unitOnTile != null) {
                    if (unitOnTile.isFactory()) {
                        if (!unitOnTile.isUnderConstruction) {
                            if (unitOnTile.getPlayer() == this.player) {
                                if (unitOnTile.currentlyBuilding == null) {
                                    factoryOrArmory = unitOnTile;
                                    defaultUnitType = AiProduction.getDefaultProduction(factoryOrArmory);
                                    if (defaultUnitType != -1) {
                                        setFactoryToBuildThis(factoryOrArmory, defaultUnitType);
                                        if (doLog) {
                                            Log.e("AI", "NONWORKING: ASSIGNED TC " + "type:!DEFAULT! Tc:" + Unit.logMeSafe(factoryOrArmory) + " tobuild:" + Unit.logMeSafe(defaultUnitType));
                                        }
                                    } else {
                                        Log.e("AI", "NONWORKING: ASSIGNED TC " + "type:!DEFAULT! Tc:" + Unit.logMeSafe(factoryOrArmory) + " tobuild:" + Unit.logMeSafe(defaultUnitType));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers own units holding a task, phase by phase from 0 to EXEC_OTHERS, keeping playerUnits
     * order inside a phase. Example: A heals (4), B has a default task (7), C mends (5), giving A,
     * C, B. Units without a task, and TCs, are never returned; the array is sized for all units
     * and passed through Defines.unitArrayShrink.
     */
    public Unit[] returnUnitsToExecuteTheirTasks(InfoLists lists) {
        Unit[] returnArr = new Unit[lists.playerUnits.size()];
        int affectedUnits = 0;
        for (int phase = 0; phase <= EXEC_OTHERS; phase++) {
            for (int i = 0; i < lists.playerUnits.size(); i++) {
                Unit unit = lists.playerUnits.get(i);
                String taskTypeName;
                if (unit.getAiTask() != null) {
                    if (unit.getAiTask().execOrder == phase) {
                        returnArr[affectedUnits] = unit;
                        affectedUnits++;
                        taskTypeName = getTaskTypeName(unit.getAiTask().getTaskType());
                        if (doLog) {
                            Log.e("AI", "EXEC : " + "unit:" + Unit.logMeSafe(unit) + " order:" + unit.getAiTask().execOrder + " task:" + taskTypeName);
                        }
                    }
                }
            }
        }
        return Defines.unitArrayShrink(returnArr);
    }

    /**
     * MIN_VALUE in putTaskWithPrior means no enemy threatens the TC.
     */
    class TaskPriorResult {
        int putTaskWithPrior = Integer.MIN_VALUE;
        int countFirstPriorAttackers = 0;
    }

    /**
     * Per-turn lists of the visible units and the war distance of every tile.
     */
    class InfoLists {
        ArrayList<Unit> visibleEnemyUnits;
        ArrayList<Unit> visibleEnemyTC;
        ArrayList<TCInfoKeeper> playerTC;
        ArrayList<Unit> visibleNeutralTC;
        ArrayList<Unit> playerUnits;
        /**
         * Filled by isTaskSuitable as bridge tasks are checked; theBridgeWorker is the recorded
         * builder with the lowest id.
         */
        ArrayList<Unit> playerBridgeWorkers;
        ArrayList<Unit> visibleAllyUnits;
        ArrayList<Unit> visibleAllyTC;
        boolean playerHasMender;
        boolean playerHasHealer;
        Unit theBridgeWorker;
        /**
         * One entry per map tile, each starting at PEACE; updateTileInfoSetValue only moves them
         * closer.
         */
        TileInfo[][] tileInfo;

        public InfoLists(WorldMap map) {
            playerHasMender = false;
            playerHasHealer = false;
            visibleEnemyUnits = new ArrayList<>();
            visibleEnemyTC = new ArrayList<>();
            playerTC = new ArrayList<>();
            visibleNeutralTC = new ArrayList<>();
            playerUnits = new ArrayList<>();
            playerBridgeWorkers = new ArrayList<>();
            visibleAllyUnits = new ArrayList<>();
            visibleAllyTC = new ArrayList<>();
            initTileInfoArray(map);
        }

        private void initTileInfoArray(WorldMap map) {
            tileInfo = new TileInfo[map.mapSizeRows][map.mapSizeColumns];
            for (int row = 0; row < tileInfo.length; row++) {
                for (int col = 0; col < tileInfo[row].length; col++) {
                    tileInfo[row][col] = new TileInfo(EWarTile.PEACE);
                }
            }
        }

        public TileInfo getTileInfo(WorldMap.TileLocation location) {
            // Negative coordinates give null, which getUnitDistanceOfWar reads as PEACE.
            if (location.row < 0 || location.column < 0){
                return null;
            }
            return tileInfo[location.row][location.column];
        }

        EWarTile getUnitDistanceOfWar(Unit target) {
            TileInfo targetUnitTileInfo = getTileInfo(target.getSafeLocation());
            EWarTile distance = EWarTile.PEACE;
            if (targetUnitTileInfo != null) {
                distance = targetUnitTileInfo.distanceFromWar;
            }
            return distance;
        }
    }

    class TileInfo {
        public TileInfo(EWarTile distanceFromWar) {
            this.distanceFromWar = distanceFromWar;
        }

        EWarTile distanceFromWar = EWarTile.PEACE;
    }

    /**
     * IN_RANGE is ordinal 0 and PEACE ordinal 3, lower meaning closer to enemy reach;
     * updateTileInfoSetValue writes a level only when it is below the tile's current one.
     */
    enum EWarTile {
        IN_RANGE, //do not change enum order, algorithm depends on it
        ONE_TURN,
        FEW_TURNS,
        PEACE
    }

    /**
     * Pairs an own TC with the counter type suggested by suggestUnitToBuild; the no-unit id from
     * Game.units marks that no suggestion was made, and TASK_TC_GO_DEFEND production then falls
     * back to a cheap field attacker.
     */
    class TCInfoKeeper {
        public TCInfoKeeper(Unit unitTC) {
            this.unitTC = unitTC;
            unitTypeToBuildForDefense = Game.units.getNoUnitTypeID();
        }

        Unit unitTC;
        public int unitTypeToBuildForDefense;
    }

    public class ListPossAssignCollectedComparator implements Comparator<AiPossAssign> {
        @Override
        public int compare(AiPossAssign lhs, AiPossAssign rhs) {
            // Orders by ascending score.
            try {
                float scoreLhs = lhs.score;
                float scoreRhs = rhs.score;
                if (scoreLhs > scoreRhs) {
                    return 1;
                } else if (scoreRhs > scoreLhs) {
                    return -1;
                }
            } catch (Exception e) {
                // unscored assignments count as equal
            }
            return 0;
        }
    }

    /**
     * A candidate job plus its assignment state. priority is the task id itself through getPri;
     * priorityModifier holds the weight set when gathering (threat priority, bridge score from 0
     * to 15, or -1 for ally care); extraData is set only for defend tasks, as the first-priority
     * attacker count; countAssignments counts doers that accepted it, and taskDoer holds the
     * latest one.
     */
    public class AiTask {
        int priorityModifier;
        Unit taskDoer;
        boolean hasPossibleAssignmentNOTUSED = false;
        public int countAssignments;
        int extraData = 0;
        private Unit target;
        private int taskType;
        private WorldMap.TileLocation targetLocation;
        /**
         * Every task starts in the last phase; setExecOrder can only move it earlier.
         */
        private int execOrder = EXEC_OTHERS;
        int priority;

        public AiTask(int typeArg, int priorityModifier, Unit targetArg) {
            setTaskType(typeArg);
            priority = getPri(typeArg);
            this.priorityModifier = priorityModifier;
            setTarget(targetArg);
            countAssignments = 0;
        }

        /**
         * Used for bridge tasks, which name a tile and no target unit.
         */
        public AiTask(int typeArg, int priorityModifier, Unit targetArg, WorldMap.TileLocation targetLocation) {
            setTaskType(typeArg);
            priority = getPri(typeArg);
            this.priorityModifier = priorityModifier;
            setTarget(targetArg);
            this.setTargetLocation(targetLocation);
            countAssignments = 0;
            extraData = 0;
        }


        public AiTask(int typeArg, int priorityModifier, Unit targetArg, int extraData) {
            setTaskType(typeArg);
            priority = getPri(typeArg);
            this.priorityModifier = priorityModifier;
            setTarget(targetArg);
            countAssignments = 0;
            this.extraData = extraData;
        }

        /**
         * Besides attacks on units and TCs, covers occupy, summon and enemy-spell tasks;
         * production for these is skipped when the target is passive.
         */
        public boolean isAttackLikeTask() {
            return (getTaskType() == TASK_TC_ATTACK || getTaskType() == TASK_TC_OCCUPY_ENEMY || getTaskType() == TASK_TC_OCCUPY_NEUTRAL ||
                    getTaskType() == TASK_ATTACK_ENEMY_UNIT || getTaskType() == TASK_SUMMON_NEW_UNIT
                    || getTaskType() == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT);
        }

        public int getExecOrder() {
            return execOrder;
        }

        /**
         * Only lowers the phase: default EXEC_OTHERS, a heal check sets 4, and a later mend check
         * asking for 5 is ignored.
         */
        public void setExecOrder(int order) {
            if (order < execOrder) {
                execOrder = order;
            }
        }

        /**
         * Any doer can be passed despite the parameter name. A unit holds at most one task, so a
         * doer that already has one is refused, as is a full task. For water carry the calling
         * unit must also accept this carrier through assignCalledCarrier, or nothing is recorded.
         */
        public boolean assign(Unit TC, float score) {
            if (TC.getAiTask() != null) {
                return false;
            }
            String taskTypeName;
            taskTypeName = getTaskTypeName(getTaskType());
            if (doLog) {
                Log.v("AI", "ASSIGN :" + taskTypeName + " score:" + score + " target:" + Unit.logMeSafe(getTarget()) + " TO:" + Unit.logMeSafe(TC));
            }
            if (isAssigned()) {
                return false;
            } else {
                // A refused carrier leaves countAssignments unchanged, so another carrier pair can
                // still claim the task.
                if (getTaskType() == TASK_DO_WATER_CARRY) {
                    if (!getTarget().assignCalledCarrier(TC)) {
                        return false;
                    }
                }
                TC.setAiTask(this, score);
                taskDoer = TC;
                ++countAssignments;
                if (doLog) {
                    Log.e("AI", "ASSIGN SUCCESS");
                }
                return true;
            }
        }

        /**
         * Occupy, carry and spell tasks take one doer. A defend task is full once its doer count
         * reaches extraData, and otherwise falls through to the general cap of three. So a defend
         * task with no first-priority attackers (extraData 0) is full from the start and can only
         * be taken by production, and one with five attackers still stops at three.
         */
        public boolean isAssigned() {//todo here make the number of assignable dynamic
            if (getTaskType() == TASK_TC_OCCUPY_ENEMY || getTaskType() == TASK_TC_OCCUPY_NEUTRAL
                    || getTaskType() == TASK_DO_WATER_CARRY || getTaskType() == TASK_SPELL_ON_FRIENDLY_UNIT
                    || getTaskType() == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT) {
                return countAssignments > 0;
            } else if (getTaskType() == TASK_TC_GO_DEFEND) {
                // extraData holds the number of first priority attackers
                if (extraData <= countAssignments) {
                    return true;
                }
            }
            return countAssignments > 2;
        }

        public int getTaskType() {
            return taskType;
        }

        public String getTaskTypeText() {
            return getTaskTypeName(taskType);
        }

        public void setTaskType(int typeArg) {
            taskType = typeArg;
        }

        public Unit getTarget() {
            return target;
        }

        public void setTarget(Unit targetArg) {
            target = targetArg;
        }

        /**
         * A stored tile location wins over the target unit's position, which bridge tasks rely on
         * since they have no target unit.
         */
        public WorldMap.TileLocation getLocationOfAnyTarget() {
            if (getTargetLocation() != null) {
                return getTargetLocation();
            } else {
                return getTarget().getSafeLocation();
            }
        }

        public WorldMap.TileLocation getTargetLocation() {
            return targetLocation;
        }

        public void setTargetLocation(WorldMap.TileLocation targetLocation) {
            this.targetLocation = targetLocation;
        }
    }

    public class AiPossAssign {
        AiTask task;
        Unit possibleTaskDoer;
        /**
         * Boxed, so it stays null until the pair is scored.
         */
        Float score;
        /**
         * Effect id armed in the spellcast slot when the pair is activated; null arms nothing.
         */
        Integer usableWeaponEffectAsSpell;
        boolean forProduction;

        public AiPossAssign(AiTask tt, Unit taskDoer, boolean forProduction) {
            this.task = tt;
            this.possibleTaskDoer = taskDoer;
            this.forProduction = forProduction;
        }
    }

    /**
     * Fixed-width names of twelve characters keep log columns aligned; an unknown type gives null.
     */
    public static String getTaskTypeName(int taskType) {
        String toReturn = null;
        switch (taskType) {
            case TASK_DO_WATER_CARRY:
                toReturn = "DO_CARRY    ";
                break;
            case TASK_EXPLORING:
                toReturn = "EXPLORATION_";
                break;
            case TASK_WANDERING_AROUND:
                toReturn = "WANDERING___";
                break;
            case TASK_BUILD_BRIDGE:
                toReturn = "BUILD_BRIDGE";
                break;
            case TASK_BUILD_CASTLE:
                toReturn = "BUILD_CASTLE";
                break;
            case TASK_BUILD_TECH_CENTER:
                toReturn = "BUILD_TECH__";
                break;
            case TASK_BUILD_DEFENSE_WALL:
                toReturn = "BUILD_WALL__";
                break;
            case TASK_BUILD_FACTORY:
                toReturn = "BUILDFACTORY";
                break;
            case TASK_ATTACK_ENEMY_BUILDING:
                toReturn = "BUILD_ATTACK";
                break;
            case TASK_TC_BUILD_DEFENSE:
                toReturn = "BUILD TC DEF";
                break;
            case TASK_SPELL_ON_FRIENDLY_UNIT:
                toReturn = "ENCHANT_ALLY";
                break;
            case TASK_MEND_UNIT:
                toReturn = "MEND_UNIT   ";
                break;
            case TASK_HEAL_UNIT:
                toReturn = "HEAL_UNIT___";
                break;
            case TASK_SAVE_OWN_ASS:
                toReturn = "SAVE_MY_ASS_";
                break;
            case TASK_ATTACK_ENEMY_UNIT:
                toReturn = "ENEMY_ATTACK";
                break;
            case TASK_TC_OCCUPY_NEUTRAL:
                toReturn = "NEUTR_OCCUPY";
                break;
            case TASK_TC_OCCUPY_ENEMY:
                toReturn = "ENEMY_OCCUPY";
                break;
            case TASK_TC_ATTACK:
                toReturn = "TC____ATTACK";
                break;
            case TASK_TC_GO_DEFEND:
                toReturn = "GO____DEFEND";
                break;
            case TASK_SUMMON_NEW_UNIT:
                toReturn = "SUMMON_UNIT ";
                break;
            case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
                toReturn = "CONVERT_____";
                break;
        }
        return toReturn;
    }

    /**
     * Shorter labels for the debug overlay; an unknown type gives null.
     */
    public static String getTaskTypeNameShort(int taskType) {
        String toReturn = null;
        switch (taskType) {
            case TASK_BUILD_BRIDGE:
                toReturn = "BUILD_BRIDGE";
                break;
            case TASK_BUILD_CASTLE:
                toReturn = "BUILD_CASTLE";
                break;
            case TASK_BUILD_TECH_CENTER:
                toReturn = "BUILD_TECH";
                break;
            case TASK_DO_WATER_CARRY:
                toReturn = "CARRY";
                break;
            case TASK_BUILD_FACTORY:
                toReturn = "BUILD_FACT";
                break;
            case TASK_MEND_UNIT:
                toReturn = "MEND";
                break;
            case TASK_HEAL_UNIT:
                toReturn = "HEAL";
                break;
            case TASK_BUILD_DEFENSE_WALL:
                toReturn = "BUILD_WALL";
                break;
            case TASK_ATTACK_ENEMY_BUILDING:
                toReturn = "ATTACK_BLD";
                break;
            case TASK_TC_BUILD_DEFENSE:
                toReturn = "BUILD_DEF";
                break;
            case TASK_SPELL_ON_FRIENDLY_UNIT:
                toReturn = "SPELL_ALLY";
                break;
            case TASK_SAVE_OWN_ASS:
                toReturn = "FLEE";
                break;
            case TASK_ATTACK_ENEMY_UNIT:
                toReturn = "ATTACK";
                break;
            case TASK_TC_OCCUPY_NEUTRAL:
                toReturn = "OCCUPY_NEUTR";
                break;
            case TASK_TC_OCCUPY_ENEMY:
                toReturn = "OCCUPY";
                break;
            case TASK_TC_ATTACK:
                toReturn = "TC_ATTACK";
                break;
            case TASK_TC_GO_DEFEND:
                toReturn = "DEFEND";
                break;
            case TASK_SUMMON_NEW_UNIT:
                toReturn = "SUMMON";
                break;
            case TASK_EXPLORING:
                toReturn = "EXPLORE";
                break;
            case TASK_WANDERING_AROUND:
                toReturn = "WANDER";
                break;
            case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
                toReturn = "SPELL_ENEMY";
                break;
        }
        return toReturn;
    }

    /**
     * Clamps a box start to 0.
     */
    private int safeFrom(int val) {
        if (val < 0) {
            val = 0;
        }
        return val;
    }

    /**
     * Clamps an exclusive box end to the map size. Example: safeTo(13, 10) gives 10.
     */
    private int safeTo(int val, int safeVal) {
        if (val >= safeVal) {
            val = safeVal;
        }
        return val;
    }

    /**
     * Identity: the task id is its base priority, so TASK_EXPLORING has 18 and TASK_DO_WATER_CARRY
     * has -1.
     */
    public int getPri(int typeArg) {
        return typeArg;
    }

    /**
     * Appends task type, target and executor to the message; does nothing when doLog is off.
     */
    public void logger(String aiDebug, String message, Unit oneUnit, AiTask aiTask) {
        if (!doLog) return;
        if (aiTask != null) {
            message += "task:" + Ai.getTaskTypeName(aiTask.getTaskType());
            if (aiTask.getTarget() != null) {
                message += " target:" + aiTask.getTarget().logMe();
            }
        }
        if (oneUnit != null) {
            message += " executor:" + oneUnit.logMe();
        }
        Log.v(aiDebug, message);
    }

    public static float boundarize(float origin, float originStart, float originEnd, float targetStart, float
            targetEnd) {
        // Linear map of origin from [originStart, originEnd] onto [targetStart, targetEnd].
        // Example: (10, 0, 40, 0, 15) gives 10 / 40 = 0.25, then 0.25 * 15 = 3.75. The bridge
        // caller passes start 0 and an end of at least 1, so the divisor is never zero there.
        float transformed = (origin - originStart) / (originEnd - originStart);
        transformed = transformed * (targetEnd - targetStart) + targetStart;
        return transformed;
    }
}
