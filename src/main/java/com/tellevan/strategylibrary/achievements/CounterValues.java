package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.Game;

/**
 * Event counters of an account (game null) or of a player in one game; they feed the achievements.
 */
public class CounterValues {
    transient Game game;

    public CounterValues(Game game) {
        this.game = game;
    }
}
