/*
 * Turns game data into text. generateScript hands a unit definition's unit to the cache's script
 * generator. generateDocChangingAttribs lists a unit's nonzero attribute values as one
 * comma-separated help line.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.cache.FileObjPair;
import com.tellevan.strategylibrary.files.cache.ParsedJsonHandler;

public class Generator {
    /**
     * The class holds no other state, so callers share this one instance.
     */
    public static final Generator INSTANCE = new Generator();

    /** Java source that puts this parsed object into the ParsedJsonHandler cache */
    public String generateScript(FileObjPair.EType type, String fileName, long length, Object object) {
        Ui.UiUnit.UnitDefinition ud = (Ui.UiUnit.UnitDefinition) object;
        // A definition without a stat sheet passes a null unit instead of failing here.
        return ParsedJsonHandler.generateScriptUnit(fileName, length, ud.unitStatSheet != null ? ud.unitStatSheet.unit : null);
    }

    /** help text of the attributes this effect changes on the unit */
    public String generateDocChangingAttribs(Unit pinnedToUnit, Const.EffectDef effect, Unit caster, DocHandler.AdditionalData additionalData) {
        Unit u = pinnedToUnit;
        String[] names = {"HP", "max HP", "HP %", "power", "armor", "pierce armor", "sight", "attack range", "move", "actions", "mend", "heal", "carry", "ability power", "convert chance", "convert resistance", "ranged dodge", "close dodge", "counter dodge"};
        // Must stay parallel to names, since index i of each array describes the same attribute;
        // the percent check below relies on HP % being at 2 and convert chance through counter
        // dodge being at 14 to 18.
        float[] values = {u.hp, u.hpMax, u.hpPercent, u.power, u.armorNormal, u.armorPierce, u.sight, u.rangeAttack, u.rangeWalk, u.maxActionCount, u.mendRate, u.healRate, u.carryCapacity, u.abilityPower, u.convertPossibility, u.convertResistance, u.dodgeRanged, u.dodgeClose, u.dodgeCounter};
        String text = "";
        for (int i = 0; i < names.length; i++) {
            if (values[i] == 0) continue;
            // the fractions from HP % on print as percents
            String value = i == 2 || i >= 14 ? DocHandler.getFormattedPercent(values[i]) : DocHandler.fmt(values[i]);
            text += (text.isEmpty() ? "" : ", ") + names[i] + " " + (values[i] > 0 ? "+" : "") + value;
        }
        // A negative HP value is also handed back through additionalData; without additionalData
        // only the text is returned.
        if (u.hp < 0 && additionalData != null) additionalData.hpChangerPower = u.hp;
        return text;
    }
}
