package com.tellevan.strategylibrary.background;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;

/**
 * Refreshes the logged player's network games in the background.
 */
public class RefreshGamesManager {

    public enum ERefreshMode {
        LIGHT_NOW
    }

    public static void startBgRefreshGames(ERefreshMode mode) {
        // only a logged player has network games
        if (AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) == null)
            return;
        refreshGames(mode);
    }

    static void refreshGames(ERefreshMode mode) {
        throw new UnsupportedOperationException("network");
    }
}
