package com.tellevan.strategylibrary.map;

import java.util.HashMap;

/**
 * Zipped maps by map key.
 */
public class MapIdentHolderList extends HashMap<String, MapIdentHolder> {
}
