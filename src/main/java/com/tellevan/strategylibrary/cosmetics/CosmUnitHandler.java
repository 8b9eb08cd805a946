/*
 * Keeps the shared map from unit type to that type's skins and converts between skin ids and unit
 * types. genCosmeticID and getUnitTypeFromCosmeticID invert each other only while skinSeq stays
 * within 0 to 999: unit type 12 with skin 3 gives 12003, and 12003 / 1000 gives 12.
 */
package com.tellevan.strategylibrary.cosmetics;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

/**
 * Unit skins by unit type. A skin's cosmetic id is unitType * COSMETIC_ID_MULTIPLIER + skinSeq.
 */
public class CosmUnitHandler {
    public static final int COSMETIC_ID_MULTIPLIER = 1000;

    public static SparseArrayToGson<CosmUnit> cosmetics4Units = new SparseArrayToGson<CosmUnit>();

    public static SparseArrayToGson<CosmUnit> getAll() {
        return cosmetics4Units;
    }

    public static int genCosmeticID(int unitType, int skinSeq) {
        return unitType * COSMETIC_ID_MULTIPLIER + skinSeq;
    }

    public static int getUnitTypeFromCosmeticID(int cosmeticID) {
        return cosmeticID / COSMETIC_ID_MULTIPLIER;
    }

    /**
     * Searches only the given unit type's skins, one by one; null when the type, its list or the
     * id is missing.
     */
    public static Ui.UiUnit.UnitDefinition getSkin(int unitType, int cosmeticID) {
        CosmUnit cosmUnit = cosmetics4Units.get(unitType);
        if (cosmUnit == null || cosmUnit.defs == null)
            return null;
        for (Ui.UiUnit.UnitDefinition def : cosmUnit.defs) {
            if (def.cosmeticID == cosmeticID)
                return def;
        }
        return null;
    }

    public static String getPackNameInStringsFile(String skinPackID) {
        return "skinpack_" + skinPackID;
    }
}
