/*
 * checks how setup choices such as difficulty, fog and techs, and the map rules, reach a running
 * game. it plays short scenarios on the first campaign map and on skirmish maps. campaign goes
 * through SetupFlowTest's map list and setup screen, then starts the game with
 * GameScreenTest.start. play wraps a running game in an ActionsTest so its taps and unit placing
 * can be reused. toggle cycles a multi-state setup button to a wanted state.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.library.zts.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.server.ActionLog;

import org.andengine.extension.tmx.TMXLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** the rules of a game as the setup hands it to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	static final String CAMPAIGN = "maps/campaign_1.tmx";
	Application app;

	@Before
	public void load() {
		app = RuntimeEnvironment.getApplication();
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		// games saved by earlier tests are removed, because a saved game of this map changes what
		// its setup screen shows, for example the Continue button checked below.
		LocalSaveManager.getLs(app).delGamesOfThisMapName(CAMPAIGN);
	}

	/** the first campaign map, set up with the toggles given, launched */
	GameForm campaign(int... toggles) {
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = SetupFlowTest.pick(maps, "The first landing");
		// each id is clicked once, which moves that setup toggle one state on.
		for (int id : toggles) setup.findViewById(id).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		return GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
	}

	/** the map taps and unit placing of ActionsTest, on this game */
	static ActionsTest play(GameForm gf) {
		ActionsTest play = new ActionsTest();
		play.gf = gf;
		// only the game is set, so ActionsTest's own launch is not used.
		return play;
	}

	static void toggle(View setup, int id, String key) {
		ZTSMultiToggleButton button = setup.findViewById(id);
		// at most three clicks; a button that never reaches the key fails the assert instead of
		// looping.
		for (int i = 0; i < 3 && !key.equals(button.getCurrentStateKey()); i++) button.performClick();
		assertEquals(key, button.getCurrentStateKey());
	}

	@Test
	public void theBriefingAndTheSetupOfTheSavedGameListTheMapsObjective() {
		GameForm gf = campaign();
		GameScreenTest.tap(gf.ui.hudButtonObjectives);
		Dialog briefing = ShadowDialog.getLatestDialog();
		assertEquals("\u2022 Destroy the orc town\n", StartRun.texts(briefing.findViewById(R.id.llInject)));

		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = SetupFlowTest.pick(maps, "The first landing");
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btContinue).getVisibility());
		// the setup lists the same objectives as the in-game briefing, under a heading.
		assertEquals("Objectives\n\u2022 Destroy the orc town\n", StartRun.texts(setup.findViewById(R.id.llObjectives)));
	}

	/** from the first turn of a fog game on, the player sees his own units and what they see, and no more */
	@Test
	public void aSkirmishWithFogAndTechsShowsWhatThePlayersUnitsSee() {
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = SetupFlowTest.pick(maps, "Two shores");
		toggle(setup, R.id.btRevealed, WorldMap.EMapVisibility.FOG.name());
		toggle(setup, R.id.btTechs, WorldMap.EMapTechs.ALL.name());
		setup.findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		GameForm gf = GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
		assertEquals(WorldMap.EMapVisibility.FOG, gf.game.mWorldMap.getMapVisiblity());
		assertTrue(gf.game.players[0].hasTech(Unit.translateUnit("HUMAN_TECH_WEAPONS")));
		assertSame(gf.game.players[0], gf.game.turnHandler.currentPlayer);
		// the first TMX layer holds the fog values: the player's own units sit on tiles of value
		// 100, the others on 0.
		TMXLayer fog = gf.ui.mTMXTiledMap.getTMXLayers().get(0);
		for (Unit u : gf.game.mWorldMap.getAllPlayerUnits(null, 0)) {
			boolean mine = u.getPlayer() == gf.game.players[0];
			// the owner decides visibility: own units are drawn, every other unit's sprites are
			// hidden.
			assertEquals(u.unitTypeName, mine, ((Ui.UiUnit) u.uiReference).sprites.visible);
			assertEquals(u.unitTypeName, mine ? 100 : 0, fog.getFogMapTile(u.getSafeRow(), u.getSafeCol()));
		}
	}

	@Test
	public void easyMakesTheCampaignsComputerPlayerTheEasyAi() {
		// one click on the difficulty toggle from its starting state gives the easy setting.
		GameForm gf = campaign(R.id.btDifficulty);
		// both the game's difficulty and the computer player's controller become AI2, while the
		// first player stays human.
		assertEquals(Defines.EController.AI2, gf.game.difficulty);
		assertEquals(Defines.EController.AI2, gf.game.players[1].controller);
		assertEquals(Defines.EController.HUMAN, gf.game.players[0].controller);
	}

	@Test
	public void aSwordsmanTakesTheOrcTownAndTheCampaignMapIsWon() throws Exception {
		GameForm gf = campaign();
		ActionsTest play = play(gf);
		Player me = gf.game.players[0];
		// tile arrays are indexed [row][col]: the orc worker stands at 7,7 with its town centre
		// beside it at 7,8.
		Unit worker = gf.game.mWorldMap.getTileUnits()[7][7], town = gf.game.mWorldMap.getTileUnits()[7][8];
		assertEquals("ORC_WORKER ORC_TC", worker.unitTypeName + " " + town.unitTypeName);
		play.put("HUMAN_SWORDSMAN", me, 8, 7);
		play.put("HUMAN_SWORDSMAN", me, 8, 8);
		// one HP left, so the first attack kills it.
		worker.hp = 1;
		// selects the first swordsman, then taps the worker to attack it.
		play.tap(8, 7);
		play.tap(7, 7);
		assertFalse(worker.isAlive());
		play.tap(8, 8);
		// with the worker gone, the town tile is a move target for the second swordsman.
		assertEquals(HighLight.TILE_MOVE, gf.ui.highLight.tiles[7][8]);
		play.tap(7, 8);
		// as in the forest test, a second tap on the same tile carries out the move, and moving
		// onto the town takes it.
		play.tap(7, 8);
		assertSame(me, town.getPlayer());
		// the end of the game is worked out on another thread, so the engine and the looper are
		// pumped until the score dialog shows.
		GameScreenTest.until(gf, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textScore) != null);
		assertEquals(app.getString(R.string.game_game_over_you_won), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString());
		assertEquals(Player.STATUS_WON, me.getStatus());
	}

	@Test
	public void forestHalvesTheSwordsmansMovement() {
		ActionsTest play = new ActionsTest();
		play.launch();
		Unit sword = play.put("HUMAN_SWORDSMAN", play.me, 8, 2);
		play.tap(8, 2);
		int[][] marks = play.gf.ui.highLight.tiles;
		// from 8,2 the swordsman reaches two tiles to the left but only one to the right; 8,4
		// stays out of reach.
		assertEquals(HighLight.TILE_MOVE, marks[8][0]);
		assertEquals(HighLight.TILE_MOVE, marks[8][3]);
		assertEquals(HighLight.TILE_NONE, marks[8][4]);
		play.tap(8, 3);
		play.tap(8, 3);
		assertSame(sword, play.gf.game.mWorldMap.getTileUnits()[8][3]);
		// the single step onto 8,3 uses up all of its movement.
		assertEquals(0, sword.getRemainingMovement());
	}

	@Test
	public void theNeutralWolfAttacksAUnitInReachAndTheDeerOnlyWanders() throws Exception {
		GameForm gf = campaign();
		Unit wolf = gf.game.mWorldMap.getTileUnits()[0][11], deer = gf.game.mWorldMap.getTileUnits()[9][0];
		assertEquals("GAIA_WOLF GAIA_DEER", wolf.unitTypeName + " " + deer.unitTypeName);
		assertSame(gf.game.playerNeutral, wolf.getPlayer());
		assertSame(gf.game.playerNeutral, deer.getPlayer());
		// the swordsman is placed beside the wolf at 0,11, the archer beside the deer at 9,0.
		Unit sword = gf.ui.addUnit(Unit.translateUnit("HUMAN_SWORDSMAN"), gf.game.players[0], 1, 11).unit;
		Unit archer = gf.ui.addUnit(Unit.translateUnit("HUMAN_ARCHER"), gf.game.players[0], 8, 0).unit;
		AiTurnTest.endTurnAndWaitForTheAi(gf);
		assertTrue(sword.hp < sword.hpMax);
		// compared with a tolerance because hp is a floating value.
		assertEquals(archer.hpMax, archer.hp, 0.01);
		assertTrue(deer.isAlive());
		// it wanders at random, at times back to its own tile: the game's log has its moves and no attack
		String deerTasks = "";
		for (ActionLog.Action a : ActionLog.ActionListManager.getActions())
			if (a.type == ActionLog.Action.EActionTypes.TASK && a.unitId == deer.getId()) deerTasks += a.taskType;
		assertTrue(deerTasks, deerTasks.matches("1+"));
	}
}
