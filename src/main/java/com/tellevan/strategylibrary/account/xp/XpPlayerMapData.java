package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Player;

/**
 * The XP a player gathers on one map: a part for finishing it, one for the victory and one for the score.
 */
public class XpPlayerMapData {
    public static final float XP_GAME = 10, XP_VICTORY = 20, XP_PER_SCORE = 0.01f;

    public boolean xpAlreadyCollected = false;
    float xpGame, xpVictory, xpScore;

    void calc(Player player, boolean wasLoss) {
        xpGame = XP_GAME;
        xpVictory = wasLoss ? 0 : XP_VICTORY;
        xpScore = player.getScore() * XP_PER_SCORE;
    }

    public float getXpFinal() {
        return xpGame + xpVictory + xpScore;
    }
}
