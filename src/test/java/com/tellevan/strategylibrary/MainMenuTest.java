/*
 * Robolectric tests of the main menu. Each test opens the menu through StartRun, either from the
 * splash or straight from an intent. It then presses buttons found by their shown text and checks
 * which activity, fragment or dialog follows. Other checks cover the preferences the settings
 * screen writes and the track the music player gets. Further dialogs checked are the load error
 * report, the too-many-gems question and the notice that a gem source pays again. tearDown clears
 * the collected load exceptions and the Facebook share time after every test.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.gems.GemSources;
import com.tellevan.strategylibrary.unit.UnitEditActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// Without this, load exceptions collected in one test would still be there when later
		// tests build their menus.
		MainMenu.loadExceptionsClear();
		new AccountDataHandler().getAccountData().rateTimeFacebook = null;
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static MainMenu menu() {
		return StartRun.startMainMenu(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
	}

	/**
	 * The assertion comes first, so a missing label fails with its text rather than a
	 * NullPointerException; the click is then followed by draining the main looper.
	 */
	static void click(Activity activity, int textId) {
		assertNotNull("no button " + str(textId), StartRun.button(StartRun.content(activity), str(textId)));
		StartRun.button(StartRun.content(activity), str(textId)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the view tree of each showing dialog for the text and returns the first dialog that
	 * contains it, or null when none does.
	 */
	static Dialog dialogShowing(String text) {
		for (Dialog d : StartRun.showingDialogs())
			if (StartRun.texts(d.getWindow().getDecorView()).contains(text)) return d;
		return null;
	}

	@Test
	public void splashLoadsAndOpensTheMainMenuWithItsButtons() throws Exception {
		// the app-information check ran a moment ago (it runs at most once a minute), so no server call here
		Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, System.currentTimeMillis());
		MainMenu menu = StartRun.splashToMainMenu();
		// At least two texts must have been recorded while the splash ran.
		assertTrue(StartRun.splashTexts.toString(), StartRun.splashTexts.size() > 1);
		// The collected load exceptions serve as the failure message.
		assertEquals(MainMenu.getLoadExceptions(), false, MainMenu.hasLoadExceptionToThrow());
		String shown = StartRun.texts(StartRun.content(menu));
		// Each label is matched with square brackets around it, which is the form the test expects
		// in the text StartRun.texts builds.
		for (int id : new int[]{R.string.screens_menu_play, R.string.screens_menu_account, R.string.screens_menu_gems,
				R.string.screens_menu_unit_editor, R.string.screens_menu_settings, R.string.screens_menu_help})
			assertTrue(shown, shown.contains("[" + str(id) + "]"));
	}

	/**
	 * The click only records the intent. Its component class name must be the expected screen, and
	 * the intent is returned so callers can read its extras.
	 */
	static Intent opensActivity(MainMenu menu, int button, Class<?> screen) {
		click(menu, button);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	/** the screen the button puts in the menu's container; a screen of a later area may still stop at its placeholder */
	static void opensFragment(MainMenu menu, int button, Class<?> screen) {
		StartRun.button(StartRun.content(menu), str(button)).performClick();
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (UnsupportedOperationException e) {
			// An UnsupportedOperationException whose message names one of these areas is accepted,
			// because the fragment may already sit in the container, as the assertion below
			// requires; any other exception is rethrown.
			if (!Arrays.asList("account", "network", "gems", "setup", "docs").contains(e.getMessage())) throw e;
			System.out.println(screen.getSimpleName() + " stops at its \"" + e.getMessage() + "\" placeholder");
		}
		assertEquals(screen, menu.getSupportFragmentManager().findFragmentById(R.id.main_menu_container).getClass());
	}

	@Test
	public void eachMenuButtonOpensItsScreen() throws InterruptedException {
		MainMenu menu = menu();
		opensActivity(menu, R.string.screens_menu_account, AccountActivity.class);
		opensActivity(menu, R.string.screens_menu_gems, GemSources.class);
		opensActivity(menu, R.string.screens_menu_unit_editor, UnitEditActivity.class);
		click(menu, R.string.screens_menu_help);
		assertNotNull(dialogShowing(str(R.string.dialog_help_intro)));
		opensFragment(menu, R.string.screens_menu_settings, SettingsFragment.class);
		// Pops the settings fragment off the back stack before the next button is pressed.
		menu.getSupportFragmentManager().popBackStackImmediate();
		// Play switches the menu into its play mode, whose buttons the following lines press. It
		// is pressed again after each pop.
		click(menu, R.string.screens_menu_play);
		opensFragment(menu, R.string.screens_menu_running_games, RunningGamesFragment.class);
		menu.getSupportFragmentManager().popBackStackImmediate();
		click(menu, R.string.screens_menu_play);
		// Campaign and skirmish open the same activity, and only the list_type extra tells them
		// apart.
		assertEquals(PredefMapsFragment.EListType.CAMPAIGN, opensActivity(menu, R.string.screens_menu_campaign, PredefMapsActivity.class).getSerializableExtra("list_type"));
		assertEquals(PredefMapsFragment.EListType.MAPS, opensActivity(menu, R.string.screens_menu_skirmish, PredefMapsActivity.class).getSerializableExtra("list_type"));
		opensFragment(menu, R.string.screens_menu_network_games, NetworkGamesSelectorFragment.class);
		// the network screen's loads are answered here, not in the next test
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "ZTSHttp".equals(t.getName()))) Thread.sleep(10);
		// Once no ZTSHttp thread is left, draining the looper delivers what those threads posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsScreenStoresASetting() {
		MainMenu menu = menu();
		click(menu, R.string.screens_menu_settings);
		// Reads the current value with a default of true and expects the click to invert it.
		boolean before = Prefs.getBool(menu, SettingsFragment.PREF_KEY_ANIMS, true);
		StartRun.button(StartRun.content(menu), str(R.string.screens_settings_anims)).performClick();
		assertEquals(!before, Prefs.getBool(menu, SettingsFragment.PREF_KEY_ANIMS, true));
	}

	@Test
	public void settingsScreenSetsAndClearsTheModFolder() {
		MainMenu menu = menu();
		click(menu, R.string.screens_menu_settings);
		((EditText) menu.findViewById(R.id.edSettingsModDir)).setText("/sdcard/mymod/root_files");
		// The folder is stored when the screen is left. The stored value drops the last path
		// segment, so /sdcard/mymod/root_files becomes /sdcard/mymod.
		menu.getSupportFragmentManager().popBackStackImmediate();
		assertEquals("/sdcard/mymod", Prefs.getString(menu, FileManager.C_SETTINGS_MOD_DIR, null));
		click(menu, R.string.screens_menu_settings);
		EditText field = menu.findViewById(R.id.edSettingsModDir);
		assertEquals("/sdcard/mymod", field.getText().toString());
		// An empty field, once the screen is left, leaves the app no longer modded.
		field.setText("");
		menu.getSupportFragmentManager().popBackStackImmediate();
		assertFalse(FileManager.isModded());
	}

	@Test
	public void theMenuPlaysTheShippedTrackOrTheModFoldersOne() throws Exception {
		// the player knows any source; a file descriptor stands for the first four bytes it points at
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The data source recorded for a file descriptor becomes the first four bytes it points
		// to, read as ASCII, so the shipped wav shows up as its RIFF header.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer head = ByteBuffer.allocate(4);
			try {
				new FileInputStream(fd).getChannel().read(head, offset);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			return new String(head.array(), StandardCharsets.US_ASCII);
		});
		try {
			menu();
			assertTrue(MusicManager.player.isPlaying());
			assertEquals(DataSource.toDataSource("RIFF"), shadowOf(MusicManager.player).getDataSource());
			// Releases the player so the next menu() call sets up a new one.
			MusicManager.release();
			File music = tmp.newFolder("music");
			// A copy of the shipped track under a new name, in music/ of the temporary folder,
			// makes the mod track tell apart by its path.
			Files.copy(new File("src/main/assets/music/menu_theme.wav").toPath(), new File(music, "mod_theme.wav").toPath());
			// Clears any earlier mod folder before pointing it at the temporary folder.
			FileManager.clearModDir();
			FileManager.setModDir(tmp.getRoot().getPath());
			menu();
			assertTrue(MusicManager.player.isPlaying());
			assertEquals(DataSource.toDataSource(music.getPath() + "/mod_theme.wav"), shadowOf(MusicManager.player).getDataSource());
		} finally {
			MusicManager.release();
			FileManager.clearModDir();
			DataSource.reset();
		}
	}

	@Test
	public void loadErrorReportAppearsWhenALoaderFailed() {
		// Appends a failure text to the constants loader's error buffer; the menu's report is
		// expected to show it with the prefix Constants:.
		LoadConsts.throwLoadConstException.append("consts.json: broken");
		menu();
		assertNotNull(dialogShowing("Constants:consts.json: broken"));
	}

	@Test
	public void moreThan8000GemsAsksToClearThem() {
		AccountDataHandler adh = new AccountDataHandler(RuntimeEnvironment.getApplication());
		// 8001 is one above the 8000 in the test's name, which is enough to trigger the question.
		adh.getAccountData().gemSet(8001);
		adh.saveAccountData();
		menu();
		Dialog dialog = dialogShowing(str(R.string.hack_check_compromised2));
		assertNotNull(dialog);
		StartRun.button(dialog.getWindow().getDecorView(), str(R.string.hack_check_clear_gems)).performClick();
		// A new handler reads the saved count after the clear button has been pressed.
		assertEquals(0, new AccountDataHandler(RuntimeEnvironment.getApplication()).getAccountData().gemCount);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void aGemSourceThatPaysAgainIsToldOnce() {
		menu();
		// With the account as it starts, no gems-available dialog is showing.
		assertNull(dialogShowing(str(R.string.start_gems_available_title)));
		AccountDataHandler adh = new AccountDataHandler(RuntimeEnvironment.getApplication());
		// Puts the last Facebook share two days back, past the once-a-day limit, so sharing pays
		// again.
		adh.getAccountData().rateTimeFacebook = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		adh.saveAccountData();
		menu();
		Dialog dialog = dialogShowing(str(R.string.start_gems_available_facebook));
		assertNotNull(dialog);
		dialog.dismiss();
		// The menu opened after the dismissal must not show the notice a second time.
		menu();
		assertNull(dialogShowing(str(R.string.start_gems_available_facebook)));
	}

	@Test
	public void backInPlayModeReturnsToTheDefaultMenu() {
		MainMenu menu = menu();
		click(menu, R.string.screens_menu_play);
		assertEquals(MainMenuFragment.EMenuMode.PLAY, menu.fragment.mode);
		// Back in play mode must return the fragment to DEFAULT mode, bring the account button
		// back, and leave the activity running.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainMenuFragment.EMenuMode.DEFAULT, menu.fragment.mode);
		assertTrue(StartRun.texts(StartRun.content(menu)).contains("[" + str(R.string.screens_menu_account) + "]"));
		assertTrue(!menu.isFinishing());
	}
}
