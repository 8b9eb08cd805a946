package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

/**
 * One task a tap or the AI posts for a unit. Types: 1 move, 2 attack, 3 heal, 4 mend, 5 tower,
 * 6 spell/effect, 7/8/10/11 factory build, 9 bridge.
 */
public class BasicTaskToPost {
    private final int taskType;
    private final transient Unit unitExecutor;
    private final int row;
    private final int column;
    private final boolean manualAction;
    public Integer effectDefID;
    public Integer unitToBuild;
    /** the outcome of a chance roll; null until rolled, so a replay repeats a recorded outcome */
    public Boolean wasActionSuccessful;
    public int movementToGiveBack;
    public transient WorldMap.TileLocation[] hLightPath;

    public BasicTaskToPost(int taskType, Unit unitExecutor, int row, int column) {
        this(taskType, unitExecutor, row, column, false);
    }

    public BasicTaskToPost(int taskType, Unit unitExecutor, int row, int column, boolean manualAction) {
        this.taskType = taskType;
        this.unitExecutor = unitExecutor;
        this.row = row;
        this.column = column;
        this.manualAction = manualAction;
    }

    public int getTaskType() {
        return taskType;
    }

    public Unit getUnitExecutor() {
        return unitExecutor;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public boolean isManualAction() {
        return manualAction;
    }

    public WorldMap.TileLocation[] gethLightPath() {
        return hLightPath;
    }
}
