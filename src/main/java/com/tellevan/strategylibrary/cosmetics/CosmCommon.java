/*
 * Prices, ranks and names cosmetics of three types, reading unit skins from CosmUnitHandler and
 * the other types from AnyCosmeticHandler. A cosmetic is addressed by type and integer id; for
 * unit skins the id also encodes the unit type, which getPrice and getCosmeticName recover to find
 * the skin. Rarity order is the enum's declaration order, and both PRICES and getWeakerRarities
 * depend on it.
 */
package com.tellevan.strategylibrary.cosmetics;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;

import java.util.ArrayList;
import java.util.Collections;

public class CosmCommon {

    public enum ECosmeticType {
        UNIT_SKIN, WALLPAPER, AVATAR
    }

    // from the weakest to the strongest
    public enum ECosmeticRarity {
        COMMON, UNCOMMON, RARE, EPIC, LEGENDARY
    }

    // gems by rarity, COMMON to LEGENDARY
    static final int[] PRICES = {10, 20, 40, 80, 160};

    /**
     * A unit skin's own cosmeticPrice when it has one, else the price of its rarity.
     */
    public static int getPrice(ECosmeticType type, int cosmeticID) {
        ECosmeticRarity rarity;
        if (type == ECosmeticType.UNIT_SKIN) {
            Ui.UiUnit.UnitDefinition def = CosmUnitHandler.getSkin(CosmUnitHandler.getUnitTypeFromCosmeticID(cosmeticID), cosmeticID);
            // A cosmeticPrice of zero or less falls back to the rarity price.
            if (def != null && def.cosmeticPrice > 0)
                return def.cosmeticPrice;
            rarity = def == null ? null : def.cosmeticRarity;
        } else {
            AnyCosmeticHandler.AnyCosmetic any = AnyCosmeticHandler.getAnyCosmeticById(type, cosmeticID);
            rarity = any == null ? null : any.rarity;
        }
        // An unknown cosmetic, or one without a rarity, throws instead of getting a price.
        if (rarity == null)
            throw new IllegalArgumentException("no cosmetic " + type + " " + cosmeticID);
        return PRICES[rarity.ordinal()];
    }

    /**
     * The rarities below the given one.
     */
    public static ArrayList<ECosmeticRarity> getWeakerRarities(ECosmeticRarity rarity) {
        ArrayList<ECosmeticRarity> ret = new ArrayList<ECosmeticRarity>();
        for (ECosmeticRarity r : ECosmeticRarity.values()) {
            // Strictly lower ordinals only: RARE gives COMMON and UNCOMMON, and COMMON gives an
            // empty list; a null rarity throws.
            if (r.ordinal() < rarity.ordinal())
                ret.add(r);
        }
        return ret;
    }

    /**
     * Up to quantity random cosmetics of the given types and rarities that the account does not own.
     */
    public static ArrayList<CosmID> getRandomUnownedCosmeticIDOfRarity(AccountDataHandler adh, ArrayList<ECosmeticType> types, ArrayList<ECosmeticRarity> rarities, int quantity) {
        // Collects every matching unowned cosmetic of each requested type, so a type listed twice
        // adds its candidates twice.
        ArrayList<CosmID> candidates = new ArrayList<CosmID>();
        for (ECosmeticType type : types) {
            if (type == ECosmeticType.UNIT_SKIN) {
                for (int i = 0; i < CosmUnitHandler.cosmetics4Units.size(); i++) {
                    CosmUnit cosmUnit = CosmUnitHandler.cosmetics4Units.valueAt(i);
                    if (cosmUnit == null || cosmUnit.defs == null)
                        continue;
                    for (Ui.UiUnit.UnitDefinition def : cosmUnit.defs) {
                        // Unit skins have no isDefault test, unlike the other types below.
                        if (rarities.contains(def.cosmeticRarity) && !adh.getAccountData().hasCosmetic(type, def.cosmeticID))
                            candidates.add(new CosmID(type, def.cosmeticID));
                    }
                }
            } else {
                for (AnyCosmeticHandler.AnyCosmetic any : AnyCosmeticHandler.getAllAnyCosmeticsFromPath(type)) {
                    if (!any.isDefault && rarities.contains(any.rarity) && !adh.getAccountData().hasCosmetic(type, any.id))
                        candidates.add(new CosmID(type, any.id));
                }
            }
        }
        Collections.shuffle(candidates);
        // The subList view is copied so the result does not depend on candidates; fewer candidates
        // than quantity returns them all, and a negative quantity makes subList throw.
        return new ArrayList<CosmID>(candidates.subList(0, Math.min(quantity, candidates.size())));
    }

    public static String getCosmeticName(CosmID item, boolean withRarity) {
        String name = null;
        ECosmeticRarity rarity = null;
        if (item.type == ECosmeticType.UNIT_SKIN) {
            Ui.UiUnit.UnitDefinition def = CosmUnitHandler.getSkin(CosmUnitHandler.getUnitTypeFromCosmeticID(item.id), item.id);
            if (def != null) {
                name = def.getSkinName();
                rarity = def.cosmeticRarity;
            }
        } else {
            AnyCosmeticHandler.AnyCosmetic any = AnyCosmeticHandler.getAnyCosmeticById(item.type, item.id);
            if (any != null) {
                name = any.name;
                rarity = any.rarity;
            }
        }
        // Without a definition the name falls back to type and id, e.g. "WALLPAPER 12", and a
        // rarity is appended only when one was found, e.g. " (EPIC)".
        if (name == null)
            name = item.type.name() + " " + item.id;
        if (withRarity && rarity != null)
            name += " (" + rarity.name() + ")";
        return name;
    }
}
