/*
 * Picks the one step an AI unit takes for its current task. getBasicTaskToPost adjusts the target
 * tile for each task type and sets an action type when the unit still has its action and stands in
 * reach. Otherwise it falls back to evaluateGetCloserToBeInRange, which builds a move with its
 * highlighted path and leftover movement. A null result means the unit does nothing for this task
 * now.
 */
package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;

/**
 * Turns an AI task of a unit into the basic task to post.
 */
public class TaskManager {

    public enum EGetCloser {
        FOR_WAYPOINT, FOR_TASK
    }

    /**
     * The action that does the task now when the unit reaches its target (attack 2, heal 3, mend 4,
     * tower 5, spell 6, buildings 7/8/10/11, bridge 9), else a move toward it; null when neither is possible.
     */
    public BasicTaskToPost getBasicTaskToPost(Ai.AiTask aiTask, Unit unit) {
        // A missing task or unit, or a dead or disabled unit, posts nothing.
        if (aiTask == null || unit == null || !unit.isAlive() || unit.isDisabled()) return null;
        WorldMap map = unit.map;
        Unit target = aiTask.getTarget();
        WorldMap.TileLocation loc = aiTask.getLocationOfAnyTarget();
        // For a target covering several tiles, aim at its tile nearest the unit rather than at the
        // task's location.
        if (target != null && !target.isSingleTiled()) loc = map.getTileClosestUnitTile(target, unit.getSafeRow(), unit.getSafeCol());
        boolean action = unit.isRemainingAction();
        int basicType = 0;
        switch (aiTask.getTaskType()) {
            case Ai.TASK_DO_WATER_CARRY:
                // Heads to the rendezvous tile of the target's carrier call instead of the target
                // itself, and later moves onto that tile, not beside it.
                loc = target.getAiCallCarrier().getTileRendezvous();
                break;
            case Ai.TASK_TC_GO_DEFEND:
                // The unit is already carried by the town centre it defends, so there is nothing
                // more to do.
                if (unit.carriedBy == target) return null;
                break;
            case Ai.TASK_TC_ATTACK:
            case Ai.TASK_ATTACK_ENEMY_UNIT:
            case Ai.TASK_ATTACK_ENEMY_BUILDING:
                if (action && unit.canShootToTile(map, target)) basicType = 2;
                break;
            case Ai.TASK_SUMMON_NEW_UNIT:
                if (!action || EffectManager.getWeaponEffectID(unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST) == null) return null;
                BasicTaskToPost s = new BasicTaskToPost(6, unit, unit.getSafeRow(), unit.getSafeCol());
                s.effectDefID = EffectManager.getWeaponEffectID(unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
                return s;
            case Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
            case Ai.TASK_SPELL_ON_FRIENDLY_UNIT:
                Integer effectID = EffectManager.getWeaponEffectID(unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
                if (effectID == null && !Defines.ENGINE_BASED_CONVERTING_FOR_AOS) return null;
                // Without a spell effect the unit converts, checked by its convert reach. With
                // one, the tile distance must be within the effect's cast range.
                if (action && (effectID == null ? unit.canConvertToTile(map, loc.row, loc.column, 0)
                        : WorldMap.getTileDistance(unit, loc) <= unit.getCastRange(Const.effectDefs.get(effectID)))) {
                    BasicTaskToPost spell = new BasicTaskToPost(6, unit, loc.row, loc.column);
                    spell.effectDefID = effectID;
                    return spell;
                }
                break;
            case Ai.TASK_SAVE_OWN_ASS:
                target = null;
                for (Unit helper : map.getAllPlayerUnits(unit.getPlayer(), 0)) {
                    // Picks the friendly unit that can heal or mend this one and is nearest to it.
                    // On a tie, the earlier unit in the list stays.
                    if (helper != unit && (helper.canHeal() && unit.canBeHealed(helper) || helper.canMend() && unit.canBeMended(helper))
                            && (target == null || WorldMap.getTileDistance(unit, helper.getSafeLocation()) < WorldMap.getTileDistance(unit, target.getSafeLocation()))) target = helper;
                }
                // With no helper, or with one already at distance 1 or 0, no move is needed.
                if (target == null || WorldMap.getTileDistance(unit, target.getSafeLocation()) <= 1) return null;
                loc = target.getSafeLocation();
                break;
            case Ai.TASK_HEAL_UNIT:
                if (action && unit.canHealToTile(map, loc.row, loc.column)) basicType = 3;
                break;
            case Ai.TASK_MEND_UNIT:
                if (action && unit.canMendToTile(map, loc.row, loc.column)) basicType = 4;
                break;
            case Ai.TASK_TC_BUILD_DEFENSE:
            case Ai.TASK_BUILD_FACTORY:
            case Ai.TASK_BUILD_DEFENSE_WALL:
            case Ai.TASK_BUILD_CASTLE:
            case Ai.TASK_BUILD_TECH_CENTER:
                WorldMap.TileLocation place = target.findBuildablePlaceAroundMe(unit);
                // Falls back to any buildable spot around the target when none suits this unit.
                if (place == null) place = target.findBuildablePlaceAroundMe(null);
                if (place == null) return null;
                loc = place;
                // Building needs the unit right beside the place: 5 for a town centre defence, 7
                // for a factory, 8 for a wall, 10 for a castle and 11 for a tech centre.
                if (action && WorldMap.getTileDistance(unit, loc) == 1) basicType = aiTask.getTaskType() == Ai.TASK_TC_BUILD_DEFENSE ? 5
                        : aiTask.getTaskType() == Ai.TASK_BUILD_FACTORY ? 7 : aiTask.getTaskType() == Ai.TASK_BUILD_DEFENSE_WALL ? 8
                        : aiTask.getTaskType() == Ai.TASK_BUILD_CASTLE ? 10 : 11;
                break;
            case Ai.TASK_BUILD_BRIDGE:
                if (map.getTileUnits()[loc.row][loc.column] != null) return null;
                if (action && WorldMap.getTileDistance(unit, loc) == 1) basicType = 9;
                break;
            case Ai.TASK_EXPLORING:
            case Ai.TASK_WANDERING_AROUND:
                ArrayList<WorldMap.TileLocation> around = new ArrayList<>();
                // Exploring scans the whole map for free tiles the player hasn't seen. Wandering
                // scans a square of the movement range for free tiles the unit can move to; for
                // example, range 3 from row 5, column 2 on a 10x10 map covers rows 2 to 8 and
                // columns 0 to 5.
                int reach = aiTask.getTaskType() == Ai.TASK_EXPLORING ? Math.max(map.mapSizeRows, map.mapSizeColumns) : unit.getMovementRange();
                for (int r = Math.max(0, unit.getSafeRow() - reach); r <= Math.min(map.mapSizeRows - 1, unit.getSafeRow() + reach); r++) {
                    for (int c = Math.max(0, unit.getSafeCol() - reach); c <= Math.min(map.mapSizeColumns - 1, unit.getSafeCol() + reach); c++) {
                        if (map.getTileUnits()[r][c] == null && (aiTask.getTaskType() == Ai.TASK_WANDERING_AROUND ? unit.canMoveToTile(map, r, c, null, true)
                                : !unit.getPlayer().isTileKnownToPlayer(r, c))) around.add(map.getTileLocation(r, c));
                    }
                }
                if (around.isEmpty()) return null;
                loc = WorldMap.getRandomTileLocation(around);
                break;
        }
        if (basicType != 0) return new BasicTaskToPost(basicType, unit, loc.row, loc.column);
        // A task that can't act now needs movement left to get closer.
        if (unit.getRemainingMovement() <= 0) return null;
        int t = aiTask.getTaskType();
        // These tasks move onto their tile itself. All others aim for a tile next to it, since
        // they act from beside.
        boolean beside = t != Ai.TASK_DO_WATER_CARRY && t != Ai.TASK_TC_GO_DEFEND && t != Ai.TASK_TC_OCCUPY_ENEMY && t != Ai.TASK_TC_OCCUPY_NEUTRAL
                && t != Ai.TASK_EXPLORING && t != Ai.TASK_WANDERING_AROUND;
        return evaluateGetCloserToBeInRange(loc.row, loc.column, beside, EGetCloser.FOR_TASK, unit);
    }

    /**
     * A move toward the tile as far as the unit's movement reaches (to a free neighbour when the
     * tile itself can't be entered, or always when inRange asks to act on it from beside); null
     * when no step gets it there or it already stands beside it.
     */
    public BasicTaskToPost evaluateGetCloserToBeInRange(int row, int column, boolean inRange, EGetCloser reason, Unit unit) {
        WorldMap map = unit.map;
        // When acting from beside, no direct path is tried; the neighbours of the tile are
        // searched instead.
        WorldMap.TileLocation[] path = inRange ? new WorldMap.TileLocation[0] : map.pathFindingManager.pathFinding.calcUnitPath(unit, column, row, true, map);
        // With no direct path and the unit at distance 1 or 0, the unit is already in place.
        if (path.length == 0 && WorldMap.getTileDistance(unit, row, column) <= 1) return null;
        // The valid neighbours of the tile are tried only when the direct path is empty.
        for (WorldMap.TileLocation t : path.length > 0 ? new ArrayList<WorldMap.TileLocation>() : map.getValidAdjacentTiles(row, column)) {
            WorldMap.TileLocation[] p = map.pathFindingManager.pathFinding.calcUnitPath(unit, t.column, t.row, true, map);
            if (p.length == 0) continue;
            int distance = WorldMap.getTileDistance(p[p.length - 1], row, column);
            // Keeps the path whose end is nearest the tile without ending on it. A neighbour the
            // unit can't path to is skipped.
            if (distance > 0 && (path.length == 0 || distance < WorldMap.getTileDistance(path[path.length - 1], row, column))) path = p;
        }
        if (path.length == 0) return null;
        WorldMap.TileLocation end = path[path.length - 1];
        BasicTaskToPost task = new BasicTaskToPost(1, unit, end.row, end.column);
        task.hLightPath = path;
        // This is the movement left after paying the path cost, never below zero; for example, 5
        // remaining and a cost of 3 give 2 back.
        task.movementToGiveBack = Math.max(0, (int) (unit.getRemainingMovement() - map.pathFindingManager.pathFinding.calcPathCost(unit, path, map)));
        return task;
    }
}
