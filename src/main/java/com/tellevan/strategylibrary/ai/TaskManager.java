package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Unit;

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

    public BasicTaskToPost evaluateGetCloserToBeInRange(int row, int column, boolean inRange, EGetCloser reason, Unit unit) {
        throw new UnsupportedOperationException("ai");
    }
}
