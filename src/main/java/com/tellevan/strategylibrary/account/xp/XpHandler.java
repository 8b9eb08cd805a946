package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Player;

public class XpHandler {

    public static String getXPText(String msg, Player player, boolean wasLoss, boolean isDetailed, boolean isHtml) {
        throw new UnsupportedOperationException("account");
    }
}
