/*
 * Records game events as Action entries in one static list held by ActionListManager. Each
 * addAction overload builds an Action, which takes the current player and turn from the game,
 * fills the fields its event needs and passes it to add. The list belongs to one game at a time:
 * an action from a game with another global id replaces the list before it is added.
 */
package com.tellevan.strategylibrary.server;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;

import java.util.ArrayList;

/**
 * The log of what happened in a game: turn starts and ends, tasks, deletions and builds, in
 * the order they happened.
 */
public class ActionLog {

	public static class Action {
		public enum EActionTypes { START_TURN, END_TURN, DELETE_UNIT, TASK, BUILD_STRUCTURE_OR_SUMMON }

		public EActionTypes type;
		public String playerGlobalID;
		public int turn;
		public int taskType;
		public int unitId;
		public int unitType;
		public int row;
		public int column;

		/**
		 * playerGlobalID stays null when there is no turn handler or current player; fields that
		 * no addAction overload sets stay 0.
		 */
		public Action(Game game, EActionTypes type) {
			this.type = type;
			if (game.turnHandler != null && game.turnHandler.currentPlayer != null)
				this.playerGlobalID = game.turnHandler.currentPlayer.globalID;
			this.turn = game.getTurnNumber();
		}
	}

	public static class ActionListManager {
		public enum EStates { WAIT_OTHERS }

		static String gameID;
		static ArrayList<Action> actions = new ArrayList<>();
		EStates state;

		public void setState(EStates state) {
			this.state = state;
		}

		public static ArrayList<Action> getActions() {
			return actions;
		}

		/**
		 * Synchronized on the class, so concurrent adds cannot interleave the game id check, the
		 * list swap and the append.
		 */
		static synchronized void add(Game game, Action action) {
			if (gameID == null || !gameID.equals(game.globalGameID)) {
				actions = new ArrayList<>();
				gameID = game.globalGameID;
			}
			actions.add(action);
			if (Defines.isL()) Defines.logv("ActionListManager", "action:" + action.type + " turn:" + action.turn);
		}

		public static void addAction(Game game, Action.EActionTypes type) {
			add(game, new Action(game, type));
		}

		public static void addAction(Game game, Action.EActionTypes type, int unitId) {
			Action a = new Action(game, type);
			a.unitId = unitId;
			add(game, a);
		}

		public static void addAction(Game game, BasicTaskToPost task) {
			Action a = new Action(game, Action.EActionTypes.TASK);
			a.taskType = task.getTaskType();
			// unitId stays 0 when the task has no executor.
			if (task.getUnitExecutor() != null) a.unitId = task.getUnitExecutor().getId();
			a.row = task.getRow();
			a.column = task.getColumn();
			add(game, a);
		}

		/**
		 * target must not be null; builder may be, which leaves unitId at 0.
		 */
		public static void addActionBuildStructureOrSummon(int unitType, WorldMap.TileLocation target, Unit builder, Game game) {
			Action a = new Action(game, Action.EActionTypes.BUILD_STRUCTURE_OR_SUMMON);
			a.unitType = unitType;
			if (builder != null) a.unitId = builder.getId();
			a.row = target.row;
			a.column = target.column;
			add(game, a);
		}
	}
}
