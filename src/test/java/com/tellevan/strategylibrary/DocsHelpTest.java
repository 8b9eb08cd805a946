/*
 * drives the help screens through Robolectric and checks the HTML that each dialog's WebView was
 * given. press finds a button by its text in any showing dialog. web searches a view tree
 * depth-first for the first WebView, and html reads the page last handed to the WebView of the
 * newest dialog. every click is followed by idling the main looper, so the dialogs it posts exist
 * before the next lookup. load reuses data that is already loaded and goes through the splash only
 * when the engine or the resource cache is missing.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.andengine.input.touch.TouchEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** the help dialog, the units help list, unit and spell sheets, the all-units help file, player stats. */
@RunWith(RobolectricTestRunner.class)
public class DocsHelpTest {
	MainMenu menu;

	@Before
	public void load() throws Exception {
		// when the data is loaded already, only the main menu activity is started.
		menu = GameForm.staticEngine == null || !GameForm.isResourceCacheOk() ? StartRun.splashToMainMenu()
				: StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
	}

	static void idle() {
		// runs every task queued on the main looper, which is where clicks post their dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** presses the button of this text in the showing dialog that has it */
	static void press(int textId) {
		String text = RuntimeEnvironment.getApplication().getString(textId);
		Button button = null;
		// if several dialogs hold the text, the last one in showingDialogs order is the one
		// pressed.
		for (Dialog d : StartRun.showingDialogs())
			if (StartRun.button(d.getWindow().getDecorView(), text) != null) button = StartRun.button(d.getWindow().getDecorView(), text);
		assertNotNull("no dialog shows " + text, button);
		button.performClick();
		idle();
	}

	static WebView web(View v) {
		if (v instanceof WebView) return (WebView) v;
		// the loop condition also checks the type, so a view that is not a group ends the search
		// at once and returns null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (web(((ViewGroup) v).getChildAt(i)) != null) return web(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** the HTML of the newest dialog */
	static String html() {
		// reads the shadow's record of the last loadDataWithBaseURL call, so the result is the
		// page as handed over, not as rendered.
		return shadowOf(web(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
	}

	/** opens the units help from the main menu's help button */
	AbsListView unitsHelp() {
		menu.findViewById(R.id.btMenuHelp).performClick();
		idle();
		press(R.string.dialog_help_units_help);
		return (AbsListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
	}

	/** long click on the unit in the list: its stat sheet */
	static String sheet(AbsListView list, String unitName) {
		// rows are matched on their clazz field against the type number of the unit's name.
		int type = Unit.translateUnit(unitName);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((BuildableListFragment.BuildableListDataContainer) list.getAdapter().getItem(i)).clazz == type) {
				// the long-click listener is called directly, with the row's position as both
				// position and id.
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
				idle();
				return html();
			}
		// reached only when no row of the adapter holds the unit type.
		throw new AssertionError(unitName + " is not in the units help");
	}

	@Test
	public void helpShowsTheGeneralHelpAndTheUnitsWithTheirSheets() {
		menu.findViewById(R.id.btMenuHelp).performClick();
		idle();
		press(R.string.dialog_help_general_help);
		assertTrue(html().contains("next-turn button"));
		AbsListView list = unitsHelp();
		assertTrue(list.getAdapter().getCount() > 1);
		// the list's own help button opens the help dialog again
		ShadowDialog.getLatestDialog().findViewById(R.id.btHelp).performClick();
		idle();
		press(R.string.dialog_help_general_help);

		String sheet = sheet(list, "HUMAN_SWORDSMAN");
		assertTrue(sheet, sheet.contains("HUMAN_SWORDSMAN</h3>"));
		// HP shows as current/max, here 20 of 20 for an unhurt swordsman.
		assertTrue(sheet, sheet.contains("HP</td><td>20/20<"));
		assertTrue(sheet, sheet.contains("Power</td><td>6 "));
		assertTrue(sheet, sheet.contains("Builders</h4><p><a href=\"#\"><img src=\"gfx/units/human_barracks.png\"> HUMAN_BARRACKS"));
	}

	@Test
	public void spellSheetsHoldTheSpellsNameAndEffect() {
		String sheet = sheet(unitsHelp(), "HUMAN_ARCHER");
		// the spell, then its enchantment and what that does to the target
		assertTrue(sheet, sheet.contains("<b>SPELL_BLESS</b>"));
		assertTrue(sheet, sheet.contains("<b>EFFECT_BLESS</b>"));
		// (?s) lets the dot match line breaks, so any whitespace, new lines included, may sit
		// between Target: and the effect.
		assertTrue(sheet, sheet.matches("(?s).*Target:\\s+power \\+2.*"));
		assertTrue(sheet, sheet.contains("spell on other friends"));

		menu.findViewById(R.id.btMenuHelp).performClick();
		idle();
		// this choice opens a further dialog, and the page appears only after its OK.
		press(R.string.dialog_help_all_units_help);
		ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
		idle();
		String all = html();
		assertTrue(all, all.contains("<a href=\"#SPELL_BLESS\">"));
		// each spell has its own anchor, so the link checked above jumps to its section.
		assertTrue(all, all.contains("<div class=\"spell\"><a name=\"SPELL_BLESS\"></a>\n<h3><img src=\"gfx/"));
		assertTrue(all, all.contains("> SPELL_BLESS</h3>"));
		assertTrue(all, all.contains("<a name=\"HUMAN_TECH_WEAPONS\">"));
		assertTrue(all, all.contains("<a name=\"HUMAN_SWORDSMAN\">"));
	}

	@Test
	public void playerLabelShowsThePlayersStats() {
		// the first skirmish map, launched from its setup screen
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PredefMapsActivity.class)
				.putExtra("list_type", PredefMapsFragment.EListType.MAPS).putExtra("list_id", 0);
		PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, intent).setup().get();
		ListView list = ((ListFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
		// picks the first map of the skirmish list, whose Launch then records the game activity to
		// start.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		maps.findViewById(R.id.btLaunch).performClick();
		idle();
		// the intent recorded by Launch builds the game screen. the engine is stopped so its
		// update loop doesn't run beside the test.
		GameForm gf = Robolectric.buildActivity(GameForm.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		gf.getEngine().stop();
		// a point 4 pixels inside the label's top-left corner, so the touch lands on the label.
		float x = gf.ui.hudImageLabel.getX() + 4, y = gf.ui.hudImageLabel.getY() + 4;
		// a full tap: down, then up, at the same point, handed straight to the HUD scene.
		for (int action : new int[]{TouchEvent.ACTION_DOWN, TouchEvent.ACTION_UP})
			gf.hud.onSceneTouchEvent(new TouchEvent(x, y, action, 0, MotionEvent.obtain(0, 0, action, x, y, 0)));
		idle();
		Player me = gf.game.getLoggedPlayer();
		String stats = html();
		assertTrue(stats, stats.contains("<h3>" + me.name + "</h3>"));
		assertTrue(stats, stats.contains("<td>Score</td><td>" + me.getScore() + "</td>"));
	}
}
