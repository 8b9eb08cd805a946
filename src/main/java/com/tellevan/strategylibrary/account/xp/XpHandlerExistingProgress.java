package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.AccountDataHandler;

/**
 * The XP an account gets for the progress it made before XP existed: each star earned on a map.
 */
public class XpHandlerExistingProgress {
    public static final int XP_PER_STAR = 10;

    public static class ExistingProgressXp {
        public int xpSum;
    }

    public static ExistingProgressXp getXpForExistingStuff(AccountDataHandler.AccountData accountData) {
        ExistingProgressXp ret = new ExistingProgressXp();
        for (AccountDataHandler.AccountMapData mapData : accountData.accountMapData.values())
            ret.xpSum += mapData.stars * XP_PER_STAR;
        return ret;
    }
}
