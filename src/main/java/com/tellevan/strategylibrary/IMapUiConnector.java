/*
 * Declares the calls game logic makes into its display: showing, hiding, facing and redrawing unit
 * views, refreshing visibility, switching animation skipping, starting AI turns, reporting techs,
 * ages, limits, scores and game over, and showing messages, text spots and debug markers.
 * Implementations do all the drawing; apart from the game's own types, the interface uses only
 * View.OnClickListener.
 */
package com.tellevan.strategylibrary;

import android.view.View;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.map.terrain.Terrain;

/**
 * What the rules side (WorldMap, Player, Unit, TurnHandler) asks of the game screen.
 */
public interface IMapUiConnector {

	enum EShowAiIsPlayingOptions { NORMAL, UPLOAD }
	/**
	 * Kinds of floating text for unitSpot and the debug spot calls.
	 */
	enum ETextType { MSG, MISS, HEAL, DAMAGE_TARGET }
	/**
	 * Passed to updateUiUnitImage as the cause of a redraw.
	 */
	enum EUnitImageChangeReason { ALL, HP_GAIN, HP_LOSS, OBJ_CREATED, OCCUPACY_CHANGED }

	boolean isMapEditMode();
	void faceToDirection(Unit unit, WorldMap.TileLocation to);
	void setUnitZIndex(Unit unit, int z);
	void showUiUnit(Unit unit);
	/**
	 * These two queries and startStopUserNoNeedsAnimations let rule code ask whether animations,
	 * or only visibility, are wanted, and switch skipping with a Game.EAnimSkip value.
	 */
	boolean isUserNeedsAnimations();
	boolean isUserNeedsNoAnimationsButNeedsVisibility();
	void startStopUserNoNeedsAnimations(Game.EAnimSkip eAnimSkip);
	void showHideLayers(boolean val);
	void updateUiUnitRemainingToDo(Unit unit);
	void updateUiUnitEffectIndicator(Unit unit);
	boolean startFloating(int ix, Const.EffectDef effectDef, Unit sourceUnit, WorldMap.TileLocation sourceLoc, WorldMap.TileLocation placeTileTo,
			int eventPerformType, GameForm.OnBuildListener listener, boolean canSuccess);
	void updateUiUnitStatusIndicators(Unit unit, Unit.EIsUnitVisibile visibility, boolean doOwnerChange);
	boolean updateUiUnitImage(Unit unitParam, EUnitImageChangeReason reason, boolean refreshAllNeighboours);
	void hideUiUnit(Unit unitParam);
	Unit getHighLightedUnit();
	void destroyUiUnit(Unit unit);
	<T> Unit addUnitToGameCall(int uiUnitType, Player owner, Unit bridgeCarrier, WorldMap.TileLocation location);
	void refreshAllUnitsPositionAndVisibility();
	void refreshVisibility(Player playerParam);
	void gameOverForObservingPlayer(boolean wasLoss, int turnsCount, int score, String extraMessage);
	Game getGame();
	/**
	 * Two separate entry points start an AI turn for the current player; the caller picks which.
	 */
	void startAiForCurrentPlayer();
	void startAiForCurrentPlayerNG();
	void basicTaskExecution(BasicTaskToPost basicTaskToPost);
	void notifyNewTech(int techKey, boolean wasStolen, Unit refTC);
	void notifyAgeReached(Unit metalUnit, Player topPlayer);
	void notifyPopLimitReached(Unit metalUnit, int popLimit);
	void notifyUniqueOrLegendaryStoppedProduction(Unit relatedTC, Unit toBeBuilt);
	void onScoreChanged(Player byP);
	void showMsgHotseatPlayer(Player p);
	void labelRelevantStateChanged();
	void setReadonlyEmulateOtherPalyer();
	void setPlayerEmulationToWaiting();
	void terrainDecorSet(int decorId, int row, int column);
	boolean isReadonlyModeEmulateOtherMultiPlayer();
	void refreshUnitUi(Unit u);
	void terrainDecorTileErase(Terrain terrain, int row, int col);
	void spotShowTextBottomRight(String text);
	void unitSpot(ETextType ttype, String s, Unit u);
	/**
	 * Debug markers each take a color, and the box and line variants also take a line width.
	 */
	void unitSpotDebug(ETextType ttype, String s, Unit u, WorldMap.TileLocation loc2, int color);
	void tileSpotDebug(ETextType ttype, String s, WorldMap.TileLocation loc2, int color);
	void tileSpotBoxDebug(ETextType ttype, String s, WorldMap.TileLocation loc3, int color, int linewidth);
	void tileSpotLineDebug(ETextType ttype, String s, WorldMap.TileLocation loc2, WorldMap.TileLocation loc3, int color, int lineWidth);
	/**
	 * The colors are boxed, so a call can pass null for either.
	 */
	void showMessageTooltip(WorldMap.TileLocation loc, String hudButtonName, String msgText, Integer bgColor, Integer textColor);
	void showMessageFadingFrontal(String msg);
	void showMessageFadingStatus(String msg);
	/**
	 * In this overload title and message are resource ids, and in the next they are literal text;
	 * the Integer title can be null at the call, but the int message cannot.
	 */
	void showMessage(Integer title, int msg, boolean isToast);
	void showMessage(String title, String msg, boolean isToast);
	void showMessageEx(Integer title, Integer msg, Integer buttTxt, View.OnClickListener ocl);
	void showMessagesActivity();
	void showAiIsPlaying(EShowAiIsPlayingOptions options);
	void showAiIsNotPlaying();
	void showSelfExplodeAnimationOnUnit(Unit unit);
	void fireFromTo(Unit fromUn, Unit toUn);
	void showUiUnitWhichIsAttackedInATownCenter(Unit attacker);
}
