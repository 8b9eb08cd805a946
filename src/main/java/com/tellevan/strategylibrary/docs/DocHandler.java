/*
 * Builds HTML help pages for units, spells and player statistics by filling asset templates, then
 * shows them in web dialogs. getUnitHelpTextHtml is the core. It collects flat key/value atoms
 * from getUnitInfoData4Html, and a chain of append helpers writes list parameters (upgrades,
 * speeds, products, builders, requirements, spells, effects, targets) onto the same Template
 * before it is rendered. getUnitsHtmlUNUSED builds a whole-catalogue page from per-category and
 * per-race image indexes plus one sheet per unit, tech and spell. That page is cached zipped in
 * preferences together with the app version it was made for, and generateHelpFileIfNeeded compares
 * that version before the page is shown.
 */
package com.tellevan.strategylibrary.docs;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.library.HTML.Template;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.DocsSubFragment;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Generator;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Has only static members and is never instantiated here. The state it shares is the public static
 * C_LAST_GENERATED_HTML and the preference keys that the help-file generator writes.
 */
public class DocHandler {

	/**
	 * Image cap for the "unlocks" and "valid targets" sections. Past it, upgrade units are
	 * filtered out of the input, and rendering stops once the running image count exceeds it.
	 * Because the check is "greater than", up to 41 images can be emitted.
	 */
	static final int MAX_NR_OF_IMAGES = 40;


	/**
	 * A null unit falls back to the sample of unitType, so a type can be shown without a live
	 * unit. The page is standalone and has no in-page jump links, because a single sheet has no
	 * other sheets to jump to.
	 */
	public static void showUnitStatsHTML(final Activity activity, int unitType, Unit unit) {
		if (unit == null)
			unit = UnitSamples.getSample(unitType);

		String html = getUnitHelpTextHtml(activity, unit, null, true, false);
		
		// Stored even when generation returned null, so the field always holds the result of the
		// most recent call and not the last successful one.
		C_LAST_GENERATED_HTML = html;

		// A null result means a template error, and no dialog opens. A missing template asset
		// instead returns the "file notfound" text, which is still displayed.
		if (html != null) {
			ZTSPacket.showWebDialog(activity, 0, null, new ZTSPacket.CustomDialogParams(Integer.valueOf(R.style.Theme_Transparent_Light), Integer.valueOf(R.layout.dialog_help_news)), html);
		}
	}


	public static void showPlayerStatsHTML(final Activity activity, final Player player) {
		if (player == null)
			return;

		// Any other null result from the template also skips the dialog silently.
		String html = TemplateGameStats.getPlayerStatsHtml(player);

		if (html != null) {
			ZTSPacket.DialogWebView dialog = ZTSPacket.showWebDialog(activity, 0, null, new ZTSPacket.CustomDialogParams(Integer.valueOf(R.style.Theme_Transparent_Light), Integer.valueOf(R.layout.dialog_help_news)), html);

			// The help layout's neutral button is hidden by default and is reused here as a "Send
			// XP" action. If the layout has no such button, the dialog opens without it.
			Button btNeutral = (Button) dialog.findViewById(R.id.btNeutral);
			if (btNeutral != null) {
				btNeutral.setVisibility(View.VISIBLE);
				btNeutral.setText("Send XP");
				btNeutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Sends an HTML email to the app's address constant. The subject is the
						// app prefix and the map name, and the body is the player's bold XP text
						// with no attachment.
						ZTSPacket.sendAnyEmail(activity, new String[] { Defines.EMAIL_ZTS }, Defines.APP_PREFIX + "Map XP stats: " + player.map.mapName, "<b>" + XpHandler.getXPText("XP stats<br>", player, false, true, true) + "</b>", (ZTSPacket.EmailAttachments) null, ZTSPacket.ESendAnyEmailTypes.Html);
					}
				});
			}
		}
	}

	/** Generates the units part of the help file and caches it zipped in prefs together with the app version it was made for */
	public static void helpFileUnitsPartGenerate(Context context) {
		// Produces the full catalogue page, with image paths under Defines.basePath because the
		// prefix is null.
		String html = getUnitsHtmlUNUSED(context, null);
		try {
			// The page is zipped before storing, and helpFileUnitsPartRead reverses the step. Any
			// exception in this block is swallowed, so a failure partway leaves whatever had
			// already been written.
			String zipped = ZTSPacket.Serializing.getStringZipped(html);
			Prefs.setString(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT, zipped);
			// The stored version is what generateHelpFileIfNeeded compares against. When the
			// current version is unknown (zero or less), the key is removed so the next check
			// reads -1 and asks for a rebuild again.
			int currentVersion = ZTSApplication.getVersion();
			if (currentVersion > 0) {
				Prefs.setInt(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION, currentVersion);
			} else {
				Prefs.remove(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION);
			}
		} catch (Exception e) {
		}
	}

	public static String helpFileUnitsPartRead(Context context) {
		String html = null;
		try {
			// Returns null when nothing was stored or when unzipping throws. The display code then
			// opens no dialog.
			html = ZTSPacket.Serializing.getStringUnzipped(Prefs.getString(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT, null));
		} catch (Exception e) {
		}
		return html;
	}
	
/**
 * Compares the app version the cached help file was generated for with the current one and tells whether a rebuild is needed
 * @param onlyCheck - if true, only checks and does not regenerate
*/
	public static boolean generateHelpFileIfNeeded(boolean onlyCheck){			
		// Uses the application context so it can be called without an Activity, for example from
		// the confirmation button's listener.
		Context context = ZTSApplication.getContext();
		// When the build flag is off, the method always returns false and never generates. The
		// cached page is then only whatever is already in prefs.
		if (Defines.IS_HELP_FILE_GENERATED_TYPE){
			int currentVersion = ZTSApplication.getVersion();
			// -1 is the default when no version has been stored, either because nothing was
			// generated yet or because the key was removed for an unknown version.
			int generatedForVersion = Prefs.getInt(context, SettingsFragment.PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION, -1);
			
			/** not generated yet or there is a newer version */
			if (generatedForVersion <= 0 || currentVersion <= -1 || currentVersion>generatedForVersion){
				// With onlyCheck the result is reported but nothing is built. This lets the caller
				// ask the user first, because generation renders every unit, tech and spell.
				if (!onlyCheck){
					helpFileUnitsPartGenerate(context);
				}
				return true;
			}
					
		}	
		
		return false;		
	}


	/**
	 * Callers come here first. It decides between showing the cached page at once and asking for
	 * confirmation before a slow rebuild.
	 */
	public static void showUnitsStatsHTMLForAllUnits(final Activity activity) {

		/** full rebuild only when the version has changed */
		if (generateHelpFileIfNeeded(true)){

			// The confirmation dialog's OK button rebuilds, shows the page, and then closes
			// itself. If the user cancels, nothing is generated and nothing is shown.
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
			dialog.txtTitle.setText(R.string.ZTS_Confirmation);
			dialog.txtMsg.setText(R.string.dialog_inform_helpfile_gen_needed);
			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Calls with onlyCheck false, which repeats the version test before
					// generating. The rebuild therefore runs only if it is still needed when the
					// button is pressed.
					generateHelpFileIfNeeded(false);
					showUnitStatsHtmlForAllUnitsInternal(activity);
					dialog.cancel();
				}
			});
			
			dialog.show();	
		} else {
				showUnitStatsHtmlForAllUnitsInternal(activity);			
		}			
	}
	
	
	
	/**
	 * Shows whatever cached page is in prefs. If nothing is cached or it cannot be unzipped, html
	 * is null and nothing opens.
	 */
	public static void showUnitStatsHtmlForAllUnitsInternal(final Activity activity) {
		String html = 
				helpFileUnitsPartRead(activity);	
				
		if (html != null) {
			ZTSPacket.DialogWebView dialog = ZTSPacket.showWebDialog(activity, 0, null, new ZTSPacket.CustomDialogParams(Integer.valueOf(R.style.Theme_Transparent_Light), Integer.valueOf(R.layout.dialog_help_news)), html);
			
		      // Copies the dialog's current window attributes first, so that only the width
		      // changes. The result is a full-width window for the wide catalogue page.
		      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		      lp.copyFrom(dialog.getWindow().getAttributes());
		      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		      dialog.getWindow().setAttributes(lp);			
		}
	}

	/**
	 * Prefix added to an ESpec enum name to form the string id of its translated label. Example:
	 * spec FOO is looked up as "ESPEC_FOO".
	 */
	public static final String C_ESPEC_PREFIX = "ESPEC_";
	/**
	 * Last single-unit sheet made by showUnitStatsHTML. It stays "none" until the first call.
	 */
	public static String C_LAST_GENERATED_HTML = "none";

	
	/**
	 * Linear scan of Game.getNonBuildableUnits(). Every catalogue builder uses it to leave out
	 * types that exist only through map design.
	 */
	public static boolean isUnitTypeNonBuildableOnlyDesignableOntoMap(int unitName) {
		int[] nonbuildable = Game.getNonBuildableUnits();
		for (int unit : nonbuildable) {
			if (unitName == unit)
				return true;
		}
		return false;

	}

	/**
	 * Assembles the whole catalogue. The outer asset template gets the general help asset body,
	 * then the unit image index, tech and spell icon indexes per race, and one sheet per unit,
	 * tech and spell. A null prefix means Defines.basePath.
	 */
	public static String getUnitsHtmlUNUSED(final Context context, String prefix) {

		if (prefix == null)
			prefix = Defines.basePath;

		String fileContent = "file notfound: " + Defines.UNITS_STATS_TEMPLATE_FILENAME;
		try {
			fileContent = FileManager.readAssetTextFile(context, Defines.UNITS_STATS_TEMPLATE_FILENAME);
		} catch (Exception ex) {
			Log.e("readAssetTextFile", "filenotfound:" + Defines.UNITS_STATS_TEMPLATE_FILENAME + Log.getStackTraceString(ex));
			// If the outer template asset cannot be read, the "file notfound" text is returned
			// instead of null, and it gets zipped and cached like a real page.
			return fileContent;
		}
		String help = ZTSPacket.Files.readAssetTextFile(context, ZTSConstants.ASSET_FILE_HELP);

		Template template;
		try {
			template = new Template(new String[] { "filecontent", fileContent });
			template.setParam("up_general_help_file_body_part", help);

			templateUnitImagesUNUSED(context, prefix, template);

			// The multi-race flag and race names are computed once here and shared by the tech and
			// spell index builders. The unit image builder computes its own for each category.
			boolean multiraceGame = Races.isMultiRaceGame();
			String[] races = getRaceNames(multiraceGame);

			templateTechRacesUNUSED(prefix, template, races, multiraceGame);
			templateSpellIconsUNUSED(prefix, template, races, multiraceGame);
			templateUnitStatsUNUSED(context, prefix, template);

			templateTechStatsUNUSED(context, prefix, template);
			templateSpellStatsUNUSED(context, prefix, template);

			// Any IllegalStateException or IOException from the template returns null, so the
			// cached page becomes the zipped form of null.
			return template.output();
		} catch (IllegalStateException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * In a multi-race game, returns race names in Races.races index order. The builders rely on
	 * this, because they pair array position raceIdx with Races.races.valueAt(raceIdx). Otherwise
	 * it returns one blank entry, so the per-race loops run exactly once without filtering.
	 */
	private static String[] getRaceNames(boolean multiraceGame) {
		String[] races;
		if (multiraceGame) {
			races = new String[Races.races.size()];
			for (int a = 0; a < Races.races.size(); a++) {
				races[a] = Races.races.valueAt(a).name;
			}
		} else {
			races = new String[] { " " };
		}
		return races;
	}

	/**
	 * Collects every spell-cast effect of the listed units into one deduplicated list, then
	 * renders one spell sheet per effect. Each sheet becomes a row of "up_spell_stats".
	 */
	private static void templateSpellStatsUNUSED(final Context context, String prefix, Template template) {
		Vector<Hashtable<String, String>> vectorAll = new Vector<Hashtable<String, String>>();
		ArrayList<Const.EffectDef> processedEffects = new ArrayList<Const.EffectDef>();

		Unit unit;

		int[] buildables = Unit.getAllUnitTypes();
		// Skips technologies, map-only types and types that are not published to the shop. The
		// same three gates appear in the other catalogue builders.
		for (int unitType : buildables) {

			if (FileHandling.isTechnology(unitType)) {
				continue;
			}
			if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unitType)) {
				continue;
			}
			if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unitType)) {
				continue;
			}
			unit = UnitSamples.getSample(unitType);

			/** collect the spells of the unit into the spell list */
			if (unit.weaponEffectOptions == null || unit.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST) == null) {
				continue;
			}
			// Effects with no resolvable image are left out of the list. An effect shared by
			// several units is kept once, in the order it is first met.
			for (int effectId : unit.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST)) {
				Const.EffectDef effect = Const.effectDefs.get(effectId);
				if (ZTSPacket.isStrEmpty(effect.getSmartImageNameOfEffect(unit).imageName)) {
					continue;
				}
				if (processedEffects.contains(effect)) {
					continue;
				}
				processedEffects.add(effect);
			}
		}

		for (Const.EffectDef effect : processedEffects) {

			// Sheets are built without standalone markup but with image links, so they can jump
			// within the combined page.
			String html = getSpellHelpTextHtml(context, effect, prefix, false, true);

			Hashtable<String, String> row = new Hashtable<String, String>();
			// A null sheet (template error) becomes a placeholder text, so the row is still
			// present.
			if (html == null) {
				html = "No spelltext html found";
			}
			row.put("up_spell_stats_item", html);
			vectorAll.addElement(row);
		}

		template.setParam("up_spell_stats", vectorAll);
	}

	/**
	 * One full sheet per technology that passes the map-only and shop gates, in the order of
	 * Unit.getAllUnitTypes(). The sheets are rendered with the unit sheet template.
	 */
	private static void templateTechStatsUNUSED(Context context, String prefix, Template template) {
		Vector<Hashtable<String, String>> vectorAll = new Vector<Hashtable<String, String>>();

		int[] allUnitTypes = Unit.getAllUnitTypes();
		for (int unitType : allUnitTypes) {
			Unit unit = UnitSamples.getSample(unitType);
			if (!unit.isTechnology) {
				continue;
			}
			if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) {
				continue;
			}
			if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) {
				continue;
			}
			String html = getUnitHelpTextHtml(context, unit, prefix, false, true);

			Hashtable<String, String> row = new Hashtable<String, String>();
			row.put("up_tech_stats_item", html);
			vectorAll.addElement(row);
		}

		template.setParam("up_tech_stats", vectorAll);
	}

	/**
	 * Sheets for non-tech units, grouped by main category in the order of
	 * CategoryHandler.categories. Categories without an assignment entry are skipped, and units
	 * marked IS_TOJAS are excluded.
	 */
	private static void templateUnitStatsUNUSED(final Context context, String prefix, Template template) {
		Vector<Hashtable<String, String>> vectorAll = new Vector<Hashtable<String, String>>();

		CategoryHandler.Category category;
		CategoryHandler.CategoryAss categoryAss;
		for (int a = 0; a < CategoryHandler.categories.size(); a++) {
			category = CategoryHandler.categories.get(CategoryHandler.categories.keyAt(a));
			categoryAss = CategoryHandler.categoryAsses.get(category.id);
			if (category.isMainCategory == false || categoryAss == null) {
				continue;
			}

			for (Integer uType : categoryAss.units) {
				Unit unit = UnitSamples.getSample(uType);
				if (unit.isTechnology) {
					continue;
				}
				if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS)) {
					continue;
				}
				Ui.UiUnit uiUnit = (Ui.UiUnit) unit.uiReference;

				if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) {
					continue;
				}
				if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) {
					continue;
				}

				String html = getUnitHelpTextHtml(context, unit, prefix, false, true);

				Hashtable<String, String> row = new Hashtable<String, String>();
				// Each sheet is prefixed with a browser history-back link. The catalogue is
				// navigated through in-page anchor jumps, so going back returns to the image
				// index.
				row.put("up_units_stats_item", "<a href=\"javascript:history.back()\">"+Lang.getString(R.string.helpfile_navigation_go_back)+"</a>"+html);

				vectorAll.addElement(row);
			}
		}

		template.setParam("up_units_stats", vectorAll);
	}


	/**
	 * For each race, adds two entries to "up_spell_races": a table with the race name, then a
	 * table holding that race's spell icon list. The template sees them as consecutive rows.
	 */
	private static void templateSpellIconsUNUSED(String prefix, Template template, String[] races, boolean multiRaceGame) {
		Vector<Hashtable> vectorRaces = new Vector<Hashtable>();
		int raceIdx = 0;
		for (String raceName : races) {
			Hashtable<String, String> htRace = new Hashtable<String, String>();
			htRace.put("up_spell_race_name", raceName);
			vectorRaces.addElement(htRace);

			Vector<Hashtable<String, String>> vectorImages = new Vector<Hashtable<String, String>>();

			// Keyed by image name, so two spells that share an image give one icon, linked to
			// whichever effect name was stored last. HashMap iteration order is not defined, so
			// icon order can vary between runs.
			HashMap<String, String> imageToJump = new HashMap<String, String>();
			Unit unit;

			int[] buildables = Unit.getAllUnitTypes();
			for (int unitType : buildables) {

				unit = UnitSamples.getSample(unitType);

				if (unit.isTechnology) {
					continue;
				}
				/** multi race game and the unit is not used by this race */
				if (multiRaceGame && !unit.isRaceAssigned(Races.races.valueAt(raceIdx).raceID)) {
					continue;
				}
				if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) {
					continue;
				}
				if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) {
					continue;
				}
				if (unit.weaponEffectOptions == null || unit.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST) == null) {
					continue;
				}

				for (int effectId : unit.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST)) {
					Const.EffectDef effect = Const.effectDefs.get(effectId);
					Const.EffectDef.TextureOrImageName effectImage = effect.getSmartImageNameOfEffect(unit);
					if (ZTSPacket.isStrEmpty(effectImage.imageName)) {
						continue;
					}
					imageToJump.put(effectImage.imageName, effect.effectNameString);
				}
			}

			for (Map.Entry<String, String> entry : imageToJump.entrySet()) {
				Hashtable<String, String> row3Imgs = new Hashtable<String, String>();
				row3Imgs.put("up_spell_type_img", prefix + entry.getKey());
				// The jump target is an in-page anchor named after the effect. Example: effect
				// name "Heal" gives "#Heal".
				row3Imgs.put("up_spell_type_jump", "#" + entry.getValue());
				vectorImages.addElement(row3Imgs);
			}

			Hashtable<String, Vector<Hashtable<String, String>>> image_list_in_race = new Hashtable<String, Vector<Hashtable<String, String>>>();
			image_list_in_race.put("up_spell_image_list", vectorImages);

			vectorRaces.addElement(image_list_in_race);

			raceIdx++;
		}

		template.setParam("up_spell_races", vectorRaces);
	}

	/***
	 * Tech icons in help file
	 */
	private static void templateTechRacesUNUSED(String prefix, Template template, String[] races, boolean multiRaceGame) {
		// Same two-rows-per-race layout as the spell index, but over
		// Game.getBuildableTechnologies() and keyed "up_tech_*". The image comes from
		// Ui.getImgName.
		Vector<Hashtable> vectorRaces = new Vector<Hashtable>();
		int raceIdx = 0;
		for (String raceName : races) {
			Hashtable<String, String> htRace = new Hashtable<String, String>();
			htRace.put("up_tech_race_name", raceName);
			vectorRaces.addElement(htRace);

			Vector<Hashtable<String, String>> vectorImages = new Vector<Hashtable<String, String>>();

			Unit unit;

			int[] buildables = Game.getBuildableTechnologies();
			for (int unitType : buildables) {
				unit = UnitSamples.getSample(unitType);

				if (!unit.isTechnology) {
					continue;
				}
				/** multi race game and the tech is not used by this race */
				if (multiRaceGame && !unit.isRaceAssigned(Races.races.valueAt(raceIdx).raceID)) {
					continue;
				}
				if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) {
					continue;
				}
				if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) {
					continue;
				}

				Hashtable<String, String> row3Imgs = new Hashtable<String, String>();
				row3Imgs.put("up_tech_type_img", prefix + Ui.getImgName(unit));
				// Without a type name, no jump key is set, and the icon is rendered without a link
				// target.
				if (unit.unitTypeName != null)
					row3Imgs.put("up_tech_type_jump", "#" + unit.unitTypeName);
				vectorImages.addElement(row3Imgs);
			}

			Hashtable<String, Vector<Hashtable<String, String>>> image_list_in_race = new Hashtable<String, Vector<Hashtable<String, String>>>();
			image_list_in_race.put("up_tech_image_list", vectorImages);

			vectorRaces.addElement(image_list_in_race);

			raceIdx++;
		}

		template.setParam("up_tech_races", vectorRaces);
	}

	/**
	 * Builds one section for each main category. Each section holds per-race image lists of the
	 * category's units, in the same name-row-then-list pattern as the tech and spell indexes.
	 */
	private static void templateUnitImagesUNUSED(Context context, String prefix, Template template) {
		Vector<Hashtable> vectorAll = new Vector<Hashtable>();

		CategoryHandler.Category category;
		CategoryHandler.CategoryAss categoryAss;
		for (int a = 0; a < CategoryHandler.categories.size(); a++) {
			category = CategoryHandler.categories.get(CategoryHandler.categories.keyAt(a));
			categoryAss = CategoryHandler.categoryAsses.get(category.id);
			if (category.isMainCategory == false || categoryAss == null) {
				continue;
			}

			Hashtable<String, String> imageSection = new Hashtable<String, String>();
			String categoryName = category.getNiceName();
			imageSection.put("up_unit_category_name", categoryName);

			// Computed inside the category loop, so the race split is taken for each category
			// rather than once per page.
			boolean multiRaceGame = Races.isMultiRaceGame();
			String[] races = getRaceNames(multiRaceGame);
			Vector<Hashtable> vectorRaces = new Vector<Hashtable>();
			int raceIdx = 0;
			for (String raceName : races) {
				Hashtable<String, String> htRace = new Hashtable<String, String>();
				// The heading joins category and race. Example: "Infantry" and "Elves" give
				// "Infantry - Elves". In a single-race game the race part is the blank
				// placeholder.
				htRace.put("up_unit_race_name", categoryName + " - " + raceName);
				vectorRaces.addElement(htRace);

				Vector<Hashtable<String, String>> vectorImages = new Vector<Hashtable<String, String>>();
				for (Integer uType : categoryAss.units) {
					Unit unit = UnitSamples.getSample(uType);

					if (unit.isTechnology) {
						continue;
					}
					if (unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS)) {
						continue;
					}

					if (multiRaceGame && !unit.isRaceAssigned(Races.races.valueAt(raceIdx).raceID)) {
						continue;
					}
					if (isUnitTypeNonBuildableOnlyDesignableOntoMap(unit.type)) {
						continue;
					}
					if (!ShopItems.isBuildableIsPublishedToShopOrDefault(unit.type)) {
						continue;
					}

					Hashtable<String, String> row3Imgs = new Hashtable<String, String>();

					// Units for which needOccupacyDisplay() is true go under a separate "big"
					// image key, so the template can render them at a different size.
					if (unit.needOccupacyDisplay()) {
						row3Imgs.put("up_unit_type_img_big", prefix + Ui.getImgName(unit));
					} else {
						row3Imgs.put("up_unit_type_img", prefix + Ui.getImgName(unit));
					}
					if (unit.unitTypeName != null)
						row3Imgs.put("up_unit_type_jump", "#" + unit.unitTypeName);

					vectorImages.addElement(row3Imgs);
				}

				Hashtable<String, Vector<Hashtable<String, String>>> image_list_in_race = new Hashtable<String, Vector<Hashtable<String, String>>>();
				image_list_in_race.put("up_unit_image_list", vectorImages);

				vectorRaces.addElement(image_list_in_race);
				raceIdx++;
			}

			// Only the race rows are put into the category entry. The category-name table made
			// above is never added to vectorAll.
			Hashtable<String, Vector<Hashtable>> racesInCategory = new Hashtable<String, Vector<Hashtable>>();
			racesInCategory.put("up_unit_races", vectorRaces);
			vectorAll.addElement(racesInCategory);
		}
		template.setParam("up_unit_categories", vectorAll);

	}

	/**
	 * Renders one unit or tech sheet. It reads the unit template asset, fills direct list
	 * parameters through the append helpers, then applies the flat atoms last. The prefix is
	 * prepended to every image path (null means Defines.basePath), and isImageLink controls
	 * whether related units link to "#TypeName" or to "#".
	 */
	public static String getUnitHelpTextHtml(final Context context, final Unit unit, String prefix, boolean isStandalone, boolean isImageLink) {

		if (prefix == null)
			prefix = Defines.basePath;
		String fileContent = "file notfound:" + Defines.UNIT_STAT_TEMPLATE_FILENAME;
		try {
			fileContent = FileManager.readAssetTextFile(context, Defines.UNIT_STAT_TEMPLATE_FILENAME);
		} catch (Exception ex) {
			Log.e("readAssetTextFile", "filenotfound:" + Defines.UNIT_STAT_TEMPLATE_FILENAME + Log.getStackTraceString(ex));
			// A missing template asset returns the "file notfound" text, not null. Callers show or
			// embed that text as if it were a page.
			return fileContent;
		}

		Template template;
		try {
			template = new Template(new String[] { "filecontent", fileContent });

			ArrayList<UnitInfoAtom> unitInfoData4Html = getUnitInfoData4Html(unit, context);

			String unitName = unit.unitTypeName;
			unitInfoData4Html.add(new UnitInfoAtom("up_unit_type_name", unitName));
			if (isStandalone) {
				unitInfoData4Html.add(new UnitInfoAtom("standalone_html", "true"));
			}

			// Sets image scale only for the two known tile sizes: 32 px gives 1 and 64 px gives
			// 0.5. Any other tile size leaves "up_scale" unset.
			if (Defines.MAP_TILE_PIXELS == 32) {
				unitInfoData4Html.add(new UnitInfoAtom("up_scale", "1"));
			}
			if (Defines.MAP_TILE_PIXELS == 64) {
				unitInfoData4Html.add(new UnitInfoAtom("up_scale", "0.5"));
			}

			String imgPath = prefix + Ui.getImgName(unit);
			unitInfoData4Html.add(new UnitInfoAtom("up_img", imgPath));
			// For animated default visuals, the crop width lets the template show only the first
			// frame of the sprite strip.
			appendImageWidthIfNeeded(unitInfoData4Html, "up_img_crop_width", unit);

			/*************** UPGRADABLES - UPGRADES FROM/TO ******************/

			appendUpgrades(unit, prefix, isImageLink, unitInfoData4Html);

			appendSpeeds(unit, template);

			/*************** PRODUCE THESE ********************/

			appendProduces(unit, prefix, isImageLink, template);

			/*************** UNLOCKABLES - REQUIRED FOR ******************/
			appendTechUnlocksThese(unit, prefix, isImageLink, template);
			appendTechUnlocksTheseEffects(unit, prefix, isImageLink, template);

			/*************** BUILDERS ******************/
			appendBuilders(unit, prefix, isImageLink, template);

			/*************** REQUIRES for BUILD ******************/
			appendRequires(unit, prefix, isImageLink, template);

			/*************** SPELLS ******************/
			appendSpells(unit, prefix, template);

			/*************** EFFECTS ******************/

			appendEffects(unit, prefix, template);

			/*************** VALID TARGETS IMAGES ******************/
			appendValidTargetsWithImages(unit, prefix, template);

			/*************** BONUSES ******************/
			TemplateBonusManager.templateBonuses(unit, template);

			// A collapsible bonus block needs an id unique within a combined page, so it is
			// derived from the type name. Example: "Knight" gives "BIDKnight".
			template.setParam("up_collapse_bonus_id", "BID" + unit.unitTypeName);

			// Atoms are applied after all append helpers. Null entries, which getUnitInfoData4Html
			// uses as spacers, and atoms without a title are skipped.
			for (UnitInfoAtom atom : unitInfoData4Html) {
				if (atom == null || atom.title == null) {
					continue;
				}

				try {
					template.setParam(atom.title, atom.value);
				} catch (Exception ex) {
					// Rethrown as an unchecked exception naming the failing key and value. This
					// escapes the IllegalStateException and IOException catches below, so a bad
					// atom fails loudly instead of returning null.
					throw new RuntimeException("error on values:" + atom.title + "=" + atom.value + Log.getStackTraceString(ex));
				}
			}

			String htmlOutput = template.output();

			// When Defines.isL() is true, the last sheet is kept for the developer email in
			// DocsSubFragment.
			if (Defines.isL()) {
				DocsSubFragment.DEV_show_in_developer_email = htmlOutput;
			}
			return htmlOutput;
		} catch (IllegalStateException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Lists every effect in the sample's spell-cast slot and weapon slot 1, merged into one array.
	 * Each effect gets a main row followed by its related sub-effects, under "up_spells_details".
	 */
	private static void appendSpells(final Unit unit, String prefix, Template template) {
		Unit unitSample = UnitSamples.getSample(unit.type);
		// A sample with no weapon effect options gets no spell section at all, so the key stays
		// unset.
		if (unitSample.weaponEffectOptions == null || unitSample.weaponEffectOptions.size() <= 0) {
			return;
		}

		Vector<Hashtable> vectorAllSpells = new Vector<Hashtable>();

		int[] allspells = ZTSPacket.arrayMergeSafe(unitSample.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST), unitSample.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_WP_1));
		for (int spellEffectId : allspells) {

			Const.EffectDef spellEffect = Const.effectDefs.get(spellEffectId);

			appendSpellItemsDeep(unit, prefix, vectorAllSpells, spellEffect, null);
		}

		template.setParam("up_spells_details", vectorAllSpells);
	}

	/**
	 * The main effect's name string is passed down so that sub-rows show the same id, and in-sheet
	 * links go to the main spell's anchor. ef is non-null only for effects currently on the unit.
	 */
	private static void appendSpellItemsDeep(final Unit unit, String prefix, Vector<Hashtable> vectorAllSpells, Const.EffectDef spellEffect, Unit.EffectAffect ef) {

		// the main spell id is passed down the recursion so that sub rows jump to the main spell
		appendSpellItemFrame(unit, prefix, vectorAllSpells, false, spellEffect, ef, spellEffect.effectNameString);
		appendSpellItemSub(unit, prefix, vectorAllSpells, spellEffect, spellEffect.effectNameString);
	}

	/***
	 * Generates spell rows for the related effect and for the weapon effect of the property changer unit, recursively
	 */
	private static void appendSpellItemSub(final Unit unit, String prefix, Vector<Hashtable> vectorAllSpells, Const.EffectDef spellEffect, String mainSpellIdForTitleOnly) {

		// Follows two links recursively: the related effect id, where 0 means none, and the weapon
		// slot 1 effect of the property-changer unit. Rows are added depth-first. Recursion ends
		// only where an effect has neither link, so these chains must end.
		if (spellEffect.effectDefIDRelated != 0) {
			Const.EffectDef spellEffectSub = Const.effectDefs.get(spellEffect.effectDefIDRelated);
			// Sub-rows never receive the live EffectAffect, so caster names and turns-left appear
			// only on the top row.
			appendSpellItemFrame(unit, prefix, vectorAllSpells, true, spellEffectSub, null, mainSpellIdForTitleOnly);
			appendSpellItemSub(unit, prefix, vectorAllSpells, spellEffectSub, mainSpellIdForTitleOnly);
		}

		if (spellEffect.hasPropertyChangerUnitID()) {
			Unit changerUnit = UnitSamples.getSample(spellEffect.propertyChangerUnitID);

			if (EffectManager.hasWeaponEffect(changerUnit, Unit.WEAPON_EFFECT_SLOT_WP_1)) {
				Integer effectId = EffectManager.getWeaponEffectID(changerUnit, Unit.WEAPON_EFFECT_SLOT_WP_1);
				Const.EffectDef changerUnitSpell = Const.effectDefs.get(effectId.intValue());
				appendSpellItemFrame(unit, prefix, vectorAllSpells, true, changerUnitSpell, null, mainSpellIdForTitleOnly);
				appendSpellItemSub(unit, prefix, vectorAllSpells, changerUnitSpell, mainSpellIdForTitleOnly);
			}
		}

	}

	/**
	 * Produces one spell row. A sub-row is marked with a non-empty "up_spell_sub" value so the
	 * template can indent it. The order of helper calls has no effect, because each writes its own
	 * keys.
	 */
	private static void appendSpellItemFrame(final Unit unit, String prefix, Vector<Hashtable> vectorAllSpells, boolean sub, Const.EffectDef spellEffect, Unit.EffectAffect ef, String mainSpellIdForTitleOnly) {
		Unit unitSample = UnitSamples.getSample(unit.type);

		Hashtable spell = new Hashtable();
		if (sub)
			spell.put("up_spell_sub", "it is sub");

		spell.put("up_spell_id", mainSpellIdForTitleOnly);

		appendSpellBasicData(unit, prefix, unitSample, spell, spellEffect, ef);
		appendSpellDescription(spell, spellEffect);
		appendSpellSpecs(", ", spell, spellEffect);
		appendSpellBehaviour(", ", spell, spellEffect);
		// The target label is looked up by the string id "ETARGETS_" plus the enum value.
		spell.put("up_spell_targets", getTextIDString("ETARGETS_" + spellEffect.effectTargets));

		appendSpellAdditionalDescription(unit, ", ", unitSample, spell, spellEffect, ef);
		appendSpellIndicatorImg(prefix, spell, spellEffect);
		appendPropChangersList(unit, spell, spellEffect);
		appendSpellRequirements(spell, spellEffect);

		if (Defines.isL()) {
			Defines.loge("TXT", "Start3:" + spellEffect.getName());
		}

		vectorAllSpells.addElement(spell);

	}

	/**
	 * Always puts exactly two rows into "up_spells_loop": first the target changer, then the
	 * caster changer. A row stays empty when the effect has no such changer, so the template must
	 * allow empty rows.
	 */
	private static void appendPropChangersList(final Unit unit, Hashtable spell, Const.EffectDef spellEffect) {
		Vector<Hashtable> spellnext = new Vector<Hashtable>();
		Hashtable row = new Hashtable();
		if (spellEffect.hasPropertyChangerUnitID()) {
			appendSpellActionUnitOrCaster(row, spellEffect, unit, spellEffect.propertyChangerUnitID, Lang.getString(R.string.unit_statsheet_spell_title_target));
		}

		Hashtable changerRow = new Hashtable();
		// Both -1 and 0 count as "no caster changer unit".
		if (spellEffect.propertyChangerUnitIDForCaster != -1 && spellEffect.propertyChangerUnitIDForCaster != 0) {
			appendSpellActionUnitOrCaster(changerRow, spellEffect, unit, spellEffect.propertyChangerUnitIDForCaster, Lang.getString(R.string.unit_statsheet_spell_title_caster));

		}

		spellnext.add(row);
		spellnext.add(changerRow);
		spell.put("up_spells_loop", spellnext);
	}

	/**
	 * Image, name, chance, range, timeout and cooldown of a spell. With a live effect on a unit
	 * that is on a map, the caster's name is appended, or "-" when no caster player is found.
	 */
	private static void appendSpellBasicData(final Unit unit, String prefix, Unit unitSample, Hashtable spell, Const.EffectDef spellEffect, Unit.EffectAffect ef) {
		spell.put("up_spell_img", prefix + spellEffect.getSmartImageNameOfEffect(unitSample).imageName);
		if (ef != null) {

			if (unit == null || unit.map == null) {
				spell.put("up_spell_name", spellEffect.getName());

			} else {
				Player castingPlayer = ef.getCasterPlayer(unit.map.game);
				String playerName = castingPlayer != null ? castingPlayer.name : "-";
				spell.put("up_spell_name", spellEffect.getName() + " (" + playerName + ")");
			}
		} else {
			spell.put("up_spell_name", spellEffect.getName());
		}
		float chance = unit.getChancePercentSum(spellEffect);
		// An effect that bypasses all resistances is shown as 100% whatever the computed chance. A
		// chance that rounds to 0% prints as an empty string.
		spell.put("up_spell_chance", getFormattedPercent(spellEffect.isBypassesAllResistances() ? 1f : chance));
		spell.put("up_spell_range", String.valueOf(unit.getCastRange(spellEffect)));

		// "Instant" covers both effects without a timeout and timed effects whose turn count is 0
		// or less.
		if (spellEffect.hasTimeout() && spellEffect.lastsTurnNr > 0) {
			spell.put("up_spell_timeout", String.valueOf(spellEffect.lastsTurnNr));
		} else {
			spell.put("up_spell_timeout", "Instant");
		}

		if (spellEffect.hasCooldown()) {
			spell.put("up_spell_cooldown", String.valueOf(spellEffect.cooldownTurnNr));
		} else {
			spell.put("up_spell_cooldown", "-");
		}
	}

	/**
	 * Two kinds of effect groups: the unit's weapon effects, labelled as weapon effects, and the
	 * effects currently affecting it (weaponEffectAffects). Each group carries its own nested
	 * spell rows built by appendSpellItemsDeep.
	 */
	private static void appendEffects(final Unit unit, String prefix, Template template) {
		Vector<Hashtable> vectorAllEffects = new Vector<Hashtable>();

		boolean added = false;

		for (Const.EffectDef weaponEffect : EffectManager.getWeaponEffectsList(unit, false)) {
			added = true;
			Hashtable effect = new Hashtable();
			effect.put("up_effect_name", weaponEffect.getName() + " " + Lang.getString(R.string.unit_statsheet_weapon_effect_weapon_text));

			Vector<Hashtable> vectorSpellInEffects = new Vector<Hashtable>();
			Log.e("EFFECTER", "adding:" + weaponEffect.getName() + " " + weaponEffect.effectNameString + " " + weaponEffect.effectDefID);
			appendSpellItemsDeep(unit, prefix, vectorSpellInEffects, weaponEffect, null);

			effect.put("up_spells_details", vectorSpellInEffects);
			vectorAllEffects.addElement(effect);
		}

		if (unit.weaponEffectAffects != null) {
			// Set as soon as the list exists, so an empty but non-null list still sets
			// "up_effect_details" to an empty vector.
			added = true;

			for (Unit.EffectAffect ef : unit.weaponEffectAffects) {
				Const.EffectDef efectDef = ef.getEffectDef();

				Hashtable effect = new Hashtable();
				effect.put("up_effect_name", efectDef.getName());

				Vector<Hashtable> vectorSpellsInEffects = new Vector<Hashtable>();
				appendSpellItemsDeep(unit, prefix, vectorSpellsInEffects, efectDef, ef);

				effect.put("up_spells_details", vectorSpellsInEffects);
				vectorAllEffects.addElement(effect);
			}
		}

		if (added)
			template.setParam("up_effect_details", vectorAllEffects);
	}

	private static void appendSpellDescription(Hashtable spell, Const.EffectDef spellEffect) {
		// An empty string is passed as the default description.
		spell.put("up_spell_desc", spellEffect.getDescription(""));
	}

	/**
	 * Builds a separator-led string of spec labels and flags. The template receives the leading
	 * separator as is, for example ", Multipliable, One time".
	 */
	private static void appendSpellSpecs(String separator, Hashtable spell, Const.EffectDef spellEffect) {
		String specItem = "";
		String specs = "";
		if (spellEffect.specs != null) {
			for (Const.ESpec spec : spellEffect.specs) {
				if (spec == null) {
					continue;
				}

				String specDesc = C_ESPEC_PREFIX + spec.name();
				// Specs with no translated label are dropped instead of printing the raw enum
				// name.
				specItem = Tools.getTextFromStringID(specDesc, null);
				if (specItem == null) {
					continue;
				}
				specs += separator + specItem;
			}
		}
		if (spellEffect.isMultipliableEffect) {
			specs += separator + Lang.getString(R.string.unit_statsheet_spell_multipliable);
		}
		if (spellEffect.isOneTimeSpell) {
			specs += separator + Lang.getString(R.string.unit_statsheet_spell_onetime);
		}
		if (spellEffect.getRemovesBuffs() != Const.EeffectRemovesEnchants.NONE) {
			String limitations = "";
			// Lowercases the removable group names and wraps them in parentheses. Example: groups
			// Fire and Ice give ", fire, ice", then "fire, ice" after the first ", " is removed,
			// then "(fire, ice)".
			if (spellEffect.removesEffectGroups != null && spellEffect.removesEffectGroups.size() > 0) {
				for (String el : spellEffect.removesEffectGroups) {
					limitations += ", " + el.toLowerCase();
				}
				limitations = "(" + limitations.replaceFirst(", ", "") + ")";
			}

			if (spellEffect.getRemovesBuffs() == Const.EeffectRemovesEnchants.ENEMYSPELLS) {
				specs += separator + Lang.getString(R.string.REMOVE_BUFF_ENEMYSPELLS) + limitations;
			}

			if (spellEffect.getRemovesBuffs() == Const.EeffectRemovesEnchants.ALL) {
				specs += separator + Lang.getString(R.string.REMOVE_BUFF_ALL) + limitations;
			}
		}
		spell.put("up_spell_specs", specs);
	}

	/**
	 * The key is preset to an empty string so the template always finds it. Required unit names
	 * are appended one after another with no separator.
	 */
	private static void appendSpellRequirements(Hashtable spell, Const.EffectDef spellEffect) {
		spell.put("up_spell_reqs", "");
		if (spellEffect.requires != null) {
			String reqs = "";
			for (int unitReq : spellEffect.requires) {
				reqs += UnitSamples.getSample(unitReq).name();
			}
			spell.put("up_spell_reqs", reqs);
		}
	}


	/**
	 * Asks Generator for a text of the attributes the spell changes on the pinned-to unit. A
	 * non-empty result gets a leading space so it can follow other text. The generator may also
	 * fill additionalData, which the caller reads afterwards.
	 */
	private static String getUnitFieldsExtract(final Unit pinnedToUnite, Const.EffectDef spellEffect, Unit caster, AdditionalData additionalData) {
		String effecterInfo = Generator.INSTANCE.generateDocChangingAttribs(pinnedToUnite, spellEffect, caster, additionalData);

		if (!ZTSPacket.isStrEmpty(effecterInfo)) {
			effecterInfo = " " + effecterInfo;
		}

		return effecterInfo;
	}

	/**
	 * Fills one changer row. The id and title always go in. A missing sample gives a placeholder
	 * name and "-" description. Otherwise the name is built from the changed attributes, the
	 * changer's special actions in braces, its categories in brackets, and its valid targets.
	 */
	private static void appendSpellActionUnitOrCaster(Hashtable spellnextrow, Const.EffectDef spellEffect, final Unit casterParameter, int unitIdAmongActionUnits, String spellnextrowtitle) {
		spellnextrow.put("up_spell_action_id", String.valueOf(unitIdAmongActionUnits));
		spellnextrow.put("up_spell_action_title", spellnextrowtitle);

		Unit changerUnit = UnitSamples.getSample(unitIdAmongActionUnits);

		if (changerUnit == null) {
			spellnextrow.put("up_spell_action_name", "(Missing affect def:" + unitIdAmongActionUnits + ")");
			spellnextrow.put("up_spell_action_desc", "-");
		} else {
			AdditionalData additionalData = new AdditionalData();

			String effect = getUnitFieldsExtract(changerUnit, spellEffect, casterParameter, additionalData);
			if (ZTSPacket.isStrEmpty(effect)) {
				effect = "";
			} else {
				// For amount-type effects, a positive stack count is shown in front. Example: 3
				// stacks and "+2 armor" give "<strong>3x</strong>( +2 armor)".
				if (spellEffect.isAmountType()) {
					int nrOfSpellsPinned = EffectManager.getFieldAmountModifiers(casterParameter, spellEffect, 0);
					if (nrOfSpellsPinned > 0) {
						effect = "<strong>" + nrOfSpellsPinned + "x</strong>" + "(" + effect + ")";
					}
				}
			}

			String specActionsText = getSpecUnitActionsString(changerUnit, "", ", ");
			if (!ZTSPacket.isStrEmpty(specActionsText)) {
				specActionsText = "{" + specActionsText + "}";
			}

			String itemsTextTemp = templateUnitCategoriesTexts(changerUnit);
			if (!ZTSPacket.isStrEmpty(itemsTextTemp)) {
				itemsTextTemp = " [" + itemsTextTemp + "]";
			}
			String validTargetsText = templateUnitValidTargetsTexts(changerUnit);
			// Targets text is appended only when non-empty. Categories may be empty while targets
			// are not, which gives a targets-only suffix.
			String itemCategories = !ZTSPacket.isStrEmpty(validTargetsText) ? itemsTextTemp + validTargetsText : itemsTextTemp;

			String itemText = effect + specActionsText + itemCategories;

			// "up_spell_action_name" is left unset when every part is empty, instead of being set
			// to "".
			if (!ZTSPacket.isStrEmpty(itemText)) {
				spellnextrow.put("up_spell_action_name", itemText);
			}

			/** SHOW SIMULATED BONUSES */
			if (additionalData.hpChangerPower != null) {
				String bonuses = TemplateBonusManager.templateBonusesInner(changerUnit, additionalData.hpChangerPower * -1.0F);
				spellnextrow.put("up_bonus", bonuses);
			}

		}
	}

	/**
	 * Texture id 0 means no indicator. An id with no prepared texture holder also leaves the key
	 * unset.
	 */
	private static void appendSpellIndicatorImg(String prefix, Hashtable spell, Const.EffectDef spellEffect) {
		if (spellEffect.indicatorTextureID != 0) {
			String indicator = getIndicatorImageLocation(prefix, spellEffect);
			if (indicator != null) {
				spell.put("up_spell_indicator", indicator);
			}
		}
	}

	private static String getIndicatorImageLocation(String prefix, Const.EffectDef spellEffect) {
		PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(spellEffect.indicatorTextureID);
		return holder != null ? prefix + holder.imgName : null;
	}

	/**
	 * Collects extra HTML lines for a spell, each ending in "<br>". They cover certain
	 * special-effect ids, special costs, aura radius, effect groups, timeout with turns left, and
	 * active cooldown. The branches for ids 116 and 121 add no "<br>".
	 */
	private static void appendSpellAdditionalDescription(final Unit unit, String separator, Unit sampleUnit, Hashtable spell, Const.EffectDef spellEffect, Unit.EffectAffect ef) {
		String adddescr = "";
		if (spellEffect.systemSpecialEffectID != 0) {
			// Ids 116 and 121 list the affected spells with a signed counter change. Example:
			// dataInt 2 and spells A and B give "+2 <counter label> A, B".
			if (spellEffect.systemSpecialEffectID == 116 || spellEffect.systemSpecialEffectID == 121) {
				if (spellEffect.affectedEffectDefs != null && spellEffect.affectedEffectDefs.length > 0) {
					adddescr += getFormattedSignedIntegerString(spellEffect.dataInt);
					adddescr += " " + Lang.getString(R.string.unit_statsheet_spell_counter_chg);
					adddescr += " ";

					String spells = "";
					for (int spellId : spellEffect.affectedEffectDefs) {
						spells += separator + Const.effectDefs.get(spellId).getName();
					}

					adddescr += spells.replaceFirst(separator, "");

				}
			} else if (spellEffect.isEnvironmental() || spellEffect.isInflictsArea()) {
				adddescr += Lang.getString(R.string.unit_statsheet_spell_affect_range) + " " + spellEffect.environmentalDef.range + " " + "(" + getFormattedPercent(spellEffect.environmentalDef.density) + Lang.getString(R.string.unit_statsheet_spell_affect_per_distance) + ")";
				adddescr += "<br>";
			} else if (spellEffect.systemSpecialEffectID == 101) {
				// Id 101 prints the sample unit's heal rate with the heal label, and id 120 prints
				// dataInt with the production-speed label.
				adddescr += getFormattedSignedIntegerString(sampleUnit.healRate);
				adddescr += " " + Lang.getString(R.string.unit_statsheet_spell_heal);
				adddescr += "<br>";
			} else if (spellEffect.systemSpecialEffectID == 120) {
				adddescr += getFormattedSignedIntegerString(spellEffect.dataInt);
				adddescr += " " + Lang.getString(R.string.unit_statsheet_spell_prod_speed);
				adddescr += "<br>";
			}
		}

		if (spellEffect.hasSpecCost()) {
			String specCost = "";
			switch (spellEffect.specCost) {

				case SACRIFICE_UNIT:
				case SACRIFICE_UNIT_COST_SUM:
					// Both sacrifice kinds share the unit-list text and differ only in the leading
					// label. The required unit categories are appended when a list is defined.
					specCost = spellEffect.specCost == Const.ECost.SACRIFICE_UNIT_COST_SUM ? Lang.getString(R.string.unit_statsheet_spell_extra_cost_unit_costturn) : Lang.getString(R.string.unit_statsheet_spell_extra_cost_unit);

					if (spellEffect.trnSpecCostTypeList != null) {
						specCost += getPrintableUnitListCategoriesAndLogicalOperators(spellEffect.trnSpecCostTypeList, " ");
					}
					break;
				case SACRIFICE_HP_AMOUNT:
					specCost = Lang.getString(R.string.lb_hp);
					break;
				case SACRIFICE_POWER_AMOUNT:
					specCost = Lang.getString(R.string.lb_power);
					break;
				case NEARBY_CORPSE:
					specCost = Lang.getString(R.string.unit_statsheet_spell_extra_cost_corpse);
					break;
				case ACTION_POINT:
					specCost = Lang.getString(R.string.unit_statsheet_spell_extra_cost_action);
					break;
				default:
					// Any other special cost kind prints a fixed placeholder word after the
					// amount.
					specCost = "something";
					break;
			}
			adddescr += Lang.getString(R.string.unit_statsheet_spell_extra_cost) + " " + spellEffect.specCostNr + " " + specCost + "<br>";
		}

		if (spellEffect.isAura()) {
			adddescr += "<strong>" + Lang.getString(R.string.unit_statsheet_aura_range) + "</strong>" + " " + spellEffect.auraRadius + "<br>";
		}

		if (spellEffect.groups != null && spellEffect.groups.size() > 0) {
			String mygroups = "";
			for (String el : spellEffect.groups) {
				mygroups += ", " + el;
			}
			mygroups = mygroups.replaceFirst(", ", "");

			if (!ZTSPacket.isStrEmpty(mygroups)) {
				adddescr += "<strong>" + Lang.getString(R.string.unit_statsheet_effect_groups) + "</strong>" + " " + mygroups.toLowerCase() + "<br>";
			}
		}

		if (spellEffect.hasTimeout()) {
			adddescr += "<strong>" + Lang.getString(R.string.unit_statsheet_timeout) + "</strong>" + " " + spellEffect.lastsTurnNr + "<br>";

			// Turns left are shown only for an effect currently on the unit, meaning ef is
			// non-null.
			if (ef != null) {
				adddescr += "<strong>" + Lang.getString(R.string.unit_statsheet_effect_turnsleft) + "</strong>" + " " + ef.turnsLeft + "<br>";
			}
		}

		// Remaining cooldown is shown only while the unit has this effect id in cooldown.
		if (spellEffect.hasCooldown() && unit != null) {
			if (EffectManager.isEffectInCooldown(unit, spellEffect.effectDefID)) {
				adddescr += "<strong>" + Lang.getString(R.string.unit_statsheet_cooldown_remain) + "</strong>" + " " + EffectManager.getEffectInCooldown(unit, spellEffect.effectDefID) + "<br>";
			}

		}

		spell.put("up_spell_adddesc", adddescr);
	}

	private static String getPrintableUnitListCategoriesAndLogicalOperators(Unit.UnitList unitList, String separator) {
		// Unit list rendering is delegated to TemplateBonusManager, which joins categories with
		// the separator.
		return new TemplateBonusManager.WorkClassTemplateBonuses(unitList).getBonusText(separator);
	}

	/**
	 * Adds "+" to positive values only. Example: 5 gives "+5", -3 gives "-3" and 0 gives "0".
	 */
	private static String getFormattedSignedIntegerString(Integer value) {
		String text = String.valueOf(value);
		return value.intValue() > 0 ? "+" + text : text;
	}

	/**
	 * The behaviour label comes from the string id "EBEHAVIOUR_" plus the enum value. For
	 * triggered effects, each trigger's "TRIGGER_" label follows, joined by the separator.
	 */
	private static void appendSpellBehaviour(String separator, Hashtable spell, Const.EffectDef spellEffect) {
		String behaviour = getTextIDString("EBEHAVIOUR_" + spellEffect.effectBehaviour);

		if (spellEffect.effectBehaviour == Const.EeffectBehaviours.TRIGGERED_EFFECT) {
			for (Const.EEffectTriggers trigger : spellEffect.effectTriggers) {
				behaviour += separator + getTextIDString("TRIGGER_" + trigger);
			}
		}
		spell.put("up_spell_behaviour", behaviour);
	}

	private static String getTextIDString(String idString) {
		return Tools.getTextFromStringID(idString);
	}

	/**
	 * Falls back to the bare id when no translation exists. Example: an untranslated terrain
	 * "swamp" shows as "swamp".
	 */
	private static String getTextIDStringPrefix(String prefix, String idString) {
		String out = Tools.getTextFromStringID(prefix + idString, null);
		return out != null ? out : idString;
	}

	/**
	 * Adds image, crop width, name and jump atoms for the upgrade-from unit (ancestor) and the
	 * upgrade-to unit (successor). Only ids above 0 count. Without isImageLink or a type name, the
	 * jump is a bare "#".
	 */
	private static void appendUpgrades(final Unit unit, String prefix, boolean isImageLink, ArrayList<UnitInfoAtom> unitInfoData4Html) {
		int up = UnitRelations.getAncestorForUnitType(unit.type);
		if (up > 0) {
			Unit u = UnitSamples.getSample(up);
			unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_from", prefix + Ui.getImgName(u)));
			appendImageWidthIfNeeded(unitInfoData4Html, "up_upgrade_from_img_crop_width", u);
			unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_from_unitname", u.name()));
			if (isImageLink && u.unitTypeName != null) {
				unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_from_sheet_jump", "#" + u.unitTypeName));
			} else {
				unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_from_sheet_jump", "#"));
			}
		}
		up = UnitRelations.getSuccessorForUnitType(unit.type);
		Unit up_to = null;
		if (up > 0) {
			up_to = UnitSamples.getSample(up);
		}

		if (up_to != null) {
			unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_to", prefix + Ui.getImgName(up_to)));
			appendImageWidthIfNeeded(unitInfoData4Html, "up_upgrade_to_img_crop_width", up_to);
			unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_to_unitname", up_to.name()));
			if (isImageLink && up_to.unitTypeName != null) {
				unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_to_sheet_jump", "#" + up_to.unitTypeName));
			} else {
				unitInfoData4Html.add(new UnitInfoAtom("up_upgrade_to_sheet_jump", "#"));
			}
		}

	}

	/**
	 * Puts the items found in the reference list first, in reference order, then the remaining
	 * items in their own order. Example: items [5,3,9] and reference [3,7,5] give [3,5,9]. Null or
	 * empty input is returned as the same object, and a null reference keeps the original order.
	 */
	public static ArrayList<Integer> getOrderedUnitlist(ArrayList<Integer> listItems, int[] referencedSortedList) {
		if (listItems == null || listItems.size() == 0) {
			return listItems;
		}
		ArrayList<Integer> orderedItems = new ArrayList<Integer>();

		if (referencedSortedList != null) {
			for (int deploySortedUnit : referencedSortedList) {
				if (listItems.contains(deploySortedUnit)) {
					orderedItems.add(deploySortedUnit);
				}
			}
		}

		for (Integer item : listItems) {
			// Duplicates in the input collapse to one entry, because contains is checked against
			// the result.
			if (!orderedItems.contains(item)) {
				orderedItems.add(item);
			}
		}

		return orderedItems;
	}

	/**
	 * Array wrapper around getOrderedUnitlist. It boxes the items into a list, orders them, and
	 * converts back. Null or empty arrays are returned unchanged.
	 */
	public static int[] getOrderedUnitlistArray(int[] requiresArray, int[] referencedArray) {
		if (requiresArray == null || requiresArray.length == 0) {
			return requiresArray;
		}
		ArrayList<Integer> listItems = new ArrayList<Integer>(requiresArray.length);
		for (int idx : requiresArray) {
			listItems.add(idx);
		}

		listItems = getOrderedUnitlist(listItems, referencedArray);
		requiresArray = ZTSPacket.arrayToIntArray(listItems);

		return requiresArray;

	}

	/**
	 * Builder icons ordered by the buildable-units list. In a multi-race game a builder is shown
	 * only if it is a TC type or shares a race with this unit's sample.
	 */
	private static void appendBuilders(final Unit unit, String prefix, boolean isImageLink, Template template) {

		Unit unitSample = UnitSamples.getSample(unit.type);
		int[] ordered = getOrderedUnitlistArray(unitSample.builders, Game.getBuildableUnits());	
		
		if (ordered != null) {
			if (ordered.length > 0) {

				Vector<Hashtable> vectorAllSpells = new Vector<Hashtable>();

				for (int unitBuilder : ordered) {
					if (!Races.isMultiRaceGame() || Unit.isTC(unitBuilder) || unitSample.isAnyOfTheRacesAssigned(ZTSPacket.arrayToIntArray(FileHandling.getFileDataOfUnit(unitBuilder).races))) {
						Hashtable spell = new Hashtable();
						spell.put("up_builder_name", FileHandling.getUnitNiceName(unitBuilder));
						spell.put("up_builder_unitname", FileHandling.getUnitNiceName(unitBuilder));
						spell.put("up_builder_img_id", String.valueOf(unitBuilder));
						spell.put("up_builder_img", prefix + FileHandling.getFileDataOfUnit(unitBuilder).defaultImageFilenameAndPath);
						appendImageWidthIfNeeded(spell, "up_builder_img_crop_width", unitBuilder);

						String unitTypeName = FileHandling.translateUnitTypeIDToName(unitBuilder);
						if (isImageLink && unitTypeName != null) {
							spell.put("up_builder_sheet_jump", "#" + unitTypeName);
						} else {
							spell.put("up_builder_sheet_jump", "#");
						}

						vectorAllSpells.addElement(spell);
					}
				}
				// Set whenever the ordered builders array is non-empty, even if the race filter
				// left no rows.
				template.setParam("up_builders", vectorAllSpells);
			}
		}
	}

	/**
	 * Reads the default visual of the unit's cosmetics-resolved definition. Only animated visuals
	 * get a crop width, equal to the base width of one frame. Static images leave the key unset.
	 */
	private static void appendImageWidthIfNeeded(Hashtable<String, String> hashtable, String imageNameCropWidthKey, Unit unitBuilder) {
		Ui.UiUnit.UnitDefinition unitDefinitionWithCosmetics = Ui.getUnitDefinitionWithCosmetics(unitBuilder);
		if (unitDefinitionWithCosmetics.uiDefinition.getDefaultVisual(unitBuilder.name()).isAnimation()) {
			hashtable.put(imageNameCropWidthKey, String.valueOf(unitDefinitionWithCosmetics.uiDefinition.getDefaultVisual(unitBuilder.name()).getImageBaseWidth()));
		}
	}

	/**
	 * Checks the unit's file data first, and only then resolves a sample to read the visual's base
	 * width.
	 */
	private static void appendImageWidthIfNeeded(Hashtable<String, String> hashTableConditional, String imageNameCropWidthKey, int unitType) {
		if (FileHandling.getFileDataOfUnit(unitType).isAnimation()) {
			Unit sample = UnitSamples.getSample(unitType);
			appendImageWidthIfNeeded(hashTableConditional, imageNameCropWidthKey, sample);

		}
	}

	/**
	 * Same check as the table version, but it appends a UnitInfoAtom, which getUnitHelpTextHtml
	 * applies after the list sections.
	 */
	private static void appendImageWidthIfNeeded(ArrayList<UnitInfoAtom> unitInfoData4Html, String imageNameCropWidthKey, Unit unitBuilder) {
		Ui.UiUnit.UnitDefinition unitDefinitionWithCosmetics = Ui.getUnitDefinitionWithCosmetics(unitBuilder);
		if (unitDefinitionWithCosmetics.uiDefinition.getDefaultVisual(unitBuilder.name()).isAnimation()) {
			unitInfoData4Html.add(new UnitInfoAtom(imageNameCropWidthKey, String.valueOf(unitDefinitionWithCosmetics.uiDefinition.getDefaultVisual(unitBuilder.name()).getImageBaseWidth())));
		}
	}

	/**
	 * Reads the live unit's requirement list, ordered by the buildable-technologies list. In a
	 * multi-race game, a requirement is shown only if this unit shares a race with it.
	 */
	private static void appendRequires(final Unit unit, String prefix, boolean isImageLink, Template template) {
		ArrayList<Integer> requires = getOrderedUnitlist(unit.requires, Game.getBuildableTechnologies());
		if (requires == null || requires.size() <= 0) {
			return;
		}

		Vector<Hashtable> vectorAllRequires = new Vector<Hashtable>();

		for (Integer underUnitType : requires) {
			Unit requiredUnit = UnitSamples.getSample(underUnitType);
			if (Races.isMultiRaceGame() && !unit.isAnyOfTheRacesAssigned(requiredUnit.races)) {
				continue;
			}
			Hashtable spell = new Hashtable();
			spell.put("up_req_name", requiredUnit.name());
			spell.put("up_req_img", prefix + Ui.getImgName(requiredUnit));

			spell.put("up_requires_unitname", requiredUnit.name());
			spell.put("up_requires_img_id", String.valueOf(requiredUnit.type));
			appendImageWidthIfNeeded(spell, "up_requires_img_crop_width", requiredUnit);

			if (isImageLink && requiredUnit.unitTypeName != null) {
				spell.put("up_req_sheet_jump", "#" + requiredUnit.unitTypeName);
			} else {
				spell.put("up_req_sheet_jump", "#");
			}

			vectorAllRequires.addElement(spell);
		}

		template.setParam("up_requires", vectorAllRequires);
	}

	/**
	 * Uses the unit itself when it is a sample, otherwise its sample, so terrain speeds ignore
	 * live modifiers. Each row shows the terrain label, the product of movement range and
	 * modifier, and the modifier as a percent. Example: a modifier of 0.5 shows as "50%".
	 */
	private static void appendSpeeds(final Unit unitStats, Template template) {
		Unit unitSample = unitStats.isSampleUnit() ? unitStats : UnitSamples.getSample(unitStats.type);

		Vector<Hashtable> vectorAllRequires = new Vector<Hashtable>();
		if (unitSample.terrainAffGet() != null) {

			for (TerrainAffinity t : unitSample.terrainAffGet()) {
				if (t == null)
					continue;
				Hashtable ha = new Hashtable();
				ha.put("up_terr_name", getTextIDStringPrefix("TERR_", Const.terrainTypes.get(t.terrainTypeID).idString));
				ha.put("up_terr_value", "" + unitSample.getMovementRange() * t.movementModifier);
				ha.put("up_terr_percent", getFormattedPercent(t.movementModifier));
				vectorAllRequires.addElement(ha);
			}
		}

		// Set even when there are no affinities, so the template always gets a list, which may be
		// empty.
		template.setParam("up_terrain_loop", vectorAllRequires);

	}

	/**
	 * The two ordering passes leave buildable units first in their list order, then technologies
	 * in tech order, then anything else. Example: techs T2 and T1 with units U1 and U2 come out as
	 * U1, U2, T1, T2 when the reference lists are in those orders.
	 */
	private static void appendProduces(final Unit unit, String prefix, boolean isImageLink, Template template) {
		Unit unitSample = unit.isSampleUnit() ? unit : UnitSamples.getSample(unit.type);
		ArrayList<Integer> underUnits = getOrderedUnitlist(unitSample.unitCanBuildTheseTypes, Game.getBuildableTechnologies());
		underUnits = getOrderedUnitlist(underUnits, Game.getBuildableUnits());
		if (underUnits == null || underUnits.size() <= 0) {
			return;
		}

		Vector<Hashtable> vectorAllRequires = new Vector<Hashtable>();
        int buildPerRow = 0;
		for (Integer underUnitType : underUnits) {
			if (Races.isMultiRaceGame() && !unitSample.isAnyOfTheRacesAssigned(ZTSPacket.arrayToIntArray(FileHandling.getFileDataOfUnit(underUnitType).races))) {
				continue;
			}
			Hashtable spell = new Hashtable<String, String>();
            // Inserts a line break every 20 icons. Rows 1 to 20 get "0", the 21st gets "1" and
            // resets the counter, and the counter then reaches 20 again at the 41st, 61st and so
            // on.
            if (buildPerRow==20) {
                /** new row */
                spell.put("up_new_line", "1");
                buildPerRow=0;
            } else {
                spell.put("up_new_line", "0");

            }
			spell.put("up_produces_name", FileHandling.getUnitNiceName(underUnitType));
			spell.put("up_produces_img", prefix + FileHandling.getFileDataOfUnit(underUnitType).defaultImageFilenameAndPath);
			appendImageWidthIfNeeded(spell, "up_produces_img_crop_width", underUnitType);

			spell.put("up_produces_unitname", FileHandling.getUnitNiceName(underUnitType));
			spell.put("up_produces_img_id", String.valueOf(underUnitType));

			String unitTypeName = FileHandling.translateUnitTypeIDToName(underUnitType);
			if (isImageLink && unitTypeName != null) {
				// Reuses the builder jump key for product icons, so the template reads the link
				// from "up_builder_sheet_jump" here as well.
				spell.put("up_builder_sheet_jump", "#" + unitTypeName);
			} else {
				spell.put("up_builder_sheet_jump", "#");
			}

			vectorAllRequires.addElement(spell);
            buildPerRow++;
		}

		template.setParam("up_produces", vectorAllRequires);
	}

	/**
	 * Keeps only types without an ancestor, meaning those for which UnitRelations returns 0, and
	 * keeps their order.
	 */
	private static ArrayList<Integer> filterOutUpgradeUnits(ArrayList<Integer> list) {
		ArrayList<Integer> listFiltered = new ArrayList<Integer>();

		for (Integer unitType : list) {
			int ancestor = UnitRelations.getAncestorForUnitType(unitType);

			/* keep only units that are not upgrades of another unit */
			if (ancestor == 0) {
				listFiltered.add(unitType);
			}
		}

		return listFiltered;
	}

	/**
	 * Lists the buildable techs and units that require this technology and have an ancestor above
	 * 0. It applies only to plain technologies, not to property changers or level-up techs.
	 */
	private static void appendTechUnlocksThese(final Unit unit, String prefix, boolean isImageLink, Template template) {
		Unit unitSample = unit.isSampleUnit() ? unit : UnitSamples.getSample(unit.type);

		if (!unitSample.isTechnology || unitSample.isPropChanger() || unitSample.isLevelUpTechnology()) {
			return;
		}

		// Appending to the returned list assumes Game hands out a list this method may change.
		ArrayList<Integer> upgradableTech = Game.getBuildableTechnologiesArrayList();
		upgradableTech.addAll(Game.getBuildableUnitsArrayList());
		ArrayList<Integer> upgradesComplete = new ArrayList<Integer>();

		for (Integer u : upgradableTech) {
			if (UnitRelations.getRequiresForUnitType(u).contains(unitSample.type)) {
				if (UnitRelations.getAncestorForUnitType(u) > 0) {
					upgradesComplete.add(u);
				}
			}
		}

		/** too many images: drop the upgrade units */
		if (upgradesComplete.size() > MAX_NR_OF_IMAGES) {
			upgradesComplete = filterOutUpgradeUnits(upgradesComplete);
		}
		upgradesComplete = getOrderedUnitlist(upgradesComplete, Game.getBuildableTechnologies());
		upgradesComplete = getOrderedUnitlist(upgradesComplete, Game.getBuildableUnits());
		if (upgradesComplete == null || upgradesComplete.size() <= 0) {
			return;
		}

		boolean imageLimitReached = false;

		Vector<Hashtable> vectorAllRequires = new Vector<Hashtable>();
		int nrOfImages = 0;
		Iterator<Integer> iterator = upgradesComplete.iterator();
		boolean hasNext = iterator.hasNext();
		// Race-filtered entries advance the iterator without counting toward the image limit. Once
		// 41 images are placed, the next passing entry stops the loop and marks the section as
		// shortened.
		while (hasNext) {
			int underUnitType = iterator.next();

			if (Races.isMultiRaceGame() && !unitSample.isAnyOfTheRacesAssigned(ZTSPacket.arrayToIntArray(FileHandling.getFileDataOfUnit(underUnitType).races))) {
				hasNext = iterator.hasNext();
				continue;
			}
			if (nrOfImages > MAX_NR_OF_IMAGES) {
				imageLimitReached = true;
				break;
			}

			Hashtable spell = new Hashtable();
			spell.put("up_tech_unlocks_units_name", FileHandling.getUnitNiceName(underUnitType));
			spell.put("up_tech_unlocks_units_img", prefix + FileHandling.getFileDataOfUnit(underUnitType).defaultImageFilenameAndPath);
			spell.put("up_tech_unlocks_units_unitname", FileHandling.getUnitNiceName(underUnitType));
			spell.put("up_tech_unlocks_units_img_id", String.valueOf(underUnitType));
			appendImageWidthIfNeeded(spell, "up_tech_unlocks_units_img_crop_width", underUnitType);

			nrOfImages++;
			hasNext = iterator.hasNext();
			vectorAllRequires.addElement(spell);
		}

		template.setParam("up_tech_unlocks_units", vectorAllRequires);

		if (imageLimitReached) {
			template.setParam("up_tech_unlocks_units_shortened", "1");
		}
	}

	/**
	 * Pairs a type id with a text. getItemAdditionalTextAddItIfNeeded keeps at most one entry per
	 * type in a list.
	 */
	static class ItemAdditionalText {
		int type;
		String text;

		public ItemAdditionalText(int type, String text) {
			this.type = type;
			this.text = text;
		}

	}

	/**
	 * Find-or-create by type. Example: asking for type 2 in [type 1] appends a new (2, "") and
	 * returns it, and a second call for type 2 returns that same object. Linear search.
	 */
	private static ItemAdditionalText getItemAdditionalTextAddItIfNeeded(ArrayList<ItemAdditionalText> itemsAdditionalText, int type) {
		for (ItemAdditionalText item : itemsAdditionalText) {
			if (item.type == type) {
				return item;
			}
		}
		ItemAdditionalText item = new ItemAdditionalText(type, "");
		itemsAdditionalText.add(item);

		return item;
	}

	/**********************************************************
	 * TEMPLATE DOC BUILDERS
	 **************************************************************************************************/

	public static String getSpellHelpTextHtml(final Context context, final Const.EffectDef effectDef, String prefix, boolean isStandalone, boolean isImageLink) {

		// Renders a spell sheet with the spell template. A missing asset returns the "file
		// notfound" text, while template errors return null.
		if (prefix == null)
			prefix = Defines.basePath;
		String fileContent = "file notfound:" + Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME;
		try {
			fileContent = FileManager.readAssetTextFile(context, Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME);
		} catch (Exception ex) {
			Log.e("readAssetTextFile", "filenotfound:" + Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME + Log.getStackTraceString(ex));
			return "file notfound:" + Defines.TMPL_SPELL_STAT_TEMPLATE_FILENAME;
		}

		Template template;
		try {
			template = new Template(new String[] { "filecontent", fileContent });

			template.setParam("up_unit_type_name", effectDef.effectNameString);

			if (isStandalone) {
				template.setParam("standalone_html", "true");
			}

			// Always sets the tech flag, so spell sheets use the tech layout of the template.
			template.setParam("if_tech", "true");

			template.setParam("up_name", effectDef.getName());

			// The description is optional. Without a translated text, "up_descr" is left unset.
			String description = Tools.getTextFromStringID(Unit.getDescriptiveTextFormat(effectDef.effectNameString), null);
			if (description != null) {
				template.setParam("up_descr", description);
			}

			String imgPath = prefix + effectDef.getSmartImageNameOfEffect(null).imageName; 
			template.setParam("up_img", imgPath);

			return template.output();
		} catch (IllegalStateException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			// Any exception other than the two template ones, including one from image lookup with
			// a null unit, is turned into a RuntimeException.
			throw new RuntimeException("Auto generate of full textfile is not wrking anymore, put getSmartImageNameOfEffect a valid unit parameter to work");
		}
	}

	/**
	 * Collects flat template atoms for one unit. Live values come from the unit itself, and
	 * comparison values and spells from its sample. Samples are initialised first if needed,
	 * because every later lookup goes through UnitSamples. A null entry serves only as a spacer
	 * and is skipped when applied.
	 */
	public static ArrayList<UnitInfoAtom> getUnitInfoData4Html(final Unit unit, final Context context) {
		if (UnitSamples.isSamplesUnInitialized()) {
			UnitSamples.initSamplesNOT_USED(null, false);
		}

		Unit unitSample = UnitSamples.getSample(unit.type);

		String description = addDescriptionPart(unitSample);
		String effects = templateEffects(unit);

		Unit unitStats = UnitSamples.getSample(unit.type);
		String spells = null;
		if (unitStats.weaponEffectOptions != null && unitStats.weaponEffectOptions.size() > 0) {

			spells = "";
			// Lists each spell-cast and weapon slot 1 effect as "Name - 25%<br>". An effect whose
			// chance rounds to 0 gives "Name - <br>".
			for (int spellEffectId : ZTSPacket.arrayMergeSafe(unitStats.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_SPELLCAST), unitStats.weaponEffectOptions.get(Unit.WEAPON_EFFECT_SLOT_WP_1))) {
				Const.EffectDef spell = Const.effectDefs.get(spellEffectId);
				spells += spell.getName() + " - " + getFormattedPercent(spell.chancePercent) + "<br>";
			}

		}

		ArrayList<UnitInfoAtom> unitInfoData4Html = new ArrayList<UnitInfoAtom>();
		// The under-construction label is appended to the name while the unit is being built.
		unitInfoData4Html.add(new UnitInfoAtom("up_name", unit.name() + (unit.isUnderConstruction ? Lang.getString(R.string.up_underconstruction) : "")));

		Player p = unit.getPlayer();
		if (p != null) {
			unitInfoData4Html.add(new UnitInfoAtom("up_player_name", p.name));
		}

		if (effects != null) {
			unitInfoData4Html.add(new UnitInfoAtom("up_effects", effects));
		}

		if (spells != null) {
			unitInfoData4Html.add(new UnitInfoAtom("up_spells", spells));
		}

		unitInfoData4Html.add(new UnitInfoAtom("up_cost", String.valueOf(unit.costTurn)));
		// Example: hp 7.5 and max 10 give "7.5/10", because fmt drops ".0" from whole numbers.
		unitInfoData4Html.add(new UnitInfoAtom("up_hp", fmt(unit.hp) + "/" + fmt(unit.hpMax)));

		unitInfoData4Html.add(new UnitInfoAtom("up_hp_max", fmt(unit.hpMax)));
		if (unit.hasHpMaxPercent()) {
			// hpMaxPercent is a multiplier, so 1 is subtracted. Example: 1.2 gives 0.2, which
			// prints as "20", while exactly 1 prints as an empty string.
			unitInfoData4Html.add(new UnitInfoAtom("up_hp_max_percent", getFormattedPercentInIntToString((unit.hpMaxPercent - 1))));
		}

		// Three-argument atoms get both the live value and the sample value, so that UnitInfoAtom
		// can show how a stat differs from its base.
		unitInfoData4Html.add(new UnitInfoAtom("up_power", unit.power, unitSample.power));

		String attackTypeDesignatorStringLowcase = getAttackTypeDesignatorStringLowcase(unit);
		unitInfoData4Html.add(new UnitInfoAtom("up_base_attack_type", attackTypeDesignatorStringLowcase));

		// Shows remaining over maximum actions. Example: 1 of 2 left gives "1/2".
		unitInfoData4Html.add(new UnitInfoAtom("up_attack_per_turn", unit.getRemainingActionCount() + "/" + unit.maxActionCount));
		unitInfoData4Html.add(new UnitInfoAtom("up_attack_per_turn_max", String.valueOf(unit.maxActionCount)));

		unitInfoData4Html.add(new UnitInfoAtom("up_rangeAttack", unit.rangeAttack, unitSample.rangeAttack));
		unitInfoData4Html.add(new UnitInfoAtom("up_rangeAttackMin", unit.rangeAttackMin, unitSample.rangeAttackMin));
		unitInfoData4Html.add(new UnitInfoAtom("up_armorNormal", unit.armorNormal, unitSample.armorNormal));
		unitInfoData4Html.add(new UnitInfoAtom("lb_armorNormal", ZTSApplication.getStr(R.string.lb_armorNormal)));
		unitInfoData4Html.add(new UnitInfoAtom("up_armorPierce", unit.armorPierce, unitSample.armorPierce));
		unitInfoData4Html.add(new UnitInfoAtom("lb_armorPierce", ZTSApplication.getStr(R.string.lb_armorPierce)));
		unitInfoData4Html.add(new UnitInfoAtom("up_misschance", getFormattedPercent(unit.powerAccuracyPenalty)));
		unitInfoData4Html.add(new UnitInfoAtom("lb_misschance", ZTSApplication.getStr(R.string.lb_misschance)));
		unitInfoData4Html.add(new UnitInfoAtom("up_moveRange", unit.getMovementRange(), unitSample.getMovementRange()));
		unitInfoData4Html.add(new UnitInfoAtom("up_sight", unit.sight, unitSample.sight));
		unitInfoData4Html.add(null);// empty line

		unitInfoData4Html.add(new UnitInfoAtom("up_carryCapacity", String.valueOf(unit.carryCapacity)));
		unitInfoData4Html.add(new UnitInfoAtom("up_powerRange", String.valueOf(unit.powerRange)));
		unitInfoData4Html.add(new UnitInfoAtom("up_mendRate", String.valueOf(unit.mendRate)));
		unitInfoData4Html.add(new UnitInfoAtom("up_healRate", String.valueOf(unit.healRate)));
		unitInfoData4Html.add(new UnitInfoAtom("up_heal_bonus", getFormattedPercentInIntToString(unit.bonusHealing)));

		unitInfoData4Html.add(new UnitInfoAtom("up_convertRange", String.valueOf(unit.getCastRangePLAIN(null))));
		unitInfoData4Html.add(new UnitInfoAtom("up_convertPossibility", getFormattedPercent(unit.convertPossibility)));
		unitInfoData4Html.add(new UnitInfoAtom("up_convertResistance", getFormattedPercent(unit.convertResistance)));

		unitInfoData4Html.add(new UnitInfoAtom("up_convertPossibility_int", getFormattedPercentInIntToString(unit.convertPossibility)));
		unitInfoData4Html.add(new UnitInfoAtom("up_convertResistance_int", getFormattedPercentInIntToString(unit.convertResistance)));

		unitInfoData4Html.add(new UnitInfoAtom("up_abilityPower", unit.abilityPower, unitSample.abilityPower));

		// Dodge rows are added only for non-zero chances, so the template can leave out empty
		// lines.
		if (unit.dodgeRanged != 0) {
			unitInfoData4Html.add(new UnitInfoAtom("up_dodge_ranged", getFormattedPercent(unit.dodgeRanged)));
		}
		if (unit.dodgeClose != 0) {
			unitInfoData4Html.add(new UnitInfoAtom("up_dodge_close", getFormattedPercent(unit.dodgeClose)));
		}
		if (unit.dodgeCounter != 0) {
			unitInfoData4Html.add(new UnitInfoAtom("up_dodge_counter", getFormattedPercent(unit.dodgeCounter)));
		}
		unitInfoData4Html.add(new UnitInfoAtom("up_constr_bonus", getFormattedPercent(unit.bonusMendingWhenConstructing)));
		unitInfoData4Html.add(new UnitInfoAtom("up_mend_bonus", getFormattedPercent(unit.bonusMending)));

		unitInfoData4Html.add(new UnitInfoAtom("up_constr_bonus_int", getFormattedPercentInIntToString(unit.bonusMendingWhenConstructing)));
		unitInfoData4Html.add(new UnitInfoAtom("up_mend_bonus_int", getFormattedPercentInIntToString(unit.bonusMending)));

		unitInfoData4Html.add(new UnitInfoAtom("up_valid_targets_text", templateUnitValidTargetsTexts(unit)));
		unitInfoData4Html.add(new UnitInfoAtom("up_can_carry_text", templateUnitCarryTexts(unit)));
		unitInfoData4Html.add(new UnitInfoAtom("up_size", unit.unitSizeRow + "x" + unit.unitSizeCol));

		String specActionsText = templateUnitSpecActions(unit);
		unitInfoData4Html.add(new UnitInfoAtom("up_spec_actions", specActionsText));

		String itemsTextCategories = templateUnitCategoriesTexts(unit);
		if (!ZTSPacket.isStrEmpty(itemsTextCategories)) {
			unitInfoData4Html.add(new UnitInfoAtom("up_categories", itemsTextCategories));
		}

		if (!ZTSPacket.isStrEmpty(description)) {
			unitInfoData4Html.add(new UnitInfoAtom("up_descr", description));
		}

		// The dodge block appears if either the live unit or its sample has any positive dodge
		// chance.
		if (unit.dodgeRanged > 0 || unit.dodgeClose > 0 || unit.dodgeCounter > 0 || unitStats.dodgeRanged > 0 || unitStats.dodgeClose > 0 || unitStats.dodgeCounter > 0) {
			unitInfoData4Html.add(new UnitInfoAtom("if_dodge", "true"));
		}
		if (unit.isTechnology) {
			unitInfoData4Html.add(new UnitInfoAtom("if_tech", "true"));
		}
		if (unit.canConvert()) {
			unitInfoData4Html.add(new UnitInfoAtom("if_caster", "true"));
		}
		if (unit.canBeMended(null)) {
			unitInfoData4Html.add(new UnitInfoAtom("if_mendable", "true"));
		}
		// The carrier flag also requires the carrier to hide its carried units, not just to be
		// able to carry.
		if (unit.canCarry() && unit.isCarrierHidesCarriedUnits) {
			unitInfoData4Html.add(new UnitInfoAtom("if_carrier", "true"));
		}
		if (unit.canHeal()) {
			unitInfoData4Html.add(new UnitInfoAtom("if_healer", "true"));
		}
		if (unit.canMend()) {
			unitInfoData4Html.add(new UnitInfoAtom("if_mender", "true"));
		}
		if (unit.powerRange > 0) {
			unitInfoData4Html.add(new UnitInfoAtom("if_areadamage", "true"));
		}
		if (unit.rangeAttack != 0) {
			unitInfoData4Html.add(new UnitInfoAtom("if_can_attack", "true"));
		}
		if (unit.getMovementRange() > 0) {
			unitInfoData4Html.add(new UnitInfoAtom("if_movable", "true"));
		}
		if (unit.maxActionCount > 0) {
			unitInfoData4Html.add(new UnitInfoAtom("has_actions", "true"));
		}
		if (unit.abilityPower > 0) {
			unitInfoData4Html.add(new UnitInfoAtom("has_abilityPowerInUse", "true"));
		}

		return unitInfoData4Html;
	}

	/**
	 * Returns "second" for arrow attacks and "default" otherwise, but "none" when either the
	 * attack range or the power is 0.
	 */
	public static String getAttackTypeDesignatorStringLowcase(final Unit unit) {
		String attackTypeDesignator = unit.attackTypeArrow ? "second" : "default";

		if (unit.rangeAttack == 0 || unit.power == 0) {
			attackTypeDesignator = "none";
		}
		return attackTypeDesignator;
	}

	/**
	 * Percent as a bare integer string. A value that rounds to 0 becomes "" rather than "0", so
	 * zero stats print as blanks.
	 */
	public static String getFormattedPercentInIntToString(float f) {
		int procInt = getFormattedPercentInInt(f);

		if (procInt == 0) {
			return "";
		}
		return String.valueOf(procInt);
	}

	/**
	 * The description comes from the ancestor selected by getAncestorDescriptiveTextSmart, so
	 * related unit types share one text. A missing string gives "", and wiki links are then added
	 * around it.
	 */
	private static String addDescriptionPart(Unit unit) {
		String parentUnitType = Unit.getAncestorDescriptiveTextSmart(unit, false).unitTypeName;

		String descriptionStrID = Unit.getDescriptiveTextFormat(parentUnitType);

		String description = Tools.getTextFromStringID(descriptionStrID, "");

	 	description = addDescriptionWikiLinks(unit, description);
		return description;
	}

	/**
	 * Like the integer version, but with "%". Example: 0.25 gives "25%", and 0.004 rounds to 0 and
	 * gives "".
	 */
	public static String getFormattedPercent(float f) {
		int procInt = getFormattedPercentInInt(f);

		if (procInt == 0) {
			return "";
		}
		return String.valueOf(procInt) + "%";
	}

	/**
	 * Scales a fraction to a percent and rounds half up. Example: 0.125 gives 12.5, which rounds
	 * to 13.
	 */
	public static int getFormattedPercentInInt(float f) {
		return Math.round(f * 100);
	}

	/**
	 * Short text of the unit's weapon effects and active effects (with remaining turns)
	 */
	public static String templateEffects(final Unit unit) {

		// Null means the unit has no weapon effects and no active-effect list. Callers rely on
		// that to leave out "up_effects". Each entry ends with ", ". Example: an active timed
		// effect Poison with 3 turns left gives "Poison(3), ".
		String effects = null;
		ZTSApplication.getContext();
		for (Const.EffectDef effect : EffectManager.getWeaponEffectsList(unit, false)) {
			effects = (effects == null ? "" : effects) + "[" + effect.getName() + " " + Lang.getString(R.string.unit_statsheet_weapon_effect_weapon_text) + "], ";
		}

		if (unit.weaponEffectAffects != null) {

			if (effects == null) {
				effects = "";
			}
			for (Unit.EffectAffect ef : unit.weaponEffectAffects) {

				Const.EffectDef efectDef = ef.getEffectDef();
				String effectText = "";
				if (efectDef.hasTimeout()) {
					effectText = "(" + String.valueOf(ef.turnsLeft) + ")";
				}
				effects += efectDef.getName() + effectText + ", ";
			}
		}

		return effects;
	}

	/**
	 * When the linked ancestor has an image or document URL, a linked 120-pixel image is placed
	 * before the text, a CDATA opener is added at the front, and a "from Wikipedia" link is added
	 * after. Without either URL, the description is returned unchanged.
	 */
	public static String addDescriptionWikiLinks(final Unit unit, String description) {
		String link = "";
		Unit linkedUnit = Unit.getAncestorDescriptiveTextSmart(unit, true);
		if (!ZTSPacket.isStrEmpty(linkedUnit.urlImage) || !ZTSPacket.isStrEmpty(linkedUnit.urlDoc)) {
			String urlImageTempl = "";
			if (!ZTSPacket.isStrEmpty(linkedUnit.urlImage)) {
				urlImageTempl = "<p><a href=\"" + linkedUnit.urlImage + "\"><img src=\"" + linkedUnit.urlImage + "\" width=\"120\" /></a></p>";
			}
			description = urlImageTempl + description;
			description = "<![CDATA[" + description;
			if (!ZTSPacket.isStrEmpty(linkedUnit.urlDoc)) {
				link = "<p><a href=\"" + linkedUnit.urlDoc + "\">from Wikipedia</a></p>";
				description += link;
			}
		}

		return description;
	}

	/**
	 * Joins occupier, non-builder mender and stealth labels with the unit's special action names.
	 * A non-empty result starts with "<br>" so it goes on its own line in the sheet.
	 */
	public static String templateUnitSpecActions(final Unit unit) {

		String separator = ", ";

		String itemsTextSpecActions = "";

		if (unit.canOccupyBuilding) {
			itemsTextSpecActions = ", " + Lang.getString(R.string.unit_template_unit_occupier);
		}

		if (unit.canMend() && !unit.canBuild()) {
			itemsTextSpecActions += ", " + Lang.getString(R.string.unit_template_unit_not_build_mender);
		}

		if (unit.isStealthUnit()) {
			itemsTextSpecActions += ", " + Lang.getString(R.string.unit_template_unit_is_stealth);
		}

		itemsTextSpecActions = getSpecUnitActionsString(unit, itemsTextSpecActions, separator);

		String specActionsText = (!ZTSPacket.isStrEmpty(itemsTextSpecActions) ? "<br>" + itemsTextSpecActions : itemsTextSpecActions);
		return specActionsText;
	}

	/**
	 * Appends the names of the unit's special actions to the given text, then removes one leading
	 * separator. Example: "" plus ", A" and ", B" gives "A, B". Null actions and actions without a
	 * name are skipped.
	 */
	public static String getSpecUnitActionsString(Unit unit, String itemsTextByCategories, String separator) {
		String itemsText = itemsTextByCategories;
		String specAction;
		if (unit.specUnitActions != null) {
			for (Unit.ESpecUnitAction action : unit.specUnitActions) {
				if (action == null) {
					continue;
				}
				specAction = Unit.getSpecUnitActionNameString(action);
				if (specAction != null) {
					itemsText += separator + specAction;
				}
			}
		}

		if (!ZTSPacket.isStrEmpty(itemsText) && itemsText.startsWith(separator)) {
			// replaceFirst treats the separator as a regular expression, and the ", " used by
			// callers matches itself literally.
			itemsText = itemsText.replaceFirst(separator, "");
		}

		return itemsText;
	}

	/**
	 * Translated category names of the sample, joined by ", ". Categories starting with DOC_ or
	 * HIDDEN_ are skipped and do not count toward the comma. Example: [DOC_x, Archer, Ranged]
	 * gives "Archer, Ranged".
	 */
	private static String templateUnitCategoriesTexts(final Unit unit) {

		Unit unitSample = UnitSamples.getSample(unit.type);

		String[] itemCategories = unitSample.trnCategories;
		String items = "";

		if (itemCategories != null) {
			int idx = 0;
			for (String cat : itemCategories) {

				if (cat.startsWith("DOC_") || cat.startsWith("HIDDEN_")) {
					continue; // exclude invisible categories from help
				}
				if (idx > 0) {
					items += ", " + getFormattedNiceCategoryName(cat);
				} else {
					items += getFormattedNiceCategoryName(cat);
				}
				idx++;
			}
		}

		return items;

	}

	/**
	 * Invalid targets take precedence. When both lists are defined, only the invalid-targets text,
	 * with its label, is shown. Either text is wrapped as " [...]", and the result is "" when
	 * neither list applies.
	 */
	private static String templateUnitValidTargetsTexts(Unit unit) {
		Unit sample = UnitSamples.getSample(unit.type);

		if (sample.trnInValidTargets != null && sample.invalidTargets != null && sample.invalidTargets.length > 0) {
			return " [" + Lang.getString(R.string.unit_statsheet_invalid_targets) + getPrintableUnitListCategoriesAndLogicalOperators(sample.trnInValidTargets, " ") + "]";
		} else if (sample.trnValidTargets != null && sample.validTargets != null && sample.validTargets.length > 0) {
			return " [" + getPrintableUnitListCategoriesAndLogicalOperators(sample.trnValidTargets, " ") + "]";
		}
		return "";
	}

	/**
	 * Icons for the sample's valid target types, upgrade units filtered out above the cap, then
	 * ordered with buildable units first and techs next.
	 */
	private static void appendValidTargetsWithImages(final Unit unit, String prefix, Template template) {
		Unit unitSample = unit.isSampleUnit() ? unit : UnitSamples.getSample(unit.type);

		int[] targets = unitSample.validTargets;
		if (targets == null || targets.length == 0) {
			return;
		}
		/** too many images: drop the upgrade units */
		if (targets.length > MAX_NR_OF_IMAGES) {

			ArrayList<Integer> targetsAscendants = Tools.arrayToArrayList(targets);
			targetsAscendants = filterOutUpgradeUnits(targetsAscendants);
			targets = ZTSPacket.arrayToIntArray(targetsAscendants);
		}
		targets = getOrderedUnitlistArray(targets, Game.getBuildableTechnologies());
		targets = getOrderedUnitlistArray(targets, Game.getBuildableUnits());

		boolean imageLimitReached = false;
		if (targets != null && targets.length > 0) {

			Vector<Hashtable> vectorAll = new Vector<Hashtable>();
			int nrOfImages = 0;
			for (int targetType : targets) {
				// The limit is checked before the terrain skip, so terrain entries that are
				// skipped still advance toward the cap even though they are not counted.
				if (nrOfImages > MAX_NR_OF_IMAGES) {
					imageLimitReached = true;
					break;
				}
				if (Unit.hasSpecUnitAction(targetType, Unit.ESpecUnitAction.IS_TERRAIN_ENTITY, new Unit.ESpecUnitAction[0])) {
					continue; // dont display terrain
				}
				Hashtable spell = new Hashtable();
				spell.put("up_valid_targets_name", FileHandling.getUnitNiceName(targetType));
				spell.put("up_valid_targets_img", prefix + FileHandling.getFileDataOfUnit(targetType).defaultImageFilenameAndPath);
				spell.put("up_valid_targets_unitname", FileHandling.getUnitNiceName(targetType));
				spell.put("up_valid_targets_img_id", String.valueOf(targetType));
				appendImageWidthIfNeeded(spell, "up_valid_targets_img_crop_width", targetType);
				
				nrOfImages++;
				vectorAll.addElement(spell);
			}

			template.setParam("up_valid_targets", vectorAll);

		}

		if (imageLimitReached) {
			template.setParam("up_valid_targets_shortened", "1");
		}

	}

	/**
	 * Same precedence as valid targets: the cannot-carry list wins over the can-carry list, and ""
	 * is returned when neither has entries.
	 */
	private static String templateUnitCarryTexts(Unit unit) {
		Unit unitSample = UnitSamples.getSample(unit.type);

		int[] sample_canCarryThese = unitSample.canCarryTheseGet();
		int[] sample_canNotCarryThese = unitSample.canNotCarryTheseGet();

		if (unitSample.trnCanNotCarryThese != null && sample_canNotCarryThese != null && sample_canNotCarryThese.length > 0) {
			return " [" + Lang.getString(R.string.unit_statsheet_invalid_targets) + getPrintableUnitListCategoriesAndLogicalOperators(unitSample.trnCanNotCarryThese, " ") + "]";
		} else if (unitSample.trnCanCarryThese != null && sample_canCarryThese != null && sample_canCarryThese.length > 0) {
			return " [" + getPrintableUnitListCategoriesAndLogicalOperators(unitSample.trnCanCarryThese, " ") + "]";
		}
		return "";
	}

	/**
	 * Delegates to templateBonusesNonJsonedInner with the same unit.
	 */
	public static Vector<Hashtable<String, String>> templateBonusesNonJsonedUnitVersion(final Unit unit) {
		return templateBonusesNonJsonedInner(unit);
	}

	/**
	 * One row per mapped bonus target. Example: a 25% bonus against a unit with power 10 gives
	 * "+25%" in the percentage key and floor(2.5) = "+2" in the value key. A flat bonus of 3 then
	 * appends "+3" to both.
	 */
	public static Vector<Hashtable<String, String>> templateBonusesNonJsonedInner(final Unit unit) {

		Vector<Hashtable<String, String>> bonuses = new Vector<Hashtable<String, String>>();

		SparseArrayToGson<Unit.BonusValues> bonusAgainstMapped = unit.haveBonusAgainstMappedGet();
		if (bonusAgainstMapped != null && bonusAgainstMapped.size() > 0) {

			for (int a = 0; a < bonusAgainstMapped.size(); a++) {
				int unitId = bonusAgainstMapped.keyAt(a);
				Unit.BonusValues b = bonusAgainstMapped.get(unitId);
				Unit unitOfBonus = UnitSamples.getSample(unitId);

				String bonusValues = "";
				String bonusValuesPercent = "";

				if (b.bonusPercent != 0) {
					bonusValues = "+" + getFormattedPercent(b.bonusPercent);
					bonusValuesPercent = "+" + (String.valueOf(Math.round(Math.floor((unitOfBonus.power * b.bonusPercent)))));
				}
				if (b.bonusValue != 0) {
					bonusValues += "+" + fmt(b.bonusValue);
					bonusValuesPercent += "+" + fmt(b.bonusValue);
				}

				Hashtable<String, String> bonus = new Hashtable<String, String>();
				bonus.put("up_bonus_percentage", bonusValues);
				bonus.put("up_bonus_value", bonusValuesPercent);
				bonus.put("up_bonus_against", FileHandling.getUnitNiceName(unitId));
				bonuses.add(bonus);
			}
		}

		return bonuses;
	}

	/**
	 * Translated category label, falling back to the category id when no translation exists.
	 */
	public static String getFormattedNiceCategoryName(String cat) {
		return Tools.getTextFromStringID(cat, cat);
	}

	private static void appendTechUnlocksTheseEffects(Unit unit, String prefix, boolean isImageLink, Template template) {
	}

	/**
	 * Whole numbers print without decimals and others with one decimal. Example: 3.0 gives "3" and
	 * 2.5 gives "2.5". The cast to long truncates, so the test is exact only within the long
	 * range.
	 */
	public static String fmt(float value) {
		long a = (long) value;
		if (value - a == 0) {
			return Tools.stringFormat("%d", (long) value);
		} else {
			return Tools.stringFormat("%.1f", value);
		}
	}

	/**
	 * Shows b as a base plus or minus the difference, with a as the base. Example: b 12 and a 10
	 * give "10+2", b 8 and a 10 give "10-2", and equal values give just "12".
	 */
	public static String getFormattedValueInDifferenceFormat(float b, float a) {
		String dispValue = "";
		if (b == a) {
			return fmt(b);
		} else if (b - a > 0) {
			dispValue = fmt(a) + "+" + fmt(b - a);
		} else {
			dispValue = fmt(a) + "-" + fmt((b - a) * -1);
		}
		return dispValue;
	}

   /**
    * Help menu dialog. Its buttons are injected by showHelpAddButtons, and OK is hidden so the
    * user leaves by picking a button or dismissing the dialog.
    */
   public static void showHelp(final Activity activity) {
       final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
       dialog.txtTitle.setText(R.string.ZTS_Confirmation);
       dialog.txtMsg.setText(R.string.dialog_help_intro);
       
       showHelpAddButtons(activity, dialog);       

       dialog.btOK.setVisibility(View.GONE);
       dialog.show();
   }

    /**
     * Adds three buttons in order: general help from the help asset, the per-unit build dialog,
     * and the full units page. The last one goes through the version check and may ask before
     * regenerating. The inject container is made visible at the end, since it starts hidden.
     */
    public static void showHelpAddButtons(final Activity activity, final VisualPack.ArtDialog dialog) {
        Button helpsReadme = new Button(activity);
        helpsReadme.setText(R.string.dialog_help_general_help);
        helpsReadme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSPacket.showHelpDialog(activity, 0, ZTSConstants.ASSET_FILE_HELP, new ZTSPacket.CustomDialogParams(Integer.valueOf(R.style.Theme_Transparent_Light), Integer.valueOf(R.layout.dialog_help_news)));

            }
        });

        dialog.llInject.addView(helpsReadme);

        Button helpsUnits = new Button(activity);
        helpsUnits.setText(R.string.dialog_help_units_help);
        helpsUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiDialogs uiDialogs = new UiDialogs(null);
                uiDialogs.showDialogBuildForUnitHelp(activity);

            }
        });

        dialog.llInject.addView(helpsUnits);

        Button helpsAllUnits = new Button(activity);
        helpsAllUnits.setText(R.string.dialog_help_all_units_help);
        helpsAllUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitsStatsHTMLForAllUnits(activity);
            }
        });

        dialog.llInject.addView(helpsAllUnits);

        dialog.llInject.setVisibility(View.VISIBLE);
    }

   /**
    * Out-parameter filled by Generator.generateDocChangingAttribs. A null hpChangerPower means no
    * HP-changing power was reported, and no simulated bonus block is added.
    */
   static public class AdditionalData{
       public Float hpChangerPower = null;
       public boolean isInteger = false;
   }

}
