package com.tellevan.strategylibrary.messaging;

import com.tellevan.strategylibrary.Game;

import java.util.ArrayList;

/**
 * The message log of one game; saved with the game. System messages carry a negative predefined
 * message id (Const.PREDEF_SYSTEM_MESSAGE_*) and its parameters.
 */
public class GameMessages {

	public enum EMessageTargetType { ALL_PLAYERS }

	public ArrayList<MessageLogItem> items = new ArrayList<>();

	/**
	 * Creating an item adds it to the log it was created on.
	 */
	public class MessageLogItem {
		public EMessageTargetType targetType;
		public String senderGlobalID;
		public String targetGlobalID;
		public String text;
		public int predefMessageID;
		public String[] params;
		public int turn;
		public long time;

		public MessageLogItem(Game game, EMessageTargetType targetType, String targetGlobalID, String text, int predefMessageID, String[] params) {
			this.targetType = targetType;
			this.targetGlobalID = targetGlobalID;
			this.text = text;
			this.predefMessageID = predefMessageID;
			this.params = params;
			if (game.turnHandler != null && game.turnHandler.currentPlayer != null)
				this.senderGlobalID = game.turnHandler.currentPlayer.globalID;
			this.turn = game.getTurnNumber();
			this.time = System.currentTimeMillis();
			synchronized (items) {
				items.add(this);
			}
		}
	}
}
