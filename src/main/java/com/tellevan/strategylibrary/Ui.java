/*
 * Ui keeps the AndEngine scene in step with the game model. Each Unit's uiReference holds a UiUnit
 * whose Sprites carry one AnimatedSprite per ImagePart of the visual picked by
 * getBestUiUnitMultiTiled. addUnit builds the model unit when none is given, then creates,
 * attaches and shows its sprites. AI turns run in one of two ways: animated one task at a time and
 * resumed from the animation-end callback on a new thread, or in hidden loops that apply tasks at
 * once or block on this object's monitor for each task. Terrain edits pass through
 * terrainTilePutSafe for auto-joining, one ring of neighbour refresh and block placement.
 */
package com.tellevan.strategylibrary;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.TooltipDialog;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.HudButtonList;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.trash.TiledTextureRegionX;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import com.tellevan.strategylibrary.ui.WaypointManager;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.andengine.audio.sound.Sound;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.entity.text.Text;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXLoader;
import org.andengine.extension.tmx.TMXProperties;
import org.andengine.extension.tmx.TMXProperty;
import org.andengine.extension.tmx.TMXTile;
import org.andengine.extension.tmx.TMXTileProperty;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.extension.tmx.util.exception.TMXLoadException;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * This class stores the drawing of the game map, ui elements ....
 *
 * Bridges map and turn logic to the Android UI. Dialog work is posted to the form's handler, while
 * sprite changes run under the engine lock.
 *
 * Connects game logic to the AndEngine scene: map loading, unit sprites, score texts and dialogs.
 *
 * Display side of map and turn logic. postBasicTask picks the sprites, sound and duration for a
 * task and starts the animation, while postBasicTaskEffectiveExecutions applies the task's game
 * effects and records the action.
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
    /**
     * Source regions for the shared projectile sprites. initGlobalSprites wraps imgArrow,
     * imgArrowBurn, imgArrowHeal and imgArrowSword in one AnimatedSprite each through
     * initArrowSprite, which hands the region straight to the sprite constructor, so these must be
     * loaded before that call.
     */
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

    /**
     * Decoration sprites keyed by Terrain.getMixedFromRowCol(row, column, mapSizeColumns).
     * terrainTilePut creates the array on the first decoration; refreshVisibilityOfEntities reads
     * it for fog and terrainTileDeletevisual removes entries one by one. It stays null until a
     * decoration is placed, and each of these readers checks for that.
     */
    SparseArrayToGson<Sprite> terrainDecoration;
    SparseArrayToGson<SpriteBatch> terrainSpriteBatches;
    int[][] terrainSpriteBatchNavigator;
    SpriteBatch[][] terrainSpriteBatchNavigatorSpriteBatch;
    /**
     * Loaded only by createWorldMap. TMX-free maps leave it unset, so showHideLayers and
     * refreshVisibilityOfEntities check Maps.isTMXFreeMapID before touching its first layer.
     */
    public TMXTiledMap mTMXTiledMap;
    /**
     * showSelection recreates it on every call and hideSelection sets it back to null, so a
     * non-null value means a marker was attached to a selection layer.
     */
    public AnimatedSprite spriteSelection;
    public AnimatedSprite spriteWayPoint;
    /**
     * One projectile sprite per kind, created hidden in layerHighlight by initGlobalSprites and
     * shared by every task. Each postBasicTask or postBasicTask2 call repositions, rotates and
     * moves the same instance, and the end-of-modifier listener resets it to hidden.
     */
    public AnimatedSprite spriteArrow;
    public AnimatedSprite spriteArrowBurn;
    public AnimatedSprite spriteArrowHeal;
    public AnimatedSprite spriteArrowSword;

    /**
     * HUD related
     */
    public HighLight highLight;
    public HighLightPath highLightPath;

    /**
     * showHideLayers leaves only layerHighlightShootRange alone. It hides all the other layers
     * while the AI plays with animations fully off and shows them again afterwards.
     */
    public Entity layerHighlightShootRange;
    public Entity layerUnitSelection;
    /**
     * Units that cannot carry go here. Carriers go to layerCarriersThatCanMove or layerCarriers
     * depending on canMove. Any image part aimed at OVERLAPS goes to layerOverlaps whatever the
     * unit; addUnitInternalJsonBased and Sprites.attachToLayer make these choices.
     */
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
    /**
     * showAiIsPlaying shows it, retextures its overlay in the acting player's colour and animates
     * it at 200 ms per frame; showAiIsNotPlaying hides it again.
     */
    public HudButton hudHourGlass;
    public HudButton hudButtonNextTurn;
    public HudButton hudButtonUnitInfo;
    public HudButton hudButtonUnitNext;
    public HudButton hudButtonUnitPrev;
    public HudButton hudButtonNextHighlight;
    public HudButton hudButtonSetWaypoint;
    /**
     * The fast-forward buttons are visible only while the AI plays. hudButtonFFW needs full
     * animations, while hudButtonFFWWWWWW only needs animations to be wanted at all.
     */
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

    /**
     * getTooltipPointToHudButton searches this list, matching buttons by their ButtonDefinition
     * reference, to anchor a tooltip at a named HUD button.
     */
    public ArrayList<HudButton> allHudButtons;
    public ArrayList<HudButton> hudButtonWeaponOptions;
    public AnimatedSprite hudButtonZoomOut;
    public AnimatedSprite hudButtonZoomIn;

    public Entity hudItemAIWorking;
    /**
     * The first showUnitInfoBox call creates it with the unit to show; later calls reuse it
     * through showUnitInfo.
     */
    public UiHudInfoBoxEntity hudUnitInfoBox;
    /**
     * True between showAiIsPlaying and showAiIsNotPlaying. It gates progress-bar updates. While it
     * is set and the option is not UPLOAD, the game-over OK button shows a wait notice instead of
     * closing.
     */
    boolean isShowingAIProgress = false;
    IMapUiConnector.EShowAiIsPlayingOptions isShowingAIProgressOption = IMapUiConnector.EShowAiIsPlayingOptions.NORMAL;
    /**
     * runnableAnimStart raises it when a task's modifier starts, and both animation-end runnables
     * clear it when they finish.
     */
    public boolean isUnitAnimationRunning = false;
    /**
     * Read once from preferences when Ui is built, with true as the default.
     * setNeedProductionIndicator writes both this field and the preference, and volatile makes the
     * new value visible to other threads.
     */
    private volatile boolean needProductionIndicator = Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true);

    /**
     * Counts task-list regenerations in the current AI turn. startAiTaskExecutions,
     * startAiForCurrentPlayerNG and startAiTaskExecutions2(true) reset it to 0. The AI loops stop
     * regenerating once it reaches Defines.AI_RETRY_COUNT.
     */
    int restartedCountAfterFinish = 0; // if ai cant do nothing

    public ProgressBarManager progressBarManager;

    /**
     * Text i describes getGame().players[i]; onScoreChanged stacks the texts below the map, 16
     * pixels apart.
     */
    ArrayList<Text> scoreTexts;

    /**
     * UNIT stuff.
     */
    Unit[] unitList;
    /**
     * One overlay rectangle per tile. The grid is sized to the map on the first
     * getShapeVisiblityShape call, and a cell is filled only when requested with createIfNeeded.
     */
    Shape[][] shapesVisiblity;

    /**
     * Map related
     */
    //holds the sprite of the terrain
    Sprite[][] terrainTiles;

    private GameForm mf;
    public AccountDataHandler adh;
    static String unitInjectionResult;
    public WaypointManager waypointManager;

    public static WorldMap.TileLocation lastSelectedWaypointLocation;

    /**
     * Sets the form first, then creates HighLight, HighLightPath, every layer Entity, the account
     * data handler and the waypoint manager. The layers start empty and none is attached to a
     * scene here.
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

    /**
     * Acts through getMf().ui, so it affects whichever Ui the form currently holds.
     */
    public void hideHightlightAndPath() {
        getMf().ui.highLight.hideHighlight();
        getMf().ui.highLightPath.hidePath();
    }

    /**
     * Either the terrain editor or the unit editor counts as edit mode; labelRelevantStateChanged
     * skips label updates while it is true.
     */
    @Override
    public boolean isMapEditMode() {
        return GameForm.isModifyMode || GameForm.isModifyUnitsMode;
    }

    /**
     * Only columns decide the direction. getFacingDirection turns a move from column 3 to column 5
     * into RIGHT and a move to column 1 into LEFT; within the same column it returns NOFLIP, which
     * Sprites.faceTo ignores. Units without a UiUnit or sprites are left alone.
     */
    @Override
    public void faceToDirection(Unit unit, WorldMap.TileLocation to) {
        Ui.UiUnit uiUnit = (Ui.UiUnit) unit.uiReference;
        if (uiUnit == null) {
            return;
        }
        if (uiUnit.sprites != null)
            uiUnit.sprites.faceTo(getFacingDirection(unit, to));
    }

    /**
     * Delegates to Sprites.setZIndex, which also re-sorts layerUnits or layerOverlaps depending on
     * where the parts live. Units without UI are skipped without notice.
     */
    @Override
    public void setUnitZIndex(Unit unit, int z) {
        Ui.UiUnit uiUnit = (Ui.UiUnit) unit.uiReference;
        if (uiUnit == null) {
            return;
        }
        if (uiUnit.sprites != null)
            uiUnit.sprites.setZIndex(this, z);
    }

    /**
     * Before anything becomes visible, updateUiUnitStatusIndicators refreshes owner colour,
     * position and occupancy, and the done/not-done tint is applied. Touch areas and visibility
     * are then set under the engine lock. Touch areas are registered even when the unit ends up
     * hidden because its visibility is NO.
     */
    @Override
    public void showUiUnit(Unit unit) {
        UiUnit ui = (UiUnit) unit.uiReference;
        if (ui == null) {
            Log.e("showUiUnit", "showUiUnit has no ui unit:" + unit.name() + " hp:" + unit.hp + " r:" + unit.getSafeRow() + " c:" + unit.getSafeCol());
            return;
        }
        Unit.EIsUnitVisibile visibility = unit.isVisibleToObserver();
        // YES and every other value except NO show the sprites; only NO hides them.
        boolean isVisible = visibility != Unit.EIsUnitVisibile.NO;
        updateUiUnitStatusIndicators(unit, visibility, false);
        updateUiUnitRemainingToDo(unit);
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        ui.sprites.sceneRegisterTouchArea(getMf(), true);
        ui.sprites.setVisible(isVisible);
        lock.unlock();

    }

    /**
     * Animations count as wanted for every EAnimSkip value except NO_VISIBILITY, including
     * NO_ANIM. Callers that must also honour NO_ANIM combine this with
     * isUserNeedsNoAnimationsButNeedsVisibility.
     */
    @Override
    public boolean isUserNeedsAnimations() {
        return getMf().game.userAskedForSkippingAnimations != Game.EAnimSkip.NO_VISIBILITY;
    }

    /**
     * True when the game-level skip is NO_ANIM or the global animation preference is off (it
     * defaults to on). postBasicTask and postBasicTask2 then use a duration of 0 while still
     * showing the sprites.
     */
    @Override
    public boolean isUserNeedsNoAnimationsButNeedsVisibility() {
        if (getMf().game.userAskedForSkippingAnimations == Game.EAnimSkip.NO_ANIM || !Prefs.getBool(getMf(), SettingsFragment.PREF_KEY_ANIMS, true)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the new skip level on the game. For NO_VISIBILITY it hides the map layers and shows
     * the AI-working item; ANIM and NO_ANIM both restore the map.
     */
    @Override
    public void startStopUserNoNeedsAnimations(Game.EAnimSkip eAnimSkip) {
        getGame().userAskedForSkippingAnimations = eAnimSkip;
        if (!isUserNeedsAnimations()) {
            showHideLayers(true);
        } else {
            showHideLayers(false);
        }
    }

    /**
     * val true hides every map layer except the shoot-range highlight and shows hudItemAIWorking;
     * false does the reverse. The TMX base layer exists only for TMX-based maps, hence the map-ID
     * check.
     */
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
        if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName))
            mTMXTiledMap.getTMXLayers().get(0).setVisible(!val);
    }

    public boolean isNeedProductionIndicator() {
        return needProductionIndicator;
    }

    public void setNeedProductionIndicator(boolean needProductionIndicator) {
        this.needProductionIndicator = needProductionIndicator;
        Prefs.setBool(ZTSApplication.getContext(),SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, needProductionIndicator);
    }

    /**
     * Tints all parts white while the unit still has something to do and 60% grey once it is done.
     * The engine lock is taken before uiReference is read, so the early return for units without
     * UI must unlock itself.
     */
    @Override
    public void updateUiUnitRemainingToDo(Unit unit) {
        if (getMf() == null) {
            return;
        }
        if (getMf().getEngine() == null) {
            return;
        }
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        Ui.UiUnit ui = (Ui.UiUnit) unit.uiReference;
        if (ui == null) {
            lock.unlock();
            return;
        }
        if (unit.hasRemainingToDo()) {
            ui.sprites.setColor(1, 1, 1);
        } else {
            ui.sprites.setColor(0.6f, 0.6f, 0.6f);
        }
        lock.unlock();
    }

    /**
     * Effect icons are refreshed only for units that have both a UiUnit and an HP indicator;
     * HpIndicator.updateIndicators draws them.
     */
    @Override
    public void updateUiUnitEffectIndicator(Unit unit) {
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

    /**
     * A wasOwnerChange left true on the sprites is consumed here as if doOwnerChange had been
     * passed. The flag is cleared before any of the later early returns, so one request is acted
     * on at most once.
     */
    @Override
    public void updateUiUnitStatusIndicators(Unit unit, Unit.EIsUnitVisibile visibility, boolean doOwnerChange) {
        Ui.UiUnit ui = (Ui.UiUnit) unit.uiReference;
        if (ui == null)
            return;
        if (ui.sprites == null)
            return;
        if (doOwnerChange) {
            ui.sprites.wasOwnerChange = doOwnerChange;
        } else {
            if (ui.sprites.wasOwnerChange) {
                doOwnerChange = ui.sprites.wasOwnerChange;
            }
        }
        ui.sprites.wasOwnerChange = false;

        // A null visibility means the caller did not compute it, so the unit's current visibility
        // to the observer is used.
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

        // The sprites snap to the unit's tile first. This also brings a melee attacker back from
        // its lunge, because postBasicTaskAminFinish calls this after such an attack.
        ui.sprites.setPosition(unit.getSafeRow(), unit.getSafeCol());

        // An owner change only retextures the parts in the new owner's colour and returns. It
        // skips the town-centre alpha handling and the occupancy display below.
        if (doOwnerChange) {
            ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), ui.unit.getPlayer().getColor());
            return;
        }
        //Check for visibility. Refresh unit's transparency value.
        if (ui.unit.isTC()) {
            // Town centres the observer sees show their owner's colour at full alpha. Otherwise
            // they are drawn in the neutral player's colour at 0.65 alpha, so a fogged town centre
            // does not reveal its current owner.
            if (visibility == Unit.EIsUnitVisibile.YES) {
                ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), ui.unit.getPlayer().getColor());
                ui.sprites.setAlpha(1.0f);
            } else {
                ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), getGame().playerNeutral.getColor());
                ui.sprites.setAlpha(0.65f);
            }
        } else if (ui.unit.isOccupiable()) {
            // Other occupiable units always show their owner's colour at full alpha, whatever the
            // visibility.
            ui.sprites.setTextureRegionByColor(getMf(), getMf().getTextureManager(), ui.unit.getPlayer().getColor());
            ui.sprites.setAlpha(1.0f);
        }
        // If the definition has an OCCUPIED visual, the image is re-picked with reason ALL, but
        // only while the unit is fully visible. Otherwise the two-frame fallback below runs when
        // Defines enables it.
        if (ui.needOccupacyDisplay()) {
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
     * Picks the visual for unit, then re-picks the image of every similar neighbour the join scan
     * collected. Passing refreshAllNeighboours false for those neighbours makes the refresh stop
     * after one ring instead of rippling along a whole wall.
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
     * Answers whether the unit's cosmetics-aware definition has a visual tied to reason:
     * CONSTRUCTION for HP_GAIN or HP_LOSS, JOIN or JOINX for OBJ_CREATED, OCCUPIED for
     * OCCUPACY_CHANGED. Reason ALL matches none of these and returns false, as do units without UI
     * and units without a definition.
     */
    public static boolean isUnitImageChangeReasonHasAppearanceDefinition(Unit unit, EUnitImageChangeReason eUnitImageChangeReason) {
        UiUnit uiUnit = (UiUnit) unit.uiReference;
        if (uiUnit == null)
            return false;
        if (unitDefinitions == null)
            return false;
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

	/**
	 * Returns true whenever getBestUiUnitMultiTiled chose an image, even if the sprites already
	 * showed it. tryUpdateSprites swaps textures in place. When the part count, a region's size or
	 * a tile count differs, it returns false and the sprites are rebuilt. The rebuild in
	 * addUnitInternalJsonBased re-picks the image with reason ALL and refreshes the neighbours.
	 */
	@Override
	public boolean updateUiUnitImage(Unit unitParam,
			EUnitImageChangeReason reason, boolean refreshAllNeighboours) {
		UiUnit uiUnit = (UiUnit) unitParam.uiReference;
		if (uiUnit == null)
			return false;
		UiUnit.UiUnitMultiTiled uiUnitMultiTiled;

		if (refreshAllNeighboours)
			uiUnitMultiTiled = getBestUiUnitMultiTiledWithNeighborRefresh(
					unitParam, reason);
		else
			uiUnitMultiTiled = getBestUiUnitMultiTiled(unitParam, reason, null);
		if (uiUnitMultiTiled != null) {
			if (!uiUnit.sprites.tryUpdateSprites(
					this,
					unitParam.getPlayer().getColor(),
					uiUnitMultiTiled.getImageParts(),
					uiUnitMultiTiled.imagePartListID

			)) {
				// sprites could not be updated in place: destroy the old ones and create new ones
				destroyUiUnitSprites(uiUnit);
				createUiUnitSprites(uiUnit);
			}
		}
		if (uiUnitMultiTiled != null)
			return true;
		else
			return false;
	}

	/**
	 * Unregisters touch areas and hides every part under the engine lock. Nothing happens once the
	 * form or its engine is gone, and the model unit is never touched.
	 */
	@Override
	public void hideUiUnit(Unit unitParam) {
		UiUnit uiUnit = (UiUnit) unitParam.uiReference;
		if (getMf() == null)
			return;
		if (getMf().getEngine() != null) {
			Engine.EngineLock eLock = getMf().getEngineCustom().getEngineLock();
			eLock.lock();
			uiUnit.sprites
					.sceneRegisterTouchArea(Ui.this.getMf(), false);
			uiUnit.sprites.setVisible(false);
			eLock.unlock();
		}
	}

	@Override
	public Unit getHighLightedUnit() {
		if (getHighLight() != null)
			return getHighLight().getHighlightedOnlyUnit();
		return null;
	}

	/**
	 * Removes only the sprites and any production indicator; uiReference stays set. refreshUnitUi
	 * replaces it with a fresh UiUnit right after calling this.
	 */
	@Override
	public void destroyUiUnit(Unit unit) {
		UiUnit uiUnit = (UiUnit) unit.uiReference;
		if (uiUnit != null && uiUnit.sprites != null) {
			if (Defines.isL())
				Defines.logv("SPY", "destroyUiUnit go : " + unit.name());

			destroyUiUnitSprites(uiUnit);
		}
	}

	/**
	 * The production indicator is destroyed outside the engine lock. Each part is then
	 * unregistered from touch and detached through removeShapeFrom while the lock is held.
	 */
	public void destroyUiUnitSprites(UiUnit uiUnit) {

		if (uiUnit.spriteHp != null) {
			ProductionIndicator pi = uiUnit.spriteHp.getProductionIndicator();
			if (pi != null) {
				pi.destroy();
			}
		}

		Engine.EngineLock eLock = getMf().getEngineCustom().getEngineLock();
		eLock.lock();
		uiUnit.sprites.removeShapesFrom(this, layerUnits);
		eLock.unlock();
	}

	/**
	 * This overload also refreshes the current player's visibility after the unit is added.
	 */
	@Override
	public <T> Unit addUnitToGameCall(int uiUnitType, Player owner,
			Unit bridgeCarrier, WorldMap.TileLocation location) {
		return addUnitToGameCall(uiUnitType, owner, bridgeCarrier, location,
				true);
	}

	/**
	 * A unit added into a carrier gets row and column -1 and is shown only when the observing
	 * player owns it; otherwise it goes onto location. Afterwards, if refreshVisibility is set and
	 * the unit belongs to the player whose turn it is, that player's visibility is updated for the
	 * unit.
	 */
	public <T> Unit addUnitToGameCall(int uiUnitType, Player owner,
			Unit bridgeCarrier, WorldMap.TileLocation location, boolean refreshVisibility) {

		UiUnit uiUnit;
		if (bridgeCarrier != null) {
			uiUnit = addUnit(uiUnitType, owner, -1, -1, -1, null,
					bridgeCarrier, false, false);
			if (getMf().game.turnHandler.currentObservingPlayer == uiUnit.unit
					.getPlayer())
				showUiUnit(uiUnit.unit);
		} else
			uiUnit = addUnit(uiUnitType, owner, location.row, location.column,
					-1, null, null, false, false);

		if (uiUnit.unit == null)
			throw new RuntimeException(
					"ERROR: Unit tried to be added to game but no uiClass found:"
							+ uiUnitType + " into building?:"
							+ ((bridgeCarrier == null) ? false : true));
		if (refreshVisibility) {
			if (uiUnit.unit.getPlayer() == getGame().turnHandler
					.getCurrentPlayer()) {
				getGame().turnHandler
						.getCurrentPlayer()
						.refreshVisibilityAddUnit(
								true, true, uiUnit.unit);
			}
		}
		return uiUnit.unit;
	}

	/**
	 * Sizes the grid to the map on first use, then returns the tile's overlay. With createIfNeeded
	 * it builds a fully transparent black square one tile wide at the tile's scene position and
	 * attaches it to layerVisibility. With 32-pixel tiles, row 2 column 3 lands at x 96, y 64.
	 */
	public Shape getShapeVisiblityShape(int row, int col, boolean createIfNeeded) {
		if (shapesVisiblity == null)
			shapesVisiblity = new Shape[getMf().game.mWorldMap.mapSizeRows][getMf().game.mWorldMap.mapSizeColumns];
		if (shapesVisiblity[row][col] != null)
			return shapesVisiblity[row][col];
		else {
			if (createIfNeeded) {
				shapesVisiblity[row][col] = new Rectangle(toScene(col),
						toScene(row), getScreenTileWidth(),
						getScreenTileWidth(), getMf()
								.getVertexBufferObjectManager());

				shapesVisiblity[row][col].setColor(0, 0, 0, 0);
				layerVisibility.attachChild(shapesVisiblity[row][col]);
				return shapesVisiblity[row][col];
			} else
				return null;
		}
	}

	/**
	 * Acts only when animations were switched off completely (NO_VISIBILITY). It turns animations
	 * back to ANIM, which shows the map layers again, and recomputes the current player's
	 * visibility.
	 */
	@Override
	public void refreshAllUnitsPositionAndVisibility() {

		if (Defines.isL()) {
			Defines.loge("refreshAllVisibility", "needs?");
		}
		if (!isUserNeedsAnimations()) {
			startStopUserNoNeedsAnimations(Game.EAnimSkip.ANIM);
			getGame().turnHandler.currentPlayer.refreshVisibility(
					true, true);
		}
	}

	/**
	 * Skipped in the terrain editor. It proceeds for the observing player; for an ally the
	 * observer watches through the see-ally-LOS tech, in which case the observer's own data is
	 * used; and for every player in a hotseat game. All other players return early.
	 */
	@Override
	public void refreshVisibility(Player playerParam) {
		if (GameForm.isModifyMode)
			return;
		Player observer = getMf().game.turnHandler.currentObservingPlayer;
		boolean observerSeesAlly = observer.hasTechSeeAllyLOS()
				&& observer.isAlly(playerParam);
		Player player = playerParam;
		if (player != observer && !observerSeesAlly && !getGame().isHotseatGame()) {
			if (Defines.isL()) {
				Defines.logv("RefreshVisibilty", "Quitting:" + player.name);
			}
			return;
		}
		if (observerSeesAlly)
			player = observer;
		if (Defines.isL()) {
			Defines.loge("RefreshVisibilty", "Doing:" + player.name + "stack:"
					+ Log.getStackTraceString(new RuntimeException("X: No error, just need stack")));
		}
		refreshVisibilityOfEntities(player);
		// Only hotseat games collect the player's units together with all allies' units;
		// refreshVisibilityStealthUnits then shows every stealth unit in that list.
		ArrayList<Unit> units = null;
		if (getGame().isHotseatGame()) {
			ArrayList<WorldMap.EGetUnitsExtras> extras = new ArrayList<WorldMap.EGetUnitsExtras>();
			extras.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
			units = getGame().mWorldMap.getAllPlayerUnits(player, 0, WorldMap.EUnitListOrderBy.DEFAULT, extras);
		}
		refreshVisibilityStealthUnits(player, units);

	}

	/**
	 * Under the engine lock, it first hides and untouches the stealth units the player does not
	 * see, then shows and re-registers the ones it sees, so a unit on both lists ends up visible.
	 * Dead units, non-stealth units and units inside non-bridge carriers are skipped. In hotseat
	 * games units must be non-null.
	 */
	public void refreshVisibilityStealthUnits(Player player, ArrayList<Unit> units) {
		Engine.EngineLock eLock = getMf().getEngineCustom().getEngineLock();
		eLock.lock();
		// refresh parts of stealth units

		if (player.getUnitsStealthOnFieldIDontSee() != null)
			for (Unit unit : player.getUnitsStealthOnFieldIDontSee()) { // units not seen

				UiUnit uiUnit = ((UiUnit) unit.uiReference);
				if (unit.isAlive() == false || !unit.isStealthUnit()
						|| unit.isCarriedCurrentlyByNonBridgeCarrier()) {
					continue;
				}
				uiUnit.sprites.setVisible(false);
				uiUnit.sprites.sceneRegisterTouchArea(getMf(), false);
			}
		if (player.unitsStealthOnFieldISee != null)
			for (Unit unit : player.unitsStealthOnFieldISee) { // seen units

				UiUnit uiUnit = ((UiUnit) unit.uiReference);
				if (unit.isAlive() == false || !unit.isStealthUnit()
						|| unit.isCarriedCurrentlyByNonBridgeCarrier())
					continue;
				setSpriteVisibleVisuallyStealthSafe(uiUnit);
				uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
			}
		if (getGame().isHotseatGame()) {
			for (Unit u : units) {
				if (u == null || u.isStealthUnit() == false)
					continue;
				UiUnit uiUnit = ((UiUnit) u.uiReference);
				setSpriteVisibleVisuallyStealthSafe(uiUnit);
				uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
			}
		}

		eLock.unlock();
	} 

	/**
	 * Returns the visual for reason, or null when reason needs no new image, which callers read as
	 * nothing to update. Construction visuals apply to units under construction on HP_GAIN,
	 * HP_LOSS or ALL; joins apply on OBJ_CREATED or ALL; occupancy applies on OCCUPACY_CHANGED or
	 * ALL for units that display it. HP_LOSS on a finished unit without occupancy yields null,
	 * while ALL falls back to the first visual.
	 */
	public static UiUnit.UiUnitMultiTiled getBestUiUnitMultiTiled(Unit unit,
			EUnitImageChangeReason reason, ArrayList<Unit> neigbourUnitsOut) {
		UiUnit.UiUnitMultiTiled uiUnitMultiTiled = null;
		boolean needsImage = false;

		boolean isConstruction = false; 
		if (unit.isUnderConstruction
				&& (reason == EUnitImageChangeReason.HP_GAIN
						|| reason == EUnitImageChangeReason.HP_LOSS || reason == EUnitImageChangeReason.ALL))
			isConstruction = true;

		boolean isJoinPossibility = false; 
		if (reason == EUnitImageChangeReason.OBJ_CREATED
				|| reason == EUnitImageChangeReason.ALL)
			isJoinPossibility = true;

		boolean occupiedChanged = (unit.needOccupacyDisplay() && (reason == EUnitImageChangeReason.OCCUPACY_CHANGED || reason == EUnitImageChangeReason.ALL));

		if(isConstruction || isJoinPossibility || occupiedChanged)
			needsImage = true;
			
		if (Defines.isL())
			Defines.loge("AAA", "getting best images: constr:" + isConstruction
					+ " join:" + isJoinPossibility);
		// While unitDefinitions is null no visual is searched, and the fallback below also yields
		// null because getImgData needs a definition.
		if (needsImage && unitDefinitions != null) {

			UiUnit.UnitDefinition def = getUnitDefinitionWithCosmetics(unit);

			if (def != null) {
				String joinCombinedTypes = null; // for optimization, to regen
													// the types only when
													// needed.

				for (UiUnit.UiDefinition.UiVisual uiVisual : def.uiDefinition.visuals) {
					if (Defines.isL())
						Defines.loge("AAA", "uivisual:" + uiVisual.imgName);
					// Construction thresholds 0 and 50, listed in that order, both pass the strict
					// less-than test for a unit at 60 percent, and 50 is kept; at exactly 50
					// percent only 0 passes. An OCCUPIED visual listed after them overrides either
					// while the unit carries something.
					if (isConstruction
							&& uiVisual
									.isType(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION)
							&& uiVisual.getTypeExtra(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION) < unit
									.getConstructionPercent()) { // lower means
																	// less hp;
																	// the last
																	// matching
																	// visual wins
						uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
					}
					if (occupiedChanged && 
							uiVisual
							.isType(UiUnit.UiDefinition.EUiVisualType.OCCUPIED) && unit.isCarryingCurrently()) { // occupied changed
						uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
					}

					// Join visuals are tried only while nothing has been chosen yet, so a
					// construction or occupied match listed earlier takes precedence.
					if (isJoinPossibility && uiUnitMultiTiled == null
							&& (uiVisual
									.isType(UiUnit.UiDefinition.EUiVisualType.JOIN) || uiVisual
											.isType(UiUnit.UiDefinition.EUiVisualType.JOINX))) {
						if (Defines.isL())
							Defines.loge("AAA", "joiner");

						// The neighbour string is built once per call and reused by later join
						// visuals. Each side holding a unit that isSimilarAtJoin adds its marker,
						// and the string starts and ends with a comma: similar units below and to
						// the right give ",DN,RT,", and none at all gives ",". Diagonals are added
						// only when the visual that triggers the scan is JOINX.
						if (joinCombinedTypes == null) {

							int nRow = unit.getSafeRow(), nCol = unit
									.getSafeCol(); // has to be safe here
							int neighborRow, neighborCol;
							neighborRow = nRow + 1;
							neighborCol = nCol; // down
							Unit downUnit = null;
							if (unit.map.isTileInMap(neighborRow, neighborCol))
								downUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
							if (downUnit != null
									&& (def.uiDefinition.isSimilarAtJoin(
											unit.type, downUnit.type))) {
								joinCombinedTypes = "," + UiUnit.UiDefinition.UiVisual.DN + ",";
								// Each similar neighbour is handed back through neigbourUnitsOut
								// so the caller can re-pick its image for the new wall shape; a
								// null list means no refresh is wanted.
								if (neigbourUnitsOut != null)
									neigbourUnitsOut.add(downUnit);
							}else
								joinCombinedTypes = ",";

							neighborRow = nRow - 1;
							neighborCol = nCol; // up
							if (unit.map.isTileInMap(neighborRow, neighborCol)) {
								Unit neighborUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
								if (neighborUnit != null
										&& (def.uiDefinition.isSimilarAtJoin(
												unit.type, neighborUnit.type))) {
									joinCombinedTypes += UiUnit.UiDefinition.UiVisual.UP + ",";
									if (neigbourUnitsOut != null)
										neigbourUnitsOut.add(neighborUnit);
								}
							}
							neighborRow = nRow;
							neighborCol = nCol + 1; // right
							if (unit.map.isTileInMap(neighborRow, neighborCol)) {
								Unit neighborUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
								if (neighborUnit != null
										&& (def.uiDefinition.isSimilarAtJoin(
												unit.type, neighborUnit.type))) {
									joinCombinedTypes += UiUnit.UiDefinition.UiVisual.RT + ",";
									if (neigbourUnitsOut != null)
										neigbourUnitsOut.add(neighborUnit);
								}
							}
							neighborRow = nRow;
							neighborCol = nCol - 1; // left
							if (unit.map.isTileInMap(neighborRow, neighborCol)) {
								Unit neighborUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
								if (neighborUnit != null
										&& (def.uiDefinition.isSimilarAtJoin(
												unit.type, neighborUnit.type))) {
									joinCombinedTypes += UiUnit.UiDefinition.UiVisual.LT + ",";
									if (neigbourUnitsOut != null)
										neigbourUnitsOut.add(neighborUnit);
								}
							}
							
							if (uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.JOINX)) {
								neighborRow = nRow + 1;
								neighborCol = nCol + 1; // dr
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.DR + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
									}
								}
								neighborRow = nRow - 1;
								neighborCol = nCol - 1; // ul
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.UL + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
									}
								}

								neighborRow = nRow - 1;
								neighborCol = nCol + 1; // ur
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.UR + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
									}
								}
								neighborRow = nRow + 1;
								neighborCol = nCol - 1; // dl
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.DL + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
								
									}
								}

							}
						}

						// The visual's marker set must match the found neighbours exactly, so each
						// join visual stands for one wall shape. The first fitting join visual
						// wins, because later ones are skipped once a visual is chosen.
						if (uiVisual
								.isTypeExtraFitsWallSetup(joinCombinedTypes)) {
							if (Defines.isL())
								Defines.loge("AAA", "isTypeExtraFitsWallSetup: ACTIVATING");
							uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
						}
					}

				}
			}
		}

		// fall back to the default image:
		if (uiUnitMultiTiled == null && needsImage) {
			if (Defines.isL())
				Defines.loge("AAA", "giving default");
			uiUnitMultiTiled = getImgData(unit);
		}

		return uiUnitMultiTiled;
	}

    /**
     * Runs on the form's handler: it builds the result layout, which also records rewards, saves
     * the game and shows a non-cancelable dialog whose OK button decides how to leave.
     * setReadonlyModePermanent(false) below runs on the calling thread right after posting,
     * without waiting for the runnable.
     */
    @Override
    public void gameOverForObservingPlayer(final boolean wasLoss, final int turnsCount, final int score, final String extraMessage) {
        final GameForm mf = getMf();
        final Game game = getGame();

        mf.handler.post(new Runnable() {
            @Override
            public void run() {
                View layout = gameOverForObservingPlayerGetLayout(extraMessage, game, wasLoss, turnsCount, score, mf);

                // The save runs synchronously before the dialog is created.
                LocalSaveManager.saveGameSyncedWithOptions(mf, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);

                final Dialog dialog = new Dialog(mf, R.style.Theme_Transparent_Light);
                dialog.setContentView(layout);
                dialog.setCancelable(false);

                Button bt = (Button) layout.findViewById(R.id.btOk);
                bt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the AI is still shown as playing (outside an upload), OK only
                        // explains that the AI must finish and leaves the result dialog open.
                        // During an upload OK finishes the activity directly. Otherwise OK cancels
                        // the dialog, and the cancel listener finishes the activity.
                        if (isShowingAIProgress && isShowingAIProgressOption != EShowAiIsPlayingOptions.UPLOAD) {
                            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(mf);
                            artDialog.txtTitle.setText(R.string.ZTS_Information);
                            artDialog.txtMsg.setText(R.string.game_game_over_please_wait_ai);
                            artDialog.btCancel.setVisibility(View.GONE);
                            artDialog.btOK.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    artDialog.cancel();
                                }
                            });
                            artDialog.show();
                        } else if (isShowingAIProgressOption == EShowAiIsPlayingOptions.UPLOAD) {
                            mf.finish();
                        } else {
                            dialog.cancel();
                        }
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mf.finish();
                    }
                });
                dialog.show();
                // Any pending XP level-up notice is handled right after the result dialog is
                // shown.
                showXpLevelUpDialogIfNeeded(mf);
            }
        });

        mf.setReadonlyModePermanent(false);
    }

    /**
     * Convenience for showing a stored result. The logged player's status 2 is read as a loss, the
     * same code onScoreChanged prints as lost, and the score passed on is 0. Returns null when no
     * player is logged in.
     */
    public static View gameOverForObservingPlayerGetLayout(Game game, Activity mf) {
        Player currentPlayer = game.getLoggedPlayer();
        if (currentPlayer != null)
            return gameOverForObservingPlayerGetLayout(null, game, (currentPlayer.getStatus() == 2), game.getTurnNumber(), 0, mf);
        else
            return null;
    }

    /**
     * Builds the result view with side effects. It records gems and stars for won offline games
     * through AccountDataHandler.onGameOver, collects XP through gameOverXpCalc and settles bets
     * through gameOverForObserverBet, so every call can write account data.
     */
    public static View gameOverForObservingPlayerGetLayout(String extraMessage, Game game, boolean wasLoss, final int turnsCount, int score, Activity mf) {
        // Stars are shown unless the map is FIX or MP_SCENARIO. Losses and network wins keep a
        // fresh EarnedAwards for the star display.
        int starCount = 1;

        String message = Lang.getString(R.string.game_game_over_you_lost);
        Maps.EarnedAwards earnedAwards = new Maps.EarnedAwards();

        AccountDataHandler.gemEarningInfo gemEarnings = new AccountDataHandler.gemEarningInfo();
        gemEarnings.wasGemEarn = false;
        // Falls back to the logged player when no observing player is set.
        Player currentPlayer = game.turnHandler.currentObservingPlayer;
        if (currentPlayer == null)
            currentPlayer = game.getLoggedPlayer();

        if (currentPlayer != null) {
            if (extraMessage == null)
                extraMessage = "";
            else
                extraMessage = extraMessage + "\n";

            // XP text is appended after the extra message, which has been given a trailing newline
            // if it was present.
            if (Xp.needsXpCollect(currentPlayer, game)) {
                extraMessage = XpHandler.getXPText(extraMessage, currentPlayer, wasLoss, false, false);
            }
        }

        if (!wasLoss) {
            // Network wins only change the message. Awards and gems are recorded just for offline
            // maps, classed as tutorial, fixed (which also hides the stars) or historical.
            if (!game.isNetworkGame) {
                MapIdent mi = Maps.getMap(game.mWorldMap.mapName);
                boolean isNotEditorRunned = !game.isMapDesignRunnedMap();
                earnedAwards = Maps.getEarnedAwards(mi.mapKey, turnsCount, score, game.difficulty, isNotEditorRunned);
                AccountDataHandler.EGameTypes gameType = AccountDataHandler.EGameTypes.HIST;
                if (mi.mapType == Maps.EMapTypes.TUTO)
                    gameType = AccountDataHandler.EGameTypes.TUTO;
                if (mi.mapType == Maps.EMapTypes.FIX || mi.mapType == Maps.EMapTypes.MP_SCENARIO) {
                    gameType = AccountDataHandler.EGameTypes.FIX;
                    starCount = 0;
                }
                AccountDataHandler accountDataHandler = new AccountDataHandler();
                // The returned info separates gems granted now from gems granted by an earlier run
                // of the same map; the layout shows both.
                gemEarnings = accountDataHandler.onGameOver(gameType, mi.mapKey, !wasLoss, turnsCount, score, earnedAwards.stars, earnedAwards.gems);
                message = Lang.getString(R.string.game_game_over_you_won);
            } else {
                message = Lang.getString(R.string.game_game_over_you_won);
            }
        }

        gameOverXpCalc(game, currentPlayer);

        View layout = mf.getLayoutInflater().inflate(R.layout.dialog_you_win, null);
        TextView textMessage = (TextView) layout.findViewById(R.id.textMessage);
        TextView textExternalMessage = (TextView) layout.findViewById(R.id.textExternalMessage);
        if (!ZTSPacket.isStrEmpty(extraMessage)) {
            textExternalMessage.setText(extraMessage);
            textExternalMessage.setVisibility(View.VISIBLE);
        }
        TextView textTurns = (TextView) layout.findViewById(R.id.textTurns);
        textTurns.setText(ZTSPacket.repStr(Lang.getString(R.string.game_game_over_turns), turnsCount));
        TextView textScore = (TextView) layout.findViewById(R.id.textScore);
        textScore.setText(ZTSPacket.repStr(Lang.getString(R.string.game_game_over_score), ZTSPacket.strFormat("%,d", score)));

        textMessage.setText(message);

        if (starCount != 0)
            VisualPack.setStarStates(null, layout, earnedAwards.stars);
        else
            VisualPack.hideStars(layout);

        // A bet message, when present, replaces the extra message text and turns it red. Settling
        // the bet may also overwrite gemEarnings, which the gem display below then shows.
        String betGamesMessage = gameOverForObserverBet(game, gemEarnings);

        if (!ZTSPacket.isStrEmpty(betGamesMessage)) {
            textExternalMessage.setText(betGamesMessage);
            textExternalMessage.setTextColor(android.graphics.Color.RED);
        }
        if (Defines.isL())
            Defines.logv("gameOverForPlayer", "gems now:" + gemEarnings.gemsGivenNow + " earlier:" + gemEarnings.gemsWasGivenEarlier);
        VisualPack.setGemStates(null, layout, gemEarnings.gemsGivenNow, gemEarnings.gemsWasGivenEarlier);
        return layout;
    }

    /**
     * Adds XP once per game. The account's collected-games record is checked first; then the
     * player's map XP is rounded (12.6 becomes 13) and added, the player data is marked, the game
     * is registered and the account is saved. A second call for the same globalGameID adds
     * nothing.
     */
    public static void gameOverXpCalc(Game game, Player currentPlayer) {
        if (currentPlayer != null) {
            if (Xp.needsXpCollect(currentPlayer, game)) {
                AccountDataHandler accountDataHandler = new AccountDataHandler();
                if (accountDataHandler.getAccountData().getXp().isGameAlreadyCollected(game.globalGameID) == false) {
                    currentPlayer.getXpPlayerMapData().xpAlreadyCollected = true;
                    float xp = currentPlayer.getXpPlayerMapData().getXpFinal();
                    xp = Math.round(xp);
                    Log.e("XP", "Adding XP on map finished:" + Math.round(xp));
                    accountDataHandler.getAccountData().getXp().addXp(Math.round(xp));

                    accountDataHandler.getAccountData().getXp().registerGameAsCollected(game);
                    accountDataHandler.saveAccountData();
                }
            }
        }
    }

    /**
     * The flag is cleared and saved before the dialog is built, so the notice appears once even if
     * it is never confirmed.
     */
    public static void showXpLevelUpDialogIfNeeded(Activity activity) {
        AccountDataHandler accountDataHandler = new AccountDataHandler();
        if (accountDataHandler.getAccountData().getXp().levelUpNeedsNotify) {
            accountDataHandler.getAccountData().getXp().levelUpNeedsNotify = false;
            accountDataHandler.saveAccountData();
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(Lang.getString(R.string.account_xp_level_up_msg) + " " + accountDataHandler.getAccountData().getXp().getLevelAndLevelXpPerTotalXP());
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    artDialog.cancel();
                }
            });
            artDialog.show();
        }
    }

    /**
     * Acts only for bet games in state GAME_OVER. A positive reward for the logged player is kept
     * when the bet game is valid. When isBetGameValidText returns an error, the reward drops to
     * the stake and the error becomes the returned message. A marker is appended to
     * game.extraMessage in both cases. If removePaidBet accepts the result, the account is saved
     * and gemEarnings shows it as given now.
     */
    public static String gameOverForObserverBet(Game game, AccountDataHandler.gemEarningInfo gemEarnings) {
        String message = "";

        if (game.isBetGame() && game.status == Game.EGameStatus.GAME_OVER) {
            AccountDataHandler accountDataHandler = new AccountDataHandler();
            String originPlayerID = AccountDataHandler.getLoggedPlayerGlobalID();
            int result = game.getBetReward(originPlayerID);
            if (result > 0) {
                String errMsg = game.isBetGameValidText(originPlayerID);
                if (errMsg != null) {
                    // an invalid bet game only returns the original bet
                    result = game.bet;
                    game.extraMessage = game.extraMessage + "BET_ERR:" + errMsg;
                    message = errMsg;
                } else {
                    game.extraMessage = game.extraMessage + "BET_OK:";
                }
            }

            if (accountDataHandler.getAccountData().removePaidBet(game.globalGameID, result)) {
                accountDataHandler.saveAccountData();
                gemEarnings.gemsGivenNow = result;
                gemEarnings.gemsWasGivenEarlier = 0;
            }
        }

        return message;
    }

    @Override
    public Game getGame() {
        return getMf().game;
    }


    /**
     * Skipped on revealed maps. Under the engine lock, for each tile: units on visible tiles are
     * shown, town centres on fogged tiles stay shown, and units on other not-visible tiles are
     * hidden; any other value leaves the unit as it is. The same values set TMX fog alpha to 0, 50
     * or 100, and hide terrain and decoration sprites or draw them at 0.3 alpha when fogged.
     */
    public void refreshVisibilityOfEntities(final Player observingPlayer) {
        if (getMf().game.mWorldMap.getMapVisiblity() == WorldMap.EMapVisibility.REVEALED)
            return;

        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        TMXLayer tmxLayer = null;
        if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName))
            tmxLayer = mTMXTiledMap.getTMXLayers().get(0);

        // tile visibility: 0 = not visible, -1 = fogged, 1 = visible
        for (int row = 0; row < observingPlayer.tileVisible.length; row++) {
            for (int column = 0; column < observingPlayer.tileVisible[row].length; column++) {

                Unit u = getMf().game.mWorldMap.getTileUnits()[row][column];
                if (u != null) {
                    UiUnit uiUnit = (UiUnit) u.uiReference;
                    if (uiUnit != null) {
                        if (observingPlayer.tileVisible[row][column] != 0 && observingPlayer.tileVisible[row][column] != -1) {
                            if (observingPlayer.tileVisible[row][column] == 1) {
                                refreshVisibilitySubSetVisibilityOfUnit(u, uiUnit, true);
                                if (Defines.isL())
                                    Defines.logv("VVV", "VISR/C:" + row + "/" + column);
                            }
                        } else if (observingPlayer.tileVisible[row][column] != 0 && u.isTC()) {
                            uiUnit.sprites.setVisible(true);
                            if (Defines.isL())
                                Defines.logv("VVV", "OCCUPR/C:" + row + "/" + column);
                        } else {
                            refreshVisibilitySubSetVisibilityOfUnit(u, uiUnit, false);
                            if (Defines.isL())
                                Defines.logv("VVV", "HIDDENR/C:" + row + "/" + column);
                        }
                        // Units that display occupancy are re-evaluated after each tile, because
                        // their image depends on the visibility just applied.
                        if (uiUnit.needOccupacyDisplay()) {
                            updateUiUnitStatusIndicators(u, null, false);
                        }
                    }
                }

                // Any value other than 0 and -1 gives full alpha, so the last branch only restates
                // the default.
                int intAlpha = 100;
                if (observingPlayer.tileVisible[row][column] == 0)
                    intAlpha = 0;
                else if (observingPlayer.tileVisible[row][column] == -1)
                    intAlpha = 50;
                else if (observingPlayer.tileVisible[row][column] == 1)
                    intAlpha = 100;

                if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName))
                    tmxLayer.setFogMapTile(intAlpha, row, column);

                if (terrainTiles != null && terrainTiles[row][column] != null) {
                    if (observingPlayer.tileVisible[row][column] == 0) {
                        terrainTiles[row][column].setVisible(false);
                    } else if (observingPlayer.tileVisible[row][column] == -1) {
                        terrainTiles[row][column].setVisible(true);
                        terrainTiles[row][column].setAlpha(0.3f);
                    } else {
                        terrainTiles[row][column].setVisible(true);
                        terrainTiles[row][column].setAlpha(1.0f);
                    }
                }
                if (terrainDecoration != null && getGame().modifiedMapIdent != null && getGame().modifiedMapIdent.terrain != null) {
                    Sprite decorSprite = terrainDecoration.get(Terrain.getMixedFromRowCol(row, column, getGame().mWorldMap.mapSizeColumns));
                    if (decorSprite != null) {
                        if (observingPlayer.tileVisible[row][column] == 0) {
                            decorSprite.setVisible(false);
                        } else if (observingPlayer.tileVisible[row][column] == -1) {
                            decorSprite.setVisible(true);
                            decorSprite.setAlpha(0.3f);
                        } else {
                            decorSprite.setVisible(true);
                            decorSprite.setAlpha(1.0f);
                        }

                    }
                }
            }
        }

        engineLock.unlock();
    }

    /**
     * Units carried by a bridge-like carrier share its visibility; the cargo of other carriers is
     * not touched.
     */
    public void refreshVisibilitySubSetVisibilityOfUnit(Unit u, UiUnit uiUnit, boolean isVisible) {
        uiUnit.sprites.setVisible(isVisible);

        if (u.canCarry() && u.isCarryingCurrently()) {
            if (u.isBridgeLike()) {
                for (Unit carried : u.getCarriedUnitsClone()) {
                    UiUnit uiUnitCarried = (UiUnit) carried.uiReference;
                    uiUnitCarried.sprites.setVisible(isVisible);
                }
            }
        }
    }

    /**
     * Starts the animated AI mode.
     */
    @Override
    public void startAiForCurrentPlayer() {
        startAiTaskExecutions();
    }

    /**
     * Hidden AI mode. It resets the retry counter, shows the AI indicator and runs one instant
     * nextAITaskUltraHidden pass while the retry limit allows. It neither hides the indicator nor
     * ends the turn itself.
     */
    @Override
    public void startAiForCurrentPlayerNG() {
        if (Defines.isL()) Defines.logv("AIR", "STARTING NG AI!");
        restartedCountAfterFinish = 0;
        showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
        if (Defines.isL()) Defines.logv("AIR", "NG First gen is done");
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAITaskUltraHidden();
        }
        if (Defines.isL()) Defines.logv("AIR", "NG nextAiTask ready");
    }

    /**
     * Blocks the caller on this object's monitor until the posted task's animation ends.
     * isStopUnitInstantly true makes runnableAnimEnd call notifyAll, and wait releases the monitor
     * that the synchronized postBasicTaskAminFinish needs meanwhile. wait has no timeout, so it
     * returns only on a notify or an interrupt.
     */
    @Override
    public void basicTaskExecution(BasicTaskToPost basicTaskToPost) {
        synchronized (this) {
            postBasicTask(basicTaskToPost, false, false, true);
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Shown through the form's handler. For a stolen tech the stolen text is used and OK only
     * closes; for a tech gained otherwise, OK first centres the camera on refTC.
     */
    @Override
    public void notifyNewTech(final int techKey, final boolean wasStolen, final Unit refTC) {
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {
                final String gainedTechMessage = Lang.getString(R.string.game_u_have_new_tech) + UnitSamples.getSample(techKey).name();
                final String strMsg = wasStolen ? Lang.getString(R.string.game_u_have_stolen_new_tech) + UnitSamples.getSample(techKey).name() : gainedTechMessage;

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(strMsg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!wasStolen)
                            getMf().gameFormHud.cameraCenterOnUnit(refTC);
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });
    }


    /**
     * Shown through the form's handler; the message names topPlayer and metalUnit.
     */
    @Override
    public void notifyAgeReached(final Unit metalUnit, final Player topPlayer) {
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {
                final String msg = Tools.stringFormat(Lang.getString(R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE), topPlayer.name, metalUnit.name());

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });
    }

    /**
     * Updates the image label only while the observing player is the one playing and no editor is
     * active.
     */
    @Override
    public void labelRelevantStateChanged() {
        if (getGame().turnHandler.isCurrentObservingPlayerPlaying() && !isMapEditMode()) {
            hudImageLabel.updateTexts();
        }
    }

    /**
     * Clears the permanent read-only mode on the form and logs each call.
     */
    @Override
    public void setReadonlyEmulateOtherPalyer() {
        Log.e("ActionListManager", "setReadonlyEmulateOtherPalyer");
        mf.setReadonlyModePermanent(false);
    }

    @Override
    public void setPlayerEmulationToWaiting() {
        getMf().getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
    }


    /**
     * Legacy TMX maps cannot take decorations, so a 7-second notice appears at the tile instead. A
     * positive decorId is placed with neighbour update and auto-tiling; 0 or below erases the
     * decoration. Terrain effects are then re-applied to any unit standing on the tile.
     */
    @Override
    public void terrainDecorSet(int decorId, int row, int column) {
        if (isNotSupportedMapForDecorMAnipulation()) {
            getMf().spotTextManager.showTextForLocation(ETextType.MSG, Lang.getString(R.string.terrain_old_tmx_based), getGame().mWorldMap.getTileLocation(row, column), 7f);
        } else {
            if (decorId > 0)
                terrainTilePutSafe(getGame().modifiedMapIdent.terrain, decorId, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, column, true, true);
            else
                terrainDecorTileEraseSafe(row, column);

            Unit u = getGame().mWorldMap.getTileUnit(row, column);
            if (u != null)
                TerrainAffectHandlerMethods.applyToUnit(u);
        }
    }

    /**
     * Decoration edits need a modified map identity that has terrain data not based on TMX.
     */
    public boolean isNotSupportedMapForDecorMAnipulation() {
        return getGame().modifiedMapIdent == null || getGame().modifiedMapIdent.terrain == null || !getGame().modifiedMapIdent.terrain.isNonTMXBased();
    }

    @Override
    public boolean isReadonlyModeEmulateOtherMultiPlayer() {
        boolean result = mf.isReadonlyModeEmulateOtherMultiPlayer();
        Log.e("ActionListManager", "isReadonlyModeEmulateOtherMultiPlayer, result:" + result);
        return result;
    }

    /**
     * Shown through the form's handler; OK centres the camera on metalUnit before closing.
     */
    @Override
    public void notifyPopLimitReached(final Unit metalUnit, final int popLimit) {
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {
                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(ZTSPacket.repStr(Lang.getString(R.string.game_u_have_reached_pop_limit), popLimit));
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMf().gameFormHud.cameraCenterOnUnit(metalUnit);
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });
    }

	/**
	 * Result of getHpPercentIndicatorColoringAndSize: the bar colour and the bar length in pixels.
	 */
	public static class HpPercentIndicatorColoringAndSize {
		private Color color;
		private long size;
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		public Color getColor() {
			return color;
		}
		public void setColor(Color color) {
			this.color = color;
		}
	}

	
	/**
	 * The legendary text takes precedence; any other unit is reported with the unique text. OK
	 * centres the camera on relatedTC.
	 */
	public void notifyUniqueOrLegendaryStoppedProduction(final Unit relatedTC, Unit toBeBuilt) {

		getMf().handler.post(new Runnable() {
			
			@Override
			public void run() {
				String s = "";
				if (toBeBuilt.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LEGENDARY)) {
					s = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_legendary_already), toBeBuilt.name());
				} else {
					s = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_unique_already), toBeBuilt.name());
				}

				
				final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(Ui.this.getMf());
				a.txtTitle.setText(R.string.ZTS_Information);
				a.txtMsg.setText(s);
				a.btCancel.setVisibility(View.GONE);
				a.btOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getMf().gameFormHud.cameraCenterOnUnit(relatedTC);
						a.cancel();
					}
				});
				a.show();
			}
		});
		
	}

	/**
	 * Reads shop ownership from a new AccountDataHandler on each call rather than from adh.
	 */
	public boolean isUserHaveShopItem(int id) {
		AccountDataHandler adh = new AccountDataHandler(getMf());
		boolean b = adh.hasShopItem(id);
		return b;
	}
	
	
	/**
	 * Under the engine lock, rewrites each score text and places it below the map at y = 2 + rows
	 * × tile pixels + index × 16. With 20 rows of 32 pixels, the third text sits at 674. Text i
	 * shows players[i] with won or lost appended for status 1 or 2, in the player's colour.
	 */
	public void onScoreChanged(Player byP) {
		final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();	
		engineLock.lock();
		if (scoreTexts != null) {
			int y = 0;
			for (final Text t: scoreTexts) {
				t.setPosition(0, 1+1+getGame().mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS + y * 16);
				Player p = getGame().players[y];
				String text = p.name + ": " + p.getScore() + "(" + p.getTeamNumber() + ")";
				
				switch (p.getStatus()) {
				case 1:text += Lang.getString(R.string.game_player_won);break;
				case 2:text += Lang.getString(R.string.game_player_lost);
				}
				
				t.setText(text);
				t.setColor(Defines.getColor(p.getColor()));
				y++;
			}
		}
		engineLock.unlock();
	
	}
	
	public void centerOnUnit(Unit u) {
		getMf().gameFormHud.cameraCenterOnUnit(u);
	}
	public void centerOnTile(int row, int col) {
		getMf().gameFormHud.cameraCenterOnTile(row, col);
		
	}
	/**
	 * Runs on the UI thread. The camera centres on something belonging to p, but the message names
	 * the turn handler's current player.
	 */
	public void showMsgHotseatPlayer(final Player p) {
		final Ui ui = this;
		getMf().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getMf().gameUtils.centerOnPlayerSomething(p);
				
				final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(ui.getMf());
				a.txtTitle.setText(R.string.ZTS_Information);
				a.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_hotseat_player), ui.getMf().game.turnHandler.getCurrentPlayer().name));
				a.btCancel.setVisibility(View.GONE);
				a.btOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						a.cancel();
					}
				});
				a.show();
			}
		});
	}
	
	public void finishGame() {
		Tools.finishActivity(getMf());
		
	}
	/**
	 * Parses a TMX map from assets. Tileset bodies listed in Defines.mapTilesetDefinitions are
	 * spliced into the map text by plain string replacement before parsing; a missing tileset file
	 * leaves its placeholder in place. As tiles are created, the listener fills tileStarterUnits
	 * and tileTerrain. TMX load errors are logged and return null; any other failure is rethrown
	 * with the map name.
	 */
	public static TMXTiledMap createWorldMapLoadTMXMap(final Context ctx,
			final Engine engine,
			final String map,
			final WorldMap.TileStarterUnit[][] tileStarterUnits,
			final WorldMap.Tile[][] tileTerrain) {
		TMXTiledMap localTmxTiledMap = null;
		try {
			TMXLoader.ITMXTilePropertiesListener m = new TMXLoader.ITMXTilePropertiesListener() {


				// Takes the highest i below MAX_PLAYERS whose player property equals i, else 0. A
				// tile with player 2 yields player 2; a tile without the property yields player 0.
				public void createWorldMapSubPutStarterUnit(TMXTile tile,
						TMXProperties<TMXTileProperty> properties,
						int nrUnitType) {
					int playerNr = 0;
					for (int i = 0; i < Defines.MAX_PLAYERS; i++) {
						if (properties.containsTMXProperty("player", String.valueOf(i))) {
							playerNr = i;
						}
					}
					tileStarterUnits[tile.getTileRow()][tile.getTileColumn()] = new WorldMap.TileStarterUnit(nrUnitType, playerNr);
				}
				
				// Matching order: first the TMX property names registered for unit types, then
				// unit type names with technologies skipped, then the first property's name as a
				// terrain type. Every match rewrites the same starter cell, so the last matching
				// unit type wins, and terrain is looked up only when no unit matched.
				@Override
				public void onTMXTileWithPropertiesCreated(
						TMXTiledMap pTMXTiledMap, TMXLayer pTMXLayer,
						TMXTile pTMXTile,
						TMXProperties<TMXTileProperty> pTMXTileProperties) {
					boolean unitPlaced = false;

					//Unit types registered by their TMX property name
					for (String nameProp: Game.units.getArrTMXPropertyUnitTypeRelation().keySet()) {
						if (pTMXTileProperties.containsTMXProperty("type",nameProp)) {
							createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, (int)Game.units.getArrTMXPropertyUnitTypeRelation().get(nameProp));
							unitPlaced = true;
						}
					}

					//Otherwise match by unit type name
					if (!unitPlaced)
						for (int nrUnitType: Unit.getAllUnitTypes()) {
							if (FileHandling.isTechnology(nrUnitType)) {continue;}
							if (pTMXTileProperties.containsTMXProperty("type",FileHandling.translateUnitTypeIDToName(nrUnitType))) {
								createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, nrUnitType);
								unitPlaced = true;
							}
						}


					//If no Unit was assigned to it, try to extract terrain type
					if (!unitPlaced) {
						// Only the property at index 0 is consulted, and its name, not its value,
						// is taken as the terrain type name. An unknown name leaves the cell null,
						// which createWorldMap rejects.
						TMXProperty a = pTMXTileProperties.get(0);
						if (a != null) {
							String name = a.getName();
							Integer id = Const.getTerrainIDByTypeName(name);
							if (id != null) {
								Const.TerrainType ttype = Const.terrainTypes.get(id.intValue());
								tileTerrain[pTMXTile.getTileRow()][pTMXTile.getTileColumn()] = new WorldMap.Tile(ttype.oldTileTypeForBackwardCompatibility, ttype.id);
							}
						}
					}
				}
			};

			TMXLoader aTMXLoader = new TMXLoader(
					ctx.getAssets(),
					engine.getTextureManager(),
					TextureOptions.BILINEAR_PREMULTIPLYALPHA,
					engine.getVertexBufferObjectManager(), m);

			ctx.getAssets();
			String s = ZTSPacket.Files.readAssetTextFile(ctx, map);
			if (Defines.mapTilesetDefinitions != null)
				for (Defines.MapTilesetDefinition mapTilesetDefinition: Defines.mapTilesetDefinitions) {
					String ss = ZTSPacket.Files.readAssetTextFile(ctx, Defines.pathTmx+mapTilesetDefinition.tilesetBodyFileName);
					if (Defines.isL()) {Defines.logv("mapgen", "map:" + map + "tileset: " + Defines.pathTmx+mapTilesetDefinition.tilesetBodyFileName);}
					if (ss != null) {
						if (Defines.isL()) {Defines.logv("mapgen", "map:" + map + "tileset: " + Defines.pathTmx+mapTilesetDefinition.tilesetBodyFileName + " sslength:" + ss.length());}
						s = s.replace(mapTilesetDefinition.tilesetSearchString, ss);
					}
				}
			// getBytes uses the platform default charset.
			InputStream ba = new ByteArrayInputStream(s.getBytes());
			localTmxTiledMap = aTMXLoader.load(ba);

		} catch (final TMXLoadException tmxle) {
			Log.e("LOAD_MAP", map + Log.getStackTraceString(tmxle));
			return null;
		} catch (Exception e) {
			throw new RuntimeException(map + Log.getStackTraceString(e));
		}
		return localTmxTiledMap;
	}

	
	/**
	 * TMX-free maps return at once and leave mTMXTiledMap unset. Otherwise the starter grid is
	 * sized like the terrain grid, the map is parsed and its first layer is attached to scene.
	 * Every terrain cell must have been filled by the parser, or loading fails naming the first
	 * empty row and column.
	 */
	public void createWorldMap(Engine engine,final Scene scene) {
		final String map = getMf().game.mWorldMap.mapName;
		if (Maps.isTMXFreeMapID(getMf().game.mWorldMap.mapName)) {return;}
		getMf().game.mWorldMap.tileStarterUnits = new WorldMap.TileStarterUnit[getMf().game.mWorldMap.getTileTerrain().length][getMf()
																													 .game.mWorldMap.getTileTerrain()[0].length];
		mTMXTiledMap = createWorldMapLoadTMXMap(getMf(), engine, map, getMf().game.mWorldMap.tileStarterUnits,
				getMf().game.mWorldMap.getTileTerrain());
		if (mTMXTiledMap == null) {
			throw new RuntimeException("TMX map could not be parsed: " + map);
		}
		scene.attachChild(mTMXTiledMap.getTMXLayers().get(0));
		for (int row=0; row < getMf().game.mWorldMap.getTileTerrain().length;row++) {
			for (int col=0; col < getMf().game.mWorldMap.getTileTerrain()[row].length;col++) {
				if( getMf().game.mWorldMap.getTileTerrain()[row][col] == null) {
					if (Defines.isL()) {Defines.logv("LOAD_MAP", "NO MAPTERRAININFO PRESENT: " + row + "/" + col);}
					throw new RuntimeException("No tile property present!: NO MAPTERRAININFO: " + row + "/" + col);
				}
			}
		}
		if (Defines.isL()) {Defines.loge("LOAD_MAP", "CHECK OVER");}
		
		// Starter players come from the properties p1-name, p1-type, p2-name and so on. The loop
		// stops at the first missing name, and a type other than HUMAN or AI leaves controllerType
		// as StarterPlayer sets it.
		getMf().game.mWorldMap.starterPlayers = new ArrayList<Maps.StarterPlayer>();
		for (int object=1; object < Defines.MAX_PLAYERS;object++) {
			String playerName = mTMXTiledMap.getTMXTiledMapProperties().getTMXPropertyValue("p" + object + "-name");
			if (playerName == null) {return;}
			Maps.StarterPlayer p = new Maps.StarterPlayer();
			p.name = playerName;
			p.playerNr = object;
			String value = mTMXTiledMap.getTMXTiledMapProperties().getTMXPropertyValue("p" + object + "-type");
			if (ZTSPacket.cmpString(value, "HUMAN")) {
				p.controllerType = Defines.EController.HUMAN;
			}
			if (ZTSPacket.cmpString(value, "AI")) {
				p.controllerType = Defines.EController.AI1;
			}
			getMf().game.mWorldMap.starterPlayers.add(p);
		}
		
	}

	/**
	 * Projectiles start hidden at tile (1, 1) of layerHighlight with culling on; each task
	 * positions them before use.
	 */
	public AnimatedSprite initArrowSprite(TiledTextureRegion arrowsTiledTextureRegion) {
		return initArrowSprite(arrowsTiledTextureRegion, layerHighlight); 
	}
	public AnimatedSprite initArrowSprite(TiledTextureRegion arrowsTiledTextureRegion, Entity layer) {
		AnimatedSprite spr = new AnimatedSprite(toScene(1), toScene(1), arrowsTiledTextureRegion, this.getMf().getVertexBufferObjectManager());
		spr.setCullingEnabled(true);
		layer.attachChild(spr);
		spr.setVisible(false);
		return spr;
	}
	
	

	
	/**
	 * Floors the division, so pixel 95 with 32-pixel tiles gives tile 2 and pixel -1 gives -1
	 * rather than 0.
	 */
	public int screenToTile(float a) {
		return (int)Math.floor(a / Float.valueOf(getScreenTileWidth()));
	}
	
	/**
	 * Converts a tile index to scene pixels; tile 3 with 32-pixel tiles starts at 96.
	 */
	public static int toScene(int x) {
		return x * getScreenTileWidth();
	}
	/**
	 * Adds half a tile after integer division: tile 3 at 32 pixels gives 112, and a 33-pixel tile
	 * would also add 16.
	 */
	public static int toSceneTileCenter(int x) {return toScene(x) + Math.round(getScreenTileWidth() / 2); }
	
	/**
	 * Maps a scene point into camera units, then scales them to real display pixels. If
	 * CAMERA_WIDTH were 800 on a 1600-pixel-wide display, camera x 100 would become 200.
	 */
	public static Point toPhoneCoordinates(GameForm mf, Point xyDesignScene) {
		float[] new1 = mf.mCamera.getCameraSceneCoordinatesFromSceneCoordinates(xyDesignScene.x, xyDesignScene.y);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mf.getWindowManager().getDefaultDisplay();
		display.getRealMetrics(metrics);
		int phoneTileWidth = Math.round((new1[0] * metrics.widthPixels)/GameForm.CAMERA_WIDTH);
		int phoneTileHeight = Math.round((new1[1] * metrics.heightPixels)/GameForm.CAMERA_HEIGHT);
		return new Point(phoneTileWidth, phoneTileHeight);
	}
	/**
	 * HUD points are already in camera units, so only the display scaling applies.
	 */
	public static Point toPhoneCoordinatesHUD(GameForm mf, Point xyDesignScene) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mf.getWindowManager().getDefaultDisplay();
		display.getRealMetrics(metrics);
		int phoneTileWidth = Math.round((xyDesignScene.x * metrics.widthPixels)/GameForm.CAMERA_WIDTH);
		int phoneTileHeight = Math.round((xyDesignScene.y * metrics.heightPixels)/GameForm.CAMERA_HEIGHT);
		return new Point(phoneTileWidth, phoneTileHeight);
	}
	public static int getScreenTileWidth() {
		return Defines.MAP_TILE_PIXELS;
	}
	public static boolean isUnitDefinitionExists(int type) {
		return (unitDefinitions != null && unitDefinitions.get(type) != null);
	}
	/**
	 * A negative hpPercentStatus is replaced by the unit's own. Units under construction get a
	 * light grey bar; otherwise above 70 percent is green, above 30 yellow, and the rest red. The
	 * length is tile/2.7 scaled by the percentage, at least 1: 32-pixel tiles at 50 percent give
	 * round(5.93) = 6. Uninjured units get length 0.
	 */
	public static HpPercentIndicatorColoringAndSize getHpPercentIndicatorColoringAndSize(Unit attachedUnit, int hpPercentStatus) {
		
		if (hpPercentStatus < 0) {
			hpPercentStatus = attachedUnit.getHpPercentStatus();
		}
		HpPercentIndicatorColoringAndSize data = new HpPercentIndicatorColoringAndSize();
		
		Color color = null;
		if (attachedUnit.isUnderConstruction) {
			color = new Color(0.8f,0.8f,0.8f, 0.9f);
		} else {		
			if (hpPercentStatus > 70) {color = new Color(0f,1f,0f, 0.9f);}
			else if (hpPercentStatus > 30) {color = new Color(1f,1f,0f, 0.9f);}
			else {color = new Color(1f,0f,0f, 0.9f);}
		}
		data.setColor(color);
		long size = Math
				.round((double) (Defines.MAP_TILE_PIXELS / 2.7 * hpPercentStatus / 100));
		data.setSize(size);
		if (data.getSize() < 1) {
			data.setSize(1);
		}
		//Uninjured units show no HP bar
		if (!attachedUnit.isUnitInjured()) {
			data.setSize(0);
		}
		return data;
	}
	
	/**
	 * Reads water-only, image name and turn cost from the type's sample unit without creating any
	 * sprite.
	 */
	public <T extends UiUnit> Unit.ParamToBuildClassInfoGrabber getUiUnitAndUnitInfo(int type) {
		final Unit tmp = UnitSamples.getSample(type);
		final Unit.ParamToBuildClassInfoGrabber r = new Unit.ParamToBuildClassInfoGrabber();
		r.uiUnitIsOnlyWaterUnit = tmp.canSwimOnly();
		r.uiUnitImgTexture = Ui.getImgName(tmp.type);
		r.costTurn = tmp.costTurn;
		return r;
	}

	/**
	 * Builds the picture in this order: Sprites, which sets the default facing; the best visual
	 * with neighbour refresh; the sprites; user data pointing each part back to rl; the layer
	 * chosen by carry and move ability; the HP indicator, which needs the sprites; and finally
	 * show or hide.
	 */
	private void addUnitInternalJsonBased(UiUnit rl, final int row, final int col, Defines.EColors color, boolean unitVisible) {
		
		rl.sprites = rl.new Sprites(rl);
		
		// Reason ALL always asks for an image, so imageData falls back to the first visual and is
		// null only when the type has no definition. createSprites then fails inside the try, and
		// the error is rethrown with the unit type.
		UiUnit.UiUnitMultiTiled imageData = this.getBestUiUnitMultiTiledWithNeighborRefresh(rl.unit, IMapUiConnector.EUnitImageChangeReason.ALL);
		
		
		try {
		rl.sprites.createSprites(row, col, color, getMf(), imageData.getImageParts(), imageData.imagePartListID);
		} catch (Exception e) {
			throw new RuntimeException("unit type:" + rl.unit.type + ":" + rl.unit.unitTypeName + " :" + Log.getStackTraceString(e));	
		}
		rl.sprites.setUserData(rl);
		
		if (rl.unit.canCarryIfConstructionReady()) {
			if (rl.unit.canMove()) {
				rl.sprites.attachToLayer(this, layerCarriersThatCanMove);
			} else {
				rl.sprites.attachToLayer(this, layerCarriers);
			}
		} else {
			rl.sprites.attachToLayer(this, layerUnits);
		}
		
		rl.spriteHp = new HpIndicator(this, rl, rl.unit.getHpPercentStatus());
		
		if (unitVisible) {
			showUiUnit(rl.unit);
		} else {
			hideUiUnit(rl.unit);
		}

	}
	
	
	public UiUnit addUnit(int unitType, Player byPlayer, int row, int col) {
		return addUnit(unitType, byPlayer, row, col, -1, null, null, false, false);
	}
	
	/**
	 * Rebuilds the picture of an existing unit. Its sprites are destroyed, then addUnit runs with
	 * preUnit set and isRefresh true, so no model unit is created or placed and only cosmetics are
	 * reapplied before new sprites are made. unitVersionCheck runs first.
	 */
	@Override
	public void refreshUnitUi(Unit u) {
		UnitSamples.unitVersionCheck(u.type, "On refreshing UI");
		destroyUiUnit(u);
		addUnit(u.type, null, -1, -1, -1, u, u.carriedBy, false, true);
	}
	
	/**
	 * For a new unit (preUnit null) the model is built and placed before any sprite exists: next
	 * ID, owner, cosmetics, hp unless currentHp is -1, zero movement when under construction, then
	 * into the carrier or onto row and column. Existing units only get cosmetics on refresh and
	 * their carrier's indicators updated. Sprites are created either way; z-index, spawn hook and
	 * the unit-added event follow, after the sprites, for new units only.
	 */
	public UiUnit addUnit(final int unitType, final Player byPlayer, int row, int col, float currentHp, Unit preUnit, Unit carrier, boolean isConstruction, boolean isRefresh) {
		final UiUnit rl = new UiUnit();
		
		final boolean isNewUnit = preUnit == null;
		
		if (preUnit == null) {
			Game.units.setContext(getMf());
			preUnit = new Unit(getMf().game.mWorldMap, unitType);
			preUnit.setId(getMf().game.idNextval());
			if (!preUnit.isTC()) {
				//Only TCs keep their name
				preUnit.name = null;
			}
		}
		preUnit.uiReference = rl;
		rl.unit = preUnit;
		if (isNewUnit) {
			rl.unit.setPlayer(byPlayer);
			addUnitSetCosmetics(byPlayer, rl);
			if (currentHp != -1) {
				preUnit.hp = currentHp;
			}
			
			preUnit.isUnderConstruction = isConstruction;
			
			if (preUnit.isUnderConstruction) {
				preUnit.setRemainingMovement(0);
			}
			
			{
				if (carrier != null) {
					carrier.carryMe(rl.unit, true);
				} else {
					getMf().game.mWorldMap.putUnitToLoc(rl.unit, row, col);
				}
			}
			preUnit.onCreateUnitBeforeAuras();

		} else {
			if (isRefresh) {
				addUnitSetCosmetics(preUnit.getPlayer(), rl);
			}
			if (rl.unit.carriedBy != null) {
				updateUiUnitStatusIndicators(rl.unit.carriedBy, null, false);
			}
		}
		
		//Sprites are created for new and existing units alike
		createUiUnitSprites(row, col, rl);
		
		if (isNewUnit) {
		
			preUnit.setUnitZIndex();
			
			preUnit.onCreateUnitOnSpawned();
	
			EventHandler.eventUnitAdded(getMf().game, rl.unit.getPlayer(), rl.unit, carrier);
		}
		return rl;
	}
	
	/**
	 * Only the observing player's own units take the account's selected cosmetic for their type;
	 * units with no selection keep their cosmeticID. Each such call replaces adh with a new
	 * handler.
	 */
	public void addUnitSetCosmetics(final Player byPlayer, final UiUnit rl) {
		if (getGame().turnHandler.currentObservingPlayer == byPlayer) {
			adh = new AccountDataHandler();
			if (adh.getAccountData().hasSelectedCosmeticForUnit(rl.unit.type)) {
				final int value = adh.getAccountData().getSelectedCosmeticForUnit(rl.unit.type);
				rl.unit.cosmeticID = value;
			}
		}
	}
	
	public void createUiUnitSprites(UiUnit rl) {
		createUiUnitSprites(rl.unit.getSafeRow(), rl.unit.getSafeCol(), rl);
	}
	/**
	 * Units hidden in a building or temporarily invisible get sprites that start hidden.
	 */
	public void createUiUnitSprites(final int row, final int col, UiUnit rl) {
		final Unit preUnit = rl.unit;
		addUnitInternalJsonBased(rl, row, col, rl.unit.getPlayer().getColor(), !preUnit.isUnitHiddenInBuildingOrTemporaryInvisible());
	}

    /**
     * x is the row and y the column, so the sprite goes to scene (toScene(y), toScene(x)). The
     * terrain model is written first, then the sprite goes into terrainTiles or, for decorations,
     * terrainDecoration, and the map's tile definition is updated for either layer. A sprite
     * already at the spot is not removed here. A tile ID without a loaded texture or definition
     * fails with the ID in the message.
     */
    public void terrainTilePut(Terrain terrain, int tileid, PreparedSprites.ETargetedLayers targetLayer,
                               int x, int y) {

        terrain.put(x, y, targetLayer, tileid);
        TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileid);
        if (Defines.isL()) Defines.loge("TERRAIN PUT", "typeid:" + tileid + " td" + (td == null));
        TiledTextureRegion hpt;
        try {
            hpt = PreparedTextures.get(getMf(), getMf().getTextureManager(), td.imgPrepTextureID);
        } catch (Exception e) {
            throw new RuntimeException("TERRAIN TILE NOt LOADED: "+tileid + Log.getStackTraceString(e));
        }
        AnimatedSprite s = new AnimatedSprite(toScene(y), toScene(x),
                hpt, getMf().getVertexBufferObjectManager());
        s.setCullingEnabled(true);

        if (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN) {
            if (terrainTiles == null) terrainTiles = new Sprite[getMf().game.mWorldMap.mapSizeRows][getMf().game.mWorldMap.mapSizeColumns];
            terrainTiles[x][y] = s;
            layerTerrain.attachChild(s);
        } else {
            if (terrainDecoration == null) terrainDecoration = new SparseArrayToGson<Sprite>();
            terrainDecoration.append(Terrain.getMixedFromRowCol(x,y,getGame().mWorldMap.mapSizeColumns), s);
            layerTerrainDecor.attachChild(s);

        }
        getMf().game.mWorldMap.alterTileTerrainTile(x,y,td);
    }

    /**
     * Terrain sprites are found by exact scene position among layerTerrain's children, skipping
     * sprite batches, and only the first match is detached; the terrainTiles cell keeps its
     * reference. Decoration sprites are found by their mixed key and also removed from
     * terrainDecoration.
     */
    public void terrainTileDeletevisual(PreparedSprites.ETargetedLayers targetLayer, int x, int y) {
        if (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN) {
            Entity l = layerTerrain;
            float scx = toScene(y);
            float scy = toScene(x);
            for (int i=0;i<l.getChildCount();i++) {
                IEntity e = l.getChildByIndex(i);
                if (e != null && e.getX() == scx && e.getY() == scy) {
                    if (e.getClass() != SpriteBatch.class && e.getClass() != MapDrawSpriteBatch.class) {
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

    /**
     * Clears the old sprite, optionally swaps tileid for the auto-join replacement based on the
     * eight neighbours, maps decoration IDs to their alternative, and places the tile when it is
     * in the map. After an auto-join the neighbours are refreshed once. Block items of the placed
     * tile then go to their offsets: an item with row delta 1 and column delta 0 placed from (5,
     * 7) lands on (6, 7).
     */
    public void terrainTilePutSafe(Terrain terrain, int tileid, PreparedSprites.ETargetedLayers targetLayer,
                                   int x, int y, boolean bUpdateneighbour, boolean bAutoTile) {

        terrainTileDeletevisual(targetLayer, x, y);

        int newTileId = 0;
        boolean bAutoJoined = false;
        // check join
        if (Defines.isL()) Defines.logv("tilejoin", "0");
        if (bAutoTile && LoadTerrain.isTerrainJoinFileLoaded() && (targetLayer == PreparedSprites.ETargetedLayers.TERRAIN || targetLayer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
            if (Defines.isL()) Defines.logv("tilejoin", "1");
            WorldMap.TileLocation[] tileLocations = getGame().mWorldMap.getValidAdjacentTiles8(x,y);
            MapIdent mapIdent = getGame().modifiedMapIdent;
            // Auto-joining needs base terrain data; without it the tile is placed as given and the
            // neighbours are not refreshed.
            if (mapIdent.terrain != null && mapIdent.terrain.tileTerrainBase != null) {
                Integer neighbourTiles[] = getSurroundingTiles(tileLocations, mapIdent, targetLayer);
                if (Defines.isL()) Defines.logv("tilejoin", "2");
                newTileId = LoadTerrain.getTerrainJoinFile().getReplacementTile(targetLayer, tileid, neighbourTiles);
                tileid = newTileId;
                bAutoJoined = true;
            }
        }

        int tid = tileid;
        // The alternative lookup applies only to decorations, and after any auto-join replacement.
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
                    // Each neighbour is re-placed from its master tile ID, so the recursive call
                    // recomputes its replacement with this tile now in place. bUpdateneighbour
                    // false stops the recursion after one ring. Neighbours whose ID has no master
                    // tile are left alone.
                    MasterTile mt = LoadTerrain.getTerrainJoinFile().getMasterTileSmart(tid2);
                    if (mt != null) {
                        terrainTilePutSafe(terrain, mt.id, targetLayer, t.row,t.column, false, getMf().modifyMapAutotileing);
                    }
                }
            }
        }

        // check dependants
        Block b = LoadTerrain.isTerrainJoinFileLoaded() ? LoadTerrain.getTerrainJoinFile().getBlock(tid) : null;
        if (b != null) {
            for (BlockItem bi : b.blockItems) {
                int oy = x + bi.getRowDelta();
                int ox = y + bi.getColDelta();
                if (getGame().mWorldMap.isTileInMap(oy,ox)) terrainTilePut(terrain, bi.getTileId(),targetLayer, oy, ox);
            }
        }
    }

    /**
     * Returns eight slots in the order of tileLocations. A slot stays null for a location outside
     * the map or a tile ID of 0 or less.
     */
    public Integer[] getSurroundingTiles(WorldMap.TileLocation[] tileLocations, MapIdent mapIdent, PreparedSprites.ETargetedLayers targetLayer) {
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


    /**
     * Erases the visual first, then the model entry.
     */
    @Override
    public void terrainDecorTileErase(Terrain terrain, int row, int col) {
        terrainTileDeletevisual(PreparedSprites.ETargetedLayers.TERRAIN_DECOR,row,col);
        terrain.del(row,col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
    }

    /**
     * After erasing, the tile's map definition is reset to the base terrain's definition,
     * replacing what terrainTilePut set when the decoration was placed.
     */
    public void terrainDecorTileEraseSafe(int row, int col) {
        terrainDecorTileErase(getGame().modifiedMapIdent.terrain, row,col);

        Integer tileId = getGame().modifiedMapIdent.terrain.get(row,col, PreparedSprites.ETargetedLayers.TERRAIN);
        if (tileId != null) {
            TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileId);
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
     * Suppresses spot text when the unit's tile is hidden from the observer, when the unit belongs
     * to another player and sits inside a carrier that is not bridge-like, or whenever animations
     * are reduced or off. An own unit on a visible tile therefore shows text only with full
     * animations.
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

    /**
     * Both the text and a line to loc2 stay for 5 seconds.
     */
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

    /**
     * Draws four lines of thickness 3 around the tile centre, taking linewidth as half the side:
     * centre (112, 80) with linewidth 10 gives corners (102, 70) and (122, 90). Text is shown only
     * when s is not empty.
     */
    @Override
    public void tileSpotBoxDebug(ETextType ttype, String s, WorldMap.TileLocation loc3, int color, int linewidth) {
        if (!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(loc3.row,loc3.column)) return;
        if (!ZTSPacket.isStrEmpty(s)) getMf().spotTextManager.showTextForLocation(ttype, s, loc3, 5f);
        int boxLength = linewidth;
        int baseX = Ui.toSceneTileCenter(loc3.column);
        int baseY = Ui.toSceneTileCenter(loc3.row);
        getMf().spotTextManager.showDebugLine(baseX-boxLength, baseY-boxLength, baseX-boxLength, baseY+boxLength, 3,5f,color);
        getMf().spotTextManager.showDebugLine(baseX-boxLength, baseY+boxLength, baseX+boxLength, baseY+boxLength, 3,5f,color);
        getMf().spotTextManager.showDebugLine(baseX+boxLength, baseY+boxLength, baseX+boxLength, baseY-boxLength, 3,5f,color);
        getMf().spotTextManager.showDebugLine(baseX+boxLength, baseY-boxLength, baseX-boxLength, baseY-boxLength, 3,5f,color);
    }

    /**
     * Only the start tile's visibility is checked. The line runs centre to centre at the given
     * width for 5 seconds.
     */
    @Override
    public void tileSpotLineDebug(ETextType ttype, String s, WorldMap.TileLocation loc2, WorldMap.TileLocation loc3, int color, int lineWidth) {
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
     * Frees the textures of unit types no longer needed. Types present on the map and the editor's
     * selected type are kept; the first-visual image parts of every other sample are unloaded. The
     * adapter's image cache is dropped first.
     */
    public void cleanupUnusedUnitTextures() {
        BuildableListArrayAdapter.imageCache = null;
        // first detect all used units
        WorldMap wm = getGame().mWorldMap;
        ArrayList<Unit> units = wm.getAllPlayerUnits(null, 0);
        Set<Integer> types = new HashSet<Integer>();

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

    /**
     * Does the same for terrain: every definition used on either layer of any tile, plus the
     * editor's selection, is kept, and the textures of all other definitions are unloaded. Maps
     * without terrain data are skipped.
     */
    public void cleanupUnusedTerrainTextures() {
        BuildableListArrayAdapter.imageCache = null;
        // first detect all used terrain definitions
        Terrain terrain = getGame().modifiedMapIdent.terrain;
        if (terrain == null) return;
        Set<Integer> usedDefs = new HashSet<Integer>();

        if (GameForm.modifyTerrainModeSelectedTerrainDefinition != null) usedDefs.add(GameForm.modifyTerrainModeSelectedTerrainDefinition.id);

        for (int row =0;row < getGame().mWorldMap.getTileUnits().length;row++) {
            for (int col =0;col < getGame().mWorldMap.getTileUnits()[row].length;col++) {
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

    /**
     * Places a 1-hp construction site when the build rule allows it at the basepoint. Types with
     * IS_BUILD_IMMEDIATE drop to 0 hp and receive one mend from the builder at once. The builder
     * then pays through remainingActionConsume(false), the same call a move makes under
     * IS_MOVEMENT_COSTS_ACTION. Returns whether the site was placed.
     */
    public <T extends UiUnit> boolean buildStructure(int unitType, Unit currentSelectedUnit, int row, int col) {
        boolean bSuc = getGame().mWorldMap.getBuildIsPossibleWithBasepoint(unitType, getGame().mWorldMap.getTileLocation(row,col));
        if (bSuc) {
            UiUnit uiu = addUnit(unitType, currentSelectedUnit.getPlayer(), row, col, 1, null, null, true, false);
            if (uiu.unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BUILD_IMMEDIATE)) {
                uiu.unit.hp = 0;
                uiu.unit.applyMend(currentSelectedUnit);
            }

            currentSelectedUnit.remainingActionConsume(false);
        }
        return bSuc;
    }

    /**
     * Returns the map's move result. A unit still alive afterwards gets its remaining movement,
     * pays actions if its type makes moving cost them, loses effects that wear off after moving,
     * and has its effect icons refreshed.
     */
    public boolean moveUnit(UiUnit miu, int toRow, int toCol, int remainingMovement) {
        Unit unit = miu.unit;
        boolean r = this.getMf().game.mWorldMap.moveUnitToLoc(unit,toRow,toCol);

        if (unit != null && unit.isAlive()) {
            unit.setRemainingMovement(remainingMovement, unit.getPlayer().isHumanControlled());
            if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_MOVEMENT_COSTS_ACTION)) unit.remainingActionConsume(false);
            if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_MOVEMENT_COSTS_ALL_ACTION)) unit.remainingActionConsume(true);

            EffectManager.wearingOffEffects(unit, Const.ESpec.WEARS_OFF_AFTER_MOVE);
            unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
        }
        return r;
    }

    /**
     * DamageManager takes the defender first and the attacker second.
     */
    public void attackUnit(UiUnit miuAttack, UiUnit miuDefend, int targetRow, int targetCol) {
        DamageManager.actionDamage(miuDefend.unit,miuAttack.unit,targetRow,targetCol);
    }

    /**
     * Only columns decide, so a target in the same column yields NOFLIP.
     */
    private Unit.EFacingDirection getFacingDirection(Unit unit, WorldMap.TileLocation tc) {
        Unit.EFacingDirection bFlippedHorizontal = Unit.EFacingDirection.NOFLIP;
        int x1 = unit.getSafeLocation().column;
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

    /**
     * Replaces any previous marker with a new animated sprite in the owner's colour, positioned
     * and scaled by unit size and attached to layerMain's selection layer under the engine lock.
     * Its six frames last 60, 100, 100, 400, 100 and 60 ms.
     */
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

        long[] dur = {60,100,100,400,100,60};
        spriteSelection.animate(dur);

        setSelectionSize(spriteSelection, selectedUnit.unit);
        spriteSelection.setVisible(true);

        engineLock.unlock();
    }

    /**
     * The offset grows with tile size and shrinks with unit height. 32-pixel tiles and a one-row
     * unit give 10; 64-pixel tiles and a two-row unit give 10 + 30 - 21 = 19.
     */
    public int getSelectionPositionY(Ui layerMain, Unit unit) {
        int scW = 10+(Defines.MAP_TILE_PIXELS /32 -1)*30 - (unit.unitSizeRow-1)*(Defines.MAP_TILE_PIXELS /3);
        return Ui.toScene(unit.getSafeRowLATER()) + scW;
    }

    /**
     * Shifts left by 5 pixels per unit column for each 32 pixels of tile: 32-pixel tiles and one
     * column give -5, and 64-pixel tiles with two columns give -20.
     */
    public int getSelectionPositionX(Ui layerMain, Unit unit) {
        int scW = Defines.MAP_TILE_PIXELS /32*(-5)*unit.unitSizeCol;
        return Ui.toScene(unit.getSafeColLATER()) + scW;
    }

    /**
     * Where progressBarManager is placed on screen.
     */
    enum EPositioning {
        CENTER, BOTTOM;
    }


    /**
     * Scales from the left edge by 0.8 per 32 pixels of tile per unit column, so a two-column unit
     * on 64-pixel tiles gets 3.2.
     */
    public void setSelectionSize(AnimatedSprite as, Unit unit) {
        int tp = Defines.MAP_TILE_PIXELS / 32;// if tile is 64, tp == 2
        float size = 0.8f * tp;
        as.setScaleCenterX(0);
        as.setScale(unit.unitSizeCol * size);
    }

    /**
     * Freezes the marker on frame 4.
     */
    public void setSelectionMultiFrame(AnimatedSprite as) {
        as.stopAnimation(4);

    }

    /**
     * Detaches the marker and drops the reference under the engine lock.
     */
    public void hideSelection(Ui ui) {
        if (spriteSelection != null) {
            Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
            lock.lock();
            getMf().detachAnything(spriteSelection);
            spriteSelection = null;
            lock.unlock();
        }
    }

    public void hideWayPoint() {
        if (spriteWayPoint != null && getMf() != null) {
            Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
            lock.lock();
            spriteWayPoint.setVisible(false);
            lock.unlock();
        }
    }

    public void showWayPoint(Unit u) {
        if (spriteWayPoint != null && u.wayPoint != null) {
            showWayPoint(u.wayPoint);
        }
    }

    /**
     * Moves the single waypoint sprite to the corner of loc's tile and shows it.
     */
    public void showWayPoint(WorldMap.TileLocation loc) {
        if (spriteWayPoint != null && loc != null) {
            Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();

            lock.lock();
            spriteWayPoint.setVisible(true);
            spriteWayPoint.setPosition(Ui.toScene(loc.column), Ui.toScene(loc.row));
            lock.unlock();
        }
    }

    /**
     * The touch registration is removed before the shape is detached.
     */
    public void removeShapeFrom(Entity ent, Shape shape) {
        getMf().scene.unregisterTouchArea(shape);
        getMf().detachAnything(shape);
    }

    public boolean isUnitHighlightShowableToCurrentUser(UiUnit u) {
        return getGame().turnHandler.currentObservingPlayer.isTileVisibleToPlayer(u.unit);

    }

    /**
     * Builds a highlight square inset by the border width: with 32-pixel tiles and a width of 2 it
     * starts at (2, 2) and is 30 pixels wide.
     */
    public Shape getHighlightShape() {
        return new Rectangle(Defines.HIGHLIGHT_BORDERLINE_WIDTH + 0, Defines.HIGHLIGHT_BORDERLINE_WIDTH + 0, getScreenTileWidth() - Defines.HIGHLIGHT_BORDERLINE_WIDTH,
                getScreenTileWidth() - Defines.HIGHLIGHT_BORDERLINE_WIDTH, getMf().getVertexBufferObjectManager());
    }

    /**
     * Built on the UI thread. For a tile, the point half a tile above its centre is tried first.
     * If it lies in the lower half of the screen, top gravity and that point are kept; otherwise
     * gravity becomes bottom and the point half a tile below is used. A HUD button name is used
     * only without a tile, and an unknown name replaces the text with a diagnostic. With neither,
     * the tooltip sits at (100, 100).
     */
    @Override
    public void showMessageTooltip(final WorldMap.TileLocation loc, final String hudButtonName, final String msgText, final Integer bgColor, final Integer textColor) {
        getMf().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getMf().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.tooltip_content, null);
                if (textColor != null)
                    ((TextView) dialogLayout.findViewById(R.id.txMsg)).setTextColor(textColor);

                boolean hudName = hudButtonName != null;
                String msg = msgText;
                ((TextView) dialogLayout.findViewById(R.id.txMsg)).setText(msg);

                if (hudName) {
                    ButtonDefinition bd = getMf().layoutManager.getBtnDefSafe(hudButtonName);
                    if (bd == null) {
                        String test = "HUDBUTTON NOT_FOUND:>" + hudButtonName + "<" + msg;
                        ((TextView) dialogLayout.findViewById(R.id.txMsg)).setText(test);
                    }
                }
                final TooltipDialog tooltip = TooltipDialog.getToolTipCommon(getMf(), dialogLayout);
                Point point = new Point(100, 100);
                boolean top = true;
                if (loc != null) {
                    Point px = getTooltipPointToUnit(getMf(), loc, true);
                    top = isToolTipGravityToTop(px);
                    point = getTooltipPointToUnit(getMf(), loc, top);

                } else if (hudName) {
                    Point px = getTooltipPointToHudButton(true, point, hudButtonName);
                    top = isToolTipGravityToTop(px);
                    point = getTooltipPointToHudButton(top, px, hudButtonName);
                }

                tooltip.setGravity(top ? 0 : 1);
                tooltip.setLocation(new int[]{point.x, point.y});

                if (bgColor != null)
                    tooltip.setBackgroundColor(bgColor);
                tooltip.show();
            }
        });
    }

    /**
     * Row 4 with 32-pixel tiles has its centre at 144, so top gives 128 and bottom 160, before
     * conversion to display pixels.
     */
    public static Point getTooltipPointToUnit(GameForm mf, WorldMap.TileLocation loc, boolean top) {
        int x = Ui.toSceneTileCenter(loc.column);
        int y = Ui.toSceneTileCenter(loc.row);
        int newY = top ? y - Math.round(Ui.getScreenTileWidth() / 2) : y + Math.round(Ui.getScreenTileWidth() / 2);
        Point point = Ui.toPhoneCoordinates(mf, new Point(x, newY));
        return point;
    }

    /**
     * Falls back to point when the definition or button is missing or anything throws. Among
     * buttons sharing a definition the last one wins. The anchor is the button's horizontal middle
     * at its top or bottom edge.
     */
    public Point getTooltipPointToHudButton(boolean top, Point point, String hudButtonName) {
        try {
            ButtonDefinition bd = getMf().layoutManager.getBtnDef(hudButtonName);
            Point res = point;
            HudButton hb = null;
            for (HudButton butts : allHudButtons) {
                if (butts.bd == bd)
                    hb = butts;
            }
            if (hb != null) {
                int xx = Math.round(hb.getX() + (hb.getWidthScaled() / 2));
                int yy = top ? Math.round(hb.getY()) : Math.round(hb.getY() + hb.getHeightScaled());
                Point buttonPoint = new Point(xx, yy);
                res = Ui.toPhoneCoordinatesHUD(getMf(), buttonPoint);

            }
            return res;
        } catch (Exception e) {
            return point;
        }
    }

    /**
     * True when the point is at or below mid-screen: on a 1080-pixel-high display y 700 gives true
     * and y 300 gives false.
     */
    public boolean isToolTipGravityToTop(Point point) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getMf().getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        int halfScreenHeight = displaymetrics.heightPixels / 2;
        boolean top = halfScreenHeight <= point.y;
        return top;
    }

    @Override
    public void showMessageFadingFrontal(String msg) {
        getMf().spotTextManager.showTextForPlayerEmulationFrontMessage(msg);
    }

    @Override
    public void showMessageFadingStatus(String msg) {
        getMf().spotTextManager.showTextForPlayerEmulationStatus(msg);
    }


    /**
     * The String overload turns a null title into the default information title.
     */
    @Override
    public void showMessage(Integer title, final int msg, final boolean isToast) {
        String title2 = title == null ? null : Lang.getString(title);
        String msg2 = Lang.getString(msg);
        showMessage(title2, msg2, isToast);
    }

    /**
     * Does nothing once the activity is no longer alive, and toasts ignore the title. A failure to
     * show the dialog is rethrown with the message text.
     */
    @Override
    public void showMessage(String title, final String msg, final boolean isToast) {
        final String titleFinal = title == null ? Lang.getString(R.string.ZTS_Information) : title;
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Tools.isActivityAlive(getMf()))
                    return;
                if (isToast) {
                    Toast.makeText(getMf(), msg, Toast.LENGTH_LONG).show();
                    return;
                }

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());

                dialog.txtTitle.setText(titleFinal);
                dialog.txtMsg.setText(msg);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    throw new RuntimeException("Dialog msg: " + msg + " err:" + Log.getStackTraceString(e));
                }
            }
        });

    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. A custom listener must close the
     * dialog itself, and buttTxt is applied only together with one. title and msg must be
     * non-null.
     */
    @Override
    public void showMessageEx(final Integer title, final Integer msg, final Integer buttTxt, final View.OnClickListener ocl) {
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Tools.isActivityAlive(getMf()))
                    return;

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                dialog.txtTitle.setText(title.intValue());
                dialog.txtMsg.setText(msg.intValue());
                dialog.btCancel.setVisibility(View.GONE);
                dialog.setCancelable(false);
                if (ocl == null) {
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                } else {
                    dialog.btOK.setOnClickListener(ocl);
                    if (buttTxt != null)
                        dialog.btOK.setText(buttTxt.intValue());
                }

                dialog.show();
            }
        });
    }

    /**
     * The fragment reads its form and mode from static fields, which are set before it is shown.
     */
    @Override
    public void showMessagesActivity() {
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.SHOW;
        GameMessagesFragment frag = new GameMessagesFragment();
        frag.setRetainInstance(true);
        frag.show(getMf().getFragmentManager(), "tag");

    }

    /**
     * Also passes the tile through static fields, for a message tied to a location.
     */
    public void showMessagesActivityWithXYData(int row, int column) {
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.INSERT_WITH_LOCATION;
        GameMessagesFragment frag = new GameMessagesFragment();
        GameMessagesFragment.signalToRow = row;
        GameMessagesFragment.signalToCol = column;
        frag.setRetainInstance(true);
        frag.show(getMf().getFragmentManager(), "tag");

    }

    /**
     * Ignored unless the AI display is on. The bar goes to the bottom while animations are wanted
     * and to the centre otherwise; progress 0 is raised to 2 before the refresh.
     */
    public void showAiIsPlayingUpdateProgressBar(int progress) {
        if (isShowingAIProgress) {
            if (this.isUserNeedsAnimations())
                progressBarManager.changePosition(EPositioning.BOTTOM);
            else
                progressBarManager.changePosition(EPositioning.CENTER);

            int hadProgress = progress;
            if (progress == 0)
                hadProgress = 2;
            progressBarManager.currentProgress = hadProgress;
            progressBarManager.refresh();
        }
    }

    /**
     * Turns the AI display on under the engine lock: temporary read-only mode, the next-turn
     * button hidden, fast-forward buttons set by animation mode, and the hourglass recoloured for
     * the player whose turn it is. Without a form or engine it returns without changing any state.
     */
    @Override
    public void showAiIsPlaying(EShowAiIsPlayingOptions options) {
        if (getMf() == null)
            return;

        final Engine engine = getMf().getEngine();
        if (engine == null)
            return;

        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        isShowingAIProgress = true;
        isShowingAIProgressOption = options;
        getMf().setReadonlyModeTemporary(true);
        hudButtonNextTurn.setVisible(false);
        if (this.isUserNeedsAnimations()) {
            if (!this.isUserNeedsNoAnimationsButNeedsVisibility())
                hudButtonFFW.setVisible(true);
            hudButtonFFWWWWWW.setVisible(true);
        }

        PreparedTextures.PreparedTextureHolder pth = hudHourGlass.bd.loadedTextureHolder;
        // The overlay texture comes from the button definition's holder and is loaded on demand in
        // the current player's colour.
        hudHourGlass.overTexture.setTextureRegion(pth.getTextureAndLoadIfNecessary(getMf().getTextureManager(), getMf().game.turnHandler.currentPlayer.getColor()));
        hudHourGlass.setVisible(true);
        hudHourGlass.overTexture.animate(200L);

        lock.unlock();
    }

    /**
     * Reverses showAiIsPlaying and releases the progress bar, all under the engine lock.
     */
    @Override
    public void showAiIsNotPlaying() {
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        isShowingAIProgress = false;
        hudButtonNextTurn.setVisible(true);
        hudButtonFFW.setVisible(false);
        hudButtonFFWWWWWW.setVisible(false);
        hudHourGlass.setVisible(false);
        progressBarManager.release();
        getMf().setReadonlyModeTemporary(false);

        lock.unlock();
    }

    /**
     * Animated mode: generates a task list and posts its first task; animation ends drive the
     * rest.
     */
    public void startAiTaskExecutions() {
        if (Defines.isL())
            Defines.logv("AIR", "STARTING AI!");
        restartedCountAfterFinish = 0;
        showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        if (Defines.isL())
            Defines.logv("AIR", "First gen is done");
        nextAiTaskExecution(false);

    }

    /**
     * Turns the AI display off, and ends the turn only when the current player is AI-controlled or
     * neutral.
     */
    public void finishAITaskExecutions() {

        if (Defines.isL())
            Defines.loge("postBasicTask", "finishAITaskExecutions");

        showAiIsNotPlaying();
        if (getMf().game.turnHandler.currentPlayer.isAiControlled() || getMf().game.turnHandler.currentPlayer.isNeutral()) {
            if (Defines.isL())
                Defines.logv("AIR", "ENDING AI NEW or OLD WAY: next turn");
            getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
        }
    }

    // executes every generated AI task at once, without waiting for animations
    public void nextAITaskUltraHidden() {
        if (Defines.isL())
            Defines.logv("AIR", "unit tasks gather");
        // Unlike the animated loop, this updates no progress bar and never regenerates; a null
        // list returns at once.
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        if (unitList == null) {
            return;
        } else {
            if (Defines.isL())
                Defines.logv("AIR", "unit tasks got:" + unitList.length);
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null)
                {
                    BasicTaskToPost task = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    unitList[i].clearAiTask();
                    if (task != null) {
                        WorldMap.TileLocation loc = getGame().mWorldMap.getTileLocation(task.getRow(), task.getColumn());
                        // attack tasks aim at a location based on accuracy
                        if (task.getTaskType() == 2) {
                            Unit attackedUnitCampDestroy = getMf().game.mWorldMap.getTileUnits()[task.getRow()][task.getColumn()];
                            if (attackedUnitCampDestroy != null)
                                loc = attackedUnitCampDestroy.getCenterOfAttackBasedOnAccuracy(task.getUnitExecutor(), loc);
                        }
                        // Effects are applied at the shifted location without sound, and the
                        // result is ignored.
                        postBasicTaskEffectiveExecutions((UiUnit) task.getUnitExecutor().uiReference, loc.row, loc.column, task, false);
                    }
                }
            }
            if (Defines.isL())
                Defines.logv("AIR", "unit tasks ready");
        }
    }

    /**
     * Same chain as nextAiTaskExecution, but without progress updates or the switch to hidden
     * mode. It returns after the first task that postBasicTask accepts, and regenerations go
     * through nextAiTaskExecution.
     */
    public synchronized void nextAiTaskExecution_SPEEDUP_FUCKED(boolean recalculate) {
        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING AI? next ai task exec");
        if (recalculate) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI!");
            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        }
        int myCount = 0;
        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING : unitlist start");
        if (unitList != null) {
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null)
                {
                    BasicTaskToPost task = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    unitList[i].clearAiTask();
                    if (task != null) {
                        if (postBasicTask(task, true, false, false)) {
                            return;
                        }
                    }
                }
            }
        }
        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING : unitlist end");

        if (getMf() == null)
            return;

        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING AI AT END OF CYCLE!");
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            myCount = 1;
        }

        if (myCount == 1) {
            finishAITaskExecutions();
        }

    }

    /**
     * Synchronized on this. Posts the first pending task and returns; the animation-end runnable
     * then calls this again on a new thread, with recalculate taken from the task's result. Posted
     * tasks were cleared with clearAiTask, so the same list resumes where it stopped. An exhausted
     * list is regenerated until the counter reaches Defines.AI_RETRY_COUNT; then the AI display
     * ends and, for AI or neutral players, the turn too.
     */
    public synchronized void nextAiTaskExecution(boolean recalculate) {

        // Once animations are fully off, a regeneration switches to the hidden blocking loop and
        // keeps the current retry count.
        if (!isUserNeedsAnimations() && recalculate) {
            startAiTaskExecutions2(false);
            return;
        }

        if (Defines.isL())
            Defines.logv("AIR", "RESTARTING AI? next ai task exec, recalculate need?:" + recalculate);
        if (recalculate) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI! recalculating...");
            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        }
        if (unitList != null) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING : unitlist start, size:" + unitList.length);
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null)
                {
                    progressBarCheck(i);
                    BasicTaskToPost task = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    unitList[i].clearAiTask();
                    // postBasicTask returns false only when UI or engine is missing; the loop then
                    // moves on to the next unit.
                    if (task != null && postBasicTask(task, true, false, false))
                        return;
                }
            }
        }
        if (Defines.isL())
            Defines.logv("AIR", "RESTARTING : unitlist end");
        if (getMf() == null)
            return;
        Engine engine = getMf().getEngine();
        if (engine == null)
            return;
        // With a retry count of 3, a list that ends with nothing postable is regenerated at most
        // three times in the AI turn before the turn ends.
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI AT END OF CYCLE! restartedCountAfterFinish:" + restartedCountAfterFinish);
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI AT END OF CYCLE? NOOOO more! restartedCountAfterFinish:" + restartedCountAfterFinish);
            showAiIsNotPlaying();
            if (getMf().game.turnHandler.currentPlayer.isAiControlled() || getMf().game.turnHandler.currentPlayer.isNeutral()) {
                getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
            }
        }
    }

    /**
     * Runs only when animations are wanted and the unit has UI. The EXPLOSION feature sprite is
     * centred on the unit's tile, using its width for both axes; its sound pack plays first, and
     * the sprite hides itself when the animation ends. Types without that sprite show nothing.
     */
    @Override
    public void showSelfExplodeAnimationOnUnit(Unit unit) {

        if (isUserNeedsAnimations() && ((UiUnit) unit.uiReference) != null) {

            UiUnit unitActor = ((UiUnit) unit.uiReference);

            PreparedSprites.PreparedSpriteHolder preparedSpriteHolder = unitActor
                    .getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.EXPLOSION);

            if (preparedSpriteHolder != null) {

                if (preparedSpriteHolder.getSoundPack() != null) {
                    Sounds.playSoundFromList(getMf(), preparedSpriteHolder.getSoundPack(), true);
                }

                final AnimatedSprite animSpot = preparedSpriteHolder.sprite;

                float x, y;

                x = toSceneTileCenter(unit.getSafeCol()) - animSpot.getWidth() / 2;
                y = toSceneTileCenter(unit.getSafeRow()) - animSpot.getWidth() / 2;

                animSpot.setPosition(x, y);

                animSpot.setVisible(true);

                preparedSpriteHolder.animate(50, 0, new AnimatedSprite.IAnimationListener() {
                    @Override
                    public void onAnimationFinished(AnimatedSprite animatedSprite) {
                        animSpot.setVisible(false);
                    }

                    @Override
                    public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int i, int i1) {

                    }

                    @Override
                    public void onAnimationStarted(AnimatedSprite animatedSprite, int i) {

                    }

                    @Override
                    public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int i, int i1) {

                    }
                });
            }
        }


    }


    /**
     * Applies the task's game effect at targetRow and targetCol and records the task in the action
     * list whatever happened. The target unit and terrain are read from the task's own cell, which
     * for attacks can differ from the accuracy-shifted target. Returns true only for a successful
     * move, or for an attack that leaves an occupiable target carrying nothing; the animated AI
     * loop regenerates its list after such results.
     */
    public boolean postBasicTaskEffectiveExecutions(final UiUnit uiUnitExecutor, int targetRow, int targetCol,
                                                    BasicTaskToPost postBasicTask, boolean playSound) {

        boolean turnBasicLogicAnimationsAfter = true;

        Unit enemyUnit = getMf().game.mWorldMap.getTileUnits()[postBasicTask.getRow()][postBasicTask.getColumn()];

        WorldMap.Tile targetTile = getMf().game.mWorldMap.getTileTerrain()[postBasicTask.getRow()][postBasicTask.getColumn()];


        WorldMap.TileLocation tileLocationEnemy = getGame().mWorldMap.getTileLocation(targetRow, targetCol);

        // task types 5 and 7..11 build structures
        boolean taskIsBuildingRelatedFlag = postBasicTask.getTaskType() == 5 ||
                postBasicTask.getTaskType() == 7 ||
                postBasicTask.getTaskType() == 8 ||
                postBasicTask.getTaskType() == 9 ||
                postBasicTask.getTaskType() == 10 ||
                postBasicTask.getTaskType() == 11;


        // Moves, spellcasts and build tasks run even on an empty cell; every other task type needs
        // a unit there.
        if (enemyUnit != null || postBasicTask.getTaskType() == 1 ||
                postBasicTask.getTaskType() == 6 || taskIsBuildingRelatedFlag) {

            UiUnit enemyUiUnit = null;
            // Moves and build tasks never get a target UI unit.
            if (postBasicTask.getTaskType() != 1 && !taskIsBuildingRelatedFlag && enemyUnit != null) {
                enemyUiUnit = (UiUnit) enemyUnit.uiReference;
            }

            int spellIdHandle = 0;

            switch (postBasicTask.getTaskType()) {

                case 4:

                    MendUnit(uiUnitExecutor, enemyUiUnit);
                    turnBasicLogicAnimationsAfter = false;

                    break;


                case 5:
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build tower");
                    }

                    // The tower type is chosen anew from the terrain; -1 means none fits and
                    // nothing is built.
                    postBasicTask.unitToBuild = AiProduction.getTowerType(uiUnitExecutor.unit.getPlayer(),
                            targetTile, uiUnitExecutor.unit);

                    aiDebugBuild(uiUnitExecutor, targetRow, targetCol, postBasicTask);

                    if (postBasicTask.unitToBuild != -1) {
                        buildStructure(postBasicTask.unitToBuild, uiUnitExecutor.unit, targetRow, targetCol);
                    }
                    turnBasicLogicAnimationsAfter = false;

                    break;

                case 7:
                case 8:
                case 10:
                case 11:

                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build factory");
                    }

                    // A unit type already set on the task is kept; otherwise one is chosen for the
                    // task type and terrain.
                    if (postBasicTask.unitToBuild == null) {
                        postBasicTask.unitToBuild = AiProduction.getUnitTypeForBasicTask(uiUnitExecutor.unit,
                                postBasicTask.getTaskType(), targetTile);
                    }

                    aiDebugBuild(uiUnitExecutor, targetRow, targetCol, postBasicTask);

                    if (postBasicTask.unitToBuild != -1) {
                        buildStructure(postBasicTask.unitToBuild, uiUnitExecutor.unit, targetRow, targetCol);
                    }
                    turnBasicLogicAnimationsAfter = false;

                    break;

                case 9:
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build BRIDGE");
                    }

                    // Bridges always re-choose their type, like towers.
                    postBasicTask.unitToBuild = AiProduction.getUnitTypeForBasicTask(uiUnitExecutor.unit,
                            postBasicTask.getTaskType(), targetTile);

                    aiDebugBuild(uiUnitExecutor, targetRow, targetCol, postBasicTask);

                    if (postBasicTask.unitToBuild != -1) {
                        buildStructure(postBasicTask.unitToBuild, uiUnitExecutor.unit, targetRow, targetCol);
                    }
                    turnBasicLogicAnimationsAfter = false;

                    break;

                case 6:
                    // The spellcast slot is resolved first. Self-targeted effects turn the target
                    // into the caster, environmental effects act on the tile, and any other effect
                    // needs a target or the cast counts as failed. spellIdHandle keeps the effect
                    // for the re-highlight below.
                    postBasicTaskEffectiveExecutionsSelectWeapon(uiUnitExecutor, postBasicTask, enemyUiUnit);
                    turnBasicLogicAnimationsAfter = false;

                    if (postBasicTask.effectDefID != null && Const.effectDefs != null) {
                        Const.EffectDef effectDef = Const.effectDefs.get(postBasicTask.effectDefID);

                        if (effectDef.effectTargets == Const.EeffectTargets.HIMSELF) {
                            enemyUiUnit = uiUnitExecutor;
                        }

                        if (effectDef.isEnvironmental()) {
                            EffectManager.runEffectAffectEnvironmental(tileLocationEnemy, effectDef,
                                    uiUnitExecutor.unit);
                        } else {
                            if (enemyUiUnit != null) {
                                postBasicTask.wasActionSuccessful = enemyUiUnit.unit.getActionTarget(
                                        Unit.EActionTarget.CAST,
                                        effectDef,
                                        uiUnitExecutor.unit)
                                        .actionSpellCast(uiUnitExecutor.unit, postBasicTask.wasActionSuccessful);

                            } else {
                                postBasicTask.wasActionSuccessful = false;
                            }
                        }

                        spellIdHandle = effectDef.effectDefID;

                    } else {
                        // Without an effect definition, the target's own actionSpellCast decides;
                        // with no target, wasActionSuccessful keeps its earlier value.
                        if (enemyUiUnit != null) {
                            postBasicTask.wasActionSuccessful = enemyUiUnit.unit.actionSpellCast(uiUnitExecutor.unit,
                                    postBasicTask.wasActionSuccessful);
                        }
                    }

                    break;

                case 1:

                    // The move's success becomes the return value; the occupy sound plays only for
                    // a successful move when playSound is set.
                    turnBasicLogicAnimationsAfter = moveUnit(uiUnitExecutor, targetRow, targetCol,
                            postBasicTask.movementToGiveBack);

                    if (turnBasicLogicAnimationsAfter) {
                        if (playSound) {
                            Sounds.playGlobalSound(getMf(), UiUnit.ESoundEvents.GLOBAL_TC_OCCUPY);
                        }
                    }


                    break;

                case 2:

                    UiUnit enemyUiUnitDamagable;

                    // Against a damageable carrier the hit sound belongs to the first carried unit
                    // that takes damage, but attackUnit still receives the carrier.
                    if (enemyUiUnit.unit.isCarriedDamagable() && enemyUiUnit.unit.isCarryingCurrently()) {

                        enemyUiUnitDamagable = (UiUnit) enemyUiUnit.unit.getFirstCarriedUnitToDamage().uiReference;
                    } else {
                        enemyUiUnitDamagable = enemyUiUnit;
                    }

                    if (playSound) {
                        Sounds.playSoundFor(getMf(), enemyUiUnitDamagable,
                                UiUnit.ESoundEvents.UNIT_DAMAGE);
                    }

                    attackUnit(uiUnitExecutor, enemyUiUnit, targetRow, targetCol);

                    // An occupiable target left carrying nothing reports a state change; any other
                    // outcome, including an empty cell, reports false.
                    if (enemyUnit != null && enemyUnit.isOccupiable() && !enemyUnit.isCarryingCurrently()) {
                        turnBasicLogicAnimationsAfter = true;
                    } else {
                        turnBasicLogicAnimationsAfter = false;
                    }

                    break;

                case 3:

                    HealUnit(uiUnitExecutor, enemyUiUnit);
                    turnBasicLogicAnimationsAfter = false;

                    break;

                default:
                    turnBasicLogicAnimationsAfter = false;
                    break;
            }

            // Manual actions re-show the executor's highlight while it is alive and still has
            // something to do, passing the spell ID chosen above (0 when none).
            if (postBasicTask.isManualAction() && postBasicTask.getUnitExecutor() != null &&
                    postBasicTask.getUnitExecutor().isAlive() &&
                    postBasicTask.getUnitExecutor().hasRemainingToDo()) {
                highLight.showHighlightForUnitCarrierSafe(uiUnitExecutor, false, spellIdHandle);
            }

        }

        getMf().actionListManager.addAction(getGame(), postBasicTask);

        return turnBasicLogicAnimationsAfter;

    }

    /**
     * Only at AI debug level 1: shows "B:" with the built unit's name, or "Fail:" with the task
     * type, as spot text at the executor with a line to the target.
     */
    public void aiDebugBuild(final UiUnit uiUnitExecutor, int targetRow, int targetCol, BasicTaskToPost postBasicTask) {
        if (AccountFragment.isUserAskedAiDebugLv1()) {
            String msg = "??? task:" + postBasicTask.getTaskType();
            String pref;
            if (postBasicTask.unitToBuild != null && postBasicTask.unitToBuild != -1) {
                // built something
                msg = UnitSamples.getSample(postBasicTask.unitToBuild).name();
                pref = "B:";
            } else {
                // failed to build
                pref = "Fail:";
            }
            unitSpotDebug(ETextType.MSG, pref + msg, uiUnitExecutor.unit,
                    getGame().mWorldMap.getTileLocation(targetRow, targetCol), -1);
        }
    }

    /**
     * A preset effect ID is kept and written into the spellcast weapon slot. Otherwise the slot's
     * current effect is copied into the task and the slot is left as it is. If the slot is empty
     * and a target exists, the best spell for that target is picked and stored. If nothing is
     * found, the task's effect stays null.
     */
    public void postBasicTaskEffectiveExecutionsSelectWeapon(final UiUnit uiUnitExecutor,
                                                             BasicTaskToPost postBasicTask, UiUnit enemyUiUnit) {

        boolean choseSuccess = true;
        if (postBasicTask.effectDefID == null) {

            postBasicTask.effectDefID = EffectManager.getWeaponEffectID(uiUnitExecutor.unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);

            if (postBasicTask.effectDefID == null && enemyUiUnit != null) {
                postBasicTask.effectDefID = uiUnitExecutor.unit.getBestSpellOnUnit(
                        enemyUiUnit.unit, true, true);
                if (postBasicTask.effectDefID == null) {
                    choseSuccess = false;
                }
            } else {
                choseSuccess = false;
            }
        }

        if (choseSuccess) {
            EffectManager.setWeaponEffect(uiUnitExecutor.unit, Unit.WEAPON_EFFECT_SLOT_SPELLCAST,
                    postBasicTask.effectDefID);
        }

    }

    /**
     * Synchronized on this, so it waits for any thread holding the monitor outside wait. After a
     * melee attack, when the finished sprite is the executor's own first part, the status refresh
     * snaps the sprites back onto the unit's tile before effects are applied. otherParamFlag is
     * passed on as playSound.
     */
    public synchronized boolean postBasicTaskAminFinish(AnimatedSprite spr, UiUnit.Sprites sprites,
                                                        boolean playerIsPlayingUnit,
                                                        final UiUnit uiUnitExecutor, final int row, final int col,
                                                        BasicTaskToPost postBasicTask, boolean otherParamFlag) {

        if (postBasicTask.getTaskType() == 2 &&
                spr == uiUnitExecutor.sprites.getFirstSprite()) {
            updateUiUnitStatusIndicators(uiUnitExecutor.unit, null, false);
        }

        if (Defines.isL()) Defines.logv("ANIM", "stopped");

        boolean turnBasicLogicAnimationsAfter = postBasicTaskEffectiveExecutions(uiUnitExecutor, row, col,
                postBasicTask, otherParamFlag);

        return turnBasicLogicAnimationsAfter;
    }

    /**
     * Convenient method with isStopUnitInstantly to false.
     */
    public void postBasicTask(final BasicTaskToPost postBasicTask, boolean isShowingMapOnTask,
                              boolean canChangeStatusEffects) {

        postBasicTask(postBasicTask, isShowingMapOnTask, canChangeStatusEffects,
                false);
    }

    /**
     * Starts the animation for one task and returns without waiting; the animation-end runnable
     * applies the effects. isShowingMapOnTask also makes that runnable continue the animated AI
     * loop on a new thread. isStopUnitInstantly also makes it notify waiters on this object.
     * Returns false only when UI or engine is missing.
     */
    public boolean postBasicTask(final BasicTaskToPost postBasicTask, boolean isShowingMapOnTask,
                              boolean canChangeStatusEffects, final boolean isStopUnitInstantly) {

        final UiUnit uiUnitExecutor = (UiUnit) postBasicTask.getUnitExecutor().uiReference;

        if (uiUnitExecutor == null || uiUnitExecutor.unit == null) {
            return false;
        }

        if (canChangeStatusEffects) {
            postBasicTask.getUnitExecutor().stanceToNormal();
        }

        WorldMap.TileLocation tileLocationEnemy = new WorldMap.TileLocation(postBasicTask.getRow(),
                postBasicTask.getColumn());
        // Attacks aim at a tile picked around the target according to the attacker's accuracy, and
        // every later position uses that tile.
        if (postBasicTask.getTaskType() == 2) {
            Unit enemyUnit = getMf().game.mWorldMap.getTileUnits()[postBasicTask.getRow()][postBasicTask.getColumn()];
            if (enemyUnit != null) {
                tileLocationEnemy = enemyUnit.getCenterOfAttackBasedOnAccuracy(postBasicTask.getUnitExecutor(),
                        tileLocationEnemy);
            }
        }
        final int row = tileLocationEnemy.row;
        final int col = tileLocationEnemy.column;

        final int unitRow, unitCol;

        unitRow = uiUnitExecutor.unit.getSafeRowLATER();
        unitCol = uiUnitExecutor.unit.getSafeColLATER();


        // basicTaskExecution passes false and clears the highlight; the animated AI loop passes
        // true and keeps it.
        if (!isShowingMapOnTask) {
            // Hide highlight.
            highLight.hideHighlight();
            highLightPath.hidePath();
        }

        faceToDirection(uiUnitExecutor.unit, tileLocationEnemy);

        // Observed means the observer may see the action and the camera shows its start or end
        // tile. Unobserved tasks get no sounds, no decor and a duration of 0.
        final boolean playerIsPlayingUnit = getIsObserved(row, col, unitRow, unitCol);

        if (getMf() == null || getMf().getEngine() == null) return false;

        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();

        // The default sprite: a ranged attack without an ATTACK_ARROW feature sprite, or any
        // unlisted task type, flies spriteArrow.
        AnimatedSprite spr = spriteArrow;

        PreparedSprites.PreparedSpriteHolder preparedSpriteHolder = null, spotAnimHolder = null,
                preparedSpriteHolderTransitive;
        Const.EffectDef weaponEffect = null;
        UiUnit.Sprites finSprites = null;
        boolean spritesVisibleBef = false;

        switch (postBasicTask.getTaskType()) {

            case 2:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK ATTACK");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_ATTACK);
                }

                // Burning-rock ranged attacks fly the unit's ATTACK_FIREBURN sprite turned by its
                // own offset, or else spriteArrowBurn turned by the constant 3/4 π offset.
                if (postBasicTask.getUnitExecutor().attackTypeBurningRock &&
                        postBasicTask.getUnitExecutor().isAttackRanged()) {

                    preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                            UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);

                    if (preparedSpriteHolder != null) {
                        float rotation = getProjectileRotation(uiUnitExecutor, row, col, preparedSpriteHolder);
                        spr = preparedSpriteHolder.sprite;

                        spr.setRotation(rotation);
                        if (Defines.isL())
                            Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
                    } else {
                        spr = spriteArrowBurn;

                        float posAngle = getProjectileRotationDefault(uiUnitExecutor, row, col);
                        spriteArrowBurn.setRotation(posAngle);
                        if (Defines.isL())
                            Defines.loge("ROTATE", "BURN rotation:" + posAngle);
                    }


                } else {
                    if (postBasicTask.getUnitExecutor().isAttackRanged()) {

                        preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                                UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);

                        if (preparedSpriteHolder != null) {

                            float rotation = getProjectileRotation(uiUnitExecutor, row, col, preparedSpriteHolder);

                            spr = preparedSpriteHolder.sprite;

                            spr.setRotation(rotation);
                            if (Defines.isL())
                                Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
                        } else {
                            float posAngle = getProjectileRotationOLD(uiUnitExecutor, row, col);

                            spriteArrow.setRotation(posAngle);
                            if (Defines.isL())
                                Defines.loge("ROTATE", "ARROW rotation:" + posAngle);
                        }

                    } else {
                        // Melee attacks move the unit's own sprites toward the target, and their
                        // visibility is recorded so it can be restored afterwards.
                        finSprites = uiUnitExecutor.sprites;
                        spr = uiUnitExecutor.sprites.getFirstSprite();
                        spritesVisibleBef = finSprites.visible;
                    }
                }

                break;

            case 6:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK COONVERT/spellcast");

                // Spellcasts take their look from the spellcast weapon slot: an optional spot
                // animation at the target plus a projectile chosen by the effect, or
                // spriteArrowHeal when there is no effect. The convert sound plays unless the
                // projectile has its own sound pack and no spot animation is due; the spot
                // animation plays its sound when it starts.
                weaponEffect = EffectManager.getWeaponEffect(postBasicTask.getUnitExecutor(), Unit.WEAPON_EFFECT_SLOT_SPELLCAST);

                if (weaponEffect != null && weaponEffect.spotAnimationSpriteID != 0) {
                    spotAnimHolder = PreparedSprites.getHolder(weaponEffect.spotAnimationSpriteID);
                }


                if (weaponEffect != null) {

                    Const.EffectDef.SpriteAndHolder spriteAndHolder = weaponEffect.getSmartProjectileSprite(
                            uiUnitExecutor, row, col, spriteArrowHeal);

                    preparedSpriteHolder = spriteAndHolder.spriteHolder;
                    spr = spriteAndHolder.sprite;
                } else {
                    spr = spriteArrowHeal;
                }


                if (playerIsPlayingUnit) {
                    if (spotAnimHolder != null || preparedSpriteHolder == null ||
                            preparedSpriteHolder.getSoundPack() == null) {

                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_CONVERT);
                    } else {
                        Sounds.playSoundFromList(getMf(), preparedSpriteHolder.getSoundPack(), true);
                    }
                }

                break;

            // Build tasks use the MEND feature sprite or spriteArrowHeal, without rotation.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK BUILD_SMTH");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                }

                preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                        UiUnit.EUnitSpriteFeatureTypes.MEND);

                if (preparedSpriteHolder != null) {
                    spr = preparedSpriteHolder.sprite;
                } else {
                    spr = spriteArrowHeal;
                }

                break;


            case 3:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK HEAL");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_HEAL);
                }

                preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                        UiUnit.EUnitSpriteFeatureTypes.HEAL);

                if (preparedSpriteHolder != null) {

                    spr = preparedSpriteHolder.sprite;

                } else {
                    spr = spriteArrowHeal;
                }

                break;

            case 4:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK MEND");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                }

                preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                        UiUnit.EUnitSpriteFeatureTypes.MEND);

                if (preparedSpriteHolder != null) {

                    spr = preparedSpriteHolder.sprite;
                    // Mend sprites that ask for rotation are turned toward the target.
                    if (preparedSpriteHolder.needsRotation()) {
                        float rotation = getProjectileRotation(uiUnitExecutor, row, col, preparedSpriteHolder);

                        spr.setRotation(rotation);
                    }
                } else {
                    spr = spriteArrowHeal;
                }

                break;


            case 1:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK MOVE");

                // Moves animate the unit itself.
                finSprites = uiUnitExecutor.sprites;
                spr = uiUnitExecutor.sprites.getFirstSprite();
                spritesVisibleBef = finSprites.visible;
                break;
        }

        // A spot animation set above wins. Otherwise the projectile's postAnimIdString may name
        // one, and a name that does not resolve throws.
        preparedSpriteHolderTransitive = getSpotAnimSpriteIfAny(preparedSpriteHolder, spotAnimHolder);

        boolean spotSpritePresent = (preparedSpriteHolderTransitive != null);
        boolean mainSpritePresent = (spr != null);

        float duration;

        // Full speed applies only to observed tasks with full animations; all others get duration
        // 0 and still go through the same listener chain.
        if (playerIsPlayingUnit && !isUserNeedsNoAnimationsButNeedsVisibility() &&
                isUserNeedsAnimations()) {

            duration = Defines.MOVE_SPEED;
        } else {
            duration = 0;
        }


        // A decor over the unit needs an observed task and animations wanted.
        Decor decor = null;
        if (playerIsPlayingUnit) {
            if (isUserNeedsAnimations()) {
                decor = postBasicTaskDecorOverUnitInit(uiUnitExecutor, postBasicTask.getTaskType(),
                        weaponEffect, duration, row, col);
            }

        }

        final AnimatedSprite finSpr = spr;

        final boolean finSpritesVisibleBef = spritesVisibleBef;

        // Listener chain: the modifier start marks an animation as running. The modifier end
        // restores visibility and fades any decor. It then starts the spot animation, whose end
        // runs the end runnable, or runs the end runnable directly.
        final Runnable movableRunnableStartAnim = runnableAnimStart();

        final Runnable finIndTransitionListenerObj =
                runnableAnimEnd(postBasicTask, isShowingMapOnTask, isStopUnitInstantly, uiUnitExecutor,
                        row, col, playerIsPlayingUnit, finSpritesVisibleBef, finSpr, finSprites);


        final Decor finDecor = decor;

        final IEntityModifier.IEntityModifierListener finIndTransitionListenerSprite =
                runnableEntityModifier(finSpritesVisibleBef, finSpr, finSprites,
                finDecor, spotSpritePresent, movableRunnableStartAnim, finIndTransitionListenerObj
                , runnableAnimSpotStarter(row, col, preparedSpriteHolderTransitive, spotSpritePresent, mainSpritePresent, movableRunnableStartAnim, finIndTransitionListenerObj));

        boolean turnBasicLogicAnimationsAfter;

        if (Defines.isL()) Defines.loge("postBasicTask", "bef reg speed:" + duration);

        // finSprites is set only for moves and melee attacks, where the unit itself travels; every
        // other task flies a separate sprite.
        if (finSprites != null) {


            turnBasicLogicAnimationsAfter = threadWithUnit(postBasicTask, uiUnitExecutor, row,
                    col, unitRow, unitCol, playerIsPlayingUnit, finSpritesVisibleBef, finSpr,
                    finSprites, finIndTransitionListenerSprite, duration, true);

        } else {

            turnBasicLogicAnimationsAfter = threadWithSprite(postBasicTask, uiUnitExecutor, row,
                    col, unitRow, unitCol, playerIsPlayingUnit, preparedSpriteHolder,
                    finSpritesVisibleBef, finSpr, finSprites, finIndTransitionListenerSprite,
                    duration, true);

        }

        // The engine lock covers only sprite choice and modifier registration; the animation and
        // the end runnable run later.
        engineLock.unlock();

        return turnBasicLogicAnimationsAfter;
    }

    /**
     * A sprite shown over a unit during a task, with the texture holder that supplies its fade-out
     * time.
     */
    public class Decor {
        public Decor(AnimatedSprite sprite, PreparedTextures.PreparedTextureHolder textureHolder) {
            this.sprite = sprite;
            this.textureHolder = textureHolder;
        }

        AnimatedSprite sprite;
        PreparedTextures.PreparedTextureHolder textureHolder;
    }

    /**
     * Angle in degrees from atan2 of the column step toward the target over the row difference
     * (unit row minus target row), using the LATER position. A target three columns right gives
     * 90, three rows above gives 0, three rows below gives 180.
     */
    public static float getProjectileRotationOLD(UiUnit uiUnitExecutor, int targetRow, int targetCol) {
        float endRotation = (float) Math.toDegrees(Math.atan2((uiUnitExecutor.unit.getSafeColLATER() - targetCol) * -1, uiUnitExecutor.unit.getSafeRowLATER() - targetRow));
        return endRotation;
    }

    /**
     * Uses getSafeLocation, not the LATER position, plus the sprite holder's own offset.
     */
    public static float getProjectileRotation(UiUnit uiUnitExecutor, int targetRow, int targetCol, PreparedSprites.PreparedSpriteHolder actSpriteHolder) {
        return getProjectileRotation(uiUnitExecutor.unit.getSafeLocation(), new WorldMap.TileLocation(targetRow, targetCol), actSpriteHolder.addRotation);
    }

    /**
     * addRotation is in radians and is added before the conversion, so an offset of π/2 turns a
     * target on the right from 90 to 180 degrees.
     */
    public static float getProjectileRotation(WorldMap.TileLocation fromLoc, WorldMap.TileLocation toLoc, float addRotation) {
        float endRotation = (float) Math.toDegrees(addRotation + Math.atan2((fromLoc.column - toLoc.column) * -1, fromLoc.row - toLoc.row));
        return endRotation;
    }

    /**
     * Equals getProjectileRotationOLD plus 135 degrees: a target three columns to the right gives
     * 225.
     */
    public static float getProjectileRotationDefault(UiUnit uiUnitExecutor, int targetRow, int targetCol) {
        // 2.356194490192345 rad = 3/4 PI
        float endRotation = (float) Math.toDegrees(2.356194490192345 + Math.atan2((uiUnitExecutor.unit.getSafeColLATER() - targetCol) * -1, uiUnitExecutor.unit.getSafeRowLATER() - targetRow));
        return endRotation;
    }

    /**
     * Centres the sprite on the start and end tiles, using its width for both axes, shows it, and
     * animates multi-frame sprites at 50 ms per frame through the holder when one exists. It then
     * registers one straight MoveModifier and returns ourTargetStateChanged unchanged.
     */
    public boolean threadWithSprite(final BasicTaskToPost basicTask, final UiUnit uiUnitExecutor, int toRow, int toCol, int fromRow, int fromCol, boolean isAttackerTurn, PreparedSprites.PreparedSpriteHolder actSpriteHolder, boolean isObserved, AnimatedSprite actSprite,
                                                    UiUnit.Sprites actSpriteUnit, IEntityModifier.IEntityModifierListener animFinishedAction,
            float threadDuration, boolean ourTargetStateChanged) {
        float spriteStartX = Ui.toSceneTileCenter(fromCol) - actSprite.getWidth() / 2;
        float spriteStartY = Ui.toSceneTileCenter(fromRow) - actSprite.getWidth() / 2;
        float spriteEndX = Ui.toSceneTileCenter(toCol) - actSprite.getWidth() / 2;
        float spriteEndY = Ui.toSceneTileCenter(toRow) - actSprite.getWidth() / 2;
        actSprite.setPosition(spriteStartX, spriteStartY);
        actSprite.setVisible(true);
        if (actSprite.getTileCount() > 1) {
            if (actSpriteHolder != null) {
                actSpriteHolder.animate(50, false);
            } else {
                actSprite.animate(50);
            }
        }
        actSprite.registerEntityModifier(new MoveModifier(threadDuration, spriteStartX, spriteEndX, spriteStartY, spriteEndY, animFinishedAction));

        return ourTargetStateChanged;
    }

    /**
     * Moves the unit's parts tile by tile along the task's highlight path if there is one,
     * otherwise straight to the target. The listener is attached to part 0 only. Returns
     * ourTargetStateChanged unchanged.
     */
    public boolean threadWithUnit(final BasicTaskToPost basicTask, final UiUnit uiUnitExecutor, int toRow, int toCol, int fromRow, int fromCol, boolean isAttackerTurn, boolean isObserved, AnimatedSprite actSprite,
                                             UiUnit.Sprites actSpriteUnit, IEntityModifier.IEntityModifierListener animFinishedAction,
                                             float threadDuration, boolean ourTargetStateChanged) {
        actSpriteUnit.setPosition(fromCol, fromRow);
        // Makes the parts visible for the move even if the unit was hidden; the listener restores
        // the recorded visibility when the move ends.
        setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, actSpriteUnit);
        if (Defines.isL())

            Defines.loge("postBasicTask", "reg: fromColumn" + fromCol + "toColumn" + toCol + "fromRow" + fromRow + "toRow" + toRow);
        if (basicTask.gethLightPath() != null) {
            actSpriteUnit.registerEntityMoveModifier(threadDuration, fromCol, fromRow, basicTask.gethLightPath(),
                    animFinishedAction);
        } else {
            actSpriteUnit.registerEntityMoveModifier(threadDuration, fromCol, toCol, fromRow, toRow,
                    animFinishedAction);
        }

        return ourTargetStateChanged;
    }

    /**
     * On finish, a unit or projectile whose visibility differs from wasVisible is reset under the
     * engine lock. Units return to their earlier state, while projectiles, which arrive with
     * wasVisible false, disappear. The decor fade starts next, then the spot animation or the end
     * runnable.
     */
    public IEntityModifier.IEntityModifierListener runnableEntityModifier(boolean wasVisible, AnimatedSprite actSprite,
                                                                          final UiUnit.Sprites actSpriteUnit, final Decor decorOverUnit, final boolean hasSpotAnim,
                                                                          final Runnable animStart, final Runnable animEnd, final Runnable animSpotStarter) {
        return new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> modifier, IEntity iEntity) {
                animStart.run();
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                if (actSpriteUnit != null && actSpriteUnit.visible != (wasVisible) || actSprite != null && actSprite.isVisible() != (wasVisible)) {
                    Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                    engineLock.lock();
                    if (actSpriteUnit != null) {
                        actSpriteUnit.setVisible((wasVisible));
                    } else {
                        actSprite.setVisible((wasVisible));
                    }
                    engineLock.unlock();
                }
                postBasicTaskDecorOverUnitDisable(decorOverUnit);

                if (hasSpotAnim) {
                    animSpotStarter.run();
                } else {
                    animEnd.run();
                }
            }

        };
    }

    /**
     * Shows the spot animation centred on the target tile and plays it. Its sound plays at the
     * start; animStart runs there when no travelling sprite exists, and animEnd runs after the
     * last frame once the sprite is hidden. Does nothing when hasSpotAnim is false.
     */
    public Runnable runnableAnimSpotStarter(final int toRow, final int toCol, final PreparedSprites.PreparedSpriteHolder actSpot, final boolean hasSpotAnim, final boolean hasNormalDistanceAnimation,
                                                      final Runnable animStart, final Runnable animEnd) {
        return new Runnable() {
            @Override
            public void run() {

                if (hasSpotAnim) {
                    float spriteStartX = Ui.toSceneTileCenter(toCol) - actSpot.sprite.getWidth() / 2;
                    float spriteStartY = Ui.toSceneTileCenter(toRow) - actSpot.sprite.getWidth() / 2;
                    actSpot.sprite.setPosition(spriteStartX, spriteStartY);
                    actSpot.sprite.setVisible(true);
                    actSpot.animate(50, 0, new AnimatedSprite.IAnimationListener() {
                        @Override
                        public void onAnimationStarted(final AnimatedSprite animatedSprite, int i) {
                            Sounds.playSoundFromList(getMf(), actSpot.getSoundPack(), true);
                            if (!hasNormalDistanceAnimation) {
                                animStart.run();
                            }
                        }

                        @Override
                        public void onAnimationFrameChanged(final AnimatedSprite animatedSprite, int i, int i2) {

                        }

                        @Override
                        public void onAnimationLoopFinished(final AnimatedSprite animatedSprite, int i, int i2) {

                        }

                        @Override
                        public void onAnimationFinished(final AnimatedSprite animatedSprite) {
                            animatedSprite.setVisible(false);
                            animEnd.run();
                        }
                    });
                }
            }

        };
    }

    /**
     * Applies the task through postBasicTaskAminFinish and clears isUnitAnimationRunning. When
     * isAITurnEnabledAndNotFinished is set it wakes waiters on this Ui. When
     * isAITurnEnabledAndFinished is set it continues the animated AI loop on a new thread, asking
     * for regeneration when the task changed the target state.
     */
    public Runnable runnableAnimEnd(final BasicTaskToPost basicTask, final boolean isAITurnEnabledAndFinished, final boolean isAITurnEnabledAndNotFinished, final UiUnit uiUnitExecutor, final int targetRow, final int targetCol, final boolean isAttackerTurn, final boolean wasVisible, final AnimatedSprite actSprite, final UiUnit.Sprites actSpriteUnit) {
        return new Runnable() {
            @Override
            public void run() {
                final boolean ourTargetStateChanged = postBasicTaskAminFinish(actSprite, actSpriteUnit, wasVisible, uiUnitExecutor, targetRow, targetCol, basicTask, isAttackerTurn);
                isUnitAnimationRunning = false;
                if (isAITurnEnabledAndNotFinished) {
                    synchronized (Ui.this) {
                        Ui.this.notifyAll();
                    }
                }
                if (isAITurnEnabledAndFinished) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            nextAiTaskExecution(ourTargetStateChanged);
                        }
                    }).start();
                }

            }
        };
    }


    public Runnable runnableAnimStart() {
        return new Runnable() {
            @Override
            public void run() {
                if (Defines.isL())

                    Defines.logv("ANIM", "started");
                isUnitAnimationRunning = true;
            }
        };
    }

    /**
     * Fades the decor over its texture's fade-out time, then under the engine lock resets its
     * alpha to 1, hides it and detaches it from its parent. null means there is no decor.
     */
    public void postBasicTaskDecorOverUnitDisable(final Decor decorOverUnit) {
        if (decorOverUnit != null) {
            decorOverUnit.sprite.registerEntityModifier(new FadeOutModifier(decorOverUnit.textureHolder.getFadeOutDurationSec(), new IEntityModifier.IEntityModifierListener() {

                @Override
                public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {
                }
                @Override
                public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                    Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                    engineLock.lock();
                    decorOverUnit.sprite.setAlpha(1);
                    decorOverUnit.sprite.setVisible(false);
                    if (decorOverUnit.sprite.hasParent()) {
                        decorOverUnit.sprite.detachSelf();
                    }
                    engineLock.unlock();
                }
            }));
        }
    }

    /**
     * Picks a decor sprite for the task type from the cosmetics-aware definition; spellcasts
     * prefer the effect's own decor. It attaches the sprite under the unit's bottom part at z 0
     * with its texture offset, turns and flips it for the target and facing, and starts it from
     * frame 0. Returns null when the definition or task has no decor (ID 0).
     */
    public Decor postBasicTaskDecorOverUnitInit(UiUnit uiUnitExecutor, int taskType, final Const.EffectDef effectDef, float threadDuration, int targetRow, int targetCol) {
        UiUnit.Sprites actSpriteUnit = uiUnitExecutor.sprites;
        UiUnit.UnitDefinition modifiedUnitDefinition = getUnitDefinitionWithCosmetics(uiUnitExecutor.unit);
        Integer spriteKey = null;
        if (modifiedUnitDefinition != null) {
            switch (taskType) {
                case 1: // move
                    spriteKey = modifiedUnitDefinition.uiDefinition.decorMoveSpriteID;
                    break;
                case 2: // attack
                    spriteKey = modifiedUnitDefinition.uiDefinition.decorAttackSpriteID;
                    break;
                case 4: // mend
                    spriteKey = modifiedUnitDefinition.uiDefinition.decorMendSpriteID;
                    break;
                case 6: // spellcast
                    if (effectDef != null && effectDef.decorSpellcastSpriteID != 0) {
                        spriteKey = effectDef.decorSpellcastSpriteID;
                    } else {
                        spriteKey = modifiedUnitDefinition.uiDefinition.decorSpellcastSpriteID;
                    }
                    break;
                default:
                    break;
            }
            if (spriteKey != null && spriteKey != 0) {
                final AnimatedSprite decorSprite = PreparedSprites.get(spriteKey);
                PreparedSprites.PreparedSpriteHolder actSpriteHolder = PreparedSprites.getHolder(spriteKey);
                PreparedTextures.PreparedTextureHolder actTextureHolder = PreparedTextures.getHolder(actSpriteHolder.textureID);
                decorSprite.clearEntityModifiers();
                if (decorSprite.hasParent()) {
                    decorSprite.detachSelf();
                }
                decorSprite.setAlpha(1);
                // As a child of the bottom part, the decor moves with the unit during the
                // modifier.
                actSpriteUnit.getBottomSprite().attachChild(decorSprite);
                decorSprite.setZIndex(0);
                actSpriteUnit.getBottomSprite().sortChildren(true);
                Point localBasePoint = new Point(0, 0);
                if (actTextureHolder.hasTranslateXY()) {
                    localBasePoint = actTextureHolder.getTranslateXY();
                    decorSprite.setPosition(localBasePoint.x, localBasePoint.y);
                }
                // The rotation centre is the tile centre measured from the offset. A unit facing
                // left gets 180 degrees more on top of the horizontal flip.
                if (actSpriteHolder.needsRotation()) {
                    float endRotation = getProjectileRotation(uiUnitExecutor, targetRow, targetCol, actSpriteHolder);
                    if (uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT) {
                        endRotation += 180;
                    }
                    decorSprite.setRotationCenter(localBasePoint.x * -1 + Defines.MAP_TILE_PIXELS / 2, localBasePoint.y * -1 + Defines.MAP_TILE_PIXELS / 2);
                    decorSprite.setRotation(endRotation);
                }
                decorSprite.setFlippedHorizontal(uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT);
                decorSprite.stopAnimation();
                decorSprite.setCurrentTileIndex(0);
                // A frame duration of 0 spreads the frames over the task: 0.5 seconds over 5
                // columns gives 100 ms per frame. The loop count defaults to -1.
                Integer animFrameDuration = actTextureHolder.getAnimFrameDuration(0);
                if (animFrameDuration == 0) {
                    // spread the animation frames over the whole task duration
                    animFrameDuration = Math.round(1000 * threadDuration / actTextureHolder.imgColumns);
                }
                Integer animLoopCount = actTextureHolder.getAnimLoopCount(-1);
                decorSprite.animate(animFrameDuration, animLoopCount, new AnimatedSprite.IAnimationListener() {

                    @Override
                    public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

                    }

                    @Override
                    public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

                    }

                    @Override
                    public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

                    }

                    @Override
                    public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                        pAnimatedSprite.setVisible(false);
                    }
                });
                decorSprite.setVisible(true);
                return new Decor(decorSprite, actTextureHolder);
            }
        }
        return null;
    }

    public PreparedSprites.PreparedSpriteHolder getSpotAnimSpriteIfAny(PreparedSprites.PreparedSpriteHolder actSpriteHolder, PreparedSprites.PreparedSpriteHolder actSpot) {
        if (actSpot == null && actSpriteHolder != null && !ZTSPacket.isStrEmpty(actSpriteHolder.postAnimIdString)) {
            actSpot = PreparedSprites.getHolder(PreparedSprites.translateSpriteIDString(actSpriteHolder.postAnimIdString));
            if (actSpot == null) {
                throw new RuntimeException("Sprite not loaded or wrong id:" + actSpriteHolder.postAnimIdString);
            }
        }
        return actSpot;
    }

    /**
     * Hidden blocking mode: runs nextAITaskUltraHidden2 passes until the retry counter reaches
     * Defines.AI_RETRY_COUNT, at least once, then finishes the AI turn.
     */
    public void startAiTaskExecutions2(boolean resetRetryCount) {
        if (Defines.isL()) Defines.logv("AIR", "STARTING AI NEW HIDDEN WAY 2!");
        if (resetRetryCount) {
            restartedCountAfterFinish = 0;
        }
        showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
        highLight.hideHighlight();
        highLightPath.hidePath();
        // run the AI tasks again until the retry limit is reached
        for (int i = 1; i != 0; i--) {
            nextAITaskUltraHidden2();
            restartedCountAfterFinish++;
            // i goes back up to 1 while retries remain, so the loop brings it to 0 only once the
            // counter reaches the limit. Starting from 0 with a limit of 3 this makes three
            // passes; starting from 2 it makes one.
            if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
                i++;
            }
        }

        if (Defines.isL()) Defines.logv("AIR", "ENDING AI NEW HIDDEN WAY2!");
        finishAITaskExecutions();
    }

    /**
     * Generates a fresh list on each pass. While animations are wanted, each task is animated and
     * applied through postBasicTask2, which blocks until the animation ends or 3 seconds pass;
     * otherwise effects apply at once.
     */
    public void nextAITaskUltraHidden2() {
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        if (unitList != null) {
            for (int i = 0; i < unitList.length; i++) {
                if (Defines.isL()) Defines.logv("AIR", "run: " + i);
                if (unitList[i].getAiTask() != null) {
                    progressBarCheck(i);
                    BasicTaskToPost basicTaskToPost = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    unitList[i].clearAiTask();

                    if (basicTaskToPost != null) {
                        WorldMap.TileLocation targetLocation = getGame().mWorldMap.getTileLocation(basicTaskToPost.getRow(), basicTaskToPost.getColumn());
                        // attack task
                        if (basicTaskToPost.getTaskType() == 2) {
                            Unit targetUnit = getMf().game.mWorldMap.getTileUnits()[basicTaskToPost.getRow()][basicTaskToPost.getColumn()];
                            if (targetUnit != null) {
                                targetLocation = targetUnit.getCenterOfAttackBasedOnAccuracy(basicTaskToPost.getUnitExecutor(), targetLocation);
                            }
                        }
                        if (isUserNeedsAnimations()) {
                            postBasicTask2(basicTaskToPost, targetLocation, true, false, true, false);
                        } else {
                            postBasicTaskEffectiveExecutions((UiUnit) basicTaskToPost.getUnitExecutor().uiReference, targetLocation.row, targetLocation.column, basicTaskToPost, false);
                        }
                    }
                }
            }
        }
    }

    // updates the progress bar on every fifth unit
    private void progressBarCheck(int i) {
        double percentMin = Float.valueOf(i) / 5.0f;
        // Fires for i = 0, 5, 10 and so on. With 12 units, i = 5 reports round(41.67) = 42
        // percent, and i = 0 reports 0, which is shown as 2.
        if (unitList.length > 0 && percentMin == Math.floor(percentMin)) {
            if (Defines.isL()) Defines.logv("PERCENT", "w:" + (int) Math.round(Float.valueOf(i) / Float.valueOf(unitList.length) * 100f) + " ul:" + unitList.length + " i:" + i);

            showAiIsPlayingUpdateProgressBar(Math.round(Float.valueOf(i) / Float.valueOf(unitList.length) * 100f));
        }
    }

    /**
     * Animates a basic task under the engine lock. Unless only animations are requested,
     * waits (up to 3 seconds) for the animation to end.
     *
     * @return the animation duration, 0 if nothing was animated
     */
    public float postBasicTask2(final BasicTaskToPost task, WorldMap.TileLocation forcedAnimationDestination, boolean isAnimationToBeInVa
            , boolean setDefaultStanceAfter
            , final boolean WITH_WAIT_LOCK, final boolean doOnlyAnimations
            ) {
        final UiUnit uiUnitExecutor = (UiUnit) task.getUnitExecutor().uiReference;
        if (uiUnitExecutor == null) return 0;
        if (uiUnitExecutor.unit == null) return 0;

        if (setDefaultStanceAfter) {
            task.getUnitExecutor().stanceToNormal();
        }

        WorldMap.TileLocation destinationPosition;
        // A forced destination skips the accuracy shift.
        if (forcedAnimationDestination == null) {
            destinationPosition = getGame().mWorldMap.getTileLocation(task.getRow(), task.getColumn());
            if (task.getTaskType() == 2) { // if it s attack - attack a tile near the unit, based on accuracy
                Unit enemy = getMf().game.mWorldMap.getTileUnits()[task.getRow()][task.getColumn()];
                if (enemy != null) {
                    destinationPosition = enemy.getCenterOfAttackBasedOnAccuracy(task.getUnitExecutor(), destinationPosition);
                }
            }
        } else {
            destinationPosition = forcedAnimationDestination;
        }

        final int toRow = destinationPosition.row;
        final int toColumn = destinationPosition.column;

        final int fromRow = uiUnitExecutor.unit.getSafeRowLATER();
        final int fromColumn = uiUnitExecutor.unit.getSafeColLATER();
        // canDoVisuals gates the sounds, the listener's unit visibility restore and the spot
        // animation, and forces speed 0 when false.
        boolean canDoVisuals = getIsObserved(toRow, toColumn, fromRow, fromColumn);


        if (getMf() == null || getMf().getEngine() == null) return 0;

        if (Defines.isL()) {
            Defines.loge("postBasicTask", "v2 before locking");
        }
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        if (Defines.isL()) {
            Defines.loge("postBasicTask", "v2 after locking");
        }
        final AnimDataPack animDataPack = postBasikTaskGetProjectile(task, true, uiUnitExecutor, toRow, toColumn, canDoVisuals);


        IEntityModifier.IEntityModifierListener animationListener = postBasicTaskGetUnitAnimListener(task, isAnimationToBeInVa, WITH_WAIT_LOCK, true, uiUnitExecutor, toRow, toColumn, canDoVisuals, animDataPack,doOnlyAnimations);

        float animSpeed = Defines.MOVE_SPEED;

        // Speed is 0 when the task is unobserved or animations are reduced or off.
        if (
                !canDoVisuals

                        || (!isUserNeedsAnimations() || isUserNeedsNoAnimationsButNeedsVisibility())

                )
        {
            animSpeed = 0;
        }

        if (Defines.isL())
            Defines.loge("postBasicTask", "visible anim? need anim?:" + isUserNeedsAnimations() + " needs visible?:" + isUserNeedsNoAnimationsButNeedsVisibility() + " canDoVisuals:" + true + "isObserved:" + canDoVisuals);




        if (Defines.isL()) Defines.loge("postBasicTask", "bef reg speed:" + animSpeed);


        if (animDataPack.actSpriteUnit != null) {
            animDataPack.actSpriteUnit.setPosition(fromColumn,fromRow);

            setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, animDataPack.actSpriteUnit);
            if (Defines.isL())
                Defines.loge("postBasicTask", "reg: fromColumn" + fromColumn + "toColumn" + toColumn + "fromRow" + fromRow + "toRow" + toRow);


            // The modifier is registered while this object's monitor is held, and the engine lock
            // is released before waiting. wait then releases the monitor so the end runnable can
            // enter the synchronized postBasicTaskAminFinish and call notifyAll. Without
            // WITH_WAIT_LOCK nothing in this chain notifies, so the wait runs its full 3 seconds.
            synchronized (Ui.this) {
                animDataPack.actSpriteUnit.registerEntityMoveModifier(animSpeed, fromColumn, toColumn, fromRow, toRow, animationListener);
                if (doOnlyAnimations == false) {

                    lock.unlock();
                    try {
                        if (Defines.isL()) Defines.loge("postBasicTask", "START WAIT LOCK1");
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL())
                            Defines.loge("postBasicTask", "AFTER WAIT LOCK1 interrupt: " + Log.getStackTraceString(e));
                    }
                    if (Defines.isL()) Defines.loge("postBasicTask", "AFTER WAIT LOCK1");
                }
                else{
                    if (Defines.isL()) Defines.loge("postBasicTask", "no wAIT LOCK: task: doOnlyAnimations");
                }
            }

        }
        else {

            // Here projectiles start and end at tile corners, while threadWithSprite centres them
            // on the tiles.
            final float fromUIX = toScene(fromColumn);
            final float fromUIY = toScene(fromRow);

            float toUIX = toScene(toColumn);
            float toUIY = toScene(toRow);
            final AnimatedSprite feedActSprite = animDataPack.actSprite;


            feedActSprite.setPosition(fromUIX, fromUIY);
            feedActSprite.setVisible(true);
            synchronized (Ui.this) {
                MoveModifier m = new MoveModifier(animSpeed, fromUIX, toUIX, fromUIY, toUIY, animationListener);
                feedActSprite.registerEntityModifier(m);
                if (doOnlyAnimations == false) {
                    lock.unlock();
                    try {
                        if (Defines.isL()) Defines.loge("postBasicTask", "START WAIT LOCK2");
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL())
                            Defines.loge("postBasicTask", "AFTER WAIT LOCK2 interrupt: " + Log.getStackTraceString(e));
                    }
                    if (Defines.isL()) Defines.loge("postBasicTask", "AFTER WAIT LOCK2");
                }
                else {
                    if (Defines.isL()) Defines.loge("postBasicTask", "no wAIT LOCK2: task: doOnlyAnimations");
                }
            }

        }

        // The engine lock taken before the projectile lookup is released before the wait above,
        // since Object.wait releases only the monitor of this Ui; it is still held here only when
        // no wait happened.
        if (doOnlyAnimations) lock.unlock();

        return animSpeed;
    }

    /**
     * Shows every part of the given Sprites; this body does not look at the unit's stealth state.
     */
    public void setSpriteVisibleVisuallyStealthSafe(UiUnit uiUnitExecutor, UiUnit.Sprites mainSpriteRegisteredAsEntityModifier) {
        mainSpriteRegisteredAsEntityModifier.setVisible(true);
    }
    public void setSpriteVisibleVisuallyStealthSafe(UiUnit uiUnitExecutor) {
        setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, uiUnitExecutor.sprites);
    }

    /**
     * True when the observer is the one playing, the map is revealed, or isTilesVisibleToPlayer
     * accepts the two tiles, and in addition the camera shows the start tile or the end tile.
     */
    public boolean getIsObserved(int toRow, int toColumn, int fromRow, int fromColumn) {
        return

                (

                        (getMf().game.turnHandler.isCurrentObservingPlayerPlaying() == true)
                                ||
                                (getMf().game.mWorldMap.isRevealedMap() == true)
                                ||
                                (getMf().game.turnHandler.currentObservingPlayer.isTilesVisibleToPlayer(toRow, toColumn, fromRow, fromColumn) == true)
                )
                        &&
                        (
                                (getMf().mCamera.isRectangularShapeVisible(toScene(fromColumn), toScene(fromRow), getScreenTileWidth(), getScreenTileWidth(), new Transformation()
                                )
                                        || getMf().mCamera.isRectangularShapeVisible(toScene(toColumn), toScene(toRow), getScreenTileWidth(), getScreenTileWidth(), new Transformation())
                        ));
    }

    /**
     * Builds the same chain as postBasicTask, but from an AnimDataPack: the modifier start, an
     * optional spot animation, and an end runnable that applies effects unless doOnlyAnimations is
     * set.
     */
    public IEntityModifier.IEntityModifierListener postBasicTaskGetUnitAnimListener(final BasicTaskToPost task, final boolean isAnimationToBeInVa, final boolean WITH_WAIT_LOCK, final boolean canDoVisuals, final UiUnit uiUnitExecutor, final int toRow, final int toColumn, final boolean isObserved, final AnimDataPack animDataPack, final boolean doOnlyAnimations) {
        final boolean isSPOT = animDataPack.animSpot != null;
        final boolean NORMALDISTANCEANIMATION = animDataPack.actSprite != null;

        final Runnable anim_onStarted = runnableAnimStart();
        final Runnable anim_onFinished = runnableAnimEnd2(task, WITH_WAIT_LOCK, uiUnitExecutor, toRow, toColumn, isObserved, animDataPack, doOnlyAnimations);
        final Runnable anim_spotIfNeeded = runnableAnimSpotStarter2(canDoVisuals, toRow, toColumn, animDataPack, isSPOT, NORMALDISTANCEANIMATION, anim_onStarted, anim_onFinished);
        IEntityModifier.IEntityModifierListener animListener = runnableEntitlyModifier2(canDoVisuals, animDataPack, isSPOT, anim_onStarted, anim_onFinished, anim_spotIfNeeded);
        return animListener;
    }

    /**
     * A moving unit's visibility is restored only when visuals were allowed, while projectiles are
     * always reset to oldVisibility, which is false for them. The spot animation runs only with
     * visuals.
     */
    public IEntityModifier.IEntityModifierListener runnableEntitlyModifier2(final boolean canDoVisuals, final AnimDataPack animDataPack, final boolean isSPOT, final Runnable anim_onStarted, final Runnable anim_onFinished, final Runnable anim_spotIfNeeded) {
        return new IEntityModifier.IEntityModifierListener() {

            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                anim_onStarted.run();
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                if (
                        ((canDoVisuals == true) && (animDataPack.actSpriteUnit != null) && (animDataPack.actSpriteUnit.visible != animDataPack.oldVisibility)) ||
                                ((animDataPack.actSprite != null) && (animDataPack.actSprite.isVisible() != animDataPack.oldVisibility)
                                )
                        ) {
                    Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
                    lock.lock();
                    if (animDataPack.actSpriteUnit != null) {
                        animDataPack.actSpriteUnit.setVisible(animDataPack.oldVisibility);
                    } else animDataPack.actSprite.setVisible(animDataPack.oldVisibility);
                    lock.unlock();
                }

                if ((canDoVisuals == true) && isSPOT == true) {
                    anim_spotIfNeeded.run();
                } else {
                    anim_onFinished.run();
                }


            }
        };
    }

    /**
     * Without visuals or a spot animation, the end runnable runs at once.
     */
    public Runnable runnableAnimSpotStarter2(final boolean canDoVisuals, final int toRow, final int toColumn, final AnimDataPack animDataPack, final boolean isSPOT, final boolean NORMALDISTANCEANIMATION, final Runnable anim_onStarted, final Runnable anim_onFinished) {
        return new Runnable() {

            @Override
            public void run() {
                if ((canDoVisuals == true) && isSPOT == true) {

                    float uiX = (toSceneTileCenter(toColumn) - (animDataPack.animSpot.sprite.getWidth()) / 2);
                    float uiY = (toSceneTileCenter(toRow) - (animDataPack.animSpot.sprite.getWidth()) / 2);


                    animDataPack.animSpot.sprite.setPosition(uiX, uiY);
                    animDataPack.animSpot.sprite.setVisible(true);

                    animDataPack.animSpot.animate(50, 0, new AnimatedSprite.IAnimationListener() {

                        @Override
                        public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
                            Sounds.playSoundFromList(Ui.this.getMf(), animDataPack.animSpot.getSoundPack(), true);
                            if (NORMALDISTANCEANIMATION == false) {
                                anim_onStarted.run();
                            }
                        }

                        @Override
                        public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
                        }

                        @Override
                        public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
                        }

                        @Override
                        public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                            pAnimatedSprite.setVisible(false);
                            anim_onFinished.run();
                        }
                    });
                } else {
                    anim_onFinished.run();
                }
            }
        };
    }

    /**
     * doOnlyAnimations skips the game effects entirely; WITH_WAIT_LOCK wakes the thread blocked in
     * postBasicTask2.
     */
    public Runnable runnableAnimEnd2(final BasicTaskToPost task, final boolean WITH_WAIT_LOCK, final UiUnit uiUnitExecutor, final int toRow, final int toColumn, final boolean isObserved, final AnimDataPack animDataPack, final boolean doOnlyAnimations) {
        return new Runnable() {

            @Override
            public void run() {


                if (doOnlyAnimations == false) {
                    postBasicTaskAminFinish(animDataPack.actSprite, animDataPack.actSpriteUnit, animDataPack.oldVisibility, uiUnitExecutor, toRow, toColumn, task, isObserved);
                }
                isUnitAnimationRunning = false;
                if (WITH_WAIT_LOCK == true) {
                    if (Defines.isL()) Defines.loge("postBasicTask", "RELEASE WAIT LOCK2");
                    synchronized (Ui.this) {
                        Ui.this.notifyAll();
                    }
                }

            }
        };
    }

    /**
     * Chooses the sprite for postBasicTask2 and plays the start sound when visuals are allowed.
     * The defaults are spriteArrow, no unit sprites and oldVisibility false; showProjectile false
     * or an unlisted task type keeps them. Moves and melee attacks use the unit's own sprites and
     * record their visibility.
     */
    public AnimDataPack postBasikTaskGetProjectile(final BasicTaskToPost task, final boolean showProjectile, UiUnit uiUnitExecutor, int toRow, int toColumn, boolean canDoVisuals) {
        AnimDataPack animDataPack = new AnimDataPack(); // with target arrows, bombs, swords, whatever

        animDataPack.actSprite = spriteArrow;
        animDataPack.actSpriteUnit = null;
        animDataPack.oldVisibility = false; // units need their old visibility restored after the animation
        animDataPack.animSpot = null;

        if (showProjectile) {

            switch (task.getTaskType()) {
                case 2: // attack
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK ATTACK");

                    //additional sounds:
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_ATTACK);


                    if (task.getUnitExecutor().attackTypeBurningRock && task.getUnitExecutor().isAttackRanged()) {
                        PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);
                        if (spriteHolder != null) {
                            float rotation = getProjectileRotation(uiUnitExecutor, toRow, toColumn, spriteHolder);
                            animDataPack.actSprite = spriteHolder.sprite;
                            animDataPack.actSprite.setRotation(rotation);
                            if (Defines.isL()) Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
                        } else {
                            animDataPack.actSprite = spriteArrowBurn;
                            float rot = getProjectileRotationDefault(uiUnitExecutor, toRow, toColumn);
                            spriteArrowBurn.setRotation(rot);
                            if (Defines.isL())
                                Defines.loge("ROTATE", "BURN rotation:" + rot);
                        }
                    } else {
                        if (task.getUnitExecutor().isAttackRanged() == false) {    //meele=just the moving sprite!

                            animDataPack.actSprite = uiUnitExecutor.sprites.getFirstSprite();
                            animDataPack.actSpriteUnit = uiUnitExecutor.sprites;
                            animDataPack.oldVisibility = animDataPack.actSpriteUnit.visible;

                        } else {
                            PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);
                            if (spriteHolder != null) {
                                float rotation = getProjectileRotation(uiUnitExecutor, toRow, toColumn, spriteHolder);
                                animDataPack.actSprite = spriteHolder.sprite;
                                animDataPack.actSprite.setRotation(rotation);
                                if (Defines.isL())
                                    Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
                            } else {
                                float rotation = getProjectileRotationOLD(uiUnitExecutor, toRow, toColumn);
                                spriteArrow.setRotation(rotation);
                                if (Defines.isL())
                                    Defines.loge("ROTATE", "ARROW rotation:" + rotation);
                            }
                        }
                    }

                    break;
                }
                case 1: // move
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK MOVE");
                    animDataPack.actSprite = uiUnitExecutor.sprites.getFirstSprite();
                    animDataPack.actSpriteUnit = uiUnitExecutor.sprites;
                    animDataPack.oldVisibility = animDataPack.actSpriteUnit.visible;

                    break;
                }

                case 3: // heal
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK HEAL");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_HEAL);


                    PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.HEAL);
                    if (spriteHolder != null) {
                        animDataPack.actSprite = spriteHolder.sprite;
                    } else {
                        animDataPack.actSprite = spriteArrowHeal;
                    }
                    break;
                }
                case 5: // building tasks
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK BUILD_SMTH");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);


                    PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (spriteHolder != null) {
                        animDataPack.actSprite = spriteHolder.sprite;
                    } else {
                        animDataPack.actSprite = spriteArrowHeal;
                    }
                    break;
                }
                case 4: // mend
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK MEND");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);


                    PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (spriteHolder != null) {
                        animDataPack.actSprite = spriteHolder.sprite;
                        if (spriteHolder.needsRotation()) {
                            float rotation = getProjectileRotation(uiUnitExecutor, toRow, toColumn, spriteHolder);
                            animDataPack.actSprite.setRotation(rotation);
                        }
                    } else {
                        animDataPack.actSprite = spriteArrowHeal;
                    }
                    break;
                }
                case 6: // convert / spell cast
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK COONVERT/spellcast");
                    // The convert sound always plays here, even when the effect brings its own
                    // sound pack.
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_CONVERT);


                    Const.EffectDef effect = EffectManager.getWeaponEffect(task.getUnitExecutor(), Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
                    if (effect != null) {
                        if (effect.spotAnimationSpriteID != 0) {
                            animDataPack.animSpot = PreparedSprites.getHolder(effect.spotAnimationSpriteID);
                        }
                    }


                    if (effect != null) {
                        animDataPack.actSprite = effect.getSmartProjectileSprite(uiUnitExecutor, toRow, toColumn, spriteArrowHeal).sprite;
                    } else animDataPack.actSprite = spriteArrowHeal;
                    break;
                }
            }
        }
        return animDataPack;
    }

    /**
     * Sprite choice for postBasicTask2: actSprite is always set, actSpriteUnit only when the unit
     * itself moves, oldVisibility holds the value restored at the end, and animSpot is an optional
     * animation at the target.
     */
    class AnimDataPack {
        AnimatedSprite actSprite;
        UiUnit.Sprites actSpriteUnit;
        boolean oldVisibility;
        PreparedSprites.PreparedSpriteHolder animSpot;
    }

    /**
     * Creates the shared projectile sprites in layerHighlight and the waypoint sprite in
     * layerWayPoint; the layers and images must already exist.
     */
    void initGlobalSprites(GameForm gf) {
        spriteArrow = initArrowSprite(Ui.imgArrow);
        spriteArrowHeal = initArrowSprite(Ui.imgArrowHeal);
        spriteArrowBurn = initArrowSprite(Ui.imgArrowBurn);
        spriteArrowSword = initArrowSprite(Ui.imgArrowSword);
        spriteWayPoint = initArrowSprite(Ui.imgWayPoint, layerWayPoint);

    }

    public GameForm getMf() {
        return mf;
    }

    public void setMf(GameForm mf) {
        this.mf = mf;
    }

    public static String getImgName(int unitType) {
        return getImgName(UnitSamples.getSample(unitType));
    }

    /**
     * Returns null when the type has no definition or its first visual has no name.
     */
    public static String getImgName(Unit sampleUnitToGetImgFor) {
        if (isUnitDefinitionExists(sampleUnitToGetImgFor.type)) {
            final UiUnit.UnitDefinition unitDefinition = Ui.getUnitDefinitionWithCosmetics(sampleUnitToGetImgFor);
            String name = unitDefinition.getImgNameFirst();
            if (name != null) return name;
        }
        return null;
    }

    /**
     * Placed units with a cosmeticID get that skin. Sample units get the skin the account selected
     * for their type. A missing skin falls back to the default definition.
     */
    public static UiUnit.UnitDefinition getUnitDefinitionWithCosmetics(Unit sampleUnitToGetImgFor) {
        // falls back to the default unit definition when no skin applies

        final UiUnit.UnitDefinition unitDefinitionNormal = getUnitDefinitionDefault(sampleUnitToGetImgFor);
        if (sampleUnitToGetImgFor.cosmeticID > 0 && !sampleUnitToGetImgFor.isSampleUnit()) {
            UiUnit.UnitDefinition uDefCosm = CosmUnitHandler.getSkin(sampleUnitToGetImgFor.type, sampleUnitToGetImgFor.cosmeticID);
            if (uDefCosm != null) return uDefCosm;
            return unitDefinitionNormal;
        } else if (sampleUnitToGetImgFor.isSampleUnit()) {
            int skin = new AccountDataHandler().getAccountData().getSelectedCosmeticForUnit(sampleUnitToGetImgFor.type);
            if (skin > 0) {
                UiUnit.UnitDefinition uDefCosm = CosmUnitHandler.getSkin(sampleUnitToGetImgFor.type, skin);
                if (uDefCosm != null) return uDefCosm;
                return unitDefinitionNormal;
            }
        }

        return unitDefinitionNormal;
    }

    public static UiUnit.UnitDefinition getUnitDefinitionDefault(Unit sampleUnitToGetImgFor) {
        return getUnitDefinitionDefault(sampleUnitToGetImgFor.type);
    }

	/**
	 * Returns the first visual's image from the cosmetics-aware definition, or null.
	 */
	public static UiUnit.UiUnitMultiTiled getImgData(Unit d)
	{
		if(isUnitDefinitionExists(d.type))
		{
			UiUnit.UiUnitMultiTiled ret = getUnitDefinitionWithCosmetics(d).getImgDataFirst();
			if(ret!=null)
			{
				return ret;
			}
		}

		return null;
	}

	/**
	 * The definition's facing wins; otherwise Defines.GRAPHICS_MOSTLY_RIGHT picks RIGHT or LEFT.
	 */
	public static Unit.EFacingDirection getUnitDefaultFaceDirection(Unit u)
	{
		UiUnit.UnitDefinition desired = getUnitDefinitionWithCosmetics(u);
		boolean good = (desired!=null && desired.uiDefinition!=null);
		if(good && desired.uiDefinition.imageFacingDirection!=null)
			return desired.uiDefinition.imageFacingDirection;
		if(Defines.GRAPHICS_MOSTLY_RIGHT) return Unit.EFacingDirection.RIGHT;
				else return Unit.EFacingDirection.LEFT;
	}

	public static UiUnit.UnitDefinition getUnitDefinitionDefault(int unitType)
	{
		return unitDefinitions.get(unitType);
	}

	@Override
	public void fireFromTo(Unit fromUn, Unit toUn)
	{}

	public void showUnitInfoBox(Unit selectedTileUnit)
	{
		if(hudUnitInfoBox == null)
		{
			hudUnitInfoBox = new UiHudInfoBoxEntity(selectedTileUnit, getMf());
		}
		else
			hudUnitInfoBox.showUnitInfo(selectedTileUnit);
	}


	/**
	 * Per-unit view object stored in Unit.uiReference: the unit, its sprites and HP indicator,
	 * plus definition lookups for arrows, sounds and feature sprites.
	 */
	public static class UiUnit implements Unit.IUiUnitReference
	{

		public EBuildingHackType isBuildingHackNeeded;
		public Unit unit;
		public HpIndicator spriteHp;
		public Sprites sprites;
		/**
		 * Parts of one unit's picture. spriteslist and imagePartList are parallel by index; part 0
		 * carries listeners and indicators, and the last part is the bottom sprite that hosts
		 * decor.
		 */
		public class Sprites
		{
			ArrayList<UiUnitMultiTiled.ImagePart> imagePartList;
			int imagePartListID;

			boolean wasOwnerChange=false;
			ArrayList<AnimatedSprite> spriteslist;

			boolean visible = true;
			private UiUnit uiUnit;

			/**
			 * Reads the enclosing UiUnit's unit, so rl.unit must be set before rl.new Sprites(rl).
			 */
			public Sprites(UiUnit uiUnit)
			{
				this.uiUnit = uiUnit;
				unit.facingDirection=Ui.getUnitDefaultFaceDirection(unit);
			}


			public AnimatedSprite getFirstSprite()			{return spriteslist.get(0);}

			public AnimatedSprite getBottomSprite()
			{
				return spriteslist.get(spriteslist.size()-1);
			}

			public void setColor(float v, float v2, float v3)
			{
				for (AnimatedSprite s : spriteslist)
					s.setColor(v,v2,v3);
			}

			/**
			 * Switches only between LEFT and RIGHT; NOFLIP on either side is ignored. Flipping is
			 * relative to the image's default: with default RIGHT, LEFT flips all parts and RIGHT
			 * unflips them.
			 */
			public void faceTo(Unit.EFacingDirection desiredFacing)
			{
				if(unit.facingDirection==null)unit.facingDirection=Ui.getUnitDefaultFaceDirection(unit);
				if(unit.facingDirection!=desiredFacing) // different direction
				{
						if(
								unit.facingDirection!=Unit.EFacingDirection.NOFLIP
								&&
								desiredFacing!=Unit.EFacingDirection.NOFLIP
						)
					{
						unit.facingDirection=desiredFacing;
						for (AnimatedSprite s : spriteslist)
							s.setFlippedHorizontal(needFlipToFaceThisWay(desiredFacing));
					}
				}
			}

			/**
			 * visible stores the last requested state, which the animation listeners compare
			 * against and restore.
			 */
			public void setVisible(boolean value)
			{
				visible=value;
				for (AnimatedSprite s : spriteslist)
				   s.setVisible(value);
			}

			public void removeShapesFrom(Ui ui, Entity layer)
			{
				for (AnimatedSprite s : spriteslist)
					ui.removeShapeFrom(layer, s);
			}

			/**
			 * imagePartList needs at least as many entries as there are sprites; each part is
			 * reloaded in colour rgb.
			 */
			public void setTextureRegionByColor(Context activity, TextureManager txtManager, Defines.EColors rgb)
			{
				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					updateTexture(s, PreparedTextures.get(activity, txtManager, imagePartList.get(ix).getPreparedTextureID(), rgb));
					ix++;
				}
			}

			/**
			 * xPos is a row and yPos a column, and each part adds its own shift. With 32-pixel
			 * tiles, a part shifted one row up on a unit at row 4, column 6 lands at x 192, y 96.
			 * The production indicator follows.
			 */
			public void setPosition(int xPos, int yPos)
			{
				int ix = 0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);
					s.setPosition(toScene(ud.absCol(yPos)), toScene(ud.absRow(xPos)));
					ix++;
				}

				if(uiUnit.spriteHp!=null && uiUnit.spriteHp.getProductionIndicator()!=null)
				{
					uiUnit.spriteHp.getProductionIndicator().setPosition();
				}
			}

			public void setAlpha(float f)
			{
				for (AnimatedSprite s : spriteslist)
				{
					s.setAlpha(f);
				}
			}

			public void stopAnimation(int currentTileIndex)
			{
				for (AnimatedSprite s : spriteslist)
				{
					s.stopAnimation(currentTileIndex);
				}
			}

			public void setUserData(Object u)
			{
				for (AnimatedSprite s : spriteslist)
				{
					s.setUserData(u);
				}
			}

			/**
			 * Only clickable parts take part in touch handling.
			 */
			public void sceneRegisterTouchArea(GameForm mf, boolean register)
			{
				int ix = 0;
				for (AnimatedSprite s : spriteslist)
				{
					if(imagePartList.get(ix).clickable)
					{
						if(register)
							mf.sceneRegisterTouchArea(s);
						else
							mf.scene.unregisterTouchArea(s);
					}
					ix++;
				}
			}

			/**
			 * Places the shape just below the first child of part 0 in z order, then sorts.
			 */
			public void attachIndicatorZorderedToBottom(Shape shape)
			{
				IEntity parent = spriteslist.get(0).getFirstChild();
				if(parent!=null)
					shape.setZIndex(parent.getZIndex()-1);
				attachIndicator(shape);
				spriteslist.get(0).sortChildren(true);
			}

			/**
			 * Shapes hang on part 0 and move down by the first image part's shiftIndicatorsDown
			 * pixels.
			 */
			public void attachIndicator(Shape shape) {

				spriteslist.get(0).attachChild(shape);

				UiUnitMultiTiled.ImagePart ipart = imagePartList.get(0);

				int shiftDown = ipart.shiftIndicatorsDown;

				if(shiftDown>0)
				{
					shape.setPosition(shape.getX(), shape.getY() + shiftDown);
				}

			}

			public void detachIndicator(GameForm mf, Shape shape) {
					mf.detachAnything(shape);
			}

			/**
			 * Parts aimed at OVERLAPS go to layerOverlaps whatever layer was passed. Textures with
			 * more than two tiles start looping at 200 ms. Two-frame textures stay still, and
			 * updateUiUnitStatusIndicators picks their frame for occupancy. Texture lookup errors
			 * leave a part unanimated.
			 */
			public void attachToLayer(Ui ui, Entity layer)
			{
				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);

					if(ud.layer== PreparedSprites.ETargetedLayers.OVERLAPS)
						ui.layerOverlaps.attachChild(s); // special layer for animation effects
												else
						layer.attachChild(s);

					ix++;

					try{
						TiledTextureRegion region = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), ud.getPreparedTextureID());
						if(region!=null)
							if(region.getTileCount()>2)
							{
								 PreparedSprites.animateSpriteOfTexture(s, ud.getPreparedTextureID(), 200);
							}
					}catch(Exception e)
					{}
				}
			}



			/**
			 * Creates one culled sprite per part at its shifted tile, coloured for rgb; attaching
			 * is left to attachToLayer.
			 */
			public void createSprites(int xPos, int yPos, Defines.EColors rgb, GameForm mf, ArrayList<UiUnitMultiTiled.ImagePart> imgList, int imageDataListId)
			{
				imagePartList= imgList;
				imagePartListID = imageDataListId;

				spriteslist = new ArrayList<AnimatedSprite>();

				for (UiUnitMultiTiled.ImagePart ud : imgList)
				{

					TiledTextureRegion ttr = PreparedTextures.get(mf, mf.getTextureManager(), ud.getPreparedTextureID(), rgb);

					AnimatedSprite s;
					{
						s = new AnimatedSprite(Ui.toScene(ud.absCol(yPos)), Ui.toScene(ud.absRow(xPos)), ttr, mf.getVertexBufferObjectManager());
							s.setCullingEnabled(true);
							spriteslist.add(s);
					}
				}
			}

			// returns false if failed
			public boolean tryUpdateSprites(Ui ui, Defines.EColors rgb, ArrayList<UiUnitMultiTiled.ImagePart> imgData, int imageDataID)
			{
				// Sprites not yet created count as success. imagePartList takes the new parts
				// before the ID check, and an unchanged list ID returns true without touching
				// textures.
				if(spriteslist==null || spriteslist.size()==0) return true;

				imagePartList= imgData;

				// if same imageID -> do nothing
				if(imagePartListID ==imageDataID)
					return true;
				imagePartListID =imageDataID;

				int ix=0;
				for (UiUnitMultiTiled.ImagePart ud : imgData)
				{
					TiledTextureRegion ttr = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), ud.getPreparedTextureID(), rgb);

					if(spriteslist.size()<=ix) return false;// more textures in source than there already are

					AnimatedSprite s = spriteslist.get(ix);

					// A region must match the sprite's tile count and size exactly to be swapped
					// in place.
					if(ttr.getTileCount()!=s.getTileCount()
							|| ttr.getWidth()!=s.getWidth()
							|| ttr.getHeight()!=s.getHeight()) return false;

					updateTexture(s, ttr);
					ix++;
				}
				return true;
			}

			public void updateTexture(AnimatedSprite s, TiledTextureRegion ttr)
			{
				s.setTextureRegion(ttr);
			}

			/*
			tile coordinates
			 */
			public void registerEntityMoveModifier(float v, int locationCol, int locationRow, int newlocationCol, int newlocationRow, IEntityModifier.IEntityModifierListener iEntityModifierListener)
			{
				// Only part 0 carries the listener, so the chain runs once per move however many
				// parts the unit has.
				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);

					float pxStartX = toScene(ud.absCol(locationCol));
					float pxStartY = toScene(ud.absRow(locationRow));
					float pxFinishX = toScene(ud.absCol(newlocationCol));
					float pxFinishY = toScene(ud.absRow(newlocationRow));

					if(ix==0)
						s.registerEntityModifier(new MoveModifier(v, pxStartX, pxFinishX, pxStartY, pxFinishY, iEntityModifierListener)); // register listener for the first part
					else
						s.registerEntityModifier(new MoveModifier(v, pxStartX, pxFinishX, pxStartY, pxFinishY));

					ix++;
				}
			}

			/**
			 * Splits the total time evenly across path steps: 0.6 seconds over 3 tiles gives 0.2
			 * per step. Each part walks from the start tile through every path tile in turn, and
			 * only part 0's sequence carries the listener.
			 */
			public void registerEntityMoveModifier(float totalTimeForMove, int locationCol, int locationRow, WorldMap.TileLocation[] pathFrom0, IEntityModifier.IEntityModifierListener iEntityModifierListener)
			{
				float modifierDuration = totalTimeForMove/pathFrom0.length;

				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);

					ArrayList<IEntityModifier> modComposerArray = new ArrayList<IEntityModifier>();

					// every sprite part walks the path from the start location
					int currentCol = locationCol;
					int currentRow = locationRow;

					for (WorldMap.TileLocation tile : pathFrom0) // addModifiers to actual sprite
					{
						// cols and rows are swithced with Y and X Axis
						int tileRow = tile.row;
						int tileCol = tile.column;

						float pxStartX = toScene(ud.absCol(currentCol));
						float pxStartY = toScene(ud.absRow(currentRow));
						float pxFinishX = toScene(ud.absCol(tileCol));
						float pxFinishY = toScene(ud.absRow(tileRow));
						modComposerArray.add(new MoveModifier(modifierDuration, pxStartX, pxFinishX, pxStartY, pxFinishY));

						currentCol = tile.column; //update current
						currentRow = tile.row; //update current
					}


					if(ix==0) // add listener for only the first part
						s.registerEntityModifier(new SequenceEntityModifier(iEntityModifierListener, modComposerArray.toArray(new MoveModifier[0])));
					else
						s.registerEntityModifier(new SequenceEntityModifier(modComposerArray.toArray(new MoveModifier[0])));

					ix++;
				}
			}

			/**
			 * Sets z on every part, then sorts only the layers that hold parts; sort errors are
			 * swallowed.
			 */
			public void setZIndex(Ui ui, int newZIndex)
			{
				boolean needSortOverlaps = false;
				boolean needSortUnits = false;

				int ix = 0;
				for (AnimatedSprite s : spriteslist)
				{
					s.setZIndex(newZIndex);

					UiUnitMultiTiled.ImagePart ipart = imagePartList.get(ix);
					if(ipart.layer== PreparedSprites.ETargetedLayers.OVERLAPS)
					{
						needSortOverlaps =true;
					}
					else
					{
						needSortUnits =true;
					}

					ix++;
				}

				try {
					if (needSortOverlaps)
					{
						ui.layerOverlaps.sortChildren();
					}
					if (needSortUnits)
						ui.layerUnits.sortChildren();
				}
				catch(Exception e)
				{}
			}

		}

		/**
		 * Loaded from JSON; build returns the same instance.
		 */
		public static class SoundDefinition
		{
			public SoundPacks[] soundPacks;

			public SoundDefinition build()
			{return this;}
		}

		public static class SoundPacks
		{
			public String packName;
			/**
			 * transient, so Gson skips it; getSoundPack returns it for the matching event.
			 */
			transient int soundPackId;
			public ESoundEvents soundEvent;

			public SoundPacks build()
			{return this;}
		}

		public static class ArrowSpriteDefinition
		{
			public ArrowSprite[] arrowSprites;

			public ArrowSpriteDefinition build()
			{return this;}
		}


		public static class ArrowSprite
		{
			public String spriteName;
			/**
			 * Also transient; getFeatureSpriteID returns it, with 0 meaning no sprite.
			 */
			transient int spriteId;
			public EUnitSpriteFeatureTypes arrowType;

			public ArrowSprite build()
			{
				return this;
			}
		}

		public enum EUnitSpriteFeatureTypes
		{
			ATTACK_ARROW,
			ATTACK_FIREBURN,
			CONVERT,MEND, HEAL, EXPLOSION;
		}

		public enum EBuildingHackType
		{
			Carrier1x1,
			NoCarry1x1,
			Carrier3x3
			;
		}

		public enum ESoundEvents
		{
			UNIT_SELECTED,
			UNIT_AFFIRM_MOVE,
			UNIT_ATTACK,
			UNIT_MEND_BUILD,
			UNIT_HEAL,
			UNIT_CONVERT,
			UNIT_DAMAGE,
			GLOBAL_TC_OCCUPY,
			GLOBAL_HUD_BUTTON_PRESS,
			GLOBAL_HUD_BUTTON_SHOP_PRESS,
			GLOBAL_WAYPOINT_SET
		}

        public static class UiUnitMultiTiled {
            /**
             * One image tile of a unit's picture, offset from the unit's tile by shiftRow and
             * shiftCol whole tiles: absRow(4) with shiftRow -1 is 3.
             */
            public static class ImagePart {
                private int preparedTextureID;

                public ImagePart(int id, int preparedTextureID, PreparedSprites.ETargetedLayers layer, int shiftRow, int shiftCol, boolean clickable, int shiftIndicatorsDown) {
                    this.id = id;
                    this.setPreparedTextureID(preparedTextureID);
                    this.layer = layer;
                    this.shiftRow = shiftRow;
                    this.shiftCol = shiftCol;
                    this.clickable = clickable;
                    this.shiftIndicatorsDown = shiftIndicatorsDown;
                }

                public int id;
                public PreparedSprites.ETargetedLayers layer;
                public int shiftRow = 0;
                public int shiftCol = 0;
                public boolean clickable = true;
                public int shiftIndicatorsDown = 0;

                public int absRow(int row) {
                    return row + shiftRow;
                }

                public int absCol(int col) {
                    return col + shiftCol;
                }

                public int getPreparedTextureID() {
                    return preparedTextureID;
                }

                public void setPreparedTextureID(int preparedTextureID) {
                    this.preparedTextureID = preparedTextureID;
                }
            }

            private ArrayList<ImagePart> imageParts;
            /**
             * Identifies the part list so tryUpdateSprites can skip work when it is unchanged; the
             * one-argument constructor uses 0.
             */
            int imagePartListID;

            public UiUnitMultiTiled(ArrayList<ImagePart> imageParts, int imagePartListID){
                this.setImageParts(imageParts);
                this.imagePartListID=imagePartListID;
            }

            public  UiUnitMultiTiled(ArrayList<ImagePart> imageParts){

                this.setImageParts(imageParts);
                this.imagePartListID=0;
            }

            /**
             * Width of the widest part including its column shift: a 64-pixel part shifted one
             * column on 32-pixel tiles measures 96.
             */
            public float getImageWidth(Context context, TextureManager textureManager) {
                float imgWidth = 0f;
                for (ImagePart ip : getImageParts()) {
                    float newImgWidth = PreparedTextures.get(context,textureManager,ip.getPreparedTextureID()).getWidth() + ip.shiftCol*Defines.MAP_TILE_PIXELS;
                    if (newImgWidth > imgWidth) {
                        imgWidth = newImgWidth;
                    }
                }
                return imgWidth;
            }

            public ArrayList<ImagePart> getImageParts() {
                return imageParts;
            }

            /**
             * The last part, which Sprites.getBottomSprite mirrors.
             */
            public ImagePart getBottomImagePart(){
                return getImageParts().get(getImageParts().size()-1);
            }

            public void setImageParts(ArrayList<ImagePart> imageParts) {
                this.imageParts = imageParts;
            }
        }

        public static class UnitStatSheet {
            public Unit unit;

            public UnitStatSheet build() {
                return this;
            }
        }

        public static class UiDefinition {

            /**
             * Entry of UiVisual.types, letting one visual serve several types, each with its own
             * extras.
             */
            public static class UiVisualType {
                public EUiVisualType type;
                public float typeExtra;
                public String typeExtraString;
            }

            public static class UiVisual {
                public enum EImageDefShort {NORMAL_1x1, OVERLAP_1x2, NORMAL_COL2_2x1, OVERLAP_COL2_2x2}

                /**
                 * Join markers collected by getBestUiUnitMultiTiled: LT, UP, RT and DN for the
                 * four sides, and UR, DR, DL and UL for JOINX diagonals.
                 */
                public static String LT= "LT";public static String UP= "UP";public static String RT= "RT";public static String UR= "UR";public static String DR= "DR";public static String DN= "DN";public static String DL= "DL";public static String UL= "UL";

                public int shiftIndicatorsDown;
                public int imgColumns;
                public Integer animFrameDuration;
                public long[] animFrameDurations;
                public int[] animFramePreDelayRandom;
                public int animBlocksTillFrameNr;
                public Integer animLoopCount;
                public String imgURI;
                public String imgName;
                public transient UiUnitMultiTiled uiUnitMultiTiled;
                public String comment;

                public int autoSpriteShift = 0;
                /**
                 * Spans from the first part's top-left corner to the last part's bottom-right
                 * corner.
                 */
                public Rect getImageRectFull() {
                    return new Rect(
                            imageDefParts[0].cropToRect.left,
                            imageDefParts[0].cropToRect.top,
                            imageDefParts[imageDefParts.length - 1].cropToRect.right,
                            imageDefParts[imageDefParts.length - 1].cropToRect.bottom);
                }

                public boolean isAnimation(){
                    return imgColumns>1;
                }

                public int getImageBaseWidth() {
                    return getImageRectFirstFrame().right;
                }

                /**
                 * For animations the width is divided by the column count: right 256 with 4
                 * columns gives 64. Every call logs the rectangle.
                 */
                public Rect getImageRectFirstFrame() {
                        Rect imgRect = getImageRectFull();
                        if (this.isAnimation()) {
                            imgRect = new Rect(imgRect.left, imgRect.top, Math.round((float) imgRect.right / imgColumns), imgRect.bottom);
                        }
                        Log.e("IMAGESIZE","image:"+this.imgName+" cols:"+imgColumns+" rect:top:"+imgRect.top+" left:"+imgRect.left+" right:"+imgRect.right+" bottom:"+imgRect.bottom);
                        return imgRect;
                }

                public UiDefinition.UiImageDefPart[] imageDefParts;

                public UiDefinition.EUiVisualType type;
                public float typeExtra;
                public String typeExtraString;
                public UiDefinition.UiVisualType[] types;

                public EImageDefShort imageDefShort;

                public UiVisual build() {
                    return this;
                }

                /**
                 * When types is set it replaces the single-type fields; lookups return the first
                 * matching entry, or null.
                 */
                public Float getTypeExtra(EUiVisualType eVisualType){
                    if(types!=null){
                        for (UiDefinition.UiVisualType vt : types) {
                            if(vt.type==eVisualType){
                                return vt.typeExtra;
                            }
                        }
                    }else{
                        if(type==eVisualType){
                            return typeExtra;
                        }
                    }
                    return null;

                }

                public String getTypeExtraString(EUiVisualType eVisualType){
                    if(types!=null){
                        for (UiVisualType vt : types) {
                            if(vt.type==eVisualType){
                                return vt.typeExtraString;
                            }
                        }
                    }else{
                        if(type==eVisualType){
                            return typeExtraString;
                        }
                    }
                    return null;
                }

                public boolean isType(EUiVisualType eVisualType){
                    if(types!=null){
                        for (UiDefinition.UiVisualType vt : types) {
                            if(vt.type==eVisualType){
                                return true;
                            }
                        }
                    }else{
                        if(type==eVisualType){
                            return true;
                        }
                    }
                    return false;
                }

                // fits when the marker is present in both strings or in neither
                public boolean isTypeExtraFitsWallSetupSub(String typeExtraString, String wallNeighbours, String marker) {
                    boolean typeExtraHasAncor = typeExtraString.contains(marker);
                    boolean wallNeighboursHasAncor = wallNeighbours.contains(marker);
                    return typeExtraHasAncor && wallNeighboursHasAncor || (!typeExtraHasAncor && !wallNeighboursHasAncor);
                }

                /**
                 * Every side marker must agree, and JOINX also checks the diagonals: typeExtra
                 * "DN,RT" fits ",DN,RT," but not ",DN," or ",DN,RT,UP,".
                 */
                public boolean isTypeExtraFitsWallSetupSub2(String typeExtraString, String wallNeighbours, EUiVisualType t) {
                    boolean fits = true;
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, UP);
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, DN);
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, LT);
                    fits &=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, RT);
                    if (fits && t == EUiVisualType.JOINX) { //check for ancors and the whole thing must fit those too
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, UL);
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, UR);
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, DL);
                        fits&=isTypeExtraFitsWallSetupSub(typeExtraString, wallNeighbours, DR);
                    }
                    return fits;
                }

                /**
                 * True if any join entry, or the single join type, fits the neighbour string;
                 * entries without typeExtraString never fit.
                 */
                public boolean isTypeExtraFitsWallSetup(String wallNeighbours) {
                    boolean fits=false;
                    if (types!=null) {
                        for (UiDefinition.UiVisualType vt : types) {
                            if(Defines.isL())Defines.loge("AAA","isTypeExtraFitsWallSetup?: "+vt.typeExtraString+" currsetup:"+wallNeighbours);
                            if (vt.type == EUiVisualType.JOIN || vt.type == EUiVisualType.JOINX) {
                                if(vt.typeExtraString!=null) {
                                    if (isTypeExtraFitsWallSetupSub2(vt.typeExtraString, wallNeighbours, vt.type)) {
                                        fits = true;
                                        break;
                                    }
                                }
                            }

                        }
                    }else{
                        if (this.type == EUiVisualType.JOIN || this.type == EUiVisualType.JOINX) {
                            //join type. See if the requested compatibility fits current tiles neighbours
                            if(Defines.isL())Defines.loge("AAA","isTypeExtraFitsWallSetup single?: "+typeExtraString+" currsetup:"+wallNeighbours);
                            fits = typeExtraString!=null && isTypeExtraFitsWallSetupSub2(typeExtraString, wallNeighbours, type);
                        }
                    }

                    return fits;
                }
            }

            public static class UiImageDefPart {
                public PreparedSprites.ETargetedLayers layer;
                public int shiftRow;
                public int shiftCol;
                public boolean clickable;
                public Rect cropToRect;
                transient int imgPartPrepTextureID;

                public UiImageDefPart clone() {
                    UiDefinition.UiImageDefPart ret = new UiDefinition.UiImageDefPart();
                    ret.layer = this.layer;
                    ret.shiftRow = this.shiftRow;
                    ret.shiftCol = this.shiftCol;
                    ret.clickable = this.clickable;
                    ret.cropToRect = new Rect(this.cropToRect.left, this.cropToRect.top, this.cropToRect.right, this.cropToRect.bottom);
                    return ret;
                }

                public UiImageDefPart build() {
                    return this;
                }
            }

            public static enum EUiVisualType {DEFAULT, CONSTRUCTION, JOIN, JOINX, OCCUPIED}

            public UiDefinition.UiVisual[] visuals;
            /**
             * Returns the first visual whose single type is DEFAULT; visuals that use only types
             * are not considered.
             */
            public UiDefinition.UiVisual getDefaultVisual(String unitTypeName){
                for (UiDefinition.UiVisual v : visuals) {
                    if (v.type == UiDefinition.EUiVisualType.DEFAULT) {
                        return v;
                    }
                }
                throw new RuntimeException("No default visual defined!:" + unitTypeName);
            }

            public Unit.EFacingDirection imageFacingDirection;

            public String trnMoveDecorSpriteID = "";
            public String trnDecorMoveSpriteID = "";
            public String trnDecorAttackSpriteID = "";
            public String trnDecorMendSpriteID = "";
            public String trnDecorSpellcastSpriteID = "";

            /**
             * Resolved decor sprite IDs; 0 means no decor for that task, as
             * postBasicTaskDecorOverUnitInit checks.
             */
            public int decorMoveSpriteID = 0;
            public int decorAttackSpriteID = 0;
            public int decorMendSpriteID = 0;
            public int decorSpellcastSpriteID = 0;

            /**
             * The same type always joins; otherwise only B is looked up in similarAtJoinID, so the
             * relation is symmetric only if both definitions list each other.
             */
            public boolean isSimilarAtJoin(int unitTypeA, int unitTypeB) {
                if (unitTypeA == unitTypeB) {
                    return true;
                }
                if (similarAtJoinID != null) {
                    for (int similarID : similarAtJoinID) {
                        if (similarID == unitTypeB) {
                            return true;
                        }
                    }
                }
                return false;
            }

            public String[] similarAtJoin;
            public int[] similarAtJoinID;

            public UiDefinition build() {
                return this;
            }
        }

        public static class UnitDefinition {


            /**
             * Sorts the highest rarity ordinal first.
             */
            public static Comparator<UnitDefinition> ComparatorRarityDesc = new Comparator<UnitDefinition>() {
                @Override
                public int compare(UnitDefinition lhs, UnitDefinition rhs) {
                    Integer v1 = Integer.valueOf(lhs.cosmeticRarity.ordinal());
                    Integer v2 = Integer.valueOf(rhs.cosmeticRarity.ordinal());
                    return v2.compareTo(v1);
                }
            };
            public SoundDefinition soundDefinition;
            public String stringsName;
            public String stringsDesc;
            public String unitTypeCopiedFrom;

            public String cosmeticImageName;

            public String skinPackID; //id of the pack of cosmetics, under which packname collects one unit type cosmetics
            public int cosmeticID = 0; //if this equals 0 its a non-cosmetic unit
            public int skinSeq = 0;
            public CosmCommon.ECosmeticRarity cosmeticRarity = null;
            public int cosmeticPrice = 0;

            public int unitType;
            public String unitTypeName;
            public UiDefinition uiDefinition;
            public UnitStatSheet unitStatSheet;
            public ArrowSpriteDefinition arrowSpriteDefinition;

            /**
             * For skins, looks up unitTypeName plus __S and the skin sequence (X__S2 for unit type
             * X, sequence 2), then the pack's name, and keeps the unit type name if neither
             * exists.
             */
            public String getSkinName() {
                String retStr=unitTypeName;

                if(this.cosmeticID>0){
                    String skinName = Tools.getTextFromStringID(unitTypeName+"__S"+this.skinSeq,null);
                    if(skinName==null){
                        skinName = Tools.getTextFromStringID(CosmUnitHandler.getPackNameInStringsFile(skinPackID),null);
                    }
                    if(skinName!=null){
                        retStr=skinName;
                    }
                }
                return  retStr;
            }
            public String getImgNameFirst(){
                return  (uiDefinition.visuals.length>0 ? uiDefinition.visuals[0].imgName : null);
            }

            public UiUnitMultiTiled getImgDataFirst(){
                return (uiDefinition.visuals.length>0 ? uiDefinition.visuals[0].uiUnitMultiTiled : null);
            }
         public Bitmap getUnitBitmapFirst(Defines.EColors color){
             return getUnitBitmapFirst(color, ZTSApplication.getContext().getAssets(), true, getImgNameFirst(), getImgDataFirst());
         }
         /**
          * With a multi-tiled image, the name comes from part 0's prepared texture, which must
          * exist; bitmap errors are rethrown with the unit type.
          */
         public Bitmap getUnitBitmapFirst(Defines.EColors color, AssetManager assetManager, boolean isUnitList, String imgName, UiUnitMultiTiled uiUnitMultiTiled){

             PreparedTextures.PreparedTextureHolder pth = null;
             if(uiUnitMultiTiled!=null) {
                 pth = PreparedTextures.getHolder(uiUnitMultiTiled.getImageParts().get(0).getPreparedTextureID());
                 if (pth == null) {
                     throw new RuntimeException("Prepared texture not found:" + imgName+" unit type:"+unitTypeName+"/"+unitType);
                 }
                 imgName = pth.imgName;
             }
             try {
                 return BitmapHandler.getUiUnitBitmapInternal(imgName, color, assetManager, isUnitList, pth);
             }catch (Exception e){
                 throw new RuntimeException("getUiUnitBitmap2:"+unitType+"/"+unitTypeName+" "+ Log.getStackTraceString(e));
             }
         }

            public UnitDefinition build() {
                return this;
            }
        }

		/**
		 * A skin without arrow sprites uses those of the default definition.
		 */
		public ArrowSpriteDefinition getUnitDefinitionArrow()
		{
			UnitDefinition ud = getUnitDefinitionWithCosmetics(this.unit);
			return (ud.arrowSpriteDefinition!=null)?ud.arrowSpriteDefinition:
					// left parameter has not definition, set to default
					Ui.getUnitDefinitionDefault(this.unit).arrowSpriteDefinition;
		}

		/**
		 * A skin without sounds uses those of the default definition.
		 */
		public SoundDefinition getUnitDefinitionSound()
		{
			UnitDefinition ud = getUnitDefinitionWithCosmetics(this.unit);
			return (ud.soundDefinition!=null)?ud.soundDefinition:
					// left parameter has not definition, set to default
					Ui.getUnitDefinitionDefault(this.unit).soundDefinition;

		}

		/**
		 * No flip for images marked NOFLIP, or when the wanted facing matches the image's default.
		 */
		public boolean needFlipToFaceThisWay(Unit.EFacingDirection facingDirection)
		{
			Unit.EFacingDirection defaultDir = Ui.getUnitDefaultFaceDirection(unit);

			if(defaultDir == Unit.EFacingDirection.NOFLIP) return false;
			if(facingDirection!=defaultDir) return true;
			return false;
		}

		public boolean needOccupacyDisplay()
		{
			return unit.needOccupacyDisplay();
		}

		/**
		 * Returns 0 when the type has no definition, no arrow sprites or no entry for spriteType.
		 */
		public int getFeatureSpriteID(EUnitSpriteFeatureTypes spriteType)
		{
			if(isUnitDefinitionExists(unit.type))
			{
				ArrowSpriteDefinition arD = getUnitDefinitionArrow();

				if(arD!=null)
				{
					for(ArrowSprite i:arD.arrowSprites)
						if(i.arrowType ==spriteType)
							return i.spriteId;
				}
			}
			return 0;
		}

		public PreparedSprites.PreparedSpriteHolder getFeatureSprite(EUnitSpriteFeatureTypes spriteType)
		{
			int id = getFeatureSpriteID(spriteType);
			return (id > 0) ? PreparedSprites.getHolder(id) : null;
		}

		public Unit getNewUnitInstance(WorldMap to)
		{
			return null;
		}



		/**
		 * Returns null when no sound pack is mapped to event.
		 */
		public Integer getSoundPack(ESoundEvents event)
		{
			if(isUnitDefinitionExists(unit.type))
			{
				SoundDefinition sD = getUnitDefinitionSound();

				if(sD!=null)
				{
					for(SoundPacks i:sD.soundPacks)
						if(i.soundEvent==event)
							return i.soundPackId;
				}
			}
			return null;
		}
	}
	
	class SpriteInfo
	{
		AnimatedSprite actSprite;
			PreparedSprites.PreparedSpriteHolder actSpriteHolder;
			UiUnit.Sprites actSpriteUnit = null;
			boolean oldVisibility = false;
			PreparedSprites.PreparedSpriteHolder anySpriteHolder = null;
			PreparedSprites.PreparedSpriteHolder animSpot = null;
	}
	


	@Override
	public void showUiUnitWhichIsAttackedInATownCenter(Unit attacker) {

	}

    public static class CreateWorldMapResult {
        TMXTiledMap mTMXTiledMap;
        WorldMap.Tile[][] tileTerrain;
    }

    /**
     * Per-colour copies of one asset image, built eagerly for every player colour. With
     * IS_DEBUG_MINIMAL_TEXTURE_LOAD the map stays empty and get returns null.
     */
    public static class TextureHolder {
        public TiledTextureRegionX getX(Defines.EColors pc){
            return new TiledTextureRegionX(get( pc));
        }
        public TiledTextureRegion get(Defines.EColors pc){
            return txMap.get(pc);
        }
        String imgName;
        Map<Defines.EColors, TiledTextureRegion > txMap;

        public TextureHolder(AssetManager assetManager,TextureManager textureManager,final String imgName,int imageColumns)   {
            this.imgName=imgName;
            txMap=new HashMap<>();
            if(IS_DEBUG_MINIMAL_TEXTURE_LOAD) return;
            InputStream is;
            try {
                is = new BufferedInputStream(assetManager.open(Defines.basePath + imgName));
            } catch (IOException e) {
                throw new RuntimeException("Image resource not found:"+Defines.basePath + imgName);
            }
            Bitmap bmSrc = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
            }
            for(Defines.EColors pc : Defines.getPlayerColors(true)) {
                Bitmap bmColor = Defines.toColoredBitmap(bmSrc, pc);
                // A column count of 0 means square frames: a 256 × 64 image gives 4. The count is
                // computed once, from the first coloured bitmap, and reused for the other colours.
                if(imageColumns==0){
                    imageColumns = Math.round(bmColor.getWidth()/bmColor.getHeight());
                }
                TiledTextureRegion tx = PreparedTextures.getTiledTextureRegion(null, textureManager, imgName, imageColumns, bmColor, null, "UNITS_" + pc, null);
                txMap.put(pc, tx);
            }

        }


    }
}
