/*
 * Robolectric tests of the map lists and the game setup form. They pick a map, change the player
 * rows and press Launch. Then they check what follows: the parameters left in
 * GameForm.createThisGame, refusal dialogs and toasts, continuing or restarting a saved campaign
 * game, unlocking a locked campaign map, and the stars and gems awarded. The static helpers
 * mapList, pick, tap, name, dialogText, toggle and saveCampaignGame are also called from
 * NetworkGamesTest.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.library.zts.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

/** a map list, the setup form, launching a game, continue and restart of a campaign map. */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
	Application app;

	@Before
	public void loadOnce() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The splash load runs only when no engine exists or the resource cache fails its check.
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk())
			StartRun.splashToMainMenu();
		// Clears activities started earlier, so each test's getNextStartedActivity sees only its
		// own.
		shadowOf(app).clearNextStartedActivities();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PredefMapsActivity mapList(PredefMapsFragment.EListType type, int listID) {
		// Opens the list directly with its type and ID extras, without going through the menu.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PredefMapsActivity.class)
				.putExtra("list_type", type).putExtra("list_id", listID);
		return Robolectric.buildActivity(PredefMapsActivity.class, intent).setup().get();
	}

	/** taps the map in the list; the setup form opens beside it */
	static View pick(PredefMapsActivity activity, String mapName) {
		tap(activity.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list), mapName);
		// Every setup lookup starts from this detail container. Picking another map refills the
		// same container.
		return activity.findViewById(R.id.predef_maps_detail_container);
	}

	/**
	 * Finds the row whose item equals the text; with duplicates the last match wins. The click
	 * passes the row view built by getView, using the position as ID, then runs the looper so
	 * posted work is done.
	 */
	static void tap(Fragment listFragment, String text) {
		ListView list = ((ListFragment) listFragment).getListView();
		int found = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i)))
				found = i;
		assertNotEquals("no list entry " + text, -1, found);
		list.performItemClick(list.getAdapter().getView(found, null, list), found, found);
		idle();
	}

	static EditText name(View setup, int row) {
		// Rows of llPlayers are indexed from 0 in player order.
		return ((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildAt(row).findViewById(R.id.edPlayerName);
	}

	static String dialogText() {
		// Reads the message text of the most recently shown dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
	}

	@Test
	public void skirmishMapFromTheMenuLaunchesTheGameWithTheChosenPlayers() {
		MainMenu menu = StartRun.startMainMenu(new Intent(app, MainMenu.class));
		menu.findViewById(R.id.btMenuPlay).performClick();
		menu.findViewById(R.id.btMenuSkirmish).performClick();
		Intent listIntent = shadowOf(menu).getNextStartedActivity();
		PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, listIntent).setup().get();
		View setup = pick(maps, "Two shores");

		assertEquals("Two shores", ((TextView) setup.findViewById(R.id.txtMap1)).getText().toString());
		assertEquals(2, ((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildCount());
		assertEquals("Orcs", name(setup, 1).getText().toString());
		name(setup, 0).setText("Anna");
		// Tapping a filled-in name offers to add that name as a friend.
		name(setup, 0).performClick();
		assertEquals(app.getString(R.string.setup_friend_add_ask).replace("%s", "Anna"), dialogText());
		ShadowDialog.getLatestDialog().cancel();
		((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildAt(1).findViewById(R.id.btColor).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		idle();

		Intent game = shadowOf(maps).getNextStartedActivity();
		assertEquals(GameForm.class.getName(), game.getComponent().getClassName());
		GameForm.MapCreateParam param = GameForm.createThisGame;
		// Two shores launches from maps/skirmish_1.tmx as a local game, with a human Anna and AI1
		// Orcs.
		assertEquals("maps/skirmish_1.tmx", param.mapName);
		assertEquals(2, param.players.length);
		assertEquals("Anna", param.players[0].name);
		assertEquals(Defines.EController.HUMAN, param.players[0].controllerType);
		assertEquals("Orcs", param.players[1].name);
		assertEquals(Defines.EController.AI1, param.players[1].controllerType);
		assertEquals(Defines.getPlayerColors(false)[2], param.players[1].color);
		assertFalse(param.isMuliplayerGame);
	}

	@Test
	public void aPasswordInALocalGameIsRefused() {
		PredefMapsActivity maps = mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = pick(maps, "Two shores");
		setup.findViewById(R.id.cbPassw).performClick();
		// Ticking the password box first shows a dialog that must be confirmed.
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		((EditText) setup.findViewById(R.id.edPassword)).setText("secret");
		setup.findViewById(R.id.btLaunch).performClick();
		idle();

		assertEquals(app.getString(R.string.dialog_game_setup_launch_stupid_pwd_in_local_game), dialogText());
		// The refusal starts no game screen.
		assertNull(shadowOf(maps).getNextStartedActivity());
	}

	/** a local game on the campaign map as the game screen saves it (the only save of that map) */
	static void saveCampaignGame() {
		Application app = RuntimeEnvironment.getApplication();
		// Deletes the map's other saves first, so this is the only save of the campaign map.
		LocalSaveManager.getLs(app).delGamesOfThisMapName("maps/campaign_1.tmx");
		Game saved = new Game();
		saved.globalGameID = "campaign-save";
		saved.mWorldMap = new WorldMap(app, saved, null, null, "maps/campaign_1.tmx", 10, 12, WorldMap.EMapVisibility.REVEALED);
		saved.players = new Player[]{
				new Player("p1", saved.mWorldMap, "Anna", Defines.EColors.BLUE, Defines.EController.HUMAN, 1, 1, "", 0),
				new Player("p2", saved.mWorldMap, "Orcs", Defines.EColors.RED, Defines.EController.AI1, 2, 2, "", 1)};
		TriggerManager.Trigger objective = new TriggerManager.Trigger();
		objective.isObjective = true;
		objective.objectiveText = "Hold the bridge";
		// Only the first trigger is an objective; the setup lists just its text, as shown in the
		// test below.
		saved.setTriggers(new TriggerManager.Trigger[]{objective, new TriggerManager.Trigger()});
		LocalSaveManager.getLs(app).saveGameToPhone(saved);
	}

	@Test
	public void aSavedCampaignMapContinuesAndRestartDeletesTheSave() {
		saveCampaignGame();

		PredefMapsActivity maps = mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = pick(maps, "The first landing");
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btContinue).getVisibility());
		assertEquals("Objectives\n\u2022 Hold the bridge\n", StartRun.texts(setup.findViewById(R.id.llObjectives)));
		// With a save present, Launch is labelled restart and Continue is visible.
		assertEquals(app.getString(R.string.dialog_game_setup_bt_launch_restart), ((TextView) setup.findViewById(R.id.btLaunch)).getText().toString());

		setup.findViewById(R.id.btLaunch).performClick();
		idle();
		assertEquals(app.getString(R.string.dialog_game_setup_restart_confirmation), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		idle();

		// Confirming the restart deletes the save and starts a new game from the map, with no
		// ld_game extra.
		assertNull(LocalSaveManager.getLs(app).getGameListData("campaign-save"));
		Intent game = shadowOf(maps).getNextStartedActivity();
		assertNotNull(game);
		assertNull(game.getStringExtra("ld_game"));
		assertEquals("maps/campaign_1.tmx", GameForm.createThisGame.mapName);
	}

	@Test
	public void aRunningLocalGameOpensFromTheMenu() {
		saveCampaignGame();
		MainMenu menu = StartRun.startMainMenu(new Intent(app, MainMenu.class));
		menu.findViewById(R.id.btMenuRunningGames).performClick();
		idle();
		tap(menu.getSupportFragmentManager().findFragmentById(R.id.main_menu_container), "The first landing");

		Intent setupIntent = shadowOf(menu).getNextStartedActivity();
		GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, setupIntent).setup().get();
		idle();
		assertEquals("Orcs", name(StartRun.content(setup), 1).getText().toString());
		setup.findViewById(R.id.btLaunch).performClick();
		idle();
		Intent game = shadowOf(setup).getNextStartedActivity();
		assertEquals(GameForm.class.getName(), game.getComponent().getClassName());
		// Launching a saved game passes its global ID in the ld_game extra.
		assertEquals("campaign-save", game.getStringExtra("ld_game"));
	}

	@Test
	public void campaignAwardsFollowTheTurnTargetsAndTheDifficulty() {
		MapIdent map = Maps.getMap("maps/campaign_1.tmx");
		// One turn over the 2-star target gives 1 star and 1 gem. Exactly the 2-star target gives
		// 2 and 2. The 3-star target against AI2 gives 3 and 3. With the last argument false, 3
		// stars but 0 gems.
		Maps.EarnedAwards slow = Maps.getEarnedAwards(map.mapKey, map.maxTurnsFor2Star + 1, 0, Defines.EController.AI1, true);
		Maps.EarnedAwards quick = Maps.getEarnedAwards(map.mapKey, map.maxTurnsFor2Star, 0, Defines.EController.AI1, true);
		Maps.EarnedAwards fastEasy = Maps.getEarnedAwards(map.mapKey, map.maxTurnsFor3Star, 0, Defines.EController.AI2, true);
		Maps.EarnedAwards edited = Maps.getEarnedAwards(map.mapKey, map.maxTurnsFor3Star, 0, Defines.EController.AI1, false);
		assertEquals("1 1 2 2 3 3 3 0", slow.stars + " " + slow.gems + " " + quick.stars + " " + quick.gems + " "
				+ fastEasy.stars + " " + fastEasy.gems + " " + edited.stars + " " + edited.gems);
	}

	static ZTSMultiToggleButton toggle(View setup, int row, int id) {
		// Looks up a view by ID inside the given player row of llPlayers.
		return ((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildAt(row).findViewById(id);
	}

	/** on the free skirmish map the setup chooses players, teams, types and races, and its own checks apply */
	@Test
	public void theFreeSkirmishMapTakesThePlayersTeamsTypesAndRacesChosenInTheSetup() {
		MainMenu menu = StartRun.startMainMenu(new Intent(app, MainMenu.class));
		menu.findViewById(R.id.btMenuPlay).performClick();
		menu.findViewById(R.id.btMenuSkirmish).performClick();
		PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		View setup = pick(maps, "Open lands");
		assertTrue(setup.findViewById(R.id.btPlayerCnt).isEnabled());
		// One click raises the count from the map's 2 player rows to 3.
		setup.findViewById(R.id.btPlayerCnt).performClick();
		assertEquals(3, ((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildCount());
		for (int row = 0; row < 3; row++) {
			assertTrue(toggle(setup, row, R.id.btTeam).isEnabled() && toggle(setup, row, R.id.btPlayerType).isEnabled());
			toggle(setup, row, R.id.btTeam).performClick();
		}
		setup.findViewById(R.id.btLaunch).performClick();
		idle();
		// One team click on every row is refused with the teaming message.
		assertEquals(app.getString(R.string.dialog_game_setup_launch_stupid_teaming), dialogText());
		ShadowDialog.getLatestDialog().cancel();
		idle();

		toggle(setup, 2, R.id.btTeam).performClick();
		toggle(setup, 1, R.id.btPlayerType).performClick();
		toggle(setup, 1, R.id.btPlayerType).performClick();
		assertEquals("MULTIPLAYER", toggle(setup, 1, R.id.btPlayerType).getCurrentStateKey());
		((EditText) setup.findViewById(R.id.edGameName)).setText("Open war");
		setup.findViewById(R.id.btLaunch).performClick();
		idle();
		// With row 1 set to MULTIPLAYER, launching is refused with the no-human-player message.
		assertEquals(app.getString(R.string.dialog_game_setup_launch_no_human_player), dialogText());
		ShadowDialog.getLatestDialog().cancel();
		idle();

		// These clicks lead to the teams, controllers and race asserted below.
		toggle(setup, 1, R.id.btPlayerType).performClick();
		toggle(setup, 1, R.id.btPlayerType).performClick();
		toggle(setup, 2, R.id.btPlayerType).performClick();
		toggle(setup, 0, R.id.btRace).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		idle();
		GameForm gf = GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
		assertEquals("1 1 2 AI1 AI2 2", gf.game.players[0].getTeamNumber() + " " + gf.game.players[1].getTeamNumber() + " "
				+ gf.game.players[2].getTeamNumber() + " " + gf.game.players[1].controller + " " + gf.game.players[2].controller
				+ " " + gf.game.players[0].raceOfPlayer);
		// each player's town centre and worker are of the race chosen for him
		for (int i = 0; i < 3; i++) {
			assertEquals(2, gf.game.mWorldMap.getAllPlayerUnits(gf.game.players[i], 0).size());
			for (Unit u : gf.game.mWorldMap.getAllPlayerUnits(gf.game.players[i], 0))
				assertTrue(u.unitTypeName, u.isRaceAssigned(gf.game.players[i].raceOfPlayer));
		}
	}

	/** Open lands takes up to six players, and each player's town centre starts in a territory of its own */
	@Test
	public void openLandsTakesUpToSixPlayersEachInATerritoryOfItsOwn() {
		PredefMapsActivity maps = mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = pick(maps, "Open lands");
		ViewGroup players = setup.findViewById(R.id.llPlayers);
		int most = 0;
		// Eight clicks pass beyond any upper limit; keeping the largest row count seen finds it
		// whether the count wraps or stops.
		for (int i = 0; i < 8; i++) {
			setup.findViewById(R.id.btPlayerCnt).performClick();
			most = Math.max(most, players.getChildCount());
		}
		assertEquals(6, most);
		while (players.getChildCount() < 6) setup.findViewById(R.id.btPlayerCnt).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		idle();
		GameForm gf = GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
		TreeSet<Integer> territories = new TreeSet<>();
		// Collects the territory of every player's town centre tile. The set removes duplicates,
		// so two centres in one territory would leave fewer than six entries.
		for (int i = 0; i < 6; i++)
			for (Unit u : gf.game.mWorldMap.getAllPlayerUnits(gf.game.players[i], 0))
				for (int t = 0; t <= GenerateTCHandler.TERRITORY_MIDDLE_BOTTOM; t++)
					for (WorldMap.TileLocation tile : GenerateTCHandler.getAllTilesOfTerritory(gf.game, t))
						if (u.isTC() && tile.row == u.getSafeRow() && tile.column == u.getSafeCol()) territories.add(t);
		assertEquals("[0, 1, 2, 3, 4, 5]", territories.toString());
	}

	/** the network list choices, the map list's other rows, the Password and Bet labels and the player names (and an empty one's hint) are light on the black screens */
	@Test
	public void theNetworkChoicesAndTheSetupLabelsAreReadableOnBlack() {
		MainMenu menu = StartRun.startMainMenu(new Intent(app, MainMenu.class));
		menu.findViewById(R.id.btMenuNetworkGames).performClick();
		idle();
		PredefMapsActivity maps = mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = pick(maps, "Open lands");
		// The name is emptied so that row 1 shows its hint.
		name(setup, 1).setText("");
		for (TextView text : new TextView[]{menu.findViewById(R.id.rbSelectOwnGames), menu.findViewById(R.id.rbSelectOwnGamesActive),
				menu.findViewById(R.id.rbSelectOthersGames), menu.findViewById(R.id.rbAdminSelectAll), menu.findViewById(R.id.rbAdminSelectLongWaiting),
				(TextView) ((ListFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView().getChildAt(0),
				setup.findViewById(R.id.cbPassw), setup.findViewById(R.id.cbBet), setup.findViewById(R.id.txBet), name(setup, 0)})
			assertTrue(text.getText() + " is dark", Color.luminance(text.getCurrentTextColor()) > 0.5f);
		assertTrue(Color.luminance(name(setup, 1).getCurrentHintTextColor()) > 0.3f);
	}

	/** the second campaign map is locked until the first is won; the shop's unlock item opens it */
	@Test
	public void aLockedCampaignMapOpensWithTheUnlockItem() {
		LocalSaveManager.getLs(app).delGamesOfThisMapName("maps/campaign_1.tmx");
		AccountDataHandler adh = new AccountDataHandler(app);
		// Clearing both maps' data leaves the second campaign map locked.
		adh.getAccountData().accountMapData.remove("maps/campaign_1.tmx");
		adh.getAccountData().accountMapData.remove("maps/campaign_2.tmx");
		ShopItems.ShopItem unlock = ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_UNLOCK);
		PredefMapsActivity maps = mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = pick(maps, "The first landing");
		// The objective here comes from the map itself, since its saves were deleted.
		assertEquals("Objectives\n\u2022 Destroy the orc town\n", StartRun.texts(setup.findViewById(R.id.llObjectives)));
		setup = pick(maps, "The river crossing");
		TextView launch = setup.findViewById(R.id.btLaunch);
		assertEquals(app.getString(R.string.dialog_game_setup_bt_launch_locked), launch.getText().toString());
		assertFalse(launch.isEnabled());
		assertEquals(View.GONE, setup.findViewById(R.id.btUnlock).getVisibility());

		// After one unlock item is bought, the locked map shows the Unlock button. Using it
		// consumes exactly one item.
		adh.shopItemBought(unlock, true);
		int owned = adh.getShopitemOwnedAmount(unlock);
		setup = pick(maps, "The river crossing");
		assertEquals(View.VISIBLE, setup.findViewById(R.id.btUnlock).getVisibility());
		setup.findViewById(R.id.btUnlock).performClick();
		launch = setup.findViewById(R.id.btLaunch);
		assertEquals(app.getString(R.string.dialog_game_setup_bt_launch), launch.getText().toString());
		assertTrue(launch.isEnabled());
		assertEquals(owned - 1, adh.getShopitemOwnedAmount(unlock));
		assertFalse(adh.getAccountData().getIsLockedMap("maps/campaign_2.tmx", app));
	}

	/** with a player filter on a new map game and nobody logged in, Launch says so and still answers the next tap */
	@Test
	public void launchWithAPlayerFilterAndNobodyLoggedInSaysSoAndStaysUsable() {
		assertNull(AccountDataHandler.getLoggedPlayerGlobalID(app));
		PredefMapsActivity maps = mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = pick(maps, "Two shores");
		setup.findViewById(R.id.txMoreOptions).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.llPlayerFilter).getVisibility());
		ZTSMultiToggleButton filter = setup.findViewById(R.id.btPlayerFilter);
		filter.performClick();
		// One click moves the filter to its second state, index 1.
		assertEquals(1, filter.getStateIndexByKey(filter.getCurrentStateKey()));
		for (int tap = 1; tap <= 2; tap++) {
			// Resetting before each tap makes the toast checked the one from that tap, so the
			// second tap is shown to still respond.
			ShadowToast.reset();
			setup.findViewById(R.id.btLaunch).performClick();
			idle();
			assertEquals("Launch tap " + tap, app.getString(R.string.dialog_game_setup_launch_not_logged_in), ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(maps).getNextStartedActivity());
	}
}
