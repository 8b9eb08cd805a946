/*
 * Builds a small HTML page for one player: a heading with the player's name and a two-column table
 * of label and value rows, each value read from the player's getters or fields.
 */
package com.tellevan.strategylibrary.docs;

import com.tellevan.strategylibrary.Player;

/**
 * The HTML page of a player's statistics shown from the HUD label.
 */
public class TemplateGameStats {

	public static String getPlayerStatsHtml(Player player) {
		// append turns each value into text; a player whose techs is null shows 0 technologies, so
		// size() is never called on null.
		Object[][] rows = { { "Turn", player.getPlayerIsInTurn() }, { "Units", player.getOwnedUnitsCount() },
				{ "Units value", player.getOwnedUnitsCost() }, { "Technologies", player.techs == null ? 0 : player.techs.size() },
				{ "Technologies value", player.getOwnedTechCost() }, { "Score of units", player.getScoreUnitOwned() },
				{ "Score of technologies", player.getScoreTechOwned() }, { "Score of buildings", player.getScoreOccupiableOwned() },
				{ "Score", player.getScore() } };
		StringBuilder html = new StringBuilder("<html><body><h3>" + player.name + "</h3><table>");
		for (Object[] row : rows) {
			html.append("<tr><td>").append(row[0]).append("</td><td>").append(row[1]).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}
}
