package com.tellevan.strategylibrary.docs;

import com.library.HTML.Template;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

/**
 * The bonus part of the unit and spell sheets.
 */
public class TemplateBonusManager {

    /** Sets up_bonuses: the unit's bonuses with the extra damage they give on its own power */
    public static void templateBonuses(Unit unit, Template template) {
        String bonuses = templateBonusesInner(unit, unit.power);
        if (!ZTSPacket.isStrEmpty(bonuses)) {
            template.setParam("up_bonuses", bonuses);
        }
    }

    /** One line per bonus of the unit's type, e.g. "+50% (+3) against CAT_SHIP<br>"; "" without bonuses */
    public static String templateBonusesInner(Unit unit, float hpChangerPower) {
        String text = "";
        Unit.Bonus[] bonuses = UnitSamples.getSample(unit.type).trnBonuslistGet();
        if (bonuses == null) {
            return text;
        }
        for (Unit.Bonus bonus : bonuses) {
            if (bonus == null || bonus.unitList == null) {
                continue;
            }
            String value = "";
            if (bonus.modifier != 0) {
                value = "+" + DocHandler.getFormattedPercent(bonus.modifier) + " (+" + DocHandler.fmt((float) Math.floor(hpChangerPower * bonus.modifier)) + ")";
            }
            if (bonus.modifierValue != 0) {
                value += "+" + DocHandler.fmt(bonus.modifierValue);
            }
            text += value + " against " + new WorkClassTemplateBonuses(bonus.unitList).getBonusText(", ") + "<br>";
        }
        return text;
    }

    /** Prints a unit list: its unit types, its categories with the AND( ) and NOT operators, and its excluded types */
    public static class WorkClassTemplateBonuses {
        final Unit.UnitList unitList;

        public WorkClassTemplateBonuses(Unit.UnitList unitList) {
            this.unitList = unitList;
        }

        public String getBonusText(String separator) {
            String text = "";
            if (unitList.unitTypes != null) {
                for (String unitType : unitList.unitTypes) {
                    text += separator + DocHandler.getFormattedNiceCategoryName(unitType);
                }
            }
            if (unitList.categories != null) {
                for (String cat : unitList.categories) {
                    text += separator + (cat.equals("AND(") ? "(" : cat.equals(")") || cat.equals("NOT") ? cat.toLowerCase() : DocHandler.getFormattedNiceCategoryName(cat));
                }
            }
            if (unitList.excludeUnitTypes != null) {
                for (String unitType : unitList.excludeUnitTypes) {
                    text += separator + "not " + DocHandler.getFormattedNiceCategoryName(unitType);
                }
            }
            return text.isEmpty() ? text : text.substring(separator.length());
        }
    }
}
