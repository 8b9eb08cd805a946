package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;

import java.util.ArrayList;

/**
 * The account's experience: the total XP, the level it gives, and the games already credited.
 * Level L needs L*XP_PER_LEVEL XP to reach level L+1; the first level is 1.
 */
public class Xp {
    public static final int XP_PER_LEVEL = 100;

    int total = 0;
    ArrayList<String> collectedGameIDs = new ArrayList<String>();
    public boolean levelUpNeedsNotify = false;

    /**
     * Only a human player of a real game (not one run from the map editor) collects XP, once.
     */
    public static boolean needsXpCollect(Player player, Game game) {
        return player.isHumanControlled() && !player.getXpPlayerMapData().xpAlreadyCollected
                && game.globalGameID != null && !game.isMapDesignRunnedMap();
    }

    public int getTotal() {
        return total;
    }

    public int getLevel() {
        int level = 1;
        int rest = total;
        while (rest >= level * XP_PER_LEVEL) {
            rest -= level * XP_PER_LEVEL;
            level++;
        }
        return level;
    }

    public int getLevelXp() {
        int rest = total;
        for (int level = 1; rest >= level * XP_PER_LEVEL; level++)
            rest -= level * XP_PER_LEVEL;
        return rest;
    }

    public void addXp(int xp) {
        int levelBefore = getLevel();
        total += xp;
        if (getLevel() > levelBefore)
            levelUpNeedsNotify = true;
    }

    public String getLevelAndLevelXpPerTotalXP() {
        return "Lv " + getLevel() + " (" + getLevelXp() + "/" + (getLevel() * XP_PER_LEVEL) + ", " + total + " XP)";
    }

    public boolean isGameAlreadyCollected(String globalGameID) {
        return collectedGameIDs.contains(globalGameID);
    }

    public void registerGameAsCollected(Game game) {
        if (!collectedGameIDs.contains(game.globalGameID))
            collectedGameIDs.add(game.globalGameID);
    }
}
