package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

/**
 * Turns an AI task of a unit into the basic task to post.
 */
public class TaskManager {

    public enum EGetCloser {
        FOR_WAYPOINT
    }

    public BasicTaskToPost getBasicTaskToPost(Ai.AiTask aiTask, Unit unit) {
        throw new UnsupportedOperationException("ai");
    }

    /**
     * A move toward the tile as far as the unit's movement reaches (to a free neighbour when the
     * tile itself can't be entered); null when no step gets it there.
     */
    public BasicTaskToPost evaluateGetCloserToBeInRange(int row, int column, boolean inRange, EGetCloser reason, Unit unit) {
        WorldMap map = unit.map;
        WorldMap.TileLocation[] path = map.pathFindingManager.pathFinding.calcUnitPath(unit, column, row, true, map);
        for (WorldMap.TileLocation t : map.getValidAdjacentTiles(row, column)) {
            if (path.length == 0) path = map.pathFindingManager.pathFinding.calcUnitPath(unit, t.column, t.row, true, map);
        }
        if (path.length == 0) return null;
        WorldMap.TileLocation end = path[path.length - 1];
        BasicTaskToPost task = new BasicTaskToPost(1, unit, end.row, end.column);
        task.hLightPath = path;
        task.movementToGiveBack = Math.max(0, unit.getRemainingMovement() - path.length);
        return task;
    }
}
