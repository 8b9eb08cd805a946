package com.tellevan.strategylibrary.docs;

import com.tellevan.strategylibrary.Player;

/**
 * The HTML page of a player's statistics shown from the HUD label.
 */
public class TemplateGameStats {

	public static String getPlayerStatsHtml(Player player) {
		throw new UnsupportedOperationException("game");
	}
}
