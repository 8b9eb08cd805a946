package com.tellevan.strategylibrary;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Dialogs opened from the game screen: the in-game menu and the build lists of the map editor.
 */
public class UiDialogs {

	GameForm gameForm;

	public UiDialogs(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	public void showDialogInGameMenu(GameForm gameForm, AccountDataHandler adh, Game game) {
		throw new UnsupportedOperationException("game");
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

	public void showDialogBuildForUnitHelp(Activity activity) {
		throw new UnsupportedOperationException("docs");
	}
}
