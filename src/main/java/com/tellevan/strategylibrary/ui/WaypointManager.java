package com.tellevan.strategylibrary.ui;

import com.tellevan.strategylibrary.Ui;

/**
 * The waypoint marks of the game screen.
 */
public class WaypointManager {
	final Ui ui;

	public WaypointManager(Ui ui) {
		this.ui = ui;
	}
}
