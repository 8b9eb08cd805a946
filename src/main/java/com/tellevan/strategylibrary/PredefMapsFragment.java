/*
 * Lists the maps of the static listID from Maps.mapLists by name. In the market list they are
 * followed by the market maps from Marketplace whose key is not among those maps. Rows below
 * mapList.size() are local maps, and rows past it are marketOffers in the same order; refreshList
 * rebuilds both together. refreshList runs on creation, when market maps arrive, and on the
 * ACTION_REFRESH_LISTS broadcast, which is received only between onResume and onPause. A pick
 * calls the host's onItemSelected, and a market pick also sets GameSetupFragment.paramPass.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

/**
 * The maps of the list listID (Maps.mapLists); the market list adds the server's maps on sale that
 * are not on the phone yet. The activity containing this fragment must implement {@link Callbacks};
 * a picked map goes to its onItemSelected.
 */
public class PredefMapsFragment extends ListFragment {

    /**
     * Also travels between screens as the serializable "list_type" intent extra.
     */
    public enum EListType {
        MAPS, CAMPAIGN, NETWORK_JOIN, NETWORK_OWN, NETWORK_OWN_ACTIVE, ADMIN_NETWORK_RUNNING, ADMIN_NETWORK_LONG_WAITING, LAUNCH_LOCAL_SAVED_RUNNING_GAME
    }

    public interface Callbacks {
        void onItemSelected(MapIdent parameterPassMapIdent, WorldMap.Tile[][] tileTerrain);
    }

    public static final String ACTION_REFRESH_LISTS = "com.tellevan.strategylibrary.REFRESH_MAP_LISTS";
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Static and shared by every instance; it must be set before the fragment is created, because
     * onCreate reads listID.
     */
    public static EListType listType = EListType.MAPS;
    public static int listID = Maps.LIST_ID_SKIRMISH;

    private Callbacks mCallbacks;
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Replaced, not copied, by each refreshList, so it can be the very list held in Maps.mapLists.
     */
    private ArrayList<MapIdentLazy> mapList = new ArrayList<MapIdentLazy>();
    /**
     * Empty until Marketplace answers, and it stays empty outside the market list.
     */
    private Marketplace.MarketMap[] marketMaps = new Marketplace.MarketMap[0];
    /**
     * Only the offers actually shown, in row order after the local maps.
     */
    private final ArrayList<Marketplace.MarketMap> marketOffers = new ArrayList<Marketplace.MarketMap>();
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    public static boolean isMarketMapListing() {
        return listID == Maps.LIST_ID_MARKET;
    }

    public static boolean isMarketMapOrCustomListing() {
        return listID == Maps.LIST_ID_MARKET || listID == Maps.LIST_ID_USER;
    }

    /**
     * Tells the open map lists to reload theirs (after a map was added).
     */
    public static void refreshListsWithBroadcast() {
        Context context = ZTSApplication.getContext();
        // setPackage keeps the broadcast inside this app, matching the not-exported registration
        // in onResume.
        context.sendBroadcast(new Intent(ACTION_REFRESH_LISTS).setPackage(context.getPackageName()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Map data has to be ready before refreshList reads Maps.mapLists.
        Maps.initMapDataIfNeeded(getActivity());
        refreshList();
        if (isMarketMapListing())
            Marketplace.loadMarketMaps(getActivity(), maps -> {
                // The maps are kept even when the answer comes after the fragment left its
                // activity, but the list is only redrawn while it is added.
                marketMaps = maps;
                if (isAdded()) refreshList();
            });
    }

    void refreshList() {
        ArrayList<MapIdentLazy> list = Maps.mapLists.get(listID);
        // An unknown listID gives an empty list instead of null.
        mapList = list != null ? list : new ArrayList<MapIdentLazy>();
        ArrayList<String> names = new ArrayList<String>();
        for (MapIdentLazy lazy : mapList) {
            MapIdent ident = lazy.getMapIdent();
            // Falls back to the map key when the map can't be resolved or has no nice name.
            names.add(ident != null && ident.niceName != null ? ident.niceName : lazy.mapKey);
        }
        marketOffers.clear();
        for (Marketplace.MarketMap offer : marketMaps) {
            boolean kept = false;
            for (MapIdentLazy lazy : mapList)
                kept |= offer.map.mapKey.equals(lazy.mapKey);
            if (!kept) {
                marketOffers.add(offer);
                names.add(offer.map.niceName);
            }
        }
        // The application context is used, so the adapter holds no reference to the activity.
        setListAdapter(new ArrayAdapter<String>(ZTSApplication.getContext(), R.layout.list_item, names));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host cannot receive picks.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks skip the callback; onListItemClick checks for null.
        mCallbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause, so a broadcast sent while paused
        // is not seen; RECEIVER_NOT_EXPORTED keeps other apps from triggering a refresh.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH_LISTS), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        if (position >= mapList.size()) {
            // With 3 local maps, position 4 is marketOffers.get(1).
            Marketplace.MarketMap offer = marketOffers.get(position - mapList.size());
            if (mCallbacks != null) {
                mCallbacks.onItemSelected(offer.map, offer.map.tileTerrain);
                // not bought yet: the setup opens in its intro state, where Start buys and downloads the map
                GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(true, false, offer.mupID, offer.gemCost);
            }
            return;
        }
        // getMapIdent can return null, and then the click does nothing.
        MapIdent ident = mapList.get(position).getMapIdent();
        if (ident != null && mCallbacks != null)
            mCallbacks.onItemSelected(ident, ident.tileTerrain);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION)
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
    }

    /**
     * Turns on activate-on-click mode: list items get the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION)
            getListView().setItemChecked(mActivatedPosition, false);
        else
            getListView().setItemChecked(position, true);
        mActivatedPosition = position;
    }
}
