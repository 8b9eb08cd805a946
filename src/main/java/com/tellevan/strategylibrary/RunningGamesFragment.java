/*
 * Lists the games stored by LocalSaveManager whose network flag equals the static isNetworkMode,
 * rebuilding the list on each resume. The games list and the adapter's names are filled in one
 * pass, so a row position indexes games. A tap clears GameSetupFragment's static map and parameter
 * hand-over and opens GameSetupActivity with the game's global id and the
 * LAUNCH_LOCAL_SAVED_RUNNING_GAME list type.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

/**
 * The saved running games of this device (network games in network mode, local games
 * otherwise); a picked one opens in the game setup.
 */
public class RunningGamesFragment extends ListFragment {
    /**
     * Static and shared by every instance, so it must be set before the list resumes.
     */
    public static boolean isNetworkMode = false;

    ArrayList<LocalSaveManager.GameListData> games = new ArrayList<LocalSaveManager.GameListData>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(android.R.color.black));
        setEmptyText(getString(R.string.screens_no_running_games));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before refilling, so the rows never keep stale entries from a previous resume.
        games.clear();
        ArrayList<String> names = new ArrayList<String>();
        for (LocalSaveManager.GameListData data : LocalSaveManager.getLs(getActivity()).getGameListDatas()) {
            if (data.isNetworkGame != isNetworkMode)
                continue;
            games.add(data);
            MapIdent ident = Maps.getMap(data.mapName);
            // Same naming as the network list: "gameName - map name", or just the map name when
            // the game has no name.
            names.add((!ZTSPacket.isStrEmpty(data.gameName) ? data.gameName + " - " : "") + (ident != null ? ident.niceName : data.mapName));
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_item, names));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        GameSetupFragment.parameterPassMapIdent = null;
        GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0, false);
        Intent intent = new Intent(getActivity(), GameSetupActivity.class);
        intent.putExtra("list_type", PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME);
        // Only the global id is passed, not the rest of the list data.
        intent.putExtra("ld_game", games.get(position).globalGameID);
        startActivity(intent);
    }
}
