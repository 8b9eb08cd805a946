/*
 * Fetches from the game server the network games of the static listType for the logged-in player
 * each time the fragment resumes, and shows them as names in a plain ListView. A tap downloads
 * that game, hands it to GameSetupFragment through its static fields and opens GameSetupActivity.
 * The games list and the adapter's names are filled in the same loop, so a row position indexes
 * both. Both requests answer through callbacks that check the fragment or activity is still alive
 * before touching views.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

/**
 * The network games of listType from the game server; a picked one opens in the game setup.
 */
public class NetworkGamesFragment extends Fragment {
    /**
     * Static, so it is shared by every instance and set by NetworkGamesActivity before the
     * fragment is created; it goes into the request's type parameter by its enum name.
     */
    public static PredefMapsFragment.EListType listType = PredefMapsFragment.EListType.NETWORK_OWN;

    ListView lvGames;
    /**
     * Same order as the adapter's rows; cleared and refilled on each list reply.
     */
    final ArrayList<LocalSaveManager.GameListData> games = new ArrayList<LocalSaveManager.GameListData>();
    final Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lvGames = new ListView(getActivity());
        lvGames.setBackgroundColor(getResources().getColor(android.R.color.black));
        // The position indexes games directly because both lists are built in one pass.
        lvGames.setOnItemClickListener((parent, view, position, id) -> download(games.get(position)));
        return lvGames;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        // Refetched on every resume, so coming back from the setup screen shows a fresh list.
        new ZTSHttp.httpGet(Defines.URL_GAME_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID() + "&type=" + listType, pack -> {
            // isAdded stops a late reply from touching lvGames or resources after the fragment was
            // detached.
            if (Tools.handleNetTechnicalError(activity, pack) || !isAdded())
                return;
            // Any result other than "OK" yields an empty array, which empties the list and shows
            // the no-games toast; the payload is a zipped JSON array of strings, each itself a
            // zipped JSON GameListData.
            String[] infos = ZTSPacket.cmpString(pack.result, "OK") ? gson.fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), String[].class) : new String[0];
            games.clear();
            ArrayList<String> names = new ArrayList<String>();
            for (String info : infos) {
                LocalSaveManager.GameListData data = gson.fromJson(ZTSPacket.Serializing.getStringUnzipped(info), LocalSaveManager.GameListData.class);
                games.add(data);
                MapIdent ident = Maps.getMap(data.mapName);
                // Row text is "gameName - map name" when the game has a name, else just the map
                // name; Maps' nice name is used when the map is known, the raw mapName otherwise.
                // For example, gameName "Duel" on a known map with niceName "Islands" gives "Duel
                // - Islands".
                names.add((!ZTSPacket.isStrEmpty(data.gameName) ? data.gameName + " - " : "") + (ident != null ? ident.niceName : data.mapName));
            }
            if (names.isEmpty())
                Toast.makeText(activity, R.string.network_no_games, Toast.LENGTH_SHORT).show();
            lvGames.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_item, names));
        }).execute("");
    }

    /** the whole game for the setup screen; the admin lists open a game as one's own */
    void download(final LocalSaveManager.GameListData data) {
        final Activity activity = getActivity();
        // The game id is URI-encoded because it goes into the query string.
        new ZTSHttp.httpGet(Defines.URL_GAME_DOWNLOAD + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID() + "&game=" + Uri.encode(data.globalGameID), pack -> {
            // Stops when the activity is gone, since the reply would start the next activity from
            // it.
            if (Tools.handleNetTechnicalError(activity, pack) || !Tools.isActivityAlive(activity))
                return;
            if (!ZTSPacket.cmpString(pack.result, "OK")) {
                Toast.makeText(activity, Lang.getString(R.string.network_download_fail, pack.result), Toast.LENGTH_SHORT).show();
                return;
            }
            Game game = gson.fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), Game.class);
            // Points currentPlayer at the players entry of currentPlayerIndex, since the parsed
            // JSON does not make the two references the same object.
            game.turnHandler.currentPlayer = game.players[game.turnHandler.currentPlayerIndex];
            GameSetupFragment.gameToShow = game;
            GameSetupFragment.gameToShowSmallData = data;
            // The hash of the downloaded payload is passed as a version marker of this game data.
            GameSetupFragment.gameToShowVersion = pack.resultData.hashCode();
            // Whole minutes since netStatusTs, truncated; 150000 ms elapsed gives 2.
            GameSetupFragment.gameToShowWaitMinutesInfo = (int) ((System.currentTimeMillis() - data.netStatusTs) / 60000);
            // Clears the map hand-over and resets the parameters a map pick may have left, so the
            // setup shows the downloaded game.
            GameSetupFragment.parameterPassMapIdent = null;
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0, false);
            Intent intent = new Intent(activity, GameSetupActivity.class);
            // Matched by name prefix, so both ADMIN_NETWORK_RUNNING and ADMIN_NETWORK_LONG_WAITING
            // are passed on as NETWORK_OWN; other types pass through unchanged.
            intent.putExtra("list_type", listType.name().startsWith("ADMIN") ? PredefMapsFragment.EListType.NETWORK_OWN : listType);
            intent.putExtra("ld_game", data.globalGameID);
            intent.putExtra(GameSetupFragment.EXTRA_MAP_SIZE_COL, data.mapSizeColumns);
            intent.putExtra(GameSetupFragment.EXTRA_MAP_SIZE_ROW, data.mapSizeRows);
            startActivity(intent);
        }).execute("");
    }
}
