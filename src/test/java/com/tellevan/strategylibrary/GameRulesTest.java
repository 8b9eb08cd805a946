package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.library.zts.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.gui.highlight.HighLight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** C14, C29, C27, B3, D6, C2, D4: the rules of a game as the setup hands it to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	static final String CAMPAIGN = "maps/campaign_1.tmx";
	Application app;

	@Before
	public void load() {
		app = RuntimeEnvironment.getApplication();
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		LocalSaveManager.getLs(app).delGamesOfThisMapName(CAMPAIGN);
	}

	/** the first campaign map, set up with the toggles given, launched */
	GameForm campaign(int... toggles) {
		PredefMapsActivity maps = SetupFlowTest.mapList(PredefMapsFragment.EListType.CAMPAIGN, 1);
		View setup = SetupFlowTest.pick(maps, "The first landing");
		for (int id : toggles) setup.findViewById(id).performClick();
		setup.findViewById(R.id.btLaunch).performClick();
		SetupFlowTest.idle();
		return GameScreenTest.start(shadowOf(maps).getNextStartedActivity());
	}

	static void toggle(View setup, int id, String key) {
		ZTSMultiToggleButton button = setup.findViewById(id);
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
		assertEquals("Objectives\n\u2022 Destroy the orc town\n", StartRun.texts(setup.findViewById(R.id.llObjectives)));
	}

	@Test
	public void aSkirmishWithFogAndTechsOpens() {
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
	}

	@Test
	public void easyMakesTheCampaignsComputerPlayerTheEasyAi() {
		GameForm gf = campaign(R.id.btDifficulty);
		assertEquals(Defines.EController.AI2, gf.game.difficulty);
		assertEquals(Defines.EController.AI2, gf.game.players[1].controller);
		assertEquals(Defines.EController.HUMAN, gf.game.players[0].controller);
	}
}
