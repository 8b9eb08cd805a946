package com.tellevan.strategylibrary;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.HudButtonList;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import com.tellevan.strategylibrary.ui.WaypointManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.entity.text.Text;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * This class stores the drawing of the game map, ui elements ....
 */

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

    /**
     * Unit definitions.
     */
    public static SparseArrayToGsonUnitDefinition unitDefinitions;
    public static Sound	soundSelected;

    /**
     * Terrain Image property values
     */
    public static PreparedTextures.PreparedTextureHolder imgSelection;						//selected tile image
    public static TiledTextureRegion imgHeal, imgMend, imgWayPoint;			//more images to be shown as an overlap
    public static TiledTextureRegion imgConvert;
    public static TiledTextureRegion imgBuild;								//image to be shown when building should happen on a tile
    public static TiledTextureRegion imgArrow;
    public static TiledTextureRegion imgArrowBurn;
    public static TiledTextureRegion imgArrowHeal;
    public static TiledTextureRegion imgArrowSword;

    public static TiledTextureRegion imgCrossHairs;

    public static TiledTextureRegion imgHUDZoomIn;
    public static TiledTextureRegion imgHUDZoomOut;
    public static TiledTextureRegion imgHUDStandGround;
    public static TiledTextureRegion imgHUDNextHighlight;
    public static TiledTextureRegion imgHUDKillUnit;
    public static TiledTextureRegion imgHUDNextTurn;
    public static TiledTextureRegion imgHUDUnitInfo;
    public static TiledTextureRegion imgHUDWaypoint;
    public static TiledTextureRegion imgHUDMessages;
    public static TiledTextureRegion imgHUDShopClone;
    public static TiledTextureRegion imgHUDShopStrengthen;
    public static TiledTextureRegion imgHUDShopIncinerate;
    public static TiledTextureRegion imgHUDShopStuffy;
    public static TiledTextureRegion imgHUDShopCure;
    public static TiledTextureRegion imgHUDShopConvert;

    public static TiledTextureRegion hudTextCurrentActionBg;

    public static TextureHolder imgHourGlass;
    public static TextureHolder imgHourGlassSave;
    public static TextureHolder imgHourGlassUpload;

    public static int imgMessageSpotPrepTexture;
    public static Map<Integer, UiUnit> sampleBuildables = new HashMap<Integer, UiUnit>();

    /**
     * Debugging related.
     */
    public static boolean IS_DEBUG_MINIMAL_TEXTURE_LOAD = false;

    /**
     * If true then all the tile batches will reside in one texture atlas
     */
    public static boolean IS_ONE_ATLAS_SPRITE_BATCH_TERRAIN = false;

    /**
     * If true then sprite batching will be used to draw the tiles. Else each tile is drawn one by one (no sprite batching)
     */
    public static boolean IS_SPRITE_BATCH_TERRAIN = true;

    /**
     * if true then all tile sprite will be added to one map sprite batch.
     * else one sprite batch for each texture contains only sprites created by that texture;
     * sprites have to be added to the sprite batch that was created by the texture, otherwise the sprite will not be drawn,
     */
    public static boolean IS_SPRITE_BATCH_TERRAIN_USE_MAP_SPRITEBATCH = true;

    public static boolean IS_TC_CLICKABLE = true;

    SparseArrayToGson<Sprite> terrainDecoration;
    SparseArrayToGson<SpriteBatch> terrainSpriteBatches;
    int[][] terrainSpriteBatchNavigator;
    SpriteBatch[][] terrainSpriteBatchNavigatorSpriteBatch;
    public TMXTiledMap mTMXTiledMap;
    public AnimatedSprite spriteSelection;
    public AnimatedSprite spriteWayPoint;
    public AnimatedSprite spriteArrow;
    public AnimatedSprite spriteArrowBurn;
    public AnimatedSprite spriteArrowHeal;
    public AnimatedSprite spriteArrowSword;

    /**
     * HUD related
     */
    public HighLight highLight;
    public HighLightPath highLightPath;

    public Entity layerHighlightShootRange;
    public Entity layerUnitSelection;
    public Entity layerUnits;
    public Entity layerCarriers;
    public Entity layerCarriersThatCanMove;
    public Entity layerOverlaps;
    public Entity layerHighlight;
    public Entity layerVisibility;
    public Entity layerWayPoint;
    public Entity layerTerrain;
    public Entity layerTerrainDecor;

    public HighLight getHighLight() {
        return highLight;
    }

    public void setHighLight(HighLight hl) {
        highLight = hl;
    }

    /**
     * HUD buttons
     */
    public HudButton hudButtonKillUnit;
    public HudButton hudHourGlass;
    public HudButton hudButtonNextTurn;
    public HudButton hudButtonUnitInfo;
    public HudButton hudButtonUnitNext;
    public HudButton hudButtonUnitPrev;
    public HudButton hudButtonNextHighlight;
    public HudButton hudButtonSetWaypoint;
    public HudButton hudButtonFFW;
    public HudButton hudButtonFFWWWWWW;
    public HudButton hudButtonStandGround;
    public HudButtonList hudButtonListMore;
    public HudButton hudButtonMore;
    public HudButton hudButtonShopConvert;
    public HudButton hudButtonShopCure;
    public HudButton hudButtonShopIncinerate;
    public HudButton hudButtonShopStuffy;
    public HudButton hudButtonShopStrengthen;
    public HudButton hudButtonShopClone;
    public HudButton hudButtonMessages;
    public HudButton hudButtonControlUnit;
    public HudButton hudButtonObjectives;
    public HudButton hudButtonMenu;
    public HudButton hudButtonMapEditTerrain;
    public HudButton hudButtonMapEditAutotileing;
    public HudButton hudButtonMapEditUnit;
    public HudButton hudButtonMapEditUnitPlayer;
    public HudButton hudButtonMapEditUnitDel;
    public HudButton hudButtonMapEditPicker;
    public HudButton hudButtonMapEditFill;
    public HudButton hudButtonMapEditEraseDecor;
    public HudButton hudButtonMapEditEraseUnit;
    public HudButton hudButtonMapEditStamp;
    public HudButton hudButtonMapEditLockScroll;
    public HudButton hudButtonMapEditUndo;

    public Text 		hudTextCurrentAction;
    public Sprite       hudTextCurrentActionBgSprite;
    public HudLabel 	hudImageLabel;

    public ArrayList<HudButton> allHudButtons;
    public ArrayList<HudButton> hudButtonWeaponOptions;
    public AnimatedSprite hudButtonZoomOut;
    public AnimatedSprite hudButtonZoomIn;

    public Entity hudItemAIWorking;
    public UiHudInfoBoxEntity hudUnitInfoBox;
    boolean isShowingAIProgress = false;
    IMapUiConnector.EShowAiIsPlayingOptions isShowingAIProgressOption = IMapUiConnector.EShowAiIsPlayingOptions.NORMAL;
    public boolean isUnitAnimationRunning = false;
    /**
     * The initial value comes from the saved preference, defaulting to true. It is volatile so
     * that reads from other threads see the latest setter call.
     */
    private volatile boolean needProductionIndicator = Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true);

    int restartedCountAfterFinish = 0;

    public ProgressBarManager progressBarManager;

    ArrayList<Text> scoreTexts;

    /**
     * UNIT stuff.
     */
    Unit[] unitList;
    Shape[][] shapesVisiblity;

    /**
     * Map related
     */
    Sprite[][] terrainTiles;

    private GameForm mf;
    public AccountDataHandler adh;
    static String unitInjectionResult;
    public WaypointManager waypointManager;

    public static WorldMap.TileLocation lastSelectedWaypointLocation;

    /**
     * The highlight helpers and the waypoint manager get this instance, so they must be created
     * after the form is set.
     */
    public Ui(GameForm form) {
        setMf(form);
        highLight = new HighLight(this);
        highLightPath = new HighLightPath(this);
        layerHighlightShootRange = new Entity();
        layerUnitSelection = new Entity();
        layerUnits = new Entity();
        layerCarriers = new Entity();
        layerCarriersThatCanMove = new Entity();
        layerOverlaps = new Entity();
        layerHighlight = new Entity();
        layerVisibility = new Entity();
        layerWayPoint = new Entity();
        layerTerrain = new Entity();
        layerTerrainDecor = new Entity();
        adh = new AccountDataHandler(form);
        waypointManager = new WaypointManager(this);
    }

    public void hideHightlightAndPath() {
        getMf().ui.highLight.hideHighlight();
        getMf().ui.highLightPath.hidePath();
    }

    @Override
    public boolean isMapEditMode() {
        return GameForm.isModifyMode || GameForm.isModifyUnitsMode;
    }

    @Override
    public void faceToDirection(Unit unit, WorldMap.TileLocation to) {
        // Units without a ui object or sprites are skipped without error.
        Ui.UiUnit uiUnit = (Ui.UiUnit) unit.uiReference;
        if (uiUnit == null) {
            return;
        }
        if (uiUnit.sprites != null)
            uiUnit.sprites.faceTo(getFacingDirection(unit, to));
    }

    @Override
    public void setUnitZIndex(Unit unit, int z) {
        // Units without a ui object or sprites keep their current z-order.
        Ui.UiUnit uiUnit = (Ui.UiUnit) unit.uiReference;
        if (uiUnit == null) {
            return;
        }
        if (uiUnit.sprites != null)
            uiUnit.sprites.setZIndex(this, z);
    }

    @Override
    public void showUiUnit(Unit unit) {
        // A missing ui object is logged with the unit's name, hp and position, and the unit stays
        // unshown.
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui == null) {
            Log.e("showUiUnit", "showUiUnit has no ui unit:" + unit.name() + " hp:" + unit.hp + " r:" + unit.getSafeRow() + " c:" + unit.getSafeCol());
            return;
        }
        Unit.EIsUnitVisibile visibility = unit.isVisibleToObserver();
        boolean isVisible = visibility != Unit.EIsUnitVisibile.NO;
        // Status and remaining-to-do are refreshed before the sprites are made visible, so the
        // unit does not appear briefly with stale indicators.
        updateUiUnitStatusIndicators(unit, visibility, false);
        updateUiUnitRemainingToDo(unit);
        // The touch area and visibility change run under the engine lock because the scene is
        // touched from the update thread as well.
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        ui.sprites.sceneRegisterTouchArea(getMf(), true);
        ui.sprites.setVisible(isVisible);
        lock.unlock();

    }

    /**
     * Every skip mode except NO_VISIBILITY counts as needing animations, so NO_ANIM returns true
     * here.
     */
    @Override
    public boolean isUserNeedsAnimations() {
        return getMf().game.userAskedForSkippingAnimations != Game.EAnimSkip.NO_VISIBILITY;
    }

    /**
     * This is true either when the user chose NO_ANIM for this game or when animations are
     * switched off in the settings, which default to on.
     */
    @Override
    public boolean isUserNeedsNoAnimationsButNeedsVisibility() {
        if (getMf().game.userAskedForSkippingAnimations == Game.EAnimSkip.NO_ANIM || !Prefs.getBool(getMf(), SettingsFragment.PREF_KEY_ANIMS, true)) {
            return true;
        }
        return false;
    }

    @Override
    public void startStopUserNoNeedsAnimations(Game.EAnimSkip eAnimSkip) {
        getGame().userAskedForSkippingAnimations = eAnimSkip;
        if (!isUserNeedsAnimations()) {
            showHideLayers(true);
        } else {
            showHideLayers(false);
        }
    }

    @Override
    public void showHideLayers(boolean val) {
        hudItemAIWorking.setVisible(val);
        layerUnitSelection.setVisible(!val);
        layerCarriers.setVisible(!val);
        layerCarriersThatCanMove.setVisible(!val);
        layerUnits.setVisible(!val);
        layerOverlaps.setVisible(!val);
        layerHighlight.setVisible(!val);
        layerVisibility.setVisible(!val);
        layerWayPoint.setVisible(!val);
        layerTerrain.setVisible(!val);
        layerTerrainDecor.setVisible(!val);
        // Maps without a TMX file have no tiled map, so its first layer is only toggled for
        // TMX-backed maps.
        if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName))
            mTMXTiledMap.getTMXLayers().get(0).setVisible(!val);
    }

    public boolean isNeedProductionIndicator() {
        return needProductionIndicator;
    }

    /**
     * The new value is saved to preferences as well, so it survives restarts.
     */
    public void setNeedProductionIndicator(boolean needProductionIndicator) {
        this.needProductionIndicator = needProductionIndicator;
        Prefs.setBool(ZTSApplication.getContext(),SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, needProductionIndicator);
    }

    @Override
    public void updateUiUnitRemainingToDo(Unit unit) {
        // The form or engine can be gone after unload, so this returns before taking a lock.
        if (getMf() == null) {
            return;
        }
        if (getMf().getEngine() == null) {
            return;
        }
        // The lock is taken before reading uiReference and released on both the early-return path
        // and the normal path.
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        Ui.UiUnit ui = (Ui.UiUnit) unit.uiReference;
        if (ui == null) {
            lock.unlock();
            return;
        }
        // Units with actions left are drawn at full brightness, and finished ones are dimmed to
        // 60% grey.
        if (unit.hasRemainingToDo()) {
            ui.sprites.setColor(1, 1, 1);
        } else {
            ui.sprites.setColor(0.6f, 0.6f, 0.6f);
        }
        lock.unlock();
    }

    @Override
    public void updateUiUnitEffectIndicator(Unit unit) {
        // Units without an hp sprite have no effect indicators to update.
        Ui.UiUnit uiUnit = (Ui.UiUnit) unit.uiReference;
        if (uiUnit == null || uiUnit.spriteHp == null)
            return;
        uiUnit.spriteHp.updateIndicators(unit, uiUnit);
    }

    @Override
    public boolean startFloating(int ix, Const.EffectDef effectDef, Unit sourceUnit, WorldMap.TileLocation sourceLoc, WorldMap.TileLocation placeTileTo,
                                 int eventPerformType, GameForm.OnBuildListener listener, boolean canSuccess) {
        return getMf().buildConfirmationHandler.startFloating(ix, effectDef, sourceUnit, sourceLoc, placeTileTo, eventPerformType, listener, canSuccess);
    }

    @Override
    public void updateUiUnitStatusIndicators(Unit unit, Unit.EIsUnitVisibile visibility, boolean doOwnerChange) {
        Ui.UiUnit ui = (Ui.UiUnit) unit.uiReference;
        if (ui == null)
            return;
        if (ui.sprites == null)
            return;
        if (doOwnerChange) {
            // A pending owner change is latched on the sprites, so a later call that passes false
            // still picks it up and recolors the unit once.
            ui.sprites.wasOwnerChange = doOwnerChange;
        } else {
            if (ui.sprites.wasOwnerChange) {
                doOwnerChange = ui.sprites.wasOwnerChange;
            }
        }
        // The latch is cleared on every call, before the unload checks below, so a pending owner
        // change is consumed even when the method returns early without drawing.
        ui.sprites.wasOwnerChange = false;

        // Null means the caller did not compute visibility, so it is taken from the unit here.
        if (visibility == null) {
            visibility = ui.unit.isVisibleToObserver();
        }
        if (getMf() == null) {
            return; //obviously we got unloaded
        }
        if (getMf().getEngine() == null) {
            return;
        }

        //Define status indicators (HP, is moved ...)
        if (ui.spriteHp != null)
            ui.spriteHp.update();

        // The position is always synced from the unit's safe row and column before any recoloring.
        ui.sprites.setPosition(unit.getSafeRow(), unit.getSafeCol());

        // An owner change only recolors to the owner's color and returns, skipping the town-center
        // and occupancy handling below; the position update above still applies.
        if (doOwnerChange) {
            ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), ui.unit.getPlayer().getColor());
            return;
        }
        //Check for visibility. Refresh unit's transparency value.
        if (ui.unit.isTC()) {
            if (visibility == Unit.EIsUnitVisibile.YES) {
                ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), ui.unit.getPlayer().getColor());
                ui.sprites.setAlpha(1.0f);
            } else {
                // A town center that is not fully visible to the observer is drawn in the neutral
                // player's color at 0.65 alpha, so its real owner is not shown.
                ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), getGame().playerNeutral.getColor());
                ui.sprites.setAlpha(0.65f);
            }
        } else if (ui.unit.isOccupiable()) {
            ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), ui.unit.getPlayer().getColor());
            ui.sprites.setAlpha(1.0f);
        }
        if (ui.needOccupacyDisplay()) {
            // Units whose definition has an OCCUPIED visual get a full image refresh, but only
            // while fully visible. Other units fall back to the two-frame animation when that
            // define is enabled.
            if (isUnitImageChangeReasonHasAppearanceDefinition(ui.unit, EUnitImageChangeReason.OCCUPACY_CHANGED)) {
                if (visibility == Unit.EIsUnitVisibile.YES) {
                    updateUiUnitImage(ui.unit, EUnitImageChangeReason.ALL, false);
                }
            } else {
                if (Defines.ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM) {
                    // frame 1 shows the occupied look, frame 0 the normal one
                    if (ui.unit.isCarryingCurrently() && visibility == Unit.EIsUnitVisibile.YES) {
                        ui.sprites.stopAnimation(1);
                    } else {
                        ui.sprites.stopAnimation(0);
                    }
                }
            }
        }
    }

    /**
     * getBestUiUnitMultiTiled fills updateUnits with neighbors whose tiles depend on this unit.
     * Each of them is redrawn with the same reason so that joined multi-tile images stay
     * consistent.
     */
    public UiUnit.UiUnitMultiTiled getBestUiUnitMultiTiledWithNeighborRefresh(Unit unit, EUnitImageChangeReason eUnitImageChangeReason) {
        ArrayList<Unit> updateUnits = new ArrayList<Unit>();
        UiUnit.UiUnitMultiTiled uiUnitMultiTiled = getBestUiUnitMultiTiled(unit, eUnitImageChangeReason, updateUnits);
        if (Defines.isL())
            Defines.loge("AAAN", "have neigbors?");
        if (updateUnits.size() > 0) {
            if (Defines.isL())
                Defines.loge("AAAN", "Neigbors!:" + updateUnits.size());
            for (Unit neighborUnit : updateUnits) {
                updateUiUnitImage(neighborUnit, eUnitImageChangeReason, false);
            }
        }
        return uiUnitMultiTiled;
    }

    /**
     * Maps a change reason to visual types as follows: CONSTRUCTION reacts to HP gain or loss,
     * JOIN or JOINX to object creation, and OCCUPIED to occupancy changes. It returns on the first
     * matching visual. It returns false when the unit has no ui object, definitions are not
     * loaded, or no definition is found.
     */
    public static boolean isUnitImageChangeReasonHasAppearanceDefinition(Unit unit, EUnitImageChangeReason eUnitImageChangeReason) {
        UiUnit uiUnit = (UiUnit) unit.uiReference;
        if (uiUnit == null)
            return false;
        if (unitDefinitions == null)
            return false;
        // The definition is looked up with cosmetics applied, so a cosmetic variant's visuals
        // decide the answer.
        UiUnit.UnitDefinition unitDefinition = getUnitDefinitionWithCosmetics(uiUnit.unit);
        if (unitDefinition == null)
            return false;
        for (UiUnit.UiDefinition.UiVisual visual : unitDefinition.uiDefinition.visuals) {
            boolean doThis = false;
            if (visual.isType(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION) &&
                    (eUnitImageChangeReason == EUnitImageChangeReason.HP_GAIN || eUnitImageChangeReason == EUnitImageChangeReason.HP_LOSS)) {
                doThis = true;
            }
            if ((visual.isType(UiUnit.UiDefinition.EUiVisualType.JOIN) || visual.isType(UiUnit.UiDefinition.EUiVisualType.JOINX)
            ) &&
                    eUnitImageChangeReason == EUnitImageChangeReason.OBJ_CREATED) {
                doThis = true;
            }
            if ((visual.isType(UiUnit.UiDefinition.EUiVisualType.OCCUPIED)) && eUnitImageChangeReason == EUnitImageChangeReason.OCCUPACY_CHANGED) {
                doThis = true;
            }
            if (doThis) {
                return true;
            }
        }
        return false;
    }

}
