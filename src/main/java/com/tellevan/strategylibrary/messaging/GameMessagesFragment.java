package com.tellevan.strategylibrary.messaging;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.core.Lang;

/**
 * The in-game message dialog: the message list, or writing a message about a tile. The game
 * screen passes its activity, the mode and the tile in the static fields before showing it.
 * The list's button asks for the tile with a map tap.
 */
public class GameMessagesFragment extends DialogFragment {

	public enum EMode { SHOW, INSERT_WITH_LOCATION }

	public static GameForm mf;
	public static EMode viewMode = EMode.SHOW;
	public static int signalToRow;
	public static int signalToCol;

	/**
	 * The messages of the game, newest last, each with its turn and sender; in insert mode a
	 * text field and a send button add a message about the chosen tile.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.game_messages_title);
		final Game game = mf.game;
		LinearLayout root = new LinearLayout(mf);
		root.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(mf);
		final LinearLayout list = new LinearLayout(mf);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		synchronized (game.getGameMessages().items) {
			for (GameMessages.MessageLogItem item : game.getGameMessages().items) addRow(list, game, item);
		}
		if (game.getGameMessages().items.isEmpty()) addText(list, Lang.getString(R.string.game_messages_none));
		if (viewMode == EMode.INSERT_WITH_LOCATION) {
			final EditText edText = new EditText(mf);
			root.addView(edText);
			Button btSend = new Button(mf);
			btSend.setText(R.string.game_messages_send);
			btSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = edText.getText().toString().trim();
					if (ZTSPacket.isStrEmpty(text)) return;
					String located = ZTSPacket.repStr(Lang.getString(R.string.game_messages_at_tile), signalToRow + 1, signalToCol + 1) + " " + text;
					addRow(list, game, game.getGameMessages().new MessageLogItem(game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, located, 0, null));
					dismiss();
				}
			});
			root.addView(btSend);
		} else {
			Button btAtTile = new Button(mf);
			btAtTile.setText(R.string.game_messages_at_tile_new);
			btAtTile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MESSAGE_SPOT, null);
				}
			});
			root.addView(btAtTile);
		}
		return root;
	}

	void addRow(LinearLayout list, Game game, GameMessages.MessageLogItem item) {
		Player sender = item.senderGlobalID == null ? null : game.getPlayerByID(item.senderGlobalID);
		String text = item.text;
		if (item.predefMessageID < 0 && Const.predefMessages != null && Const.predefMessages.get(item.predefMessageID) != null) {
			text = String.format(Lang.getString(Const.predefMessages.get(item.predefMessageID).textID), (Object[]) item.params);
		}
		addText(list, item.turn + ". " + (sender == null ? "" : sender.name + ": ") + text);
	}

	void addText(LinearLayout list, String text) {
		TextView tv = new TextView(mf);
		tv.setText(text);
		list.addView(tv);
	}
}
