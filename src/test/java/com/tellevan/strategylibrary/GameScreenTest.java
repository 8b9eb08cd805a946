/*
 * plays whole games through the activities. launch picks a map in the setup flow, and start builds
 * GameForm from the intent it recorded and stops the engine, so frames run only when the test
 * asks. until pumps engine updates and the main looper in 100 ms steps until a condition holds,
 * because turns change on another thread. nextTurn and passTo together hand a hotseat game from
 * one human to the next. units turns a game into a sorted set of strings, so a game and its saved
 * copy compare with a single equals.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import org.andengine.entity.IEntity;
import org.andengine.input.touch.TouchEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** a game launched from the setup screen, its turns, saving, loading and its end. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	Application app;

	@Before
	public void load() {
		app = RuntimeEnvironment.getApplication();
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
	}

	/** the setup screen launches the map; hotseat makes its second player human as well */
	GameForm launch(PredefMapsFragment.EListType list, int listID, String map, boolean hotseat) {
		PredefMapsActivity maps = SetupFlowTest.mapList(list, listID);
		SetupFlowTest.pick(maps, map).findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		// set on the pending game after Launch but before the activity is built, so the second
		// player arrives as human.
		if (hotseat) GameForm.createThisGame.players[1].controllerType = Defines.EController.HUMAN;
		return start(shadowOf(maps).getNextStartedActivity());
	}

	static GameForm start(Intent intent) {
		GameForm gf = Robolectric.buildActivity(GameForm.class, intent).setup().get();
		// stops AndEngine's update loop; the game then advances only through until.
		gf.getEngine().stop();
		return gf;
	}

	/** runs the engine and the main looper until the condition holds (turns run on their own thread) */
	static void until(GameForm gf, BooleanSupplier done) throws InterruptedException {
		// the deadline is one minute of wall-clock time, and a condition that is never met fails
		// the test.
		long end = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// each pass advances the engine by 0.1 s of game time and the looper by 100 ms.
			gf.getEngine().onUpdate(0.1f);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the short sleep gives the turn thread time to run between pumps.
			Thread.sleep(5);
		}
	}

	static void tap(HudButton button) {
		// only a touch-up is sent; the one-second idle lets the dialog the button opens appear.
		button.onAreaTouched(new TouchEvent(0, 0, TouchEvent.ACTION_UP, 0, null), 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString();
	}

	/** the HUD's next turn button and the OK of its confirmation */
	void nextTurn(GameForm gf) {
		tap(gf.ui.hudButtonNextTurn);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(message(ask).startsWith(app.getString(R.string.dialog_ask_next_turn)));
		ask.findViewById(R.id.btOk).performClick();
	}

	/** waits for the hotseat hand-over to the player and closes its message */
	static void passTo(GameForm gf, Player player) throws InterruptedException {
		// the hand-over text is the string resource with %s replaced by the player's name.
		String text = gf.getString(R.string.dialog_hotseat_player).replace("%s", player.name);
		// all conditions must hold at once, so a message seen before the turn becomes writable
		// doesn't end the wait.
		until(gf, () -> gf.game.turnHandler.currentPlayer == player && !gf.isReadonlyMode() && ShadowDialog.getLatestDialog().isShowing()
				&& message(ShadowDialog.getLatestDialog()).equals(text));
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
	}

	static TreeSet<String> units(Game game) {
		TreeSet<String> units = new TreeSet<>();
		for (Unit u : game.mWorldMap.getAllPlayerUnits(null, 0))
			units.add(u.unitTypeName + "@" + u.getSafeRow() + "," + u.getSafeCol() + ":" + u.getPlayer().name + " hp" + u.hp);
		return units;
	}

	@Test
	public void theMapShowsEachPlayersStartingUnits() {
		GameForm gf = launch(PredefMapsFragment.EListType.MAPS, 0, "Two shores", false);
		Game game = gf.game;
		// two playing sides plus the neutral player.
		assertEquals(3, game.players.length);
		assertTrue(game.playerNeutral.isNeutral());
		for (int i = 0; i < 2; i++) {
			Player p = game.players[i];
			assertEquals(GameForm.createThisGame.players[i].name, p.name);
			boolean hasTC = false;
			for (Unit u : game.mWorldMap.getAllPlayerUnits(p, 0)) {
				hasTC |= u.isTC();
				Ui.UiUnit ui = (Ui.UiUnit) u.uiReference;
				assertSame(u, game.mWorldMap.getTileUnits()[u.getSafeRow()][u.getSafeCol()]);
				IEntity e = ui.sprites.getBottomSprite();
				assertTrue(e.isVisible());
				while (e != null && e != gf.scene) e = e.getParent();
				assertSame(gf.scene, e);
			}
			assertTrue(p.name + " has a town centre", hasTC);
		}
		assertSame(game.players[0], game.turnHandler.currentPlayer);
		assertTrue(gf.ui.hudButtonNextTurn.isVisible());
		assertFalse(gf.isReadonlyMode());
	}

	/** on Open lands each town centre starts with its worker inside: the saved game loads them with their owners */
	@Test
	public void nextTurnHandsTheTurnToTheNextPlayerAndBackAndASavedGameLoadsTheSame() throws Exception {
		GameForm gf = launch(PredefMapsFragment.EListType.MAPS, 0, "Open lands", true);
		Game game = gf.game;
		Player anna = game.players[0], orcs = game.players[1];
		nextTurn(gf);
		passTo(gf, orcs);
		// the counter rises on each hand-over: 1 after the first, 2 after the second below.
		assertEquals(1, game.getTurnNumber());
		assertSame(orcs, game.turnHandler.currentObservingPlayer);

		nextTurn(gf);
		passTo(gf, anna);
		assertEquals(2, game.getTurnNumber());
		assertEquals(1, anna.cntNextTurnPresses);

		tap(gf.ui.hudButtonMenu);
		// saves from the in-game menu; the new GameForm then loads the game by its global id
		// through the ld_game extra.
		StartRun.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.game_menu_save)).performClick();
		GameForm loaded = start(new Intent(app, GameForm.class).putExtra("ld_game", game.globalGameID));
		// a different Game object, yet the same units, turn number and current player by name.
		assertNotSame(game, loaded.game);
		assertEquals(units(game), units(loaded.game));
		assertEquals(2, loaded.game.getTurnNumber());
		assertEquals(anna.name, loaded.game.turnHandler.currentPlayer.name);
		assertFalse(loaded.isReadonlyMode());
	}

	@Test
	public void theMenuButtonTurnedOffInTheSettingsIsNotOnTheGameScreen() {
		MainMenu menu = MainMenuTest.menu();
		MainMenuTest.click(menu, R.string.screens_menu_settings);
		// the settings item that turns off the in-game menu button.
		MainMenuTest.click(menu, R.string.screens_settings_menu_button);
		GameForm gf = launch(PredefMapsFragment.EListType.MAPS, 0, "Two shores", false);
		assertFalse(gf.ui.hudButtonMenu.isVisible());
		// tapping the hidden button must open no menu with a save item.
		ActionsTest.tapHud(gf, gf.ui.hudButtonMenu);
		assertNull(MainMenuTest.dialogShowing(app.getString(R.string.game_menu_save)));
	}

	@Test
	public void aGameWhoseLastEnemyIsGoneEndsAndCreditsStarsAndGems() throws Exception {
		GameForm gf = launch(PredefMapsFragment.EListType.CAMPAIGN, 1, "The first landing", false);
		Game game = gf.game;
		AccountDataHandler.AccountData before = new AccountDataHandler().getAccountData();
		int gems = before.gemCount;
		// the expected awards are taken before the game ends, with the same map and difficulty.
		Maps.EarnedAwards awards = Maps.getEarnedAwards(game.mWorldMap.mapName, 1, 0, game.difficulty, true);
		// removing every unit of the computer side leaves no enemy, which ends the game.
		for (Unit u : game.mWorldMap.getAllPlayerUnits(game.players[1], 0)) game.mWorldMap.deleteUnit(u, game.players[0]);
		until(gf, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textScore) != null);

		Dialog over = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.game_game_over_you_won), ((TextView) over.findViewById(R.id.textMessage)).getText().toString());
		assertEquals(Game.EGameStatus.GAME_OVER, game.status);
		assertEquals(Player.STATUS_WON, game.players[0].getStatus());
		Player me = game.players[0];
		MapIdent map = Maps.getMap(game.mWorldMap.mapName);
		// the bonus grows with each turn under the star limits: with limits of 10 and 15 turns and
		// no next-turn presses, it is (10+15-0)*10 = 250, added to the score.
		int turnBonus = (map.maxTurnsFor3Star + map.maxTurnsFor2Star - 2 * me.cntNextTurnPresses) * 10;
		assertEquals(ZTSPacket.repStr(app.getString(R.string.game_game_over_score), ZTSPacket.strFormat("%,d", me.getScore() + turnBonus)), ((TextView) over.findViewById(R.id.textScore)).getText().toString());
		AccountDataHandler.AccountData after = new AccountDataHandler().getAccountData();
		// the map's saved record holds three stars and exactly the award's gems; the total gem
		// count may be higher.
		assertEquals(3, after.getMapDataForWriting(game.mWorldMap.mapName).stars);
		assertTrue(awards.gems > 0);
		assertEquals(awards.gems, after.getMapDataForWriting(game.mWorldMap.mapName).gems);
		assertTrue(after.gemCount >= gems + awards.gems);
		over.findViewById(R.id.btOk).performClick();
		SetupFlowTest.idle();
		// OK on the game-over dialog closes the game screen.
		assertTrue(gf.isFinishing());
	}
}
