/*
 * Builds per-unit-type cosmetic definitions from two asset sources: per-unit JSON files under the
 * cosmetics units path, and skin pack directories whose image file names are matched to existing
 * unit images. Every definition passes through loadThisDefinition, which sets its unit type and
 * cosmetic id and, when it carries a cosmetic image, copies the base unit's visuals with that
 * image swapped in, before LoadUnitDefinitions.loadUnitDefinitionCommon finishes it. Definitions
 * are grouped into one CosmUnit per unit type in a SparseArrayToGson keyed by unit type. Directory
 * listings are cached in static fields on first use and never refreshed, and errors are appended
 * to LoadUnitDefinitions.throwLoadUnitDefinitionException instead of being thrown.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.andengine.util.StringUtils;

public class LoadCosmeticsUnit {

	/**
	 * Parsed from a directory name; its sequence number, pack id and rarity are stamped onto every
	 * definition loaded from that directory.
	 */
	public static class SkinPackDirectory {
		String directoryName;
		int skinSeq;
		String skinPackID;
		CosmCommon.ECosmeticRarity rarity;
		
		public SkinPackDirectory(String name, int seq, String packID, CosmCommon.ECosmeticRarity rarity) {
			directoryName = name;
			skinSeq = seq;
			skinPackID = packID;
			this.rarity = rarity;
		}
		
		
	}
	/**
	 * Built once by getSkinPackDirectories and returned as is afterwards, even when parsing
	 * stopped early.
	 */
	static ArrayList<SkinPackDirectory> cacheDirs;
	/**
	 * A null listing is cached too, because containsKey is true for a null value, so a missing
	 * directory is not listed again.
	 */
	static HashMap<String, String[]> cacheDirContents = new HashMap<>();
	
	/**
	 * JSON files run first, so a unit type that has a JSON file already owns a CosmUnit when pack
	 * images are appended to its defs.
	 */
	public static void loadAllByDirectory(SparseArrayToGson<CosmUnit> units) {
		loadAllFromCosmeticJsons(units);
		loadAllFromPackDirectories(units);
	}
	
	

	
	
	/**
	 * Each image in each pack directory is matched to a unit by comparing its file name with every
	 * unit's base image name; an unmatched image is reported and skipped.
	 */
	private static void loadAllFromPackDirectories(SparseArrayToGson<CosmUnit> units) {
		ArrayList<SkinPackDirectory> directories = getSkinPackDirectories();
		
		Gson gson = new Gson();
		
		for(SkinPackDirectory directory : directories) {
			String directoryName = directory.directoryName;
			String[] files = getSkinPackDirectoryContents(directoryName);
			if(files == null) continue;
			
			for(String file : files) {
				Log.e("COSM", "unit type loading:" + directoryName + " - " + file);
				Ui.UiUnit.UnitDefinition foundUnitDef = findUnitBasedOnUnitImageFileName(file);
				
				if(foundUnitDef == null) {
					LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Cosmetic pack: No unit found based on image Name: " + file +
							" directory:" + directoryName);
				} else {
					int unitType = foundUnitDef.unitType;
					String unitTypeName = foundUnitDef.unitTypeName;
					Log.e("COSM", "unit type loading:" + directoryName + " - " + file + " unit type:" + unitTypeName);
					
					loadFromPackDirectory(units, gson, directory, file, unitType, unitTypeName);
				}
				
			}
		}
		
	}

	
	/**
	 * Loads pack skins for one unit into the shared CosmUnitHandler.cosmetics4Units; each matching
	 * pack adds a definition, and a repeated call for the same unit adds it again, since
	 * addOrUpdateCosmUnit always appends.
	 */
	public static void loadForThisUnitFromPackDirectories(Unit unit) {
		ArrayList<SkinPackDirectory> directories = getSkinPackDirectories();
		
		for(SkinPackDirectory directory : directories) {
			String directoryName = directory.directoryName;
			String[] skinPackFileNames= getSkinPackDirectoryContents(directoryName);
			if(skinPackFileNames == null) continue;
			
			for(String skinPackFileName : skinPackFileNames) {
				String fileImgName = FileHandling.getFileDataOfUnit(unit.type).getImageFileNameWithoutPath();
				if(ZTSPacket.cmpString(skinPackFileName, fileImgName)) {
					loadFromPackDirectory(CosmUnitHandler.cosmetics4Units, null, directory, 
							fileImgName, unit.type, unit.unitTypeName);
				}
			}
		}
		
	}



	private static String[] getSkinPackDirectoryContents(String directoryName) {
		if(!cacheDirContents.containsKey(directoryName)) {
			// Listing uses basePath, while loadFromPackDirectory stores image paths without it.
			String skinFilePath = Defines.basePath + Defines.cosmeticsPackImagesPath + "/" + directoryName;
			String[] fileNames = FileManager.listAssetFileNames( ZTSApplication.getContext().getAssets(), 
					skinFilePath);
			cacheDirContents.put(directoryName, fileNames);
		}

		String[] files = cacheDirContents.get(directoryName);
		return files;
	}




	private static void loadFromPackDirectory(SparseArrayToGson<CosmUnit> units, Gson gson, SkinPackDirectory directory, String file, int unitType, String unitTypeName) {
		Ui.UiUnit.UnitDefinition def = generateEmulatedUnitDefinition(
				Defines.cosmeticsPackImagesPath + "/" + directory.directoryName + "/" + file, directory);

		loadThisDefinition(unitType, unitTypeName, gson, def);
	
		addOrUpdateCosmUnit(units, def);
		
	}
	
	private static ArrayList<SkinPackDirectory> getSkinPackDirectories() {
		// Later calls return the cached list, so directories added after the first call are not
		// seen.
		if(cacheDirs != null) return cacheDirs;
		cacheDirs = new ArrayList<SkinPackDirectory>();
		
		AssetManager asm = ZTSApplication.getContext().getAssets();
		String skinPackRoot = Defines.basePath + Defines.cosmeticsPackImagesPath;
		String[] dirs = FileManager.listAssetFileNames(asm , skinPackRoot);
		for(String directory : dirs) {
			// Names containing a dot are treated as files and skipped.
			if(directory.contains(".")) continue;
			
			// directory names look like <seq>__<packID>__<rarity>
			String[] splits = StringUtils.split(directory.replace("__", "|"), '|');
			// Example: "3__gold__X" becomes "3|gold|X" and splits into three parts. Any malformed
			// name ends the loop with break, so the directories after it are never parsed, while
			// those before it stay cached.
			if(splits.length != 3) {
				Log.e("COSM", "Wrong cosmetic PAck directory name, not 3 items: " + directory);
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Wrong cosmetic PAck directory name, not 3 items: "
						+ directory);
				break;
			}
			
			
			int skinSeq = -1;
			String skinPackID = null;
			CosmCommon.ECosmeticRarity rarity = null;
			
			try {
				skinSeq = Integer.valueOf(splits[0]);	
			} catch (Exception e) {
				Log.e("COSM", "Cosmetic pack: Wrong cosmetic Pack directory name, packID not integer: " + directory);
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Cosmetic pack: Wrong cosmetic Pack directory name, packID not integer: "
						+ directory);
				break;
			}
			// Pack ids are upper-cased, so "gold" and "GOLD" give the same id.
			skinPackID = splits[1].toUpperCase();
			try {
				// The rarity part must match an ECosmeticRarity constant name exactly, including
				// case.
				rarity = CosmCommon.ECosmeticRarity.valueOf(splits[2]);
			} catch (IllegalArgumentException e) {
				Log.e("COSM", "Cosmetic pack: Wrong cosmetic Pack directory name, unknown rarity: " + directory);
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Cosmetic pack: Wrong cosmetic Pack directory name, unknown rarity: "
						+ directory);
				break;
			}
			
			
			
			
			SkinPackDirectory skinDir = new SkinPackDirectory(directory, skinSeq, skinPackID, rarity);
			
			cacheDirs.add(skinDir);
			
		}
		
		return cacheDirs;
		
	}

	
	
	/**
	 * Creates the unit type's CosmUnit with an empty defs list on first use, then appends without
	 * any check for duplicates.
	 */
	private static void addOrUpdateCosmUnit(SparseArrayToGson<CosmUnit> units, Ui.UiUnit.UnitDefinition def) {
		CosmUnit cosmUnit = units.get(def.unitType);
		if(cosmUnit == null) {
			cosmUnit = new CosmUnit();
			cosmUnit.unitTypeName = def.unitTypeName;
			cosmUnit.unitType = def.unitType;
			cosmUnit.defs = new ArrayList<Ui.UiUnit.UnitDefinition>();
			units.append(def.unitType, cosmUnit);
		}
		
		cosmUnit.defs.add(def);
	}


	/**
	 * Returns the Ui definition of the first unit, in the map's iteration order, whose image name
	 * equals the file, or null.
	 */
	private static Ui.UiUnit.UnitDefinition findUnitBasedOnUnitImageFileName(String file) {
		Set<Map.Entry<Integer, FileHandling.FileIdentificationUnit>> units = FileHandling.fileIdentificationsUnit.entrySet();
		for(Map.Entry<Integer, FileHandling.FileIdentificationUnit> entry: units) {
			 Integer unitType = entry.getKey();
			 
			 FileHandling.FileIdentificationUnit ident = entry.getValue();
			 String fileName = ident.getImageFileNameWithoutPath();
			 
			 
			 if(ZTSPacket.cmpString(fileName, file)) {
				 return Ui.unitDefinitions.get(unitType.intValue());
			 }
		}
		Log.e("COSM", "Cosmetic not points to unit:" + file);
		return null;
	}




	/**
	 * Only pack-derived fields are set here; unit type, ids and visuals come from
	 * loadThisDefinition.
	 */
	private static Ui.UiUnit.UnitDefinition generateEmulatedUnitDefinition(String file,
			SkinPackDirectory skinDir) {
		Ui.UiUnit.UnitDefinition def = new Ui.UiUnit.UnitDefinition();
		def.cosmeticImageName = file;
		def.skinSeq = skinDir.skinSeq;
		def.skinPackID = skinDir.skinPackID;
		def.cosmeticRarity = skinDir.rarity;
		
		return def;
	}
	
	
	/**
	 * Each file name minus ".json" must be a unit's JSON naming, and unknown names are reported; a
	 * type already in units is not loaded again, while a failed load still appends its null
	 * result.
	 */
	public static void loadAllFromCosmeticJsons(SparseArrayToGson<CosmUnit> units) {

		AssetManager asm = ZTSApplication.getContext().getAssets();
		String[] dirs = FileManager.listAssetFileNames(asm , Defines.cosmeticsUnitsPath);
		
		
		for(String jsonFileNamesTemp : dirs) {
			String jsonNaming = jsonFileNamesTemp.replace(".json", "");
			int unitType = Unit.translateUnit(jsonNaming);
			
			
			if(unitType == -1) {
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Invalid cosmetics filename: " + jsonNaming);
			} else {
				if(!units.contains(unitType))
				units.append(unitType, load(unitType, jsonNaming, jsonFileNamesTemp));
			}
		}
		
		
	}
	

	public static CosmUnit load(int unitType, String jsonNaming) {
		return load(unitType, jsonNaming, jsonNaming + ".json");
	}
	
	/**
	 * Returns null when the file is missing or cannot be parsed; otherwise every definition in the
	 * file is stamped with this unit's type and name and completed by loadThisDefinition.
	 */
	public static CosmUnit load(int unitType, String jsonNaming, String fileName) {
		CosmUnit cu = null;
		
		AssetManager am = ZTSApplication.getContext().getAssets();
		String json = getCosmeticsUnitDefinitionJson(am, fileName);
		if(json != null) {
			Gson gson = new Gson();
		
			try {
				cu = gson.fromJson(json, CosmUnit.class);
			} catch (Exception x) {
				LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Cosmetics Json ERROR: " + fileName + " x:" +
			Log.getStackTraceString(x).substring(0, 40) + "...");
				return cu;
			}
			cu.unitType = unitType;
			cu.unitTypeName = jsonNaming;
			
			for(Ui.UiUnit.UnitDefinition def : cu.defs) {
				loadThisDefinition(unitType, jsonNaming, gson, def);
			}
						
		}
		return cu;
	}

	public static void loadThisDefinition(int unitType, String jsonNaming, Gson gson,
			Ui.UiUnit.UnitDefinition def) {
		def.unitType = unitType;
		def.unitTypeName = jsonNaming;
		// The cosmetic id comes from unit type and skin sequence, so two definitions of one unit
		// with the same skinSeq get the same id.
		def.cosmeticID = CosmUnitHandler.genCosmeticID(unitType, def.skinSeq);
		
		
		// gson is null when called from loadForThisUnitFromPackDirectories.
		if(gson == null) gson = new Gson();
				
			if(def.cosmeticImageName != null) {
				// deep copy of the base unit's ui definition via json round trip
				def.uiDefinition = gson.fromJson(gson.toJson(Ui.unitDefinitions.get(unitType).uiDefinition), 
						Ui.UiUnit.UiDefinition.class);
				// Arrow sprite and sound definitions are shared with the base unit by reference,
				// unlike uiDefinition, which was copied.
				def.arrowSpriteDefinition = Ui.unitDefinitions.get(unitType).arrowSpriteDefinition;
				def.soundDefinition = Ui.unitDefinitions.get(unitType).soundDefinition;
				
				// Only DEFAULT visuals take the cosmetic image, and because uiDefinition was
				// deep-copied above, the base unit's visuals keep their own image names.
				for(Ui.UiUnit.UiDefinition.UiVisual v : def.uiDefinition.visuals) {
					if(v.type == Ui.UiUnit.UiDefinition.EUiVisualType.DEFAULT) {
						v.imgName  = def.cosmeticImageName ; 
					}
				}
			}
				
			
		LoadUnitDefinitions.loadUnitDefinitionCommon(def);
			
			
		
	}
	
	
	public static String getCosmeticsUnitDefinitionJson(AssetManager am, String fileName) {
		String read = FileManager.readAssetTextFile(am, Defines.cosmeticsUnitsPath + "/" + fileName,
				true);
		if(read == null) return null;
		return read;
	}
	
}
