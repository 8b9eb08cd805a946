package com.tellevan.strategylibrary.account.xp;

/**
 * The XP a player gathers on one map.
 */
public class XpPlayerMapData {
    public boolean xpAlreadyCollected = false;

    public float getXpFinal() {
        throw new UnsupportedOperationException("account");
    }
}
