package com.tellevan.strategylibrary.account.shop;

/**
 * Gems earned from one source, summed up in the account.
 */
public class GemIncome {

    public enum EGemSources {
        DONATE, APP, FB, VID, SRV, DEVGIFT, BET
    }

    public EGemSources reason;
    public int gems;

    public GemIncome(EGemSources reason, int gems) {
        this.reason = reason;
        this.gems = gems;
    }

    public void add(int gemAmount) {
        gems += gemAmount;
    }
}
