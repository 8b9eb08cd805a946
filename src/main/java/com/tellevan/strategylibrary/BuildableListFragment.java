/*
 * Shows a dialog that lists the units, technologies, cosmetic units or terrain tiles a player or
 * map editor may pick, and reports the chosen row to an OnBuildableClickListener. Callers hand the
 * BuildParams, listener and game form over through the static staticB,
 * staticOnBuildableClickListener and staticMf slots, which readStaticParams moves into the
 * instance during onCreateView. refreshList clears buildableList and refills it through
 * getBuildableList, which picks candidate type IDs by list mode and passes them through the filter
 * methods. It then sets a new adapter on whichever of the list or grid view is active. The race,
 * category, player, terrain-type and search controls each trigger refreshList, and static fields
 * such as lastSelected, lastSelectedCategory and lastSelectedRace carry the last choices from one
 * dialog to the next.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.library.zts.Prefs;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BuildableListFragment extends DialogFragment {


    /**
     * Spinner entry that stands for every terrain class; addMapeditTerrainControls2 adds it as the
     * first spinner item, and the terrain branch of getBuildableList treats it as no class filter.
     */
    public static String C_TERRAIN_SELECTOR_ALL = "*ALL*";

    /**
     * Shared by all instances: keeps the last picked unit type and terrain tile so
     * positionToLatestPosition can scroll back to them, and the last terrain class so
     * positionSpTerrainType can restore the spinner.
     */
    static LastSelected lastSelected = new LastSelected();

    /**
     * Chooses between lv and grid in getThisListView and picks the item layout in refreshList;
     * onCreateView resets it to true and swichGridOrList flips it.
     */
    public static boolean isListActive = true;

    /**
     * Hand-over slots filled before the dialog is shown; readStaticParams copies each non-null
     * slot into the instance field and sets the slot back to null, so each value is consumed by
     * one dialog.
     */
    public static GameForm staticMf;
    public static OnBuildableClickListener staticOnBuildableClickListener;
    public static BuildParams staticB;


    /**
     * Build parameters for this dialog; when nothing was handed over it stays null, and
     * onCreateView and onViewCreated then finish the hosting activity.
     */
    public BuildParams b;
    public GameForm mf;

    /**
     * May be null; a normal click on an enabled row then still dismisses the dialog.
     */
    public OnBuildableClickListener mOnBuildableClickListener;


    /**
     * List and grid forms of the same content, both inside viewSwitcher; only the one chosen by
     * isListActive receives the adapter on each refresh.
     */
    private AbsListView lv;
    private AbsListView grid;

    /**
     * True lists units, false lists technologies; switchMode flips it and refreshList passes it
     * down to getBuildableList.
     */
    private boolean isUnitMode = true;


    /**
     * btRace and btItemType state keys are parsed as integers in buildableListAddableByFilters, so
     * every state key given to them is a numeric string.
     */
    ZTSMultiToggleButton btRace;
    ZTSMultiToggleButton btPlayer;
    ZTSMultiToggleButton btItemType;
    Button btSelector;
    ImageButton btViewSwitch;
    LinearLayout llSearch;
    ViewSwitcher viewSwitcher;
    EditText edSearch;
    Spinner spTerrainType;
    ImageView btStartSearch;
    ImageView btStopSearch;



    /**
     * Remembered filter choices kept between dialogs; -1 means none yet, which
     * addMapeditFilterItemType and setCategoryToLatest replace with category 101 and
     * addMapeditFilterRace with the All key 0.
     */
    public static int lastSelectedCategory=-1;
    public static int lastSelectedRace=-1;


    /**
     * Rows currently shown; the adapter is built over this list and both click listeners index
     * into it by position, so it must match what the active view displays.
     */
    ArrayList<BuildableListDataContainer> buildableList = new ArrayList<>();

    /**
     * One row: a unit or technology type in clazz, or a terrain tile in terrainTileID, plus the
     * reasons it cannot be picked right now.
     */
    public static class BuildableListDataContainer {
        ArrayList<Integer> missingRequiredTechs;
        public Integer clazz;
        boolean needsMoreTC;
        boolean techAlreadyRunningInOtherTC;
        boolean isLegendaryOrUniqueExists;
        Integer terrainTileID;


        /**
         * A row is disabled as soon as any reason is set; missingRequiredTechs counts whenever it
         * is non-null, even if the list is empty. Disabled rows open an info dialog instead of
         * reaching the listener.
         */
        public boolean isDisabled() {
            return (missingRequiredTechs != null || needsMoreTC || techAlreadyRunningInOtherTC || isLegendaryOrUniqueExists);
        }

        /**
         * Rows built by the map-edit, cosmetics and terrain paths pass null and false for every
         * reason, so they are never disabled.
         */
        public BuildableListDataContainer(Integer clazz, ArrayList<Integer> missingRequiredTechs, boolean needsMoreTC, boolean techAlreadyRunningInOtherTC, boolean isLegendaryOrUniqueExists, Integer terrainTileID) {
            this.clazz = clazz;
            this.missingRequiredTechs = missingRequiredTechs;
            this.needsMoreTC = needsMoreTC;
            this.terrainTileID = terrainTileID;
            this.techAlreadyRunningInOtherTC = techAlreadyRunningInOtherTC;
            this.isLegendaryOrUniqueExists = isLegendaryOrUniqueExists;

        }
    }

    /**
     * Holder for the last selections; its fields stay null until the first row click or spinner
     * choice.
     */
    static class LastSelected {
        Integer tileID;
        String terrainTypeChooser;
        Integer unitType;
    }


    /**
     * Returns the view that refreshList fills and that scrolling, choice mode and checked state
     * act on.
     */
    private AbsListView getThisListView() {
        if (isListActive) {
            return lv;
        } else {
            return grid;
        }
    }


    /**
     * Stores the listener for the next dialog to be created; readStaticParams takes it and clears
     * the slot.
     */
    public static void setOnBuildableClickListener(OnBuildableClickListener staticOnBuildableClickListener) {
        BuildableListFragment.staticOnBuildableClickListener = staticOnBuildableClickListener;
    }


    /**
     * Called on a normal click with both flags false, on a long click with isLongClick true, and
     * from the cancel-production confirmation with a null buildable and isCancelProduction true.
     * On the normal and cancel paths a true result closes the dialog; the long-click path ignores
     * it.
     */
    public interface OnBuildableClickListener {
        public boolean onBuildableClick(BuildableListDataContainer buildable, boolean isLongClick, boolean isCancelProduction);
    }

    /**
     * Position of activated list item.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;


    /**
     * Everything the dialog needs to build its list: the player, the builder unit and its target
     * cell, the map and the list mode.
     */
    public static class BuildParams {
        public boolean showCancelProduction = false;
        Player mPlayer;
        boolean isNetworkGameGame;
        boolean canUseUpgrades;
        boolean canUseFunUpgrades;
        Unit builderUnit;
        /**
         * Target cell used by the terrain check in buildableListAddIfItemShowAble for builders
         * that are not factories.
         */
        int placeToBuildRow, placeToBuildCol;
        MapIdent mapIdent;
        /**
         * Selects which branch of getBuildableList fills the list and which controls onCreateView
         * shows.
         */
        EListModes listMode;
        PreparedSprites.ETargetedLayers mapEditTerrainLayer;
        /**
         * Read only in MAPEDIT_TERRAIN mode, where true drops tiles that
         * isTileATransitionToThisTerrainType reports from the second pass; the constructor does
         * not set it, so it is false unless assigned afterwards.
         */
        boolean terrainModeAutotileMode;

        public BuildParams(Player mPlayer, boolean isNetworkGameGame, boolean canUseUpgrades, boolean canUseFunUpgrades, Unit builderUnit,
                           int placeToBuildRow, int placeToBuildCol, MapIdent mapIdent, EListModes listMode, PreparedSprites.ETargetedLayers mapEditTerrainLayer) {
            this.mPlayer = mPlayer;
            this.isNetworkGameGame = isNetworkGameGame;
            this.canUseUpgrades = canUseUpgrades;
            this.canUseFunUpgrades = canUseFunUpgrades;
            this.builderUnit = builderUnit;
            this.placeToBuildRow = placeToBuildRow;
            this.placeToBuildCol = placeToBuildCol;
            this.mapIdent = mapIdent;
            this.listMode = listMode;
            this.mapEditTerrainLayer = mapEditTerrainLayer;
        }
    }

    /**
     * IN_GAME lists what builderUnit can build for its race, MAPEDIT_UNITS and ALL_UNITS_N_TECHS
     * list all types through the filter controls, COSMETICS lists types that have a cosmetic
     * entry, and MAPEDIT_TERRAIN lists terrain tiles.
     */
    public enum EListModes {
        IN_GAME,
        MAPEDIT_UNITS,
        MAPEDIT_TERRAIN,
        ALL_UNITS_N_TECHS,
        COSMETICS
    }


    /**
     * Filter for the map-edit, all-units and cosmetics paths. Type i is dropped when it needs a
     * shop item the account lacks, when the map is FIX and i fails the town-center rule, when a
     * race other than All is chosen and i is not assigned to it, when the chosen category excludes
     * it, or when the search text does not match its name.
     */
    public boolean buildableListAddableByFilters(int i, MapIdent ident, AccountDataHandler accountDataHandler) {

        // The shop item check applies only to types with IS_TOJAS.
        if (Unit.hasSpecUnitAction(i, Unit.ESpecUnitAction.IS_TOJAS)) {
            if (Unit.needShopItemToBuild(i)) {
                if (!Unit.hasShopItemToBuild(i, accountDataHandler)) {
                    return false;
                }
            }
        }
        // On FIX maps only town-center types and non-factory terrain entities pass; a factory
        // terrain entity without IS_TC, for example, is dropped. A null ident skips this rule.
        if (ident != null && ident.mapType == Maps.EMapTypes.FIX) {
            if (!Unit.hasSpecUnitAction(i, Unit.ESpecUnitAction.IS_TERRAIN_ENTITY) || Unit.isFactory(i)) {

                if (!Unit.hasSpecUnitAction(i, Unit.ESpecUnitAction.IS_TC)) {
                    return false;
                }
            }
        }
        // Reading the button state keys can throw, for example on a non-numeric key; the error
        // goes to the crash handler and the type falls through to the text filter instead of being
        // dropped.
        try {
            if (Races.isMultiRaceGame()) {
                // Key 0 is the All state added in addMapeditFilterRace, so it skips the race test.
                int q =Integer.valueOf(btRace.getCurrentStateKey());
                if (q!=0){
                    if (!Unit.isRaceAssigned(i, q)) {
                        return false;
                    }}
            }
            // Category filtering is skipped in technology mode and for categories without
            // SHOW_AS_FILTER.
            if (isUnitMode) {
                CategoryHandler.Category category = CategoryHandler.getCatObject(Integer.valueOf(btItemType.getCurrentStateKey()));
                if (category.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER)) {
                    if (isUnitNotFitsCategoryFilter(i, category)) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.runtimeCrashHandler(mf,getActivity(),"Asking button states (LOC643)",ex);
        }


        if (!isPassesStringFilter(i)) {
            return false;
        }
        return true;
    }

    /**
     * Loaded on the first check that needs it and reused for the rest of the fragment's life.
     */
    private ArrayList<CategoryHandler.Category> filterCategories;

    /**
     * Returns true when unit i should be hidden for category. It is kept when it is directly in
     * the category; under SHOW_AS_FILTER_N_OTHERS it is also kept when it is in every filter
     * category. With filter categories A and B, a unit in A and B passes, a unit in A only does
     * not; with no filter categories the loop is empty and every unit passes.
     */
    public boolean isUnitNotFitsCategoryFilter(int i, CategoryHandler.Category category) {
        boolean result = Unit.isInCategoryShallow(i, category.categoryName);
        if (!result &&category.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER_N_OTHERS)){
            if (filterCategories==null){filterCategories = CategoryHandler.getFilterCategories();}
            boolean othersCheckGood=true;
            for (CategoryHandler.Category c:filterCategories){
                if (!Unit.isInCategoryShallow(i,c.categoryName)){
                    othersCheckGood=false;
                }
            }
            if (othersCheckGood){result=true;}
        }
        return (!result);
    }

    /**
     * Case-insensitive substring match on the unit's display name, applied only while the search
     * box is visible; typing arch matches a name Archer, and an empty search text matches every
     * name.
     */
    public boolean isPassesStringFilter(int i) {
        boolean isSearchV = isSearchVisibile();
        String niceNamei = FileHandling.getUnitNiceName(i);
        String modeStr = edSearch.getText().toString();
        if (isSearchV) {
            return (niceNamei.toUpperCase().contains(modeStr.toUpperCase()));
        } else {
            return true;
        }
    }


    /**
     * checks if an unit item could be buildable with these parameters and adds it to the list if so;
     *
     * @param b
     * @param list
     * @param accountDataHandler
     */
    public String buildableListAddIfItemShowAble(Unit b, ArrayList<BuildableListDataContainer> list, AccountDataHandler accountDataHandler, Player player, MapIdent ident, int placeToBuildRow, int placeToBuildCol, int i) {
        // Non-factory builders place the item on their target cell, so the map must let item i
        // stand there; factories skip that check. Each early return yields a short reason that
        // getBuildableList logs, and only OK means a row was added.
        boolean isFactory = b.isFactory();
        boolean factorycheckOK = isFactory;
        if (!isFactory && b.map.isTileSteppableByBuildable(placeToBuildRow, placeToBuildCol, i)) {
            factorycheckOK = true;
        }

        if (!factorycheckOK) {
            return "ifWorkerSpotTerrainFit";
        }
        // Missing techs found here travel into the row, so the item can be listed but disabled;
        // only an age tech among them or an unresearched level-up upgrade for this unit keeps it
        // off the list.
        ArrayList<Integer> missingTechs = player.hasTechToBuild(i, true, false);
        if (isStillRequiresLevelUpTech(player, i)) {
            return "isStillRequiresLevelUpTech";
        }
        if (isAgeTechRequested(missingTechs)) {
            return "isAgeTechRequested";
        }
        // The search text filters the in-game list too, not only the map-edit lists.
        if (!isPassesStringFilter(i)) {return "stringfilter";}

        // A non-null answer is a refusal reason and is appended to the returned string.
        String listableToBuild = b.isListableToBuild(accountDataHandler, ident, i);
        if (listableToBuild != null) {
            return "isListableToBuild:"+listableToBuild;
        }

        // These three checks do not hide the item; they mark the row disabled so a click explains
        // why.
        boolean needsMoreTC = (!player.canBuildThisFactory(i));
        boolean techAlreadyRunningInOtherTC = getAlreadyRunningElsewhere(player, i, isFactory);
        boolean isLegendaryOrUniqueExists = isLegendaryOrUniqueExists(b, player, i);


        list.add(new BuildableListDataContainer(i, missingTechs, needsMoreTC, techAlreadyRunningInOtherTC, isLegendaryOrUniqueExists, null));
        return "OK";

    }

    /**
     * True when any missing tech is an age technology; a null list means nothing is missing.
     */
    private static boolean isAgeTechRequested(ArrayList<Integer> missingTechs) {
        if (missingTechs != null) {
            for (Integer tech : missingTechs) {
                if (Unit.isAgeTechnology(tech)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks for missing techs with the third argument true, unlike the call in
     * buildableListAddIfItemShowAble, and reports whether one of them is the level-up upgrade tech
     * for unit i.
     */
    private static boolean isStillRequiresLevelUpTech(Player player, int i) {
        ArrayList<Integer> missingTechs = player.hasTechToBuild(i, true, true);
        if (missingTechs != null) {
            for (Integer tech : missingTechs) {
                if (Unit.isTechUnitUpgradeTechForThisUnit(tech, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only legendary or unique types are checked; a copy already on the map for this player
     * disables the row.
     */
    private static boolean isLegendaryOrUniqueExists(Unit b, Player player, int i) {
        if (Unit.hasSpecUnitAction(i, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE)) {
            if (b.map.getUniqueOrLegendaryUnitOnMap(i, player) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * For technologies that are not level-up techs and for legendary or unique types, a factory
     * builder gets true when another building of the player is already producing i; non-factory
     * builders always get false.
     */
    private static boolean getAlreadyRunningElsewhere(Player player, int i, boolean isFactory) {
        boolean needCheckAlreadyRunningElsewhere = Unit.hasSpecUnitAction(i, Unit.ESpecUnitAction.IS_LEGENDARY, Unit.ESpecUnitAction.IS_UNIQUE);
        if (((Unit.isTechnology(i) && !Unit.isLevelUpTechnology(i)) || (needCheckAlreadyRunningElsewhere))) {

            if (isFactory) {
                if (player.findBuildingThatIsBuildingThis(i) != null) {

                    return true;
                }
            }

        }
        return false;
    }

    /**
     * fills the list according to the list mode of the build params
     *
     * @param b
     * @param list
     * @param accountDataHandler
     */
    public void getBuildableList(boolean unitMode, Unit b, ArrayList<BuildableListDataContainer> list, AccountDataHandler accountDataHandler, Player player, MapIdent ident, int placeToBuildRow, int placeToBuildCol) {
        // IN_GAME keeps the entries of the current unit or technology array that the builder's
        // type can build and that are raceless or match the builder's race, then runs each through
        // buildableListAddIfItemShowAble. The race and category buttons are not read here.
        if (this.b.listMode == EListModes.IN_GAME) {
            ArrayList<Integer> allPossibleBuildables = LoadBuilders.getBuildablesThisUnitTypeCanBuild(b.type);
            int[] array;
            if (unitMode) {
                array = Game.getBuildableUnits();
            } else {
                array = Game.getBuildableTechnologies();

            }
            ArrayList<Integer> allRaceIDs_buildables = new ArrayList<>();
            for (int tmp : array) {
                if (allPossibleBuildables.contains(tmp)) {
                    if (FileHandling.isRaceInUnitOrRaceless(tmp, b.getRace())) {
                        allRaceIDs_buildables.add(tmp);
                    }
                }
            }
            for (Integer n : allRaceIDs_buildables) {
                boolean isTech = Unit.isTechnology(n);
                // Repeats the unit or tech split, so a type sitting in the wrong array for this
                // mode is still skipped.
                if ((isTech && !unitMode) || (!isTech && unitMode)) {
                    String result = buildableListAddIfItemShowAble(b, list, accountDataHandler, player, ident, placeToBuildRow, placeToBuildCol, n);
                    // Every candidate and its outcome string is logged at error level.
                    Log.e("LIST", b.name() + " can build " + FileHandling.getUnitNiceName(n) + "(" + n + ")? result:" + result);
                }
            }

        }
        // Buildable unit types are offered before non-buildable ones, each through
        // buildableListAddableByFilters.
        if (this.b.listMode == EListModes.MAPEDIT_UNITS) {
            int nu[] = Game.getBuildableUnits();
            getBuildableListInner(list, accountDataHandler, ident, nu);
            nu = Game.getNonBuildableUnits();
            getBuildableListInner(list, accountDataHandler, ident, nu);
        }
        // Technology mode takes only buildable technologies; unit mode takes both unit arrays.
        if (this.b.listMode == EListModes.ALL_UNITS_N_TECHS) {
            int nu[];
            if (unitMode) {
                nu = Game.getBuildableUnits();
                getBuildableListInner(list, accountDataHandler, ident, nu);
                nu = Game.getNonBuildableUnits();
                getBuildableListInner(list, accountDataHandler, ident, nu);
            } else {
                nu = Game.getBuildableTechnologies();
                getBuildableListInner(list, accountDataHandler, ident, nu);
            }
        }

        // Only types with an entry in the cosmetics table are listed; both unit arrays are
        // scanned, and the filter and the row use the entry's unitType.
        if (this.b.listMode == EListModes.COSMETICS) {
            SparseArrayToGson<CosmUnit> myCosmUnits = CosmUnitHandler.getAll();
                int nu[] = Game.getBuildableUnits();
                getBuildableListInnerCosmetics(list, accountDataHandler, ident, myCosmUnits, nu);
                nu = Game.getNonBuildableUnits();
                getBuildableListInnerCosmetics(list, accountDataHandler, ident, myCosmUnits, nu);
        }
        // Terrain rows carry only terrainTileID; the unit arguments are not used in this branch.
        if (this.b.listMode == EListModes.MAPEDIT_TERRAIN) {
            // master tiles and block tiles come first
            for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
                // Definitions are read by position through keyAt, so row order follows the index
                // order of terrainTileDefinitions within each pass.
                TerrainTileDefinition definition = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));
                if (!definition.obsolete) {
                    if ((LoadTerrain.getTerrainJoinFile().isMasterTile(definition.id))||(LoadTerrain.getTerrainJoinFile().isInBlock(definition.id)==1)) {
                        // The spinner already has its adapter here, since
                        // addMapeditTerrainControls2 sets it in onCreateView before the first
                        // refresh in onViewCreated.
                        if (ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), C_TERRAIN_SELECTOR_ALL) || ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), definition.terrainClassName)) {
                            list.add(new BuildableListDataContainer(null, null, false, false, false, definition.id));
                        }}
                }
            }
            // Second pass: tiles that are neither master tiles nor have isInBlock equal to
            // anything but 0, further narrowed in autotile mode.
            for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
                TerrainTileDefinition definition = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));
                if (!definition.obsolete) {
                    if (!(LoadTerrain.getTerrainJoinFile().isMasterTile(definition.id))&&(LoadTerrain.getTerrainJoinFile().isInBlock(definition.id)==0)) {
                        if (ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), C_TERRAIN_SELECTOR_ALL) || ZTSPacket.cmpString((String) spTerrainType.getSelectedItem(), definition.terrainClassName)) {
                            // In autotile mode tiles reported as transitions are left out.
                            if (!this.b.terrainModeAutotileMode || (!LoadTerrain.getTerrainJoinFile().isTileATransitionToThisTerrainType(definition.id, null))) {
                                list.add(new BuildableListDataContainer(null, null, false, false, false, definition.id));
                            }
                        }
                    }
                }
            }

        }



    }

    /**
     * Looks each type up in the cosmetics table; a type without an entry adds nothing.
     */
    public void getBuildableListInnerCosmetics(ArrayList<BuildableListDataContainer> list, AccountDataHandler accountDataHandler, MapIdent ident, SparseArrayToGson<CosmUnit> myCosmUnits, int[] nu) {
        for (int i : nu) {
            if (myCosmUnits.get(i) != null) {
                if (buildableListAddableByFilters(myCosmUnits.get(i).unitType, ident, accountDataHandler)) {
                    list.add(new BuildableListDataContainer(myCosmUnits.get(i).unitType, null, false, false, false, null));
                }
            }
        }
    }


    /**
     * Adds a plain, never-disabled row for each type in nu that passes the filters, in the order
     * of nu.
     */
    public void getBuildableListInner(ArrayList<BuildableListDataContainer> list, AccountDataHandler accountDataHandler, MapIdent ident, int[] nu) {
        for (int i : nu) {
            if (buildableListAddableByFilters(i, ident, accountDataHandler)) {
                list.add(new BuildableListDataContainer(i, null, false, false, false, null));
            }
        }
    }

    /**
     * Builds a fresh list for any unit, using the unit's own cell as the target and looking the
     * map up by name. A null map ident is only logged and the list is still built, with the
     * FIX-map rule skipped; the list mode still comes from this.b, so b must be set first.
     */
    public ArrayList<BuildableListDataContainer > getBuildableList(boolean isUnitMode, Context context, Unit unit, Player player, Game game) {
        int placeToBuildRow = unit.getSafeRow();
        int placeToBuildCol = unit.getSafeCol();
        ArrayList<BuildableListDataContainer> blist = new ArrayList<>();
        MapIdent ident = Maps.getMap(game.mWorldMap.mapName);
        if (ident == null) {
            if (Defines.isL()) {
                Defines.loge("BuildblefrBuildableList", "NO mapident! for this:" + game.mWorldMap.mapName);
            }
        }
        AccountDataHandler accountDataHandler = new AccountDataHandler(context);
        getBuildableList(isUnitMode, unit, blist, accountDataHandler, player, ident, placeToBuildRow, placeToBuildCol);
        return blist;
    }

    /**
     * Rebuilds buildableList and attaches a new adapter to the active view. In IN_GAME with a
     * factory builder, an empty unit list may switch to technology mode, which is why the unit
     * pass runs before the switch check and the tech pass after it. isFaceSwitchModeAllowed is
     * true only for the first display from onViewCreated.
     */
    public void refreshList(boolean isFaceSwitchModeAllowed) {
        buildableList.clear();
        AccountDataHandler accountDataHandler = new AccountDataHandler(getActivity());
        if (isUnitMode) {
            getBuildableList(isUnitMode, b.builderUnit, buildableList, accountDataHandler, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol);
        }

        // TRY A FACE SWITCH IF NEEDED
        if (b.listMode == EListModes.IN_GAME) {
            if (isUnitMode) {
                if (b.builderUnit.isFactory()) {
                    if (isFaceSwitchModeAllowed) {
                        if (buildableList.size() == 0) {
                            // After the switch isUnitMode is false, so the block below fills the
                            // list with technologies.
                            switchMode();
                        }

                    }
                }
            }
        }

        if (!isUnitMode) {
            getBuildableList(isUnitMode, b.builderUnit, buildableList, accountDataHandler, b.mPlayer, b.mapIdent, b.placeToBuildRow, b.placeToBuildCol);
        }
        BuildableListArrayAdapter buildableListArrayAdapter;

        int buildable_list_item = R.layout.buildable_list_item;
        // The grid item layout is used whenever the grid is the active view.
        if (!isListActive) {buildable_list_item= R.layout.buildable_list_grid_item;}

        // A new adapter on every refresh, so the view shows the current list contents.
        buildableListArrayAdapter = new BuildableListArrayAdapter(getActivity(), buildable_list_item, android.R.id.text1, buildableList, b, mf);

        getThisListView().setAdapter(buildableListArrayAdapter);
        positionToLatestPosition();

    }

    /**
     * Finds the row of the last picked tile in terrain mode, or the last picked unit type in
     * map-edit units and in-game modes, and schedules a scroll there. With repeated values the
     * last match wins; a match at index 0 or no match leaves i_pos at 0 and nothing is scheduled.
     */
    public void positionToLatestPosition() {
        int i_pos = 0;
        int i = 0;
        if (b.listMode == EListModes.MAPEDIT_TERRAIN) {
            if (lastSelected.tileID != null) {
                i = 0;
                for (BuildableListDataContainer clu :buildableList) {
                    if (clu.terrainTileID != null) {
                        if (clu.terrainTileID.equals(lastSelected.tileID)) {
                            i_pos = i;
                        }
                    }
                    i++;
                }
            }
        }
        if ((b.listMode == EListModes.MAPEDIT_UNITS)||(b.listMode == EListModes.IN_GAME)) {
            if (lastSelected.unitType!=null){
                i = 0;
                for (BuildableListDataContainer clu :buildableList) {
                    if (clu.clazz != null) {
                        if (clu.clazz.equals(lastSelected.unitType)) {
                            i_pos = i;
                        }
                    }
                    i++;
                }
            }
        }

        if (i_pos>0){
            timerDelayRunForScroll(200,i_pos);
        }


    }

    /**
     * Posting with a delay runs setSelection after the current refresh has returned; the
     * no-argument Handler binds to the calling thread's looper, here the UI thread. Errors from a
     * view that is gone by then are swallowed.
     */
    public void timerDelayRunForScroll(long delay, final int position) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    getThisListView().setSelection(position);
                } catch (Exception e) {
                }
            }
        }, delay);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The label is set to the mode being left, so in technology mode the button shows the units
     * text and pressing it goes back. It does not refresh; callers run refreshList afterwards.
     */
    public void switchMode() {
        if (isUnitMode) {
            btSelector.setText(R.string.dialog_buildables_units);
        } else {
            btSelector.setText(R.string.dialog_buildables_tech);
        }
        isUnitMode = !isUnitMode;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each new dialog starts on the list form; onViewCreated may flip it to the grid.
        isListActive=true;
        View rootView = inflater.inflate(R.layout.fragment_buildables_list, container);
        // Must run before anything reads b, mf or the listener, since it moves the handed-over
        // values in.
        readStaticParams();
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        // These four calls come before the null check on b because they either ignore b or test
        // it; the calls after it dereference b directly.
        addGridsNBottomButtons(rootView);
        addCloseButton(rootView);
        addCancelProduction(rootView);
        addSearchControls(rootView);
        // Without params there is nothing to list, so the hosting activity is finished.
        if (b == null) {
            Tools.finishActivity(getActivity());
            return rootView;
        }
        // Order matters: addMapeditTerrainControls uses lv and grid found in
        // addGridsNBottomButtons and finds the spinner that addMapeditTerrainControls2 then fills.
        addMapeditTerrainControls(rootView);
        addMapeditUnitsControls(rootView);
        addMapeditTerrainControls2();


        // Slide animations for the list and grid flip in swichGridOrList.
        Animation animIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        Animation animOut =AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
        viewSwitcher.setInAnimation(animIn);
        viewSwitcher.setOutAnimation(animOut);
        return rootView;
    }

    /**
     * Finds both list views and the switcher and wires the view toggle, the unit or tech selector
     * and help. The selector is hidden in cosmetics mode; addMapeditTerrainControls and
     * addMapeditTerrainControls2 may hide it later for other modes.
     */
    public void addGridsNBottomButtons(View rootView) {
        lv = ((AbsListView) rootView.findViewById(android.R.id.list));
        grid = ((AbsListView) rootView.findViewById(R.id.gridView));
        viewSwitcher = ((ViewSwitcher) rootView.findViewById(R.id.viewswitcher));
        btViewSwitch = ((ImageButton) rootView.findViewById(R.id.btViewSwitch));
        btViewSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swichGridOrList(false);
            }
        });
        btSelector = ((Button) rootView.findViewById(R.id.btSelector));
        btSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // switchMode only flips state, so the list is rebuilt right after; false keeps
                // refreshList from switching back on an empty list.
                switchMode();
                refreshList(false);
            }
        });
        btSelector.setVisibility((b != null && b.listMode == EListModes.COSMETICS)  ? View.INVISIBLE : View.VISIBLE);
        ((Button) rootView.findViewById(R.id.btHelp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DocHandler.showHelp(getActivity());
            }
        });
    }

    /**
     * Terrain mode only: replaces the unit or tech selector with the terrain-class spinner,
     * listing *ALL* followed by every terrain class name. Choosing an item stores it in
     * lastSelected and rebuilds the list; positionSpTerrainType then restores the stored choice.
     */
    public void addMapeditTerrainControls2() {
        if (b.listMode == EListModes.MAPEDIT_TERRAIN) {
            btSelector.setVisibility(View.GONE);
            spTerrainType.setVisibility(View.VISIBLE);
            ArrayList<String> terrainTypes = new ArrayList<>();
            terrainTypes.add(C_TERRAIN_SELECTOR_ALL);
            Maps.getAllTerrainTypeNames(terrainTypes);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, terrainTypes);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTerrainType.setAdapter(dataAdapter);
            spTerrainType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Get the value selected by the user
                    lastSelected.terrainTypeChooser = (String) spTerrainType.getAdapter().getItem(i);
                    refreshList(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            positionSpTerrainType();
        }

    }

    /**
     * Shows the race, category and player filters for MAPEDIT_UNITS, ALL_UNITS_N_TECHS and
     * COSMETICS; IN_GAME and MAPEDIT_TERRAIN hide the filter row and never assign those three
     * buttons.
     */
    public void addMapeditUnitsControls(View rootView) {
        LinearLayout llFilters = ((LinearLayout) rootView.findViewById(R.id.llFilters));
        if (b.listMode == EListModes.MAPEDIT_UNITS || (b.listMode == EListModes.ALL_UNITS_N_TECHS)||(b.listMode == EListModes.COSMETICS)) {
            llFilters.setVisibility(View.VISIBLE);
            AssetManager assetManager = getActivity().getAssets();
            addMapeditFilterRace(rootView, assetManager);
            addMapeditFilterItemType(rootView, assetManager);
            addMapeditFilterPlayer(rootView);
        } else {
            llFilters.setVisibility(View.GONE);

        }
    }


    /**
     * Builds the category toggle from the filter categories, each keyed by its category id, or
     * from fixed categories 100 to 103 when there are none. It starts on the remembered category
     * or 101, and a click stores the new key and refreshes.
     */
    public void addMapeditFilterItemType(View rootView, AssetManager assetManager) {
        btItemType = ((ZTSMultiToggleButton) rootView.findViewById(R.id.btItemType));
        int start = lastSelectedCategory;
        if (start==-1) {
            start= 101;
        }
        ArrayList<CategoryHandler.Category> fcat = CategoryHandler.getFilterCategories();
        ZTSMultiToggleButton.StateItem stateItems[];
        if (!fcat.isEmpty()) {
            stateItems=new ZTSMultiToggleButton.StateItem[fcat.size()];
            int i=0;
            for (CategoryHandler.Category c :fcat) {

                // Each state's icon is the texture named by the category's textureID, loaded from
                // the asset base path.
                stateItems[i] = new ZTSMultiToggleButton.StateItem(c.getNiceName(), FileManager.getDrawable(assetManager, Defines.basePath + PreparedTextures.getHolderByIDString(c.textureID).imgName), String.valueOf(c.id));
                i++;
            }

        } else {
            stateItems = new ZTSMultiToggleButton.StateItem[4];
            CategoryHandler.Category cat = CategoryHandler.categories.get(100);
            stateItems[0] = new ZTSMultiToggleButton.StateItem(cat.getNiceName(), FileManager.getDrawable(assetManager, Defines.basePath + cat.imageOn), String.valueOf(cat.id));
            cat = CategoryHandler.categories.get(101);
            stateItems[1] = new ZTSMultiToggleButton.StateItem(cat.getNiceName(), FileManager.getDrawable(assetManager, Defines.basePath + cat.imageOn), String.valueOf(cat.id));
            cat = CategoryHandler.categories.get(102);
            stateItems[2] = new ZTSMultiToggleButton.StateItem(cat.getNiceName(), FileManager.getDrawable(assetManager, Defines.basePath + cat.imageOn), String.valueOf(cat.id));
            cat = CategoryHandler.categories.get(103);
            stateItems[3] = new ZTSMultiToggleButton.StateItem(cat.getNiceName(), FileManager.getDrawable(assetManager, Defines.basePath + cat.imageOn), String.valueOf(cat.id));
        }
        btItemType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastSelectedCategory = Integer.valueOf(btItemType.getCurrentStateKey());
                refreshList(false);
            }
        });
        btItemType.initButton(stateItems, String.valueOf(start));
    }


    /**
     * Only map-edit units mode offers a player choice; each state is keyed by playerIndex and
     * starts on the player last chosen through GameForm.modifyUnitsModeSelectedPlayer, else on key
     * 0.
     */
    public void addMapeditFilterPlayer(View rootView) {
        btPlayer = ((ZTSMultiToggleButton) rootView.findViewById(R.id.btPlayer));
        if (b.listMode == EListModes.MAPEDIT_UNITS) {
            Player[] allplayers = mf.game.players;
            ZTSMultiToggleButton.StateItem[] stateItems = new ZTSMultiToggleButton.StateItem[allplayers.length];
            String selStateKeyIndex = String.valueOf(0);
            for (int i = 0; i < allplayers.length; i++) {
                Drawable playerColorChooserDrawable = BitmapHandler.getPlayerColorChooserDrawable(allplayers[i].getColor());
                stateItems[i] = new ZTSMultiToggleButton.StateItem(allplayers[i].name, playerColorChooserDrawable, String.valueOf(allplayers[i].playerIndex));
                if (GameForm.modifyUnitsModeSelectedPlayer!=null){
                    if (GameForm.modifyUnitsModeSelectedPlayer== allplayers[i]) {
                        selStateKeyIndex = String.valueOf(allplayers[i].playerIndex);
                    }
                }
            }
            btPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current key is turned back into an index into allplayers, and that
                    // player becomes both b.mPlayer and the shared selection for later dialogs.
                    b.mPlayer = allplayers[btPlayer.getStateIndexByKey(btPlayer.getCurrentStateKey())];
                    GameForm.modifyUnitsModeSelectedPlayer = b.mPlayer;
                    refreshList(false);
                }
            });
            btPlayer.initButton(stateItems, selStateKeyIndex);
            btPlayer.setVisibility(View.VISIBLE);

        } else {
            btPlayer.setVisibility(View.GONE);
        }
    }


    /**
     * Only in multi-race games: one state per race keyed by raceID, plus a last All state keyed 0
     * that turns the race filter off. With races of raceID 1 and 2 the keys are 1, 2, 0, and the
     * start key is the remembered race when above 0, else 0.
     */
    public void addMapeditFilterRace(View rootView, AssetManager assetManager) {
        btRace = ((ZTSMultiToggleButton) rootView.findViewById(R.id.btRace));
        btRace.setVisibility((Races.isMultiRaceGame()==true)?View.VISIBLE:View.GONE);
        if (Races.isMultiRaceGame()) {
            ZTSMultiToggleButton.StateItem[] stateItems = new ZTSMultiToggleButton.StateItem[Races.races.size()+1];
            for (int i =0;i<Races.races.size();i++) {
                int key = Races.races.keyAt(i);
                Races.RaceHolder race= Races.races.get(key);
                Drawable icon = FileManager.getDrawable(assetManager, Defines.basePath + race.assetIconName);
                stateItems[i] = new ZTSMultiToggleButton.StateItem(race.name, icon, String.valueOf(race.raceID));
            }
            stateItems[stateItems.length-1] = new ZTSMultiToggleButton.StateItem("All", null, String.valueOf(0));
            int start = 0;
            if (lastSelectedRace>0)  {
                start= lastSelectedRace;
            }
            btRace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastSelectedRace = Integer.valueOf(btRace.getCurrentStateKey());
                    refreshList(false);
                }
            });
            btRace.initButton(stateItems, String.valueOf(start));
        }

    }


    /**
     * Item clicks are wired on both views in every mode, long clicks only outside terrain mode,
     * where rows have a null clazz that the long-click handler unboxes. Outside terrain mode the
     * selector is hidden in map-edit units mode and for builders that are not factories; the
     * players row is hidden in every mode.
     */
    public void addMapeditTerrainControls(View rootView) {
        spTerrainType = ((Spinner) rootView.findViewById(R.id.spTerrainType));
        if (b.listMode == EListModes.MAPEDIT_TERRAIN) {

        } else {
            if (b.listMode== EListModes.MAPEDIT_UNITS   ||  ((b.builderUnit!=null) && (!b.builderUnit.isFactory()))) {
                btSelector.setVisibility(View.GONE);
            }
            AdapterView.OnItemLongClickListener onItemLongClickListener = getOnItemLongClickListener();
            lv.setOnItemLongClickListener(onItemLongClickListener);
            grid.setOnItemLongClickListener(onItemLongClickListener);
        }
        AdapterView.OnItemClickListener onItemClickListener = getOnItemClickListener();
        lv.setOnItemClickListener(onItemClickListener);
        grid.setOnItemClickListener(onItemClickListener);
        LinearLayout llPlayers= ((LinearLayout) rootView.findViewById(R.id.llPlayers));
        llPlayers.setVisibility(View.GONE);

    }
    /**
     * The start button shows the search box and refreshes; the stop button hides it, puts the
     * category toggle back on the remembered category and refreshes.
     */
    private void addSearchControls(View rootView) {
        llSearch = ((LinearLayout) rootView.findViewById(R.id.llSearch));
        edSearch = ((EditText) rootView.findViewById(R.id.edSearch));
        btStopSearch = ((ImageView) rootView.findViewById(R.id.btStopSearch));
        btStartSearch = ((ImageView) rootView.findViewById(R.id.btStartSearch));
        btStopSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchVisibility(false);

                setCategoryToLatest();
                refreshList(false);

            }
        });
        edSearch.addTextChangedListener(new TextWatcher() {
            // One Timer per watcher; it is replaced on each change because a cancelled
            // java.util.Timer cannot schedule new tasks.
            private Timer timer = new Timer();
            private final long DELAY = 1000; // milliseconds

            @Override
            public void afterTextChanged(final Editable s) {
                // restart the delay on every change, refresh only after typing paused
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The TimerTask runs on the timer's own thread, so the refresh is
                                // posted to the UI thread, and skipped when the activity is gone
                                // once the delay ends.
                                Activity activity= getActivity();
                                if (Tools.isActivityAlive(activity)){

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            unselectAllCategoryButtons(null);
                                            refreshList(false);
                                        }
                                    });
                                }
                            }
                        },
                        DELAY
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }
        });
        btStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchVisibility(true);
                refreshList(false);
            }
        });
    }

    public boolean isAnyCategorySelected() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid is shown first when the stored preference asks for it or always in terrain
        // mode, never in cosmetics mode; swichGridOrList flips from the list set in onCreateView
        // and refreshes, else the list is refreshed directly. Both paths allow the in-game switch
        // to technologies on an empty unit list.
        if (b!=null) {
            if ((b.listMode != EListModes.COSMETICS) && (!Prefs.getBool(getActivity(), SettingsFragment.PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST, true)
                    || b.listMode == EListModes.MAPEDIT_TERRAIN)) {
                swichGridOrList(true);
            } else {
                refreshList(true);
            }
        } else {Tools.finishActivity(getActivity());}
    }




    /**
     * Enabled rows go to the listener and are remembered in lastSelected for the next dialog's
     * scroll; the dialog closes when there is no listener or it returns true. Disabled rows open
     * an info dialog with the message from BuildableListArrayAdapter.getAndSetNeedDisable.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        // Set the item click listener to be the current fragment.
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes buildableList directly, which holds because the active view's
                // adapter was built over this same list.
                final BuildableListDataContainer data = buildableList.get(i);
                if (!data.isDisabled()) {
                    boolean dismissDialog = true;
                    if (mOnBuildableClickListener != null) {
                        dismissDialog = mOnBuildableClickListener.onBuildableClick(data, false, false);
                    }
                    // Both fields are overwritten, so after a unit row tileID becomes null and
                    // after a terrain row unitType becomes null.
                    lastSelected.unitType = data.clazz;
                    lastSelected.tileID = data.terrainTileID;
                    if (dismissDialog) {
                        dismiss();
                    }
                } else {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(BuildableListArrayAdapter.getAndSetNeedDisable(mf, data).errorMsg);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.cancel();
                        }
                    });

                    dialog.show();
                }
            }
        };
    }

    /**
     * Shows the unit stats page, then tells the listener with isLongClick true and ignores its
     * answer; returning true consumes the long press so no normal click follows.
     */
    public AdapterView.OnItemLongClickListener getOnItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final BuildableListDataContainer data = buildableList.get(i);
                int unitType = data.clazz;
                DocHandler.showUnitStatsHTML(getActivity(), unitType, null);
                if (mOnBuildableClickListener != null) {
                    mOnBuildableClickListener.onBuildableClick(data, true, false);
                }

                return true;
            }
        };
    }

    /**
     * A slot that is null leaves the matching instance field as it was.
     */
    public void readStaticParams() {
        if (staticB != null) {
            this.b = staticB;
            staticB = null;
        }
        if (staticOnBuildableClickListener != null) {
            this.mOnBuildableClickListener = staticOnBuildableClickListener;
            staticOnBuildableClickListener = null;
        }
        if (staticMf != null) {
            this.mf = staticMf;
            staticMf = null;
        }
    }

    /**
     * Selects the spinner item equal to the remembered terrain class, or item 0, which is *ALL*,
     * when none is remembered or the name is no longer offered.
     */
    public void positionSpTerrainType() {
        int x = 0;
        if (lastSelected.terrainTypeChooser != null) {
            for (int i = 0; i < spTerrainType.getAdapter().getCount(); i++) {
                String nametile = (String) spTerrainType.getAdapter().getItem(i);
                if (ZTSPacket.cmpString(lastSelected.terrainTypeChooser, nametile)) {
                    x = i;
                    break;
                }
            }
        }
        spTerrainType.setSelection(x);
    }

    /**
     * The close button is optional in the layout; when present it dismisses the dialog.
     */
    private void addCloseButton(View rootView) {
        View btClose = rootView.findViewById(R.id.btClose);
        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialog().dismiss();
                }
            });
        }
    }

    /**
     * The cancel-production link is shown only when b asks for it; its confirmation calls the
     * listener with a null buildable and isCancelProduction true, and the listener's answer
     * decides whether this dialog closes as well.
     */
    private void addCancelProduction(View rootView) {
       View txtHelp = rootView.findViewById(R.id.txtCancelProduction);
       if (txtHelp != null) {

           if (b != null && b.showCancelProduction){

               txtHelp.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                       dialog.txtTitle.setText(R.string.ZTS_Information);
                       dialog.txtMsg.setText(R.string.dialog_buildables_cancel_production_confirm);
                       dialog.btOK.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               boolean dismissDialog = mOnBuildableClickListener.onBuildableClick(null, false, true);
                               dialog.cancel();
                               if (dismissDialog) {
                                   dismiss();
                               }
                           }
                       });

                       dialog.show();
                   }
               });}
           else {
               txtHelp.setVisibility(View.GONE);
           }
       }
    }
    /**
     * Bundle key written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Flips the static isListActive before refreshing, so refreshList picks the layout and the
     * AbsListView that match the view being shown. viewSwitcher.showNext assumes the list is its
     * first child and the grid its second. The preference is written for every mode except
     * COSMETICS and MAPEDIT_TERRAIN.
     */
    private void swichGridOrList(boolean isFaceSwitchModeAllowed) {
        isListActive=!isListActive;
        viewSwitcher.showNext();
        refreshList(isFaceSwitchModeAllowed);
        if (b.listMode != EListModes.COSMETICS && b.listMode != EListModes.MAPEDIT_TERRAIN) {
            Prefs.setBool(getActivity(), SettingsFragment.PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST, isListActive);
        }

        // The icon shows the form a press switches to: the grid icon while the list is active, the
        // list icon while the grid is.
        btViewSwitch.setImageResource((isListActive)?R.drawable.ic_buildablelist_gridview:R.drawable.ic_buildablelist_listview);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Transparent-theme dialog on a black backdrop with alpha 130 of 255, about half opaque,
        // sized to its content, centred and closed by a touch outside.
        Dialog dialog=new Dialog(getActivity(), R.style.Theme_Transparent_Light);
        View inflatedView = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_buildables_list,null);
        Drawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        dialog.getWindow().setContentView(inflatedView);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }



    /**
     * Swaps the start button for the search box and its stop button and back; isPassesStringFilter
     * reads the box's visibility, so hiding it turns the text filter off without clearing the
     * text.
     */
    private void setSearchVisibility(boolean on) {
        btStartSearch.setVisibility((!on) ? View.VISIBLE : View.GONE);
        btStopSearch.setVisibility((!on) ? View.GONE : View.VISIBLE);
        edSearch.setVisibility((!on) ? View.GONE : View.VISIBLE);
        if (on) {
            unselectAllCategoryButtons(null);
        }
        edSearch.requestFocus();
    }


    private boolean isSearchVisibile() {
        return (edSearch.getVisibility()==View.VISIBLE);
    }

    public void unselectAllCategoryButtons(View butonNotToFlip) {

    }

    /**
     * Two-state ON or OFF toggle for one category, starting ON when it is the remembered category.
     */
    private void initFilterButton(int category, AssetManager assetManager, ZTSMultiToggleButton button) {
        initFilterButton(category,assetManager,button,(lastSelectedCategory) == category);
    }
    private void initFilterButton(int category, AssetManager assetManager, ZTSMultiToggleButton button,boolean isSelected) {
        ZTSMultiToggleButton.StateItem[] stateItems = new ZTSMultiToggleButton.StateItem[2];
        CategoryHandler.Category cat = CategoryHandler.categories.get(category);
        // The category id is kept as the tag so the click handler can read it back.
        button.setTag(category);
        Drawable normal_ = FileManager.getDrawable(assetManager, Defines.basePath + cat.imageOn);
        Drawable pressed_ = FileManager.getDrawable(assetManager, Defines.basePath + cat.imageOff);
        stateItems[0] = new ZTSMultiToggleButton.StateItem("", normal_, "ON");
        stateItems[1] = new ZTSMultiToggleButton.StateItem("", pressed_, "OFF");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click forces the pressed button to ON, stores its category as the remembered
                // one and rebuilds the list.
                ZTSMultiToggleButton button_ = (ZTSMultiToggleButton) view;
                button_.toStateByKey("ON");
                Integer tag = (Integer) button_.getTag();
                if (tag != null) lastSelectedCategory = tag;
                unselectAllCategoryButtons(view);
                refreshList(false);


            }
        });
        button.initButton(stateItems, isSelected==true?"ON":"OFF");


    }
    /**
     * Puts the category toggle back on the remembered category, storing 101 first when none is
     * remembered; it does nothing while the toggle is unassigned, as in IN_GAME and terrain modes.
     */
    public void setCategoryToLatest() {
        if (btItemType!=null) {
            if (lastSelectedCategory==-1) {
                lastSelectedCategory= 101;
            }
            btItemType.toStateByKey(String.valueOf(lastSelectedCategory));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a valid position is saved, so onCreateView restores nothing when no row was
        // activated.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Applies to whichever view is active at call time; the other view keeps its own choice mode.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getThisListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the previously activated row; any other position is checked in
        // the active view, and the new value is stored either way.
        if (position == ListView.INVALID_POSITION) {
            getThisListView().setItemChecked(mActivatedPosition, false);
        } else {
            getThisListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }
}
