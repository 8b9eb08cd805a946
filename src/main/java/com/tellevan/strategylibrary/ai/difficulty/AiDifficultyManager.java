package com.tellevan.strategylibrary.ai.difficulty;

import com.tellevan.strategylibrary.Defines;

import java.util.EnumSet;

/**
 * AI1 is the hard AI (every ability), AI2 the easy one (tech upgrades only); other controllers have no AI ability.
 */
public class AiDifficultyManager {
    static final AiDifficulty AI_NONE = new AiDifficulty(EnumSet.noneOf(AiDifficulty.EAblility.class));
    static final AiDifficulty AI_EASY = new AiDifficulty(EnumSet.of(AiDifficulty.EAblility.UPGRADE_TECHS));
    static final AiDifficulty AI_HARD = new AiDifficulty(EnumSet.allOf(AiDifficulty.EAblility.class));

    public static boolean hasAbility(Defines.EController controller, AiDifficulty.EAblility ability) {
        AiDifficulty d = controller == Defines.EController.AI1 ? AI_HARD : controller == Defines.EController.AI2 ? AI_EASY : AI_NONE;
        return d.hasAbility(ability);
    }
}
