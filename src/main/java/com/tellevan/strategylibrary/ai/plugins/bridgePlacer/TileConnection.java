package com.tellevan.strategylibrary.ai.plugins.bridgePlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.LinkedHashMap;

/**
 * A connection between two land areas: the tiles of its path in order, each with its step cost.
 */
public class TileConnection {
    public final LinkedHashMap<API.PTileLocation, Integer> path = new LinkedHashMap<>();
}
