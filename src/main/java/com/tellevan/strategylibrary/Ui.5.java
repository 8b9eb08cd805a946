package com.tellevan.strategylibrary;
import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public AnimatedSprite spriteSelection;
    Sprite[][] terrainTiles;
    SparseArrayToGson<Sprite> terrainDecoration;

    public static PreparedTextures.PreparedTextureHolder imgSelection;

    public Entity layerTerrain;
    public Entity layerTerrainDecor;
    public Entity layerUnitSelection;

    public void terrainTilePut(Terrain terrain, int tileid, PreparedSprites.ETargetedLayers targetLayer,
                               int x, int y) {

        terrain.put(x, y, targetLayer, tileid);
        TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileid);
        if (Defines.isL()) Defines.loge("TERRAIN PUT", "typeid:" + tileid + " td" + (td == null));
        TiledTextureRegion hpt;
        try {
            // If tileid has no definition, td is null and the resulting exception is rethrown here
            // with the tile id. By then terrain.put has already stored the id.
            hpt = PreparedTextures.get(getMf(), getMf().getTextureManager(), td.imgPrepTextureID);
        } catch (Exception e) {
            throw new RuntimeException("TERRAIN TILE NOt LOADED: "+tileid + Log.getStackTraceString(e));
        }
        // Rows map to scene Y and columns to scene X, so x (the row) gives the Y position and y
        // (the column) gives the X position; terrainTileDeletevisual relies on the same mapping.
        AnimatedSprite s = new AnimatedSprite(toScene(y), toScene(x),
                hpt, getMf().getVertexBufferObjectManager());
        s.setCullingEnabled(true);

        if (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN) {
            // Created lazily at the map's rows × columns and indexed [row][col].
            if (terrainTiles == null) terrainTiles = new Sprite[getMf().game.mWorldMap.mapSizeRows][getMf().game.mWorldMap.mapSizeColumns];
            terrainTiles[x][y] = s;
            layerTerrain.attachChild(s);
        } else {
            if (terrainDecoration == null) terrainDecoration = new SparseArrayToGson<Sprite>();
            // Keyed by a single value mixed from row, column and column count. Lookup and removal
            // must use the same expression.
            terrainDecoration.append(Terrain.getMixedFromRowCol(x,y,getGame().mWorldMap.mapSizeColumns), s);
            layerTerrainDecor.attachChild(s);

        }
        getMf().game.mWorldMap.alterTileTerrainTile(x,y,td);
    }

    public void terrainTileDeletevisual(PreparedSprites.ETargetedLayers targetLayer, int x, int y) {
        if (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN) {
            Entity l = layerTerrain;
            float scx = toScene(y);
            float scy = toScene(x);
            // A sprite is found by exact scene position, which matches because it was placed with
            // the same toScene values. Sprite batches at that position are skipped, and only the
            // first match is removed. The break also stops the loop before the removed child
            // shifts the indices.
            for (int i=0;i<l.getChildCount();i++) {
                IEntity e = l.getChildByIndex(i);
                if (e != null && e.getX() == scx && e.getY() == scy) {
                    if (e.getClass() != SpriteBatch.class && e.getClass() != MapDrawSpriteBatch.class) {
                        // Detaching is done under the engine lock so the update thread never walks
                        // the children while one is being removed.
                        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                        engineLock.lock();
                        getMf().detachAnything(e);
                        engineLock.unlock();
                        break;
                    }
                }
            }
        } else {
            if (terrainDecoration != null) {
                Sprite s = terrainDecoration.get(Terrain.getMixedFromRowCol(x,y,getGame().mWorldMap.mapSizeColumns));
                if (s != null) {
                    Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                    engineLock.lock();
                    getMf().detachAnything(s);
                    engineLock.unlock();
                    terrainDecoration.remove(Terrain.getMixedFromRowCol(x,y,getGame().mWorldMap.mapSizeColumns));
                }
            }
        }
    }

    public void terrainTilePutSafe(Terrain terrain, int tileid, PreparedSprites.ETargetedLayers targetLayer,
                                   int x, int y, boolean bUpdateneighbour, boolean bAutoTile) {

        // The old visual is removed first so that the new sprite doesn't stack on top of it.
        terrainTileDeletevisual(targetLayer, x, y);

        int newTileId = 0;
        boolean bAutoJoined = false;
        // check join
        if (Defines.isL()) Defines.logv("tilejoin", "0");
        if (bAutoTile && LoadTerrain.isTerrainJoinFileLoaded() && (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN || targetLayer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
            if (Defines.isL()) Defines.logv("tilejoin", "1");
            WorldMap.TileLocation[] tileLocations = getGame().mWorldMap.getValidAdjacentTiles8(x,y);
            MapIdent mapIdent = getGame().modifiedMapIdent;
            if (mapIdent.terrain != null && mapIdent.terrain.tileTerrainBase != null) {
                Integer neighbourTiles[] = getSurroundingTiles(tileLocations, mapIdent, targetLayer);
                if (Defines.isL()) Defines.logv("tilejoin", "2");
                newTileId = LoadTerrain.getTerrainJoinFile().getReplacementTile(targetLayer, tileid, neighbourTiles);
                // From here on the joined tile replaces the requested one, including for block
                // dependants.
                tileid = newTileId;
                bAutoJoined = true;
            }
        }

        int tid = tileid;
        // Decor tiles draw an alternative chosen by the join file, but the join decision is made
        // on the unmodified id.
        if (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR) {
            if (LoadTerrain.isTerrainJoinFileLoaded()) tid = LoadTerrain.getTerrainJoinFile().getAlternative(tileid);
        }
        if (getGame().mWorldMap.isTileInMap(x,y)) terrainTilePut(terrain, tid,targetLayer,x,y);

        // if joined, now update neightbours for autojoin to join with this tile again
        if (bAutoTile && bUpdateneighbour && bAutoJoined && (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN || targetLayer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
            WorldMap.TileLocation[] tileLocations = getGame().mWorldMap.getValidAdjacentTiles8(x,y);
            MapIdent mapIdent = getGame().modifiedMapIdent;
            for (WorldMap.TileLocation t : tileLocations) {
                if (t != null) {
                    int tid2 = mapIdent.terrain.getNotNull(t.row, t.column, targetLayer);
                    MasterTile mt = LoadTerrain.getTerrainJoinFile().getMasterTileSmart(tid2);
                    if (mt != null) {
                        terrainTilePutSafe(terrain, mt.id, targetLayer, t.row,t.column, false, getMf().modifyMapAutotileing);
                    }
                }
            }
        }

        // check dependants
        Block b = LoadTerrain.getTerrainJoinFile().getBlock(tid);
        if (b != null) {
            for (BlockItem bi : b.blockItems) {
                // Block deltas are applied to the row (x) and column (y) of the placed tile. For
                // example, delta (1, 2) at row 5, col 3 puts the dependant at row 6, col 5.
                // Dependants skip deletion and autojoin, and those outside the map are dropped.
                int oy = x + bi.getRowDelta();
                int ox = y + bi.getColDelta();
                if (getGame().mWorldMap.isTileInMap(oy,ox)) terrainTilePut(terrain, bi.getTileId(),targetLayer, oy, ox);
            }
        }
    }

    public Integer[] getSurroundingTiles(WorldMap.TileLocation[] tileLocations, MapIdent mapIdent, PreparedSprites.ETargetedLayers targetLayer) {
        // There are eight slots, in the order of getValidAdjacentTiles8. Off-map neighbours and
        // ids of 0 or below stay null.
        Integer[] ts = new Integer[8];
        for (int i=0;i<tileLocations.length;i++) {
            int x = 0;
            if (tileLocations[i] != null) x = mapIdent.terrain.getNotNull(tileLocations[i].row, tileLocations[i].column, targetLayer);
            if (x > 0) {
                ts[i] = x;
            }
        }
        return ts;
    }


    @Override
    public void terrainDecorTileErase(Terrain terrain, int row, int col) {
        terrainTileDeletevisual(PreparedSprites.ETargetedLayers.TERRAIN_DECOR,row,col);
        terrain.del(row,col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
    }

    /**
     * After the decor is removed, the world map tile falls back to the definition of the base
     * terrain tile, if there is one.
     */
    public void terrainDecorTileEraseSafe(int row, int col) {
        terrainDecorTileErase(getGame().modifiedMapIdent.terrain, row,col);

        Integer tileld = getGame().modifiedMapIdent.terrain.get(row,col, PreparedSprites.ETargetedLayers.TERRAIN);
        if (tileld != null) {
            TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileld);
            getMf().game.mWorldMap.alterTileTerrainTile(row,col,td);
        }
    }

    @Override
    public void spotShowTextBottomRight(String text) {
        getMf().spotTextManager.showTextForPlayerEmulationStatus(text);
    }

    @Override
    public void unitSpot(ETextType ttype, String s, Unit u) {
        if (unitSpotNeedNoShow(u)) return;
        getMf().spotTextManager.showTextForUnits(ttype, s, u);
    }

    /**
     * Returns true when spot text must be suppressed. A hidden tile always suppresses it. A
     * visible enemy unit is shown unless it is carried by something that isn't bridge-like. The
     * user's animation settings can suppress it too.
     */
    public boolean unitSpotNeedNoShow(Unit u) {
        Player p = getMf().game.turnHandler.currentObservingPlayer;
        boolean invisibleToUser = !p.isTileVisibleToPlayer(u.getSafeRow(),u.getSafeCol());
        if (!invisibleToUser) {
            invisibleToUser = (p != u.getPlayer());
            if (invisibleToUser) {
                if (!u.isCarriedCurrently() || u.getBiggestCarrier().isBridgeLike()) {
                    invisibleToUser = false;
                }
            }
        }
        return invisibleToUser || isUserNeedsNoAnimationsButNeedsVisibility() || !isUserNeedsAnimations();
    }

    @Override
    public void unitSpotDebug(ETextType ttype, String s, Unit u, WorldMap.TileLocation loc2, int color) {
        if (unitSpotNeedNoShow(u)) return;
        getMf().spotTextManager.showTextForUnits(ttype, s, u, 5f);
        getMf().spotTextManager.showDebugLine(u.getSafeLocation(),loc2,5f,color);
    }

    @Override
    public void tileSpotDebug(ETextType ttype, String s, WorldMap.TileLocation loc2, int color) {
        if (!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(loc2.row,loc2.column)) return;
        getMf().spotTextManager.showTextForLocation(ttype, s, loc2, 5f);
    }

    @Override
    public void tileSpotBoxDebug(ETextType ttype, String s, WorldMap.TileLocation loc3, int color, int linewidth) {
        if (!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(loc3.row,loc3.column)) return;
        if (!ZTSPacket.isStrEmpty(s)) getMf().spotTextManager.showTextForLocation(ttype, s, loc3, 5f);
        int boxLength = linewidth;
        int baseX = Ui.toSceneTileCenter(loc3.column);
        int baseY = Ui.toSceneTileCenter(loc3.row);
        // The four edges of a square centred on the tile, with linewidth as half the side. For
        // example, linewidth 10 gives a 20-pixel box drawn with lines 3 pixels wide.
        getMf().spotTextManager.showDebugLine(baseX-boxLength, baseY-boxLength, baseX-boxLength, baseY+boxLength, 3,5f,color);
        getMf().spotTextManager.showDebugLine(baseX-boxLength, baseY+boxLength, baseX+boxLength, baseY+boxLength, 3,5f,color);
        getMf().spotTextManager.showDebugLine(baseX+boxLength, baseY+boxLength, baseX+boxLength, baseY-boxLength, 3,5f,color);
        getMf().spotTextManager.showDebugLine(baseX+boxLength, baseY-boxLength, baseX-boxLength, baseY-boxLength, 3,5f,color);
    }

    @Override
    public void tileSpotLineDebug(ETextType ttype, String s, WorldMap.TileLocation loc2, WorldMap.TileLocation loc3, int color, int lineWidth) {
        // Only the start tile's visibility is checked; the end tile may be hidden.
        if (!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(loc2.row,loc2.column)) return;
        if (!ZTSPacket.isStrEmpty(s)) getMf().spotTextManager.showTextForLocation(ttype, s, loc2, 5f);
        int lw = lineWidth;
        int baseX = Ui.toSceneTileCenter(loc2.column);
        int baseY = Ui.toSceneTileCenter(loc2.row);
        int destX = Ui.toSceneTileCenter(loc3.column);
        int destY = Ui.toSceneTileCenter(loc3.row);
        getMf().spotTextManager.showDebugLine(baseX, baseY, destX, destY, lw,5f,color);
    }

    /**
     * A unit type keeps its textures if any unit on the map uses it or the editor has it selected.
     * Every other sample type with image data has its textures released. The image cache is
     * dropped first because it may reference them.
     */
    public void cleanupUnusedUnitTextures() {
        BuildableListArrayAdapter.imageCache = null;
        // first detect all used units
        WorldMap wm = getGame().mWorldMap;
        ArrayList<Unit> units = wm.getAllPlayerUnits(null, 0);
        Set<Integer> types = new HashSet<Integer>();

        // A value of 0 or below means no unit type is selected.
        if (GameForm.modifyUnitsModeSelectedUnitType > 0) types.add(GameForm.modifyUnitsModeSelectedUnitType);

        for (int i=0;i<units.size();i++) {
            Unit u = units.get(i);
            types.add(u.type);
        }
        // check all units and compare to types
        for (int i=0;i<UnitSamples.samples.size();i++) {
            Unit unitForCheck = UnitSamples.samples.valueAt(i);
            if (!types.contains(unitForCheck.type) && Ui.getImgData(unitForCheck) != null) {
                for (UiUnit.UiUnitMultiTiled.ImagePart imgPart : Ui.getImgData(unitForCheck).getImageParts()) {
                    PreparedTextures.PreparedTextureHolder pth = PreparedTextures.getHolder(imgPart.getPreparedTextureID());
                    pth.cleanTextureIfLoaded();
                }
            }
        }
    }

    public void cleanupUnusedTerrainTextures() {
        BuildableListArrayAdapter.imageCache = null;
        // first detect all used terrain definitions
        Terrain terrain = getGame().modifiedMapIdent.terrain;
        if (terrain == null) return;
        Set<Integer> usedDefs = new HashSet<Integer>();

        if (GameForm.modifyTerrainModeSelectedTerrainDefinition != null) usedDefs.add(GameForm.modifyTerrainModeSelectedTerrainDefinition.id);

        // The tile-units array gives the map's row and column bounds.
        for (int row =0;row < getGame().mWorldMap.getTileUnits().length;row++) {
            for (int col =0;col < getGame().mWorldMap.getTileUnits()[row].length;col++) {
                // The base id may be null. The HashSet accepts it, and it matches no definition.
                usedDefs.add(terrain.get(row,col, PreparedSprites.ETargetedLayers.TERRAIN));
                Integer decorTD = terrain.get(row,col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                if (decorTD != null) usedDefs.add(decorTD);
            }
        }
        // check all terrain definitions and compare to the used ones
        for (int i=0;i< Maps.terrainTileDefinitions.size();i++) {
            TerrainTileDefinition unitForCheck = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));
            if (!usedDefs.contains(unitForCheck.id) ) {
                PreparedTextures.PreparedTextureHolder pth = PreparedTextures.getHolder(unitForCheck.imgPrepTextureID);
                pth.cleanTextureIfLoaded();
            }
        }
    }

    public <T extends UiUnit> boolean buildStructure(int unitType, Unit currentSelectedUnit, int row, int col) {
        boolean bSuc = getGame().mWorldMap.getBuildIsPossibleWithBasepoint(unitType, getGame().mWorldMap.getTileLocation(row,col));
        if (bSuc) {
            UiUnit uiu = addUnit(unitType, currentSelectedUnit.getPlayer(), row, col, 1, null, null, true, false);
            if (uiu.unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BUILD_IMMEDIATE)) {
                // An immediate-build structure starts at 0 hp and then receives one mend from the
                // builder.
                uiu.unit.hp = 0;
                uiu.unit.applyMend(currentSelectedUnit);
            }

            // The builder spends an action only when the build succeeded.
            currentSelectedUnit.remainingActionConsume(false);
        }
        return bSuc;
    }

    public boolean moveUnit(UiUnit miu, int toRow, int toCol, int remainingMovement) {
        Unit unit = miu.unit;
        // The move result is returned even if the unit died. Movement, action and effect
        // bookkeeping apply only to survivors.
        boolean r = this.getMf().game.mWorldMap.moveUnitToLoc(unit,toRow,toCol);

        if (unit != null && unit.isAlive()) {
            unit.setRemainingMovement(remainingMovement, unit.getPlayer().isHumanControlled());
            // Both flags may be set, in which case both consumptions run.
            if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_MOVEMENT_COSTS_ACTION)) unit.remainingActionConsume(false);
            if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_MOVEMENT_COSTS_ALL_ACTION)) unit.remainingActionConsume(true);

            EffectManager.wearingOffEffects(unit, Const.ESpec.WEARS_OFF_AFTER_MOVE);
            unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
        }
        return r;
    }

    public void attackUnit(UiUnit miuAttack, UiUnit miuDefend, int targetRow, int targetCol) {
        DamageManager.actionDamage(miuDefend.unit,miuAttack.unit,targetRow,targetCol);
    }

    private Unit.EFacingDirection getFacingDirection(Unit unit, WorldMap.TileLocation tc) {
        Unit.EFacingDirection bFlippedHorizontal = Unit.EFacingDirection.NOFLIP;
        int x1 = unit.getSafeLocation().column;
        // Facing depends only on columns, and the same column gives NOFLIP.
        if (x1 < tc.column) bFlippedHorizontal = Unit.EFacingDirection.RIGHT;
        else if (x1 > tc.column) bFlippedHorizontal = Unit.EFacingDirection.LEFT;
        return bFlippedHorizontal;
    }

    public void HealUnit(UiUnit healingUnit, UiUnit healedUnit) {
        healedUnit.unit.getActionTarget(Unit.EActionTarget.HEAL, healingUnit.unit).actionHeal(healingUnit.unit);
    }
    public void MendUnit(UiUnit mendingUnit, UiUnit mendedUnit) {
        mendedUnit.unit.getActionTarget(Unit.EActionTarget.MEND, mendingUnit.unit).actionMend(mendingUnit.unit);
    }

    public void showSelection(Ui layerMain, UiUnit selectedUnit) {
        hideSelection(layerMain);

        spriteSelection = new AnimatedSprite(
                getSelectionPositionX(layerMain, selectedUnit.unit),
                getSelectionPositionY(layerMain, selectedUnit.unit),
                imgSelection.getTextureAndLoadIfNecessary(getMf().getTextureManager(),selectedUnit.unit.getPlayer().getColor()),
                layerMain.getMf().getVertexBufferObjectManager());
        spriteSelection.setCullingEnabled(true);

        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();

        if (spriteSelection.hasParent()) {
            spriteSelection.detachSelf();
        }
        layerMain.layerUnitSelection.attachChild(spriteSelection);

        // Frame durations are in milliseconds, six frames making 820 ms per loop. The count must
        // match the selection texture's tile count.
        long[] dur = {60,100,100,400,100,60};
        spriteSelection.animate(dur);

        setSelectionSize(spriteSelection, selectedUnit.unit);
        spriteSelection.setVisible(true);

        engineLock.unlock();
    }

    public int getSelectionPositionY(Ui layerMain, Unit unit) {
        // Integer arithmetic. With 64-pixel tiles it gives 10 + 30 − (rows−1)·21, which is 40 for
        // a one-row unit and 19 for a two-row unit. With 32-pixel tiles it gives 10 − (rows−1)·10.
        int scW = 10+(Defines.MAP_TILE_PIXELS /32 -1)*30 - (unit.unitSizeRow-1)*(Defines.MAP_TILE_PIXELS /3);
        return Ui.toScene(unit.getSafeRowLATER()) + scW;
    }

    public int getSelectionPositionX(Ui layerMain, Unit unit) {
        // Evaluated left to right, so with 64-pixel tiles it is 2·(−5)·cols, which is −10 per
        // column.
        int scW = Defines.MAP_TILE_PIXELS /32*(-5)*unit.unitSizeCol;
        return Ui.toScene(unit.getSafeColLATER()) + scW;
    }

}
