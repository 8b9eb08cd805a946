/*
 * Pairs a cosmetic type with its id; two instances compare by identity.
 */
package com.tellevan.strategylibrary.cosmetics;

public class CosmID {
    public CosmCommon.ECosmeticType type;
    public int id;

    public CosmID(CosmCommon.ECosmeticType type, int id) {
        this.type = type;
        this.id = id;
    }
}
