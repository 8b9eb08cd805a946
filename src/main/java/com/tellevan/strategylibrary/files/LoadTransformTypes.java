/*
 * Reads transform_types.json and rebuilds the transform types in Const. Each entry's target unit
 * type names are translated through Unit.translateUnit; unknown names are reported and dropped. An
 * entry left with no known target is skipped entirely. Surviving entries are passed, with their
 * Transform, to the Const.TransformType constructor. The lookup is by name, so the unit types are
 * loaded before this runs.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Arrays;

/** loads the transform types */
public class LoadTransformTypes {
    public static final String fileTransformTypes = "transform_types.json";
    public static ThrowedExceptions throwLoadTransformTypesException = new ThrowedExceptions();

    static class TransformTypesLoad {
        TransformTypeLoad[] transformTypes;
    }

    static class TransformTypeLoad {
        String idString;
        String[] trnTargetUnitTypes;
        /**
         * Gson maps each string in the JSON array to the enum constant of the same name.
         */
        Transform.ESpec[] specs;
    }

    /** needs the unit types */
    public static void loadTransformTypes(AssetManager am) {
        throwLoadTransformTypesException.clear();
        String file = FileManager.readAssetTextFile(am, fileTransformTypes);
        if (file == null) {
            throwLoadTransformTypesException.append("Transform types file missing:" + fileTransformTypes);
            return;
        }
        TransformTypesLoad load;
        try {
            load = new Gson().fromJson(file, TransformTypesLoad.class);
        } catch (Exception e) {
            throwLoadTransformTypesException.append("TransformTypes Json ERROR:" + fileTransformTypes + " x:" + Log.getStackTraceString(e));
            return;
        }
        // The list is emptied only after a successful parse, and only if it exists yet.
        if (Const.transformTypes != null) Const.transformTypes.clear();
        if (load.transformTypes == null) return;
        for (TransformTypeLoad l : load.transformTypes) {
            Transform t = new Transform();
            String[] names = l.trnTargetUnitTypes != null ? l.trnTargetUnitTypes : new String[0];
            // The array is sized for every name and filled only with the known ones, counted by n.
            t.targetUnitTypes = new int[names.length];
            int n = 0;
            for (String name : names) {
                int type = Unit.translateUnit(name);
                if (type == -1) throwLoadTransformTypesException.append("TransformType " + l.idString + ": unit type not found: " + name);
                else t.targetUnitTypes[n++] = type;
            }
            // Trimmed to the known types. Example: ["a","missing","b"] gives n = 2 and an array of
            // length 2.
            t.targetUnitTypes = Arrays.copyOf(t.targetUnitTypes, n);
            // The entry is skipped after its unknown names have already been reported, so both
            // messages appear.
            if (n == 0) {
                throwLoadTransformTypesException.append("TransformType without target unit types: " + l.idString);
                continue;
            }
            // A mutable copy, so specs can be changed later without touching the parsed array.
            t.specs = l.specs != null ? new ArrayList<>(Arrays.asList(l.specs)) : new ArrayList<Transform.ESpec>();
            new Const.TransformType(l.idString, t);
        }
    }
}
