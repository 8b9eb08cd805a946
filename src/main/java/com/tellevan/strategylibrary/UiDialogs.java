package com.tellevan.strategylibrary;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * Dialogs opened from the game screen: the in-game menu and the build lists of the map editor.
 */
public class UiDialogs {

	GameForm gameForm;

	public UiDialogs(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	/**
	 * The in-game menu: save, skip the turn of a timed-out network player (when that is allowed)
	 * and quit, which saves first.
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

	Button addMenuButton(VisualPack.ArtDialog dialog, int text, View.OnClickListener listener) {
		Button bt = new Button(gameForm);
		bt.setText(text);
		bt.setOnClickListener(listener);
		dialog.llInject.addView(bt);
		return bt;
	}

	public void showDialogBuildForMapEditing(Unit unit, boolean isUnitMode, int row, int column) {
		throw new UnsupportedOperationException("mapedit");
	}

	public void showDialogBuildForMapEditingTerrain(PreparedSprites.ETargetedLayers layer) {
		throw new UnsupportedOperationException("mapedit");
	}

	public void showDialogBuildForMapEditorUnitTypeSelect(FragmentActivity activity, BuildableListFragment.OnBuildableClickListener listener) {
		throw new UnsupportedOperationException("unitedit");
	}

	/** The list of all units and technologies; a long click on one shows its stat sheet */
	public void showDialogBuildForUnitHelp(Activity activity) {
		BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null, false, true, true, null, 0, 0, null, BuildableListFragment.EListModes.ALL_UNITS_N_TECHS, null);
		BuildableListFragment.staticMf = gameForm;
		new BuildableListFragment().show(activity.getFragmentManager(), "tag");
	}
}
