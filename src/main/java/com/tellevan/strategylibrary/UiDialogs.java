package com.tellevan.strategylibrary;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.Maps;

/**
 * Dialogs opened from the game screen: the in-game menu and the build lists of the map editor.
 */
public class UiDialogs {

	GameForm gameForm;

	public UiDialogs(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	/**
	 * The in-game menu: save, skip the turn of a timed-out network player or kick him to the
	 * computer (when that is allowed) and quit, which saves first.
	 */
	public void showDialogInGameMenu(final GameForm gameForm, AccountDataHandler adh, final Game game) {
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
		dialog.txtTitle.setText(R.string.game_menu_title);
		dialog.txtMsg.setText(game.gameName);
		addMenuButton(dialog, R.string.game_menu_save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalSaveManager.saveGameSyncedWithOptions(gameForm, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
				Toast.makeText(gameForm, R.string.game_menu_saved, Toast.LENGTH_SHORT).show();
				dialog.cancel();
			}
		}).setEnabled(!gameForm.isReadonlyMode() || game.status == Game.EGameStatus.GAME_OVER);
		if (game.isNetworkGame && gameForm.readonlyMode == GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK) {
			addMenuButton(dialog, R.string.game_menu_skip_turn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gameForm.gameFormHud.nextTurnButtonPressHandler(dialog, false);
				}
			});
			addMenuButton(dialog, R.string.game_menu_kick_player, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					showDialogKickCurrentPlayer(game);
				}
			});
		}
		addMenuButton(dialog, R.string.game_menu_quit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!gameForm.isReadonlyMode()) {
					LocalSaveManager.saveGameSyncedWithOptions(gameForm, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
				}
				dialog.cancel();
				gameForm.finish();
			}
		});
		dialog.btOK.setVisibility(View.GONE);
		dialog.btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * After a confirmation the current player's possessions go to an ally, the computer takes the
	 * player over and the turn ends (off the UI thread, as a next turn does).
	 */
	void showDialogKickCurrentPlayer(final Game game) {
		final VisualPack.ArtDialog ask = VisualPack.ArtDialog.makeArtDialog(gameForm);
		ask.txtTitle.setText(R.string.ZTS_Confirmation);
		ask.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_ask_kick_player), game.turnHandler.currentPlayer.name));
		ask.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ask.cancel();
				new Thread(new Runnable() {
					@Override
					public void run() {
						game.turnHandler.kickCurrentPlayer();
					}
				}).start();
			}
		});
		ask.show();
	}

	Button addMenuButton(VisualPack.ArtDialog dialog, int text, View.OnClickListener listener) {
		Button bt = new Button(gameForm);
		bt.setText(text);
		bt.setOnClickListener(listener);
		dialog.llInject.addView(bt);
		return bt;
	}

	/**
	 * The editor's unit list (with race, category and player filters): the chosen unit type (and
	 * the player chosen in the list) is placed by the next map taps.
	 */
	public void showDialogBuildForMapEditing(Unit unit, boolean isUnitMode, int row, int column) {
		Player player = GameForm.modifyUnitsModeSelectedPlayer != null ? GameForm.modifyUnitsModeSelectedPlayer : gameForm.game.players[0];
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(player, false, true, true, unit, row, column, gameForm.game.getMapIdent(), BuildableListFragment.EListModes.MAPEDIT_UNITS, null);
		showDialogBuildForMapEditingList(new BuildableListFragment.OnBuildableClickListener() {
			@Override
			public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer buildable, boolean isLongClick, boolean isCancelProduction) {
				GameForm.modifyUnitsModeSelectedUnitType = buildable.clazz;
				if (GameForm.modifyUnitsModeSelectedPlayer == null) GameForm.modifyUnitsModeSelectedPlayer = gameForm.game.players[0];
				gameForm.gameFormHud.setHudButtonMapEditUnit();
				return true;
			}
		});
	}

	/** The editor's terrain tiles of a layer; the chosen tile is stamped by the next map taps. */
	public void showDialogBuildForMapEditingTerrain(PreparedSprites.ETargetedLayers layer) {
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(gameForm.game.players[0], false, true, true, null, 0, 0, gameForm.game.getMapIdent(), BuildableListFragment.EListModes.MAPEDIT_TERRAIN, layer);
		BuildableListFragment.staticB.terrainModeAutotileMode = gameForm.modifyMapAutotileing;
		showDialogBuildForMapEditingList(new BuildableListFragment.OnBuildableClickListener() {
			@Override
			public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer buildable, boolean isLongClick, boolean isCancelProduction) {
				GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(buildable.terrainTileID);
				gameForm.gameFormHud.setHudButtonMapEditTerrain();
				return true;
			}
		});
	}

	void showDialogBuildForMapEditingList(BuildableListFragment.OnBuildableClickListener listener) {
		BuildableListFragment.setOnBuildableClickListener(listener);
		BuildableListFragment.staticMf = gameForm;
		new BuildableListFragment().show(gameForm.getFragmentManager(), "tag");
	}

	/** The list of all units (drafts too) and technologies; a click on one goes to the listener */
	public void showDialogBuildForMapEditorUnitTypeSelect(FragmentActivity activity, BuildableListFragment.OnBuildableClickListener listener) {
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null, false, true, true, null, 0, 0, null, BuildableListFragment.EListModes.ALL_UNITS_N_TECHS, null);
		BuildableListFragment.staticMf = gameForm;
		BuildableListFragment.setOnBuildableClickListener(listener);
		new BuildableListFragment().show(activity.getFragmentManager(), "tag");
	}

	/** The list of all units and technologies; a long click on one shows its stat sheet */
	public void showDialogBuildForUnitHelp(Activity activity) {
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null, false, true, true, null, 0, 0, null, BuildableListFragment.EListModes.ALL_UNITS_N_TECHS, null);
		BuildableListFragment.staticMf = gameForm;
		new BuildableListFragment().show(activity.getFragmentManager(), "tag");
	}

	/**
	 * The production list of a factory or the build list of a worker (IN_GAME): a factory starts
	 * producing the chosen unit or technology, a worker builds the chosen building on the tile.
	 */
	public void showDialogBuild(final Unit builder, final int row, final int column) {
		Game game = gameForm.game;
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(builder.getPlayer(), game.isNetworkGame, game.canUseUpgrades(), game.canUseFunUpgradeUnits(), builder, row, column, game.getMapIdent(), BuildableListFragment.EListModes.IN_GAME, null);
		BuildableListFragment.staticB.showCancelProduction = builder.isFactory() && builder.isProducingCurrently();
		showDialogBuildForMapEditingList(new BuildableListFragment.OnBuildableClickListener() {
			@Override
			public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer buildable, boolean isLongClick, boolean isCancelProduction) {
				if (isLongClick) return false;
				if (isCancelProduction) {
					builder.currentlyBuildingCancel(false);
					builder.map.mapUiConnector.updateUiUnitStatusIndicators(builder, null, false);
				} else if (builder.isFactory()) {
					builder.currentlyBuildingSet(new Unit.ParamToBuild(builder.getSafeRow(), builder.getSafeCol(), builder, null, buildable.clazz, true, Unit.getBuildInfoUnitNoUi(buildable.clazz)), true);
				} else {
					BasicTaskToPost task = new BasicTaskToPost(7, builder, row, column, true);
					task.unitToBuild = buildable.clazz;
					gameForm.ui.postBasicTask(task, false, true);
				}
				return true;
			}
		});
	}
}
