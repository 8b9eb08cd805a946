package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The network games of listType from the game server; a picked one opens in the game setup.
 */
public class NetworkGamesFragment extends Fragment {
    public static PredefMapsFragment.EListType listType = PredefMapsFragment.EListType.NETWORK_OWN;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("network");
    }
}
