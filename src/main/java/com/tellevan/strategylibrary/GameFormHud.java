/*
 * Builds the heads-up display of a GameForm and turns its touches into game, camera and map-editor
 * actions. initHudButtonsAndTexts creates the bottom text strips and every HUD button and stores
 * them in the shared gameForm.ui object. The other methods later show, hide, recolour or read
 * those same fields, so initHudButtonsAndTexts has to run before them. A typical play-mode handler
 * acts on the action-up event, asks onHudButtonPressIsEnablePress whether presses are allowed,
 * calls onHudButtonPressed, and hands dialogs, toasts and game changes to the Android UI thread
 * with runOnUiThread; scene-graph changes are made under the engine lock, and camera centring is
 * posted to the update thread. Which buttons exist depends on the static GameForm.isModifyMode and
 * isModifyUnitsMode flags: play mode gets turn, shop, unit and weapon-option controls, while the
 * unit editor gets tool buttons whose choice is kept in gameForm.modifyMapTool and drives
 * runMeWithModifyMapTool.
 */
package com.tellevan.strategylibrary;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.HudButtonList;
import com.tellevan.strategylibrary.gui.UnusedUnitManager;
import com.tellevan.strategylibrary.gui.documents.ObjectivesManager;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.gui.hud.ImageDefinition;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.Stack;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class GameFormHud {

	/**
	 * Created once in the constructor from gameForm.ui. It drives the previous and next
	 * unused-unit buttons. nextTurnButtonPressHandler switches its buttons on before the
	 * confirmation dialog and off again when the turn is confirmed.
	 */
	public final UnusedUnitManager unusedUnitManager;

	Text txLoading;

	/**
	 * Horizontal pixel slots counted back from 453 in steps of 42, giving 397, 355 and 313.
	 * initHudButtonsAndTexts hands each slot to two shop buttons, and one button of each pair
	 * (Convert, Stuffy, Incinerate) is checked with canUseOffensiveShopEffects before use.
	 */
	public final int C_SHOP_BUTTON_LEFT_1 = 453 - 56;
	public final int C_SHOP_BUTTON_LEFT_2 = 453 - 98;
	public final int C_SHOP_BUTTON_LEFT_3 = 453 - 140;

	/**
	 * gameForm.ui must already exist, since the unused-unit manager is built from it. No HUD
	 * entity is created here; initHudButtonsAndTexts does that.
	 */
	public GameFormHud(GameForm gameForm) {
		this.gameForm = gameForm;
		this.unusedUnitManager = new UnusedUnitManager(gameForm.ui);
	}

	/**
	 * Creation order matters here. The editor tool buttons must exist before
	 * setModifyMapAutotileing, setModifyMapScrollLock and setModifyMapToolTo change their alpha.
	 * addButtonMenu must come before initHudButtonMenu, which sets that button's visibility. The
	 * SpotTextManager is created before any weapon-option button can call it.
	 */
	public void initHudButtonsAndTexts() {

		// The current-action strip is a text child of a background sprite. It starts hidden, and
		// showHideHudCurrrentAction later replaces the placeholder text, centres it and toggles
		// the sprite and its touch area.
		gameForm.ui.hudTextCurrentAction = new Text(3, 3, gameForm.mFont,
				"Select any tile as WAYPOINT.",
				gameForm.getVertexBufferObjectManager());
		gameForm.ui.hudTextCurrentActionBgSprite = new Sprite(30, 200, 100,
				Ui.hudTextCurrentActionBg.getHeight(),
				Ui.hudTextCurrentActionBg,
				gameForm.getVertexBufferObjectManager());
		// The 30, 200 position and 100 width given to the constructor are overridden at once. y
		// becomes CAMERA_HEIGHT minus the strip image height, so the strip sits flush on the
		// bottom edge, and the width is stretched to the full camera width.
		gameForm.ui.hudTextCurrentActionBgSprite.setPosition(0,
				GameForm.CAMERA_HEIGHT - Ui.hudTextCurrentActionBg.getHeight());
		gameForm.ui.hudTextCurrentActionBgSprite.setWidth(GameForm.CAMERA_WIDTH);
		gameForm.ui.hudTextCurrentActionBgSprite.setVisible(false);
		gameForm.hudContent.attachChild(gameForm.ui.hudTextCurrentActionBgSprite);
		gameForm.ui.hudTextCurrentActionBgSprite.attachChild(gameForm.ui.hudTextCurrentAction);

		// Hidden container for the AI-turn notice. It owns its own bottom strip and text, so
		// toggling this one entity's visibility shows or hides both together.
		gameForm.ui.hudItemAIWorking = new Entity(0, 0);
		gameForm.ui.hudItemAIWorking.setVisible(false);
		gameForm.hudContent.attachChild(gameForm.ui.hudItemAIWorking);

		final Text txLoading = new Text(3, 3, gameForm.mFont,
				Lang.getString(R.string.hud_text_wait_ai_turn),
				gameForm.getVertexBufferObjectManager());
		// Built with the same image, bottom placement and full-width stretch as the current-action
		// strip, so both notices occupy the same band.
		Sprite txBackground = new Sprite(30, 200, 100,
				Ui.hudTextCurrentActionBg.getHeight(),
				Ui.hudTextCurrentActionBg,
				gameForm.getVertexBufferObjectManager());
		txBackground.setPosition(0,
				GameForm.CAMERA_HEIGHT - Ui.hudTextCurrentActionBg.getHeight());
		txBackground.setWidth(GameForm.CAMERA_WIDTH);
		gameForm.ui.hudItemAIWorking.attachChild(txBackground);
		txBackground.attachChild(txLoading);
		txLoading.setScaleCenter(0, 0);
		txLoading.setScale(1);
		// Centring inside the strip: left is half the rounded strip width minus half the text
		// width, and top halves what remains after subtracting 18 from the strip height. For an
		// 800 px wide, 40 px tall strip and a 200 px wide text, this gives left 300 and top 11.
		float left = Math.round(txBackground.getWidth() / 2)
				- txLoading.getWidth() / 2;
		float top = (Ui.hudTextCurrentActionBg.getHeight() - 18) / 2;
		txLoading.setPosition(left, top);

		gameForm.spotTextManager = new SpotTextManager(gameForm);

		// Play-only controls, skipped entirely in map-editor mode.
		if (!GameForm.isModifyMode) {
			addButtonNextTurn();
			addButtonKillUnit();
			addButtonControlUnit();
			addLabelTabPopStats();

		}
		// Unit-editor setup: it loads tile join definitions, takes the default unit type from
		// Defines, builds the ten tool buttons and empties the undo savepoints. It then starts
		// with autotiling on, scroll lock off and the STAMP tool selected.
		if (GameForm.isModifyUnitsMode) {
			LoadTerrain.loadTileJoinDefinitions(gameForm, gameForm.getAssets());

			GameForm.modifyUnitsModeSelectedUnitType = Defines.MAPEDITOR_DEFAULT_UNIT_ID;
			// A default unit id of zero stops startup with a RuntimeException, before
			// addButtonChooseUnit looks up the sample for the selected type to draw its icon.
			if (GameForm.modifyUnitsModeSelectedUnitType == 0) {
				throw new RuntimeException(
						"Error: no DefinesLoader.MAPEDITOR_DEFAULT_UNIT_ID specified");
			}

			addButtonChooseUnit();
			addButtonChooseTerrain();
			addButtonStamp();
			addButtonFill();
			addButtonEraseDecor();
			addButtonEraseUnit();
			addButtonPicker();
			addButtonScrollLock();
			addButtonAutoTile();
			addButtonUndo();
			gameForm.gameManager.undoSavepointClear();
			gameForm.gameFormHud.setModifyMapAutotileing(true);
			gameForm.gameFormHud.setModifyMapScrollLock(false);
			gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);

		}

		// Advances the shared loading progress bar by 5 between building the two groups of
		// buttons.
		gameForm.ui.progressBarManager.addProgress(5);

		// Play-mode buttons, most of which are created hidden by their adders; the shop buttons
		// share the three horizontal slots in pairs.
		if (!GameForm.isModifyMode) {
			addButtonHourglass();
			addButtonFFWW();
			addButtonFFW();
			addButtonShopStrengthen(C_SHOP_BUTTON_LEFT_3);
			addButtonShopCure(C_SHOP_BUTTON_LEFT_2);
			addButtonShopClone(C_SHOP_BUTTON_LEFT_1);
			addButtonShopIncinerate(C_SHOP_BUTTON_LEFT_3);
			addButtonShopStuffy(C_SHOP_BUTTON_LEFT_2);
			addButtonShopConvert(C_SHOP_BUTTON_LEFT_1);
			addButtonWaypoint();
			addButtonUnitInfo();
			addButtonStandGround();
			addButtonMissionBriefing();
			addButtonNextHighlight();
			addButtonMessages();
			// players of network games send each other messages
			gameForm.ui.hudButtonMessages.setVisible(gameForm.game.isNetworkGame);
			addButtonUnitPrev();
			addButtonUnitNext();
		} else {
			// Editor mode must be launched with a GameForm.createThisGame object; without it,
			// initialisation stops with a RuntimeException.
			if (GameForm.createThisGame == null) {
				throw new RuntimeException(
						"MODIFY mode and no game to create!!! (gameForm means do not call the game with continueing the map, reset it by making a create map object an launch that way");
			}
		}

		// The zoom, More and menu buttons are built in both modes; addButtonMore hides the More
		// button itself in editor mode.
		addButtonZoomIn();
		addButtonZoomOut();
		addButtonMoreAndContainedButtons();

		addButtonMenu();
		initHudButtonMenu();

	}

	/**
	 * The list must be created after the More button and before the three contained buttons,
	 * because each of their adders ends with hudButtonListMore.add. Calling this again replaces
	 * the list and its buttons with fresh ones.
	 */
	public void addButtonMoreAndContainedButtons() {

		addButtonMore();
		gameForm.ui.hudButtonListMore = new HudButtonList();
		addButtonSelectWarFactories();
		addButtonShowProductions();
		addButtonLeaveTC();
		// the list starts closed: More opens it
		gameForm.ui.hudButtonListMore.hideAll();
	}

	/**
	 * Stats label placed at the x, y of layout image TEXTURE_HUD_IMG_LABEL1 and scaled by its
	 * scale about the top-left corner. A touch release opens the logged player's stats page on the
	 * UI thread, and every touch is reported as handled.
	 */
	private void addLabelTabPopStats() {

		final ImageDefinition imgDef = gameForm.layoutManager
				.getImgDef("TEXTURE_HUD_IMG_LABEL1");
		gameForm.ui.hudImageLabel = new HudLabel(imgDef.x, imgDef.y,
				imgDef.txHolder.getTextureAndLoadIfNecessary(
						gameForm.getTextureManager(), null), gameForm) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					GameFormHud.this.gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DocHandler.showPlayerStatsHTML(GameFormHud.this.gameForm,
									GameFormHud.this.gameForm.game.getLoggedPlayer());
						}
					});
				}
				return true;
			}

		};

		// The label is attached to hudContent and registered as a touch area while the engine lock
		// is held, so the engine's update thread does not walk or touch-test the HUD tree while it
		// changes.
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		gameForm.hudContent.attachChild(gameForm.ui.hudImageLabel);
		gameForm.hud.registerTouchArea(gameForm.ui.hudImageLabel);
		lock.unlock();

		gameForm.ui.hudImageLabel.setScaleCenter(0, 0);
		gameForm.ui.hudImageLabel.setScale(imgDef.scale);

		// Label texts and decorative images are created only after the label has its final scale.
		gameForm.ui.hudImageLabel.createLabelTexts();
		gameForm.ui.hudImageLabel.createDecorImages();
	}

	/**
	 * The menu button skips onHudButtonPressIsEnablePress, so it answers even while other HUD
	 * presses are blocked. Its visibility is decided by initHudButtonMenu from the preferences.
	 */
	public void addButtonMenu() {

		gameForm.ui.hudButtonMenu = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_BUTTON_MENU")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);

					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// menuButtonClicked builds an Android dialog, so it is posted to the
							// UI thread instead of running on the touch thread.
							GameFormHud.this.menuButtonClicked();
						}
					});

				}
				return true;
			}
		};

	}

	/**
	 * Toggles the production indicator flag in gameForm.ui, redraws the production highlights for
	 * the new value and closes the More list. The same toast appears whether the indicator was
	 * turned on or off.
	 */
	public void addButtonShowProductions() {
		final HudButton hudButton = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_SHOW_PRODUCTIONS")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// While presses are disabled, returning false reports the touch as unhandled,
				// which lets AndEngine offer it to other touch areas. The same guard opens most
				// play-mode handlers.
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(gameForm,
									R.string.hud_button_show_productions,
									Toast.LENGTH_SHORT).show();

							gameForm.ui.setNeedProductionIndicator(!gameForm.ui
									.isNeedProductionIndicator());
							ProductionIndicator
									.refreshProductionHighlights(gameForm);
							gameForm.ui.hudButtonListMore.hideAll();
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonListMore.add(hudButton);
	}

	/**
	 * After a confirmation, hands the highlighted own town centre to the neutral player, or
	 * explains why it cannot. Nothing happens unless isHighlightedSingleUnit holds.
	 */
	public void addButtonLeaveTC() {
		final HudButton hudButton = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_PASS_OWNERSHIP")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (gameForm.ui.highLight
									.isHighlightedSingleUnit()) {
								final Unit tc = gameForm.ui.highLight
										.getHighlightedOnlyUnit();
								Player.BuildingsStats stat = tc.getPlayer()
										.countBuildings(-1);
								String msg = null;
								// Refusal reasons are tested in order, and the first match wins:
								// carrying units, producing, any building limit exceeded according
								// to countBuildings, and a TCs count of zero. A unit that is not a
								// TC, or is not owned by the observing player, gets the no-TC
								// message instead.
								if (tc != null
										&& tc.isTC()
										&& tc.getPlayer() == gameForm.game.turnHandler.currentObservingPlayer) {
									if (tc.isCarryingCurrently()) {
										msg = Lang.getString(R.string.hud_button_pass_carrying);
									} else if (tc.isProducingCurrently()) {
										msg = Lang.getString(R.string.hud_button_pass_no_production);
									} else if (stat.isAnyExceeded()) {
										msg = Lang.getString(R.string.hud_button_pass_factory_exceeded);
									} else if (stat.TCs == 0) {
										msg = Lang.getString(R.string.hud_button_pass_last_tc);
									}
								} else {
									msg = Lang.getString(R.string.hud_button_pass_no_tc);
								}
								// A refusal shows an information dialog with its Cancel button
								// hidden, so OK only closes it.
								if (msg != null) {
									final VisualPack.ArtDialog a = VisualPack.ArtDialog
											.makeArtDialog(gameForm);
									a.txtTitle
											.setText(R.string.hud_button_pass_title);
									a.txtMsg.setText(msg);
									a.btCancel.setVisibility(View.GONE);
									a.btOK.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											a.cancel();

										}
									});
									a.show();
								} else {
									final VisualPack.ArtDialog a = VisualPack.ArtDialog
											.makeArtDialog(gameForm);
									a.txtTitle
											.setText(R.string.hud_button_pass_title);
									a.txtMsg.setText(R.string.hud_button_pass_ask_sure);
									a.btOK.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Ownership is handed to game.playerNeutral through
											// actionOccupyInner, which also receives the unit's
											// current owner; the first argument is null.
											tc.actionOccupyInner(null,
													tc.map.game.playerNeutral,
													tc.getPlayer());
											a.cancel();

										}
									});
									a.show();
								}

							}
						}
					});

				}
				return true;

			}
		};

		gameForm.ui.hudButtonListMore.add(hudButton);
	}

	/**
	 * Opens, on the UI thread, a dialog with the objectives taken from the game's triggers. The
	 * button starts visible, and setButtonsForMutilselectMode swaps it with the waypoint button
	 * while several units are selected.
	 */
	public void addButtonMissionBriefing() {
		gameForm.ui.hudButtonObjectives = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MISSION_BRIEFING")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ObjectivesManager.displayObjectivesDialog(
									gameForm,
									TriggerManager
											.getObjectives(gameForm.game
													.getTriggers()));
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonObjectives.setVisible(true);
	}

	/**
	 * Multi-selects every unit of the current player, as returned by getAllPlayerUnits with
	 * argument 3, that is producing a unit whose sample has power above zero. The old highlight is
	 * cleared first, so only these factories end up selected.
	 */
	public void addButtonSelectWarFactories() {

		final HudButton hudButton = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_SELECT_WAR_FACTORIES")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Toast.makeText(gameForm,
									R.string.hud_button_select_all_war_factories,
									Toast.LENGTH_SHORT).show();

							gameForm.ui.highLight.hideHighlight();
							for (Unit unit : gameForm.game.mWorldMap
									.getAllPlayerUnits(
											gameForm.game.turnHandler
													.getCurrentPlayer(), 3)) {
								if (unit.isProducingCurrently()
										&& UnitSamples
												.getSample(
														unit.currentlyBuilding
																.getCreateUnitType()).power > 0) {
									gameForm.ui.highLight
											.multiSelectAddUnit(unit);
								}
							}

							// Outside editor mode, a non-empty selection switches to the
							// multiselect layout. This makes the waypoint button reachable, and it
							// enters MULTI waypoint mode when no single unit is highlighted.
							if (!GameForm.isModifyMode
									&& gameForm.ui.highLight
											.isHighlightedAnyUnit()) {
								GameFormHud.this.setButtonsForMutilselectMode(true);
							}
							gameForm.ui.hudButtonListMore.hideAll();
						}
					});

				}

				return true;
			}
		};
		gameForm.ui.hudButtonListMore.add(hudButton);
	}

	/**
	 * True shows the waypoint button and hides the objectives button; false does the reverse. Both
	 * buttons are created only in play mode, so this must not be called in the editor.
	 */
	public void setButtonsForMutilselectMode(boolean mutiselect) {

		gameForm.ui.hudButtonObjectives.setVisible(!mutiselect);
		gameForm.ui.hudButtonSetWaypoint.setVisible(mutiselect);

	}

	/**
	 * Toggles the contained list rather than setting it, so a second press closes it again. No
	 * enable check applies, and the button is hidden in editor mode.
	 */
	public void addButtonMore() {

		gameForm.ui.hudButtonMore = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_MORE")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.ui.hudButtonListMore.invertVisible();
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMore.setVisible(!GameForm.isModifyMode);
	}

	/**
	 * Steps to the previous unused unit through unusedUnitManager. The button is created hidden;
	 * nextTurnButtonPressHandlerUnusedUnits is where the manager is asked to show its buttons.
	 */
	public void addButtonUnitPrev() {
		gameForm.ui.hudButtonUnitPrev = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_BUTT_UNIT_PREV")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GameFormHud.this.unusedUnitManager.buttonPressed(
									UnusedUnitManager.EPrevNext.PREV, true);

						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonUnitPrev.setVisible(false);
	}

	/**
	 * Works like the previous-unit button but with NEXT; both pass true as the second argument to
	 * buttonPressed.
	 */
	public void addButtonUnitNext() {
		gameForm.ui.hudButtonUnitNext = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_BUTT_UNIT_NEXT")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GameFormHud.this.unusedUnitManager.buttonPressed(
									UnusedUnitManager.EPrevNext.NEXT, true);

						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonUnitNext.setVisible(false);
	}

	/**
	 * Runs zoomOut directly on the touch thread with both flags false. The zoom drops by 0.2, is
	 * clamped to at least 0.2, and the camera speed limit follows the new value.
	 */
	public void addButtonZoomOut() {
		gameForm.ui.hudButtonZoomOut = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDZoomOut")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.gameFormHud
							.zoomOut(false, false);

				}
				return true;
			}
		};
		gameForm.ui.hudButtonZoomOut.setVisible(true);
	}

	/**
	 * Adds 0.2 to the current zoom and clamps it to 1.6: from 1.5 the sum 1.7 is cut to 1.6, and
	 * from 1.6 a press changes nothing. A factor above 1 also lifts the camera speed limit in
	 * setZoomFactorAndVelocity.
	 */
	public void addButtonZoomIn() {
		gameForm.ui.hudButtonZoomIn = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDZoomIn")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);

					float zoomfactor = gameForm.mCamera.getZoomFactor() + 0.2f;
					zoomfactor = GameFormHud.this.normalizeZoomFactor(zoomfactor);

					GameFormHud.this.setZoomFactorAndVelocity(zoomfactor, false);

				}
				return true;
			}
		};
		gameForm.ui.hudButtonZoomIn.setVisible(true);
	}

	/**
	 * The camera speed limit is 1000 on both axes only when not_fit_map is false and the zoom is
	 * at most 1; otherwise it is raised to 1000000000. For example, zoom 0.8 with false gives
	 * 1000, while zoom 1.2 with false or zoom 0.8 with true gives 1000000000.
	 */
	public void setZoomFactorAndVelocity(float zoomfactor, boolean not_fit_map) {
		gameForm.mCamera.setZoomFactor(zoomfactor);
		float maxVel = 1000;
		if (not_fit_map) {
			maxVel = 1000000000;
		} else {
			if (zoomfactor > 1) {
				maxVel = 1000000000;
			}
		}

		gameForm.mCamera.setMaxVelocity(maxVel, maxVel);
	}

	/**
	 * True only when the value already lies within 0.2 to 1.6, because normalizeZoomFactor returns
	 * such values unchanged. For example, 1.7 normalizes to 1.6, which differs, so 1.7 is invalid.
	 */
	public boolean isZoomFactorValid(float zoomfactor) {
		return (normalizeZoomFactor(zoomfactor) == zoomfactor) ? true : false;
	}

	/**
	 * Out-of-range factors are ignored rather than clamped, so the camera keeps its current zoom.
	 * Valid factors are applied with the normal speed rule.
	 */
	public void zoomByFactor(float zoomfactor) {
		if (isZoomFactorValid(zoomfactor)) {
			setZoomFactorAndVelocity(zoomfactor, false);
		}
	}

	/**
	 * Calls gameForm.ui.showMessagesActivity directly in the touch handler, without runOnUiThread.
	 * The button is created hidden, and initHudButtonsAndTexts then shows it only for network
	 * games.
	 */
	public void addButtonMessages() {
		gameForm.ui.hudButtonMessages = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDMessages")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.ui.showMessagesActivity();
				}
				return true;
			}
		};
		gameForm.ui.hudButtonMessages.setVisible(false);
	}

	/**
	 * When isHighlightedSingleUnit holds, the highlight is rebuilt for that unit's UI object with
	 * arguments false and 0. With no single highlighted unit, the press does nothing.
	 */
	public void addButtonNextHighlight() {
		gameForm.ui.hudButtonNextHighlight = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("imgHUDNextHighlight")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					if (gameForm.ui.highLight.isHighlightedSingleUnit()) {
						Unit u = gameForm.ui.highLight
								.getHighlightedOnlyUnit();
						gameForm.ui.highLight.showHighlightForUnit(
								(Ui.UiUnit) u.uiReference, false, 0);
					}

				}
				return true;
			}
		};
		gameForm.ui.hudButtonNextHighlight.setVisible(false);
	}

	/**
	 * Asks for confirmation before switching the single highlighted unit to stand-ground stance
	 * and clearing the highlight.
	 */
	public void addButtonStandGround() {
		gameForm.ui.hudButtonStandGround = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDStandGround")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					if (gameForm.ui.highLight.isHighlightedSingleUnit()) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final VisualPack.ArtDialog a = VisualPack.ArtDialog
										.makeArtDialog(gameForm);
								a.txtTitle.setText(R.string.ZTS_Confirmation);
								a.txtMsg.setText(R.string.dialog_sure_stand_ground2);
								a.btOK.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// The unit is read again when OK is tapped, so the stance
										// goes to whatever is highlighted then. A null result only
										// closes the dialog.
										Unit u = gameForm.ui.highLight
												.getHighlightedOnlyUnit();
										if (u != null) {
											u.stanceToStandGround();
											gameForm.ui.highLight
													.hideHighlight();
										}

										a.cancel();
									}
								});
								a.show();
							}
						});

					}

				}
				return true;
			}
		};
		gameForm.ui.hudButtonStandGround.setVisible(false);
	}

	public void addButtonUnitInfo() {
		gameForm.ui.hudButtonUnitInfo = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDUnitInfo")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				// This flag is cleared on every touch of the button, whether press or release and
				// even when presses are blocked, because it runs before the enable check.
				gameForm.game.USER_WIN_GAME_ON_NEXT_CHECK = false;
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (gameForm.ui.highLight.isHighlightedSingleUnit()) {
								// Unit samples are initialised on demand, with the form as
								// context, before the stats page reads them.
								if (UnitSamples.isSamplesUnInitialized()) {
									Game.units.setContext(gameForm);
									UnitSamples.initSamplesNOT_USED(null, false);
								}
								Unit u = gameForm.ui.highLight
										.getHighlightedOnlyUnit();
								DocHandler.showUnitStatsHTML(gameForm, -1, u);

							}

						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonUnitInfo.setVisible(false);
	}

	/**
	 * With one highlighted unit, the waypoint is set for that unit alone; with none, MULTI mode is
	 * entered with a null unit. The unit info box is hidden in both cases.
	 */
	public void addButtonWaypoint() {
		gameForm.ui.hudButtonSetWaypoint = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDWaypoint")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					Unit singleHighlightedUnit = gameForm.ui.highLight
							.getHighlightedOnlyUnit();

					if (singleHighlightedUnit != null) {
						// - single unit waypoint request
						gameForm.waypointModeHandler.setWaypointMode(
								WaypointModeHandler.EWaypointModeHandlerModes.SINGLE,
								singleHighlightedUnit);

					} else {
						// - no unit to send: multi unit select mode
						gameForm.waypointModeHandler.setWaypointMode(
								WaypointModeHandler.EWaypointModeHandlerModes.MULTI, null);
					}
					gameForm.adh.hideUnitInfoBox(gameForm);
				}

				return true;
			}
		};
		gameForm.ui.hudButtonSetWaypoint.setVisible(false);

	}

	/**
	 * The Convert item works only when canUseOffensiveShopEffects allows it; otherwise the press
	 * is reported with false and nothing else happens. When allowed, confirming converts the
	 * highlighted unit to the current player, consumes the item for the observing player, clears
	 * the highlight and hides this button.
	 */
	public void addButtonShopConvert(int posXpx) {

		gameForm.ui.hudButtonShopConvert = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDShopConvert")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					if (gameForm.canUseOffensiveShopEffects()) {
						onHudButtonPressed(true, true);

						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								final VisualPack.ArtDialog a = VisualPack.ArtDialog
										.makeArtDialog(gameForm);
								a.txtTitle
										.setText(R.string.hud_button_ask_sure_spell_title);
								a.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);
								a.btOK.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// The target is the unit highlighted when OK is tapped,
										// not when the button was pressed. The item is consumed
										// only after the effect has been applied.
										gameForm.ui.highLight
												.getHighlightedOnlyUnit()
												.applyConvert(
														gameForm.game.turnHandler.getCurrentPlayer(),
														true, null);
										gameForm.consumeShopItemInGame(
												ShopItems.getSpecShopItem(
														ShopItems.ShopItem.ESpec.SHOP_CONVERT).id,
												gameForm.game.turnHandler.currentObservingPlayer);
										gameForm.ui.highLight.hideHighlight();
										// The click listener already runs on the UI thread, where
										// runOnUiThread executes the toast at once instead of
										// queueing it.
										gameForm.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														gameForm,
														R.string.game_button_item_used,
														Toast.LENGTH_SHORT)
														.show();
											}
										});

										gameForm.ui.hudButtonShopConvert
												.setVisible(false);
										a.cancel();
									}
								});
								a.show();

							}
						});

					} else {
						onHudButtonPressed(false, true);
					}
				}
				return true;
			}
		};
		gameForm.ui.hudButtonShopConvert.setVisible(false);
	}

	/**
	 * Same flow as Convert with the SHOP_STUFFY_DOLL item, except that the highlight is left in
	 * place after use.
	 */
	public void addButtonShopStuffy(int posXpx) {

		gameForm.ui.hudButtonShopStuffy = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDShopStuffy")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					if (gameForm.canUseOffensiveShopEffects()) {
						onHudButtonPressed(true, true);

						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								final VisualPack.ArtDialog a = VisualPack.ArtDialog
										.makeArtDialog(gameForm);
								a.txtTitle
										.setText(R.string.hud_button_ask_sure_spell_title);
								a.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);
								a.btOK.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										gameForm.ui.highLight
												.getHighlightedOnlyUnit()
												.applyShopStuffy();
										gameForm.consumeShopItemInGame(
												ShopItems.getSpecShopItem(
														ShopItems.ShopItem.ESpec.SHOP_STUFFY_DOLL).id,
												gameForm.game.turnHandler.currentObservingPlayer);
										gameForm.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														gameForm,
														R.string.game_button_item_used,
														Toast.LENGTH_SHORT)
														.show();
											}
										});

										gameForm.ui.hudButtonShopStuffy
												.setVisible(false);
										a.cancel();
									}
								});
								a.show();

							}
						});

					} else {
						onHudButtonPressed(false, true);
					}
				}
				return true;
			}
		};
		gameForm.ui.hudButtonShopStuffy.setVisible(false);
	}

	/**
	 * Same flow as Convert with SHOP_INCINERATE: offensive check, confirmation, apply, consume,
	 * clear the highlight and hide the button.
	 */
	public void addButtonShopIncinerate(int posXpx) {

		gameForm.ui.hudButtonShopIncinerate = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("imgHUDShopIncinerate")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					if (gameForm.canUseOffensiveShopEffects()) {
						onHudButtonPressed(true, true);
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								final VisualPack.ArtDialog a = VisualPack.ArtDialog
										.makeArtDialog(gameForm);
								a.txtTitle
										.setText(R.string.hud_button_ask_sure_spell_title);
								a.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);
								a.btOK.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										gameForm.ui.highLight
												.getHighlightedOnlyUnit()
												.applyShopIncinerate();
										gameForm.consumeShopItemInGame(
												ShopItems.getSpecShopItem(
														ShopItems.ShopItem.ESpec.SHOP_INCINERATE).id,
												gameForm.game.turnHandler.currentObservingPlayer);
										gameForm.ui.highLight.hideHighlight();
										gameForm.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														gameForm,
														R.string.game_button_item_used,
														Toast.LENGTH_SHORT)
														.show();
											}
										});

										gameForm.ui.hudButtonShopIncinerate
												.setVisible(false);
										a.cancel();
									}
								});
								a.show();

							}
						});

					} else {
						onHudButtonPressed(false, true);
					}
				}
				return true;
			}
		};
		gameForm.ui.hudButtonShopIncinerate.setVisible(false);
	}

	/**
	 * Clone has no offensive check. applyCloneYourself reports success, and only on success are
	 * the item consumed, the button hidden and the highlight cleared. A failure keeps the item and
	 * button and shows the no-room toast instead.
	 */
	public void addButtonShopClone(int posXpx) {

		gameForm.ui.hudButtonShopClone = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDShopClone")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {

					onHudButtonPressed(true, true);

					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							final VisualPack.ArtDialog a = VisualPack.ArtDialog
									.makeArtDialog(gameForm);
							a.txtTitle
									.setText(R.string.hud_button_ask_sure_spell_title);
							a.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);
							a.btOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									int resultText = R.string.game_button_item_used;
									if (gameForm.ui.highLight
											.getHighlightedOnlyUnit()
											.applyCloneYourself()) {

										gameForm.consumeShopItemInGame(
												ShopItems.getSpecShopItem(
														ShopItems.ShopItem.ESpec.SHOP_CLONE).id,
												gameForm.game.turnHandler.currentObservingPlayer);
										gameForm.ui.hudButtonShopClone
												.setVisible(false);
										gameForm.ui.highLight.hideHighlight();

									} else {
										resultText = R.string.game_button_item_clone_no_room_for_it;
									}
									// The chosen text is copied to a final local so the inner
									// Runnable may capture it.
									final int msgFinal = resultText;
									gameForm.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(gameForm, msgFinal,
													Toast.LENGTH_SHORT).show();
										}
									});

									a.cancel();
								}
							});
							a.show();

						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonShopClone.setVisible(false);
	}

	/**
	 * Cure needs no offensive check. Confirming applies it to the highlighted unit, consumes
	 * SHOP_CURE and hides the button, leaving the highlight in place.
	 */
	public void addButtonShopCure(int posXpx) {
		gameForm.ui.hudButtonShopCure = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDShopCure")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, true);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final VisualPack.ArtDialog a = VisualPack.ArtDialog
									.makeArtDialog(gameForm);
							a.txtTitle
									.setText(R.string.hud_button_ask_sure_spell_title);
							a.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);
							a.btOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									gameForm.ui.highLight
											.getHighlightedOnlyUnit()
											.applyShopCure();
									gameForm.consumeShopItemInGame(
											ShopItems
													.getSpecShopItem(
															ShopItems.ShopItem.ESpec.SHOP_CURE).id,
											gameForm.game.turnHandler.currentObservingPlayer);
									gameForm.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													gameForm,
													R.string.game_button_item_used,
													Toast.LENGTH_SHORT).show();
										}
									});

									gameForm.ui.hudButtonShopCure
											.setVisible(false);
									a.cancel();
								}
							});
							a.show();

						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonShopCure.setVisible(false);
	}

	/**
	 * Strengthen follows the Cure flow with SHOP_STRENGTH.
	 */
	public void addButtonShopStrengthen(int posXpx) {

		gameForm.ui.hudButtonShopStrengthen = new HudButton(gameForm.ui,
				gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDShopStrengthen")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, true);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							final VisualPack.ArtDialog a = VisualPack.ArtDialog
									.makeArtDialog(gameForm);
							a.txtTitle
									.setText(R.string.hud_button_ask_sure_spell_title);
							a.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);
							a.btOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									gameForm.ui.highLight
											.getHighlightedOnlyUnit()
											.applyShopStrengthen();
									gameForm.consumeShopItemInGame(
											ShopItems.getSpecShopItem(
													ShopItems.ShopItem.ESpec.SHOP_STRENGTH).id,
											gameForm.game.turnHandler.currentObservingPlayer);
									gameForm.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													gameForm,
													R.string.game_button_item_used,
													Toast.LENGTH_SHORT).show();
										}
									});

									gameForm.ui.hudButtonShopStrengthen
											.setVisible(false);
									a.cancel();
								}
							});
							a.show();

						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonShopStrengthen.setVisible(false);
	}

	/**
	 * Switches the UI to the NO_ANIM skip mode and then hides itself, so it acts once until shown
	 * again. No enable check applies, so it works while other presses are blocked.
	 */
	public void addButtonFFW() {
		gameForm.ui.hudButtonFFW = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_FFW")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.ui.startStopUserNoNeedsAnimations(Game.EAnimSkip.NO_ANIM);
							Toast.makeText(gameForm, R.string.game_button_ffw,
									Toast.LENGTH_SHORT).show();
							gameForm.ui.hudButtonFFW.setVisible(false);
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonFFW.setVisible(false);
	}

	/**
	 * Releases the progress bar before switching to the NO_VISIBILITY skip mode, then hides itself
	 * like the single fast-forward button.
	 */
	public void addButtonFFWW() {
		gameForm.ui.hudButtonFFWWWWWW = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_FFWWWW")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.ui.progressBarManager.release();
							gameForm.ui.startStopUserNoNeedsAnimations(Game.EAnimSkip.NO_VISIBILITY);
							Toast.makeText(gameForm,
									R.string.game_button_ultra_ffw,
									Toast.LENGTH_SHORT).show();
							gameForm.ui.hudButtonFFWWWWWW.setVisible(false);
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonFFWWWWWW.setVisible(false);
	}

	/**
	 * Display-only button: every touch is swallowed and nothing happens. It starts hidden.
	 */
	public void addButtonHourglass() {
		gameForm.ui.hudHourGlass = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_BUTT_NEXTTURN_ANIM")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				return true;
			}
		};
		gameForm.ui.hudHourGlass.setVisible(false);

	}

	/**
	 * Leaves any active waypoint mode by setting NONE before the last undo savepoint is loaded
	 * back into the game.
	 */
	private void addButtonUndo() {
		gameForm.ui.hudButtonMapEditUndo = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_UNDO")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (gameForm.waypointModeHandler.isWayPointMode()) {
								gameForm.waypointModeHandler.setWaypointMode(
										WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
							}
							gameForm.gameManager.undoSavepointLoad(gameForm.game);
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditUndo.setVisible(true);

	}

	/**
	 * Flips the autotile flag through setModifyMapAutotileing, so the flag and the button's alpha
	 * stay in step.
	 */
	private void addButtonAutoTile() {
		gameForm.ui.hudButtonMapEditAutotileing = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_AUTOTILEING")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							gameForm.gameFormHud
									.setModifyMapAutotileing(!gameForm.modifyMapAutotileing);
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditAutotileing.setVisible(true);

	}

	/**
	 * Same pattern as autotile, applied to the scroll-lock flag and its button.
	 */
	private void addButtonScrollLock() {

		gameForm.ui.hudButtonMapEditLockScroll = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.gameFormHud
									.setModifyMapScrollLock(!gameForm.modifyMapScrollLocked);
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditLockScroll.setVisible(true);

	}

	/**
	 * Selects the PICK tool and switches to unit editing. If no waypoint mode is active, it also
	 * enters MAP_EDITOR_UNIT_PUT placement mode.
	 */
	private void addButtonPicker() {

		gameForm.ui.hudButtonMapEditPicker = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_PICK")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.gameFormHud
									.setModifyMapToolTo(GameForm.EModifyMapTool.PICK);
							GameForm.modifyTerrainMode = false;
							if (!gameForm.waypointModeHandler.isWayPointMode()) {
								gameForm.waypointModeHandler
										.setWaypointMode(
												WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT,
												null);
							}
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditPicker.setVisible(true);

	}

	/**
	 * Same as the picker but selects ERASE_UNIT.
	 */
	private void addButtonEraseUnit() {

		gameForm.ui.hudButtonMapEditEraseUnit = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_ERASE_UNIT")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.gameFormHud
									.setModifyMapToolTo(GameForm.EModifyMapTool.ERASE_UNIT);
							GameForm.modifyTerrainMode = false;
							if (!gameForm.waypointModeHandler.isWayPointMode()) {
								gameForm.waypointModeHandler
										.setWaypointMode(
												WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT,
												null);
							}
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditEraseUnit.setVisible(true);
	}

	/**
	 * Same as the picker but selects ERASE_DECOR and switches GameForm.modifyTerrainMode on
	 * instead of off.
	 */
	private void addButtonEraseDecor() {

		gameForm.ui.hudButtonMapEditEraseDecor = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_ERASE_DECOR")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.gameFormHud
									.setModifyMapToolTo(GameForm.EModifyMapTool.ERASE_DECOR);
							GameForm.modifyTerrainMode = true;
							if (!gameForm.waypointModeHandler.isWayPointMode()) {
								gameForm.waypointModeHandler
										.setWaypointMode(
												WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT,
												null);
							}
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditEraseDecor.setVisible(true);

	}

	/**
	 * Only selects the FILL tool, leaving the editing layer and placement mode as they are.
	 * runMeWithModifyMapTool then flood-fills from the tapped tile.
	 */
	private void addButtonFill() {
		gameForm.ui.hudButtonMapEditFill = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_FILL")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gameForm.gameFormHud
									.setModifyMapToolTo(GameForm.EModifyMapTool.FILL);
						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditFill.setVisible(true);

	}

	/**
	 * Only selects the STAMP tool, leaving the editing layer and placement mode unchanged.
	 */
	private void addButtonStamp() {

		gameForm.ui.hudButtonMapEditStamp = new HudButton(gameForm.ui,
				gameForm, gameForm.layoutManager
						.getBtnDef("TEXTURE_HUD_MAPEDIT_STAMP")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							gameForm.gameFormHud
									.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);

						}
					});

				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditStamp.setVisible(true);

	}

	/**
	 * A release while not placing enters MAP_EDITOR_UNIT_PUT with terrain editing on. A release
	 * while already placing leaves that mode and opens the terrain list for the selected
	 * definition's layer, so the button alternates between painting and choosing. Before either
	 * case, the tool is reset to STAMP on the touch thread.
	 */
	private void addButtonChooseTerrain() {

		final ButtonDefinition buttonDef = gameForm.layoutManager
				.getBtnDef("addButtonChooseTerrain");
		gameForm.ui.hudButtonMapEditTerrain = new HudButton(gameForm.ui,
				gameForm, buttonDef) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);
					// change to stamp at all times !
					gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);

					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The old flag is read before it is forced to true, so the cleanup
							// below can tell a switch from unit editing apart from a repeat press.
							final boolean wasModifyTerrainMode = GameForm.modifyTerrainMode;
							GameForm.modifyTerrainMode = true;
							if (gameForm.waypointModeHandler.isWayPointMode()) {
								gameForm.waypointModeHandler.setWaypointMode(
										WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);

								// Unit textures are dropped only when the previous press had unit
								// editing active.
								if (!wasModifyTerrainMode) {
									gameForm.ui.cleanupUnusedUnitTextures();
								}

								UiDialogs dialogs = new UiDialogs(
										gameForm);
								dialogs.showDialogBuildForMapEditingTerrain(GameForm.modifyTerrainModeSelectedTerrainDefinition.layer);

							} else {
								gameForm.waypointModeHandler
										.setWaypointMode(
												WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT,
												null);

							}

						}
					});

				} else {
					// A press down while placing only shows the hint about the terrain list.
					if (pSceneTouchEvent.isActionDown()) {
						if (gameForm.waypointModeHandler.isWayPointMode()) {
							gameForm.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											gameForm,
											R.string.map_edit_button_show_terrainlist,
											Toast.LENGTH_SHORT).show();

								}
							});
						}
					}
				}
				return true;
			}
		};
		gameForm.ui.hudButtonMapEditTerrain.setVisible(true);
		// The initial terrain is the entry at index 1 of Maps.terrainTileDefinitions, so at least
		// two definitions must be loaded. Its prepared texture becomes the button's icon.
		GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions
				.get(Maps.terrainTileDefinitions.keyAt(1));
		TerrainTileDefinition tTD = GameForm.modifyTerrainModeSelectedTerrainDefinition;
		gameForm.ui.hudButtonMapEditTerrain.setOverTexture(PreparedTextures.get(
				gameForm, gameForm.getTextureManager(), tTD.imgPrepTextureID),
				buttonDef);

	}

	/**
	 * Mirror of the terrain button for units: placing alternates with the unit list, terrain
	 * editing is switched off, and terrain textures are dropped when coming from terrain editing.
	 * The list dialog is opened with null, false, 1, 1.
	 */
	private void addButtonChooseUnit() {

		gameForm.ui.hudButtonMapEditUnit = new HudButton(gameForm.ui,
				gameForm,
				gameForm.layoutManager.getBtnDef("addButtonChooseUnit")) {

			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);

					// change to stamp at all times !
					gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);

					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Read before the flag is cleared, so terrain textures are cleaned
							// only on a real switch from terrain editing.
							final boolean wasModifyTerrainMode = GameForm.modifyTerrainMode;
							GameForm.modifyTerrainMode = false;

							if (gameForm.waypointModeHandler.isWayPointMode()) {
								gameForm.waypointModeHandler.setWaypointMode(
										WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);

								if (wasModifyTerrainMode) {
									gameForm.ui.cleanupUnusedTerrainTextures();
								}

								UiDialogs dialogs = new UiDialogs(
										gameForm);
								dialogs.showDialogBuildForMapEditing(null,
										false, 1, 1);
							} else {
								gameForm.waypointModeHandler
										.setWaypointMode(
												WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT,
												null);

							}

						}
					});
				} else {
					if (pSceneTouchEvent.isActionDown()) {
						if (gameForm.waypointModeHandler.isWayPointMode()) {
							gameForm.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											gameForm,
											R.string.map_edit_button_show_unitslist,
											Toast.LENGTH_SHORT).show();

								}
							});
						}
					}
				}

				return true;
			}

		};
		gameForm.ui.hudButtonMapEditUnit.setVisible(true);
		// Draws the selected unit type on the button right away.
		setHudButtonMapEditUnit();

	}

	/**
	 * Deletes the highlighted unit. In unit-editor mode this happens at once, after an undo
	 * savepoint is stored. Otherwise a non-TC unit is deleted after confirmation and logged as a
	 * DELETE_UNIT action, while a TC is ignored without any message.
	 */
	private void addButtonKillUnit() {
		gameForm.ui.hudButtonKillUnit = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDKillUnit")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);

					if (gameForm.ui.highLight.isHighlightedSingleUnit()) {

						// The unit is captured at touch time, so the dialog acts on it even if the
						// highlight changes before OK.
						final Unit highlightedUnit = gameForm.ui.highLight
								.getHighlightedOnlyUnit();
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (GameForm.isModifyUnitsMode) {
									gameForm.ui.highLight.hideHighlight();
									gameForm.ui.highLightPath.hidePath();
									gameForm.gameManager
											.undoSavepointSet(gameForm.game);
									gameForm.game.mWorldMap
											.deleteUnit(highlightedUnit, null);

								} else {

									if (!highlightedUnit.isTC()) {
										final VisualPack.ArtDialog a = VisualPack.ArtDialog
												.makeArtDialog(gameForm);
										a.txtTitle
												.setText(R.string.ZTS_Confirmation);
										a.txtMsg.setText(R.string.dialog_ask_really_del_unit);
										a.btOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {

												gameForm.ui.highLight
														.hideHighlight();
												gameForm.ui.highLightPath
														.hidePath();

												// The action is recorded with the unit's id before
												// deleteUnit removes the unit from the world map.
												ActionListManager.addAction(
														gameForm.game,
														Action.EActionTypes.DELETE_UNIT,
														highlightedUnit.getId());

												gameForm.game.mWorldMap
														.deleteUnit(highlightedUnit, null);

												a.cancel();

											}
										});
										a.btCancel
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														a.cancel();
													}
												});
										a.show();

									}

								}

							}
						});
					}

				}
				return true;
			}
		};
		gameForm.ui.hudButtonKillUnit.setVisible(false);
	}

	/**
	 * After confirmation, converts the highlighted unit to the observing player with false as the
	 * second argument. The Convert shop item, by contrast, passes true and consumes an item.
	 */
	private void addButtonControlUnit() {
		gameForm.ui.hudButtonControlUnit = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDControlUnit")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
					return false;
				}

				if (pSceneTouchEvent.isActionUp()) {
					onHudButtonPressed(true, false);

					if (gameForm.ui.highLight.isHighlightedSingleUnit()) {

						final Unit highlightedUnit = gameForm.ui.highLight
								.getHighlightedOnlyUnit();
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								final VisualPack.ArtDialog a = VisualPack.ArtDialog
										.makeArtDialog(gameForm);
								a.txtTitle.setText(R.string.ZTS_Confirmation);
								a.txtMsg.setText(R.string.dialog_ask_really_control_unit);
								a.btOK.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										gameForm.ui.highLight.hideHighlight();
										gameForm.ui.highLightPath.hidePath();

										highlightedUnit.applyConvert(
												gameForm.game.turnHandler.currentObservingPlayer,
												false, null);

										a.cancel();

									}
								});
								a.btCancel
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												a.cancel();
											}
										});
								a.show();
							}
						});
					}

				}
				return true;
			}
		};
		gameForm.ui.hudButtonControlUnit.setVisible(false);
	}

	/**
	 * When GameForm.isModifyMode is set, any touch opens MapEditActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, after handing it the form through setMf. Otherwise enablePress is
	 * switched off on release, before the UI thread runs nextTurnButtonPressHandler, so further
	 * taps are refused until that handler turns it back on.
	 */
	private void addButtonNextTurn() {
		gameForm.ui.hudButtonNextTurn = new HudButton(gameForm.ui, gameForm,
				gameForm.layoutManager.getBtnDef("imgHUDNextTurn")) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {

				if (GameForm.isModifyMode) {
					MapEditActivity.setMf(gameForm);
					Intent myIntent = new Intent(gameForm,
							MapEditActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gameForm.startActivity(myIntent);
				} else {

					// - check also change screen
					if (!gameForm.adh.onHudButtonPressIsEnablePress(gameForm,
							true)) {
						return false;
					}

					// 1. is the button pressable
					if (!gameForm.ui.hudButtonNextTurn.enablePress) {
						return false;
					}

					// 2. button press
					if (pSceneTouchEvent.isActionUp()) {

						gameForm.ui.hudButtonNextTurn.enablePress = false;
						onHudButtonPressed(true, false);

						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								GameFormHud.this.nextTurnButtonPressHandler(null, true);
							}
						});

					}
				}

				return true;
			}
		};

	}

	/**
	 * Without fit_map, the zoom drops by 0.2 and is clamped to 0.2 to 1.6. With fit_map, it
	 * becomes a third of the smaller screen-to-map size ratio and skips clamping: a 1600 px wide,
	 * 960 px tall map on an 800 by 480 surface gives ratios 0.5 and 0.5, so 0.5 / 3 is about
	 * 0.167, below the usual 0.2 floor. not_fit_map only affects the speed limit.
	 */
	public void zoomOut(boolean not_fit_map, boolean fit_map) {

		float zoomFactor = normalizeZoomFactor(gameForm.mCamera.getZoomFactor() - 0.2f);

		if (fit_map) {

			float zoomfactorH = Float.valueOf(gameForm.mCamera
					.getSurfaceHeight())
					/ Float.valueOf(gameForm.game.mWorldMap.mapSizeRows
							* Defines.MAP_TILE_PIXELS);
			float zoomfactorW = Float.valueOf(gameForm.mCamera
					.getSurfaceWidth())
					/ Float.valueOf(gameForm.game.mWorldMap.mapSizeColumns
							* Defines.MAP_TILE_PIXELS);

			Log.e("Zoom", "z: " + zoomfactorH + " zw:" + zoomfactorW
					+ " surfH:" + gameForm.mCamera.getSurfaceHeight());

			// - a third of the zoom that would fit the whole map
			zoomFactor = (zoomfactorW < zoomfactorH ? zoomfactorW : zoomfactorH) / 3f;
		}

		Log.e("Zoom", "final: z: " + zoomFactor);

		setZoomFactorAndVelocity(zoomFactor, not_fit_map);
	}

	/**
	 * Shows the menu button unless the PREF_KEY_MENU_BUTT_ON preference is false; an unset
	 * preference counts as true.
	 */
	void initHudButtonMenu() {
		if (Prefs
				.getBool(gameForm, SettingsFragment.PREF_KEY_MENU_BUTT_ON, true)) {
			gameForm.ui.hudButtonMenu.setVisible(true);
		} else {
			gameForm.ui.hudButtonMenu.setVisible(false);
		}
	}

	/**
	 * Creates the list on first use, so it may be called before any option was shown. Each button
	 * is unhooked before the list is cleared, and the list object itself is kept.
	 */
	public void hideWeaponOptions() {

		if (gameForm.ui.hudButtonWeaponOptions == null) {
			gameForm.ui.hudButtonWeaponOptions = new ArrayList<HudButton>();
		}
		for (HudButton hudb : gameForm.ui.hudButtonWeaponOptions) {
			hudb.unHookBeforeDestroy();

		}
		gameForm.ui.hudButtonWeaponOptions.clear();
	}

	/**
	 * If the layout defines an emptySelectedButton texture, the chosen button gets it and the rest
	 * get emptyButton. Otherwise the chosen button is drawn opaque and the rest at spellButtonFade
	 * alpha. A null argument matches no button, so all get the unselected look.
	 */
	public void showWeaponOptionsButtonSelection(HudButton buttonToSelect) {

		for (HudButton hB : gameForm.ui.hudButtonWeaponOptions) {
			if (gameForm.layoutManager.buttons.emptySelectedButton != null) {
				if (hB == buttonToSelect) {
					hB.setTextureRegion(gameForm.layoutManager.buttons.emptySelectedButton
							.getTextureAndLoadIfNecessary(
									gameForm.getTextureManager(), null));
				} else {
					hB.setTextureRegion(gameForm.layoutManager.buttons.emptyButton
							.getTextureAndLoadIfNecessary(
									gameForm.getTextureManager(), null));
				}
			} else {
				if (hB == buttonToSelect) {
					hB.setAlpha(1f);
				} else {
					hB.setAlpha(gameForm.layoutManager.buttons.spellButtonFade);
				}
			}
		}

	}

	/**
	 * Skipped when minimal texture loading is on. Otherwise the icon shows the selected unit type
	 * in the selected player's colour, or red when no player is chosen. Types without multi-tiled
	 * image data get a coloured texture from BitmapHandler; the others get the prepared texture of
	 * their bottom image part.
	 */
	public void setHudButtonMapEditUnit() {
		if (Ui.IS_DEBUG_MINIMAL_TEXTURE_LOAD) {

			return;
		}

		Unit tt = UnitSamples.getSample(GameForm.modifyUnitsModeSelectedUnitType);
		Ui.UiUnit.UiUnitMultiTiled data = Ui.getImgData(tt);
		Defines.EColors playerColor = Defines.EColors.RED;
		if (GameForm.modifyUnitsModeSelectedPlayer != null) {
			playerColor = GameForm.modifyUnitsModeSelectedPlayer.getColor();
		}
		if (data == null) {

			gameForm.ui.hudButtonMapEditUnit.setOverTexture(
					BitmapHandler.getColoredImgTexture(
							gameForm.getTextureManager(), tt, playerColor),
					null);

		} else {

			gameForm.ui.hudButtonMapEditUnit.setOverTexture(PreparedTextures
					.get(gameForm, gameForm.getTextureManager(),
							data.getBottomImagePart().getPreparedTextureID()),
					null);

		}
	}

	/**
	 * Shows the selected terrain definition's prepared texture on the terrain button. The
	 * definition must already be set, as addButtonChooseTerrain does on creation.
	 */
	public void setHudButtonMapEditTerrain() {
		if (Ui.IS_DEBUG_MINIMAL_TEXTURE_LOAD) {

			return;
		}
		TerrainTileDefinition tTD = GameForm.modifyTerrainModeSelectedTerrainDefinition;
		gameForm.ui.hudButtonMapEditTerrain.setOverTexture(PreparedTextures.get(
				gameForm, gameForm.getTextureManager(), tTD.imgPrepTextureID),
				null);
	}

	/**
	 * Play-mode buttons pass false here, while the next-turn button calls the same adh check with
	 * true.
	 */
	public boolean onHudButtonPressIsEnablePress() {
		return gameForm.adh.onHudButtonPressIsEnablePress(gameForm, false);
	}

	/**
	 * NONE hides the strip and drops its touch area; any other action sets the matching text,
	 * centres it and registers the strip. Text lookups that throw leave the placeholder in place,
	 * and an exception in setText shows a fixed error text instead.
	 */
	public void showHideHudCurrrentAction(EHudCurrrentAction action) {
		if (action == EHudCurrrentAction.NONE) {

			gameForm.ui.hudTextCurrentActionBgSprite.setVisible(false);

			// Visibility changes before the lock is taken; only the touch-area removal happens
			// under it.
			Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
			lock.lock();
			gameForm.hud
					.unregisterTouchArea(gameForm.ui.hudTextCurrentActionBgSprite);
			lock.unlock();

		} else {

			// The lock is held for the whole branch: text changes, positioning, registration and
			// the optional animation and camera post.
			Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
			lock.lock();

			String originalText = "==> x";

			try {

				if (action == EHudCurrrentAction.REVEAL) {
					originalText = Lang.getString(R.string.game_tileclickers_revealer);

				} else if (action == EHudCurrrentAction.WAYPOINT) {
					originalText = Lang.getString(R.string.game_tileclickers_waypoint);
				} else if (action == EHudCurrrentAction.MESSAGESPOT) {
					originalText = Lang.getString(R.string.game_tileclickers_messagespot);
				} else if (action == EHudCurrrentAction.MAP_EDITOR_XY) {
					originalText = Lang.getString(R.string.game_tileclickers_messagespot);
				} else if (action == EHudCurrrentAction.MAP_EDITOR_UNIT_PUT) {
					originalText = Lang
							.getString(R.string.game_tileclickers_mapedit_put_unit);

				}

			} catch (Exception e) {

			}

			try {
				gameForm.ui.hudTextCurrentAction.setText(
						Tools.localeSafeText(originalText));
			} catch (Exception e) {
				gameForm.ui.hudTextCurrentAction.setText("ERR_DICT:pls contact Dev");

			}

			gameForm.ui.hudTextCurrentAction.setScaleCenter(0, 0);
			gameForm.ui.hudTextCurrentAction.setScale(1);

			// Centres horizontally on the camera width, with a top three pixels lower than the AI
			// strip's formula. For an 800 px camera, a 240 px text and a 40 px strip, this gives
			// left 280 and top 14.
			float left = Math.round(GameForm.CAMERA_WIDTH / 2)
					- gameForm.ui.hudTextCurrentAction.getWidth() / 2;
			float top = (Ui.hudTextCurrentActionBg.getHeight() - 18) / 2 + 3;
			gameForm.ui.hudTextCurrentAction.setPosition(left, top);

			gameForm.ui.hudTextCurrentActionBgSprite.setVisible(true);
			gameForm.hud.registerTouchArea(gameForm.ui.hudTextCurrentActionBgSprite);

			if (action == EHudCurrrentAction.MAP_EDITOR_XY) {

				// Only a result whose row plus column is above zero is marked, so tile 0, 0 never
				// gets the pulse or the camera move.
				if (MapEditTriggersFragment.queryXYResultRow
						+ MapEditTriggersFragment.queryXYResultCol > 0) {
					gameForm.gameFormHud.showMessageAnimation(MapEditTriggersFragment.queryXYResultRow,
							MapEditTriggersFragment.queryXYResultCol, null);
					gameForm.gameFormHud.cameraCenterOnTile(MapEditTriggersFragment.queryXYResultRow,
							MapEditTriggersFragment.queryXYResultCol);
				}

			}

			lock.unlock();
		}

	}

	/**
	 * NONE hides the strip. Each other value picks its text in showHideHudCurrrentAction, and
	 * MAP_EDITOR_XY also marks and centres on the queried tile.
	 */
	enum EHudCurrrentAction {
		NONE, WAYPOINT, REVEAL, MESSAGESPOT, MAP_EDITOR_XY, MAP_EDITOR_UNIT_PUT
	}

	/**
	 * Play mode opens the in-game menu dialog, skipped when gameForm.ui is null; editor mode shows
	 * the MapEditActivity menu dialog. The menu button calls this on the UI thread.
	 */
	public void menuButtonClicked() {
		if (!GameForm.isModifyMode) {
			if (gameForm.ui != null) {
				UiDialogs dialogs = new UiDialogs(gameForm);
				dialogs.showDialogInGameMenu(gameForm, gameForm.adh,
						gameForm.game);
			}

		} else {

			MapEditActivity.getMenuDialog(gameForm, gameForm.game).show();

		}
	}

	/**
	 * Stores the flag on the form and dims the autotile button to 0.3 alpha when off. The button
	 * exists only in unit-editor mode.
	 */
	void setModifyMapAutotileing(boolean flag) {
		gameForm.modifyMapAutotileing = flag;
		if (flag) {
			gameForm.ui.hudButtonMapEditAutotileing.setAlpha(1);
		} else {
			gameForm.ui.hudButtonMapEditAutotileing.setAlpha(0.3f);
		}

	}

	/**
	 * Same pattern for scroll lock and its button.
	 */
	void setModifyMapScrollLock(boolean flag) {
		gameForm.modifyMapScrollLocked = flag;
		if (flag) {
			gameForm.ui.hudButtonMapEditLockScroll.setAlpha(1);
		} else {
			gameForm.ui.hudButtonMapEditLockScroll.setAlpha(0.3f);
		}

	}

	/**
	 * All five tool buttons are dimmed, then only the chosen one is made opaque; a tool without a
	 * case leaves all dimmed. The tool is stored last in gameForm.modifyMapTool, which
	 * runMeWithModifyMapTool reads.
	 */
	void setModifyMapToolTo(GameForm.EModifyMapTool tool) {

		gameForm.ui.hudButtonMapEditStamp.setAlpha(0.3f);
		gameForm.ui.hudButtonMapEditFill.setAlpha(0.3f);
		gameForm.ui.hudButtonMapEditEraseDecor.setAlpha(0.3f);
		gameForm.ui.hudButtonMapEditEraseUnit.setAlpha(0.3f);
		gameForm.ui.hudButtonMapEditPicker.setAlpha(0.3f);
		switch (tool) {
		case STAMP:
			gameForm.ui.hudButtonMapEditStamp.setAlpha(1);
			break;
		case FILL:
			gameForm.ui.hudButtonMapEditFill.setAlpha(1);
			break;
		case ERASE_DECOR:
			gameForm.ui.hudButtonMapEditEraseDecor.setAlpha(1);
			break;
		case ERASE_UNIT:
			gameForm.ui.hudButtonMapEditEraseUnit.setAlpha(1);
			break;
		case PICK:
			gameForm.ui.hudButtonMapEditPicker.setAlpha(1);
			break;
		default:
			break;

		}

		gameForm.modifyMapTool = tool;

	}

	/**
	 * Callers override run, and row and column are set before each call so run knows which tile to
	 * change. As an inner class, each instance belongs to a GameFormHud.
	 */
	class ModifyMapToolRunnable implements Runnable {
		public int row;
		public int column;

		@Override
		public void run() {
		}

	}

	/**
	 * Static, so shared by all instances. runMeWithModifyMapTool allocates a fresh rows by columns
	 * array before each fill, and the internal fill requires it to be allocated.
	 */
	static boolean[][] visitedTiles;

	/**
	 * Iterative flood fill with an explicit stack. It visits tiles in last-in first-out order and
	 * calls the runnable once for each tile popped, including the start tile even when nothing
	 * matches it. In unit mode, a tile spreads only if it holds a unit, and only to neighbours
	 * holding a unit of the same type. Otherwise it spreads to neighbours with the same
	 * tileTerrainBase value, and not at all if the terrain arrays are null.
	 */
	public void
			runMeWithModifyMapToolInternal(ModifyMapToolRunnable mToolRunnable,
					final int row, final int column,
					final boolean contiguousUnits) {

		// The start tile is marked before the loop, and neighbours are marked when pushed, so no
		// tile enters the stack twice.
		visitedTiles[row][column] = true;
		Stack<WorldMap.TileLocation> stack = new Stack<WorldMap.TileLocation>();
		stack.push(gameForm.game.mWorldMap.getTileLocation(row, column));

		while (!stack.isEmpty()) {

			// Neighbours are compared before the runnable runs for the current tile, and only
			// unvisited neighbours, which have not been run yet, are read, so each comparison sees
			// values the tool has not changed. For example, three same-base tiles in a row,
			// started in the middle, push both ends and run the tool three times.
			WorldMap.TileLocation currentTile = stack.pop();

			if ((contiguousUnits && gameForm.game.mWorldMap.getTileUnits()[currentTile.row][currentTile.column] != null)
					|| !contiguousUnits) {

				for (WorldMap.TileLocation neighborTile : gameForm.game.mWorldMap
						.getValidAdjacentTiles(currentTile.row,
								currentTile.column)) {
					if (!visitedTiles[neighborTile.row][neighborTile.column]) {

						// Unit check for continuous unit mode
						if (contiguousUnits) {
							Unit u = gameForm.game.mWorldMap.getTileUnits()[neighborTile.row][neighborTile.column];
							if (u != null
									&& u.type == gameForm.game.mWorldMap
											.getTileUnits()[currentTile.row][currentTile.column].type) {
								stack.push(neighborTile);
								visitedTiles[neighborTile.row][neighborTile.column] = true;
							}
						}

						// load type check for continuous terrain fill mode for
						// defined terrains (not from unit)
						if (!contiguousUnits
								&& gameForm.game.modifiedMapIdent.terrain != null
								&& gameForm.game.modifiedMapIdent.terrain.tileTerrainBase != null
								&& gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[currentTile.row][currentTile.column] == gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[neighborTile.row][neighborTile.column]) {
							stack.push(neighborTile);
							visitedTiles[neighborTile.row][neighborTile.column] = true;

						}

					}
				}
			}
			// The runnable gets its tile through fields set just before each call.
			mToolRunnable.column = currentTile.column;
			mToolRunnable.row = currentTile.row;
			mToolRunnable.run();
		}
	}

	/**
	 * Only the FILL tool spreads; every other tool runs once on the tapped tile.
	 */
	public void runMeWithModifyMapTool(ModifyMapToolRunnable mToolRunnable,
			int pRow, int pColumn, boolean contiguousUnits) {

		if (gameForm.modifyMapTool == GameForm.EModifyMapTool.FILL) {
			int h = gameForm.game.mWorldMap.mapSizeRows;
			int w = gameForm.game.mWorldMap.mapSizeColumns;
			// A fresh array per fill drops the marks left by the previous fill.
			visitedTiles = new boolean[h][w];
			runMeWithModifyMapToolInternal(mToolRunnable, pRow, pColumn,
					contiguousUnits);
		} else {
			mToolRunnable.column = pColumn;
			mToolRunnable.row = pRow;
			mToolRunnable.run();
		}

	}

	/**
	 * Posts the move to the engine's update thread, so this returns before the camera moves.
	 */
	public void cameraSetCenterSafe(final float pCenterX, final float pCenterY) {
		gameForm.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				gameForm.mCamera.setCenter(pCenterX, pCenterY);
			}
		});

	}

	/**
	 * Tile to scene coordinates: x from the column and y from the row, each multiplied by
	 * Defines.MAP_TILE_PIXELS with no half-tile offset.
	 */
	public void cameraCenterOnTile(int row, int col) {
		cameraSetCenterSafe(col * Defines.MAP_TILE_PIXELS, row
				* Defines.MAP_TILE_PIXELS);

	}

	/**
	 * Reports whether the tile lay outside the current view before re-centring. With the camera
	 * centred at x 400 and 800 px wide, a tile at x 900 is 500 away, more than half the width, so
	 * the result is true. The camera is re-centred in every case; the test reads the camera at
	 * call time, while the move itself is posted.
	 */
	public boolean cameraCenterOnTileWasFar(int row, int col) {

		float pCenterX = col * Defines.MAP_TILE_PIXELS, pCenterY = row * Defines.MAP_TILE_PIXELS;
		boolean rv = false;
		float cameraX = gameForm.mCamera.getCenterX(), cameraWidth = gameForm.mCamera.getWidth(), cameraHeight = gameForm.mCamera.getHeight(),
				cameraY = gameForm.mCamera.getCenterY();

		if (Math.abs(cameraX - pCenterX) > (cameraWidth / 2) ||
				Math.abs(cameraY - pCenterY) > (cameraHeight / 2)) {
			rv = true;
		}

		cameraSetCenterSafe(pCenterX, pCenterY);
		return rv;
	}

	/**
	 * Uses the unit's getSafeRowLATER and getSafeColLATER position.
	 */
	public void cameraCenterOnUnit(Unit u) {
		cameraCenterOnTile(u.getSafeRowLATER(), u.getSafeColLATER());
	}

	/**
	 * Confirms and performs a next-turn press. In a network game watched in the
	 * PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK read-only mode, it instead skips the current
	 * player's turn. The press is refused unless the user is an admin, a skip is requested, or the
	 * observing player is playing. A skip is refused on the first call, so the HUD button, which
	 * passes true, never skips by itself, and a skip without internet shows a notice.
	 * buttonToCloseOnSuccess, when given, is closed after OK.
	 */
	public void nextTurnButtonPressHandler(final Dialog buttonToCloseOnSuccess,
			boolean firstCall) {

		if (Defines.isL()) {
			Defines.logv("nextTurnHandler", "coming");
		}

		String questionText = Lang.getString(R.string.dialog_ask_next_turn);
		final boolean skipping;
		if (gameForm.game.isNetworkGame
				&& gameForm.readonlyMode == GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK) {
			// - skip player turn button
			questionText = Tools.stringFormat(
					Lang.getString(R.string.dialog_ask_next_turn_skip_player),
					gameForm.game.turnHandler.currentPlayer.name);
			skipping = true;

		} else {
			skipping = false;
			// - normal next turn press
		}

		// - CHECK if can press next turn / skip player:
		if (AccountFragment.isUserAdmin(ZTSApplication.getContext())
				|| skipping
				|| gameForm.game.turnHandler.isCurrentObservingPlayerPlaying()) {
		} else {
			// A refused press turns the next-turn button back on so it can be tapped again.
			gameForm.ui.hudButtonNextTurn.enablePress = true;
			return;
		}

		// - skipping is not done on the first call
		if (skipping && firstCall) {
			gameForm.ui.hudButtonNextTurn.enablePress = true;
			return;
		}

		// - CHECK if skipping player without internet
		if (skipping && !ZTSPacket.isInternetConnected(ZTSApplication.getContext(), false)) {
			final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(gameForm);
			a.txtTitle.setText(R.string.ZTS_Confirmation);
			a.txtMsg.setText(R.string.dialog_ask_next_turn_skip_player_no_internet_fail);
			a.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					a.cancel();
				}
			});
			a.show();
			return;
		}

		if (Defines.isL()) {
			Defines.logv("nextTurnHandler", "skip?: " + skipping);
		}

		// The warnings and the unused-unit buttons are prepared before the dialog exists; the
		// second call also decides whether showing the dialog is delayed.
		final String questionTextFinal = nextTurnButtonPressHandlerWarnings(
				questionText, skipping);
		final boolean usedUnitsExists = nextTurnButtonPressHandlerUnusedUnits();
		final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(gameForm);
		a.txtTitle.setText(R.string.ZTS_Confirmation);
		a.txtMsg.setText(questionTextFinal);
		a.btOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK clears highlights and the unused-unit buttons and re-enables the next-turn
				// button before the turn change starts.
				gameForm.ui.highLight.hideHighlight();
				gameForm.ui.highLightPath.hidePath();
				unusedUnitManager.setButtonsVisibile(false);
				gameForm.ui.hudButtonNextTurn.enablePress = true;
				// For a normal press, the next-turn event fires, and queued achievement messages
				// are shown until showNextMessage reports none left.
				if (!skipping) {
					EventHandler.eventPlayerPressesNextTurn(
							gameForm.adh, gameForm.game);

					while (NotifMessageHandler.showNextMessage(gameForm,
							gameForm.adh, true,
							NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED)) {
					}

				}

				// The turn change runs on a new background thread, so the dialog closes without
				// waiting for it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (skipping) {
							// - skip player turn
							gameForm.game.turnHandler.currentPlayer.cntNextTurnSkipped++;

							// A skip increments the skipped player's counter and logs a message to
							// all players naming that player before passing the turn on.
							gameForm.game.getGameMessages().new MessageLogItem(
									gameForm.game,
									GameMessages.EMessageTargetType.ALL_PLAYERS, null,
									null,
									-107,
									new String[] { gameForm.game.turnHandler.currentPlayer.name });

							if (Defines.isL()) {
								Log.v("nextTurnHandler", "playerSaidNextTurn  SKIP call");
							}
							gameForm.game.turnHandler.playerSaidNextTurn(gameForm,
									true, false);

						} else {
							if (Defines.isL()) {
								Defines.logv("nextTurnHandler", "playerSaidNextTurn  call");
							}
							// - normal next turn press
							gameForm.game.turnHandler.playerSaidNextTurn(gameForm,
									true, false);
						}
					}
				}).start();

				a.cancel();

				if (buttonToCloseOnSuccess != null) {
					buttonToCloseOnSuccess.cancel();
				}

			}
		});
		// Cancel only re-enables the button; no turn change happens.
		a.btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gameForm.ui.hudButtonNextTurn.enablePress = true;
				a.cancel();

			}
		});

		// When unused-unit buttons were shown, the dialog appears after 500 ms. new Handler()
		// binds to the calling thread's looper, which is the UI thread when called from the
		// next-turn button.
		if (usedUnitsExists) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					a.show();
				}
			}, 500);
		} else {
			a.show();
		}

	}

	/**
	 * Shows the unused-unit buttons and hides them again when the manager reports none. The
	 * returned flag makes nextTurnButtonPressHandler delay its dialog.
	 */
	public boolean nextTurnButtonPressHandlerUnusedUnits() {
		// - setup unusedUnits show buttons
		boolean usedUnitsExists = unusedUnitManager.setButtonsVisibile(true);
		if (!usedUnitsExists) {
			unusedUnitManager.setButtonsVisibile(false);
		}
		return usedUnitsExists;
	}

	/**
	 * Adds warnings to the confirmation text for a normal press; a skip returns the text
	 * unchanged.
	 */
	public String nextTurnButtonPressHandlerWarnings(String questionText,
			boolean skipping) {
		if (!skipping) {
			final int currentPopulationByUnits = gameForm.game.turnHandler.currentPlayer
					.getUnitCountForPopLimit(gameForm.game.mWorldMap);
			int currentPopulationByBuildings = 0;
			int notProducingFactories = 0;

			// Disabled and under-construction units are skipped, and lazy factories are counted. A
			// factory whose build has one turn left adds one to the expected population when its
			// product's sample passes getAllPlayerUnitsSubNeedUnit with 4.
			for (Unit u : gameForm.game.mWorldMap.getAllPlayerUnits(
					gameForm.game.turnHandler.currentPlayer, 3)) {
				if (u.isDisabled() || u.isUnderConstruction) {
					// - skip disabled or under construction units
					continue;
				}
				if (u.isLazyFactory()) {
					notProducingFactories++;
				} else {

					if (u.isCurrentlyBuilding()
							&& u.currentlyBuilding.getTurnsLeftValue() == 1) {
						// - count if will be ready next turn
						Unit createdUnit = UnitSamples.getSample(u.currentlyBuilding
								.getCreateUnitType());
						if (createdUnit != null) {
							if (WorldMap.getAllPlayerUnitsSubNeedUnit(
									createdUnit, 4) != null) {
								currentPopulationByBuildings++;
							}
						}
					}
				}
			}

			// The population warning reports the excess. With maxPop 50, 48 counted units and 4
			// finishing builds, the total of 52 gives (50 - 52) * -1 = 2.
			final int currentPopulation = currentPopulationByBuildings
					+ currentPopulationByUnits;
			String warnings = "";
			if (currentPopulation > gameForm.game.maxPop) {
				warnings += ZTSPacket.repStr(
						Lang.getString(R.string.dialog_ask_next_turn_warn_pop),
						(gameForm.game.maxPop - currentPopulation) * -1)
						+ "\n";
			}
			if (notProducingFactories > 0) {
				warnings += ZTSPacket.repStr(
						Lang.getString(R.string.dialog_ask_next_turn_warn_prod),
						notProducingFactories) + "\n";
			}
			// The warnings are appended after a blank line only when at least one was produced.
			if (!ZTSPacket.isStrEmpty(warnings)) {
				questionText += "\n\n" + warnings;
			}
		}
		return questionText;
	}

	/**
	 * Rebuilds the weapon-option buttons for the highlighted unit's slot: old buttons are removed,
	 * build floating is stopped, and one button is made per option of the unit type's sample.
	 * Options flagged HIDE_BUTTON_IF_NO_SPEC_COST_AVAILABLE are skipped when their unusable reason
	 * is a spec cost. The position index grows only for shown buttons, so they stay contiguous,
	 * and the current option's button gets the selected look.
	 */
	public void showWeaponOptions(int slot) {
		final Unit u = gameForm.ui.highLight.getHighlightedOnlyUnit();
		if (Defines.isL()) {
			Defines.logv("showWeaponOptions", "slot:" + slot);
		}
		hideWeaponOptions();
		if (gameForm.buildConfirmationHandler.isBuildConfirmationMode) {
			gameForm.buildConfirmationHandler.stopFloating();
		}
		if (EffectManager.hasWeaponEffects(u, slot)) {
			int[] weaponOptions = UnitSamples.getSample(u.type).weaponEffectOptions
					.get(slot);

			if (Defines.isL()) {
				Defines.logv("showWeaponOptions", "weapon options:"
						+ weaponOptions);
			}
			HudButton lastSelectedWeaponButton = null;

			int posXButtonIndex = 0;
			for (final int weaponOption : weaponOptions) {

				Const.EffectDef ef = Const.effectDefs.get(weaponOption);
				EffectManager.EEffectUnUsableReason unusableCause = EffectManager
						.getEffectUnUsableReason(u, ef);
				boolean showButton = !ef
						.hasSpec(Const.ESpec.HIDE_BUTTON_IF_NO_SPEC_COST_AVAILABLE)
						|| !EffectManager
								.isEffectUnUsableReasonSpecCoster(unusableCause);

				if (showButton) {

					// The selected-button candidate is passed in and returned, replaced only when
					// this option is the unit's current choice.
					lastSelectedWeaponButton = showWeaponOption(slot, u,
							posXButtonIndex, lastSelectedWeaponButton,
							weaponOption, unusableCause);
					posXButtonIndex++;
				}

			}

			showWeaponOptionsButtonSelection(lastSelectedWeaponButton);
		}
	}

	/**
	 * Creates one weapon-option button and adds it to hudButtonWeaponOptions so hideWeaponOptions
	 * can remove it, then returns the selected-button candidate. Without a texture, it only logs
	 * and returns the passed candidate, adding nothing.
	 */
	private HudButton showWeaponOption(final int effectSlot, final Unit u,
			int posXButtonIndex, HudButton lastSelectedSpellButton,
			final int weaponOption, final EffectManager.EEffectUnUsableReason unusableCause) {

		final Const.EffectDef ef = Const.effectDefs.get(weaponOption);
		Const.EffectDef.TextureOrImageName textureOrImage = ef.getSmartImageOfEffect(
				gameForm.getTextureManager(), u.getPlayer().getColor(), u);

		boolean overTexturableImage = textureOrImage.isOverTexturableImage;
		TiledTextureRegion tiledTextureRegion = textureOrImage.tiledTextureRegion;

		if (tiledTextureRegion != null) {

			HudButton newButton;
			// Buttons are laid out right to left using x = CAMERA_WIDTH - (start + dist * (index +
			// 1)). With an 800 px camera, start 10 and dist 40, index 0 sits at 750 and index 1 at
			// 710; y is 38 px above the bottom.
			newButton = new HudButton(
					gameForm.ui,
					gameForm,
					GameForm.CAMERA_WIDTH
							- (gameForm.layoutManager.buttons
									.getSpellButtonStartPx() + gameForm.layoutManager.buttons.spellButtonDistPx
									* (posXButtonIndex + 1)),
					GameForm.CAMERA_HEIGHT - 38, tiledTextureRegion,
					gameForm.getVertexBufferObjectManager(),
					overTexturableImage, null) {

				@Override
				public boolean onAreaTouched(TouchEvent event,
						float textureX, float textureY) {
					if (!GameFormHud.this.onHudButtonPressIsEnablePress()) {
						return false;
					}

					if (event.isActionUp()) {

						onHudButtonPressed(true, false);

						if (gameForm.buildConfirmationHandler.isBuildConfirmationMode) {
							gameForm.buildConfirmationHandler.stopFloating();
						}

						// The unusable reason tested on tap is the one captured when the buttons
						// were built.
						if (!isWeaponOptionUnUsableAndShowSpotTexts()) {
							GameFormHud.this.showWeaponOptionClick(
									u, ef,
									effectSlot, weaponOption);
						}
					}
					return true;

				}

				/**
				 * Shows a spot text telling why the ability can not be used.
				 * @return <b>true</b> - means if the ability is not usable
				 */
				public boolean isWeaponOptionUnUsableAndShowSpotTexts() {
					// Each blocking reason shows its own spot text on the UI thread and returns
					// true; USABLE is the only reason that returns false.
					if (unusableCause == EffectManager.EEffectUnUsableReason.COOLDOWN) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager.showTextForAbilities(
										Lang.getString(R.string.gameform_cooldown)
												+ EffectManager.getEffectInCooldown(u,
														ef.effectDefID));

							}
						});

						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.REQUIREMENT) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager
										.showTextForAbilities(Lang.getString(R.string.gameform_no_tech_for_spell));
							}
						});
						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.NEED_SPEC_COST_UNIT) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager.showTextForAbilities(Lang
										.getString(R.string.cast_spell_spec_cost_missing_unit,
												String.valueOf(ef.specCostNr)));
							}
						});
						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.NEED_SPEC_COST_CORPSE) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager.showTextForAbilities(Lang
										.getString(R.string.cast_spell_spec_cost_missing_corpse,
												String.valueOf(ef.specCostNr)));
							}
						});
						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.CAN_NOT_TRANSFORM_THERE) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager.showTextForAbilities(Lang
										.getString(R.string.cast_spell_can_not_transform_there));
							}
						});
						return true;

					} else if (unusableCause == EffectManager.EEffectUnUsableReason.SHOPITEM) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager
										.showTextForAbilities(Lang
												.getString(R.string.gameform_no_shopitem_for_spell));
							}
						});
						return true;

					} else if (unusableCause == EffectManager.EEffectUnUsableReason.POPLIMIT) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager
										.showTextForAbilities(Lang
												.getString(R.string.gameform_poplimit_exceeded_for_spell));
							}
						});

						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.NEED_UN_GARRISON) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager
										.showTextForAbilities(Lang
												.getString(R.string.gameform_unit_in_carrier_can_not_shoot));
							}
						});

						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.NO_ACTION_REMAINED) {
						gameForm.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gameForm.spotTextManager
										.showTextForAbilities(Lang
												.getString(R.string.gameform_non_castable_no_action));
							}
						});

						return true;
					} else if (unusableCause == EffectManager.EEffectUnUsableReason.USABLE) {

						return false;
					} else {
						return true;
					}
				}

			};
			gameForm.ui.hudButtonWeaponOptions.add(newButton);

			final Integer selectedSpellNow = EffectManager.getWeaponEffectID(u,
					effectSlot);
			// The null check comes first, because comparing a null Integer with an int would throw
			// on unboxing.
			if (selectedSpellNow != null && selectedSpellNow == weaponOption) {
				lastSelectedSpellButton = newButton;
			}

			// The reason is looked up again here: usable options keep full colour, while the
			// others are drawn dark grey.
			if (EffectManager.getEffectUnUsableReason(u, ef) == EffectManager.EEffectUnUsableReason.USABLE) {
				newButton.setColor(1f, 1f, 1f); // recolor
			} else {
				newButton.setColor(0.2f, 0.2f, 0.2f); // recolor
			}
		} else {
			Log.e("ACTION_LIST ERROR", "No texture for the image: "
					+ ef.effectNameString);

		}
		return lastSelectedSpellButton;

	}

	/**
	 * Handles a tap on a usable option: the ability name is shown and the option becomes the
	 * slot's weapon effect. Then either floating targeting starts or the unit's highlight is
	 * redrawn for that option.
	 */
	public void showWeaponOptionClick(
			final Unit u, final Const.EffectDef ef,
			final int effectSlot, final int weaponOption) {

		final Integer selectedSpellNow = EffectManager.getWeaponEffectID(u,
				effectSlot);
		// selectedSpellNow is read before setWeaponEffect changes it, so this detects a second tap
		// on the already selected self-targeted, non-floating ability.
		final boolean sameButtonClickedAgain = ef.effectTargets == Const.EeffectTargets.HIMSELF
				&& selectedSpellNow != null
				&& selectedSpellNow == weaponOption
				&& !ef.isCastedWithFloating();
		showWeaponText(ef, sameButtonClickedAgain);

		EffectManager.setWeaponEffect(u, effectSlot, weaponOption);

		if (ef.isCastedWithFloating()) {
			showWeaponFloating(u, ef);
		} else {
			gameForm.ui.highLight.showHighlightForUnit(
					(Ui.UiUnit) u.uiReference, true, weaponOption);
		}

		// - second click on a self targeted ability casts it right away:
		if (sameButtonClickedAgain && gameForm.game.turnHandler.isUnitTurn(u)) {

			// A carried unit may cast only if its carrier allows this effect.
			if (!u.isCarriedCurrently()
					|| u.carriedBy.isCarrierLetsCastThis(u, ef)) {

				gameForm.ui.postBasicTask(new BasicTaskToPost(6,
						u, u.getSafeRow(), u.getSafeCol(), true), false, true);

			}
		}
	}

	/**
	 * Clears the highlight, then acts only on the unit's turn. The roll from nextRandomGet passes
	 * when it is at most chancePercent. A pass starts targeting for environmental effects, or
	 * otherwise applies the spellcast slot to the unit itself. A miss still consumes the action
	 * and shows the unsuccessful-spell message.
	 */
	public void showWeaponFloating(final Unit u, final Const.EffectDef ef) {
		gameForm.ui.highLight.hideHighlight();
		if (gameForm.game.turnHandler.isUnitTurn(u)) {
			// - check chance:
			final double chance = u.nextRandomGet(ef.chancePercent);
			if (chance <= ef.chancePercent) {
				// - success, go on
				if (ef.isEnvironmental()) {
					showWeaponEnvironmental(u, ef);
				} else {
					EffectManager.applyEffectsByThisSlot(
							u, Unit.WEAPON_EFFECT_SLOT_SPELLCAST, u, false);
				}

			} else {
				// - chance missed
				u.remainingActionConsume(ef);
				gameForm.ui.showMessage(null, R.string.game_spell_unsuccessful, true);
			}
		}
	}

	/**
	 * Starts floating placement around the unit within its cast range for this effect. The action
	 * is consumed only when a location is confirmed, and the cast then runs at that tile on the UI
	 * thread.
	 */
	public void showWeaponEnvironmental(final Unit u, final Const.EffectDef ef) {
		gameForm.ui.startFloating(ef.propertyChangerUnitID, ef, u, u.getSafeLocation(),
				u.getSafeLocation(), u.getCastRange(ef), new GameForm.OnBuildListener() {
					@Override
					public void onBuild(
							final WorldMap.TileLocation buildBasePoint) {
						gameForm.runOnUiThread(new Runnable() {
							public void run() {
								u.remainingActionConsume(ef);
								gameForm.ui.basicTaskExecution(new BasicTaskToPost(
										6, u, buildBasePoint.row,
										buildBasePoint.column));
							}
						});
					}
				}, false);
	}

	/**
	 * Shows the ability's localized name, with a fallback text when the string id cannot be
	 * resolved, except on a second tap on a self-targeted ability.
	 */
	public void showWeaponText(final Const.EffectDef ef, final boolean shortModeSecondClickOnHimself) {
		if (!shortModeSecondClickOnHimself) {
			gameForm.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String ability = Tools.getTextFromStringID(
							ef.effectNameString, "(missing name)");

					gameForm.spotTextManager.showTextForAbilities(ability);
				}
			});
		}
	}

	/**
	 * Pulses the shared message-spot sprite over a tile and optionally toasts a message. Because
	 * the sprite is shared, a new call moves and restarts the same animation.
	 */
	public void showMessageAnimation(final int row, final int col,
			final String message) {
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		final AnimatedSprite a = PreparedSprites
				.get(PreparedSprites.SPRITE_MESSAGE_SPOT);
		a.setVisible(true);

		// AndEngine animate with 150 ms per frame and 10 loops; the sprite hides itself once the
		// remaining loop count reaches zero.
		a.animate(150, 10, new AnimatedSprite.IAnimationListener() {

			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
					int pInitialLoopCount) {

			}

			@Override
			public void onAnimationLoopFinished(
					AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
					int pInitialLoopCount) {
				if (pRemainingLoopCount == 0) {
					a.setVisible(false);
				}

			}

			@Override
			public void onAnimationFrameChanged(
					AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
					int pNewFrameIndex) {

			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {

			}
		});
		// Placed at the scene position Ui.toScene gives for the column and row; the toast below is
		// shown after the lock is released.
		a.setPosition(Ui.toScene(col), Ui.toScene(row));

		lock.unlock();
		if (message != null) {
			final Toast toast = Toast.makeText(gameForm, message,
					Toast.LENGTH_LONG);

			toast.show();
		}

	}

	/**
	 * The owning form: every HUD entity, the game and the camera are reached through it.
	 */
	final GameForm gameForm;

	/**
	 * Clamps to the range 0.2 to 1.6: 0.1 becomes 0.2, 1.8 becomes 1.6, and 1.0 is returned
	 * unchanged.
	 */
	public float normalizeZoomFactor(float zoomFactor) {
		if (zoomFactor > 1.6f) {
			zoomFactor = 1.6f;
		}
		if (zoomFactor < 0.2f) {
			zoomFactor = 0.2f;
		}
		return zoomFactor;
	}
}
