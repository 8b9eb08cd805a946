package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.Game;

import java.util.HashMap;

/**
 * Event counters of an account (game null) or of a player in one game; they feed the achievements.
 */
public class CounterValues {
    public enum ECounter {
        GAMES_PLAYED, GAMES_WON, CAMP_WON, RND_WON, MULTI_WON, BATTLE_STARS, GEMS_EARNED, GEMS_DONATED, GEMS_SPENT,
        UPGRADES_BOUGHT, CONSUMABLES_BOUGHT, COSMETICS_BOUGHT, UPGRADE_EFFECTS_USED, OFFENSIVE_EFFECTS_USED
    }

    transient Game game;
    HashMap<String, Integer> values = new HashMap<String, Integer>();

    public CounterValues(Game game) {
        this.game = game;
    }

    public void add(ECounter counter, int amount) {
        if (values == null) // Gson builds this class without its constructor
            values = new HashMap<String, Integer>();
        values.put(counter.name(), get(counter.name()) + amount);
    }

    public int get(String counter) {
        Integer value = values == null ? null : values.get(counter);
        return value == null ? 0 : value;
    }
}
