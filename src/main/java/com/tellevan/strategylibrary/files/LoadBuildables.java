/*
 * Reads the build-list JSON (from the mod dir when one is set, else from the assets) with Gson and
 * turns its unit and technology names into numeric unit type ids, stored in static fields of Unit
 * and in the unit samples. loadBuildList runs the steps in a fixed order: the order lists, the
 * other settings, the build targets and last the tech lines, which edit unit samples and so need
 * unit definitions loaded first. Problems found in the data are appended to
 * throwLoadBuildListException, which loadBuildList clears first, so it holds only the latest run's
 * errors.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.Arrays;

public class LoadBuildables {

    /**
     * collects the load errors
     */
    public static ThrowedExceptions throwLoadBuildListException = new ThrowedExceptions();

    /**
     * A null file text skips every step without recording an error; a JSON parse error is recorded
     * with the whole file text and returns before any static field changes.
     */
    public static void loadBuildList() {

        throwLoadBuildListException.clear();

        AssetManager am = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
        String file = FileManager.readAssetTextFile(am, Defines.fileBuildLists);

        if (file != null) {
            BuildLists buildLists;
            try {
                buildLists = gson.fromJson(file, BuildLists.class);
            } catch (Exception e) {
                throwLoadBuildListException.append("fileBuildLists Json ERROR:" + Defines.fileBuildLists + " x:" + Log.getStackTraceString(e) + ":" + file);
                return;
            }

            // loadAllBuildLists replaces the three order arrays on Unit, so ids appended by
            // addUnitDraftsToBuildOrderlists before this call are lost.
            loadAllBuildLists(buildLists);
            loadOtherSettings(buildLists);

            loadBuildTargets(buildLists);
            loadTechLines(buildLists);
        }
    }


    /**
     * this has to be loaded after unit definitions
     * a tech line is: older unit, then pairs of (tech, newer unit)
     *
     * @param buildLists
     */
    private static void loadTechLines(BuildLists buildLists) {
        if ((buildLists.techLines == null) || (buildLists.techLines.size() <= 0)) {
            return;
        }

        for (TechLine techLine : buildLists.techLines) {
            if (techLine == null) {
                continue;
            }

            ArrayList<String> lineItems = techLine.line;
            // Lines shorter than three items are recorded and skipped, and later lines still load,
            // unlike errors inside the loop below, which return from the whole method.
            if ((lineItems == null) || (lineItems.size() <= 2)) {
                throwLoadBuildListException.append("fileBuildLists Json ERROR: TechLine is minimum 3 items long");
                continue;
            }

            int olderUnitId = 0;
            int newerUnitId = 0;
            // tech of the previous pair, 0 on the first run
            int previousTechId = 0;
            try {
                // Each pass takes one (tech, newer unit) pair from the front of the list, plus the
                // older unit on the first pass, and the update step makes the newer unit the older
                // one of the next pair. Example: [A, T1, B, T2, C] makes A revoked by T1 and
                // upgraded to B, then B revoked by T2 and upgraded to C, and T2 also requires T1.
                // The items are removed as they are read, so the parsed TechLine ends up empty.
                for (olderUnitId = 0; lineItems.size() > 0; olderUnitId = newerUnitId) {
                    // The first pass is recognised only by previousTechId still being 0, so the
                    // older unit is read once per line.
                    boolean isFirstRun = (previousTechId == 0);

                    if (isFirstRun) {
                        String olderUnitName = lineItems.remove(0);
                        olderUnitId = getSafeUnit(olderUnitName);
                        // getSafeUnit has already recorded the missing name, so an unknown name
                        // gives two entries; here and in the two checks below, return ends all
                        // remaining tech lines, not just this one.
                        if (olderUnitId == -1) {

                            throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + olderUnitName + " is not an existing unitTypeId");
                            return;
                        }
                    }


                    String techName = lineItems.remove(0);
                    int techId = getSafeUnit(techName);
                    if (techId == -1) {
                        throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + techName + " is not an existing unitTypeId");
                        return;
                    }

                    String newerUnit = lineItems.remove(0);
                    int newerUnitIdNow = getSafeUnit(newerUnit);
                    if (newerUnitIdNow == -1) {
                        throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + newerUnit + " is not an existing unitTypeId");
                        return;
                    }
                    newerUnitId = newerUnitIdNow;


                    Unit olderUnitSample = UnitSamples.getSample(olderUnitId);
                    Unit newerUnitSample = UnitSamples.getSample(newerUnitId);

                    // Replaces any revoker techs the older unit had with this single tech.
                    olderUnitSample.revokerTechs = new int[]{techId};

                    newerUnitSample.upgradeAncestor = olderUnitId;

                    // The newer unit needs this tech; the requirement is added only if absent.
                    loadTechLinesSafeAddRequirement(newerUnitSample, techId);
                    // Called only after requires and upgradeAncestor are set on the newer sample.
                    UnitRelations.fillRequiresRevokerAncestorForUnit(newerUnitSample);

                    // From the second pair on, each tech requires the tech of the pair before it,
                    // chaining the techs in line order.
                    if (previousTechId > 0) {
                        loadTechLinesSafeAddRequirement(UnitSamples.getSample(techId), previousTechId);
                    }

                    previousTechId = techId;
                }
            } catch (IndexOutOfBoundsException e) {
                throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine invalid number of items 1 + n * 2 items needed");
                return;
            }
        }
    }

    /**
     * adds the requirement to the unit if it is not there yet
     *
     * @param first
     * @param reqNeed
     */
    private static void loadTechLinesSafeAddRequirement(Unit first, int reqNeed) {
        // An empty list is also replaced by a fresh one, so a null list is created before add.
        if ((first.requires == null) || (first.requires.size() == 0)) {
            first.requires = new ArrayList<Integer>();
        }

        // contains compares the boxed int by value, so a repeated requirement is not added twice.
        if (!first.requires.contains(reqNeed)) {
            first.requires.add(reqNeed);
        }
    }

    private static int getSafeUnit(String unitName) {
        int unitTypeId;
        unitTypeId = Unit.translateUnit(unitName);

        if (unitTypeId == -1) {
            throwLoadBuildListException.append("loadBuildList load: TechLine name string not found: " + unitName + "\n");
        }
        return unitTypeId;
    }

    public static void loadOtherSettings(BuildLists buildLists) {
        // Missing otherSettings leave Unit.otherSettings at whatever it held before.
        if (buildLists.otherSettings == null) {
            throwLoadBuildListException.append("fileBuildLists Json ERROR: there is no otherSettings set");
        } else {
            Unit.otherSettings = buildLists.otherSettings;
        }
    }

    public static void loadBuildTargets(BuildLists buildLists) {
        if (buildLists.buildTargets != null) {
            for (BuildTarget buildTarget : buildLists.buildTargets) {
                // With no race name the race stays null, and isRaceFit then accepts every race.
                if (buildTarget.trnRace != null) {
                    // An unknown name is stored as -1, which matches no race id other than -1.
                    buildTarget.setRace(Races.translateRaceIDString(buildTarget.trnRace));
                    if (buildTarget.getRace() == -1) {
                        throwLoadBuildListException.append("loadBuildList load:" + buildTarget.productionRole + " buildtarget: race notfound: " + buildTarget.trnRace + "\n");
                    }
                }

                if (buildTarget.trnTerrain != null) {
                    buildTarget.setTerrain(Const.translateTerrainTypeIDString(buildTarget.trnTerrain));
                    if (buildTarget.getTerrain() == -1) {
                        throwLoadBuildListException.append("loadBuildList load:" + buildTarget.productionRole + " buildtarget: terrain notfound: " + buildTarget.trnTerrain + "\n");
                    }
                }

                if (buildTarget.getBuildPriors() != null) {
                    for (BuildPrior buildPrior : buildTarget.getBuildPriors()) {
                        if (buildPrior.unitList != null) {
                            int[] unitsTranslated = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(buildPrior.unitList, "loadBuildList load:" + buildTarget.productionRole, "unitlist");
                            buildPrior.setUnits(unitsTranslated);
                        } else {
                            throwLoadBuildListException.append("loadBuildList load:" + buildTarget.productionRole + " NO UNIT list? \n");
                        }
                    }
                } else {
                    throwLoadBuildListException.append("loadBuildList load:" + buildTarget.productionRole + " NO BUILDPRIOR list? \n");
                }
            }
        }

        // Assigned even when buildTargets is null, so a file without targets drops the previous
        // ones.
        Unit.buildTargets = buildLists.buildTargets;
    }


    /**
     * Adds the local unit drafts to the loaded build order lists (technologies to the tech list),
     * each once.
     */
    public static void addUnitDraftsToBuildOrderlists() {
        // Each draft id is appended only when the chosen list lacks it. Example: unit list [5, 7]
        // and a non-tech draft with id 9 gives [5, 7, 9]; a further draft with id 7 leaves it
        // unchanged.
        for (LocalUnitDrafts.UnitDraft draft : LocalUnitDrafts.getListDrafts()) {
            int id = draft.localUnitTypeID;
            // A draft counts as a technology only when its stat sheet and unit exist and are
            // flagged as technology; otherwise it goes to the unit list.
            boolean isTech = draft.ud.unitStatSheet != null && draft.ud.unitStatSheet.unit != null && draft.ud.unitStatSheet.unit.isTechnology;
            int[] list = isTech ? Unit.buildOrderTechsLoaded : Unit.buildOrderUnitsLoaded;
            if (list == null) list = new int[0];
            boolean found = false;
            for (int x : list) found |= x == id;
            if (found) continue;
            // The array grows by one copy per added id and is stored back into the Unit field
            // chosen above.
            list = Arrays.copyOf(list, list.length + 1);
            list[list.length - 1] = id;
            if (isTech) Unit.buildOrderTechsLoaded = list;
            else Unit.buildOrderUnitsLoaded = list;
        }
    }

    public static BuildLists loadAllBuildLists(BuildLists gsonObject) {

        int j = 0;
        // Arrays have the input length, so an untranslated name leaves the default 0 in its slot:
        // [a, bad, c] gives [id(a), 0, id(c)] plus one error naming row 1.
        int[] list = new int[gsonObject.listBuild.length];
        for (String x : gsonObject.listBuild) {
            int unitId = Unit.translateUnit(x);
            if (unitId > -1) {
                list[j] = unitId;

            } else {
                throwLoadBuildListException.append("loadBuildList load: BUILD requires name string not found: " + x + " row:" + j + "\n");
            }

            j++;
        }

        j = 0;
        int[] list2 = new int[gsonObject.listTech.length];
        for (String x : gsonObject.listTech) {
            int unitId = Unit.translateUnit(x);
            if (unitId > -1) {
                list2[j] = unitId;
            } else {
                throwLoadBuildListException.append("loadBuildList load: TECH requires name string not found: " + x + " row:" + j + "\n");
            }
            j++;
        }

        j = 0;
        int[] list3 = new int[gsonObject.listNotBuild.length];
        for (String x : gsonObject.listNotBuild) {
            int unitId = Unit.translateUnit(x);
            if (unitId > -1) {
                list3[j] = unitId;
            } else {
                throwLoadBuildListException.append("loadBuildList load: NOT BUILD requires: unit type not found: " + x + " row:" + j + "\n");
            }
            j++;
        }

        Unit.buildOrderUnitsLoaded = list;
        Unit.buildOrderTechsLoaded = list2;
        Unit.buildNotOrderUnitsLoaded = list3;

        return gsonObject;
    }


    public class BuildLists {
        String[] listBuild;
        String[] listTech;
        String[] listNotBuild;

        OtherSettings otherSettings;

        BuildTarget[] buildTargets;

        ArrayList<TechLine> techLines;

    }


    public class OtherSettings {
        public int maxExplorers;

        public int enemyDistanceCalculationFewTurnsFar;

        /**
         * Defaults of 4 explorers and a distance of 3 turns when built through this constructor.
         */
        public OtherSettings() {
            maxExplorers = 4;

            enemyDistanceCalculationFewTurnsFar = 3;
        }
    }

    /**
     * Race and terrain arrive as names; loadBuildTargets fills the Integer fields, null when the
     * name was absent and -1 when unknown.
     */
    public class BuildTarget {
        private BuildPrior[] buildPriors;

        String productionRole;

        String trnRace;
        String trnTerrain;

        // these are the final loaded OUTPUT
        private Integer race;
        private Integer terrain;

        /**
         * A target without a race fits every race; otherwise the ids must be equal.
         */
        public boolean isRaceFit(int raceId) {
            if ((getRace() == null) || (getRace() == raceId)) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isProductionRole(String productionRole) {
            return ZTSPacket.cmpString(this.productionRole, productionRole);
        }


        public Integer getTerrain() {
            return terrain;
        }

        public void setTerrain(Integer terrain) {
            this.terrain = terrain;
        }

        public Integer getRace() {
            return race;
        }

        public void setRace(Integer race) {
            this.race = race;
        }

        public BuildPrior[] getBuildPriors() {
            return buildPriors;
        }

        public void setBuildPriors(BuildPrior[] buildPriors) {
            this.buildPriors = buildPriors;
        }
    }


    /**
     * unitList comes from the JSON; units holds its translated ids, set by loadBuildTargets.
     */
    public static class BuildPrior {
        Unit.UnitList unitList;

        private int[] units;

        public int[] getUnits() {
            return units;
        }

        public void setUnits(int[] units) {
            this.units = units;
        }

        /**
         * converts the list to int[] units
         *
         * @param unitsStringList
         */
        public void setUnits(ArrayList<Integer> unitsStringList) {
            units = new int[unitsStringList.size()];
            for (int i = 0; i < unitsStringList.size(); i++) {
                units[i] = unitsStringList.get(i);
            }
        }

        private float weight;

        public float getWeight() {
            return weight;
        }

        public void setWeight(float pushByDistance) {
            this.weight = pushByDistance;
        }
    }

    /**
     * Items are older unit, then (tech, newer unit) pairs; loadTechLines empties the list while
     * reading it.
     */
    public static class TechLine {
        ArrayList<String> line;
    }
}
