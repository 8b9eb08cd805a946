/*
 * Launches "Two shores" from its setup screen with player 1 set to the given controller and, when
 * asked, the map tech setting chosen on its toggle button, then builds GameForm with the engine
 * stopped. endTurnAndWaitForTheAi ends the human turn and pumps engine and looper until player 0
 * holds the turn again in turn 2 or later and the screen is no longer read-only. Tests compare
 * string snapshots of the computer's units, check the town centre's builder production, where an
 * orc worker builds, an archer shooting on its own at turn end, and which AI level gets techs.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.library.zts.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.ai.AiProduction;

import org.andengine.input.touch.TouchEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;

/** a skirmish against the computer player, launched from the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class AiTurnTest {
	@Before
	public void load() {
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
	}

	static GameForm launch(Defines.EController ai, WorldMap.EMapTechs techs) {
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = SetupFlowTest.pick(maps, "Two shores");
		ZTSMultiToggleButton techButton = setup.findViewById(R.id.btTechs);
		// The toggle is clicked at most three times until its state key names the wanted setting;
		// null leaves the map's default untouched.
		for (int i = 0; i < 3 && techs != null && !techs.name().equals(techButton.getCurrentStateKey()); i++) techButton.performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		GameForm.createThisGame.players[1].controllerType = ai;
		if (techs != null) assertEquals(techs, GameForm.createThisGame.mapTechs);
		GameForm gf = Robolectric.buildActivity(GameForm.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		gf.getEngine().stop();
		return gf;
	}

	static HashSet<String> units(Player p) {
		HashSet<String> s = new HashSet<>();
		// Each unit becomes type@row,col plus its hp, so a move, an hp change, or a new or lost
		// unit changes the set.
		for (Unit u : p.map.getAllPlayerUnits(p, 0)) s.add(u.unitTypeName + "@" + u.getSafeRow() + "," + u.getSafeCol() + " hp" + u.hp);
		return s;
	}

	/** the human ends his turn; the computer plays until the turn is back */
	static void endTurnAndWaitForTheAi(GameForm gf) throws InterruptedException {
		// The touch goes straight to the button's area; a second of looper time lets the
		// confirmation dialog appear before its OK is pressed.
		gf.ui.hudButtonNextTurn.onAreaTouched(new TouchEvent(0, 0, TouchEvent.ACTION_UP, 0, null), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		// Sixty seconds is the limit; each round gives the engine 0.1 s and the looper 100 ms.
		long end = System.currentTimeMillis() + 60_000;
		while (gf.game.getTurnNumber() < 2 || gf.game.turnHandler.currentPlayer != gf.game.players[0] || gf.isReadonlyMode()) {
			assertTrue("the AI keeps the turn", System.currentTimeMillis() < end);
			gf.getEngine().onUpdate(0.1f);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	@Test
	public void theAiMovesAndAttacksAndHandsTheTurnBack() throws Exception {
		GameForm gf = launch(Defines.EController.AI1, null);
		Player orcs = gf.game.players[1];
		Unit worker = gf.game.mWorldMap.getTileUnits()[3][3];
		// The added axeman stands two rows from the human worker at (3,3), so the computer's turn
		// must hurt or kill it and change the orc snapshot.
		gf.ui.addUnit(Unit.translateUnit("ORC_AXEMAN"), orcs, 1, 3);
		HashSet<String> before = units(orcs);
		endTurnAndWaitForTheAi(gf);
		assertTrue(!worker.isAlive() || worker.hp < worker.hpMax);
		assertNotEquals(before, units(orcs));
		assertFalse(gf.ui.hudHourGlass.isVisible());
		assertTrue(gf.ui.hudButtonNextTurn.isVisible());
	}

	@Test
	public void aHiddenAiTurnHasTheTownCentreProduceABuilderFromTheBuildListWhenNoneIsLeft() throws Exception {
		GameForm gf = launch(Defines.EController.AI1, null);
		// NO_VISIBILITY skips the animations of the computer's turn.
		gf.game.userAskedForSkippingAnimations = Game.EAnimSkip.NO_VISIBILITY;
		Player orcs = gf.game.players[1];
		Unit tc = gf.game.mWorldMap.getTileUnits()[6][8];
		// The unit at (6,7) is removed, with player 0 as killer, so the orc town centre at (6,8)
		// must start a type from its GET_BUILDER list.
		gf.game.mWorldMap.deleteUnit(gf.game.mWorldMap.getTileUnits()[6][7], gf.game.players[0]);
		endTurnAndWaitForTheAi(gf);
		assertSame(orcs, tc.getPlayer());
		assertTrue(AiProduction.getProducableUnitTypesUnfiltered(orcs.raceOfPlayer, "GET_BUILDER").contains(tc.currentlyBuilding.getCreateUnitType()));
	}

	@Test
	public void theOrcWorkerBesideTheLakeBuildsItsBarracksOnLand() throws Exception {
		GameForm gf = launch(Defines.EController.AI1, null);
		WorldMap map = gf.game.mWorldMap;
		Player orcs = gf.game.players[1];
		// Both starting workers are removed, so only the added orc worker at (5,9) can build.
		map.deleteUnit(map.getTileUnits()[3][3], orcs);
		map.deleteUnit(map.getTileUnits()[6][7], gf.game.players[0]);
		// beside the town centre's lake tile (5,8) and its land tile (6,9)
		gf.ui.addUnit(Unit.translateUnit("ORC_WORKER"), orcs, 5, 9);
		endTurnAndWaitForTheAi(gf);
		// The space after the coordinates stops a longer coordinate from matching.
		assertTrue(units(orcs).toString(), units(orcs).toString().contains("ORC_BARRACKS@6,9 "));
	}

	@Test
	public void anArcherShootsAnEnemyInRangeOnItsOwnWhenItsPlayerEndsTheTurn() throws Exception {
		// Both players are human, and player 0's archer stands two rows from the axeman in the
		// same column; ending the turn makes it shoot on its own, and the loop waits up to 600
		// steps for player 1's turn.
		GameForm gf = launch(Defines.EController.HUMAN, null);
		Unit archer = gf.ui.addUnit(Unit.translateUnit("HUMAN_ARCHER"), gf.game.players[0], 2, 5).unit;
		archer.revokeUnitOnNextTurn();
		Unit axe = gf.ui.addUnit(Unit.translateUnit("ORC_AXEMAN"), gf.game.players[1], 0, 5).unit;
		gf.ui.hudButtonNextTurn.onAreaTouched(new TouchEvent(0, 0, TouchEvent.ACTION_UP, 0, null), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		for (int i = 0; i < 600 && gf.game.turnHandler.currentPlayer != gf.game.players[1]; i++) {
			gf.getEngine().onUpdate(0.1f);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
		assertSame(gf.game.players[1], gf.game.turnHandler.currentPlayer);
		assertTrue(axe.hp < axe.hpMax);
		// The archer keeps full hp: the axeman two tiles away strikes no counter.
		assertEquals(archer.hpMax, archer.hp, 0.01);
	}

	@Test
	public void onlyTheHardAiGetsAllTechsOnAMapWithout() {
		int armor = Unit.translateUnit("ORC_TECH_ARMOR");
		// On a map set to no techs, the easier AI1 still gets the armor tech while AI2 does not.
		assertTrue(launch(Defines.EController.AI1, WorldMap.EMapTechs.NO).game.players[1].hasTech(armor));
		assertFalse(launch(Defines.EController.AI2, WorldMap.EMapTechs.NO).game.players[1].hasTech(armor));
	}
}
