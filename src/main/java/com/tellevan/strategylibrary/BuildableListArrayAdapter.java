/*
 * Fills the rows of the buildable list. Each item shows a unit or terrain tile image with its
 * name, and an entry that can't be built is drawn half transparent with its reasons under the
 * name. Images live in a static cache shared by every adapter. The cache is keyed by unit type, or
 * by a negative key for terrain tiles. getAndSetNeedDisable builds the reason text from the item's
 * flags and is static, so it needs no adapter instance.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows (or grid cells) of the buildable list: image, name, and why a disabled entry can't be
 * built.
 */
public class BuildableListArrayAdapter extends ArrayAdapter<BuildableListFragment.BuildableListDataContainer> {
    /** Unit and terrain images already drawn, by type; dropped when textures are cleaned up. */
    public static HashMap<Integer, Bitmap> imageCache;

    /**
     * Build parameters; when its player is set, that player's colour tints the unit images.
     */
    final BuildableListFragment.BuildParams b;
    /**
     * The game screen, handed on to getAndSetNeedDisable when a row is disabled.
     */
    final GameForm mf;

    /**
     * Result of getAndSetNeedDisable: the disabled flag and the reasons joined into one text.
     */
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
        // The base adapter inflates or reuses the row and returns its text view; the cast holds
        // only if the given text view id names a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        BuildableListFragment.BuildableListDataContainer data = getItem(position);
        // terrain tiles are cached under negative keys
        Integer key = data.clazz != null ? data.clazz : -1 - data.terrainTileID;
        // The cache is created on first use, and created again after it has been dropped.
        if (imageCache == null) imageCache = new HashMap<>();
        // Example: terrain tile id 0 is looked up under -1 and id 5 under -6.
        Bitmap image = imageCache.get(key);
        String text;
        if (data.clazz != null) {
            // Unit images are tinted with the build player's colour, or left untinted when there
            // is no player.
            if (image == null) image = BitmapHandler.getUiUnitBitmap(data.clazz, b.mPlayer != null ? b.mPlayer.getColor() : null, getContext().getAssets(), true);
            text = FileHandling.getUnitNiceName(data.clazz);
        } else {
            // The tile definition supplies the prepared texture holder, which in turn gives the
            // image name.
            TerrainTileDefinition tile = Maps.terrainTileDefinitions.get(data.terrainTileID);
            PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(tile.imgPrepTextureID);
            if (image == null) image = BitmapHandler.getUiUnitBitmapInternal(holder.imgName, null, getContext().getAssets(), true, holder);
            text = tile.terrainClassName;
        }
        // Runs even on a cache hit, where it only rewrites the same entry.
        imageCache.put(key, image);
        // Reasons are added on new lines under the name, and only for disabled entries.
        if (data.isDisabled()) text += "\n" + getAndSetNeedDisable(mf, data).errorMsg;
        view.setText(text);
        // Half alpha marks the entry as not buildable; enabled rows are reset to full alpha
        // because views are reused.
        view.setAlpha(data.isDisabled() ? 0.5f : 1f);
        // The image is drawn to the left of the text.
        view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getContext().getResources(), image), null, null, null);
        return view;
    }

    /** Whether the entry can't be built now, and the reasons, one a line. */
    public static NeedDisable getAndSetNeedDisable(GameForm mf, BuildableListFragment.BuildableListDataContainer data) {
        // The flag copies isDisabled, while the reasons below are gathered separately; a disabled
        // entry with none of the listed causes therefore gets an empty message.
        NeedDisable nd = new NeedDisable();
        nd.needDisable = data.isDisabled();
        ArrayList<String> reasons = new ArrayList<>();
        if (data.missingRequiredTechs != null) {
            ArrayList<String> names = new ArrayList<>();
            // Missing techs are shown by their unit nice names, joined with commas.
            for (int tech : data.missingRequiredTechs) names.add(FileHandling.getUnitNiceName(tech));
            reasons.add(Lang.getString(R.string.buildable_disabled_missing_techs, TextUtils.join(", ", names)));
        }
        if (data.needsMoreTC) reasons.add(Lang.getString(R.string.buildable_disabled_needs_more_tc));
        if (data.techAlreadyRunningInOtherTC) reasons.add(Lang.getString(R.string.buildable_disabled_running_elsewhere));
        if (data.isLegendaryOrUniqueExists) reasons.add(Lang.getString(R.string.buildable_disabled_unique_exists));
        // Each reason takes one line; with no reasons the message is an empty string.
        nd.errorMsg = TextUtils.join("\n", reasons);
        return nd;
    }
}
