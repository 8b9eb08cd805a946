package com.tellevan.strategylibrary.map;

/**
 * An entry of a map list: the key, resolved to its MapIdent when asked.
 */
public class MapIdentLazy {
    public String mapKey;

    public MapIdentLazy(String mapKey) {
        this.mapKey = mapKey;
    }

    public MapIdent getMapIdent() {
        return Maps.getMap(mapKey);
    }
}
