/*
 * Holds the fixed set of abilities an AI level grants. hasAbility only tests whether an ability is
 * in the set the constructor was given.
 */
package com.tellevan.strategylibrary.ai.difficulty;

import java.util.EnumSet;

/**
 * The special abilities an AI level has.
 */
public class AiDifficulty {

    public enum EAblility {
        UPGRADE_TECHS, PROP_CHG_TECHS, USE_UPGRADE_UNITS, GRANT_THE_ALL_TECHS
    }

    public final EnumSet<EAblility> abilities;

    public AiDifficulty(EnumSet<EAblility> abilities) {
        this.abilities = abilities;
    }

    public boolean hasAbility(EAblility ability) {
        return abilities.contains(ability);
    }
}
