/*
 * Tracks whose turn it is and which player the map is shown for, and drives each change of turn.
 * playerSaidNextTurn saves, runs the end-of-turn hooks of the outgoing player's units, logs
 * END_TURN and moves to the next player still in the game. It then either starts that player's
 * turn or, in network games where another human moves next, sends the game and makes the UI
 * read-only. A flag set by setNextPlayer is consumed by the next turn start.
 */
package com.tellevan.strategylibrary;

import android.content.Context;

import java.util.ArrayList;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

public class TurnHandler {

	public transient Player currentPlayer;
	public transient Player currentObservingPlayer;
	/**
	 * Unlike the transient player references, the index is kept when the object is serialized, and
	 * initTurnHandler rebuilds currentPlayer from it.
	 */
	public int currentPlayerIndex = 0;
	
	private transient Game game;
	
	private transient WorldMap mWorldMap;
	 
	public TurnHandler(Game gameTHA,WorldMap mapTHA, Context contextTHA)
	{	
		initTurnHandler(gameTHA,mapTHA,contextTHA);
	}
	
	public void initTurnHandler(Game gameTHA,WorldMap mapTHA, Context contextTHA)
	{
		mWorldMap = mapTHA;
		// game must be assigned before setCurrentPlayer, which reads game.isNetworkGame.
		game = gameTHA;
		// setting current player
		setCurrentPlayer(gameTHA.players[currentPlayerIndex]);
		
		// setting current observing player
		if(!gameTHA.isNetworkGame)
		{
			// the last human player becomes the observer
			for(int i=0; i<gameTHA.players.length;i++)
			{
				Player playerCurrentTHA = gameTHA.players[i];
				if(playerCurrentTHA.controller == Defines.EController.HUMAN)
				{
					currentObservingPlayer = playerCurrentTHA;
				}
			}
		}
		else
		{
			// network game: the observer is the player of the logged account
			String loggedPlayerGeneralID = AccountDataHandler.getLoggedPlayerGlobalID();
			// The loop does not stop at the first match, so the last player whose globalID equals
			// the logged account wins.
			for(int i=0; i<gameTHA.players.length;i++)
			{
				Player playerCurrentTHA = gameTHA.players[i];
				if (Defines.isL()) Defines.logv("AOS-GameOverCheck", "players check (plyer/account):"+playerCurrentTHA.globalID+" vs "+loggedPlayerGeneralID);
				if(ZTSPacket.cmpString(playerCurrentTHA.globalID,loggedPlayerGeneralID))
				{
					currentObservingPlayer = playerCurrentTHA;
				}
			}
		}
		
		// setCurrentPlayer above may already have chosen an observer; the loops overwrite it on
		// any match, so this fallback applies only when neither did.
		if(currentObservingPlayer == null)
		{
			// no observer found: fall back to the current player
			currentObservingPlayer=this.getCurrentPlayer();
			if (Defines.isL()) Defines.logv("AOS-GameOverCheck", "ERRO HIBA: currrentobserving is the current player!");
		}
		
	}
	
	public Player getCurrentPlayer() {
		return currentPlayer;
	}
	
	/**
	 * The observer follows the current player only if that player is HUMAN or MULTIPLAYER and, in
	 * network games, owns the logged account. In local games the check stays true, so switching
	 * from human A to human B makes B the observer, while AI players leave it unchanged.
	 */
	public void setCurrentPlayer(Player currentPlayerTHA) {
		currentPlayer = currentPlayerTHA;
		boolean isLoggedPlayerControlled = true;
		// if network game, always check observer status
		if(game.isNetworkGame)
		{
			isLoggedPlayerControlled = false;
			String loggedPlayerGeneralID = Game.getLoggedPlayerGlobalID();
			if(ZTSPacket.cmpString(currentPlayerTHA.globalID ,loggedPlayerGeneralID)) {
				isLoggedPlayerControlled = true;
				if (Defines.isL()) Defines.logv("AOS-GameOverCheck", "Player is the logged!: "+currentPlayerTHA.name);
			}
		} else {
			if (Defines.isL()) Defines.logv("AOS-GameOverCheck", "not network game");
		}
		
		if((currentPlayerTHA.controller == Defines.EController.HUMAN || currentPlayerTHA.controller == Defines.EController.MULTIPLAYER) && isLoggedPlayerControlled)
		{
			currentObservingPlayer = currentPlayerTHA;
			if (Defines.isL()) Defines.logv("AOS-GameOverCheck", "ERRO?: becomes observer:"+currentPlayerTHA.name);
		}
	}
	
	
	public void setCurrentPlayerIndex(int currentPlayerIndexTHA) {
		game.turnHandler.currentPlayerIndex = currentPlayerIndexTHA;
		game.turnHandler.setCurrentPlayer(game.players[currentPlayerIndex]);
	}
	
	/*
	 * Can observe enemy units visually.
	 */
	public boolean isCurrentObservingPlayerPlaying() {
		return (currentPlayer==currentObservingPlayer);
	}
	
	public Player getCurrentObservingPlayerStealthsSafe()
	{
		if(game.isHotseatGame())
		{
			// NO explicit observers!
			return getCurrentPlayer();
		}
		else
		{
			return currentObservingPlayer;
		}
	}
	
	
	/**
	 * Advances cyclically, skipping players with status 1 or 2 unless neutral, and stops when back
	 * at the starting index. With players A, B, C, A current and B at status 2, it visits B, skips
	 * it and stops at C; with B and C both out it wraps to A.
	 */
	private synchronized Player setNextPlayer() {
		int currentPlayerIndexCurrentTHA = currentPlayerIndex;
		currentPlayerIndex++;
		if(currentPlayerIndex >= game.players.length) {
			currentPlayerIndex = 0;
		}
		
		setCurrentPlayer(game.players[currentPlayerIndex]);
		
		// skip players with status 2 or 1, unless neutral or back at the starting index
		while(((
			currentPlayer.getStatus() == 2
			|| currentPlayer.getStatus() == 1)
			&& currentPlayerIndex != currentPlayerIndexCurrentTHA
			&& !currentPlayer.isNeutral()
		)) {
			currentPlayerIndex++;
			if(currentPlayerIndex >= game.players.length) {
				currentPlayerIndex = 0;
			}
			if (Defines.isL()) Defines.logv("unitStartNewTurn", "OUT OF Game player - fetching new players. old: "+currentPlayer.name+"("+currentPlayer.getStatus()+") new:"+game.players[currentPlayerIndex].name);
			
			setCurrentPlayer(game.players[currentPlayerIndex]);
		}
		nextStartGameIgnoreLoadedGame = true;
		if (Defines.isL()) Defines.logv("unitStartNewTurn", "old player:"+game.players[currentPlayerIndexCurrentTHA].name+"("+game.players[currentPlayerIndexCurrentTHA].getStatus()+") next player:"+currentPlayer.name+"("+currentPlayer.getStatus()+")");
		
		return currentPlayer;
	}

	/**
	 * Set only by setNextPlayer and cleared by startCurrentPlayerTurn, so it bridges the gap
	 * between changing player and starting that player's turn.
	 */
	boolean nextStartGameIgnoreLoadedGame = false;

	/**
	 * Returns true only when the AI was started for an AI or neutral player; on game over and for
	 * human turns it returns false, which playerSaidNextTurn uses to hide the AI-is-playing
	 * indicator.
	 */
	public boolean startCurrentPlayerTurn(boolean isNextTurnTHA, boolean useAiNG) {

		if(isNextTurnTHA) {
			if(game.isHotseatGame()) {
				setCurrentPlayer(currentPlayer);
			}
		}
		
		if(currentPlayer.controller == Defines.EController.HUMAN || currentPlayer.controller == Defines.EController.MULTIPLAYER)
		{
			mWorldMap.mapUiConnector.startStopUserNoNeedsAnimations(Game.EAnimSkip.ANIM);
		}
		
		if(game.status == Game.EGameStatus.GAME_OVER) {
			return false;
		}
		
		// the first start after setNextPlayer is handled as not a next turn
		if(nextStartGameIgnoreLoadedGame) {
			nextStartGameIgnoreLoadedGame = false;
			isNextTurnTHA = false;
		}
		
		if(game.isHotseatGame()) {
			if (Defines.isL()) Defines.logv("unitStartNewTurn", "Hotset refresh:"+currentPlayer.name);
			currentPlayer.refreshVisibility(true, true, true);
		} else {
			mWorldMap.mapUiConnector.refreshVisibility(currentPlayer);
		}
		
		currentPlayer.startNewTurn(isNextTurnTHA);
		// in any case, clear
		currentPlayer.removePlayerLevelCaches();
		
		if (Defines.isL()) {
			Defines.logv("unitStartNewTurn", "all units for player:"+currentPlayer.name);
		}
		startCurrentPlayerTurnCore(isNextTurnTHA, true);
		
		if (useAiNG) {
			if(currentPlayer.isAiControlled() || currentPlayer.isNeutral()) {
				mWorldMap.mapUiConnector.startAiForCurrentPlayerNG();
				return true;
			} else {
				if(
					currentPlayer.controller == Defines.EController.HUMAN
					&&
					game.isHotseatGame()
				) {
					mWorldMap.mapUiConnector.showMsgHotseatPlayer(currentPlayer);
				}
			}
		} else {
			// AI and neutral players are both driven by the AI
			if(currentPlayer.isAiControlled() || currentPlayer.isNeutral()) {
				mWorldMap.mapUiConnector.startAiForCurrentPlayer();
				return true;
			} else {
				if(
					currentPlayer.controller == Defines.EController.HUMAN
					&&
					game.isHotseatGame()
				) {
					mWorldMap.mapUiConnector.showMsgHotseatPlayer(currentPlayer);
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * isFirstTurnTHA reaches only the first alive unit as given; every later unit gets false, and
	 * null or dead entries do not consume it.
	 */
	public void startCurrentPlayerTurnCore(boolean isNextTurnTHA, boolean isFirstTurnTHA) {
		ArrayList<Unit> arrUnits = mWorldMap.getAllPlayerUnits(currentPlayer, 0);
		for (Unit unit : arrUnits) {
			if (unit != null && unit.isAlive()) {
				unit.unitStartNewTurn(isNextTurnTHA, isFirstTurnTHA, mWorldMap);
				isFirstTurnTHA = false;
			}
		}
	
		// The turn-started event fires on a fresh start, or on a next turn when getPlayerIsInTurn
		// returns 1.
		if (!isNextTurnTHA || currentPlayer.getPlayerIsInTurn() == 1) {
			EventHandler.eventPlayerTurnStarted(game, currentPlayer);
		}
		ActionListManager.addAction( game, Action.EActionTypes.START_TURN );
	}

	
	/**
	 * Hands the player's possessions to an ally and control to the AI, then ends the turn through
	 * the human path, which also saves locally, without forcing past the game-over check.
	 */
	public void kickCurrentPlayer() {
		currentPlayer.migratePlayerPosessionsToAnAlly();
		currentPlayer.migratePlayerToAI();
		playerSaidNextTurn(ZTSApplication.getContext(), true, false);
		
	}
	
	public void playerSaidNextTurn(Context context, boolean isHumanTHA, boolean pForceNextTurn) {
		if (Defines.isL()) Defines.logv("playerSaidNextTurn", "start ishuman:"+isHumanTHA+" isa game over:"+ (game.status == Game.EGameStatus.GAME_OVER));
		// With pForceNextTurn set, gameOverCheck is not called at all; otherwise the turn moves on
		// only when it reports no game over.
		if(game.status != Game.EGameStatus.GAME_OVER && (pForceNextTurn || !game.gameOverCheck(currentPlayer, null))) {
			currentPlayer.playerTurnEnds();
			if (Defines.isL()) Defines.logv("playerSaidNextTurn", "showing AI playing");
			mWorldMap.mapUiConnector.showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.NORMAL);
			if(isHumanTHA)
			{
				// The local save comes after playerTurnEnds but before any unit or player change,
				// so it stores the end of the human's turn.
				LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
			}

			// This hook must run while currentPlayer is still the outgoing player; after
			// playerSaidNextTurnCore it refers to the next one.
			callUnitsPreNextTurn();
			playerSaidNextTurnCore();
			
					if (Defines.isL()) Defines.logv("playerSaidNextTurn", "setnextplayer ready "+ currentPlayer.name);
					boolean isNetHumanControlledTurn = false;
					if(game.isNetworkGame)
					{
						isNetHumanControlledTurn = (currentPlayer.controller == Defines.EController.HUMAN || currentPlayer.controller == Defines.EController.MULTIPLAYER);
					}
					boolean isHumanTheObserver = isLoggedPlayerPlaying();
					
					// Another networked human moves next: the game is saved and sent, and the UI
					// turns read-only without starting a local turn.
					if(isNetHumanControlledTurn 
							&&
								!isHumanTheObserver
							) {
						if (Defines.isL()) Defines.logv("playerSaidNextTurn", "START isNetHumanControlledTurn && !isHumanTheObserver");
						// ACTION: multiplayer save
						game.saveAndSendGame(!Defines.IS_ACTION_SAVE_ON);
						if (Defines.isL()) Defines.logv("playerSaidNextTurn", "END isNetHumanControlledTurn && !isHumanTheObserver");
						mWorldMap.mapUiConnector.setReadonlyEmulateOtherPalyer();
					} else if(isNetHumanControlledTurn && isHumanTheObserver)
					{
						game.saveAndSendGame(false);
						mWorldMap.mapUiConnector.refreshAllUnitsPositionAndVisibility();

						if(!startCurrentPlayerTurn(false, false)) {
							mWorldMap.mapUiConnector.showAiIsNotPlaying();
						}
						
						if (Defines.isL()) Defines.logv("playerSaidNextTurn", "isNetHumanControlledTurn && isHumanTheObserver");
					}
					else
					{
						if(isHumanTheObserver)
						{
							mWorldMap.mapUiConnector.refreshAllUnitsPositionAndVisibility();
						}
						
						if(!startCurrentPlayerTurn(false, false)) {
							mWorldMap.mapUiConnector.showAiIsNotPlaying();
						}
						
						if (Defines.isL()) Defines.logv("playerSaidNextTurn", "else branch");
					}
					// With action saving on, the indicator is hidden only when the logged user is
					// the one to move; otherwise it is hidden for any non-AI player.
					if(Defines.IS_ACTION_SAVE_ON) {
						if(!currentPlayer.isAiControlled() && isHumanTheObserver)
						{
							mWorldMap.mapUiConnector.showAiIsNotPlaying();
						}
					} else {
						if(!currentPlayer.isAiControlled())
						{
							mWorldMap.mapUiConnector.showAiIsNotPlaying();
						}
					}
	
					if (Defines.isL()) Defines.logv("playerSaidNextTurn", "end");
		} else {
			if (Defines.isL()) Defines.logv("playerSaidNextTurn", "start ishuman:"+isHumanTHA+" isa game over:"+ (game.status == Game.EGameStatus.GAME_OVER));
			game.saveAndSendGame(true);
		}
	}
	
	public boolean isLoggedPlayerPlaying() {
			Player loggedPlayer = game.getLoggedPlayer(ZTSApplication.getContext());
			boolean isHumanTheObserver = (currentPlayer == loggedPlayer); 
			return isHumanTheObserver;
	}
	
	/**
	 * Units get their end-of-turn call and the counter rises while currentPlayer is still the
	 * outgoing player; only then does setNextPlayer switch it.
	 */
	public void playerSaidNextTurnCore() {
		ActionListManager.addAction( game, Action.EActionTypes.END_TURN );
		
		callUnitsNextTurn();
		game.turnGlobalCounterIncrement();
		setNextPlayer();
	}

	public void callUnitsPreNextTurn()
	{
		ArrayList<Unit> nextCurrentUnitList = mWorldMap
				.getAllPlayerUnits(currentPlayer, 0, WorldMap.EUnitListOrderBy.WAYPOINT_ORIENTED);
		for (Unit currentUnit : nextCurrentUnitList)
		{
			currentUnit.unitPreNextTurn();
		}
	}

	
	public void callUnitsNextTurn() {
		
		int i = 0;
		// Scans the whole tile grid rather than a unit list, acting only on units that belong to
		// the current player.
		while(i < mWorldMap.getTileUnits().length) {
			int j = 0;
			while(j < mWorldMap.getTileUnits()[i].length) {	
				Unit mUnit = mWorldMap.getTileUnits()[i][j];
					
				if(mUnit != null && isUnitTurn(mUnit)) {
					// units without a ui reference are removed from the map
					if(mUnit.uiReference == null) {
						mWorldMap.getTileUnits()[i][j] = null;
					} else {
						mUnit.unitNextTurn();
					}
				}
				j++;
			}
			i++;
		}
	
		
	}
	
	public boolean isUnitTurn(Unit unitTHA) {
		return unitTHA.getPlayer() == currentPlayer;
	}
	
	
	interface ITurnUiConnector {	
	}
}
