/*
 * checks that the game's data tables fill from the shipped assets and from a mod folder by running
 * the splash screen's load steps outside the splash. loadAsTheSplashDoes is the shared entry
 * point: other test classes call it when GameForm.staticEngine is null or the resource cache is
 * not ok. the loaded data, the mod folder and the collected load errors all live in static fields.
 * tearDown resets them after each test, so a mod loaded by one test never reaches the next.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.Maps;

import org.andengine.engine.Engine;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DataLoadTest {
	/**
	 * a fresh folder for each test, which holds the copied assets of the mod test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// the next test that needs the data loads it again through the splash
		GameForm.resourceCacheDestroy(true);
		// without this, a mod folder set by the mod test would still be active when the next test
		// loads.
		FileManager.clearModDir();
		MainMenu.loadExceptionsClear();
	}

	/** the loads of SplashScreen, in its order, on a splash that is created but not started */
	static void loadAsTheSplashDoes() {
		// the activity is only the context and the asset source for the steps below.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
		ZTSConstantsFiller.init();
		Game.callReinitializer(ZTSApplication.getContext(), Game.EReinitializeType.DEFINES, true);
		// set here because other tests decide whether to load again by checking this field for
		// null.
		GameForm.staticEngine = new Engine(GameForm.getEngineOptions(splash));
		GameForm.resourcesLoadSequence0(splash, null);
		GameForm.resourcesLoadSequence1_1(splash, null, 0);
		GameForm.resourcesLoadSequence1_2(splash, null, 0);
		GameForm.resourcesLoadSequence2(splash.getAssets());
	}

	@Test
	public void shippedDataFillsEveryTableWithoutLoadErrors() {
		loadAsTheSplashDoes();
		// the collected load errors are the failure message, so a failing run names the file that
		// broke.
		assertFalse(MainMenu.getLoadExceptions(), MainMenu.hasLoadExceptionToThrow());
		// one unit definition per file in the units asset folder, so the two counts must match.
		assertEquals(new File("src/main/assets/units").list().length, Ui.unitDefinitions.size());
		assertTrue(Unit.translateUnit("HUMAN_SHIP") > -1);
		assertTrue(Races.races.size() >= 2);
		assertTrue(Maps.terrainTileDefinitions.size() >= 2);
		assertTrue(Maps.maps.size() >= 2);
		assertTrue(Unit.buildOrderUnitsLoaded.length > 0 && Unit.buildOrderTechsLoaded.length > 0);
		// each unit type in the loaded build order has to resolve to a definition.
		for (int type : Unit.buildOrderUnitsLoaded) assertTrue(Ui.unitDefinitions.get(type) != null);
		assertTrue(Const.effectDefs.size() > 0);
		assertTrue(ShopItems.getLists().size() > 0);
		assertTrue(GameForm.isResourceCacheOk());
	}

	@Test
	public void brokenUnitFieldInAModIsReportedAndTheRestLoads() throws Exception {
		Path mod = tmp.getRoot().toPath(), assets = new File("src/main/assets").toPath();
		// Files.walk visits a directory before its contents, so copying a directory creates it
		// before its files arrive. the try closes the stream.
		try (Stream<Path> all = Files.walk(assets)) {
			for (Path p : (Iterable<Path>) all::iterator)
				if (!p.equals(assets)) Files.copy(p, mod.resolve(assets.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Path ship = mod.resolve("units/human_ship.json");
		String json = new String(Files.readAllBytes(ship), StandardCharsets.UTF_8);
		// only the human ship's hpMax becomes a string where a number is expected; every other
		// file stays as shipped.
		Files.write(ship, json.replace("\"hpMax\": 30", "\"hpMax\": \"thirty\"").getBytes(StandardCharsets.UTF_8));
		FileManager.clearModDir();
		FileManager.setModDir(mod.toString());

		loadAsTheSplashDoes();
		assertTrue(FileManager.isModded());
		String units = LoadUnitDefinitions.throwLoadUnitDefinitionException.get();
		assertTrue(units, units.contains("human_ship.json"));
		// the broken file leaves no unit type behind, so its name translates to -1.
		assertEquals(-1, Unit.translateUnit("HUMAN_SHIP"));
		// one definition fewer than files; for example, 20 unit files should give 19 definitions.
		assertEquals(mod.resolve("units").toFile().list().length - 1, Ui.unitDefinitions.size());
		assertTrue(Unit.translateUnit("ORC_SHIP") > -1 && Unit.buildOrderUnitsLoaded.length > 0);
		assertTrue(Races.races.size() >= 2 && Maps.maps.size() >= 2 && Const.effectDefs.size() > 0);
		assertTrue(MainMenu.getLoadExceptions().contains("human_ship.json"));
	}
}
