package com.tellevan.strategylibrary.core;

import java.util.Map;

/** reads a unit's name, description and image from a wiki page */
public class WikiReader {
    public static Map<String, String> readWikiUnit(String url) {
        throw new UnsupportedOperationException("unitedit");
    }
}
