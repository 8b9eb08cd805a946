/*
 * Loads unit definitions from JSON assets into the shared Ui.unitDefinitions map, then turns the
 * name-based trn fields of units into runtime ids. Loading starts in loadUnitDefinitions, which
 * resets shared state and reads plain JSON files first and zip archives second. Each definition
 * comes from a parsed-object cache or from Gson, is stored under its unitType, and then has its
 * sounds, arrow sprites, visuals and decor sprites resolved. Most bad names are recorded as text
 * in throwLoadUnitDefinitionException or Unit.translateAllJsonNamingsErrors, so loading continues
 * past them, while a missing unit file or an unknown similarAtJoin name throws. The translate
 * methods work on Unit objects and can pull lists from other units' samples through copyFromUnit
 * templates, with recursive bonus and terrain template chains cut off past depth 10.
 */
package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.PreparedSprites.ETargetedLayers;
import com.tellevan.strategylibrary.Ui.UiUnit.ArrowSprite;
import com.tellevan.strategylibrary.Ui.UiUnit.SoundPacks;
import com.tellevan.strategylibrary.Ui.UiUnit.UiDefinition;
import com.tellevan.strategylibrary.Ui.UiUnit.UiUnitMultiTiled;
import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.Unit.Bonus;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.Unit.UnitList;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadBuilders.BuilderDef;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.cache.FileObjPair;
import com.tellevan.strategylibrary.files.cache.ParsedJsonHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Holds only static members, so every caller shares one load state kept here and in Ui, Unit and
 * the other static registries it writes to.
 */
public class LoadUnitDefinitions {
    /**
     * Collects generated script text across every loadUnitDefinition call that computed a content
     * key while CACHE_GENERATE_INCODE_SCRIPTS is on; loadUnitDefintionsInit does not reset it, so
     * the text keeps growing across repeated loads.
     */
    public static String CACHE_SCRIPT = "";
    /**
     * Shared error collector for the loading steps; loadUnitDefintionsInit clears it, and the
     * resolve steps append a message for each name they cannot resolve instead of throwing.
     */
    public static ThrowedExceptions throwLoadUnitDefinitionException = new ThrowedExceptions();

    /**
     * Walks the sparse map by index and reads each stored key, so every loaded definition is
     * visited exactly once no matter how sparse the unitType keys are.
     */
    public static void loadUnitDefinitionFillReferences() {
        for (int i = 0; i < Ui.unitDefinitions.size(); i++) {
            int key = Ui.unitDefinitions.keyAt(i);
            loadUnitDefinitionFillReferencesItem(key);
        }
    }

    /**
     * Fills uiDefinition.similarAtJoinID from the similarAtJoin names, but only while the id array
     * is still null, so a second call on the same definition does nothing. Any name that
     * Unit.translateUnit cannot resolve throws and stops the whole fill pass, so all unit types
     * must be registered before this runs.
     */
    public static void loadUnitDefinitionFillReferencesItem(int key) {
        Ui.UiUnit.UnitDefinition unitDefinition = Ui.unitDefinitions.get(key);

        //<editor-fold desc="similarAtJoinID">
        if (unitDefinition.uiDefinition != null && unitDefinition.uiDefinition.similarAtJoinID == null && unitDefinition.uiDefinition.similarAtJoin != null) {
            // The id array has the same length and order as the name array: slot i holds the id of
            // similarAtJoin[i].
            unitDefinition.uiDefinition.similarAtJoinID = new int[unitDefinition.uiDefinition.similarAtJoin.length];
            for (int i1 = 0; i1 < unitDefinition.uiDefinition.similarAtJoin.length; i1++) {
                String similarName = unitDefinition.uiDefinition.similarAtJoin[i1];
                int ut = Unit.translateUnit(similarName);
                // Unlike the other lookups in this class, an unknown name here is fatal rather
                // than recorded and skipped.
                if (ut==-1) throw new RuntimeException("BAD CALL - initialize unit type array first! OR! there is no such UNIT TYPE in the game!:"+similarName);
                unitDefinition.uiDefinition.similarAtJoinID[i1] = ut;
            }
        }
        //</editor-fold>
    }

    /**
     * Entry point for a full load: state is reset first so definitions from an earlier load never
     * mix with the new ones, then every name listed in the "units" asset folder is handed on. The
     * Log.e calls only mark timing points.
     */
    public static void loadUnitDefinitions(AssetManager assetManager, GameForm.OnLoadProgressListener listener) {
        loadUnitDefintionsInit();
        Log.e("Load Time","loadUnitDefinitions start");

        // The folder listing is passed as is; filtering of zip archives and of the excluded
        // template names happens further down.
        loadUnitDefinitionsUnits(assetManager, listener, FileManager.listAssetFileNames(assetManager, "units"));
        Log.e("Load Time","loadUnitDefinitions unit types");
        Log.e("Load Time","loadUnitDefinitions fixed_builds");
    }

    public static void loadUnitDefinitionsUnits(AssetManager assetManager, GameForm.OnLoadProgressListener listener, String[] unitFileNames) {
        // Read once and passed along to every loadUnitDefinition call of this load.
        boolean isModder =  AccountFragment.isUserModder();

        // Plain JSON files load first and are the only ones that drive the progress listener;
        // archives follow. Both kinds store their result under unitType in the same map.
        loadUnitDefinitionsNonZippedUnits(assetManager, listener, unitFileNames, isModder);

        loadUnitDefinitionsZippedUnits(assetManager, unitFileNames, isModder);
    }

    /**
     * Rebuilds Unit.allUnitTypes from the unitType of every stored definition in key order; for
     * example, definitions under keys 3 and 7 give [3, 7] before the merge. The counter c always
     * moves in step with i.
     */
    public static void loadUnitDefinitionsFillArrays() {
        Unit.allUnitTypes = new int[Ui.unitDefinitions.size()];
        for (int i = 0, c = 0; i < Ui.unitDefinitions.size(); i++) {
            int key = Ui.unitDefinitions.keyAt(i);
            Ui.UiUnit.UnitDefinition unitDefinition = Ui.unitDefinitions.get(key);
            Unit.allUnitTypes[c] = unitDefinition.unitType;
            c++;
        }
        // The array is then replaced by ZTSPacket.arrayMergeSafe's combination with the types
        // reported by Game.units, so this must run after both sources are filled.
        Unit.allUnitTypes = ZTSPacket.arrayMergeSafe(Unit.allUnitTypes, Game.units.getAllUnitTypes());
    }

    /**
     * Treats any listed name that contains "zip" anywhere as an archive. Each text file inside
     * goes through the same exclusion filter and is loaded with its content passed as jsonText, so
     * loadUnitDefinition does not read the asset again.
     */
    public static void loadUnitDefinitionsZippedUnits(AssetManager assetManager, String[] unitFileNames, boolean isModder) {
        for (String s : unitFileNames) {
            if (s.contains("zip")){

                // The archive path is Defines.unitsPath followed by the listed name.
                for(ZTSPacket.Zip.TextFileListItem textFileListItem : FileManager.unzipMultipleTextFiles(assetManager, Defines.unitsPath+s)){
                    if (isNotFakeBuilding(textFileListItem.fileName)) loadUnitDefinition(assetManager, textFileListItem.fileName, textFileListItem.fileContent, isModder);
                }
            }
        }
    }

    /**
     * Loads every listed name that is neither an archive nor one of the excluded template files,
     * reporting progress as it goes. The percentage divides by the full listing length, archives
     * and excluded names included.
     */
    public static void loadUnitDefinitionsNonZippedUnits(AssetManager assetManager, GameForm.OnLoadProgressListener listener, String[] unitFileNames, boolean isModder) {


        //<editor-fold desc="progress listener animation">
        String loadUnitDefsStr = Lang.getString(R.string.splash_game_loading_udefs);
        // Last percentage sent to the listener; reports are throttled against it.
        double lastLoadValue = 0;
        // Counts loaded files only; skipped names do not advance it.
        int i = 0;
        //</editor-fold>
        for (String fn : unitFileNames) {
            if (isNotFakeBuilding(fn) && !fn.contains("zip")) {
                loadUnitDefinition(assetManager, fn, null, isModder);

                //<editor-fold desc="progress listener animation">
                i++;
                // i*100/length is integer division, so floor already receives a whole number: 7 of
                // 30 files gives 700/30 = 23, which becomes 23.0.
                double floor = Math.floor(i*100/ unitFileNames.length);
                if (listener != null) {
                    // A report goes out only when the percentage has risen by more than 3 points
                    // since the last one; starting from 0, a value of 3.0 is not sent but 4.0 is,
                    // and its text reads like "... 4.0%".
                    if (lastLoadValue +3 < floor ) {
                        lastLoadValue = floor;
                        listener.onLoadProgress(loadUnitDefsStr +" "+ floor +"%");
                    }
                }
                //</editor-fold>
            }
        }
    }

    /**
     * Returns false for four fixed JSON file names compared with ZTSPacket.cmpString, so those
     * files are never loaded as units, whether plain or inside an archive.
     */
    private static boolean isNotFakeBuilding(String fn) {
        return   !ZTSPacket.cmpString(fn, "unit_default_1x1_carry.json")
                && !ZTSPacket.cmpString(fn, "unit_default_1x1_no_carry.json")
                && !ZTSPacket.cmpString(fn, "unit_default_3x3_carry.json")
                && !ZTSPacket.cmpString(fn, "unit_default_1x1_carry64.json");
    }

    /**
     * Must run before any definitions are loaded. It resets the injection result, clears the error
     * collector, and empties the existing map rather than replacing it, so the same map object
     * stays in place once it exists; a new one is created only on the first call.
     */
    static public void loadUnitDefintionsInit() {
        Ui.unitInjectionResult = null;
        if (Ui.unitDefinitions != null) {
            Ui.unitDefinitions.clear();
        } else {
            Ui.unitDefinitions = new SparseArrayToGsonUnitDefinition();
        }
        throwLoadUnitDefinitionException.clear();

    }

    /**
     * Gets a definition from up to three sources in order. The cache looked up by name alone is
     * used when nothing is modded and CACHE_ALL_CACHE_VALID is set. Next comes the cache looked up
     * by name plus content key when nothing is modded. Last, Gson parses the text. The text is
     * read from assets only when the caller passed none and the name-only lookup missed.
     */
    static public void loadUnitDefinition(AssetManager assetManager, String sourceName, String jsonText, boolean isModder) {
        // Stays 0 unless the keyed cache lookup ran, and that 0 later decides whether a script is
        // generated.
        long contentKey = 0;
        Ui.UiUnit.UnitDefinition unitDefinition = null;
        // A hit here skips reading the file at all, since no content check is made.
        if (!FileManager.isModded() && Defines.CACHE_ALL_CACHE_VALID){
            unitDefinition = (Ui.UiUnit.UnitDefinition) ParsedJsonHandler.getFileObjPairObjectNoCheck(FileObjPair.EType.UNIT, sourceName);
        }
        if (unitDefinition == null){

            // Null or empty text means the asset file is read; a missing file throws from
            // getUnitDefinitionJson and ends the load.
            if(ZTSPacket.isStrEmpty(jsonText)) jsonText = getUnitDefinitionJson(assetManager, sourceName);
            if(!FileManager.isModded()){
                // The content key is the text length; a 1532-character file gives key 1532.
                contentKey = jsonText.length();
                unitDefinition = (Ui.UiUnit.UnitDefinition) ParsedJsonHandler.getFileObjPairObject(FileObjPair.EType.UNIT, sourceName, contentKey);
            }
        }

        if (unitDefinition == null) {
            Gson gson = new Gson();


            try {
                unitDefinition = gson.fromJson(jsonText, Ui.UiUnit.UnitDefinition.class);
            } catch (Exception e) {
                // A parse failure records the source name and the start of the stack trace, then
                // returns without storing anything, so the unit is simply absent from the map.
                throwLoadUnitDefinitionException.append("loadUnitDefinition Json ERROR: " + sourceName + " x:" +Log.getStackTraceString(e).substring(0,40)+"..." );
                return;
            }
        }
        // Scripts are generated only when a content key was computed. Cache hits by name alone and
        // modded loads leave contentKey at 0 and are skipped.
        if (Defines.CACHE_GENERATE_INCODE_SCRIPTS && contentKey>0 ) CACHE_SCRIPT+= Generator.INSTANCE.generateScript(FileObjPair.EType.UNIT, sourceName, contentKey, unitDefinition);

        // Hands over to the overload that stores the definition and resolves its references.
        loadUnitDefinition(assetManager, unitDefinition);
    }

    /**
     * Does nothing for null. Otherwise it stores the definition under its unitType, so a later
     * definition with the same unitType takes that key, and then resolves the definition's name
     * references.
     */
    static public void loadUnitDefinition(AssetManager assetManager, UnitDefinition unitDefinition) {
        if (unitDefinition == null) return;

        Ui.unitDefinitions.append(unitDefinition.unitType, unitDefinition);
        loadUnitDefinitionCommon(unitDefinition);
    }

    /**
     * Resolves sounds and arrow sprites, which do not need uiDefinition, and then the visuals and
     * decor sprites, which do. A definition without uiDefinition is kept in the map but only gets
     * an error recorded for the second group.
     */
    public static void loadUnitDefinitionCommon(UnitDefinition unitDefinition) {
        loadUnitSoundDefinition(unitDefinition);

        loadUnitArrowSpriteDefinitions(unitDefinition);

        // Visuals are built before the decor sprites; the decor steps only translate sprite names
        // and do not depend on the visuals.
        if (unitDefinition.uiDefinition != null) {
            loadUnitUiVisuals(unitDefinition);
            loadUnitUiMoveDecorSprite(unitDefinition);
            loadUnitUiMendDecorSprite(unitDefinition);
            loadUnitUiSpellcastDecorSprite(unitDefinition);
            loadUnitUiAttackDecorSprite(unitDefinition);
        } else {
            throwLoadUnitDefinitionException.append("ERROR unit has no uiDefinition :  " + unitDefinition.unitTypeName);
        }
    }

    /**
     * Accepts two alternative field names for the same target, decorMoveSpriteID. When both are
     * set, trnDecorMoveSpriteID is applied second and its result wins. An empty or null name
     * leaves the id untouched.
     */
    public static void loadUnitUiMoveDecorSprite(UnitDefinition unitDefinition) {
        if(!ZTSPacket.isStrEmpty(unitDefinition.uiDefinition.trnMoveDecorSpriteID)){
            unitDefinition.uiDefinition.decorMoveSpriteID = PreparedSprites.translateSpriteIDString(unitDefinition.uiDefinition.trnMoveDecorSpriteID);
            if (unitDefinition.uiDefinition.decorMoveSpriteID==-1) {
                throwLoadUnitDefinitionException.append("Unit load:"+unitDefinition.unitTypeName+" trnMoveDecorSpriteID load: sprite not found: "+unitDefinition.uiDefinition.trnMoveDecorSpriteID);
                // An unknown sprite name is recorded, and the id is then set to 0 so later code
                // never sees the -1 returned for a missing sprite.
                unitDefinition.uiDefinition.decorMoveSpriteID = 0;
            }
        }
        if(!ZTSPacket.isStrEmpty(unitDefinition.uiDefinition.trnDecorMoveSpriteID)){
            unitDefinition.uiDefinition.decorMoveSpriteID = PreparedSprites.translateSpriteIDString(unitDefinition.uiDefinition.trnDecorMoveSpriteID);
            if (unitDefinition.uiDefinition.decorMoveSpriteID==-1) {
                throwLoadUnitDefinitionException.append("Unit load:"+unitDefinition.unitTypeName+" trnDecorMoveSpriteID load: sprite not found: "+unitDefinition.uiDefinition.trnDecorMoveSpriteID);
                unitDefinition.uiDefinition.decorMoveSpriteID = 0;
            }
        }
    }
    /**
     * Same pattern for the attack decor: the name is translated, and an unknown name is recorded
     * and falls back to id 0.
     */
    public static void loadUnitUiAttackDecorSprite(UnitDefinition unitDefinition) {
        if(!ZTSPacket.isStrEmpty(unitDefinition.uiDefinition.trnDecorAttackSpriteID)){
            unitDefinition.uiDefinition.decorAttackSpriteID = PreparedSprites.translateSpriteIDString(unitDefinition.uiDefinition.trnDecorAttackSpriteID);
            if (unitDefinition.uiDefinition.decorAttackSpriteID==-1) {
                throwLoadUnitDefinitionException.append("Unit load:"+unitDefinition.unitTypeName+" trnAttackDecorSpriteID load: sprite not found: "+unitDefinition.uiDefinition.trnDecorAttackSpriteID);
                unitDefinition.uiDefinition.decorAttackSpriteID = 0;
            }
        }
    }
    /**
     * Same pattern for the mend decor sprite, with the same fallback to 0 when the name is
     * unknown.
     */
    public static void loadUnitUiMendDecorSprite(UnitDefinition unitDefinition) {
        if(!ZTSPacket.isStrEmpty(unitDefinition.uiDefinition.trnDecorMendSpriteID)){
            unitDefinition.uiDefinition.decorMendSpriteID = PreparedSprites.translateSpriteIDString(unitDefinition.uiDefinition.trnDecorMendSpriteID);
            if (unitDefinition.uiDefinition.decorMendSpriteID==-1) {
                throwLoadUnitDefinitionException.append("Unit load:"+unitDefinition.unitTypeName+" trnMendDecorSpriteID load: sprite not found: "+unitDefinition.uiDefinition.trnDecorMendSpriteID);
                unitDefinition.uiDefinition.decorMendSpriteID = 0;
            }
        }
    }

    /**
     * Same pattern for the spellcast decor sprite, with the same fallback to 0 when the name is
     * unknown.
     */
    public static void loadUnitUiSpellcastDecorSprite(UnitDefinition unitDefinition) {
        if(!ZTSPacket.isStrEmpty(unitDefinition.uiDefinition.trnDecorSpellcastSpriteID)){
            unitDefinition.uiDefinition.decorSpellcastSpriteID = PreparedSprites.translateSpriteIDString(unitDefinition.uiDefinition.trnDecorSpellcastSpriteID);
            if (unitDefinition.uiDefinition.decorSpellcastSpriteID==-1) {
                throwLoadUnitDefinitionException.append("Unit load:"+unitDefinition.unitTypeName+" trnSpellcastDecorSpriteID load: sprite not found: "+unitDefinition.uiDefinition.trnDecorSpellcastSpriteID);
                unitDefinition.uiDefinition.decorSpellcastSpriteID = 0;
            }
        }
    }

    /**
     * Builds one UiUnitMultiTiled per visual in list order, and each visual may inherit from the
     * one before it. An imageDefShort preset stands in for missing parts. Parts still missing are
     * cloned from the previous visual with their crop shifted right by the current auto shift. A
     * part with a missing crop copies the crop of the same index from the previous visual, also
     * shifted. Every part gets a fresh texture id registered with PreparedTextures.
     */
    public static void loadUnitUiVisuals(UnitDefinition unitDefinition) {
        if (unitDefinition.uiDefinition.visuals == null) {
            throwLoadUnitDefinitionException.append("ERROR unit has no uiDefinition or visuals array:  " + unitDefinition.unitTypeName);
        } else {
            Gson gson = new Gson();

            UiDefinition.UiVisual prevVisual = null;
            // The animation stage index equals the visual's position in the list: 0 for the first,
            // 1 for the second, and so on.
            int currentSpriteAnimStageIndex = 0;
            // Keeps the shift set by the most recent visual with a positive autoSpriteShift, so
            // later inheriting visuals keep using it until another positive value replaces it.
            int autoShiftAmount = 0;
            for (UiDefinition.UiVisual visual : unitDefinition.uiDefinition.visuals) {

                ArrayList<UiUnitMultiTiled.ImagePart> uiImmages = new ArrayList<>();
                UiDefinition.UiImageDefPart cloneUiImageDefPart;
                // The preset is used only when no explicit parts are given; explicit parts always
                // take priority.
                if (visual.imageDefParts == null && visual.imageDefShort != null) {
                    visual.imageDefParts = genImageDefPartFromShort(visual.imageDefShort);
                }

                // If the first visual has no parts there is nothing to inherit, so the whole
                // visuals load stops; visuals processed earlier keep their built objects.
                if (visual.imageDefParts == null) {
                    if (prevVisual == null) {
                        throwLoadUnitDefinitionException.append("ERROR: unit definition file missing imageDefParts definition on previous visual: " + visual.imgName);
                        return;
                    }
                    // The inherited array has as many parts as the previous visual. For example, a
                    // previous crop of (0,0,64,64) with an auto shift of 64 becomes (64,0,128,64);
                    // only left and right move, top and bottom stay.
                    visual.imageDefParts = new UiDefinition.UiImageDefPart[prevVisual.imageDefParts.length];
                    for (int k = 0, imageDefPartLength = prevVisual.imageDefParts.length; k < imageDefPartLength; k++) {
                        cloneUiImageDefPart = new UiDefinition.UiImageDefPart();
                        visual.imageDefParts[k] = prevVisual.imageDefParts[k].clone();
                    }
                    for (UiDefinition.UiImageDefPart uiImageDefPart : visual.imageDefParts) {
                        uiImageDefPart.cropToRect.left += autoShiftAmount;
                        uiImageDefPart.cropToRect.right += autoShiftAmount;
                    }

                }
                int partIndex = 0;
                // partIndex follows the loop position so that a missing crop can be taken from the
                // previous visual's part at the same index, which needs the previous visual to
                // have at least as many parts.
                for (UiDefinition.UiImageDefPart uiImageDefPart : visual.imageDefParts) {
                    // Every part of every visual gets its own new texture id, inherited parts
                    // included, so textures are never shared between visuals or stages.
                    uiImageDefPart.imgPartPrepTextureID = PreparedTextures.nextID();

                    // A missing crop on the first visual has no source to copy from, so the
                    // visuals load stops with an error.
                    if (uiImageDefPart.cropToRect == null) {
                        if (prevVisual == null) {
                            throwLoadUnitDefinitionException.append("ERROR: unit definition file missing croprect definition on previous unit immage: " + visual.imgName);
                            return;
                        }
                        Rect rect = prevVisual.imageDefParts[partIndex].cropToRect;
                        uiImageDefPart.cropToRect = new Rect(rect.left + autoShiftAmount, rect.top, rect.right + autoShiftAmount, rect.bottom);
                    }
                    // Registers the texture for this part: the visual's image and column count,
                    // cropped to the part's rectangle.
                    PreparedTextures.add(uiImageDefPart.imgPartPrepTextureID
                            , visual.imgName, visual.imgColumns, true, uiImageDefPart.cropToRect, null, null);

                    // The frame duration and image URI live on the visual, so they are copied to
                    // each part's texture holder after registration.
                    PreparedTextures.getHolder(uiImageDefPart.imgPartPrepTextureID).animFrameDuration = visual.animFrameDuration;
                    PreparedTextures.getHolder(uiImageDefPart.imgPartPrepTextureID).imgURI = visual.imgURI;
                    // The same texture id is passed in both id positions. Layer, row and column
                    // shift, clickability and the visual's indicator shift are taken per part.
                    uiImmages.add(new UiUnitMultiTiled.ImagePart(uiImageDefPart.imgPartPrepTextureID
                            , uiImageDefPart.imgPartPrepTextureID, uiImageDefPart.layer
                            , uiImageDefPart.shiftRow, uiImageDefPart.shiftCol
                            , uiImageDefPart.clickable, visual.shiftIndicatorsDown));
                    partIndex++;
                }

                // The stage index ties this visual to its position in the unit's sprite animation.
                visual.uiUnitMultiTiled = new UiUnitMultiTiled(uiImmages, currentSpriteAnimStageIndex);
                currentSpriteAnimStageIndex++;
                // A zero or negative autoSpriteShift leaves the current shift unchanged instead of
                // resetting it.
                if (visual.autoSpriteShift > 0) {
                    autoShiftAmount = visual.autoSpriteShift;
                }
                // Becomes the source for inheritance by the next visual, after its own inherited
                // parts and crops are filled in.
                prevVisual = visual;
            }
        }
    }

    /**
     * Resolves each arrow sprite name to a sprite id. An unknown name is recorded and leaves that
     * entry's spriteId as it was loaded, and the rest of the list is still processed.
     */
    public static void loadUnitArrowSpriteDefinitions(UnitDefinition unitDefinition) {
        if (unitDefinition.arrowSpriteDefinition != null) {
            for (ArrowSprite arrowSprite : unitDefinition.arrowSpriteDefinition.arrowSprites) {
                int translateSpriteIDString = PreparedSprites.translateSpriteIDString(arrowSprite.spriteName);
                if (translateSpriteIDString > -1) {
                    arrowSprite.spriteId = translateSpriteIDString;
                } else {
                    throwLoadUnitDefinitionException.append("ERROR: Invalid Arrow srite name: " + arrowSprite.spriteName + " at unit:" + unitDefinition.unitTypeName);
                }
            }
        }
    }

    /**
     * Resolves each sound pack name through LoadSounds. An unknown name is recorded and leaves
     * that pack's soundPackId as loaded.
     */
    public static void loadUnitSoundDefinition(UnitDefinition unitDefinition) {
        if (unitDefinition.soundDefinition != null) {
            for (SoundPacks soundPack : unitDefinition.soundDefinition.soundPacks) {
                int translateSoundPackIDString = LoadSounds.translateSoundPackIDString(soundPack.packName);
                if (translateSoundPackIDString > -1) {
                    soundPack.soundPackId = translateSoundPackIDString;
                } else {
                    throwLoadUnitDefinitionException.append("ERROR: Invalid Soundpackname: " + soundPack.packName + " at unit:" + unitDefinition.unitTypeName);
                }
            }
        }
    }

    /**
     * Expands a preset into explicit image parts, with sizes in multiples of the tile size T =
     * Defines.MAP_TILE_PIXELS. NORMAL_1x1 gives one clickable T by T part on the UNITS layer, and
     * NORMAL_COL2_2x1 gives one clickable part 2T wide and T high. The OVERLAP presets split the
     * image into a top row drawn one row higher on the OVERLAPS layer, not clickable, and a bottom
     * row on UNITS that is clickable.
     */
    private static UiDefinition.UiImageDefPart[] genImageDefPartFromShort(UiDefinition.UiVisual.EImageDefShort imageDefShort) {
        switch (imageDefShort) {
            case NORMAL_1x1: {
                UiDefinition.UiImageDefPart[] uiImageDefPart = new UiDefinition.UiImageDefPart[]{new UiDefinition.UiImageDefPart()};
                uiImageDefPart[0].cropToRect = new Rect(0, 0, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS);
                uiImageDefPart[0].layer = ETargetedLayers.UNITS;
                uiImageDefPart[0].shiftCol = 0;
                uiImageDefPart[0].shiftRow = 0;
                uiImageDefPart[0].clickable = true;
                return uiImageDefPart;
            }
            case NORMAL_COL2_2x1: {
                UiDefinition.UiImageDefPart[] uiImageDefPart = new UiDefinition.UiImageDefPart[]{new UiDefinition.UiImageDefPart()};
                uiImageDefPart[0].cropToRect = new Rect(0, 0, Defines.MAP_TILE_PIXELS * 2, Defines.MAP_TILE_PIXELS);
                uiImageDefPart[0].layer = ETargetedLayers.UNITS;
                uiImageDefPart[0].shiftCol = 0;
                uiImageDefPart[0].shiftRow = 0;
                uiImageDefPart[0].clickable = true;
                return uiImageDefPart;
            }
            case OVERLAP_COL2_2x2: {
                // The top strip crops (0,0,2T,T) and is shifted up by one row; the bottom strip
                // crops (0,T,2T,2T) and sits on the unit's own tile row.
                UiDefinition.UiImageDefPart[] uiImageDefPart = new UiDefinition.UiImageDefPart[2];
                uiImageDefPart[0] = new UiDefinition.UiImageDefPart();
                uiImageDefPart[0].cropToRect = new Rect(0, 0, Defines.MAP_TILE_PIXELS * 2, Defines.MAP_TILE_PIXELS);
                uiImageDefPart[0].layer = ETargetedLayers.OVERLAPS;
                uiImageDefPart[0].shiftCol = 0;
                uiImageDefPart[0].shiftRow = -1;
                uiImageDefPart[0].clickable = false;
                uiImageDefPart[1] = new UiDefinition.UiImageDefPart();
                uiImageDefPart[1].cropToRect = new Rect(0, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS * 2, Defines.MAP_TILE_PIXELS * 2);
                uiImageDefPart[1].layer = ETargetedLayers.UNITS;
                uiImageDefPart[1].shiftCol = 0;
                uiImageDefPart[1].shiftRow = 0;
                uiImageDefPart[1].clickable = true;
                return uiImageDefPart;
            }
            case OVERLAP_1x2: {
                // Same split as the two-column overlap but one tile wide: the top strip crops
                // (0,0,T,T) and the bottom strip crops (0,T,T,2T).
                UiDefinition.UiImageDefPart[] uiImageDefPart = new UiDefinition.UiImageDefPart[2];
                uiImageDefPart[0] = new UiDefinition.UiImageDefPart();
                uiImageDefPart[0].cropToRect = new Rect(0, 0, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS);
                uiImageDefPart[0].layer = ETargetedLayers.OVERLAPS;
                uiImageDefPart[0].shiftCol = 0;
                uiImageDefPart[0].shiftRow = -1;
                uiImageDefPart[0].clickable = false;
                uiImageDefPart[1] = new UiDefinition.UiImageDefPart();
                uiImageDefPart[1].cropToRect = new Rect(0, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS * 2);
                uiImageDefPart[1].layer = ETargetedLayers.UNITS;
                uiImageDefPart[1].shiftCol = 0;
                uiImageDefPart[1].shiftRow = 0;
                uiImageDefPart[1].clickable = true;
                return uiImageDefPart;
            }
        }
        // A preset with no matching case yields null, so the caller falls back to inheriting the
        // previous visual's parts, or stops if this is the first visual.
        return null;
    }

    /**
     * Reads a unit file from the units asset path. A null result throws with the path, mod
     * directory and last file exception, which ends the whole load instead of recording the
     * problem and continuing.
     */
    public static String getUnitDefinitionJson(AssetManager assetManager, String sourceName) {
        String jsonText;
        jsonText = FileManager.readAssetTextFile(assetManager, Defines.unitsPath + sourceName);
        if (jsonText == null) throw new RuntimeException("UNIT load IO problem!:"+Defines.unitsPath + sourceName+" mod dir:"+FileManager.getModDir()+" exception:"+FileManager.getLastFileLoadException());
        return jsonText;
    }

    /**
     * Translates the unit's json name fields into runtime ids.
     * @param skipNaming when true nothing is translated
     */
    public static void translateAllJsonNamings(Unit unit, boolean skipNaming) {

        // Each section below reads one trn field, fills its runtime counterpart and sets the trn
        // field to null, so running this again on the same unit skips those sections. The three
        // unit list sections at the end keep their trn fields, and their UnitList caches the
        // translation instead.
        if (skipNaming) return;
         //<editor-fold desc="일 trnEffectAffectTurnsLeft">
        {
            // Each entry has the form "turns:effect", for example "3:NAME", which gives 3 turns
            // for the effect named NAME. Text after a second colon is ignored.
            if (unit.trnEffectAffectTurnsLeft != null) {
                unit.weaponEffectAffects = new ArrayList<>();

                for (String turnsAndEffect : unit.trnEffectAffectTurnsLeft) {
                    String[] split = turnsAndEffect.split(":");
                    // An entry without a colon is recorded and skipped, and the remaining entries
                    // are still processed.
                    if (split.length < 2) {
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnEffectAffectTurnsLeft.effectid defined:" + turnsAndEffect + " in unit:" + unit.unitTypeName + "\n");
                        continue;
                    }
                    String turnsText = split[0];
                    String nameDefs = split[1];
                    int left = 0;
                    try {
                        // A turns value that is not a number is recorded, but the effect is still
                        // added with 0 turns if its name resolves.
                        left = Integer.valueOf(turnsText);
                    } catch (Exception e) {
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnEffectAffectTurnsLeft.turnsleft value defined:" + turnsAndEffect + " in unit:" + unit.unitTypeName + "\n");
                    }

                    int translateEffectDefIDString = Const.translateEffectDefIDString(nameDefs);
                    if (translateEffectDefIDString > -1) {
                        // Created as an inner instance bound to this unit, with the resolved
                        // effect id and the turns count.
                        unit.weaponEffectAffects.add(unit.new EffectAffect(translateEffectDefIDString, left, null, 1));
                    } else {
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnEffectAffectTurnsLeft.effectid defined:" + turnsAndEffect + " in unit:" + unit.unitTypeName + "\n");
                    }
                }

                unit.trnEffectAffectTurnsLeft = null;
            }
        }
        //</editor-fold>
        //<editor-fold desc="일 trnTransformOnDie">
        if (unit.trnTransformOnDie != null) {
            // Resolved through Const.getTransformation. An unknown name is recorded, and
            // transformOnDie is still assigned the null result, so the field ends up null rather
            // than keeping an older value; the three transform sections that follow work the same
            // way.
            Transform trans = Const.getTransformation(unit.trnTransformOnDie);
            if (trans == null) Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformOnDie defined:" + unit.trnTransformOnDie + "\n");
            unit.transformOnDie = trans;
            unit.trnTransformOnDie = null;

        }
        //</editor-fold>
        //<editor-fold desc="일 trnTransformOnRevive">
        if (unit.trnTransformOnRevive != null) {
            Transform trans = Const.getTransformation(unit.trnTransformOnRevive);
            if (trans == null) Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformOnRevive defined:" + unit.trnTransformOnRevive + "\n");
            unit.transformOnRevive = trans;
            unit.trnTransformOnRevive = null;
        }
        //</editor-fold>
        //<editor-fold desc="일 trnTransformTo1">
        if (unit.trnTransformTo1 != null) {
            Transform trans = Const.getTransformation(unit.trnTransformTo1);
            if (trans == null) Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformTo1 defined:" + unit.trnTransformTo1 + "\n");
            unit.transformTo1 = trans;
            unit.trnTransformTo1 = null;
        }
        //</editor-fold>
        //<editor-fold desc="일 trnTransformTo2">
        if (unit.trnTransformTo2 != null) {
            Transform trans = Const.getTransformation(unit.trnTransformTo2);
            if (trans == null) Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid trnTransformTo2 defined:" + unit.trnTransformTo2 + "\n");
            unit.transformTo2 = trans;
            unit.trnTransformTo2 = null;
        }
        //</editor-fold>
        //<editor-fold desc="일 trnSpecUnitActions">
        if (unit.trnSpecUnitActions != null) {
            // i counts the valid actions. The array is sized to the input first and then trimmed:
            // ["A","BAD","B"] fills two slots, and copyOf cuts the array to length 2, keeping the
            // valid actions in order.
            int i=0;
            unit.specUnitActions = new ESpecUnitAction[unit.trnSpecUnitActions.length];
            for (String sp : unit.trnSpecUnitActions) {
                ESpecUnitAction eSpecUnitAction = null;
                try {
                    // Enum valueOf needs an exact, case-sensitive match with a constant name.
                    eSpecUnitAction = ESpecUnitAction.valueOf(sp);
                } catch (IllegalArgumentException e) {
                    // unknown names are recorded below
                }
                if (eSpecUnitAction != null) {
                    unit.specUnitActions[i++] = eSpecUnitAction;
                } else {
                    Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid specUnitActions defined:" + sp + " in unit:" + unit.unitTypeName + "\n");
                }
            }
            unit.specUnitActions = Arrays.copyOf(unit.specUnitActions, i);
            unit.trnSpecUnitActions = null;
        }
        //</editor-fold>
        //<editor-fold desc="일 trnEmulatesTerrains">
        if (unit.trnEmulatesTerrains != null) {
            // Unknown terrain names are recorded and skipped; repeated names add repeated ids,
            // since nothing checks for duplicates.
            unit.emulatesTerrains = new ArrayList<>();
            for (String tt : unit.trnEmulatesTerrains) {
                int translateTerrainTypeIDString = Const.translateTerrainTypeIDString(tt);
                if (translateTerrainTypeIDString != -1) {
                    unit.emulatesTerrains.add(translateTerrainTypeIDString);
                } else {
                    Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid emulatesTerrains defined:" + tt + " in unit:" + unit.unitTypeName + "\n");
                }
            }
            unit.trnEmulatesTerrains = null;
        }
        //</editor-fold>
        //<editor-fold desc="일 trnRaces">
        if (unit.trnRaces != null) {
            // Same trim pattern as the special actions: valid race ids are packed at the front and
            // the array is cut to their count.
            unit.races = new int[unit.trnRaces.length];
            int i=0;
            for (String race : unit.trnRaces) {
                int translateRaceIDString = Races.translateRaceIDString(race);
                if (translateRaceIDString > -1) {
                    unit.races[i++] = translateRaceIDString;
                } else {
                    Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid race defined:" + race + " in unit:" + unit.unitTypeName + "\n");
                }
            }
            unit.races = Arrays.copyOf(unit.races, i);

            unit.trnRaces = null;
        }
        //</editor-fold>
        //<editor-fold desc="일 trnWeaponEffects">
        if (unit.trnWeaponEffects != null) {
            // weaponEffects maps a weapon slot to its default effect id, and weaponEffectOptions
            // maps a slot to an int array of optional effect ids. An unknown slot name, signalled
            // by Integer.MIN_VALUE, is recorded and its whole entry is skipped.
            unit.weaponEffects = new SparseIntArrayToGson();
            unit.weaponEffectOptions = new SparseArrayToGson<>();
            for (Unit.TrnWeaponEffect weaponEffect : unit.trnWeaponEffects) {
                if (weaponEffect == null) continue;
                int slotNo = Unit.getSlotByName(weaponEffect.weaponSlot);
                if (slotNo != Integer.MIN_VALUE) {
                    if (weaponEffect.effDefault != null) {
                        int translateEffectDefIDString = Const.translateEffectDefIDString(weaponEffect.effDefault);
                        if (translateEffectDefIDString > -1) {
                            unit.weaponEffects.append(slotNo, translateEffectDefIDString);
                        } else {
                            Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid DEFAULT trnWeaponEffects defined:" + weaponEffect.effDefault + " in unit:" + unit.unitTypeName + "\n");
                        }
                    }
                    if (weaponEffect.effOptions != null) {
                        ArrayList<Integer> optionEffectIds = new ArrayList<>();
                        for (String optionName : weaponEffect.effOptions) {
                            int translateEffectDefIDString = Const.translateEffectDefIDString(optionName);
                            if (translateEffectDefIDString > -1) {
                                optionEffectIds.add(translateEffectDefIDString);
                            } else {
                                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid ARRAY trnWeaponEffects defined:" + optionName + " in unit:" + unit.unitTypeName + "\n");
                            }
                        }

                        // Only slots with at least one resolved option get an entry, so an options
                        // list made only of unknown names adds nothing.
                        if (optionEffectIds.size() > 0) {
                            unit.weaponEffectOptions.put(slotNo, ZTSPacket.arrayToIntArray(optionEffectIds));
                        }
                    }
                } else {
                    Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid Slot name trnWeaponEffects defined:" + weaponEffect.weaponSlot + " in unit:" + unit.unitTypeName + "\n");
                }
            }

            // Maps that ended up empty are set to null, so later code sees null rather than an
            // empty map for a unit without valid weapon effects.
            if (unit.weaponEffects.size()==0) unit.weaponEffects = null;
            if (unit.weaponEffectOptions.size()==0) unit.weaponEffectOptions = null;

            unit.trnWeaponEffects = null;
        }
        //</editor-fold>

        unit.trnUpgradeAncestor = null;

        //<editor-fold desc="trnBuilders">
        if (unit.trnBuilders != null) {
            // translateAllJsonNamingsInAnUnitlist returns null when nothing resolves, so builders,
            // invalidTargets and validTargets can end up null even when their trn list exists.
            unit.builders = translateAllJsonNamingsInAnUnitlist(unit.trnBuilders, "trnBuilders", unit.unitTypeName);
        }
        //</editor-fold>
        //<editor-fold desc="trnInValidTargets">
        if (unit.trnInValidTargets != null) {
            unit.invalidTargets = translateAllJsonNamingsInAnUnitlist(unit.trnInValidTargets, "trnInValidTargets", unit.unitTypeName);
        }

        //</editor-fold>
        //<editor-fold desc="trnValidTargets">
        if (unit.trnValidTargets != null) {
            unit.validTargets = translateAllJsonNamingsInAnUnitlist(unit.trnValidTargets, "trnValidTargets", unit.unitTypeName);
        }
        //</editor-fold>
    }

    /**
     * Turns the bonus list into haveBonusAgainstMapped, keyed by target unit type. Template
     * entries are expanded first, then every bonus is applied to each unit type its list resolves
     * to. When several bonuses hit the same type, mergeBiggestValues combines them. trnBonusList
     * itself is not cleared.
     */
    public static void translateAllJsonNamingsBonuslist(Unit unit) {
        if (unit.trnBonusList==null) return;

        //<editor-fold desc="일 trnBonusList">
        {
            //bonuslist to bonusmap

            templateFromBonusList(unit, 1);

            for (Unit.Bonus bonus : unit.trnBonusList) {
                if (bonus != null) {
                    // The owner label carries the modifier and its value so error messages can
                    // tell the bonuses of one unit apart.
                    int[] xx = translateAllJsonNamingsInAnUnitlist(bonus.unitList, "trnBonusList", unit.unitTypeName + " bonusmod:" + bonus.modifier + "/" + bonus.modifierValue);
                    if (xx != null) {
                        for (int uu : xx) {
                            Unit.BonusValues bval;
                            // The map is created lazily, so it stays null when no bonus resolves
                            // to any unit type.
                            if (unit.haveBonusAgainstMapped == null) unit.haveBonusAgainstMapped = new SparseArrayToGson<>();
                            bval = unit.haveBonusAgainstMapped.get(uu);
                            if (bval == null) {
                                unit.haveBonusAgainstMapped.put(uu, new Unit.BonusValues(bonus.modifier, bonus.modifierValue));
                            } else {
                                bval.mergeBiggestValues(bonus.modifier, bonus.modifierValue);
                            }
                        }
                    }
                }
            }
            Log.e("TRANSLATE_UNIT", "NOW! this:Bonuslist on me:"+unit.unitTypeName);
        }
        //</editor-fold>
    }

    /**
     * Replaces each bonus entry that names another unit in copyFromUnitBonus with that unit's
     * whole bonus list. The sample's own templates are expanded first, recursively, and recursion
     * past depth 10 is recorded and stopped. Self references and unknown names are recorded and
     * those entries are kept in place.
     */
    public static void templateFromBonusList(Unit unit, int depth) {
        if (depth > 10) {
            Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings bonus.copyFromUnit: call DEPTH is 10! infinite loop?: at unit:" + unit.unitTypeName + "\n");
            return;
        }
        ArrayList<Bonus[]> bonuses = new ArrayList<>();


        if (unit.trnBonusList==null) return;
        int i=0;
        for (Bonus bonus : unit.trnBonusList) {
            if (bonus != null) {
                if(bonus.copyFromUnitBonus!=null){
                    int uu = Unit.translateUnit(bonus.copyFromUnitBonus);

                    // The self check compares against unit.type, so only a direct self reference
                    // is caught here; longer cycles are stopped by the depth limit.
                    if (uu>-1 && uu!= unit.type) {
                        Unit sample = UnitSamples.getSample(uu);
                        // The recursion rewrites the sample's own trnBonusList in place before it
                        // is copied, so the sample keeps the expanded form afterwards.
                        templateFromBonusList(sample, depth+1);
                        bonuses.add(sample.trnBonusList);
                        // i counts every position, null entries included, so the template entry is
                        // cleared at its own index.
                        unit.trnBonusList[i]=null;
                    } else if(uu==unit.type){
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings bonus.copyFromUnit: SELF REFERENCE!:"+bonus.copyFromUnitBonus+" in unit:"+unit.unitTypeName+"\n");
                    }else {
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings bonus.copyFromUnit: invalid unit type defined:" + bonus.copyFromUnitBonus + " in unit:" + unit.unitTypeName + "\n");
                    }
                }
            }
            i++;
        }
        if (bonuses.size()>0){
            // The list with its template entries cleared is passed through arrayAnyShrink, and
            // then each copied list is appended with arrayJoin in the order its template appeared.
            unit.trnBonusList = (Bonus[]) ZTSPacket.arrayAnyShrink(Bonus.class, unit.trnBonusList);
            for (Bonus[] bonus : bonuses) {
                unit.trnBonusList = ZTSPacket.arrayJoin(Bonus.class, unit.trnBonusList, bonus);
            }
            Log.e("TRANSLATE_UNIT", "NOW! this: TEMPLATE Bonuslist on me:"+unit.unitTypeName);
        }
    }

    /**
     * Builds terrainAff from trnWalkTerrain. An entry with copyFromUnitTerrain copies the
     * referenced sample's affinities, translating that sample first if it still has untranslated
     * data; any other entry translates a terrain name with its modifier. The depth check only
     * applies while there is still something to translate, so a sample that is already translated
     * adds no depth.
     */
    public static void translateAllJsonNamingsTerrainAff(Unit unit, int depth) {
        if (unit.trnWalkTerrain!=null) {
            if (depth > 10) {
                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid terrain aff. TEMPLATE reference INFINITE LOOP: in unit:" + unit.unitTypeName + "\n");
                return;
            }
            unit.terrainAff = new ArrayList<>();

            for (Unit.WalkTerrain walkTerrain : unit.trnWalkTerrain) {
                if (walkTerrain != null) {
                    if(walkTerrain.copyFromUnitTerrain!=null){
                        int uu = Unit.translateUnit(walkTerrain.copyFromUnitTerrain);

                        if (uu>-1) {
                            Unit sample = UnitSamples.getSample(uu);
                            if(sample.trnWalkTerrain!=null) translateAllJsonNamingsTerrainAff(sample, depth + 1);
                            for (TerrainAffinity terrainAffinity : sample.terrainAff) {
                                // Each affinity is copied into a new object, so this unit and the
                                // sample never share TerrainAffinity instances.
                                unit.terrainAff.add(new TerrainAffinity(terrainAffinity.terrainTypeID, terrainAffinity.movementModifier));
                            }
                        } else {
                            Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid terrain aff. TEMPLATE reference :" + walkTerrain.copyFromUnitTerrain + " in unit:" + unit.unitTypeName + "\n");
                        }
                    } else {
                        int translateTerrainTypeIDString = Const.translateTerrainTypeIDString(walkTerrain.terrainType);
                        if (translateTerrainTypeIDString > -1) {
                            unit.terrainAff.add(new TerrainAffinity(translateTerrainTypeIDString, walkTerrain.modifier));

                        } else {
                            Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamings: invalid terrain aff. defined:" + walkTerrain.terrainType + " in unit:" + unit.unitTypeName + "\n");
                        }
                    }
                }
            }
            // Clearing the trn field marks the unit as translated, so later template references
            // reuse terrainAff instead of rebuilding it; a cycle such as A to B to A repeats until
            // the depth passes 10.
            unit.trnWalkTerrain = null;
        }

    }

    /**
     * Converts the translated list to an int array, returning null rather than an empty array when
     * the input is null or nothing resolves.
     */
    public static int[] translateAllJsonNamingsInAnUnitlist(UnitList unitList, String listName, String ownerName){
        ArrayList<Integer> xx = translateAllJsonNamingsInAnUnitlistToArrayListNG(unitList, listName, ownerName);
        if (xx==null || xx.isEmpty()) return null;
        return ZTSPacket.arrayToIntArray(xx);
    }

    /**
     * Only sample units are translated lazily here. Any other unit gets its given array back
     * unchanged, and a sample that already has a non-empty array keeps it. Otherwise the result
     * comes from the cached or freshly translated list of xList.
     */
    public static int[] translateUnitlistRuntimeArray(Unit u, int[] runtimeArray, Unit.UnitList xList, String listName, String unitName){

        if (!u.isSampleUnit()) return runtimeArray;
        if (runtimeArray!=null && runtimeArray.length>0) return runtimeArray;

        ArrayList<Integer> xx = translateUnitlistRuntimeArraylist(u, null, xList, listName, unitName);
        if (xx==null || xx.isEmpty()) return null;
        return ZTSPacket.arrayToIntArray(xx);
    }

    /**
     * Same rules as the array version, for list fields. After translating, the shared
     * Unit.translateAllJsonNamingsErrors is cleared, which drops every message collected so far,
     * not only those from this call.
     */
    public static ArrayList<Integer> translateUnitlistRuntimeArraylist(Unit u, ArrayList<Integer> runtimeArray, Unit.UnitList xList, String listName, String unitName){

        if (!u.isSampleUnit()) return runtimeArray;
        if (runtimeArray!=null && runtimeArray.size()>0) return runtimeArray;

        if (xList == null) return runtimeArray;
        ArrayList<Integer> xx;
        if (xList.isTranslated()){
            xx = xList.translatedList;
        }else {
            xx = translateAllJsonNamingsInAnUnitlistToArrayListNG(xList, listName, unitName);
        }
        Unit.translateAllJsonNamingsErrors.clear();
        return xx;
    }

    /**
     * Resolves a UnitList into unit type ids. Explicit unitTypes come first, then categories with
     * AND( ) groups and NOT, then excludeUnitTypes are removed. The result is stored in
     * translatedList so the next call returns it directly. A null list gives a new empty list.
     */
    public static ArrayList<Integer> translateAllJsonNamingsInAnUnitlistToArrayListNG(UnitList unitList, String listName, String ownerName) {

        ArrayList<Integer> units = new ArrayList<>();
        if (unitList == null) return units;

        //<editor-fold desc="already translated">
        if (unitList.isTranslated()){
            // Returns the cached list object itself, so every caller shares it with the UnitList.
            return unitList.translatedList;
        }
        //</editor-fold>

        //<editor-fold desc="copyFromUnit">

        ArrayList<Integer> orExclude = new ArrayList<>();
        ArrayList<ArrayList<Integer>> and = new ArrayList<>();
        ArrayList<Integer> excludes = new ArrayList<>();

        // When copyFromUnit names a valid unit, the lists of that template replace the given
        // list's own lists for the rest of this translation.
        UnitList uList = templateFromGivenUnitList(unitList, listName, ownerName);

        //</editor-fold>

        //<editor-fold desc="unitTypes">
        if (uList.unitTypes != null) {
            // Explicit types are added in order without a duplicate check, unlike category
            // members.
            for (String uType : uList.unitTypes) {
                int translateUnit = Unit.translateUnit(uType);
                if (translateUnit > -1) {
                    units.add(translateUnit);
                } else {
                    Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: invalid unit type defined:" + uType + " in unit:" + ownerName + " in list:" + listName + "\n");
                }
            }
        }
        //</editor-fold>

        //<editor-fold desc=" uList.categories !!">
        if (uList.categories != null) {
            // Reads the tokens in order: "AND(" opens a group, ")" closes it, "NOT" negates the
            // next category, and any other token is a category name. For example
            // ["AND(","CAT_A","CAT_B","NOT","CAT_C",")"] adds the types in both CAT_A and CAT_B
            // that are not in CAT_C.
            boolean NOT = false;
            boolean AND = false;
            ArrayList<Integer> selection;
            for (String cat : uList.categories) {
                if (cat.equals("AND(")) {
                    AND = true;
                } else if (cat.equals(")")) {
                    if (!AND) Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: closing brackets ')' appear before starting 'AND(' logical operator in unit:" + ownerName + " in list:" + listName + "\n");
                    // A group with no positive category, such as "AND(" ")" or a group holding
                    // only NOT entries, adds nothing and just resets the group state.
                    if (and.isEmpty()) {
                        orExclude.clear();
                        AND = false;
                        continue;
                    }


                    // Intersects the group's sets in place on the first one; these lists are local
                    // to this call, so nothing outside changes.
                    Collection<Integer> intersected = and.get(0);
                    for (int i = 1; i < and.size(); i++) {
                        intersected.retainAll(and.get(i));
                    }
                    intersected.removeAll(orExclude);
                    for (int xx : intersected) {
                        if(!units.contains(xx)) units.add(xx);
                    }

                    orExclude.clear();
                    and.clear();
                    AND = false;
                } else if (cat.equals("NOT")) {
                    NOT = true;
                } else {

                    // An unknown category name is recorded and skipped; a known index whose entry
                    // is null is skipped without a message.
                    int catIdx = CategoryHandler.getCat(cat);
                    if (catIdx > -1) {
                        CategoryHandler.CategoryAss c = CategoryHandler.categoryAsses.get(catIdx);
                        if (c != null) {
                            selection = c.getCategoryContents(true, 0);
                            if (AND) {
                                if (NOT) {
                                    // NOT stays set when the category is empty
                                    for (int s : selection) {
                                        if (!orExclude.contains(s)) orExclude.add(s);
                                        NOT = false;
                                    }
                                } else {
                                    // Each positive category inside a group becomes its own set of
                                    // unique ids, to be intersected when the group closes.
                                    and.add(new ArrayList<>());
                                    for (int s : selection) {
                                        if(!and.get(and.size() - 1).contains(s)) and.get(and.size() - 1).add(s);
                                    }
                                }
                            } else {
                                // Outside a group, a negated category goes to excludes, which are
                                // only applied after all tokens are read.
                                if (NOT) {
                                    for (int s : selection) {
                                        if(!excludes.contains(s)) excludes.add(s);
                                        NOT = false;
                                    }
                                } else {
                                    for (int s : selection) {
                                        if(!units.contains(s)) units.add(s);
                                    }
                                }
                            }
                        }
                    } else {
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: invalid category type defined:" + cat + " in unit:" + ownerName + " in list:" + listName + "\n");
                    }

                }
            }
            // NOT still set at the end means no non-empty category followed it, so nothing was
            // excluded.
            if (NOT) {
                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: logical operator 'NOT' has no following category type name (OR CATEGORY IS EMPTY!) in unit:" + ownerName + " in list:" + listName + "\n");
            }
            if (AND) {
                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: logical operator 'AND(' is not closed properly by ')' in unit:" + ownerName + " in list:" + listName + "\n");
            }
            // Excludes apply after every token, so ["CAT_A","NOT","CAT_B"] yields CAT_A minus
            // CAT_B no matter where the NOT stands. They also remove explicit unitTypes.
            units.removeAll(excludes);
            excludes.clear();
        }
        //</editor-fold>


        //<editor-fold desc="after all category excludes">
        if (uList.excludeUnitTypes != null) {
            for (String uType : uList.excludeUnitTypes) {
                int translateUnit = Unit.translateUnit(uType);
                if (translateUnit > -1) {
                    // Removing a singleton collection deletes every occurrence of the id,
                    // including the duplicates explicit unitTypes may have added.
                    units.removeAll(Collections.singleton(translateUnit));
                } else {
                    Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: invalid excludeUnitTypes unit type defined:" + uType + " in unit:" + ownerName + " in list:" + listName + "\n");
                }
            }
        }
        //</editor-fold>

        unitList.translatedList = units;
        // When a template replaced the list, both lists share the same translated result, and the
        // original takes over the template's categories and type lists.
        if(uList!=unitList) {
            uList.translatedList = units;
            unitList.categories = uList.categories;
            unitList.unitTypes = uList.unitTypes;
            unitList.excludeUnitTypes = uList.excludeUnitTypes;
        }
        return units;
    }


    /**
     * Substitutes the list of the unit named in copyFromUnit for this list. For bonus lists the
     * field is recorded as misuse, but the substitution still happens. An unknown unit name is
     * recorded and the original list is kept.
     */
    public static UnitList templateFromGivenUnitList(UnitList unitList, String listName, String ownerName) {
        if (unitList.copyFromUnit != null) {
            if (ZTSPacket.cmpString(listName, "trnBonusList")){
                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: For bonuses dont use copyFromUnit field! Use the one on bonuslist: in unit:" + ownerName + " in list:" + listName + "\n");
            }
            int uu = Unit.translateUnit(unitList.copyFromUnit);
            if (uu > -1) {
                unitList = templateFromGivenUnitListGetValue(unitList, listName, ownerName, uu);
            }else{
                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: Invalid copyFromUnit field! unit type not found:"+unitList.copyFromUnit+" in unit:" + ownerName + " in list:" + listName + "\n");
            }
        }
        return unitList;
    }

    /**
     * For "trnBuilders" the builders loaded by LoadBuilders are searched first. A matching builder
     * with its own list supplies it; a matching builder without one is recorded and the original
     * list is returned. Otherwise the list is read from the unit's sample by field name.
     */
    public static UnitList templateFromGivenUnitListGetValue(UnitList buildList, String listName, String ownerName, int uu) {
        UnitList sampleList;
        if (ZTSPacket.cmpString(listName, "trnBuilders")) {
            for (BuilderDef builder : LoadBuilders.loadedBuilders.list) {
                // The type name depends only on uu, so it is the same on every iteration.
                String unitTypeName = FileHandling.translateUnitTypeIDToName(uu);
                if(ZTSPacket.cmpString(builder.unitIdString, unitTypeName)){
                    if (builder.trnBuilders != null) {
                        buildList = builder.trnBuilders;
                    }else{
                        Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: builders.json: Invalid copyFromUnit :" + buildList.copyFromUnit + "." + listName + " not found. container:" + ownerName + "\n");
                    }
                    return buildList;
                }
            }
        }

        Unit sample = UnitSamples.getSample(uu);
        try {
            // listName must be the name of a UnitList field on Unit, such as "trnValidTargets". A
            // null field is recorded and any exception is caught and recorded, and in both cases
            // the original list is returned.
            sampleList = (UnitList) Tools.getFieldValue(sample, listName, buildList.getClass());
            if(sampleList!=null) {
                buildList = sampleList;
            }else{
                Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: Invalid copyFromUnit :" + buildList.copyFromUnit + "." + listName + " not found. container:" + ownerName + "\n");
            }
        }catch (Exception e){
            Unit.translateAllJsonNamingsErrors.append("translateAllJsonNamingsInAnUnitlist: Invalid copyFromUnit :" + buildList.copyFromUnit + "." + listName + " Throws error. container:" + ownerName + " err:"+e.getMessage()+"\n");
        }
        return buildList;
    }


}
