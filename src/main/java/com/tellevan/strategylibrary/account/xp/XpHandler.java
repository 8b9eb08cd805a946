package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Lang;

public class XpHandler {

    /**
     * Works out the XP the player gathered on the map and appends it to msg, with its parts when detailed.
     */
    public static String getXPText(String msg, Player player, boolean wasLoss, boolean isDetailed, boolean isHtml) {
        XpPlayerMapData data = player.getXpPlayerMapData();
        data.calc(player, wasLoss);
        String nl = isHtml ? "<br>" : "\n";
        msg += Lang.getString(R.string.account_xp_gained) + " " + Math.round(data.getXpFinal());
        if (isDetailed)
            msg += nl + Lang.getString(R.string.account_xp_detail_game) + ": " + data.xpGame
                    + nl + Lang.getString(R.string.account_xp_detail_victory) + ": " + data.xpVictory
                    + nl + Lang.getString(R.string.account_xp_detail_score) + ": " + data.xpScore;
        return msg;
    }
}
