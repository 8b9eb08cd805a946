package com.tellevan.strategylibrary.docs;

import com.library.HTML.Template;
import com.tellevan.strategylibrary.Unit;

/**
 * The bonus part of the unit and spell sheets.
 */
public class TemplateBonusManager {

    public static void templateBonuses(Unit unit, Template template) {
        throw new UnsupportedOperationException("docs");
    }

    public static String templateBonusesInner(Unit unit, float hpChangerPower) {
        throw new UnsupportedOperationException("docs");
    }

    public static class WorkClassTemplateBonuses {
        final Unit.UnitList unitList;

        public WorkClassTemplateBonuses(Unit.UnitList unitList) {
            this.unitList = unitList;
        }

        public String getBonusText(String separator) {
            throw new UnsupportedOperationException("docs");
        }
    }
}
