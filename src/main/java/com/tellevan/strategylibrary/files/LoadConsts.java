/*
 * Reads the constants JSON asset into plain holder classes with Gson, then registers its contents
 * with the game's category and terrain registries. loadConstsFromJson creates categories before it
 * resolves modifier relations and category assignments by name, and creates tile types before tile
 * pairs, whose names are translated to terrain ids. A lookup failure does not stop loading: each
 * one is appended to the shared throwLoadConstException, which is cleared at the start of every
 * load. Terrain affects are stored as parsed and resolve their name lists only when fillReferences
 * is called.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

public class LoadConsts {

	/**
	 * Shared error collector for this file, also written by TerrainAffect.fillReferences and
	 * getTerrainTypeIDsFromStrings; only loadConstsFromJson clears it.
	 */
	public static ThrowedExceptions throwLoadConstException = new ThrowedExceptions();

	/**
	 * Root shape of the constants JSON; Gson fills these fields by their names, so renaming a
	 * field changes which JSON key is read.
	 */
	public static class ConstsLoad {
		CategoryPairLoad[] catModifierRels;
		CategoryPairLoad[] catAss;
		CategoryLoad[] categories;

		TerrainTypeLoad[] tileTypes;
		TilePairLoad[] tilePairs;
		TerrainAffects terrainAffects;
		
		
	}

	public static class CategoryLoad {

		public static enum ECategorySpecs {
			SHOW_AS_FILTER, SHOW_AS_FILTER_N_OTHERS, 
		}

		Integer id;
		String idString;
		Integer isDocAndOrder;
		ECategorySpecs[] specs;
		String textureID;
		
		public CategoryLoad(Integer id, String idString, Integer isDocAndOrder) {
			this.id = id;
			this.idString = idString;
			this.isDocAndOrder = isDocAndOrder;
		}
		
		/**
		 * Returns true if any of this category's specs equals any of the given ones; null specs or
		 * an empty argument list give false. Example: specs {SHOW_AS_FILTER} with
		 * hasSpec(SHOW_AS_FILTER_N_OTHERS, SHOW_AS_FILTER) returns true.
		 */
		public boolean hasSpec(ECategorySpecs...specs4check) {
			if(specs == null) return false;
			for(ECategorySpecs s : specs) {
				if(specs4check != null && specs4check.length > 0) {
				for(ECategorySpecs sarr : specs4check) {
					if(s == sarr) return true;
				}
				}
			}
			return false;
		}
	}

	/**
	 * One category name mapped to a list of category names; the same shape serves modifier
	 * relations and category assignments.
	 */
	public static class CategoryPairLoad {
		String catIdString;
		String[] toCatIdStrings;

		public CategoryPairLoad(String catIdString, String[] toCatIdStrings) {
			this.catIdString = catIdString;
			this.toCatIdStrings = toCatIdStrings;
		}
	}

	public static class TerrainTypeLoad {
		Integer id;
		String idString;
		String jsonNaming;
		String rgb;
		WorldMap.ETileType tileType;
		Boolean isWater;

		public TerrainTypeLoad(Integer id, String idString, String jsonNaming, String rgb, WorldMap.ETileType tileType, Boolean isWater) {
			this.id = id;
			this.idString = idString;
			this.jsonNaming = jsonNaming;
			this.rgb = rgb;
			this.tileType = tileType;
			this.isWater = isWater;
		}
	}

	public static class TilePairLoad {
		Integer id;
		String idString; // tile type

		String[] toTileIdStrings; // tile type can have (water)

		/**
		 * Set only from JSON, since the constructor leaves it null; null leaves the created
		 * terrain type's water flag as the TerrainType constructor set it.
		 */
		Boolean isWater;

		public TilePairLoad(Integer id, String idString, String[] toTileIdStrings) {
			this.id = id;
			this.idString = idString;
			this.toTileIdStrings = toTileIdStrings;
		}
	}

	public static class TerrainAffects {
		public ArrayList<TerrainAffect> affectList;

		/**
		 * Null entries in the list are skipped rather than reported.
		 */
		public void fillReferences() {
			if (affectList == null || affectList.size() <= 0)
				return;
			for (TerrainAffect ta : affectList) {
				if (ta == null)
					continue;
				ta.fillReferences();
			}
		}

		public boolean hasTerrainAffects() {
			return (affectList != null && affectList.size() > 0);
		}

	}


	
	public static class TerrainAffect {
		String[] terrainTypeIdStrings;
		/**
		 * Gson skips transient fields, so these id arrays stay null until fillReferences fills
		 * them from the name lists.
		 */
		public transient int[] terrainTypeIds;
		public transient int[] affectedUnits;
		
		
		public String[] trnEffects;
		
		public Unit.UnitList trnAffectedUnits;
		
		public transient int[] effects;
		public Unit.UnitList trnRequires;
		
		public transient ArrayList<Integer> requires;
		
		/**
		 * Linear scan of the resolved ids; returns false until fillReferences has run.
		 */
		public boolean hasTerrainTypeID(int terrainTypeID) {
			boolean has = false;
			if(terrainTypeIds != null) {
			for(int trId : terrainTypeIds) {
				if(trId == terrainTypeID) has = true;
				}
			}
			return has;
		}
		
		public boolean hasAffectedUnitType(int unitType) {
			boolean has = false;
			if(affectedUnits != null) {
			for(int untType : affectedUnits) {
				if(untType == unitType) has = true;
				}
			}
			return has;
		}
		
		/**
		 * If no terrain ids result, an error is recorded and the method returns before effects and
		 * units are translated; a missing effect or affected-unit list only adds an error.
		 * trnEffects and trnAffectedUnits are nulled after translation, so a second call keeps the
		 * ids already produced.
		 */
		public void fillReferences() {
			if(terrainTypeIdStrings != null) {
				terrainTypeIds = getTerrainTypeIDsFromStrings("TerrainAffect fillReferences", terrainTypeIdStrings);
			}
			if(terrainTypeIds == null || terrainTypeIds.length == 0) {
				throwLoadConstException.append("TerrainAffect definition does not contain terrainTypeIdStrings");
				return;
			}
			// The first terrain name labels the error messages below.
			String terrainTypeNames = terrainTypeIdStrings[0];
			if(trnEffects != null) {
				effects = LoadEffectDefs.translateTrnEffectsToArray(trnEffects, "TerrainAffects:trnEffects");
			}
			trnEffects = null;
			if(effects == null || effects.length == 0) {
				throwLoadConstException.append("TerrainAffect definition does not contain trnEffects :" + 
						terrainTypeNames);
			}
			if(trnAffectedUnits != null) {
					affectedUnits = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(
							trnAffectedUnits, "TerrainAffects:trnAffectedUnits", terrainTypeNames);
				}
			if(trnRequires != null) {
				requires = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlistToArrayListNG(
						trnRequires, "TerrainAffects:trnRequires", terrainTypeNames);
			}
			trnAffectedUnits = null;
			if(affectedUnits == null || affectedUnits.length == 0) {
				throwLoadConstException.append("TerrainAffect definition does not contain affectedUnits :" + 
					terrainTypeNames);
			}
			

			
		}
		
	}

	
	// LOADS

	public static void loadConstsFromJson() {
		throwLoadConstException.clear();
		AssetManager am = ZTSApplication.getContext().getAssets();

		Gson gson = new Gson();

		String strConstsLoadJson = FileManager.readAssetTextFile(am, Defines.fileConstsDef);

		// A null read registers nothing and records no error.
		if (strConstsLoadJson != null) {
			ConstsLoad constsLoad = null;
			try {
				constsLoad = gson.fromJson(strConstsLoadJson, ConstsLoad.class);
			} catch (Exception x) {

				throwLoadConstException.append("Consts Json ERROR:" + Defines.fileConstsDef + " x:"
						+ Log.getStackTraceString(x) + ":" + strConstsLoadJson);
				// A parse failure records the exception and the raw JSON and abandons the whole
				// load, so nothing from this file is registered.
				return;

			}

			// categories without an explicit id are numbered from here on
			int autoID = 100000;

			Log.e("filtercat", "cat start");
			
			
			if(constsLoad.categories != null) {
				for (CategoryLoad l : constsLoad.categories) {
					if (l == null)
						continue;
					// Rows whose idString contains "//" act as commented-out entries; a null
					// idString would throw here.
					if (l.idString.contains("//"))
						continue;
					Integer catID = l.id;
					// Example: two categories without an id receive 100000 and 100001, in file
					// order.
					if (catID == null) {
						catID = autoID;
						autoID++;
					}
					// A missing isDocAndOrder is passed as 0.
					new CategoryHandler.Category(catID, l.idString, l.isDocAndOrder == null ? 0 : l.isDocAndOrder, l.specs, l.textureID);
				}
			}
			

			if (constsLoad.catModifierRels != null)
				for (CategoryPairLoad p : constsLoad.catModifierRels) {
					int id1 = CategoryHandler.getCat(p.catIdString);
					if (id1 == -1) {
						throwLoadConstException.append("Unitmodifier Category name not found: " + p.catIdString);
						continue;
					}
					// A null entry, as left by a stray comma, stops the rest of this list; an
					// unknown name is reported and the loop moves on to the next name.
					for (String id2strLoop : p.toCatIdStrings) {
						if (id2strLoop == null) {
							throwLoadConstException.append("Unitmodifier (to) Empty row - CHECK COMMAS!: ");
							break;
						}
						int id2 = CategoryHandler.getCat(id2strLoop);
						if (id2 == -1)
							throwLoadConstException.append("Unitmodifier Category (to) name not found: " + id2strLoop);
						else
							Const.addUnitModifierRel(id1, id2);
					}
				}
			if (constsLoad.catAss != null)
				for (CategoryPairLoad p : constsLoad.catAss) {
					int id1 = CategoryHandler.getCat(p.catIdString);
					if (id1 == -1) {
						throwLoadConstException.append("CatAssignemnt Category name not found: " + p.catIdString);
						continue;
					}

					// The array keeps the full list length, so if a null entry stops the loop the
					// remaining slots stay 0, and unknown names are stored as -1. Example: ["A",
					// null, "B"] gives [idOfA, 0, 0].
					int[] id2strLoop = new int[p.toCatIdStrings.length];

					int i = 0;
					for (String catC : p.toCatIdStrings) {
						if (catC == null) {
							throwLoadConstException.append("CatAssignemnt (to) Empty row - CHECK COMMAS!: ");
							break;
						}

						id2strLoop[i] = CategoryHandler.getCat(catC);
						if (id2strLoop[i] == -1)
							throwLoadConstException.append("CatAssignemnt (to) Category name not found: " + catC);
						i++;
					}
					new CategoryHandler.CategoryAss(id1, null, id2strLoop);
				}

			if (constsLoad.tileTypes != null)
				for (TerrainTypeLoad t : constsLoad.tileTypes) {
					if (t == null)
						continue;
					// A malformed rgb string makes Color.parseColor throw, which this method does
					// not catch.
					Const.TerrainType ty = Game.consts.new TerrainType(t.id, t.idString, t.jsonNaming,
							Color.parseColor(t.rgb), t.tileType);

					if (t.isWater != null && t.isWater == true)
						ty.isWater = true;
				}
			if (constsLoad.tilePairs != null)
				for (TilePairLoad p : constsLoad.tilePairs) {
					if (p == null)
						continue;

					int[] arr = getTerrainTypeIDsFromStrings("consts.tilePairs.toTileIdStrings", p.toTileIdStrings);
					// Translating toTileIdStrings needs the tile types registered in the loop
					// above.
					Const.TerrainType ty = Game.consts.new TerrainType(p.id, p.idString, arr);

					if (p.isWater != null) {
						ty.isWater = p.isWater;
					}

				}
			// A missing terrainAffects section becomes an empty holder, so Const.terrainAffects is
			// not null after a successful parse.
			Const.terrainAffects = constsLoad.terrainAffects;
			if (Const.terrainAffects == null)
				Const.terrainAffects = new TerrainAffects();
				
		}

	}

	/**
	 * Output length equals input length; an unknown name yields -1 plus an error, and a null entry
	 * stops translation, leaving later slots 0. A null array throws.
	 */
	public static int[] getTerrainTypeIDsFromStrings(String sourceText, String[] tileIdStrings) {
		int[] ids = new int[tileIdStrings.length];
		int i = 0;
		for (String c : tileIdStrings) {
			if (c == null) {
				throwLoadConstException.append(sourceText + " Empty row - CHECK COMMAS!: ");
				break;
			}
			ids[i] = Const.translateTerrainTypeIDString(c);
			if (ids[i] == -1)
				throwLoadConstException.append(sourceText + " TileType name not found: " + c);
			i++;
		}
		return ids;
	}
	
	
}
