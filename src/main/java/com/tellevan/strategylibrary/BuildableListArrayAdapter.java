package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows (or grid cells) of the buildable list: image, name, and why a disabled entry can't be
 * built.
 */
public class BuildableListArrayAdapter extends ArrayAdapter<BuildableListFragment.BuildableListDataContainer> {
    /** Unit and terrain images already drawn, by type; dropped when textures are cleaned up. */
    public static HashMap<Integer, Bitmap> imageCache;

    final BuildableListFragment.BuildParams b;
    final GameForm mf;

    public static class NeedDisable {
        public boolean needDisable;
        public String errorMsg;
    }

    public BuildableListArrayAdapter(Context context, int resource, int textViewResourceId,
                                     ArrayList<BuildableListFragment.BuildableListDataContainer> objects,
                                     BuildableListFragment.BuildParams b, GameForm mf) {
        super(context, resource, textViewResourceId, objects);
        this.b = b;
        this.mf = mf;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        throw new UnsupportedOperationException("actions");
    }

    public static NeedDisable getAndSetNeedDisable(GameForm mf, BuildableListFragment.BuildableListDataContainer data) {
        throw new UnsupportedOperationException("actions");
    }
}
