/*
 * Keeps three static registries built from asset files: unit types by type id, unit categories by
 * type id, and effect files by effect id. loadFileIdentifications clears all three and refills
 * them by parsing each unit and effect JSON, and putUnitIdent turns each unit definition into a
 * FileIdentificationUnit. Drafts added through addUnitDraftsToFileIdents before a later
 * loadFileIdentifications are lost, because that method clears first. The lookup methods read only
 * the unit registry and give null, false, -1, an empty list or a placeholder name for an unknown
 * type id.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/** the registry of unit types and effect files: which file holds which type, and its key data */
public class FileHandling {
    /**
     * Keyed by unit type id; file entries come from loadFileIdentifications and drafts from
     * addUnitDraftsToFileIdents, which replaces an entry with the same id.
     */
    public static HashMap<Integer, FileIdentificationUnit> fileIdentificationsUnit = new HashMap<>();
    /**
     * Holds an entry only for types whose stat sheet lists trnCategories.
     */
    public static HashMap<Integer, FileCategoriesOfUnit> fileCategoriesMap = new HashMap<>();
    /**
     * Keyed by the effectDefID read from each effect file; a later file with the same id replaces
     * the earlier one.
     */
    public static HashMap<Integer, FileIdentificationEffect> fileIdentificationsEffects = new HashMap<>();

    /**
     * The key data of one unit type, read at registration so callers can ask about a type without
     * its full definition.
     */
    public static class FileIdentificationUnit {
        public int id;
        public String unitTypeName;
        public String fileName;
        public boolean isTechnology;
        public boolean isFactory;
        /**
         * Race ids translated from the sheet's trnRaces; empty means the type names no known race.
         */
        public ArrayList<Integer> races = new ArrayList<>();
        public ArrayList<Unit.ESpecUnitAction> specActions = new ArrayList<>();
        /** the default image, relative to Defines.basePath */
        public String defaultImageFilenameAndPath;
        /**
         * Image column count of the first visual; a value above 1, e.g. 4, marks an animation.
         */
        public int imgColumns = 1;

        public boolean isAnimation() {
            return imgColumns > 1;
        }

        public String getImageFileNameWithoutPath() {
            if (defaultImageFilenameAndPath == null) return null;
            // "units/tank.png" gives "tank.png"; a name without '/' has lastIndexOf -1, so
            // substring(0) returns it whole.
            return defaultImageFilenameAndPath.substring(defaultImageFilenameAndPath.lastIndexOf('/') + 1);
        }
    }

    public static class FileCategoriesOfUnit {
        public int id;
        public String[] categories;
    }

    public static class FileIdentificationEffect {
        /**
         * LoadEffectDefs reads the same effect JSON as a full Const.EffectDef; here only its
         * effectDefID and effectNameString keys are read, into id and idString.
         */
        @SerializedName("effectDefID")
        public int id;
        @SerializedName("effectNameString")
        public String idString;
        /**
         * Set from the asset name after parsing, not read from the JSON.
         */
        public String fileName;
    }

    public static FileIdentificationUnit getFileDataOfUnit(int unitType) {
        return fileIdentificationsUnit.get(unitType);
    }

    public static ArrayList<Unit.ESpecUnitAction> getFileDataSpecActions(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        // A known type returns its own list, so changing the result changes the registry; an
        // unknown type gets a new empty list on each call.
        return f != null ? f.specActions : new ArrayList<Unit.ESpecUnitAction>();
    }

    /** null when the type is unknown */
    public static String getFileNameOfUnitTypeID(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null ? f.fileName : null;
    }

    public static String getUnitNiceName(int unitType) {
        String name = translateUnitTypeIDToName(unitType);
        // An unknown type id 7 gives "<unknown unit 7>"; a known one passes its type name to
        // Tools.getTextFromStringID as both arguments.
        return name == null ? "<unknown unit " + unitType + ">" : Tools.getTextFromStringID(name, name);
    }

    public static boolean isUnitExistsInGame(int unitType) {
        return fileIdentificationsUnit.containsKey(unitType);
    }

    public static boolean isTechnology(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null && f.isTechnology;
    }

    public static boolean isFactory(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null && f.isFactory;
    }

    /** true when the type names this race, or names no race at all */
    public static boolean isRaceInUnitOrRaceless(int unitType, int race) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        // With races empty the type matches any race; isRaceInUnitSurely below needs the race to
        // be listed.
        return f != null && (f.races.isEmpty() || f.races.contains(race));
    }

    public static boolean isRaceInUnitSurely(int unitType, int race) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null && f.races.contains(race);
    }

    /** null when the type is unknown */
    public static String translateUnitTypeIDToName(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null ? f.unitTypeName : null;
    }

    /** -1 when no type has this name */
    public static int translateUnitTypeNameToId(String unitTypeName) {
        // Linear scan with Tools.cmpString; HashMap order is unspecified, so if two types share a
        // name either id may come back.
        for (FileIdentificationUnit f : fileIdentificationsUnit.values())
            if (Tools.cmpString(f.unitTypeName, unitTypeName)) return f.id;
        return -1;
    }

    /** registers each local unit draft under its draft id */
    public static void addUnitDraftsToFileIdents() {
        // Drafts get a null fileName, so getFileNameOfUnitTypeID returns null for them.
        for (LocalUnitDrafts.UnitDraft d : LocalUnitDrafts.getListDrafts())
            putUnitIdent(d.localUnitTypeID, null, d.ud);
    }

    /** fills the registries from the unit files in "units" and the effect files in "effects" (needs the races) */
    public static void loadFileIdentifications(AssetManager am) {
        // Clearing comes before any parsing, so a failing run leaves the registries empty or
        // partly filled, and drafts must be added again afterwards.
        fileIdentificationsUnit.clear();
        fileCategoriesMap.clear();
        fileIdentificationsEffects.clear();
        // Unit.allUnitTypes is reset together with the registries.
        Unit.allUnitTypes = null;
        Gson gson = new Gson();
        for (String fileName : FileManager.listAssetFileNames(am, "units")) {
            // Names containing "zip" and files starting with "unit_default_" are not registered.
            if (fileName.contains("zip") || fileName.startsWith("unit_default_")) continue;
            try {
                Ui.UiUnit.UnitDefinition ud = gson.fromJson(LoadUnitDefinitions.getUnitDefinitionJson(am, fileName), Ui.UiUnit.UnitDefinition.class);
                // The first file with a type id wins; a second one is reported and skipped.
                if (fileIdentificationsUnit.containsKey(ud.unitType))
                    LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Unit type " + ud.unitType + " used twice: " + fileName);
                else putUnitIdent(ud.unitType, fileName, ud);
            } catch (Exception e) {
                // A file that fails to read or parse is reported and skipped, and the loop goes on
                // with the next file.
                LoadUnitDefinitions.throwLoadUnitDefinitionException.append("Unit file ERROR: " + fileName + " x:" + e);
            }
        }
        for (String fileName : FileManager.listAssetFileNames(am, "effects")) {
            if (fileName.contains("zip")) continue;
            try {
                // Effect files are read from LoadEffectDefs.effectsPath, the folder the listing
                // above used.
                FileIdentificationEffect f = gson.fromJson(FileManager.readAssetTextFile(am, LoadEffectDefs.effectsPath + fileName), FileIdentificationEffect.class);
                f.fileName = fileName;
                fileIdentificationsEffects.put(f.id, f);
            } catch (Exception e) {
                LoadEffectDefs.throwLoadEffectDefinitionException.append("Effect file ERROR: " + fileName + " x:" + e);
            }
        }
    }

    private static void putUnitIdent(int id, String fileName, Ui.UiUnit.UnitDefinition ud) {
        FileIdentificationUnit f = new FileIdentificationUnit();
        f.id = id;
        f.fileName = fileName;
        f.unitTypeName = ud.unitTypeName;
        // Without a stat sheet unit the type keeps false flags, no races, no spec actions and no
        // category entry.
        Unit u = ud.unitStatSheet != null ? ud.unitStatSheet.unit : null;
        if (u != null) {
            f.isTechnology = u.isTechnology;
            f.isFactory = u.isFactory;
            if (u.trnRaces != null)
                for (String r : u.trnRaces) {
                    int race = Races.translateRaceIDString(r);
                    // A race name that translates to -1 is dropped, so a type whose races are all
                    // unknown counts as raceless for isRaceInUnitOrRaceless.
                    if (race > -1) f.races.add(race);
                }
            // Spec actions match the enum constant name exactly; unmatched strings are dropped
            // without a message.
            if (u.trnSpecUnitActions != null)
                for (String s : u.trnSpecUnitActions)
                    for (Unit.ESpecUnitAction a : Unit.ESpecUnitAction.values())
                        if (a.name().equals(s)) f.specActions.add(a);
            if (u.trnCategories != null) {
                FileCategoriesOfUnit c = new FileCategoriesOfUnit();
                c.id = id;
                c.categories = u.trnCategories;
                fileCategoriesMap.put(id, c);
            }
        }
        // Only the first visual gives the default image and column count; without visuals they
        // stay null and 1.
        if (ud.uiDefinition != null && ud.uiDefinition.visuals != null && ud.uiDefinition.visuals.length > 0) {
            f.defaultImageFilenameAndPath = ud.uiDefinition.visuals[0].imgName;
            f.imgColumns = ud.uiDefinition.visuals[0].imgColumns;
        }
        // put replaces any entry already under this id.
        fileIdentificationsUnit.put(f.id, f);
    }

    /** puts the definitions of the local unit drafts among the loaded unit definitions */
    public static void addUnitDrafts() {
        for (LocalUnitDrafts.UnitDraft d : LocalUnitDrafts.getListDrafts())
            LoadUnitDefinitions.loadUnitDefinition(ZTSApplication.getContext().getAssets(), LocalUnitDrafts.getUdCloneOfType(d.localUnitTypeID));
    }
}
