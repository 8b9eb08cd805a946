package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import org.andengine.engine.Engine;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXTiledMap;

/**
 * Bridges map and turn logic to the Android UI. Dialog work is posted to the form's handler, while
 * sprite changes run under the engine lock.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    private GameForm mf;
    public TMXTiledMap mTMXTiledMap;

    boolean isShowingAIProgress = false;
    EShowAiIsPlayingOptions isShowingAIProgressOption = EShowAiIsPlayingOptions.NORMAL;
    int restartedCountAfterFinish = 0;

    @Override
    public void gameOverForObservingPlayer(final boolean wasLoss, final int turnsCount, final int score, final String extraMessage) {
        final GameForm mf = getMf();
        final Game game = getGame();

        // The dialog is built inside the posted runnable. The read-only reset below runs right
        // away in the calling thread, so it usually happens before the dialog appears.
        mf.handler.post(new Runnable() {
            @Override
            public void run() {
                View layout = gameOverForObservingPlayerGetLayout(extraMessage, game, wasLoss, turnsCount, score, mf);

                // The game is saved before the dialog is shown, so the final state is stored even
                // if the activity is finished from the dialog.
                LocalSaveManager.saveGameSyncedWithOptions(mf, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);

                final Dialog dialog = new Dialog(mf, R.style.Theme_Transparent_Light);
                dialog.setContentView(layout);
                // Back cannot dismiss the dialog, so the OK button is the only way out and decides
                // whether the activity ends.
                dialog.setCancelable(false);

                Button bt = (Button) layout.findViewById(R.id.btOk);
                bt.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the AI progress display is running (any option except UPLOAD), the
                        // game-over dialog stays open and a wait notice is shown instead. UPLOAD
                        // finishes the activity at once; in every other case cancelling leads to
                        // finish through the cancel listener.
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
                // Shown after the game-over dialog so the level-up notice appears on top of it.
                showXpLevelUpDialogIfNeeded(mf);
            }
        });

        mf.setReadonlyModePermanent(false);
    }

    /**
     * A player status of 2 counts as a loss. Returns null when there is no logged player, so
     * callers must handle a missing layout.
     */
    public static View gameOverForObservingPlayerGetLayout(Game game, Activity mf) {
        Player currentPlayer = game.getLoggedPlayer();
        if (currentPlayer != null)
            return gameOverForObservingPlayerGetLayout(null, game, (currentPlayer.getStatus() == 2), game.getTurnNumber(), 0, mf);
        else
            return null;
    }

    /**
     * Stars start at 1 and are hidden only for FIX and MP_SCENARIO maps. A won network game gets
     * the win message but keeps the empty default awards and gem info.
     */
    public static View gameOverForObservingPlayerGetLayout(String extraMessage, Game game, boolean wasLoss, final int turnsCount, int score, Activity mf) {
        int starCount = 1;

        String message = Lang.getString(R.string.game_game_over_you_lost);
        Maps.EarnedAwards earnedAwards = new Maps.EarnedAwards();

        AccountDataHandler.gemEarningInfo gemEarnings = new AccountDataHandler.gemEarningInfo();
        gemEarnings.wasGemEarn = false;
        // Prefers the player currently being observed and falls back to the logged player. Either
        // may be null, which skips the XP text and the XP collection.
        Player currentPlayer = game.turnHandler.currentObservingPlayer;
        if (currentPlayer == null)
            currentPlayer = game.getLoggedPlayer();

        if (currentPlayer != null) {
            // A newline is added only to a non-empty extra message, so the XP text starts on its
            // own line.
            if (extraMessage == null)
                extraMessage = "";
            else
                extraMessage = extraMessage + "\n";

            if (Xp.needsXpCollect(currentPlayer, game)) {
                extraMessage = XpHandler.getXPText(extraMessage, currentPlayer, wasLoss, false, false);
            }
        }

        if (!wasLoss) {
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
                // Account gem and star bookkeeping is done only for won single-player games.
                gemEarnings = accountDataHandler.onGameOver(gameType, mi.mapKey, !wasLoss, turnsCount, score, earnedAwards.stars, earnedAwards.gems);
                message = Lang.getString(R.string.game_game_over_you_won);
            } else {
                message = Lang.getString(R.string.game_game_over_you_won);
            }
        }

        // Runs on every layout build. Duplicate crediting is prevented inside by the per-game
        // collected check.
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

        // A non-empty bet message replaces the extra message text and is drawn in red.
        String betGamesMessage = gameOverForObserverBet(game, gemEarnings);

        if (!ZTSPacket.isStrEmpty(betGamesMessage)) {
            textExternalMessage.setText(betGamesMessage);
            textExternalMessage.setTextColor(Color.RED);
        }
        if (Defines.isL())
            Defines.logv("gameOverForPlayer", "gems now:" + gemEarnings.gemsGivenNow + " earlier:" + gemEarnings.gemsWasGivenEarlier);
        // Drawn after the bet handling, because a bet payout overwrites gemEarnings.
        VisualPack.setGemStates(null, layout, gemEarnings.gemsGivenNow, gemEarnings.gemsWasGivenEarlier);
        return layout;
    }

    public static void gameOverXpCalc(Game game, Player currentPlayer) {
        if (currentPlayer != null) {
            if (Xp.needsXpCollect(currentPlayer, game)) {
                AccountDataHandler accountDataHandler = new AccountDataHandler();
                // XP is credited at most once per globalGameID. The game is registered and the
                // account saved right after the credit.
                if (accountDataHandler.getAccountData().getXp().isGameAlreadyCollected(game.globalGameID) == false) {
                    currentPlayer.getXpPlayerMapData().xpAlreadyCollected = true;
                    float xp = currentPlayer.getXpPlayerMapData().getXpFinal();
                    // The final XP is rounded before it is added, e.g. 12.6 becomes 13.
                    xp = Math.round(xp);
                    Log.e("XP", "Adding XP on map finished:" + Math.round(xp));
                    accountDataHandler.getAccountData().getXp().addXp(Math.round(xp));

                    accountDataHandler.getAccountData().getXp().registerGameAsCollected(game);
                    accountDataHandler.saveAccountData();
                }
            }
        }
    }

    public static void showXpLevelUpDialogIfNeeded(Activity activity) {
        AccountDataHandler accountDataHandler = new AccountDataHandler();
        // The flag is cleared and saved before the dialog is shown, so the level-up notice appears
        // only once.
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
     * Pays out the bet only when the game is a bet game and its status is GAME_OVER. Returns an
     * error text for an invalid bet, otherwise an empty string.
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
                    // The BET_ERR or BET_OK tag is appended to the game's extra message, which
                    // keeps any earlier text.
                    game.extraMessage = game.extraMessage + "BET_ERR:" + errMsg;
                    message = errMsg;
                } else {
                    game.extraMessage = game.extraMessage + "BET_OK:";
                }
            }

            // removePaidBet is also called when the reward is zero or negative. The gem info is
            // overwritten and the account saved only when it returns true.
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
     * Nothing changes on a REVEALED map. Otherwise the engine lock is held for the whole pass so
     * that rendering does not see a half-updated fog state.
     */
    public void refreshVisibilityOfEntities(final Player observingPlayer) {
        if (getMf().game.mWorldMap.getMapVisiblity() == WorldMap.EMapVisibility.REVEALED)
            return;

        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();
        TMXLayer tmxLayer = null;
        // TMX-free maps have no TMX layer. The same check guards the fog tile update below, so the
        // null layer is never used.
        if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName))
            tmxLayer = mTMXTiledMap.getTMXLayers().get(0);

        // tile visibility: 0 = not visible, -1 = fogged, 1 = visible
        for (int row = 0; row < observingPlayer.tileVisible.length; row++) {
            for (int column = 0; column < observingPlayer.tileVisible[row].length; column++) {

                Unit u = getMf().game.mWorldMap.getTileUnits()[row][column];
                if (u != null) {
                    UiUnit uiUnit = (UiUnit) u.uiReference;
                    if (uiUnit != null) {
                        // On a visible tile (1) the unit and its carried units are shown. On a
                        // fogged tile only isTC units stay shown. On a tile that is not visible
                        // the unit is hidden.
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
                        // Status indicators are refreshed after the visibility change so they
                        // follow the new state.
                        if (uiUnit.needOccupacyDisplay()) {
                            updateUiUnitStatusIndicators(u, null, false);
                        }
                    }
                }

                // Maps the tile value to a fog alpha: 0 gives 0, -1 gives 50, and 1 or any other
                // value gives 100.
                int intAlpha = 100;
                if (observingPlayer.tileVisible[row][column] == 0)
                    intAlpha = 0;
                else if (observingPlayer.tileVisible[row][column] == -1)
                    intAlpha = 50;
                else if (observingPlayer.tileVisible[row][column] == 1)
                    intAlpha = 100;

                if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName))
                    tmxLayer.setFogMapTile(intAlpha, row, column);

                // Terrain sprites are hidden on tiles that are not visible, drawn at 0.3 alpha on
                // fogged tiles and fully opaque otherwise.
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
                    // Decoration sprites are keyed by one index combined from row, column and the
                    // map's column count.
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
     * Carried units follow the carrier's visibility only for bridge-like carriers. Other carriers
     * change just their own sprites.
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

    @Override
    public void startAiForCurrentPlayer() {
        startAiTaskExecutions();
    }

    @Override
    public void startAiForCurrentPlayerNG() {
        if (Defines.isL()) Defines.logv("AIR", "STARTING NG AI!");
        // The retry counter is reset first, so each call runs nextAITaskUltraHidden at most once,
        // and only when AI_RETRY_COUNT is above 0.
        restartedCountAfterFinish = 0;
        showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
        if (Defines.isL()) Defines.logv("AIR", "NG First gen is done");
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAITaskUltraHidden();
        }
        if (Defines.isL()) Defines.logv("AIR", "NG nextAiTask ready");
    }

    @Override
    public void basicTaskExecution(BasicTaskToPost basicTaskToPost) {
        // Blocks the calling thread on this object's monitor until something calls notify on it.
        // An interrupt is only logged and ends the wait early.
        synchronized (this) {
            postBasicTask(basicTaskToPost, false, false, true);
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //holds the sprite of the terrain

    Sprite[][] terrainTiles;
    /**
     * Decoration sprites keyed by the combined row and column index. Either this or terrainTiles
     * may be null, and the fog pass checks both.
     */
    SparseArrayToGson<Sprite> terrainDecoration;
    public HudLabel hudImageLabel;


    @Override
    public void notifyNewTech(final int techKey, final boolean wasStolen, final Unit refTC) {
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {
                final String stringGainderOrStolderTech = Lang.getString(R.string.game_u_have_new_tech) + UnitSamples.getSample(techKey).name();
                final String strMsg = wasStolen ? Lang.getString(R.string.game_u_have_stolen_new_tech) + UnitSamples.getSample(techKey).name() : stringGainderOrStolderTech;

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(strMsg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stolen techs do not move the camera. A gained tech centers it on the
                        // referenced unit.
                        if (!wasStolen)
                            getMf().gameFormHud.cameraCenterOnUnit(refTC);
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });
    }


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

    @Override
    public void labelRelevantStateChanged() {
        // The HUD label is updated only while the observed player is playing and the map editor is
        // not active.
        if (getGame().turnHandler.isCurrentObservingPlayerPlaying() && !isMapEditMode()) {
            hudImageLabel.updateTexts();
        }
    }

    @Override
    public void setReadonlyEmulateOtherPalyer() {
        Log.e("ActionListManager", "setReadonlyEmulateOtherPalyer");
        mf.setReadonlyModePermanent(false);
    }

    @Override
    public void setPlayerEmulationToWaiting() {
        getMf().getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
    }


    @Override
    public void terrainDecorSet(int decorId, int row, int column) {
        // Decorations can be edited only on non-TMX terrain. Other maps show a message at the tile
        // instead.
        if (isNotSupportedMapForDecorMAnipulation()) {
            getMf().spotTextManager.showTextForLocation(ETextType.MSG, Lang.getString(R.string.terrain_old_tmx_based), getGame().mWorldMap.getTileLocation(row, column), 7f);
        } else {
            // A positive decorId places a decoration. Zero or a negative value erases the
            // decoration on that tile.
            if (decorId > 0)
                terrainTilePutSafe(getGame().modifiedMapIdent.terrain, decorId, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, column, true, true);
            else
                terrainDecorTileEraseSafe(row, column);

            // Terrain effects are applied again to the unit on the changed tile, because the
            // decoration change can change them.
            Unit u = getGame().mWorldMap.getTileUnit(row, column);
            if (u != null)
                TerrainAffectHandlerMethods.applyToUnit(u);
        }
    }

    public boolean isNotSupportedMapForDecorMAnipulation() {
        // True when there is no modified map, the modified map has no terrain, or the terrain is
        // TMX based.
        return getGame().modifiedMapIdent == null || getGame().modifiedMapIdent.terrain == null || !getGame().modifiedMapIdent.terrain.isNonTMXBased();
    }

    @Override
    public boolean isReadonlyModeEmulateOtherMultiPlayer() {
        boolean result = mf.isReadonlyModeEmulateOtherMultiPlayer();
        Log.e("ActionListManager", "isReadonlyModeEmulateOtherMultiPlayer, result:" + result);
        return result;
    }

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

}
