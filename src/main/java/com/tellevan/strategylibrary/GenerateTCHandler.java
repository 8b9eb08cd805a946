/*
 * Places the players' TCs and the neutral TCs on a freshly generated map. generateTCs computes the
 * TC counts from the map size, then addPlayerTCAutomaticallySorted gives each non-neutral player a
 * TC in its own territory (reusing a placed TC or a spawn point when present), its starting units
 * and nearby neutral TCs, and collects one holder per such player. generateTCNeutrals then tops
 * the holders up to four with fake ones and spreads the remaining neutral TCs in rings around
 * every holder, outside the occupied territories. The occupyingTerritories and tcHolders lists are
 * filled by the first step and read by the second, so the calls must run in that order.
 * Territories are triangles cut from the four corners and from above and below the map centre,
 * listed by getAllTilesOfTerritory, and failures come back as ERRCODE strings, null meaning
 * success.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.CallTcPlace;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps no state between calls apart from the game and ui it was built with; the lists of occupied
 * territories and holders are passed in by the caller.
 */
public class GenerateTCHandler {
    /**
     * Read by findSpawner, findNeutralTC, addPlayerTCAutomatically, getPlayerTerritoryIfExists and
     * the ring placement loop; other methods take a game argument or go through ui.getGame().
     */
    Game game;
    /**
     * Every TC and unit is added through ui.addUnit.
     */
    Ui ui;

    /**
     * Random picks allowed per neutral TC in addNeutralTCsAroundPlayer before a place farther than
     * the allowed distance is accepted.
     */
    final int C_SMART_TC_MAX_TRIALS = 500;

    /**
     * Used as the radius for neutral TCs around a player TC and as the first ring distance in
     * generateTCNeutrals, so far neutrals start at least this far from every holder unless small
     * maps reset the minimum to 1.
     */
    final int C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC = 4;

    public GenerateTCHandler(Game game, Ui ui) {
        this.game = game;
        this.ui = ui;
    }

    /**
     * Result pair of generateTCsGetTCAmounts: the total neutral TC count and the count placed
     * around each player.
     */
    static class TcAmounts {
        int countNeutralTCs;
        int countNeutralTCByEachPlayer;
    }

    // Territories: the four corners and two triangles in the middle
    public static final int TERRITORY_TOP_LEFT = 0;
    public static final int TERRITORY_BOTTOM_RIGHT = 0+1;
    public static final int TERRITORY_TOP_RIGHT = 0+2;
    public static final int TERRITORY_BOTTOM_LEFT = 0+3;
    public static final int TERRITORY_MIDDLE_TOP = 0+4;
    public static final int TERRITORY_MIDDLE_BOTTOM = 0+5; // Highest territory index

    /**
     * Indices 0 to 3 are the corners; getPossibleTerritories uses this as the inclusive upper
     * bound for up to four players.
     */
    public static final int TERRITORY_UP_TO_4_PLAYERS = TERRITORY_BOTTOM_LEFT;// The four corners
    /**
     * Inclusive upper bound for more than four players; it derives from Defines.MAX_PLAYERS, so
     * the middle territories 4 and 5 are offered only when that bound reaches them.
     */
    public static final int TERRITORY_UP_TO_MAX_PLAYERS = Defines.MAX_PLAYERS-1;

    public static TcAmounts generateTCsGetTCAmounts(WorldMap.EMapTCs mapAmount, int mapSizeColumns, int mapSizeRows)
    {
        TcAmounts result = new TcAmounts();
        // The division is done on ints before the float conversion, so the remainder is dropped: a
        // 50x50 NORMAL map gives 2500/60 = 41. MANY divides by 40 and any other value by 80.
        float mapCheckMultiplier = mapSizeRows*mapSizeColumns/(mapAmount == WorldMap.EMapTCs.NORMAL ? 60 : mapAmount == WorldMap.EMapTCs.MANY ? 40 : 80);

        // For 41 the total is 41 and each player gets round(sqrt(41)/2) = round(3.2) = 3 nearby
        // neutral TCs.
        result.countNeutralTCs = Math.round(mapCheckMultiplier);
        result.countNeutralTCByEachPlayer = (int)Math.round(Math.sqrt(mapCheckMultiplier)/2);
        return result;
    }

    // Places the TCs of the players (one per territory), then the neutral TCs around the players
    // and finally the neutral TCs far from the players.
    // Returns an error text when the map cannot hold them, otherwise null.
    public String generateTCs(Game game, WorldMap.EMapTCs mapAmount, WorldMap.EMapStartingUnits startingAmount, ETCGenMode mode)
    {
        String result;
        game.mWorldMap.generateTileWaters();
        game.mWorldMap.generateTileLands();

        TcAmounts tcAmounts = generateTCsGetTCAmounts(mapAmount, game.mWorldMap.mapSizeColumns, game.mWorldMap.mapSizeRows);
        int countNeutralTCs = tcAmounts.countNeutralTCs;
        int countNeutralTCByEachPlayer =  tcAmounts.countNeutralTCByEachPlayer;
        // The far neutrals are what is left after the per-player share: with 41 in total, 3 per
        // player and players.length 4, this gives 41 - 3*3 = 32.
        int countneutralTCFarFromPlayers = countNeutralTCs - ((game.players.length-1) * countNeutralTCByEachPlayer);
        boolean needTcByTheShore = getNeedTCByTheShore(game);

        ArrayList<Integer> playerTerritory = new ArrayList<>();

        ArrayList<TCGenTcHolder> tcHolders = new ArrayList<>();
        boolean placeNeutralAroundPlayer = false;
        // findNeutralTC matches any TC, not only neutral ones, so a map that already holds any TC
        // skips both neutral steps; the check runs before the player TCs below are added, so those
        // do not count.
        if (findNeutralTC() == null)
        {
            placeNeutralAroundPlayer = true;
        }// We place the neutrals only if there are no TCs on the map yet

        CallTcPlace.getParamsInClass(game,mapAmount);

        // Fills playerTerritory and tcHolders, which generateTCNeutrals then reads; it also
        // removes all remaining spawn points.
        String errorCode = addPlayerTCAutomaticallySorted(game, startingAmount, countNeutralTCByEachPlayer, needTcByTheShore, playerTerritory,tcHolders, placeNeutralAroundPlayer);
        if (errorCode != null)
        {
            result = errorCode;// There was a problem
            return result;
        }

        // Place the neutral TCs far from the players
        if (placeNeutralAroundPlayer) {
            // Reached only when the map had no TC at the start.
            errorCode = generateTCNeutrals(game, mode, countneutralTCFarFromPlayers, needTcByTheShore, playerTerritory, tcHolders);
            if (errorCode != null)
            {
                result = errorCode;// There was a problem
                return result;
            }
        }

        return null;
    }

    // Fills the missing corners with fake TC holders, then places the neutral TCs at random distances
    // around every holder, outside the occupied territories
    public String generateTCNeutrals(Game game, ETCGenMode mode, int alreadyNeedGenerateTCCount, boolean needTCByTheShore, ArrayList<Integer> occupyingTerritories, ArrayList<TCGenTcHolder> tcHolders)
    {
        // Fake holders mark their territories as occupied, so their tiles are left out of the pool
        // below as well.
        String result = addFakeTCs(game, mode, needTCByTheShore, occupyingTerritories, tcHolders);
        if (result != null) return result;// If fake TCs cannot be placed return error already

        // Candidate pool: every free tile on the whole map where a neutral TC fits.
        ArrayList<WorldMap.TileLocation> needGenerateTCs = getAllNeutralTCPlaces(game);

        // The occupied territories are left out
        for(Integer cityPlace: occupyingTerritories)
        {
            // With addOrRemove false the call removes the territory's tiles from the pool instead
            // of adding them.
            needGenerateTCs = getTCPlacesByGivenTerritory(game, cityPlace,needGenerateTCs,false,false);
        }
        // Early check against the unrounded count; the rounded count is checked again below.
        if (needGenerateTCs.size() < alreadyNeedGenerateTCCount)
        {
            return "ERRCODE:04: This map is not ok: there is not enough ground for the neutral TC-s (far from player): " + alreadyNeedGenerateTCCount + " but array:" + needGenerateTCs.size();
        }

        int minDistance = C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC;
        int maxDistance;
        // These run after addFakeTCs, which adds nothing for these modes, so the exception is
        // their only outcome.
        if (mode == ETCGenMode.OLD_RANDOM) throw new RuntimeException("ERRCODE:0X1: OLD_RANDOM mode not supported");
        if (mode == ETCGenMode.PLAYER_SURROUNDING)  throw new RuntimeException("ERRCODE:0X1: PLAYER_SURROUNDING mode not supported");

        // For CORNER_SURROUNDING addFakeTCs has made at least four holders, so the division below
        // has a nonzero divisor in that mode.
        int staticPlayerCount = tcHolders.size();

        // Rounded up to be divisible by the holder count
        int needGenerateTCCount = (int) Math.round(Math.ceil((float)alreadyNeedGenerateTCCount/(float)staticPlayerCount))*staticPlayerCount;
        // Integer division, so Math.round has nothing left to round: 40 columns and 30 rows give
        // 70/4 = 17, and rings from 4 to 17 are tried.
        maxDistance = Math.round((game.mWorldMap.mapSizeColumns + game.mWorldMap.mapSizeRows) / 4);
        // When the minimum is not below the maximum, for example 8x8 where maxDistance is 16/4 =
        // 4, at most one ring would remain, so the rings start at 1 instead.
        if (minDistance >= maxDistance)
        {
            minDistance = 1;
        }
        // This check keeps the pool ahead of every placement below: each placed TC removes exactly
        // one tile, so placeNeutralTCsRandomly never draws from an empty pool.
        if (needGenerateTCs.size() < needGenerateTCCount)
        {
            return "ERRCODE:05: This map is not ok: there is not enough ground for the neutral TC-s (far from player):" + needGenerateTCCount + " but array:" + needGenerateTCs.size();
        }

        // What could not be placed around the holders is placed anywhere
        int countRemaining = placeNerutralTCsRandomly(needGenerateTCs, needGenerateTCCount, tcHolders, staticPlayerCount, minDistance, maxDistance);

        // The last resort ignores distances and picks any tile left in the pool.
        placeNeutralTCsRandomly(game, needGenerateTCs, countRemaining);

        return null;
    }

    /**
     * True when the map name contains ocean or rocky (case sensitive); such maps restrict player
     * and fake TCs to tiles passing the shore test in getTCPlacesByGivenTerritory. A map without a
     * name never needs the shore.
     */
    public boolean getNeedTCByTheShore(Game game)
    {
        boolean result = false;

        if (game.mWorldMap.mapName == null ) return result;

        result = game.mWorldMap.mapName.matches(".*ocean.*") || game.mWorldMap.mapName.matches(".*rocky.*");
        return result;
    }

    // Every non neutral player gets a TC (already placed, on a spawn point or random in a free territory),
    // the initial units and, if needed, neutral TCs around it
    public String addPlayerTCAutomaticallySorted(Game game, WorldMap.EMapStartingUnits mapStartingUnits, int mapCountTcNear, boolean needTcByShore, ArrayList<Integer> occupyingTerritories, ArrayList<TCGenTcHolder> tcHolders, boolean placeNeutralAroundPlayer)
    {
        for(Player player: game.players)
        {
            // The neutral player gets no TC here; its TCs come from the neutral steps.
            if (player.isNeutral()) continue;

            ArrayList<WorldMap.TileLocation> cityPlaces = new ArrayList<>();
            // A TC already on the map is reused; otherwise a remaining spawn point, if any, is
            // turned into the TC.
            Unit playerTC = getAlreadyPlacedPlayerTC(player);
            if (playerTC == null)
            {
                playerTC = playerTCSpawnOnSpawnPoint(player);
            }

            // First search the territory of the TC:
            Integer territory = getPlayerTerritoryIfExists(occupyingTerritories, playerTC,game.getNonNeutralPlayerCount());
            if (territory == null)
            {
                // Also taken when there is no TC yet; with no free territory left the random pick
                // throws.
                territory = getRandomTerritory(occupyingTerritories, game.getNonNeutralPlayerCount());
            }
            else
            {
                occupyingTerritories.add(territory);
            }

            // Fresh list for each player, holding only free tiles where a neutral TC fits and,
            // when needed, that pass the shore test.
            cityPlaces = getTCPlacesByGivenTerritory(game, territory,cityPlaces,needTcByShore,true);
            // Checked even when the TC already exists, so a territory without any other free place
            // fails.
            if (cityPlaces.size() == 0)
            {
                return "ERRCODE:01: This map is not ok, there is no any grounds to place any TCs -> territory: " + getTerritoryName(territory);
            }

            if (playerTC == null)
            {
                // The chosen tile is removed from cityPlaces, which the neutral step below reuses
                // when no shore is needed.
                playerTC = addPlayerTCAutomatically(cityPlaces, player);
            }

            // Holders are collected in player order and later serve as the centres of the far
            // neutral rings.
            tcHolders.add(new TCGenTcHolder(playerTC));
            // Add units to list:
            generateInitialUnits(ui,mapStartingUnits, playerTC);

            // When the map already had TCs, the player only gets a TC and units.
            if (!placeNeutralAroundPlayer) continue;

            // The neutral TCs around the player don't need the shore
            if (needTcByShore)
            {
                // A fresh list is needed because the call appends to the one passed in.
                cityPlaces = new ArrayList<>();
                cityPlaces = getTCPlacesByGivenTerritory(game, territory,cityPlaces,false,true);
            }

            // Guarantees addNeutralTCsAroundPlayer never runs out of places, as each of its
            // placements removes exactly one.
            if (cityPlaces.size() < mapCountTcNear)
            {
                return "ERRCODE:02: This map is not ok, there is not enough ground around the player for the neutral TC-s:"+ mapCountTcNear + " have:" + cityPlaces.size() + " territory: " + getTerritoryName(territory);
            }

            // The parameters:
            // - Max tries - how many tries to find a place near the player TC
            // - Max distance - from the player TC
            // - countDesired - how many TCs to place
            addNeutralTCsAroundPlayer(game, C_SMART_TC_MAX_TRIALS, C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC, cityPlaces, mapCountTcNear,playerTC);
        }

        // Spawn points not taken by a player would otherwise stay on the map.
        clearSpawnPoints();

        return null;
    }

    /**
     * Whatever unit getAllPlayerUnits lists first for this player is taken as its TC; null when
     * the list is empty.
     */
    private Unit getAlreadyPlacedPlayerTC(Player player) {
        Unit result = null;

        ArrayList<Unit> playerTCs;

        playerTCs = ui.getGame().mWorldMap.getAllPlayerUnits(player, 2);
        if (playerTCs.size() > 0) {result = playerTCs.get(0);}
        return result;
    }

    /**
     * Converts the spawn point found by findAnySpawner into a TC of this player at the spawn
     * point's safe location, or returns null when none is left. Each call consumes one spawn
     * point, so players take them in player order.
     */
    private Unit playerTCSpawnOnSpawnPoint(Player player) {
        Unit result = null;

        Unit spawnPoint = findAnySpawner();

        if (spawnPoint != null) {
            WorldMap.TileLocation safeLocation = spawnPoint.getSafeLocation();
            ui.getGame().mWorldMap.deleteUnitInternalSub(spawnPoint, spawnPoint.getPlayer());
            // The TC type is chosen from the terrain under the spawn point.
            int tcType = AiProduction.getTCType(player, game.mWorldMap.getTileTerrain()[safeLocation.row][safeLocation.column]);
            // No TC type for this terrain: fall back to the type without terrain
            if (tcType == -1) {
                tcType = AiProduction.getTCType(player, null);
            }

            Ui.UiUnit uiUnit = ui.addUnit(tcType, player, safeLocation.row, safeLocation.column);
            result = uiUnit.unit;

        }

        return result;
    }

    /**
     * Rescans the whole map after each deletion until findAnySpawner finds nothing, so every 2-,
     * 4- and 6-player spawn point is removed.
     */
    public void clearSpawnPoints() {
        Unit spawnPoints = null;

        spawnPoints = findAnySpawner();
        while (spawnPoints != null) {

            if (spawnPoints != null) {
                ui.getGame().mWorldMap.deleteUnitInternalSub(spawnPoints, spawnPoints.getPlayer());
            }

            spawnPoints = findAnySpawner();
        }
    }

    private Unit findAnySpawner() {
        // Start from 2 player
        Unit spawnPoint = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER);
        // IF there is no 2 player then we check for 4 player
        if (spawnPoint == null) {
            spawnPoint = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER);
        }

        // IF there is no 4 player then we check for 6 player
        if (spawnPoint == null) {
            spawnPoint = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER);
        }

        return spawnPoint;
    }

    /**
     * Scans rows top to bottom and columns left to right and returns the first unit with the given
     * special action, or null.
     */
    private Unit findSpawner(Unit.ESpecUnitAction spawnPointAction) {

        for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
            for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
                Unit tileUnit = game.mWorldMap.getTileUnits()[i][j];
                if (tileUnit != null) {
                    if (tileUnit.hasSpecUnitAction(spawnPointAction)) {
                        return tileUnit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first unit for which isTC() holds, whatever its owner, in the same scan order.
     */
    private Unit findNeutralTC() {
        for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
            for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
                Unit tileUnit = game.mWorldMap.getTileUnits()[i][j];
                if (tileUnit != null) {
                    if (tileUnit.isTC()) {
                        return tileUnit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first free territory (per getPossibleTerritories) whose tile list contains the
     * TC's safe row and column; null for no TC or when the TC lies outside every free territory,
     * for example near the map centre between the triangles.
     */
    private Integer getPlayerTerritoryIfExists(ArrayList<Integer> occupyingTerritories, Unit playerTC, int nonNeutralPlayerCount) {
        if (playerTC != null) {
            ArrayList<Integer> possibleTerritories = getPossibleTerritories(occupyingTerritories,nonNeutralPlayerCount);

            for(Integer territory: possibleTerritories)
            {
                ArrayList<WorldMap.TileLocation> cities = getAllTilesOfTerritory(game,territory);
                for(WorldMap.TileLocation city: cities)
                {
                    if (city.column == playerTC.getSafeCol() && city.row == playerTC.getSafeRow())
                    {
                        return territory;
                    }
                }
            }
        }

        return null;
    }

    // Returns the count of the TCs which could not be placed
    public int placeNerutralTCsRandomly(ArrayList<WorldMap.TileLocation> needGenerateTCs, int needGenerateTCCount, ArrayList<TCGenTcHolder> tcHolders, int staticPlayerCount, int minDistance, int maxDistance) {
        // Two passes: the first uses exact ring distances, the second accepts any distance from
        // minDistance up to the ring, for what the first could not place. The result is the count
        // still missing, zero when the first pass placed everything.
        int countPlaced = 0;
        if (Defines.isL()) Log.v("generateTCs", "needgenerate:" + needGenerateTCCount + " players:" + staticPlayerCount);
        countPlaced = generateTCLoopUseShadowPlayers(needGenerateTCs, minDistance, maxDistance, tcHolders, needGenerateTCCount, false);
        if (Defines.isL()) Defines.logv("generateTCs", "firstRun:" + countPlaced);

        // Stays a multiple of the holder count, as each pass places whole rounds.
        int needGenerate2 = needGenerateTCCount - countPlaced;
        if (needGenerate2 > 0) {
            int countPlaced2 = generateTCLoopUseShadowPlayers(needGenerateTCs, minDistance, maxDistance, tcHolders, needGenerate2, true);
            needGenerate2 -= countPlaced2;
            if (Defines.isL()) Defines.logv("generateTCs", "secondRun:" + countPlaced2);
        }
        return needGenerate2;
    }

    /**
     * Places placeCount neutral TCs on random pool tiles, removing each used tile; pool tiles
     * passed isTCPlacable for the neutral player, so the TC type looked up here is never -1.
     */
    public void placeNeutralTCsRandomly(Game game, ArrayList<WorldMap.TileLocation> needGenerateTCs, int placeCount) {
        if (placeCount > 0) {
            if (Defines.isL()) Log.v("generateTCs", "last chance: old way:" + placeCount);

            for (int i = 0; i < placeCount; i++) {
                // Index from 0 to size-1; Math.round maps the random fraction to the nearest
                // index.
                int numTrial = Double.valueOf(Math.round(Math.random() * (needGenerateTCs.size() - 1))).intValue();
                int ROWTrial = needGenerateTCs.get(numTrial).row;
                int COLUMNTrial = needGenerateTCs.get(numTrial).column;

                int TCSelect = AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[ROWTrial][COLUMNTrial]);
                Ui.UiUnit uiUnit = ui.addUnit(TCSelect, game.playerNeutral, ROWTrial, COLUMNTrial);

                needGenerateTCs.remove(numTrial);
            }
        }
    }

    /**
     * Collects, row by row, every tile with no unit where isTCPlacable holds.
     */
    public ArrayList<WorldMap.TileLocation> getAllNeutralTCPlaces(Game game) {
        ArrayList<WorldMap.TileLocation> needGenerateTCs = new ArrayList<>();
        for (int row = 0; row < game.mWorldMap.getTileTerrain().length; row++) {
            for (int column = 0; column < game.mWorldMap.getTileTerrain()[row].length; column++) {
                if (isTCPlacable(game, game.mWorldMap.getTileLocation(row, column)) &&
                        game.mWorldMap.getTileUnits()[row][column] == null) {
                    needGenerateTCs.add(game.mWorldMap.getTileLocation(row, column));
                }
            }
        }
        return needGenerateTCs;
    }

    /**
     * Only for CORNER_SURROUNDING with fewer than four holders: adds one fake holder per missing
     * corner, each in a random free territory that is then marked occupied. With two player
     * holders the loop runs for corners 3 and 4, adding two.
     */
    public String addFakeTCs(Game game, ETCGenMode mode, boolean needTcByShore, ArrayList<Integer> occupyingTerritories, ArrayList<TCGenTcHolder> tcHolders) {
        if (mode == ETCGenMode.CORNER_SURROUNDING && tcHolders.size() < 4) {
            if (Defines.isL()) Defines.logv("generateTCs", "adding fake TCz cnt:" + tcHolders.size());

            for (int corner = tcHolders.size()+1; corner <= 4; ++corner) {
                ArrayList<WorldMap.TileLocation> cityPlaces = new ArrayList<>();

                int territory = getRandomTerritory(occupyingTerritories,game.getNonNeutralPlayerCount());

                // Same filter as for player TCs, shore test included.
                cityPlaces = getTCPlacesByGivenTerritory(game,territory,cityPlaces,needTcByShore,true);
                if (cityPlaces.size() == 0)
                {
                    return "ERRCODE:03: This map is not ok, there is no any grounds to place any TCs -> territory: "+ getTerritoryName(territory);
                }

                int orgNum = Double.valueOf(Math.round(Math.random() * (cityPlaces.size() - 1))).intValue();
                WorldMap.TileLocation val = cityPlaces.get(orgNum);
                if (Defines.isL()) Log.v("generateTCs", "adding to territory:" + getTerritoryName(territory)+ " pos:" + val);
                cityPlaces.remove(orgNum);
                // The fake holder only gives a location, no TC is placed there
                tcHolders.add(new TCGenTcHolder(val));

            }
        }
        return null;
    }

    /**
     * Places the player's TC on a random tile of cityPlaces with the type fitting that tile's
     * terrain, and removes the tile from the list the caller keeps using.
     */
    public Unit addPlayerTCAutomatically(ArrayList<WorldMap.TileLocation> cityPlaces, Player player) {
        Unit playerTC;
        int orgNum = Double.valueOf(Math.round(Math.random() * (cityPlaces.size() - 1))).intValue();
        WorldMap.TileLocation val = cityPlaces.get(orgNum);
        int TCSelect = AiProduction.getTCType(player, game.mWorldMap.getTileTerrain()[val.row][val.column]);
        Ui.UiUnit uiUnit = ui.addUnit(TCSelect, player, val.row, val.column);
        playerTC = uiUnit.unit;

        cityPlaces.remove(orgNum);


        return playerTC;
    }

    // Places countDesired neutral TCs on random places of cityPlaces; a place farther than maxDistance
    // from the player TC is only taken when maxTries has been used up
    public void addNeutralTCsAroundPlayer(Game game, int maxTries, int maxDistance, ArrayList<WorldMap.TileLocation> cityPlaces, int countDesired, Unit playerTC) {
        int orgNum = 0;
        int ROWTrial;
        int COLUMNTrial;
        for (int i = 0; i < countDesired; ++i) {
            boolean found = false;
            // Each TC gets its own try counter; after maxTries rejected picks any remaining place
            // is taken, so the loop ends as long as cityPlaces is not empty, which the caller
            // checks beforehand.
            int currTryPlace = 0;
            while (!found) {
                orgNum = Double.valueOf(Math.round(Math.random() * (cityPlaces.size() - 1))).intValue();
                ROWTrial = cityPlaces.get(orgNum).row;
                COLUMNTrial = cityPlaces.get(orgNum).column;
                // With 500 tries and distance 4, a pick more than 4 away from the TC is rejected
                // until 500 rejections have been counted for this TC.
                if (currTryPlace < maxTries && WorldMap.getTileDistance(playerTC, ROWTrial, COLUMNTrial) > maxDistance) {
                    ++currTryPlace;
                    continue;
                }

                if (Defines.isL()) Log.v("generateTCs", "place smart:" + (currTryPlace < maxTries));

                int TCSelect = AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[ROWTrial][COLUMNTrial]);
                Ui.UiUnit uiUnit = ui.addUnit(TCSelect, game.playerNeutral, ROWTrial, COLUMNTrial);
                // Removing the used place keeps two neutral TCs off the same tile.
                cityPlaces.remove(orgNum);

                found = true;
            }
        }
    }


    // Places the initial units of the player next to its TC
    public static void generateInitialUnits(Ui ui, WorldMap.EMapStartingUnits key, Unit playerTC) {
        Player player = playerTC.getPlayer();
        // random/select race players get no units
        if (!Races.isRaceRandomOrSelect(player.raceOfPlayer)) {
            // The setup is looked up by the enum constant's name and the player's race.
            Defines.InitialUnitSetup setup = Defines.getInitialUnitSetupByKey(key.name(), player.raceOfPlayer);
            if (setup != null && setup.type == Defines.EInitialUnitSetupType.BUILTIN_CATEGORY_UNITS) {
                for (int unitType : setup.unitTypesToPlace) {
                    // A unit type is skipped when its sample unit cannot step on the terrain under
                    // the TC.
                    if (checkTerrainUnitFitting(playerTC.map.getTileTerrain()[playerTC.getSafeRow()][playerTC.getSafeCol()], unitType)) {
                        ui.addUnit(unitType, player, -1, -1, -1.0F, null, playerTC, false, false);
                    }
                }
            } else {
                // Without a setup only a builder is placed
                ui.addUnit(AiProduction.getBuilder(player), player, -1, -1, -1.0F, null, playerTC, false, false);
            }
        }
    }

    /**
     * Asks the shared sample of the unit type whether it can step on the tile.
     */
    private static boolean checkTerrainUnitFitting(WorldMap.Tile tileTerrain, int unitType) {
        return UnitSamples.getSample(unitType).canStepTileSafe(tileTerrain);
    }

    // For every distance between minDistance and maxDistance (in random order) tries to find a place for
    // every holder; the TCs are placed only if all holders got a place, otherwise the places are given back.
    // With invert the places between minDistance and the current distance are accepted too.
    // Returns the count of the placed TCs.
    private int generateTCLoopUseShadowPlayers(ArrayList<WorldMap.TileLocation> needGenerateTCs, int minDistance, int maxDistance, ArrayList<TCGenTcHolder> tcHolders, int needGenCTCnt, boolean invert) {
        int needGeneratePlayerTCCount = needGenCTCnt;
        // Counts the TCs placed in the current sweep; starting at 1 lets the first sweep run.
        int loseCount = 1;

        // Repeat as long as a round could place something
        while (loseCount != 0 && needGeneratePlayerTCCount > 0) {
            if (Defines.isL()) Log.v("generateTCs", "DistanceRun:" + minDistance + " to:" + maxDistance);
            loseCount = 0;
            ArrayList<Integer> distances = new ArrayList<>();
            for (int i = minDistance; i <= maxDistance; ++i) {
                distances.add(i);
            }

            // One sweep visits each ring distance from minDistance to maxDistance once, in random
            // order, because each drawn distance is removed from the list.
            for (int i = minDistance; i <= maxDistance; ++i) {
                int distance = distances.remove(
                        ZTSRandomize.getRandomItemOfSize0Based(distances.size())).intValue();

                boolean checkAgain = false;
                // All players check at given distance
                for (TCGenTcHolder player : tcHolders) {
                    ArrayList<WorldMap.TileLocation> cityPlaces = new ArrayList<>();
                    // Normal pass: only tiles at exactly this distance from the holder; invert
                    // pass: any tile from minDistance up to this distance.
                    if (!invert) {
                        if (Defines.isL()) Log.v("generateTCs", "getTCPlacesWithinRange az distance:" + distance);
                        cityPlaces = getTCPlacesWithinRange(needGenerateTCs, distance, player.getLocation(),null);
                    } else {
                        if (Defines.isL()) Log.v("generateTCs", "getTCPlacesWithinRange az distance:" + distance + " from:" + minDistance);
                        cityPlaces = getTCPlacesWithinRange(needGenerateTCs, distance, player.getLocation(),minDistance);
                    }

                    if (cityPlaces.size() > 0) {
                        int orgNum = Double.valueOf(Math.round(Math.random() * (cityPlaces.size() - 1))).intValue();
                        player.tlNextTcPlace = cityPlaces.get(orgNum);// Reserved for fake players too
                        // The reserved tile is the same object as in the pool, so remove finds it,
                        // and a later holder in the same round cannot reserve it.
                        needGenerateTCs.remove(player.tlNextTcPlace);
                    } else {
                        if (Defines.isL()) Defines.logv("generateTCs","wasNotfound at distance:" + distance);
                        // One holder without a place voids the whole round.
                        checkAgain = true;
                    }
                }

                // If any holder failed, the reserved places are given back
                for (TCGenTcHolder player : tcHolders) {
                    // Without a failure every holder has reserved a tile, so the exception below
                    // cannot be reached.
                    if (checkAgain == false) {
                        if (player.tlNextTcPlace == null) {//Should never happen
                            throw new RuntimeException("Check3: The impossible 1");
                        }
                        int ROW = player.tlNextTcPlace.row;
                        int COLUMN = player.tlNextTcPlace.column;
                        int tcSel = AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[ROW][COLUMN]);
                        Ui.UiUnit uiUnit = ui.addUnit(tcSel, game.playerNeutral, ROW, COLUMN);
                        // Each holder's placement counts against the target, so a successful round
                        // lowers it by the holder count.
                        --needGeneratePlayerTCCount;
                        ++loseCount;
                    } else {
                        if (player.tlNextTcPlace != null) {
                            // Returned tiles go to the end of the pool and can be reserved again
                            // at another distance.
                            needGenerateTCs.add(player.tlNextTcPlace);
                        }
                    }
                    player.tlNextTcPlace = null;
                }
                // Stops the sweep once the target is met; the outer loop then ends as well.
                if (needGeneratePlayerTCCount <= 0) {
                    break;
                }// We reached the limit
            }
        }

        // Placed count; a sweep that placed nothing ends the loop, so part of the target may
        // remain.
        return needGenCTCnt - needGeneratePlayerTCCount;
    }

    /**
     * Lists the territory indices from 0 up to the bound that are not yet occupied: with 3 players
     * and corner 0 taken, the result is 1, 2, 3.
     */
    private ArrayList<Integer> getPossibleTerritories(ArrayList<Integer> occupyingTerritories, int nonNeutralPlayerCount) {
        int territoryMaxCount = TERRITORY_UP_TO_MAX_PLAYERS;
        // Up to 4 players only the corners are used
        if (nonNeutralPlayerCount <= 4) {
            territoryMaxCount = TERRITORY_UP_TO_4_PLAYERS;
        }

        ArrayList<Integer> possibleTerritories = new ArrayList<>();
        for (int i = 0; i <= territoryMaxCount; ++i) {
            if (!occupyingTerritories.contains(i)) {
                possibleTerritories.add(i);
            }
        }

        return possibleTerritories;
    }

    /**
     * Picks a random free territory and records it as occupied before returning it, so later calls
     * cannot pick it again.
     */
    private int getRandomTerritory(ArrayList<Integer> occupyingTerritories, int nonNeutralPlayerCount) {

        int result;
        ArrayList<Integer> possibleTerritories = getPossibleTerritories(occupyingTerritories,nonNeutralPlayerCount);

        result = possibleTerritories.get(Double.valueOf(Math.round(Math.random() * (possibleTerritories.size() - 1))).intValue()).intValue();
        occupyingTerritories.add(result);

        return result;
    }

    /**
     * With startDistance null keeps the pool tiles exactly maxDistance away from tlPlayer,
     * otherwise those between startDistance and maxDistance inclusive, in pool order.
     */
    private ArrayList<WorldMap.TileLocation> getTCPlacesWithinRange(ArrayList<WorldMap.TileLocation> needGenerateTCs, int maxDistance, WorldMap.TileLocation tlPlayer, Integer startDistance) {
        ArrayList<WorldMap.TileLocation> cityPlaces;
        cityPlaces = new ArrayList<>();

        for (WorldMap.TileLocation tlTest : needGenerateTCs
                ) {
            if (startDistance == null) {
                if (WorldMap.getTileDistance(tlPlayer.row, tlPlayer.column, tlTest.row, tlTest.column) == maxDistance) {
                    cityPlaces.add(tlTest);
                }
            } else {
                if (WorldMap.getTileDistance(tlPlayer.row, tlPlayer.column, tlTest.row, tlTest.column) <= maxDistance && WorldMap.getTileDistance(tlPlayer.row, tlPlayer.column, tlTest.row, tlTest.column) >= (int) startDistance) {
                    cityPlaces.add(tlTest);
                }
            }
        }
        return cityPlaces;
    }


    // Adds the free TC places of the territory to cityPlaces, or removes the tiles of the territory from it

    public static ArrayList<WorldMap.TileLocation> getTCPlacesByGivenTerritory(Game game, int corner, ArrayList<WorldMap.TileLocation> cityPlaces, boolean needTcByShore, boolean addOrRemove) {

        ArrayList<WorldMap.TileLocation> cityTiles = getAllTilesOfTerritory(game, corner);

        for(WorldMap.TileLocation tile: cityTiles)
        {
            if (addOrRemove)
            {
                // Kept only if a neutral TC fits, no unit stands on the tile and, when
                // needTcByShore is set, the tile's tileLands value is negative.
                boolean IsTCPlacable = isTCPlacable(game, tile) &&
                        !(game.mWorldMap.tileLands[tile.row][tile.column] >= 0 && needTcByShore) &&//shore condition if needed
                        game.mWorldMap.getTileUnits()[tile.row][tile.column] == null
                        ;
                if (IsTCPlacable) {
                    cityPlaces.add(tile);
                }
            }
            else {
                // Removes at most one list entry with the same row and column.
                tCPlacesArrayRemoveTile(cityPlaces, tile);
            }
        }
        return cityPlaces;
    }

    /**
     * Uses the neutral player's TC type for the terrain; a terrain with no such type (-1) can
     * never hold a TC.
     */
    public static boolean isTCPlacable(Game game, WorldMap.TileLocation tile) {
        boolean IsTCPlacable;
        int tcSel = AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[tile.row][tile.column]);
        if (tcSel != -1) {
            IsTCPlacable = game.mWorldMap.isTileSteppableByBuildable(tile.row, tile.column, tcSel);
        } else {
            IsTCPlacable = false;
        }
        return IsTCPlacable;
    }

    public static ArrayList<WorldMap.TileLocation> getAllTilesOfTerritory(Game game, int corner) {
        ArrayList<WorldMap.TileLocation> result = new ArrayList<>();

        // The territories are triangles: the middle ones narrow row by row towards the center,
        // the corner ones narrow row by row away from the corner
        if (corner > 3)
        {
            int startColumn = Math.round(game.mWorldMap.mapSizeColumns/3);
            int stopRow = Math.round(game.mWorldMap.mapSizeRows/3);
            int stopColumn = game.mWorldMap.mapSizeColumns - startColumn;
            for (int i=0; i<stopRow; i++) {
                for (int j=startColumn; j<stopColumn; j++) {
                    int true_i = i;
                    if (corner==5) {
                        true_i = Math.round(7 * game.mWorldMap.mapSizeRows / 12) + i;
                    }
                    if (corner==4) {
                        true_i = Math.round(5 * game.mWorldMap.mapSizeRows / 12) +(i * -1);
                    }
                    WorldMap.TileLocation tile = game.mWorldMap.getTileLocation(true_i,j);
                    result.add(tile);
                }
                ++startColumn;
                --stopColumn;

                // With an odd width the bounds cross without being equal; the later rows then add
                // nothing and the loop ends at stopRow.
                if (startColumn == stopColumn)
                {
                    break;
                }
            }

        }else{
            // Corners, 30x30 example: stopRow and stopColumn are 10 and each row is one column
            // shorter, so rows 0 to 9 hold 10, 9, down to 1 tiles, 55 in all, then mirrored to the
            // corner.
            int stopRow = Math.round(game.mWorldMap.mapSizeRows/3);
            int stopColumn = Math.round(game.mWorldMap.mapSizeColumns/3);
            for (int i=0; i<stopRow; i++) {
                for ( int j=0; j<stopColumn; j++) {
                    WorldMap.TileLocation tile = getRotatedTileLocation(game, corner, i, j);
                    result.add(tile);
                }
                --stopColumn;
            }
        }

        return result;
    }

    /**
     * Compares coordinates, not references, so a tile equal by position is removed even if it is
     * another object.
     */
    public static void tCPlacesArrayRemoveTile(ArrayList<WorldMap.TileLocation> cityPlaces, WorldMap.TileLocation tile) {
        for (Iterator<WorldMap.TileLocation> cityPlace = cityPlaces.iterator(); cityPlace.hasNext(); ) {
            WorldMap.TileLocation tileLocation = cityPlace.next();

            if ( tileLocation.row == tile.row && tileLocation.column == tile.column) {
                cityPlace.remove();
                break;
            }

        }
    }

    public void DEBUG_showGeneratedTerritories(int corner, ArrayList<WorldMap.TileLocation> cityPlaces)
    {
    }
    // Mirrors the location measured from the top left corner to the given corner
    public static WorldMap.TileLocation getRotatedTileLocation(Game game, int corner, int rowStartIndex,
                                                               int colStartIndex) {
        WorldMap.TileLocation result;
        int newRowSign = 1;
        int newColSign = 1;
        switch (corner) {
            default:// Other values behave as top left
            case (TERRITORY_TOP_LEFT):
                newRowSign = 1;
                newColSign = 1;
                break;
            case (TERRITORY_TOP_RIGHT):
                newRowSign = 1;
                newColSign = -1;
                break;
            case (TERRITORY_BOTTOM_LEFT):
                newRowSign = -1;
                newColSign = 1;
                break;
            case (TERRITORY_BOTTOM_RIGHT):
                newRowSign = -1;
                newColSign = -1;
                break;
        }
        // Indices are shifted by one so a negative sign can count from the end: for BOTTOM_RIGHT
        // on 30 rows and 40 columns, (0, 0) becomes (-1, -1) and then (29, 39), and (2, 3) becomes
        // (27, 36); a positive sign just undoes the shift.
        int newRow = newRowSign * (rowStartIndex + 1);
        if (newRow < 0) {
            newRow = game.mWorldMap.mapSizeRows + newRow;// counted from the last row
        } else {
            --newRow;
        }

        int newColumn = newColSign * (colStartIndex + 1);
        if (newColumn < 0) {
            newColumn = game.mWorldMap.mapSizeColumns + newColumn;// counted from the last column
        } else {
            --newColumn;
        }
        result = new WorldMap.TileLocation(newRow, newColumn);
        return result;
    }

    /**
     * Returns the constant's name for a territory index, or UNKNOWN for any other value; used in
     * error texts and logs.
     */
    public static String getTerritoryName(int territory)
    {
        String result = "UNKNOWN";
        switch(territory)
        {
            case TERRITORY_TOP_LEFT:
                result = "TERRITORY_TOP_LEFT";
                break;
            case TERRITORY_TOP_RIGHT:
                result = "TERRITORY_TOP_RIGHT";
                break;
            case TERRITORY_BOTTOM_LEFT:
                result = "TERRITORY_BOTTOM_LEFT";
                break;
            case TERRITORY_BOTTOM_RIGHT:
                result = "TERRITORY_BOTTOM_RIGHT";
                break;
            case TERRITORY_MIDDLE_TOP:
                result = "TERRITORY_MIDDLE_TOP";
                break;
            case TERRITORY_MIDDLE_BOTTOM:
                result = "TERRITORY_MIDDLE_BOTTOM";
                break;

        }
        return result;
    }

    /**
     * One centre for the far neutral rings: a player's TC or a fake place from addFakeTCs. As an
     * inner class, each holder belongs to the enclosing handler.
     */
    class TCGenTcHolder {

        // Either the player TC or the fake TC place is set
        Unit playerTc;
        WorldMap.TileLocation fakeTcPlace = null;
        WorldMap.TileLocation tlNextTcPlace;// Reserved place of the next neutral TC

        public TCGenTcHolder(Unit playerTc) {
            this.playerTc = playerTc;
        }

        public TCGenTcHolder(WorldMap.TileLocation fakeTcPlace) {
            this.fakeTcPlace = fakeTcPlace;
        }

        /**
         * True for holders made with a location, that is the fake ones.
         */
        public boolean isFaceTC()
        {
            return fakeTcPlace != null;
        }
        /**
         * A player holder reports the TC's safe location, so rings are measured from there.
         */
        public WorldMap.TileLocation getLocation() {
            if (isFaceTC()) {
                return fakeTcPlace;
            } else {
                return playerTc.getSafeLocation();
            }
        }

    }
    enum ETCGenMode
    {
        // Not supported by generateTCNeutrals
        OLD_RANDOM,
        // Not supported by generateTCNeutrals
        PLAYER_SURROUNDING,
        // The missing corners up to 4 are filled with fake TC holders,
        // the neutral TCs are placed around all holders
        CORNER_SURROUNDING
    }
}
