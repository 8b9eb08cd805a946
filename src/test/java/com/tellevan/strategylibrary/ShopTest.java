/*
 * Drives the shop through Robolectric. Each test opens the main menu's shop, buys items by tapping
 * the button of the row whose name line matches, and reads the gem count and row texts back. Every
 * test starts from a fresh account that load() gives 20 gems. Three tests then launch the skirmish
 * map "Two shores" through the setup screens to check that a bought skin, wallpaper or consumable
 * shows in the game. The row helpers rely on each shop row being a layout of three children, with
 * the name-and-info text second and the button third.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.GemsSourcesTest.click;
import static com.tellevan.strategylibrary.GemsSourcesTest.gems;
import static com.tellevan.strategylibrary.MainMenuTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;

import org.andengine.entity.sprite.Sprite;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** the shop from the main menu; what it sells shows in a game. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	/**
	 * Set by shop(); the skin test reaches the unit picker fragment through this activity's
	 * fragment manager.
	 */
	MainMenu menu;

	@Before
	public void load() {
		// The engine and resource cache are loaded only when missing or not ok, so a load left by
		// an earlier test is reused instead of repeated.
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		AccountServerTest.freshAccount();
		// Each test starts with 20 gems; the first test lowers this to 6 before opening the shop.
		new AccountDataHandler().getAccountData().gemSet(20);
	}

	/** the main menu's shop button */
	View shop() {
		menu = StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		MainMenuTest.click(menu, R.string.screens_menu_shop);
		// The shop screen is the fragment placed in the menu's container after the click, so its
		// view is the root that the row searches start from.
		return menu.getSupportFragmentManager().findFragmentById(R.id.main_menu_container).getView();
	}

	/** the row whose name line is this, under the view */
	static LinearLayout row(View view, String name) {
		// A match needs exactly three children, with a TextView second whose text begins with the
		// name followed by a newline; the newline keeps a name from matching a longer name that
		// starts with it.
		if (view instanceof LinearLayout && ((LinearLayout) view).getChildCount() == 3 && ((LinearLayout) view).getChildAt(1) instanceof TextView
				&& ((TextView) ((LinearLayout) view).getChildAt(1)).getText().toString().startsWith(name + "\n"))
			return (LinearLayout) view;
		// Otherwise the search goes depth first and returns the first matching row, or null when
		// none is under the view.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				LinearLayout found = row(((ViewGroup) view).getChildAt(i), name);
				if (found != null) return found;
			}
		return null;
	}

	static String info(LinearLayout row) {
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	static Button button(LinearLayout row) {
		return (Button) row.getChildAt(2);
	}

	/** a tap on the row's button, which the screen offers */
	static void press(LinearLayout row) {
		// Fails when the button is disabled, so a buy the screen does not offer is never forced
		// through a click.
		assertTrue(button(row).isEnabled());
		click(button(row));
	}

	/** the skirmish map launched from its setup screen; upgrades: its spells button set to a few */
	static GameForm launch(boolean upgrades) {
		// The first list of predefined maps, from which "Two shores" is picked and its setup
		// screen opened.
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.MAPS, 0);
		View setup = SetupFlowTest.pick(maps, "Two shores");
		// The spells button turns on the upgrades that the consumable test needs for the HUD shop
		// button.
		if (upgrades) setup.findViewById(R.id.btSpells).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		// Lets the launch's posted work run before the started game activity is read and brought
		// up.
		SetupFlowTest.idle();
		return GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
	}

	@Test
	public void aShopItemIsBoughtForItsGemsAndTooFewGemsRefuseIt() {
		// Trace: 6 gems; Reveal costs 3, which leaves 3, and that is too few for Convert.
		new AccountDataHandler().getAccountData().gemSet(6);
		View shop = shop();
		// Page 1 of 1: every item is on the one page, so rows are found without paging.
		assertTrue(StartRun.texts(shop).contains("Page 1 of 1"));
		press(row(shop, "Reveal"));
		assertEquals(3, gems());
		assertTrue(info(row(shop, "Reveal")), info(row(shop, "Reveal")).endsWith("3 gems, owned: 1"));
		assertTrue(StartRun.texts(shop).contains("Gems: 3"));

		// Convert's button is still enabled with 3 gems; the refusal comes as a dialog after the
		// tap, and neither the gems nor the owned count change.
		press(row(shop, "Convert"));
		assertNotNull(MainMenuTest.dialogShowing(str(R.string.shop_not_enough_gems)));
		assertEquals(3, gems());
		assertTrue(info(row(shop, "Convert")).endsWith("owned: 0"));
	}

	@Test
	public void aSkinBoughtAndSelectedShowsOnItsUnitInAGame() {
		View shop = shop();
		// The skins button opens a unit picker under the fragment tag "tag", and only the
		// swordsman has skins to offer.
		click(shop.findViewById(R.id.btShopSkins));
		BuildableListFragment list = (BuildableListFragment) menu.getFragmentManager().findFragmentByTag("tag");
		AbsListView units = list.getDialog().findViewById(android.R.id.list);
		assertEquals(1, units.getAdapter().getCount());
		assertEquals(Unit.translateUnit("HUMAN_SWORDSMAN"), (int) ((BuildableListFragment.BuildableListDataContainer) units.getAdapter().getItem(0)).clazz);
		// Tapping the one unit opens a dialog with its skins, and that dialog's window is searched
		// for the skin row.
		units.performItemClick(units.getAdapter().getView(0, null, units), 0, 0);
		SetupFlowTest.idle();
		View skins = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The first press buys the skin: 20 gems minus 10 leaves 10, and the button turns to
		// select. The second press selects it, and the button then offers unselect.
		press(row(skins, "Gold (COMMON)"));
		assertEquals(10, gems());
		assertEquals(str(R.string.shop_select), button(row(skins, "Gold (COMMON)")).getText().toString());
		press(row(skins, "Gold (COMMON)"));
		assertEquals(str(R.string.shop_unselect), button(row(skins, "Gold (COMMON)")).getText().toString());

		ActionsTest game = new ActionsTest();
		game.gf = launch(false);
		// A swordsman put for the first player at tile 7,2 must carry cosmetic 1 for its type. Its
		// first image part's texture must come from the gold pack's swordsman picture.
		Unit sword = game.put("HUMAN_SWORDSMAN", game.gf.game.players[0], 7, 2);
		assertEquals(CosmUnitHandler.genCosmeticID(sword.type, 1), sword.cosmeticID);
		int texture = ((Ui.UiUnit) sword.uiReference).sprites.imagePartList.get(0).getPreparedTextureID();
		assertEquals("cosmetics/packs/1__GOLD__COMMON/human_swordsman.png", PreparedTextures.getHolder(texture).imgName);
	}

	@Test
	public void theChosenWallpaperIsTheOneTheGameLoadingShows() throws Exception {
		View shop = shop();
		// The first press buys the wallpaper and the second selects it, after which the info text
		// ends with the selected line.
		press(row(shop, "forest (COMMON)"));
		press(row(shop, "forest (COMMON)"));
		assertTrue(info(row(shop, "forest (COMMON)")).endsWith("\n" + str(R.string.shop_selected)));

		GameForm gf = launch(false);
		// The loading scene's first child is the wallpaper sprite.
		Sprite wallpaper = (Sprite) gf.loadingScene.getChildByIndex(0);
		int height = BitmapFactory.decodeStream(gf.getAssets().open("gfx/wallpapers/1_forest_common.png")).getHeight();
		int defaultHeight = BitmapFactory.decodeStream(gf.getAssets().open("gfx/" + Defines.IMG_DEFAULT_LOADING_WALLPAPER)).getHeight();
		// The forest picture and the default loading wallpaper must differ in height, or comparing
		// the sprite's height could not tell which one was used.
		assertTrue(height != defaultHeight);
		assertEquals(height, wallpaper.getTextureRegion().getHeight(), 0);
	}

	@Test
	public void aBoughtConsumableIsSoldAgainAndOfferedOnTheHudWhenTheSetupAllowsUpgrades() {
		View shop = shop();
		// Strength stays for sale after a buy, so it can be bought twice and then shows owned 2;
		// afterwards Reveal's button is disabled.
		press(row(shop, "Strength"));
		press(row(shop, "Strength"));
		assertTrue(info(row(shop, "Strength")).endsWith("owned: 2"));
		press(row(shop, "Reveal"));
		assertFalse(button(row(shop, "Reveal")).isEnabled());

		ActionsTest game = new ActionsTest();
		game.gf = launch(true);
		// Tapping tile 3,3 in the game launched with upgrades makes the HUD's strengthen button
		// visible.
		game.tap(3, 3);
		assertTrue(game.gf.ui.hudButtonShopStrengthen.isVisible());
	}
}
