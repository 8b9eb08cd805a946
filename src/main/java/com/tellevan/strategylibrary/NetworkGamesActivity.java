/*
 * Shows the network games list full-screen with no title bar. The optional "list_type" extra is
 * copied into the fragment's static list type before the fragment is added, and the fragment is
 * added only on a fresh start.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts NetworkGamesFragment for the list type of the extra "list_type".
 */
public class NetworkGamesActivity extends FragmentActivityLocalized {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PredefMapsFragment.EListType listType = (PredefMapsFragment.EListType) getIntent().getSerializableExtra("list_type");
        // A missing extra keeps whatever list type the static field already holds, NETWORK_OWN by
        // default.
        if (listType != null)
            NetworkGamesFragment.listType = listType;
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NetworkGamesFragment()).commit();
    }
}
