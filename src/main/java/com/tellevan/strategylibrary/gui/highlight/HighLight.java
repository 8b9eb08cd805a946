/*
 * Keeps the current unit selection, the coloured tile shapes drawn for it and the tiles grid that
 * says what a tap on each tile does. showHighlightForUnit always starts with hideHighlight, so it
 * replaces any previous selection. It then rebuilds the selection and HUD buttons, and builds the
 * grid and one shape per non-TILE_NONE tile only when the unit may act. showBuildTiles and
 * multiSelectAddUnit change that state in place: the first recolours the existing grid, and the
 * second sets tiles to null so no single-unit grid survives a selection of several units.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.shape.Shape;

/**
 * The selected units and the tiles shown for them (moves, targets).
 */
public class HighLight {
    private final Ui ui;
    /**
     * Selection in the order units were added; multiSelectAddUnit skips duplicates, and index 0 is
     * the unit reported when exactly one is selected.
     */
    final ArrayList<Unit> highlightedUnits = new ArrayList<Unit>();
    /**
     * Every shape that addShape attached to layerHighlight. hideHighlight and showBuildTiles
     * detach these before clearing the list, because a shape dropped from the list could no longer
     * be removed from the scene.
     */
    final ArrayList<Shape> shapes = new ArrayList<Shape>();
    /** What a tap on each tile does for the selected unit (TILE_*), null when nothing is shown. */
    public int[][] tiles;
    /** The effect whose targets are shown, 0 for the unit's own moves and targets. */
    public int effectDefID;

    /**
     * Each TILE_* value is also a row index into COLORS, so a new kind needs a matching colour
     * row.
     */
    public static final int TILE_NONE = 0, TILE_MOVE = 1, TILE_ATTACK = 2, TILE_HEAL = 3, TILE_MEND = 4, TILE_CAST = 5, TILE_BUILD = 6;
    /**
     * RGB per tile kind, with alpha 0.35 added in addShape; row 0 (TILE_NONE) is never drawn,
     * because addShape is only called for other kinds.
     */
    static final float[][] COLORS = {{0, 0, 0}, {0.2f, 0.5f, 1f}, {1f, 0.1f, 0.1f}, {0.2f, 1f, 0.2f}, {1f, 1f, 0.2f}, {0.8f, 0.2f, 1f}, {1f, 0.6f, 0.1f}};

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

    public boolean isHighlighted(Unit unit) {
        return highlightedUnits.contains(unit);
    }

    public boolean isHasFactoryInHighlight() {
        for (Unit u : highlightedUnits) {
            if (u.isFactory()) return true;
        }
        return false;
    }

    /**
     * Resets every piece of selection state; the HUD part is skipped while gameFormHud is null.
     */
    public void hideHighlight() {
        for (Shape s : shapes) ui.removeShapeFrom(ui.layerHighlight, s);
        shapes.clear();
        highlightedUnits.clear();
        tiles = null;
        effectDefID = 0;
        ui.hideSelection(ui);
        GameForm gf = ui.getMf();
        if (gf.gameFormHud != null) {
            gf.gameFormHud.hideWeaponOptions();
            for (HudButton b : unitButtons()) visible(b, false);
            if (ui.hudButtonObjectives != null && ui.hudButtonSetWaypoint != null) gf.gameFormHud.setButtonsForMutilselectMode(false);
        }
    }

    static void visible(HudButton b, boolean visible) {
        if (b != null) b.setVisible(visible);
    }

    HudButton[] unitButtons() {
        return new HudButton[]{ui.hudButtonUnitInfo, ui.hudButtonNextHighlight, ui.hudButtonStandGround, ui.hudButtonKillUnit,
                ui.hudButtonShopStrengthen, ui.hudButtonShopCure, ui.hudButtonShopClone, ui.hudButtonShopIncinerate, ui.hudButtonShopStuffy, ui.hudButtonShopConvert, ui.hudButtonControlUnit};
    }

    /**
     * Selects the unit: its info box and buttons, and for an own unit in its turn the tiles it can
     * move to and act on (with an effect given, the tiles that effect can be cast on) and its
     * spell options. Without isShowPath a shown move path goes away.
     */
    public void showHighlightForUnit(Ui.UiUnit uiUnit, boolean isShowPath, int effectDefID) {
        // Clearing first makes this call a replacement; a dead or null unit at the next check
        // therefore leaves nothing selected.
        hideHighlight();
        if (!isShowPath) ui.highLightPath.hidePath();
        if (uiUnit == null || uiUnit.unit == null || !uiUnit.unit.isAlive()) return;
        Unit u = uiUnit.unit;
        GameForm gf = ui.getMf();
        WorldMap map = gf.game.mWorldMap;
        highlightedUnits.add(u);
        this.effectDefID = effectDefID;
        if (uiUnit.sprites != null) ui.showSelection(ui, uiUnit);
        ui.showUnitInfoBox(u);
        Sounds.playSoundFor(gf, uiUnit, Ui.UiUnit.ESoundEvents.UNIT_SELECTED);
        visible(ui.hudButtonUnitInfo, true);
        visible(ui.hudButtonNextHighlight, true);
        Player observer = gf.game.turnHandler.currentObservingPlayer;
        // The control button appears only for another player's unit, for an admin user, while the
        // observing player is playing.
        visible(ui.hudButtonControlUnit, u.getPlayer() != observer && AccountFragment.isUserAdmin(gf) && gf.game.turnHandler.isCurrentObservingPlayerPlaying());
        // With shop access, the observer's own unit gets the self-use items and a non-allied unit
        // gets the offensive ones (if allowed); an allied unit of another player gets none.
        boolean shop = !gf.isReadonlyMode() && gf.game.turnHandler.isCurrentObservingPlayerPlaying() && observer.canUseUpgradeConsumable();
        if (shop && u.getPlayer() == observer) {
            visible(ui.hudButtonShopStrengthen, hasItem(ShopItems.ShopItem.ESpec.SHOP_STRENGTH));
            visible(ui.hudButtonShopCure, u.isUnitInjured() && hasItem(ShopItems.ShopItem.ESpec.SHOP_CURE));
            visible(ui.hudButtonShopClone, hasItem(ShopItems.ShopItem.ESpec.SHOP_CLONE));
        } else if (shop && !observer.isAlly(u.getPlayer()) && gf.canUseOffensiveShopEffects()) {
            visible(ui.hudButtonShopIncinerate, hasItem(ShopItems.ShopItem.ESpec.SHOP_INCINERATE));
            visible(ui.hudButtonShopStuffy, hasItem(ShopItems.ShopItem.ESpec.SHOP_STUFFY_DOLL));
            visible(ui.hudButtonShopConvert, hasItem(ShopItems.ShopItem.ESpec.SHOP_CONVERT));
        }
        boolean canAct = gf.game.turnHandler.isUnitTurn(u) && !gf.isReadonlyMode() && u.getPlayer().isHumanControlled();
        // Returning here leaves tiles null, so taps on the map find no action for a unit that
        // cannot act now.
        if (!canAct) return;
        visible(ui.hudButtonStandGround, true);
        visible(ui.hudButtonKillUnit, !u.isTC());
        if (ui.hudButtonObjectives != null && ui.hudButtonSetWaypoint != null) gf.gameFormHud.setButtonsForMutilselectMode(u.canMove());
        // Indexed [row][column], matching the arrays returned by the map.
        tiles = new int[map.mapSizeRows][map.mapSizeColumns];
        int[][] hl = map.highlightForUnit(u, effectDefID, true, false);
        // Without an effect, extra supplies spell-cast tiles to fill in gaps left by the main
        // highlight.
        int[][] extra = effectDefID > 0 ? null : map.highlightForUnitExtra(u, 0);
        for (int r = 0; r < tiles.length; r++) {
            for (int c = 0; c < tiles[r].length; c++) {
                int v = hl[r][c];
                // The first matching test wins, in the order cast, heal, mend, attack, move. For
                // example, v == 2 on a tile holding a unit gives TILE_NONE, while v == 3 gives
                // TILE_MOVE unless the tile lies inside the unit's own tiles.
                int kind = v == WorldMap.HL_CAN_CASTSPELL ? TILE_CAST : v == WorldMap.HL_STEP_CAN_AND_WAS_STEP ? TILE_HEAL
                        : v == WorldMap.HL_STEP_CAN_AND_WAS_STEP_REUSABLE ? TILE_MEND : v == 1 ? TILE_ATTACK
                        : (v == 3 || (v == 2 && map.getTileUnits()[r][c] == null)) && !u.isTileInsideUnitTiles(map.getTileLocation(r, c)) ? TILE_MOVE : TILE_NONE;
                // Extra cast tiles only fill tiles still TILE_NONE, so they never override a move
                // or attack.
                if (kind == TILE_NONE && extra != null && extra[r][c] == WorldMap.HL_CAN_CASTSPELL) kind = TILE_CAST;
                tiles[r][c] = kind;
                if (kind != TILE_NONE) addShape(r, c, kind);
            }
        }
        if (EffectManager.hasWeaponEffects(u, Unit.WEAPON_EFFECT_SLOT_SPELLCAST)) gf.gameFormHud.showWeaponOptions(Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
    }

    void addShape(int row, int column, int kind) {
        Shape s = ui.getHighlightShape();
        // Adds the tile's scene position to the shape's current x and y, keeping any offset the
        // shape already had.
        s.setPosition(Ui.toScene(column) + s.getX(), Ui.toScene(row) + s.getY());
        s.setColor(COLORS[kind][0], COLORS[kind][1], COLORS[kind][2], 0.35f);
        // The engine lock keeps the update thread from walking the layer while a child is being
        // attached.
        Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
        lock.lock();
        ui.layerHighlight.attachChild(s);
        lock.unlock();
        shapes.add(s);
    }

    /** The selected builder's places to build on (a second tap on it), in place of its moves and targets. */
    public void showBuildTiles(Unit u) {
        // Only the shapes are replaced; the selected units stay. The loop below reads
        // tiles.length, so tiles must already hold a grid from showHighlightForUnit.
        for (Shape s : shapes) ui.removeShapeFrom(ui.layerHighlight, s);
        shapes.clear();
        WorldMap map = ui.getMf().game.mWorldMap;
        int[][] extra = map.highlightForUnitExtra(u, 0);
        for (int r = 0; r < tiles.length; r++) {
            for (int c = 0; c < tiles[r].length; c++) {
                // A tile becomes buildable only if the extra highlight allows building there and
                // no unit stands on it; every other tile is reset to TILE_NONE.
                tiles[r][c] = extra[r][c] == WorldMap.HL_CAN_BUILD && map.getTileUnits()[r][c] == null ? TILE_BUILD : TILE_NONE;
                if (tiles[r][c] != TILE_NONE) addShape(r, c, TILE_BUILD);
            }
        }
    }

    /** The highlight of a unit that may sit in a carrier: a dead or vanished unit clears it. */
    public void showHighlightForUnitCarrierSafe(Ui.UiUnit uiUnit, boolean isShowPath, int effectDefID) {
        // A unit without a uiReference is treated like a dead one, and any old highlight is
        // cleared.
        if (uiUnit == null || uiUnit.unit == null || !uiUnit.unit.isAlive() || uiUnit.unit.uiReference == null) {
            hideHighlight();
            return;
        }
        showHighlightForUnit(uiUnit, isShowPath, effectDefID);
    }

    /** Adds the unit to the selection of several units, marked on its tile. */
    public void multiSelectAddUnit(Unit unit) {
        if (highlightedUnits.contains(unit)) return;
        // With several units selected there is no single action grid.
        tiles = null;
        highlightedUnits.add(unit);
        // The tile is marked in the TILE_MOVE colour.
        addShape(unit.getSafeRow(), unit.getSafeCol(), TILE_MOVE);
    }

    /**
     * Returns false when the spec has no shop item, as well as when the item is not owned.
     */
    boolean hasItem(ShopItems.ShopItem.ESpec spec) {
        ShopItems.ShopItem item = ShopItems.getSpecShopItem(spec);
        return item != null && ui.getMf().adh.hasShopItem(item);
    }
}
