/*
 * Robolectric tests of the map editor. Before each test a user with MAP_MOD picks the first
 * campaign map, ticks modify and reset, and launches; the GameForm built from the launch intent
 * then has its engine stopped. Tests press hud buttons through their area handlers, tap tiles at
 * their scene centres through the touch manager, and read the design's terrain layer and the world
 * map. These checks cover stamping, filling, autotiling, undo, unit placement, the design's test
 * game, saving and the trigger check. The editor's choices live in static GameForm fields, which
 * reset clears, and it also deletes the games played on the design.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.unit.EffectManager;

import org.andengine.input.touch.TouchEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** the map editor opened from the campaign setup's designer option (a MAP_MOD user) */
@RunWith(RobolectricTestRunner.class)
public class MapEditTest {
	/**
	 * The base terrain layer that count and the stamp checks read.
	 */
	static final PreparedSprites.ETargetedLayers BASE = PreparedSprites.ETargetedLayers.TERRAIN;
	GameForm gf;
	Terrain terrain;

	@Before
	public void openEditor() {
		// Loads resources the way the splash does only when there is no engine or the resource
		// cache is not ok, so later tests reuse the first load.
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		// With this permission text set, the setup's modify checkbox must be visible.
		UserPermissions.setOnlinePermissionsText("MAP_MOD");
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = SetupFlowTest.pick(maps, "The first landing");
		assertEquals(View.VISIBLE, setup.findViewById(R.id.cbModify).getVisibility());
		setup.findViewById(R.id.cbModify).performClick();
		setup.findViewById(R.id.cbResetGameDefinition).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		Intent intent = shadowOf(maps).getNextStartedActivity();
		gf = Robolectric.buildActivity(GameForm.class, intent).setup().get();
		// The engine is stopped right after setup, so the tests drive every touch and button by
		// direct calls.
		gf.getEngine().stop();
		// The design's terrain. The assertions compare it with the tiles of the world map.
		terrain = gf.game.modifiedMapIdent.terrain;
	}

	/** the editor's choices are static: the next tests start without them */
	@After
	public void reset() {
		UserPermissions.setOnlinePermissionsText(null);
		GameForm.isModifyMode = GameForm.isModifyUnitsMode = GameForm.modifyTerrainMode = false;
		GameForm.modifyUnitsModeSelectedUnitType = 0;
		GameForm.modifyUnitsModeSelectedPlayer = null;
		GameForm.createThisGameModifyMapIdent = null;
		// the games played on the design stay out of the running games of later tests
		LocalSaveManager.getLs().delGamesOfThisMapName(Maps.C_CUSTOM_MAP_PREFIX + "campaign_1.map");
	}

	static void press(HudButton button) {
		// Sends only an ACTION_UP at 0,0 to the button's own handler, which skips the scene's hit
		// testing.
		button.onAreaTouched(new TouchEvent(0, 0, TouchEvent.ACTION_UP, 0, null), 0, 0);
		SetupFlowTest.idle();
	}

	/** a finger lifted on the tile */
	void tap(int row, int column) {
		// Ui.toSceneTileCenter turns the column into x and the row into y, so the arguments are
		// swapped here. The touch manager must report the touch as handled.
		assertTrue(gf.touchManager.onSceneTouchEvent(gf.scene, new TouchEvent(Ui.toSceneTileCenter(column), Ui.toSceneTileCenter(row), TouchEvent.ACTION_UP, 0, null)));
		SetupFlowTest.idle();
	}

	/** the unit button while placing opens the editor's unit list; the unit of this name is chosen */
	void chooseUnit(String unitName) {
		press(gf.ui.hudButtonMapEditUnit);
		View view = ((BuildableListFragment) gf.getFragmentManager().findFragmentByTag("tag")).getView();
		// the category button steps on until the unit is listed
		for (int tries = 0; tries < 3 && GameForm.modifyUnitsModeSelectedUnitType != Unit.translateUnit(unitName); tries++) {
			if (tries > 0) view.findViewById(R.id.btItemType).performClick();
			AbsListView list = view.findViewById(android.R.id.list);
			// The fragment shows either a list or a grid, and whichever has an adapter is used.
			if (list.getAdapter() == null) list = view.findViewById(R.id.gridView);
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (((BuildableListFragment.BuildableListDataContainer) list.getAdapter().getItem(i)).clazz == Unit.translateUnit(unitName)) list.performItemClick(null, i, i);
			SetupFlowTest.idle();
		}
		assertEquals(Unit.translateUnit(unitName), GameForm.modifyUnitsModeSelectedUnitType);
		press(gf.ui.hudButtonMapEditUnit);
	}

	@Test
	public void stampAndPlaceChangeTheMapAndUndoRestoresIt() {
		// The stamp uses the terrain definition held in the static GameForm selection, named
		// forest here.
		int grass = terrain.get(0, 0, BASE), forest = GameForm.modifyTerrainModeSelectedTerrainDefinition.id;
		press(gf.ui.hudButtonMapEditTerrain);
		tap(0, 0);
		assertEquals(forest, (int) terrain.get(0, 0, BASE));
		assertEquals(Maps.terrainTileDefinitions.get(forest).terrainClassID, gf.game.mWorldMap.getTileTerrain()[0][0].terrainTypeID);
		chooseUnit("HUMAN_ARCHER");
		tap(0, 1);
		assertEquals(Unit.translateUnit("HUMAN_ARCHER"), gf.game.mWorldMap.getTileUnit(0, 1).type);

		// Undo goes back one step at a time, newest first. The first undo removes the archer and
		// keeps the forest; the second brings the grass back in both the design and the world map.
		press(gf.ui.hudButtonMapEditUndo);
		assertNull(gf.game.mWorldMap.getTileUnit(0, 1));
		assertEquals(forest, (int) terrain.get(0, 0, BASE));
		press(gf.ui.hudButtonMapEditUndo);
		assertEquals(grass, (int) terrain.get(0, 0, BASE));
		assertEquals(Maps.terrainTileDefinitions.get(grass).terrainClassID, gf.game.mWorldMap.getTileTerrain()[0][0].terrainTypeID);
	}

	@Test
	public void fillCoversTheConnectedTilesOfOneTerrain() {
		int grass = terrain.get(0, 0, BASE), forest = GameForm.modifyTerrainModeSelectedTerrainDefinition.id, water = terrain.get(4, 5, BASE);
		// count is indexed by terrain id. After the fill, no grass remains anywhere, all of it
		// turned to forest, and the water count is unchanged.
		int[] before = count();
		press(gf.ui.hudButtonMapEditTerrain);
		// autotiling off: the grass by the water would become the joining tile, which this fill leaves
		press(gf.ui.hudButtonMapEditAutotileing);
		press(gf.ui.hudButtonMapEditFill);
		tap(0, 0);
		int[] after = count();
		assertEquals(0, after[grass]);
		assertEquals(before[grass] + before[forest], after[forest]);
		assertEquals(before[water], after[water]);
	}

	@Test
	public void aStampWithAutotilingPutsTheJoiningTileOnTheGrassAround() {
		int grass = terrain.get(0, 5, BASE), water = terrain.get(3, 3, BASE);
		press(gf.ui.hudButtonMapEditTerrain);
		// With the picker on, tapping 3,3 takes its water as the stamp terrain, and the next tap
		// stamps that water at 1,5.
		press(gf.ui.hudButtonMapEditPicker);
		tap(3, 3);
		tap(1, 5);
		assertEquals(water, (int) terrain.get(1, 5, BASE));
		// The tile at 0,5 next to the stamp is now a grass tile that joins to water. The same tile
		// appears at 2,6, and the world map keeps grass as its class.
		TerrainTileDefinition shore = Maps.terrainTileDefinitions.get(terrain.get(0, 5, BASE));
		assertEquals("TERRAIN_GRASS", shore.terrainClassName);
		assertTrue(LoadTerrain.getTerrainJoinFile().isTileATransitionToThisTerrainType(shore.id, "TERRAIN_WATER"));
		assertEquals(shore.id, (int) terrain.get(2, 6, BASE));
		assertEquals(shore.terrainClassID, gf.game.mWorldMap.getTileTerrain()[0][5].terrainTypeID);
		// with autotiling off the grass around stays as it is
		press(gf.ui.hudButtonMapEditAutotileing);
		tap(8, 5);
		assertEquals(water, (int) terrain.get(8, 5, BASE));
		assertEquals(grass, (int) terrain.get(9, 5, BASE));
	}

	/** the first unit put at 6,1 and the second at 6,2, then the design's test game, where 6,2 has no decoration yet */
	GameForm testGameWith(String first, String second) {
		chooseUnit(first);
		tap(6, 1);
		chooseUnit(second);
		tap(6, 2);
		// The menu's test entry starts a separate GameForm from the next started intent.
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_test);
		GameForm play = GameScreenTest.start(shadowOf(gf).getNextStartedActivity());
		assertNull(play.game.modifiedMapIdent.terrain.get(6, 2, PreparedSprites.ETargetedLayers.TERRAIN_DECOR));
		return play;
	}

	@Test
	public void aBlessingInTheDesignsTestGameDecoratesTheTargetsTile() {
		press(gf.ui.hudButtonMapEditTerrain);
		GameForm play = testGameWith("HUMAN_ARCHER", "HUMAN_SWORDSMAN");
		// Selects the archer at 6,1, takes its first weapon option and targets the swordsman at
		// 6,2; the decoration layer there then holds 4.
		NetworkGamesTest.tap(play, 6, 1);
		press(play.ui.hudButtonWeaponOptions.get(0));
		NetworkGamesTest.tap(play, 6, 2);
		assertEquals(4, (int) play.game.modifiedMapIdent.terrain.get(6, 2, PreparedSprites.ETargetedLayers.TERRAIN_DECOR));
	}

	@Test
	public void anOrcBarracksInTheDesignsTestGameBlessesItsNeighbourAndLeavesItsTile() {
		// the picker takes the orc town centre, and with it the orc player
		press(gf.ui.hudButtonMapEditTerrain);
		press(gf.ui.hudButtonMapEditPicker);
		tap(7, 8);
		GameForm play = testGameWith("ORC_BARRACKS", "ORC_AXEMAN");
		// The axeman placed next to the barracks carries the bless aura effect.
		assertNotNull(EffectManager.findEffectAffect(play.game.mWorldMap.getTileUnit(6, 2), ActionsTest.effect("EFFECT_BLESS_AURA")));
	}

	/**
	 * A depth-first search for the first Spinner in the tree. It repeats the successful child
	 * search to return the result, and returns null when there is none.
	 */
	static Spinner spinner(View v) {
		if (v instanceof Spinner) return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinner(((ViewGroup) v).getChildAt(i)) != null) return spinner(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void aFixDesignIsSavedAndItsLaunchGeneratesTheTownCentres() {
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_players);
		MapEditActivity page = Robolectric.buildActivity(MapEditActivity.class, shadowOf(gf).getNextStartedActivity()).setup().get();
		// Selecting by ordinal relies on the spinner's entries being in EMapTypes order.
		spinner(StartRun.content(page)).setSelection(Maps.EMapTypes.FIX.ordinal());
		click(page, R.string.map_edit_apply);
		// the lake becomes grass and the two town centres go: the launch places them
		press(gf.ui.hudButtonMapEditTerrain);
		press(gf.ui.hudButtonMapEditPicker);
		// The picker takes the grass at 0,0, the fill at 3,3 turns the lake into that grass, and
		// erase mode then removes the units at 2,2 and 7,8.
		tap(0, 0);
		press(gf.ui.hudButtonMapEditFill);
		tap(3, 3);
		press(gf.ui.hudButtonMapEditEraseUnit);
		tap(2, 2);
		tap(7, 8);
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_save);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_edit_added_to_custom_map), SetupFlowTest.dialogText());

		// The saved design is looked for in the user's map list under the campaign map's name.
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, Maps.LIST_ID_USER);
		SetupFlowTest.pick(maps, "The first landing").findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		GameForm play = GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
		// Counts the town centres: each one owned by a non-neutral player must fit that player's
		// race. There must be exactly two of those and at least one neutral.
		int players = 0, neutrals = 0;
		for (Unit u : play.game.mWorldMap.getAllPlayerUnits(null, 0)) {
			if (!u.isTC()) continue;
			if (u.getPlayer().isNeutral()) {
				neutrals++;
			} else {
				players++;
				assertTrue(u.unitTypeName, u.isRaceAssigned(u.getPlayer().raceOfPlayer));
			}
		}
		assertEquals(2, players);
		assertTrue(String.valueOf(neutrals), neutrals > 0);
	}

	@Test
	public void editingASavedDesignAgainWithRestartStartsANewDesignFromTheMap() {
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_save);
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = SetupFlowTest.pick(maps, "The first landing");
		// After a save the launch button reads restart. Modify, launch and OK in the dialog that
		// follows then open a new design.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_game_setup_bt_launch_restart), ((TextView) setup.findViewById(R.id.btLaunch)).getText().toString());
		setup.findViewById(R.id.cbModify).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		SetupFlowTest.idle();
		gf = GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
		int forest = GameForm.modifyTerrainModeSelectedTerrainDefinition.id;
		press(gf.ui.hudButtonMapEditTerrain);
		tap(0, 0);
		assertEquals(forest, (int) gf.game.modifiedMapIdent.terrain.get(0, 0, BASE));
		assertEquals("maps/campaign_1.tmx", Maps.getMap("maps/campaign_1.tmx").mapKey);
	}

	/**
	 * Unlike tap, this passes a MotionEvent at the same scene point along with the touch and does
	 * not assert the return value.
	 */
	void touch(int row, int column, int action) {
		float x = Ui.toSceneTileCenter(column), y = Ui.toSceneTileCenter(row);
		gf.touchManager.onSceneTouchEvent(gf.scene, new TouchEvent(x, y, action, 0, MotionEvent.obtain(0, 0, action, x, y, 0)));
	}

	@Test
	public void withTheScrollLockADragStampsEachTileItCrossesAndTheCameraStays() {
		int forest = GameForm.modifyTerrainModeSelectedTerrainDefinition.id;
		press(gf.ui.hudButtonMapEditTerrain);
		// With the scroll lock on, the drag is expected to stamp tiles rather than move the
		// camera, as the checks at the end show.
		press(gf.ui.hudButtonMapEditLockScroll);
		float x = gf.mCamera.getCenterX(), y = gf.mCamera.getCenterY();
		touch(2, 0, TouchEvent.ACTION_DOWN);
		// MotionEvent.ACTION_MOVE serves as both the TouchEvent action and the MotionEvent action.
		for (int column = 1; column <= 3; column++) touch(2, column, MotionEvent.ACTION_MOVE);
		touch(2, 3, TouchEvent.ACTION_UP);
		SetupFlowTest.idle();
		for (int column = 0; column <= 3; column++) assertEquals(forest, (int) terrain.get(2, column, BASE));
		// The column after the last one dragged over stays unchanged.
		assertNotEquals(forest, (int) terrain.get(2, 4, BASE));
		// The delta is 0, so the camera centre must be exactly where it was before the drag.
		assertEquals(x, gf.mCamera.getCenterX(), 0);
		assertEquals(y, gf.mCamera.getCenterY(), 0);
	}

	/**
	 * A histogram of base terrain ids over all rows and columns of the world map; an id of 10 or
	 * more would throw ArrayIndexOutOfBoundsException.
	 */
	int[] count() {
		int[] n = new int[10];
		for (int r = 0; r < gf.game.mWorldMap.mapSizeRows; r++)
			for (int c = 0; c < gf.game.mWorldMap.mapSizeColumns; c++) n[terrain.get(r, c, BASE)]++;
		return n;
	}

	/**
	 * Same depth-first search as spinner, here for the first EditText.
	 */
	static EditText edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (edit(((ViewGroup) v).getChildAt(i)) != null) return edit(((ViewGroup) v).getChildAt(i));
		return null;
	}

	static void click(MapEditActivity page, int text) {
		StartRun.button(StartRun.content(page), page.getString(text)).performClick();
		SetupFlowTest.idle();
	}

	@Test
	public void savingAddsAValidDesignToTheCustomMapsAndGivesTheErrorOfAnInvalidOne() {
		// an objective about the unit on an empty tile: the design is refused
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_triggers);
		MapEditActivity page = Robolectric.buildActivity(MapEditActivity.class, shadowOf(gf).getNextStartedActivity()).setup().get();
		edit(StartRun.content(page)).setText("Hold the ford");
		// The pick button hands over to the map, where tapping 5,1 chooses the trigger's tile. A
		// new page is then built from the next started intent.
		click(page, R.string.map_edit_trigger_pick);
		tap(5, 1);
		page = Robolectric.buildActivity(MapEditActivity.class, shadowOf(gf).getNextStartedActivity()).setup().get();
		click(page, R.string.map_edit_trigger_add);
		// The new trigger is the last element of the design's trigger array.
		TriggerManager.Trigger added = gf.game.modifiedMapIdent.triggers[gf.game.modifiedMapIdent.triggers.length - 1];
		assertEquals("Hold the ford", added.objectiveText);
		assertEquals(5, added.row);
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_save);
		// Tile 5,1 holds no unit, so the save reports the trigger error instead of adding the
		// design.
		assertTrue(SetupFlowTest.dialogText(), SetupFlowTest.dialogText().startsWith("The triggers are incorrect"));
		assertTrue(SetupFlowTest.dialogText(), SetupFlowTest.dialogText().contains("no unit at 5/1"));

		// with a unit there it is added
		ShadowDialog.getLatestDialog().cancel();
		// Once a unit has been tapped onto 5,1, the same save succeeds.
		press(gf.ui.hudButtonMapEditUnit);
		tap(5, 1);
		gf.gameFormHud.menuButtonClicked();
		DocsHelpTest.press(R.string.map_edit_menu_save);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_edit_added_to_custom_map), SetupFlowTest.dialogText());
		String key = gf.game.modifiedMapIdent.mapKey;
		boolean listed = false;
		// The design's key must be in the user list, and the map under that key must have terrain.
		for (MapIdentLazy lazy : Maps.mapLists.get(Maps.LIST_ID_USER)) listed |= key.equals(lazy.mapKey);
		assertTrue(key, listed);
		assertNotNull(Maps.getMap(key).terrain);
	}
}
