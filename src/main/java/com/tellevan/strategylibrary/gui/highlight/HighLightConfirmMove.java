package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;

/**
 * The end of a shown move path; confirming it moves the unit along the path.
 */
public class HighLightConfirmMove {
    public final int row;
    public final int column;
    public final Ui.UiUnit uiUnit;
    public final WorldMap.TileLocation[] path;

    public HighLightConfirmMove(int row, int column, Ui.UiUnit uiUnit, WorldMap.TileLocation[] path) {
        this.row = row;
        this.column = column;
        this.uiUnit = uiUnit;
        this.path = path;
    }
}
