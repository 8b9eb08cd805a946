package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;

public class UnusedUnitManager {

	int lastUnusedIndex = 0;
	Ui ui;
	ArrayList<Unit> list;

	public enum EPrevNext {
		PREV, NEXT
	}

	public UnusedUnitManager(Ui ui) {
		this.ui = ui;
	}

	/**
	 * returns is valid unit found or not
	 */
	public boolean setButtonsVisibile(boolean visible) {
		boolean isUnitFound = false;
		// Invalidating first forces a fresh list, so the NEXT query lands on the first unused
		// unit, without a highlight.
		if (visible) {
			invalidateList();
			isUnitFound = buttonPressed(EPrevNext.NEXT, false);
		}
		if (!visible) {
			invalidateList();
		}
		ui.hudButtonUnitPrev.setVisible(visible);
		ui.hudButtonUnitNext.setVisible(visible);
		// True only when showing was requested and an unused unit was found.
		return visible && isUnitFound;
	}

	public void invalidateList() {
		lastUnusedIndex = -1;
		list = null;
	}

	public void buttonPressedPrev() {

	}

	public boolean buttonPressed(EPrevNext n, boolean showHighLight) {
		Unit unitUnused = getUnusedUnit(n);
		if (unitUnused != null) {
			if (showHighLight) {
				ui.highLight.showHighlightForUnitCarrierSafe(((Ui.UiUnit) unitUnused.uiReference), true, 0);
			}
			return true;
		} else// guarantee button is hidden
		{
			// Hiding also invalidates the list, so the next query rebuilds it.
			setButtonsVisibile(false);
			return false;
		}
	}

	/**
	 * @param n
	 * @return next unused unit in the given direction, or null if none
	 */
	private Unit getUnusedUnit(EPrevNext n) {
		// The list is a snapshot taken on the first query after invalidation. Entries are checked
		// again below because units may have acted since it was built.
		if (list == null) {
			list = queryUnusedList();
			lastUnusedIndex = -1;
		}
		if (list.size() > 0) {
			// From index -1, NEXT gives 0 and PREV gives the last index, so a fresh list starts at
			// either end.
			int newIndex = getNextIndex(lastUnusedIndex, n);
			// find next unused unit
			while (// if not unused
					!isUnitUnused(list.get(newIndex))
							// stop after a full round
							&& newIndex != lastUnusedIndex) {
				// move to next index
				newIndex = getNextIndex(newIndex, n);
			}
			if (isUnitUnused(list.get(newIndex))) {
				lastUnusedIndex = newIndex;
				return list.get(newIndex);
			}
		}

		return null;
	}

	private ArrayList<Unit> queryUnusedList() {
		Player player = ui.getGame().turnHandler.getCurrentPlayer();
		ArrayList<Unit> us = ui.getGame().mWorldMap.getAllPlayerUnits(player, 0);

		ArrayList<Unit> res = new ArrayList<Unit>();

		for (Unit u1 : us) {
			if (isUnitUnused(u1)) {
				res.add(u1);
			}
		}
		return res;

	}

	/**
	 * @param u1
	 * @return true if unit is valid target to be selected. Used by this class too as the unit who like not be included in selection is not a valid first either in any case.
	 */
	private boolean isUnitUnused(Unit u1) {
		if (u1 == null) {
			return false;
		}
		if (!u1.isAlive()) {// cant get death units
			return false;
		}
		if (!u1.isStance(Unit.EUnitStance.NORMAL)) {// must be normal
			// usage, dont get
			// transforming
			// units selected
			return false;
		}
		if (isWaypointedUnit(u1)) {
			// units with waypoints are not ones useful in doubletap select for this case
			return false;
		}
		if (isCarriedByWaypointedCarrier(u1)) {
			// units which has waypointed carrier is not necessary to see
			return false;
		}
		boolean isUnused = isNoActionNorMovementUsed(
				u1,
				// as factories still have movement/actions used even if they are not purchased, must query is lazy case
				(u1.isLazyFactory()));
		isUnused = isUnitCanReallyMove(u1, isUnused);

		isUnused = isUnitCanConstructMend(u1, isUnused);

		return isUnused;
	}

	/**
	 * A mend-capable unit next to a mendable construction is excluded; other units keep their
	 * flag.
	 */
	private boolean isUnitCanConstructMend(Unit u1, boolean isUnused) {
		// mend - is mendableConstruction
		if (isUnused) {
			if (u1.canMend()) {
				if (u1.map.getValidAdjacentMendableConstruction(u1) != null) {
					return false;
				}
			}
		}
		return isUnused;
	}

	/**
	 * This can only turn an unused unit into a used one. A movable unit with nowhere to go is
	 * skipped, while units that cannot move keep their flag.
	 */
	private boolean isUnitCanReallyMove(Unit u1, boolean isUnused) {
		// can reallistically move. Does not include buildings etc which can change their mind that they are moving in buildings defined range (so white could select different
		// unit than what is shown shown)
		if (isUnused) {
			if (u1.canMove()) {
				if (!u1.canMoveSomeWhere(u1.map, null, true)) {
					return false;
				}
			}
		}
		return isUnused;
	}

	private boolean isCarriedByWaypointedCarrier(Unit u1) {
		return u1.getCarrier(Unit.ECarrierType.WAYPOINTED_TRANSPORTER) != null;
	}

	private boolean isWaypointedUnit(Unit u1) {
		// Factories are kept even when they have a waypoint.
		return !u1.isFactory &&
		u1.wayPoint != null;
	}

	/**
	 * ret comes in true for lazy factories, which are then accepted without the checks below.
	 */
	private boolean isNoActionNorMovementUsed(Unit u1, boolean ret) {
		if (!ret
		// factories should not be aim because they cant do actions anyways if already built, including buildings inside factories skips also buildings from counting
				&& (!u1.isFactory || u1.canAttack())
				// even if unit has not moved, if unit is helping mend construction, it doesnt count (only here not in doubletap) so this is valid unit
				&& !u1.isUnderConstruction) {
			// if u1 had actions that matter.
			if (u1.hasRemainingToDoForUnusedUnits()) {
				// noMove is true when some movement was spent, e.g. range 4 with 3 left; noAction
				// works the same way for actions. A unit with range 0 or no actions never counts
				// as having spent them. The unit is accepted only when neither was spent.
				boolean noMove = (u1.getMovementRange() > 0) && (u1.getRemainingMovement() < u1.getMovementRange());
				boolean noAction = (u1.maxActionCount > 0) && (u1.getRemainingActionCount() < u1.maxActionCount);
				// we accept the unit if both no move and action is done

				if (!noMove && !noAction) {
					ret = true;
				}
			}
		}
		return ret;
	}

	private int getNextIndex(int prevIndex, EPrevNext prevNext) {

		int newIndex = prevIndex;
		if (prevNext == EPrevNext.NEXT) {
			newIndex++;
			if (list.size() - 1 < newIndex) {
				newIndex = 0;
			}
		}
		if (prevNext == EPrevNext.PREV) {
			newIndex--;
			if (newIndex < 0) {
				newIndex = list.size() - 1;
			}
		}

		return newIndex;
	}
}
