package com.tellevan.strategylibrary.cosmetics;

import com.tellevan.strategylibrary.Ui;

import java.util.ArrayList;

/**
 * The skins of one unit type.
 */
public class CosmUnit {
    public int unitType;
    public String unitTypeName;
    public ArrayList<Ui.UiUnit.UnitDefinition> defs;
}
