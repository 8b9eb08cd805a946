/*
 * Turns one effect JSON into a Const.EffectDef: after parsing, each trn* name field is resolved
 * into ids for related effects, unit types, textures, sprites, specs, a transformation and a
 * system special effect, and the result goes to e.init. Effect names resolve first through
 * FileHandling.fileIdentificationsEffects, unit names through Unit.translateUnit and graphics
 * through PreparedTextures and PreparedSprites, so these must be filled beforehand for names to
 * resolve. Each problem is appended to throwLoadEffectDefinitionException with the effect and file
 * in the text; only a missing file, a parse error or a missing name or id ends the load before
 * init, the rest falls back to 0, -1, null or a dropped entry.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.ActionType;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.Arrays;

/** loads the effect definitions */
public class LoadEffectDefs {
    public static final String effectsPath = "effects/";
    public static ThrowedExceptions throwLoadEffectDefinitionException = new ThrowedExceptions();

    /**
     * One Const.EffectDef per file (jsonText null: read from effectsPath). Effect names resolve through
     * FileHandling.fileIdentificationsEffects, so related effects may come in any file order.
     */
    public static void loadEffectDefinition(AssetManager am, String fileName, String jsonText) {
        // With jsonText given the assets are not read, and fileName only names the effect in
        // messages.
        if (jsonText == null) jsonText = FileManager.readAssetTextFile(am, effectsPath + fileName);
        if (jsonText == null) {
            throwLoadEffectDefinitionException.append("Effect file missing:" + effectsPath + fileName);
            return;
        }
        Const.EffectDef e;
        try {
            e = new Gson().fromJson(jsonText, Const.EffectDef.class);
        } catch (Exception x) {
            throwLoadEffectDefinitionException.append("Effect Json ERROR:" + fileName + " x:" + Log.getStackTraceString(x));
            return;
        }
        // Gson skips the field initializers of this inner class
        e.specCostNr = Math.max(1, e.specCostNr);
        // w starts every later message, e.g. "Effect FIRE (fire.json)", or "Effect null (...)"
        // without a name.
        String w = "Effect " + e.effectNameString + " (" + fileName + ")";
        // Without a name or a positive id nothing is registered.
        if (e.effectNameString == null || e.effectDefID <= 0) {
            throwLoadEffectDefinitionException.append(w + ": needs effectNameString and a positive effectDefID");
            return;
        }
        if (e.priority == null) {
            throwLoadEffectDefinitionException.append(w + ": no priority");
            // A missing priority is reported, but the effect still loads with priority 0.
            e.priority = 0;
        }
        // Unknown names become 0 through effectId, not -1.
        if (e.trnEffectDefIDRelated != null) e.effectDefIDRelated = effectId(e.trnEffectDefIDRelated, w);
        if (e.trnEffectDefIDOnFail != null) e.effectDefIDOnFail = effectId(e.trnEffectDefIDOnFail, w);
        if (e.trnEffectDefIDRelatedList != null) {
            e.effectDefIDRelatedList = new ArrayList<>();
            // An unknown name still adds 0, so this list has one id per name; in requires below,
            // unknown unit types are skipped instead.
            for (String n : e.trnEffectDefIDRelatedList) e.effectDefIDRelatedList.add(effectId(n, w));
        }
        if (e.trnAffectedEffectDefs != null) {
            e.affectedEffectDefs = new int[e.trnAffectedEffectDefs.length];
            for (int i = 0; i < e.affectedEffectDefs.length; i++) e.affectedEffectDefs[i] = effectId(e.trnAffectedEffectDefs[i], w);
        }
        // An absent name gives -1 silently; an unknown one gives -1 with a message.
        e.propertyChangerUnitID = unitId(e.trnActionUnitID, w);
        e.propertyChangerUnitIDForCaster = unitId(e.trnActionUnitIDForCaster, w);
        if (e.trnRequires != null) {
            e.requires = new ArrayList<>();
            for (String n : e.trnRequires) {
                int u = unitId(n, w);
                // Only found unit types enter requires, so an unknown name leaves no entry.
                if (u != -1) e.requires.add(u);
            }
        }
        if (e.trnSpecCostTypeList != null)
            e.specCostTypeList = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(e.trnSpecCostTypeList, "trnSpecCostTypeList", e.effectNameString);
        if (e.trnTransformTo != null) {
            // Before Const.transformTypes exists, any name ends up null and is reported as not
            // found.
            e.transformTo = Const.transformTypes != null ? Const.getTransformation(e.trnTransformTo) : null;
            if (e.transformTo == null) throwLoadEffectDefinitionException.append(w + ": transform type not found: " + e.trnTransformTo);
        }
        // The indicator texture goes through a setter, the other two textures are plain fields; an
        // unknown texture name leaves 0.
        if (e.trnIndicatorTextureID != null) e.setIndicatorTextureID(textureId(e.trnIndicatorTextureID, w));
        if (e.trnButtonTextureID != null) e.buttonTextureID = textureId(e.trnButtonTextureID, w);
        if (e.trnActionTextureID != null) e.actionTextureID = textureId(e.trnActionTextureID, w);
        // Unknown sprite names store 0, as spriteId maps -1 to 0.
        if (e.trnProjectileSpriteID != null) e.projectileSpriteID = spriteId(e.trnProjectileSpriteID, w);
        if (e.trnSpotAnimationSpriteID != null) e.spotAnimationSpriteID = spriteId(e.trnSpotAnimationSpriteID, w);
        if (e.trnDecorSpellcastSpriteID != null) e.decorSpellcastSpriteID = spriteId(e.trnDecorSpellcastSpriteID, w);
        if (e.trnSystemSpecialEffectID != null) {
            try {
                // The name must match a public static int field of Const, read by reflection;
                // otherwise the field keeps its parsed value and the name is reported.
                e.systemSpecialEffectID = Const.class.getField(e.trnSystemSpecialEffectID).getInt(null);
            } catch (Exception x) {
                throwLoadEffectDefinitionException.append(w + ": system special effect not found: " + e.trnSystemSpecialEffectID);
            }
        }
        // Specs given directly in the JSON win; names are matched by ESpec.valueOf exactly, and
        // unknown ones are reported and dropped.
        if (e.specs == null && e.trnSpecs != null) {
            ArrayList<Const.ESpec> specs = new ArrayList<>();
            for (String n : e.trnSpecs) {
                try {
                    specs.add(Const.ESpec.valueOf(n));
                } catch (IllegalArgumentException x) {
                    throwLoadEffectDefinitionException.append(w + ": spec not found: " + n);
                }
            }
            e.specs = specs.toArray(new Const.ESpec[0]);
        }
        // Derived only when the JSON has no actionType: ENEMY targets give ENEMY, the two
        // enemy-or-friendly targets give ALL, any other target gives ALLY.
        if (e.actionType == null && e.effectTargets != null) {
            switch (e.effectTargets) {
                case ENEMY: e.actionType = ActionType.ENEMY; break;
                case ENEMY_OR_FRIENDLY: case ENEMY_OR_FRIENDLY_BUT_NOT_ME: e.actionType = ActionType.ALL; break;
                default: e.actionType = ActionType.ALLY;
            }
        }
        try {
            // If init throws, whatever Const.effectDefs holds under this id is removed and the
            // message reported.
            e.init(e.effectDefID, true);
        } catch (RuntimeException x) {
            Const.effectDefs.remove(e.effectDefID);
            throwLoadEffectDefinitionException.append(w + ": " + x.getMessage());
        }
    }

    private static int effectId(String name, String where) {
        // File identifications come first, so an effect whose own file has not been loaded yet
        // still resolves from its name.
        for (FileHandling.FileIdentificationEffect f : FileHandling.fileIdentificationsEffects.values())
            if (name.equals(f.idString)) return f.id;
        // A null Const.effectDefs means there are no loaded effects to search.
        int id = Const.effectDefs != null ? Const.translateEffectDefIDString(name) : -1;
        if (id == -1) {
            throwLoadEffectDefinitionException.append(where + ": effect not found: " + name);
            return 0;
        }
        return id;
    }

    /** -1 (none) for no name */
    private static int unitId(String name, String where) {
        if (name == null) return -1;
        int id = Unit.translateUnit(name);
        if (id == -1) throwLoadEffectDefinitionException.append(where + ": unit type not found: " + name);
        return id;
    }

    private static int textureId(String name, String where) {
        // PreparedTextures uses 0 for an unknown name.
        int id = PreparedTextures.translateTextureIDString(name);
        if (id == 0) throwLoadEffectDefinitionException.append(where + ": texture not found: " + name);
        return id;
    }

    private static int spriteId(String name, String where) {
        int id = PreparedSprites.translateSpriteIDString(name);
        // Mapped to 0 so callers store 0 for an unknown sprite.
        if (id == -1) {
            throwLoadEffectDefinitionException.append(where + ": sprite not found: " + name);
            return 0;
        }
        return id;
    }

    /** the effect def ids of these names; an unknown name is reported and left out */
    public static int[] translateTrnEffectsToArray(String[] trnEffects, String where) {
        // Sized to the input, then trimmed to the found count: names {A, X, B} with X unknown give
        // 2 ids. Only Const.translateEffectDefIDString is consulted, so the effects must already
        // be loaded.
        int[] result = new int[trnEffects.length];
        int n = 0;
        for (String name : trnEffects) {
            int id = Const.translateEffectDefIDString(name);
            if (id > -1) result[n++] = id;
            else throwLoadEffectDefinitionException.append(where + ": effect not found: " + name);
        }
        return Arrays.copyOf(result, n);
    }
}
