package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;

/**
 * Asks the bridge placer plugin where the player should build bridges and shipyards.
 */
public class BuildSuggestionCall {

    public static PluginBridgePlacer.BuildSuggestions callIt(Game game, Player player) {
        throw new UnsupportedOperationException("ai");
    }
}
