/*
 * Shows the game setup fragment in the content area of a window without a title bar, adding it
 * only on a fresh start.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts GameSetupFragment on one-pane screens; the intent extras (map_name, map_s_col,
 * map_s_row, list_type, ld_game) become its arguments.
 */
public class GameSetupActivity extends FragmentActivityLocalized {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            GameSetupFragment fragment = new GameSetupFragment();
            fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
