package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;

import org.andengine.entity.shape.Shape;

/**
 * The selected units and the tiles shown for them (moves, targets).
 */
public class HighLight {
    private final Ui ui;
    final ArrayList<Unit> highlightedUnits = new ArrayList<Unit>();
    final ArrayList<Shape> shapes = new ArrayList<Shape>();

    public HighLight(Ui ui) {
        this.ui = ui;
    }

    public boolean isHighlightedSingleUnit() {
        return highlightedUnits.size() == 1;
    }

    public boolean isHighlightedAnyUnit() {
        return !highlightedUnits.isEmpty();
    }

    /** The selected unit when exactly one is selected, else null. */
    public Unit getHighlightedOnlyUnit() {
        return isHighlightedSingleUnit() ? highlightedUnits.get(0) : null;
    }

    public boolean isHasFactoryInHighlight() {
        for (Unit u : highlightedUnits) {
            if (u.isFactory()) return true;
        }
        return false;
    }

    public void hideHighlight() {
        for (Shape s : shapes) ui.removeShapeFrom(ui.layerHighlight, s);
        shapes.clear();
        highlightedUnits.clear();
    }

    public void showHighlightForUnit(Ui.UiUnit uiUnit, boolean isShowPath, int effectDefID) {
        throw new UnsupportedOperationException("actions");
    }

    public void showHighlightForUnitCarrierSafe(Ui.UiUnit uiUnit, boolean isShowPath, int effectDefID) {
        throw new UnsupportedOperationException("actions");
    }

    public void multiSelectAddUnit(Unit unit) {
        throw new UnsupportedOperationException("actions");
    }
}
