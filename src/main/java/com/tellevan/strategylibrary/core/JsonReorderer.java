package com.tellevan.strategylibrary.core;

import java.util.Set;

/** tidies a unit definition's JSON before it is sent from the unit editor */
public class JsonReorderer {
    public static String reorderJson(String json, String templateJson) {
        throw new UnsupportedOperationException("unitedit");
    }

    public static String cleanJson(String json, boolean a, boolean b, boolean c, boolean d, Set<String> alwaysFields, Set<String> xstylFields) {
        throw new UnsupportedOperationException("unitedit");
    }

    public static String compressSelectedObjectArrays(String json) {
        throw new UnsupportedOperationException("unitedit");
    }

    public static String inlineCropToRect(String json) {
        throw new UnsupportedOperationException("unitedit");
    }

    public static String cleanTrnBonusList(String json) {
        throw new UnsupportedOperationException("unitedit");
    }
}
