package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.AccountDataHandler;

/**
 * The XP an account gets for the progress it made before XP existed.
 */
public class XpHandlerExistingProgress {

    public static class ExistingProgressXp {
        public int xpSum;
    }

    public static ExistingProgressXp getXpForExistingStuff(AccountDataHandler.AccountData accountData) {
        throw new UnsupportedOperationException("account");
    }
}
