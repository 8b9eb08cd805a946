package com.tellevan.strategylibrary.map.triggers;

/**
 * The map editor's triggers. A tile picked on the map for a trigger is handed back in
 * queryXYResultRow/Col (both 0 when none is picked).
 */
public class MapEditTriggersFragment {
    public static int queryXYResultRow;
    public static int queryXYResultCol;
}
