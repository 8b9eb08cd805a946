/*
 * Plays a hotseat "Two shores" game by feeding touch events to the map scene and HUD. tap turns a
 * tile into its scene centre, sends down and up, then settle advances the engine and main looper
 * forty times so walks, attacks and dialogs finish. put adds a unit ready to act and endRound
 * passes the turn through both humans. Tests read the map's tile array and unit fields to check
 * moving, attacking with a counter, healing, spells and cooldowns, summon placement, production
 * against the pop limit, construction, waypoints, auras, the More list and pinch zoom.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.unit.EffectManager;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** what a player does with units, through map taps and HUD buttons of a running game. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	GameForm gf;
	Player me, enemy;

	@Before
	public void launch() {
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, 0);
		SetupFlowTest.pick(maps, "Two shores").findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		// Player 1 is made human before GameForm starts, so no computer turn runs between the
		// test's own turns.
		GameForm.createThisGame.players[1].controllerType = Defines.EController.HUMAN;
		gf = GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
		me = gf.game.players[0];
		enemy = gf.game.players[1];
	}

	void touch(float x, float y, int action) {
		// The scene gets pointer 0 with a MotionEvent at the same point as the TouchEvent.
		gf.scene.onSceneTouchEvent(new TouchEvent(x, y, action, 0, MotionEvent.obtain(0, 0, action, x, y, 0)));
	}

	void tap(int row, int column) {
		float x = Ui.toSceneTileCenter(column), y = Ui.toSceneTileCenter(row);
		touch(x, y, TouchEvent.ACTION_DOWN);
		touch(x, y, TouchEvent.ACTION_UP);
		settle();
	}

	void settle() {
		// Forty steps of 0.1 s engine time and 100 ms looper time, four seconds of each.
		for (int i = 0; i < 40; i++) {
			gf.getEngine().onUpdate(0.1f);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** a unit as it stands at the start of its owner's turn */
	Unit put(String type, Player p, int row, int column) {
		Unit u = gf.ui.addUnit(Unit.translateUnit(type), p, row, column).unit;
		u.revokeUnitOnNextTurn();
		return u;
	}

	@Test
	public void unitMovesAlongPathAndSpendsMovement() {
		Unit sword = put("HUMAN_SWORDSMAN", me, 7, 2);
		int movement = sword.getRemainingMovement();
		// The first tap selects the swordsman; tapping (7,4) twice moves it two columns, which the
		// test expects to cost exactly 2 movement.
		tap(7, 2);
		assertSame(sword, gf.ui.highLight.getHighlightedOnlyUnit());
		tap(7, 4);
		tap(7, 4);
		assertEquals(4, sword.getSafeCol());
		assertSame(sword, gf.game.mWorldMap.getTileUnits()[7][4]);
		assertNull(gf.game.mWorldMap.getTileUnits()[7][2]);
		assertEquals(movement - 2, sword.getRemainingMovement());
	}

	void tapHud(HudButton b) {
		tapHud(gf, b);
		settle();
	}

	/** a tap on the HUD where the button is: only a shown button takes it */
	static void tapHud(GameForm gf, HudButton b) {
		// Centre of the button in HUD coordinates; the touches go to the HUD scene, not the map,
		// so a hidden button does not react.
		float x = b.getX() + b.getWidth() / 2, y = b.getY() + b.getHeight() / 2;
		for (int action : new int[] {TouchEvent.ACTION_DOWN, TouchEvent.ACTION_UP})
			gf.hud.onSceneTouchEvent(new TouchEvent(x, y, action, 0, MotionEvent.obtain(0, 0, action, x, y, 0)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int effect(String name) {
		// Linear search of the effect definitions by name; -1 when no name matches.
		for (int i = 0; i < Const.effectDefs.size(); i++)
			if (name.equals(Const.effectDefs.valueAt(i).effectNameString)) return Const.effectDefs.keyAt(i);
		return -1;
	}

	@Test
	public void attackDamagesAndCanKillAnEnemy() {
		Unit sword = put("HUMAN_SWORDSMAN", me, 7, 2);
		Unit axe = put("ORC_AXEMAN", enemy, 7, 3);
		// The swordsman attacks the adjacent axeman; both lose hp because the survivor strikes
		// back, and the attack spends the swordsman's action.
		tap(7, 2);
		tap(7, 3);
		assertTrue(axe.hp < axe.hpMax);
		assertTrue(sword.hp < sword.hpMax);
		assertFalse(sword.hasRemainingAction());
		Unit archer = put("HUMAN_ARCHER", me, 8, 3);
		// With 1 hp left, any hit that lands kills, as damage is at least 1; the dead unit must
		// leave both the tile array and the enemy's unit list.
		axe.hp = 1;
		tap(8, 3);
		tap(7, 3);
		assertFalse(axe.isAlive());
		assertNull(gf.game.mWorldMap.getTileUnits()[7][3]);
		assertFalse(gf.game.mWorldMap.getAllPlayerUnits(enemy, 0).contains(axe));
	}

	@Test
	public void healerHealsAnInjuredAlly() {
		Unit healer = put("HUMAN_HEALER", me, 7, 2);
		Unit sword = put("HUMAN_SWORDSMAN", me, 7, 3);
		// The swordsman is 8 below max and ends 3 below, so the heal restores 5.
		sword.hp = sword.hpMax - 8;
		tap(7, 2);
		tap(7, 3);
		assertEquals(sword.hpMax - 3, sword.hp, 0.01);
		assertFalse(healer.hasRemainingAction());
	}

	@Test
	public void spellLandsAndItsCooldownStarts() {
		Unit archer = put("HUMAN_ARCHER", me, 7, 2);
		Unit sword = put("HUMAN_SWORDSMAN", me, 7, 3);
		int bless = effect("SPELL_BLESS");
		tap(7, 2);
		// The archer's only weapon option is the bless spell; tapping it puts the highlight into
		// targeting with that effect id, and casting starts its cooldown.
		assertEquals(1, gf.ui.hudButtonWeaponOptions.size());
		tapHud(gf.ui.hudButtonWeaponOptions.get(0));
		assertEquals(bless, gf.ui.highLight.effectDefID);
		tap(7, 3);
		assertNotNull(EffectManager.findEffectAffect(sword, effect("EFFECT_BLESS")));
		assertTrue(EffectManager.isEffectInCooldown(archer, bless));
	}

	@Test
	public void summonSpellIsPlacedByDragAndDropAndBackCancelsIt() {
		Unit healer = put("HUMAN_HEALER", me, 7, 2);
		int wolf = Unit.translateUnit("GAIA_WOLF");
		tap(7, 2);
		assertEquals(1, gf.ui.hudButtonWeaponOptions.size());
		tapHud(gf.ui.hudButtonWeaponOptions.get(0));
		// The healer's only option is a summon, which enters build-confirmation mode; Back must
		// leave that mode without closing the game, spending the action or placing a wolf.
		assertTrue(gf.buildConfirmationHandler.isBuildConfirmationMode);
		gf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(gf.buildConfirmationHandler.isBuildConfirmationMode);
		assertFalse(gf.isFinishing());
		assertTrue(healer.hasRemainingAction());
		for (Unit u : gf.game.mWorldMap.getAllPlayerUnits(null, 0)) assertFalse(u.type == wolf && u.getPlayer() == me);
		tap(7, 2);
		tapHud(gf.ui.hudButtonWeaponOptions.get(0));
		Sprite floating = null;
		// The sprite to drag is the scene touch area whose user data is the
		// BuildConfirmationHandler.
		for (ITouchArea a : gf.scene.getTouchAreas())
			if (((IEntity) a).getUserData() instanceof BuildConfirmationHandler) floating = (Sprite) a;
		float x = Ui.toSceneTileCenter(3), y = Ui.toSceneTileCenter(7);
		// Down on the sprite's centre, a move to tile (7,3) and up there drop the wolf on that
		// tile, owned by player 0, and spend the healer's action.
		touch(floating.getX() + floating.getWidth() / 2, floating.getY() + floating.getHeight() / 2, TouchEvent.ACTION_DOWN);
		touch(x, y, MotionEvent.ACTION_MOVE);
		touch(x, y, TouchEvent.ACTION_UP);
		settle();
		assertFalse(gf.buildConfirmationHandler.isBuildConfirmationMode);
		Unit summoned = gf.game.mWorldMap.getTileUnits()[7][3];
		assertEquals(wolf, summoned.type);
		assertSame(me, summoned.getPlayer());
		assertFalse(healer.hasRemainingAction());
	}

	static HudButton hudButton(GameForm gf, String idString) {
		for (HudButton b : gf.ui.allHudButtons)
			if (b.bd != null && idString.equals(b.bd.idString)) return b;
		throw new AssertionError("no HUD button " + idString);
	}

	@Test
	public void moreOpensItsListAndAButtonOfTheListActsAndClosesIt() {
		// These buttons stay hidden until More opens its list; tapping one must both act, toggling
		// the production indicator, and close the list.
		String[] more = {"TEXTURE_HUD_SELECT_WAR_FACTORIES", "TEXTURE_HUD_SHOW_PRODUCTIONS", "TEXTURE_HUD_PASS_OWNERSHIP"};
		for (String id : more) assertFalse(id, hudButton(gf, id).isVisible());
		tapHud(gf.ui.hudButtonMore);
		for (String id : more) assertTrue(id, hudButton(gf, id).isVisible());
		boolean shown = gf.ui.isNeedProductionIndicator();
		tapHud(hudButton(gf, "TEXTURE_HUD_SHOW_PRODUCTIONS"));
		assertEquals(!shown, gf.ui.isNeedProductionIndicator());
		for (String id : more) assertFalse(id, hudButton(gf, id).isVisible());
	}

	/** the MotionEvent of two fingers, the second one spread px to the right of the first */
	MotionEvent twoFingers(int action, float x, float y, float spread) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + i * spread;
			coords[i].y = y;
		}
		// Pointer ids 0 and 1 share y, the second spread px right of the first; 2 is the pointer
		// count.
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingersZoomTheMapAndSelectNothing() {
		float x = Ui.toSceneTileCenter(3), y = Ui.toSceneTileCenter(3), zoom = gf.mCamera.getZoomFactor();
		touch(x, y, TouchEvent.ACTION_DOWN);
		// ACTION_POINTER_DOWN with index 1 shifted into the action's index bits marks the second
		// finger going down.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		gf.scene.onSceneTouchEvent(new TouchEvent(x + 100, y, TouchEvent.ACTION_DOWN, 1, twoFingers(secondDown, x, y, 100)));
		assertTrue(gf.touchManager.isPinchZooming);
		// The spread grows from 100 to 125 px, so the zoom factor should grow by 125 / 100 = 1.25.
		gf.scene.onSceneTouchEvent(new TouchEvent(x, y, MotionEvent.ACTION_MOVE, 0, twoFingers(MotionEvent.ACTION_MOVE, x, y, 125)));
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		gf.scene.onSceneTouchEvent(new TouchEvent(x + 125, y, TouchEvent.ACTION_UP, 1, twoFingers(secondUp, x, y, 125)));
		touch(x, y, TouchEvent.ACTION_UP);
		settle();
		assertEquals(zoom * 1.25f, gf.mCamera.getZoomFactor(), 0.001);
		assertFalse(gf.touchManager.isPinchZooming);
		// The first finger's down and up must not select a unit after a pinch.
		assertNull(gf.ui.highLight.getHighlightedOnlyUnit());
	}

	/** the entry of the open build list */
	void pick(String type) {
		shadowOf(Looper.getMainLooper()).idle();
		// The build list is a dialog fragment tagged "tag"; the row whose clazz equals the
		// translated type is clicked.
		BuildableListFragment f = (BuildableListFragment) gf.getFragmentManager().findFragmentByTag("tag");
		AbsListView list = f.getDialog().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BuildableListFragment.BuildableListDataContainer) list.getAdapter().getItem(i)).clazz == Unit.translateUnit(type)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("not in the list: " + type);
	}

	/** next turn, confirmed; in this hotseat game the other human then ends his turn too */
	void endRound() throws InterruptedException {
		// p runs 1 then 0: ending player 0's turn hands it to player 1, whose end hands it back,
		// so one call is one full round.
		for (int p = 1; p >= 0; p--) {
			tapHud(gf.ui.hudButtonNextTurn);
			// Tapping next turn asks for confirmation; its OK ends the turn.
			ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
			GameScreenTest.passTo(gf, gf.game.players[p]);
			settle();
		}
	}

	@Test
	public void factoryProducesWhenItsTurnsAreDoneButNotPastThePopLimit() throws Exception {
		Unit barracks = put("HUMAN_BARRACKS", me, 7, 2);
		tap(7, 2);
		pick("HUMAN_SWORDSMAN");
		assertEquals(Unit.translateUnit("HUMAN_SWORDSMAN"), barracks.currentlyBuilding.getCreateUnitType());
		endRound();
		endRound();
		// Nothing is carried after two rounds; after the third the finished swordsman waits inside
		// the barracks.
		assertEquals(0, barracks.getCarriedUnits().size());
		endRound();
		assertEquals(1, barracks.getCarriedUnits().size());
		Unit sword = barracks.getCarriedUnits().get(0);
		assertEquals(Unit.translateUnit("HUMAN_SWORDSMAN"), sword.type);
		// Raising maxPop by the amount player 0 is over the limit leaves no room for more, so four
		// more rounds must add no unit.
		gf.game.maxPop += me.getPopOverPopLimit();
		for (int t = 0; t < 4; t++) endRound();
		assertEquals(1, barracks.getCarriedUnits().size());
		// the product walks out of its barracks: the next turn's question shows the unused units' buttons
		tapHud(gf.ui.hudButtonNextTurn);
		ShadowDialog.getLatestDialog().cancel();
		// Up to three taps on unit-next cycle the selection until the swordsman is highlighted.
		for (int i = 0; i < 3 && gf.ui.highLight.getHighlightedOnlyUnit() != sword; i++) tapHud(gf.ui.hudButtonUnitNext);
		assertSame(sword, gf.ui.highLight.getHighlightedOnlyUnit());
		// Tapping the adjacent tile twice moves the swordsman out onto the map and empties the
		// barracks.
		tap(7, 3);
		tap(7, 3);
		assertSame(sword, gf.game.mWorldMap.getTileUnits()[7][3]);
		assertEquals(0, barracks.getCarriedUnits().size());
	}

	@Test
	public void workerPlacesABuildingThatIsFinishedAfterItsTurns() throws Exception {
		Unit worker = gf.game.mWorldMap.getTileUnits()[3][3];
		assertEquals(Unit.translateUnit("HUMAN_WORKER"), worker.type);
		tap(3, 3);
		tap(3, 3);
		// The worker at (3,3) is tapped twice, then the empty tile (2,3) is tapped to open the
		// build list for that tile.
		tap(2, 3);
		pick("HUMAN_BARRACKS");
		Unit barracks = gf.game.mWorldMap.getTileUnits()[2][3];
		assertEquals(Unit.translateUnit("HUMAN_BARRACKS"), barracks.type);
		assertTrue(barracks.isUnderConstruction);
		// Each round the site is still under construction, and the worker is selected and sent to
		// it again; after five rounds it is finished at full hp.
		for (int t = 0; t < 5; t++) {
			assertTrue(barracks.isUnderConstruction);
			endRound();
			tap(3, 3);
			tap(2, 3);
		}
		assertFalse(barracks.isUnderConstruction);
		assertEquals(barracks.hpMax, barracks.hp, 0.01);
	}

	@Test
	public void waypointWalksAUnitAtTurnEnd() throws Exception {
		Unit sword = put("HUMAN_SWORDSMAN", me, 7, 0);
		tap(7, 0);
		tapHud(gf.ui.hudButtonSetWaypoint);
		// The waypoint is set at column 8; after one round the swordsman has walked from column 0
		// to column 2.
		tap(7, 8);
		assertEquals(8, sword.wayPoint.column);
		endRound();
		assertEquals(7, sword.getSafeRow());
		assertEquals(2, sword.getSafeCol());
	}

	@Test
	public void anAuraReachesOnlyTheUnitsInItsRadius() throws Exception {
		Unit bearer = put("HUMAN_SWORDSMAN", me, 7, 2);
		// The bless aura is applied as born-with; the ally put beside it gets the aura's effect
		// while the enemy beside it does not.
		EffectManager.applyEffect(bearer, effect("AURA_BLESS"), bearer, Unit.AFFECT_BORN_WITH, new Unit.PropChgModifiers(1, 1));
		Unit friend = put("HUMAN_ARCHER", me, 7, 3);
		Unit foe = put("ORC_AXEMAN", enemy, 6, 2);
		assertNotNull(EffectManager.findEffectAffect(friend, effect("EFFECT_BLESS_AURA")));
		assertNull(EffectManager.findEffectAffect(foe, effect("EFFECT_BLESS_AURA")));
		// it lasts while the unit stands in range
		for (int t = 0; t < 3; t++) endRound();
		assertNotNull(EffectManager.findEffectAffect(friend, effect("EFFECT_BLESS_AURA")));
		// The effect lasts three rounds in place, but moving the archer to column 5, three columns
		// away, removes it.
		tap(7, 3);
		tap(7, 5);
		tap(7, 5);
		assertEquals(5, friend.getSafeCol());
		assertNull(EffectManager.findEffectAffect(friend, effect("EFFECT_BLESS_AURA")));
	}
}
