package com.tellevan.strategylibrary.messaging;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellevan.strategylibrary.GameForm;

/**
 * The in-game message dialog: the message list, or writing a message about a tile. The game
 * screen passes its activity, the mode and the tile in the static fields before showing it.
 */
public class GameMessagesFragment extends DialogFragment {

	public enum EMode { SHOW, INSERT_WITH_LOCATION }

	public static GameForm mf;
	public static EMode viewMode = EMode.SHOW;
	public static int signalToRow;
	public static int signalToCol;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		throw new UnsupportedOperationException("game");
	}
}
