/*
 * Drives the app's screens under Robolectric against a server that listens on the port of
 * Defines.SERVER_BASE, so that two accounts create, list, join, play, bet on, chat about and
 * moderate network games. The static helpers chain together. createAndUpload builds anna's game
 * and ends her turn so the game reaches the server, then logs ben in. join uses listAndPick to
 * find that game among the others' games and returns ben's game screen. endTurn and waitFor pump
 * the engine and the main looper until a server reply shows up. Static UI flags set during a test
 * are reset in stop, together with the server.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.library.zts.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.files.LoadMaps;

import org.andengine.input.touch.TouchEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import server.ServerStandIn;

/** two accounts on the server stand-in create, list, join and play a network game */
@RunWith(RobolectricTestRunner.class)
public class NetworkGamesTest {
	/**
	 * The server for one test, started in start and stopped in stop.
	 */
	ServerStandIn server;

	@Before
	public void start() throws Exception {
		// Loading the engine and resources as the splash screen does runs only when no engine
		// exists or the resource cache fails its check, so later tests in the same run reuse the
		// first load.
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		// The server takes the port of the base URL the app itself calls, so the app's requests
		// reach it.
		server = ServerStandIn.start(java.net.URI.create(Defines.SERVER_BASE).getPort());
		AccountServerTest.freshAccount();
	}

	@After
	public void stop() {
		// The static flags below outlive the test instance. createAndUpload sets isNetworkMode to
		// true, so without this reset a later test would start its screens in network mode.
		server.stop();
		RunningGamesFragment.isNetworkMode = false;
		GameSetupFragment.paramPass = null;
		NetworkGamesSelectorFragment.showModeration = false;
	}

	/**
	 * Polls up to 1000 rounds with a 20 ms sleep each. Each round first advances the game engine
	 * by 0.1 s when gf is given, then runs the main looper's pending tasks, so replies posted to
	 * the main thread get handled. Pass null when no game screen is open.
	 */
	static void waitFor(BooleanSupplier done, GameForm gf) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			if (gf != null) gf.getEngine().onUpdate(0.1f);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so the test fails with an assertion
		// error only if it never became true.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Switches the account: the account screen first confirms logging out the current one, then
	 * logs in by name. Every account in these tests uses the password secret1.
	 */
	static void login(String name) throws InterruptedException {
		AccountActivity a = AccountServerTest.screen();
		a.findViewById(R.id.txShowLogin).performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.account_logout_confirm));
		AccountServerTest.enter(a, true, name, "secret1");
		AccountServerTest.ok(AccountServerTest.str(R.string.account_ok_logged_in));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each started activity can be taken
	 * only once. The assertion message carries the intent and its EXTRA_TEXT, so a wrong or
	 * missing component is easy to read. setup() takes the new activity through create, start and
	 * resume.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(intent.toString() + " " + intent.getStringExtra(Intent.EXTRA_TEXT), type.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** ends the turn on the game screen and waits until the game is on the server */
	static void endTurn(GameForm gf) throws InterruptedException {
		String id = gf.game.globalGameID;
		// before is 0 when the game has no list entry yet, as on the first upload of a newly
		// created game. Any recorded timestamp then counts as newer.
		long before = LocalSaveManager.getLs().getGameListData(id) == null ? 0 : LocalSaveManager.getLs().getGameListData(id).netStatusTs;
		// With the engine's own loop stopped, only the onUpdate calls made by waitFor advance the
		// game.
		gf.getEngine().stop();
		gf.gameFormHud.nextTurnButtonPressHandler(null, true);
		// Advances the looper's clock by a simulated second, so tasks posted after the press have
		// run before the latest dialog is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		// The net status timestamp grows only once the end of turn has been recorded, which is the
		// sign that the game reached the server.
		waitFor(() -> LocalSaveManager.getLs().getGameListData(id).netStatusTs > before, gf);
	}

	/** the network games menu lists the chosen list; the game in it opens in the setup screen */
	static GameSetupActivity listAndPick(int radio) throws InterruptedException {
		// The radio button picks which list the search shows: own games, own active games or
		// others' games.
		MainMenu menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		menu.findViewById(R.id.btMenuNetworkGames).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) menu.findViewById(radio)).setChecked(true);
		menu.findViewById(R.id.btSearch).performClick();
		NetworkGamesActivity list = next(menu, NetworkGamesActivity.class);
		// Each test has exactly one game on the server, titled as game name, a dash, then map
		// name. A second listed game would make this wait time out.
		waitFor(() -> games(list) != null && games(list).getAdapter() != null && games(list).getAdapter().getCount() == 1, null);
		assertEquals("Duel at the shore - Two shores", games(list).getAdapter().getItem(0));
		games(list).performItemClick(null, 0, 0);
		// The list starts the setup screen only after a server reply. peekNextStartedActivity does
		// not remove the intent, so next can still take it.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, null);
		return next(list, GameSetupActivity.class);
	}

	static ListView games(NetworkGamesActivity a) {
		// Relies on the games list fragment being the activity's first fragment.
		return ((NetworkGamesFragment) a.getSupportFragmentManager().getFragments().get(0)).lvGames;
	}

	/** anna creates a network game on the skirmish map (with a bet when bet > 0), ends her turn and so uploads it; ben logs in */
	static String createAndUpload(int bet) throws InterruptedException {
		AccountServerTest.createAccount("anna");
		AccountServerTest.createAccount("ben");
		login("anna");
		// Twenty gems cover the bets of up to 20 used by the callers. The large XP grant comes
		// from gems.
		gems(20);
		// Must be set before the map list opens.
		RunningGamesFragment.isNetworkMode = true;
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, 0);
		// Row 1 is set to MULTIPLAYER, which is the seat the joining account later takes.
		View setup = SetupFlowTest.pick(maps, "Two shores");
		((ZTSMultiToggleButton) ((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildAt(1).findViewById(R.id.btPlayerType)).toStateByKey("MULTIPLAYER");
		((EditText) setup.findViewById(R.id.edGameName)).setText("Duel at the shore");
		if (bet > 0) {
			((CheckBox) setup.findViewById(R.id.cbBet)).setChecked(true);
			((EditText) setup.findViewById(R.id.edBet)).setText(String.valueOf(bet));
		}
		setup.findViewById(R.id.btLaunch).performClick();
		// Which confirmation text appears depends on whether a bet was entered.
		AccountServerTest.ok(AccountServerTest.str(bet > 0 ? R.string.dialog_game_setup_ask_sure_create_with_bet : R.string.dialog_game_setup_ask_sure_create));
		GameForm created = next(maps, GameForm.class);
		// The first end of turn is what uploads the new game.
		endTurn(created);
		login("ben");
		gems(20);
		return created.game.globalGameID;
	}

	static void tap(GameForm gf, int row, int column) {
		// The column gives x and the row gives y, both at the tile's centre in scene coordinates.
		float x = Ui.toSceneTileCenter(column), y = Ui.toSceneTileCenter(row);
		for (int action : new int[]{TouchEvent.ACTION_DOWN, TouchEvent.ACTION_UP})
			gf.scene.onSceneTouchEvent(new TouchEvent(x, y, action, 0, MotionEvent.obtain(0, 0, action, x, y, 0)));
		// 40 rounds of 0.1 s engine updates and 100 ms of looper time, so what the tap started has
		// finished before the next tap.
		for (int i = 0; i < 40; i++) {
			gf.getEngine().onUpdate(0.1f);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}

	/** taps a unit of the player and then a free tile beside it twice; returns the unit's id and where it went */
	static int[] move(GameForm gf, Player p) {
		// Tries each unit in turn, and for each unit the four neighbours: right, left, down, up.
		for (Unit u : gf.game.mWorldMap.getAllPlayerUnits(p, 0)) {
			int r = u.getSafeRow(), c = u.getSafeCol();
			for (int[] d : new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
				int tr = r + d[0], tc = c + d[1];
				// A neighbour is skipped when the unit has no movement left, the tile lies off the
				// map, or the tile already holds a unit.
				if (u.getRemainingMovement() == 0 || tr < 0 || tc < 0 || tr >= gf.game.mWorldMap.mapSizeRows || tc >= gf.game.mWorldMap.mapSizeColumns || gf.game.mWorldMap.getTileUnits()[tr][tc] != null)
					continue;
				tap(gf, r, c);
				tap(gf, tr, tc);
				tap(gf, tr, tc);
				// A move counts only if the unit now stands on the target. For example, unit 12 at
				// (3,4) with (3,5) free returns {12, 3, 5}.
				if (u.getSafeRow() == tr && u.getSafeCol() == tc)
					return new int[]{u.getId(), tr, tc};
			}
		}
		// Reached only when no unit of the player could move to any free neighbour.
		throw new AssertionError("no unit could move");
	}

	/**
	 * Sets the gem count to the given value rather than adding to it, adds XP, saves the data and
	 * returns it.
	 */
	static AccountDataHandler.AccountData gems(int gems) {
		AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemSet(gems);
		adh.getAccountData().getXp().addXp(100000);
		adh.saveAccountData();
		return adh.getAccountData();
	}

	/** ben joins the game listed among the others' games; his turn opens */
	static GameForm join(int bet) throws InterruptedException {
		GameSetupActivity join = listAndPick(R.id.rbSelectOthersGames);
		join.findViewById(R.id.btLaunch).performClick();
		// The confirmation text must match whether the game carries a bet.
		AccountServerTest.ok(AccountServerTest.str(bet > 0 ? R.string.dialog_game_setup_ask_sure_join_with_bet : R.string.dialog_game_setup_ask_sure_join));
		// The game screen starts only after the server accepts the join.
		waitFor(() -> shadowOf(join).peekNextStartedActivity() != null, null);
		return next(join, GameForm.class);
	}

	@Test
	public void aCreatedGameIsJoinedByTheOtherAndTheTurnComesBack() throws Exception {
		String id = createAndUpload(0);
		GameForm joined = join(0);
		// Global ID 2 is ben's, so it is his turn right after he joins.
		assertEquals("2", joined.game.turnHandler.currentPlayer.globalID);
		int turns = joined.game.turnGlobalCounter;
		// Records which unit ben moved and where, so the move can be checked later on anna's side.
		int[] moved = move(joined, joined.game.players[1]);
		endTurn(joined);

		login("anna");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A background refresh run at once; it should post one notification for the game that
		// changed.
		RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, null);
		nm.cancelAll();
		// With the local copy deleted, the game loaded after the launch can only be the copy the
		// launch brought back.
		LocalSaveManager.getLs().delGame(id);
		GameSetupActivity own = listAndPick(R.id.rbSelectOwnGamesActive);
		own.findViewById(R.id.btLaunch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Game back = LocalSaveManager.getLs().loadGameFromPhone(id, null);
		// The turn has passed back to anna (global ID 1), the global turn counter has grown, and
		// ben is named in seat 1.
		assertEquals("1", back.players[back.turnHandler.currentPlayerIndex].globalID);
		assertTrue(back.turnGlobalCounter > turns);
		assertEquals("ben", back.players[1].name);
		// A game screen opened from the loaded copy shows ben's unit on the tile it moved to.
		GameForm seen = Robolectric.buildActivity(GameForm.class, new Intent(RuntimeEnvironment.getApplication(), GameForm.class).putExtra("ld_game", id)).setup().get();
		seen.getEngine().stop();
		assertEquals(moved[0], seen.game.mWorldMap.getTileUnits()[moved[1]][moved[2]].getId());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void theBetIsPaidOnJoinAndPaidOutToTheWinner() throws Exception {
		String id = createAndUpload(5);
		GameForm joined = join(5);
		// With a bet of 5, joining takes ben from 20 to 15 gems and records the game ID with the 5
		// paid.
		assertEquals(15, new AccountDataHandler().getAccountData().gemCount);
		assertEquals(Integer.valueOf(5), new AccountDataHandler().getAccountData().paidBetGames.get(id));
		// With this flag set, the next end of turn leaves the game GAME_OVER, as asserted below.
		joined.game.USER_WIN_GAME_ON_NEXT_CHECK = true;
		endTurn(joined);
		assertEquals(Game.EGameStatus.GAME_OVER, joined.game.status);
		// The payout arrives from the server after the game ends, so the test waits until ben has
		// more than his 15 gems.
		waitFor(() -> new AccountDataHandler().getAccountData().gemCount > 15, joined);
	}

	/** the creator of a network game on the free skirmish map pays the bet when the game is created */
	@Test
	public void theCreatorPaysTheBetWhenTheGameIsCreated() throws Exception {
		AccountServerTest.createAccount("erik");
		gems(20);
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = SetupFlowTest.pick(maps, "Open lands");
		// Two clicks on row 1's type reach MULTIPLAYER on this map, as SetupFlowTest asserts.
		SetupFlowTest.toggle(setup, 1, R.id.btPlayerType).performClick();
		SetupFlowTest.toggle(setup, 1, R.id.btPlayerType).performClick();
		((EditText) setup.findViewById(R.id.edGameName)).setText("Erik's bet");
		((CheckBox) setup.findViewById(R.id.cbBet)).setChecked(true);
		((EditText) setup.findViewById(R.id.edBet)).setText("5");
		setup.findViewById(R.id.btLaunch).performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.dialog_game_setup_ask_sure_create_with_bet));
		GameForm created = next(maps, GameForm.class);
		created.getEngine().stop();
		// The creator's 20 gems drop to 15 as soon as the game opens, without waiting for any
		// upload.
		assertEquals(15, new AccountDataHandler().getAccountData().gemCount);
		assertEquals(Integer.valueOf(5), new AccountDataHandler().getAccountData().paidBetGames.get(created.game.globalGameID));
	}

	/** the joiner's row may not take the colour the creator already has: the join is refused */
	@Test
	public void aJoinerCannotTakeTheColourAnotherPlayerHas() throws Exception {
		createAndUpload(0);
		GameSetupActivity join = listAndPick(R.id.rbSelectOthersGames);
		String annas = SetupFlowTest.toggle(StartRun.content(join), 0, R.id.btColor).getCurrentStateKey();
		ZTSMultiToggleButton color = SetupFlowTest.toggle(StartRun.content(join), 1, R.id.btColor);
		// Cycles ben's colour at most 20 times until it equals anna's. The assertion after the
		// loop fails if her colour is never reached.
		for (int i = 0; i < 20 && !annas.equals(color.getCurrentStateKey()); i++) color.performClick();
		assertEquals(annas, color.getCurrentStateKey());
		join.findViewById(R.id.btLaunch).performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.dialog_game_setup_launch_join_no_uniquecolor));
		// No game screen is started after the refusal.
		assertEquals(null, shadowOf(join).peekNextStartedActivity());
	}

	/** the setup of a listed network game shows its map's size */
	@Test
	public void aListedGameShowsItsMapSize() throws Exception {
		createAndUpload(0);
		GameSetupActivity join = listAndPick(R.id.rbSelectOthersGames);
		assertEquals("12x10", ((TextView) join.findViewById(R.id.txtMap2)).getText().toString());
	}

	/** anna's game, joined by ben, who has not moved for two days since anna's turn ended */
	String idleOpponentsGame() throws Exception {
		String id = createAndUpload(0);
		join(0);
		login("anna");
		listAndPick(R.id.rbSelectOwnGames).findViewById(R.id.btLaunch).performClick();
		// Re-saves anna's copy with 2 × 24 × 60 = 2880 minutes of waiting, so the opponent counts
		// as idle for two days.
		LocalSaveManager.saveGameSyncedWithOptions(RuntimeEnvironment.getApplication(), LocalSaveManager.getLs().loadGameFromPhone(id, null), id, false, 2 * 24 * 60,
				LocalSaveManager.ESaveGameOptions.MULTI_WAIT_MINUTES);
		return id;
	}

	@Test
	public void anOpponentWhoDoesNotMoveForADayIsRemindedAndSkipped() throws Exception {
		idleOpponentsGame();
		// The isnetworkmode extra makes the running games list show network games.
		MainMenu menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class).putExtra("isnetworkmode", true));
		menu.findViewById(R.id.btMenuRunningGames).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SetupFlowTest.tap(menu.getSupportFragmentManager().findFragmentById(R.id.main_menu_container), "Duel at the shore - Two shores");
		GameSetupActivity setup = next(menu, GameSetupActivity.class);
		// The neutral button of the skip offer sends a reminder to ben, which the next dialog
		// confirms.
		AccountServerTest.dialog(AccountServerTest.str(R.string.dialog_game_setup_you_can_skip_turn)).btNeutral.performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.network_remind_sent));
		ShadowDialog.getLatestDialog().cancel();
		TextView txChat = setup.findViewById(R.id.txChat);
		txChat.performClick();
		VisualPack.ArtDialog chat = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		((EditText) chat.visibleLayout.findViewById(R.id.edMessage)).setText("your move, ben");
		chat.btOK.performClick();
		// The chat line appears as the sender's name, a colon, then the text, once the server has
		// answered.
		waitFor(() -> txChat.getText().toString().equals("anna: your move, ben"), null);

		setup.findViewById(R.id.btLaunch).performClick();
		GameForm gf = next(setup, GameForm.class);
		gf.getEngine().stop();
		// It is still ben's turn, so anna's screen opens read-only, with kicking allowed.
		assertEquals(GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK, gf.readonlyMode);
		gf.gameFormHud.menuButtonClicked();
		((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).llInject.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		AccountServerTest.ok(AccountServerTest.str(R.string.dialog_ask_next_turn_skip_player).replace("%s", "ben"));
		// After the skip the turn is anna's, and ben's skip count is 1.
		waitFor(() -> "1".equals(gf.game.turnHandler.currentPlayer.globalID), gf);
		assertEquals(1, gf.game.players[1].cntNextTurnSkipped);
	}

	/** after the kick the kicking player plays his own turn on the same screen */
	@Test
	public void aTimedOutOpponentIsKickedAndTheComputerPlaysForHim() throws Exception {
		String id = idleOpponentsGame();
		GameForm gf = GameScreenTest.start(new Intent(RuntimeEnvironment.getApplication(), GameForm.class).putExtra("ld_game", id));
		assertEquals(GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK, gf.readonlyMode);
		// a tap on Next turn while it is ben's turn ends nothing, but must leave the button working for anna's own turn
		ActionsTest.tapHud(gf, gf.ui.hudButtonNextTurn);
		ActionsTest.tapHud(gf, gf.ui.hudButtonMenu);
		// The kick entry is found by its label in the menu dialog.
		StartRun.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AccountServerTest.str(R.string.game_menu_kick_player)).performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.dialog_ask_kick_player).replace("%s", "ben"));
		waitFor(() -> "1".equals(gf.game.turnHandler.currentPlayer.globalID), gf);
		// After the kick, ben's seat is AI-controlled and his name carries the AI prefix.
		assertTrue(gf.game.players[1].isAiControlled());
		assertEquals(Player.CONST_AI_PLAYER_PREFIX + "ben", gf.game.players[1].name);
		// The screen leaves read-only mode only after the kick has been processed, so anna's move
		// waits for that.
		waitFor(() -> !gf.isReadonlyMode(), gf);
		move(gf, gf.game.players[0]);
		ActionsTest.tapHud(gf, gf.ui.hudButtonNextTurn);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The Next turn confirmation shows that anna can end her own turn after the earlier tap
		// during ben's turn.
		AccountServerTest.dialog(AccountServerTest.str(R.string.dialog_ask_next_turn));
	}

	/** the saved games' rows are light on black; after a network game's setup, a local saved game's setup shows its own human player */
	@Test
	public void aSavedGamesSetupAfterANetworkGameShowsItsOwnPlayers() throws Exception {
		createAndUpload(0);
		// Opens a network game's setup first, so the later local setup is checked after that.
		listAndPick(R.id.rbSelectOthersGames);
		SetupFlowTest.saveCampaignGame();
		MainMenu menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		menu.findViewById(R.id.btMenuRunningGames).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment saved = (ListFragment) menu.getSupportFragmentManager().findFragmentById(R.id.main_menu_container);
		// Checks the first row's text colour as the adapter builds it.
		assertEquals(Color.WHITE, ((TextView) saved.getListAdapter().getView(0, null, saved.getListView())).getCurrentTextColor());
		SetupFlowTest.tap(saved, "The first landing");
		GameSetupActivity setup = next(menu, GameSetupActivity.class);
		// The local save's first player is HUMAN.
		assertEquals("HUMAN", SetupFlowTest.toggle(StartRun.content(setup), 0, R.id.btPlayerType).getCurrentStateKey());
	}

	@Test
	public void aMessageAboutATappedTileIsAddedToTheNetworkGame() throws Exception {
		createAndUpload(0);
		GameForm gf = join(0);
		gf.getEngine().stop();
		ActionsTest.tapHud(gf, gf.ui.hudButtonMessages);
		// The messages list and the insert form are both found under the tag "tag". The second
		// lookup returns the form that replaced the list.
		GameMessagesFragment list = (GameMessagesFragment) gf.getFragmentManager().findFragmentByTag("tag");
		StartRun.button(list.getView(), AccountServerTest.str(R.string.game_messages_at_tile_new)).performClick();
		// Taps row 4, column 5; the message is then prefixed with that place counted from 1, as
		// row 5, column 6.
		tap(gf, 4, 5);
		GameMessagesFragment insert = (GameMessagesFragment) gf.getFragmentManager().findFragmentByTag("tag");
		((EditText) ((ViewGroup) insert.getView()).getChildAt(1)).setText("meet me here");
		StartRun.button(insert.getView(), AccountServerTest.str(R.string.game_messages_send)).performClick();
		java.util.List<GameMessages.MessageLogItem> items = gf.game.getGameMessages().items;
		// The new message is the last item of the game's log.
		assertEquals("[row 5, column 6] meet me here", items.get(items.size() - 1).text);
	}

	@Test
	public void aGlobalChatMessageIsListed() throws Exception {
		MainMenu menu = postToTheGlobalChat("carla", "hello all");
		ListView lv = menu.findViewById(R.id.lvChat);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, null);
		// Global chat lines read as the name, a colon, then the text.
		assertEquals("carla: hello all", lv.getAdapter().getItem(0));
	}

	/** the rows of the network games list and the global chat's lines are light on the black screens */
	@Test
	public void theGamesListAndTheChatLinesAreReadableOnBlack() throws Exception {
		createAndUpload(0);
		MainMenu menu = postToTheGlobalChat("carla", "hello all");
		ListView chat = menu.findViewById(R.id.lvChat);
		waitFor(() -> chat.getAdapter().getCount() == 1, null);
		((RadioButton) menu.findViewById(R.id.rbSelectOthersGames)).setChecked(true);
		menu.findViewById(R.id.btSearch).performClick();
		ListView list = games(next(menu, NetworkGamesActivity.class));
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, null);
		// The first row of each list must be white on the black screens.
		for (ListView lv : new ListView[]{chat, list})
			assertEquals(Color.WHITE, ((TextView) lv.getAdapter().getView(0, null, lv)).getCurrentTextColor());
	}

	/** a new account posts the text to the global chat of the network games screen */
	static MainMenu postToTheGlobalChat(String name, String text) throws Exception {
		// A fresh account is created for the sender.
		AccountServerTest.createAccount(name);
		MainMenu menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		menu.findViewById(R.id.btMenuNetworkGames).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView chat = menu.findViewById(R.id.lvChat);
		// The chat must have its adapter before posting. The post's reply is not awaited here, so
		// callers wait for the line themselves.
		waitFor(() -> chat.getAdapter() != null, null);
		menu.findViewById(R.id.btAddChat).performClick();
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		((EditText) d.visibleLayout.findViewById(R.id.edMessage)).setText(text);
		d.btOK.performClick();
		return menu;
	}

	/** a small design as the map editor keeps it: grass, a town centre and a worker for players 1 and 2 */
	static MapIdent design(String key) {
		MapIdent map = new MapIdent();
		// The same key serves as map key, file name and display name, so the lists show it under
		// that key.
		map.mapKey = map.fileName = map.niceName = key;
		map.sizeRows = 8;
		map.sizeColumns = 10;
		// 8 rows by 10 columns, with every tile set to terrain value 1 in the TERRAIN layer.
		map.terrain = new Terrain(8, 10);
		map.tileTerrain = new WorldMap.Tile[8][10];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 10; c++) map.terrain.put(r, c, PreparedSprites.ETargetedLayers.TERRAIN, 1);
		// Builds the tile array from the terrain; the starter units below are placed on those
		// tiles.
		WorldMap.initOnDeviceTerrainRefreshTerrainTileArray(map.tileTerrain, map.terrain);
		String[] units = {"HUMAN_TC", "HUMAN_WORKER", "ORC_TC", "ORC_WORKER"};
		for (int i = 0; i < 4; i++) {
			// Units 0 and 1 go to row 1 and units 2 and 3 to row 6; even indices go to column 1
			// and odd to column 2. So the orc town centre lands at (6,1).
			WorldMap.Tile tile = map.tileTerrain[i < 2 ? 1 : 6][i % 2 == 0 ? 1 : 2];
			tile.starterUnitType = Unit.translateUnit(units[i]);
			// The first two units belong to player 1 and the last two to player 2.
			tile.starterUnitPlayer = i < 2 ? 1 : 2;
		}
		// Player 1 is a blue human and player 2 is red Orcs under AI1.
		map.starterPlayer = new Maps.StarterPlayer[]{new Maps.StarterPlayer(1, "Player", Defines.EController.HUMAN, 1, 1, Defines.EColors.BLUE),
				new Maps.StarterPlayer(2, "Orcs", Defines.EController.AI1, 2, 2, Defines.EColors.RED)};
		return map;
	}

	static PredefMapsActivity playList(int button) {
		MainMenu menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		menu.findViewById(R.id.btMenuPlay).performClick();
		// The Play menu shows the list buttons, and the chosen button opens that map list.
		menu.findViewById(button).performClick();
		return next(menu, PredefMapsActivity.class);
	}

	@Test
	public void aChatModeratorBansTheSenderOfATappedMessage() throws Exception {
		postToTheGlobalChat("erik", "buy gems here");
		// user05 is a chat moderator; in moderation mode a tap on erik's message offers to ban him
		AccountServerTest.createAccount("user05");
		MainMenu menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		menu.findViewById(R.id.btMenuNetworkGames).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.btModerate).performClick();
		ListView lv = menu.findViewById(R.id.lvChat);
		// In moderation mode each chat line starts with a bracketed number; that number is what
		// the ban dialog names.
		waitFor(() -> lv.getAdapter() != null && "[1] erik: buy gems here".equals(lv.getAdapter().getItem(0)), null);
		lv.performItemClick(null, 0, 0);
		AccountServerTest.dialog(AccountServerTest.str(R.string.network_chat_ban_or_unban).replace("%s", "1")).btOK.performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.account_user_status_updated));
		// the server refuses a banned user's login
		AccountActivity a = AccountServerTest.screen();
		a.findViewById(R.id.txShowLogin).performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.account_logout_confirm));
		AccountServerTest.enter(a, true, "erik", "secret1");
		// After the ban, the login is refused with the wrong name or password message.
		AccountServerTest.ok(AccountServerTest.str(R.string.account_fail_username__or_pass_error));
	}

	/** the Play list opens the custom maps; a design can't host a network game, as it is not published */
	@Test
	public void theCustomMapsOpenFromThePlayList() throws Exception {
		AccountServerTest.createAccount("fred");
		// Saves the design as a user map, then reloads the user maps so that the custom list shows
		// it.
		MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.USER, "custom_isle", design("custom_isle"));
		LoadMaps.loadMapsUserCreated(RuntimeEnvironment.getApplication(), null);
		View setup = SetupFlowTest.pick(playList(R.id.btMenuCustomMaps), "custom_isle");
		// Two clicks make row 1 a multiplayer seat, which asks for a network game on this map.
		SetupFlowTest.toggle(setup, 1, R.id.btPlayerType).performClick();
		SetupFlowTest.toggle(setup, 1, R.id.btPlayerType).performClick();
		((EditText) setup.findViewById(R.id.edGameName)).setText("Isle war");
		setup.findViewById(R.id.btLaunch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AccountServerTest.str(R.string.dialog_game_setup_launch_not_published_custom_map), SetupFlowTest.dialogText());
	}

	/** the Play list opens the market; a map not yet bought opens in its intro, Start buys it with gems, then it plays and takes comments */
	@Test
	public void aMarketMapIsBoughtWithGemsThenPlayedAndCommented() throws Exception {
		AccountServerTest.createAccount("dora");
		gems(30);
		// The second number is the price: the purchase dialog shows 20, and the 30 gems drop to
		// 10.
		server.addMarketMap(7, 20, new Gson().toJson(design("market_isle")));
		PredefMapsActivity market = playList(R.id.btMenuMarketMaps);
		ListView list = ((ListFragment) market.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
		waitFor(() -> list.getAdapter().getCount() == 1, null);
		View intro = SetupFlowTest.pick(market, "market_isle");
		// A map not yet bought shows the download label on its Launch button.
		assertEquals(AccountServerTest.str(R.string.dialog_game_setup_bt_download_own_game), ((TextView) intro.findViewById(R.id.btLaunch)).getText().toString());
		intro.findViewById(R.id.btLaunch).performClick();
		AccountServerTest.ok(AccountServerTest.str(R.string.game_setup_market_map_ask_sure_purchase_map).replace("%s", "20"));
		// The market screen finishes once the purchase completes.
		waitFor(market::isFinishing, null);
		assertEquals(10, new AccountDataHandler().getAccountData().gemCount);

		// Reopening the market now gives the setup of the bought map, which takes comments and
		// launches.
		market = playList(R.id.btMenuMarketMaps);
		View setup = SetupFlowTest.pick(market, "market_isle");
		setup.findViewById(R.id.btAddChat).performClick();
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		((EditText) d.visibleLayout.findViewById(R.id.edMessage)).setText("A fine isle");
		d.btOK.performClick();
		TextView comments = setup.findViewById(R.id.txComments);
		// Comments read as the name, a colon, then the text, once the server has answered.
		waitFor(() -> comments.getText().toString().equals("dora: A fine isle"), null);
		setup.findViewById(R.id.btLaunch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GameForm gf = next(market, GameForm.class);
		gf.getEngine().stop();
		assertEquals("market_isle", gf.game.mWorldMap.mapName);
		// The orc town centre stands at (6,1), where design placed it.
		assertEquals(Unit.translateUnit("ORC_TC"), gf.game.mWorldMap.getTileUnit(6, 1).type);
	}
}
