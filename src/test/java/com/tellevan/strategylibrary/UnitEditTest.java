/*
 * Drives UnitEditActivity in Robolectric. Each test reloads the game data and opens a fresh
 * editor. Most tests then load a built-in unit through the unit picker, and the tests save drafts,
 * load them back, attach a picture, mail the unit or import a Wikipedia page. Most steps press a
 * button, idle the main looper and confirm the ArtDialog that follows with okLatest, whose message
 * the tests read. tearDown clears the static draft cache, the resource cache and the selected unit
 * type so that one test's state does not reach the next. The Wikipedia tests use a local HTTP
 * server or an address that cannot be read, and they poll the main looper until the answer
 * arrives.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.unit.UnitEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** a built-in unit into the editor, saved as a draft and loaded back, a built-in name refused, sent by e-mail; a Wikipedia import. */
@RunWith(RobolectricTestRunner.class)
public class UnitEditTest {
	UnitEditActivity ed;

	@Before
	public void open() {
		// The data is loaded before every test, because tearDown destroys the resource cache.
		DataLoadTest.loadAsTheSplashDoes();
		ed = Robolectric.buildActivity(UnitEditActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// the stored drafts go with the test's preferences; their cache is dropped too
		Field drafts = LocalUnitDrafts.class.getDeclaredField("cacheUnitDrafts");
		drafts.setAccessible(true);
		drafts.set(null, null);
		GameForm.resourceCacheDestroy(true);
		// Reset so the next editor does not start on a unit type chosen here.
		GameForm.modifyUnitsModeSelectedUnitType = 0;
		MainMenu.loadExceptionsClear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		ed.findViewById(id).performClick();
		idle();
	}

	static VisualPack.ArtDialog okLatest() {
		// The latest shown dialog must be an ArtDialog; it is returned after OK so the caller can
		// still read its message.
		VisualPack.ArtDialog d = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		d.btOK.performClick();
		idle();
		return d;
	}

	/** picks the unit type in the editor's unit picker and confirms the load */
	void loadUnit(int type) {
		click(R.id.button_loadUnit);
		// The picker is the fragment tagged "tag". Every list entry whose type equals the wanted
		// one is clicked by position, with a null view.
		AbsListView lv = ((BuildableListFragment) ed.getFragmentManager().findFragmentByTag("tag")).getView().findViewById(android.R.id.list);
		for (int i = 0; i < lv.getCount(); i++)
			if (((BuildableListFragment.BuildableListDataContainer) lv.getAdapter().getItem(i)).clazz == type) lv.performItemClick(null, i, i);
		idle();
		// The load asks for confirmation, which is given here.
		okLatest();
	}

	String text(int id) {
		return ((EditText) ed.findViewById(id)).getText().toString();
	}

	void type(int id, String text) {
		((EditText) ed.findViewById(id)).setText(text);
	}

	@Test
	public void builtInUnitIsSavedAsADraftAndLoadedBack() {
		loadUnit(Unit.translateUnit("HUMAN_SWORDSMAN"));
		assertEquals("HUMAN_SWORDSMAN", text(R.id.edit_currentUnitNameID));
		// Numbers come back in the form as decimals: hpMax 20 shows as 20.0, and the 33 typed
		// below reads back as 33.0.
		assertEquals("20.0", text(R.id.number_hpMax));
		type(R.id.edit_currentUnitNameID, "MY_KNIGHT");
		type(R.id.number_hpMax, "33");
		click(R.id.button_saveDraft);
		String msg = okLatest().txtMsg.getText().toString();
		// The save is confirmed with a message that names the draft and says the unit is usable in
		// the map editor.
		assertTrue(msg, msg.startsWith("Saved as: MY_KNIGHT\nUnit is usable in mapeditor"));

		// Loading another unit first makes sure the later checks show the draft's values and not
		// what was still in the form.
		loadUnit(Unit.translateUnit("HUMAN_ARCHER"));
		assertEquals("HUMAN_ARCHER", text(R.id.edit_currentUnitNameID));
		Spinner drafts = ed.findViewById(R.id.spinner_unitDrafts);
		// One save gives one entry in the drafts spinner.
		assertEquals(1, drafts.getCount());
		drafts.setSelection(0);
		click(R.id.button_loadDraft);
		okLatest();
		assertEquals("MY_KNIGHT", text(R.id.edit_currentUnitNameID));
		assertEquals("33.0", text(R.id.number_hpMax));
		// the editor opens again on the draft just saved
		ed = Robolectric.buildActivity(UnitEditActivity.class).setup().get();
		assertEquals("MY_KNIGHT", text(R.id.edit_currentUnitNameID));
		assertEquals("33.0", text(R.id.number_hpMax));
	}

	/** loads the draft at this place of the drafts spinner */
	void loadDraft(int position) {
		((Spinner) ed.findViewById(R.id.spinner_unitDrafts)).setSelection(position);
		click(R.id.button_loadDraft);
		okLatest();
	}

	void saveDraftAs(String name, String hpMax) {
		type(R.id.edit_currentUnitNameID, name);
		type(R.id.number_hpMax, hpMax);
		click(R.id.button_saveDraft);
		okLatest();
	}

	@Test
	public void eachDraftSavedUnderANewNameKeepsItsOwnData() {
		loadUnit(Unit.translateUnit("HUMAN_SWORDSMAN"));
		saveDraftAs("MY_KNIGHT", "33");
		saveDraftAs("MY_GUARD", "44");
		// Drafts stay in saving order: position 0 is MY_KNIGHT with 33 and position 1 is MY_GUARD
		// with 44.
		loadDraft(0);
		assertEquals("MY_KNIGHT", text(R.id.edit_currentUnitNameID));
		assertEquals("33.0", text(R.id.number_hpMax));
		// a loaded draft saved under another name stays as it was too
		saveDraftAs("MY_LORD", "55");
		// MY_LORD adds a third draft instead of overwriting the loaded MY_KNIGHT.
		assertEquals(3, ((Spinner) ed.findViewById(R.id.spinner_unitDrafts)).getCount());
		loadDraft(0);
		assertEquals("MY_KNIGHT", text(R.id.edit_currentUnitNameID));
		assertEquals("33.0", text(R.id.number_hpMax));
		loadDraft(1);
		assertEquals("MY_GUARD", text(R.id.edit_currentUnitNameID));
		assertEquals("44.0", text(R.id.number_hpMax));
	}

	@Test
	public void aDraftWithAnEmptyVisualTypeAndAnEmptyWalkTerrainNumberSavesAndLoadsBack() {
		loadUnit(Unit.translateUnit("HUMAN_SWORDSMAN"));
		ViewGroup visuals = ed.findViewById(R.id.expandable_visuals), walk = ed.findViewById(R.id.expandable_trnWalkTerrain);
		// The rows are counted before adding, so the new visual row is the child at index
		// visualRows.
		int visualRows = visuals.getChildCount(), walkRows = walk.getChildCount();
		// a visual row and a walk terrain row are added and left empty
		click(R.id.button_add_visuals);
		click(R.id.button_add_trnWalkTerrain);
		assertEquals(walkRows + 1, walk.getChildCount());
		saveDraftAs("MY_KNIGHT", "33");
		loadDraft(0);
		assertEquals("MY_KNIGHT", text(R.id.edit_currentUnitNameID));
		assertEquals("33.0", text(R.id.number_hpMax));
		// the visual row comes back with its type still empty; the walk terrain row without a number is not kept
		assertEquals(visualRows + 1, visuals.getChildCount());
		assertEquals("", ((TextView) visuals.getChildAt(visualRows).findViewById(R.id.autocomplete_UiVisual_type)).getText().toString());
		assertEquals(walkRows, walk.getChildCount());
		// This is the only draft saved here. A null array counts as no rows, so the empty walk row
		// must not be stored either.
		Unit.WalkTerrain[] saved = LocalUnitDrafts.getListUds().get(0).unitStatSheet.unit.trnWalkTerrain;
		assertEquals(walkRows, saved == null ? 0 : saved.length);
	}

	@Test
	public void aDraftsPictureFromThePhoneShowsInTheUnitListAndOnTheMap() throws Exception {
		loadUnit(Unit.translateUnit("HUMAN_SWORDSMAN"));
		// the document picker hands back a picture that is no asset
		Uri picture = Uri.parse("content://com.android.providers.media.documents/document/my_knight.png");
		// The picture's bytes are a PNG from the app's assets, served through the content resolver
		// for the picked URI.
		byte[] png = Files.readAllBytes(Paths.get("src/main/assets/gfx/ui/teamcolor_chooser.png"));
		// A one-element array lets the supplier lambda count each stream opened for the URI.
		int[] reads = {0};
		shadowOf(ed.getContentResolver()).registerInputStreamSupplier(picture, () -> {
			reads[0]++;
			return new ByteArrayInputStream(png);
		});
		View visual = ((ViewGroup) ed.findViewById(R.id.expandable_visuals)).getChildAt(0);
		visual.findViewById(R.id.button_UiVisual_imgName).performClick();
		// The editor starts a picker for a result, which is answered here with RESULT_OK and the
		// content URI as data.
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
		// The name field gets the URI's last segment, my_knight.png.
		assertEquals("my_knight.png", ((EditText) visual.findViewById(R.id.number_UiVisual_imgName)).getText().toString());
		type(R.id.edit_currentUnitNameID, "MY_KNIGHT");
		click(R.id.button_saveDraft);
		okLatest();

		click(R.id.button_loadUnit);
		AbsListView lv = ((BuildableListFragment) ed.getFragmentManager().findFragmentByTag("tag")).getView().findViewById(android.R.id.list);
		Bitmap shown = null;
		for (int i = 0; i < lv.getCount(); i++)
			if (((BuildableListFragment.BuildableListDataContainer) lv.getAdapter().getItem(i)).clazz == Unit.translateUnit("MY_KNIGHT"))
				shown = ((BitmapDrawable) ((TextView) lv.getAdapter().getView(i, null, lv)).getCompoundDrawables()[0]).getBitmap();
		Bitmap picked = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(picked.getHeight(), shown.getHeight());
		assertEquals(picked.getPixel(0, 0), shown.getPixel(0, 0));

		// put on a map in the map editor, its sprite's texture is made from the picked picture
		MapEditTest map = new MapEditTest();
		map.openEditor();
		try {
			MapEditTest.press(map.gf.ui.hudButtonMapEditTerrain);
			map.chooseUnit("MY_KNIGHT");
			// Reads are counted before the unit is placed, so the later check shows that placing
			// it opened the picture again.
			int read = reads[0];
			map.tap(0, 1);
			Unit knight = map.gf.game.mWorldMap.getTileUnit(0, 1);
			assertEquals(Unit.translateUnit("MY_KNIGHT"), knight.type);
			int texture = ((Ui.UiUnit) knight.uiReference).sprites.imagePartList.get(0).getPreparedTextureID();
			// The texture holder records the content URI, not an asset name.
			assertEquals(picture.toString(), PreparedTextures.getHolder(texture).imgURI);
			assertTrue(reads[0] > read);
		} finally {
			// reset runs even when an assertion fails, so the map editor's state does not reach
			// later tests.
			map.reset();
		}
	}

	@Test
	public void aDraftWithAnUnknownSpecialActionSavesWithTheNameReportedAndLoadsFromTheUnitList() {
		loadUnit(Unit.translateUnit("HUMAN_SWORDSMAN"));
		// the special actions field takes free text
		type(R.id.autocomplete_trnSpecUnitActions, "IS_LEGENDARY, NOT_A_SPEC");
		type(R.id.edit_currentUnitNameID, "MY_KNIGHT");
		click(R.id.button_saveDraft);
		String msg = okLatest().txtMsg.getText().toString();
		// The save goes through, but the message reports errors and names the invalid action and
		// its unit.
		assertTrue(msg, msg.startsWith("Saved as: MY_KNIGHT\nUnit processing has ERRORS"));
		assertTrue(msg, msg.contains("invalid specUnitActions defined:NOT_A_SPEC in unit:MY_KNIGHT"));
		// picked from the unit list, the draft loads with the known actions only (a draft is always marked a fun unit)
		loadUnit(Unit.translateUnit("MY_KNIGHT"));
		assertEquals("MY_KNIGHT", text(R.id.edit_currentUnitNameID));
		// Trace: IS_LEGENDARY is kept, NOT_A_SPEC is dropped, and IS_FUN_UNIT follows it in the
		// loaded sample.
		assertArrayEquals(new Unit.ESpecUnitAction[]{Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_FUN_UNIT}, UnitSamples.getSample(Unit.translateUnit("MY_KNIGHT")).specUnitActions);
	}

	@Test
	public void savingUnderABuiltInNameIsRefused() {
		loadUnit(Unit.translateUnit("HUMAN_SWORDSMAN"));
		// Nothing was renamed, so the form still holds HUMAN_SWORDSMAN.
		click(R.id.button_saveDraft);
		assertEquals("You can not save with same name as an existing unit", okLatest().txtMsg.getText().toString());
		// The refusal stores nothing: no draft carries the built-in name.
		for (Ui.UiUnit.UnitDefinition ud : LocalUnitDrafts.getListUds()) assertNotEquals("HUMAN_SWORDSMAN", ud.unitTypeName);
	}

	@Test
	public void unitIsMailedAsReorderedJson() throws Exception {
		loadUnit(Unit.translateUnit("HUMAN_ARCHER"));
		type(R.id.edit_currentUnitNameID, "MY_ARCHER");
		click(R.id.button_sendAsNew);
		Intent mail = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject joins a fixed prefix, the lowercased name as a .json file name and the unit
		// name; for MY_ARCHER this gives my_archer.json:MY_ARCHER.
		assertEquals("STRATLIB:UNIT_SND:my_archer.json:MY_ARCHER", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attached stream is a file URI read straight from disk, and the example template from
		// the assets gives the expected key order.
		JsonObject sent = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file.getPath())), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject tmpl = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("src/main/assets", Defines.UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME)), StandardCharsets.UTF_8)).getAsJsonObject();
		// A unit sent as new carries type 0 and the typed name.
		assertEquals(0, sent.get("unitType").getAsInt());
		assertEquals("MY_ARCHER", sent.get("unitTypeName").getAsString());
		JsonObject unit = sent.getAsJsonObject("unitStatSheet").getAsJsonObject("unit");
		List<String> keys = new ArrayList<>(unit.keySet()), known = new ArrayList<>(tmpl.getAsJsonObject("unitStatSheet").getAsJsonObject("unit").keySet());
		// known becomes the template's keys that the sent unit also has, in template order. They
		// must lead the sent keys in that same order, and more than ten must overlap for the check
		// to mean something.
		known.retainAll(keys);
		assertTrue(known.size() > 10);
		assertEquals(known, keys.subList(0, known.size()));
		// The values are the archer's own, hpMax 14 and isTechnology false, and unitStance and
		// canWalkWater are not sent at all.
		assertEquals(14, unit.get("hpMax").getAsInt());
		assertFalse(unit.get("isTechnology").getAsBoolean());
		assertFalse(keys.contains("unitStance") || keys.contains("canWalkWater"));
	}

	/** types the page address, confirms the import and waits for the reader's answer on the main thread */
	void importWiki(String url, java.util.function.BooleanSupplier done) throws Exception {
		type(R.id.edit_urlDoc, url);
		click(R.id.button_urlDoc);
		okLatest();
		// Waits up to 200 rounds of 50 ms, about ten seconds, and idles the main looper each round
		// so the reader's posted answer is applied. It stops early once done holds and does not
		// fail by itself on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	@Test
	public void wikipediaPageFillsNameDescriptionAndImage() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address, and the URL is built
		// from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		// The page holds an og:image meta tag, a firstHeading title, an empty mw-empty-elt
		// paragraph and then a paragraph with bold text and a citation mark.
		byte[] page = ("<html><head><title>Knight - Wikipedia</title><meta property=\"og:image\" content=\"" + host + "/knight.png\"></head><body>"
				+ "<h1 id=\"firstHeading\">Knight</h1><p class=\"mw-empty-elt\"> </p><p>A <b>knight</b> is a mounted warrior.<sup>[1]</sup></p></body></html>").getBytes(StandardCharsets.UTF_8);
		server.createContext("/wikipedia/Knight", ex -> {
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		server.start();
		try {
			importWiki(host + "/wikipedia/Knight", () -> !text(R.id.edit_stringsName).isEmpty());
		} finally {
			// The server is stopped even when the import times out or an assertion fails.
			server.stop(0);
		}
		assertEquals("Knight", text(R.id.edit_stringsName));
		// The description comes from the first paragraph with text: the empty one is skipped, and
		// the bold markup and the [1] mark are gone.
		assertEquals("A knight is a mounted warrior.", text(R.id.edit_stringsDesc));
		// The image address is the og:image content.
		assertEquals(host + "/knight.png", text(R.id.edit_urlImage));
	}

	@Test
	public void unreachableWikipediaPageShowsItsMessageAndKeepsTheForm() throws Exception {
		type(R.id.edit_stringsName, "Old name");
		// Port 1 on the loopback address is expected to give no page, and the wait ends on the
		// first toast.
		importWiki("http://127.0.0.1:1/wikipedia/Knight", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Wikipedia page could not be read"));
		// A failed read leaves the typed name in place.
		assertEquals("Old name", text(R.id.edit_stringsName));
	}
}
