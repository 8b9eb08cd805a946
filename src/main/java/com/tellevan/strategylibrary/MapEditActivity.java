package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * The map editor's screen and menu, working on the GameForm given by setMf.
 */
public class MapEditActivity extends FragmentActivityLocalized {
    static GameForm mf;

    public static void setMf(GameForm gameForm) {
        mf = gameForm;
    }

    public static VisualPack.ArtDialog getMenuDialog(GameForm gameForm, Game game) {
        throw new UnsupportedOperationException("mapedit");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("mapedit");
    }
}
