package com.tellevan.strategylibrary.files;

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
    public static HashMap<Integer, FileIdentificationUnit> fileIdentificationsUnit = new HashMap<>();
    public static HashMap<Integer, FileCategoriesOfUnit> fileCategoriesMap = new HashMap<>();
    public static HashMap<Integer, FileIdentificationEffect> fileIdentificationsEffects = new HashMap<>();

    public static class FileIdentificationUnit {
        public int id;
        public String unitTypeName;
        public String fileName;
        public boolean isTechnology;
        public boolean isFactory;
        public ArrayList<Integer> races = new ArrayList<>();
        public ArrayList<Unit.ESpecUnitAction> specActions = new ArrayList<>();
        /** the default image, relative to Defines.basePath */
        public String defaultImageFilenameAndPath;
        public int imgColumns = 1;

        public boolean isAnimation() {
            return imgColumns > 1;
        }

        public String getImageFileNameWithoutPath() {
            if (defaultImageFilenameAndPath == null) return null;
            return defaultImageFilenameAndPath.substring(defaultImageFilenameAndPath.lastIndexOf('/') + 1);
        }
    }

    public static class FileCategoriesOfUnit {
        public int id;
        public String[] categories;
    }

    public static class FileIdentificationEffect {
        public int id;
        public String idString;
        public String fileName;
    }

    public static FileIdentificationUnit getFileDataOfUnit(int unitType) {
        return fileIdentificationsUnit.get(unitType);
    }

    public static ArrayList<Unit.ESpecUnitAction> getFileDataSpecActions(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null ? f.specActions : new ArrayList<Unit.ESpecUnitAction>();
    }

    /** null when the type is unknown */
    public static String getFileNameOfUnitTypeID(int unitType) {
        FileIdentificationUnit f = fileIdentificationsUnit.get(unitType);
        return f != null ? f.fileName : null;
    }

    public static String getUnitNiceName(int unitType) {
        String name = translateUnitTypeIDToName(unitType);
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
        for (FileIdentificationUnit f : fileIdentificationsUnit.values())
            if (Tools.cmpString(f.unitTypeName, unitTypeName)) return f.id;
        return -1;
    }

    /** registers each local unit draft under its draft id */
    public static void addUnitDraftsToFileIdents() {
        for (LocalUnitDrafts.UnitDraft d : LocalUnitDrafts.getListDrafts()) {
            Ui.UiUnit.UnitDefinition ud = d.ud;
            FileIdentificationUnit f = new FileIdentificationUnit();
            f.id = d.localUnitTypeID;
            f.unitTypeName = ud.unitTypeName;
            Unit u = ud.unitStatSheet != null ? ud.unitStatSheet.unit : null;
            if (u != null) {
                f.isTechnology = u.isTechnology;
                f.isFactory = u.isFactory;
                if (u.trnRaces != null)
                    for (String r : u.trnRaces) {
                        int race = Races.translateRaceIDString(r);
                        if (race > -1) f.races.add(race);
                    }
                if (u.trnSpecUnitActions != null)
                    for (String s : u.trnSpecUnitActions)
                        for (Unit.ESpecUnitAction a : Unit.ESpecUnitAction.values())
                            if (a.name().equals(s)) f.specActions.add(a);
            }
            if (ud.uiDefinition != null && ud.uiDefinition.visuals != null && ud.uiDefinition.visuals.length > 0) {
                f.defaultImageFilenameAndPath = ud.uiDefinition.visuals[0].imgName;
                f.imgColumns = ud.uiDefinition.visuals[0].imgColumns;
            }
            fileIdentificationsUnit.put(f.id, f);
        }
    }

    /** puts the definitions of the local unit drafts among the loaded unit definitions */
    public static void addUnitDrafts() {
        for (LocalUnitDrafts.UnitDraft d : LocalUnitDrafts.getListDrafts())
            LoadUnitDefinitions.loadUnitDefinition(ZTSApplication.getContext().getAssets(), LocalUnitDrafts.getUdCloneOfType(d.localUnitTypeID));
    }
}
