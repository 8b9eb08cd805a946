/*
 * Draws a unit's planned movement path as sprites on the scene and removes them again. showPath
 * asks the pathfinder for a path, puts a corner sprite on each step and a rotated end sprite on
 * the last one. It then either confirms the move at once or waits for a touch on the end sprite,
 * depending on the auto-confirm setting. showPathLine adds connecting lines to the same shape
 * list, and hidePath removes everything in that list. isHighlightPathOn keeps hidePath from
 * running twice and makes showPath clear an old path first.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.settings.Settings;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;

public class HighLightPath {

    boolean isHighlightPathOn = false;
    WorldMap.TileLocation[] hLightPath;
    /**
     * Shared by showPath and showPathLine; it is created by showPath, so showPathLine needs an
     * earlier showPath call.
     */
    ArrayList<Shape> hPathShapes;
    private Ui ui;

    public HighLightPath(Ui ui) {
        this.ui = ui;
    }

    /**
     * Pathfinding is used to calculate path.
     *
     * @param unitBase        - unit to move
     * @param x               - movement column
     * @param y               - movement row
     * @param showCursorAtEnd - if true, the end sprite is shown at the path end
     */
    public void showPath(Ui.UiUnit unitBase, int x, int y, boolean showCursorAtEnd) {
        // An earlier path is cleared first so that its sprites do not stay on the scene.
        if (this.isHighlightPathOn) {
            hidePath();
        }
        // returned path can be cut if movement is not enough.
        hLightPath = ui.getMf().game.mWorldMap.pathFindingManager.pathFinding.calcUnitPath(unitBase.unit, x, y, true, ui.getMf().game.mWorldMap);

        hLightPath = ZTSPacket.arrayAnyShrink(WorldMap.TileLocation.class, hLightPath);

        hPathShapes = new ArrayList<Shape>();
        Engine.EngineLock engLock = ui.getMf().getEngineCustom().getEngineLock();

        Shape sprite = null;
        WorldMap.TileLocation lastPathLoc = null;
        // Children are attached while the engine lock is held so the update thread does not see
        // the scene half changed.
        engLock.lock();

        // The reference point for the end sprite's direction starts at the unit's own tile. It
        // moves to the previous path entry whenever that entry is non-null.
        WorldMap.TileLocation prevLoc = (WorldMap.TileLocation) unitBase.unit.getSafeLocation();

        Entity scene = ui.getMf().scene;
        // show path
        for (int i = 0; i < hLightPath.length; i++) {
            WorldMap.TileLocation loc = hLightPath[i];
            boolean isEnd = i == hLightPath.length - 1;
            // Null entries are skipped. When showCursorAtEnd is false the last tile gets no sprite
            // and lastPathLoc stays null, so no move confirmation is set up.
            if (loc != null && (showCursorAtEnd || !isEnd)) {
                // if there was safe location use it to set right direction
                if (i > 0 && hLightPath[i - 1] != null) {
                    prevLoc = hLightPath[i - 1];
                }
                if (!isEnd) {
                    sprite = new AnimatedSprite(Ui.toScene(loc.column), Ui.toScene(loc.row), PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), PreparedTextures.translateTextureIDString("TEXTURE_MOVE_PATH_CORNER")), ui.getMf().getVertexBufferObjectManager());
                } else { // end
                    sprite = new AnimatedSprite(Ui.toScene(loc.column), Ui.toScene(loc.row), PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), PreparedTextures.translateTextureIDString("TEXTURE_MOVE_PATH_END")), ui.getMf().getVertexBufferObjectManager());
                    // Only the end sprite is rotated, toward the direction of travel from the
                    // previous tile.
                    sprite.setRotation(Ui.getProjectileRotation(prevLoc, loc, -1.57f));
                }
                sprite.setCullingEnabled(true);
                scene.attachChild(sprite);
                sprite.setZIndex(3);
                hPathShapes.add(sprite);
                if (isEnd) {
                    lastPathLoc = loc;
                }
            }
        }
        // Needed for the z-index set above to take effect in drawing order.
        scene.sortChildren();
        HighLightConfirmMove conf = null;
        boolean moveConfirmed = false;
        // register touch listener only on the last path sprite
        if (lastPathLoc != null) {
            // sprite here is the end sprite, since lastPathLoc is set only when the last loop pass
            // created it.
            conf = new HighLightConfirmMove(lastPathLoc.row, lastPathLoc.column, unitBase, hLightPath);
            sprite.setUserData(conf);
            if (Settings.isAutoConfirmMovement()) {
                moveConfirmed = true;
            } else {
                ui.getMf().sceneRegisterTouchArea(sprite);
            }
        }

        engLock.unlock();

        this.isHighlightPathOn = true;

        // Runs after the lock is released and the flag is set, so the confirm handling sees a
        // fully drawn path.
        if (moveConfirmed) {
            ui.getMf().touchManager.clickMoveConfirm(conf);
        }
    }

    /**
     * Draws a wide, translucent line with a narrow, more opaque line above it (z 2 over z 1), both
     * between the centres of the two tiles. Both lines are recorded so that hidePath removes them
     * too.
     */
    public void showPathLine(WorldMap.TileLocation loc1, WorldMap.TileLocation loc2, Entity ent) {
        {
            Line outerLine = new Line(Ui.toScene(loc1.column) + Defines.MAP_TILE_PIXELS / 2, Ui.toScene(loc1.row) + Defines.MAP_TILE_PIXELS / 2, Ui.toScene(loc2.column) + Defines.MAP_TILE_PIXELS / 2, Ui.toScene(loc2.row) + Defines.MAP_TILE_PIXELS / 2, 30, ui.getMf().getVertexBufferObjectManager());
            outerLine.setColor(Defines.getAndengineRed(-9290124), Defines.getAndengineGreen(-9290124), Defines.getAndengineBlue(-9290124), 0.4f);
            ent.attachChild(outerLine);
            outerLine.setZIndex(1);
            hPathShapes.add(outerLine);
        }
        {
            Line innerLine = new Line(Ui.toScene(loc1.column) + Defines.MAP_TILE_PIXELS / 2, Ui.toScene(loc1.row) + Defines.MAP_TILE_PIXELS / 2, Ui.toScene(loc2.column) + Defines.MAP_TILE_PIXELS / 2, Ui.toScene(loc2.row) + Defines.MAP_TILE_PIXELS / 2, 8, ui.getMf().getVertexBufferObjectManager());
            innerLine.setColor(Defines.getAndengineRed(-2183457), Defines.getAndengineGreen(-2183457), Defines.getAndengineBlue(-2183457), 0.8f);
            ent.attachChild(innerLine);
            innerLine.setZIndex(2);
            hPathShapes.add(innerLine);
        }
    }

    public void hidePath() {

        if (!isHighlightPathOn) {
            return;
        }
        Engine.EngineLock engLock = ui.getMf().getEngineCustom().getEngineLock();
        engLock.lock();

        // Entries are set to null rather than removed, so the list keeps its length until showPath
        // replaces it.
        for (int i = 0; i < hPathShapes.size(); i++) {
            Shape sprite = hPathShapes.get(i);
            if (sprite != null) {
                ui.removeShapeFrom(ui.layerHighlight, sprite);
                hPathShapes.set(i, null);
            }
        }
        engLock.unlock();
        this.isHighlightPathOn = false;

    }

}
