/*
 * Keeps a static registry of texture descriptions keyed by integer id and turns them into
 * AndEngine tiled texture regions on demand. Each description holds the image name or a picked
 * picture, frame columns, crop, animation timings, loop counts, sound pack and offset. add
 * registers a holder; get looks it up and asks it for the region of a player colour, which the
 * holder keeps per colour until cleanTextureIfLoaded unloads them. getTiledTextureRegion does the
 * reading, cropping, splitting into one row of frames and atlas loading, optionally cached by key.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.source.BaseTextureAtlasSource;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/** the registry of textures: image, columns and animation data by texture id */
public class PreparedTextures {
    // ids of the textures the code names; the graphics definitions give them their images
    public static final int TEXTURE_ACTION_TRANSFORM = 1;
    public static final int TEXTURE_HUD_MAPEDIT_AUTOTILEING = 2;
    public static final int TEXTURE_HUD_MAPEDIT_ERASE_DECOR = 3;
    public static final int TEXTURE_HUD_MAPEDIT_ERASE_UNIT = 4;
    public static final int TEXTURE_HUD_MAPEDIT_FILL = 5;
    public static final int TEXTURE_HUD_MAPEDIT_PICK = 6;
    public static final int TEXTURE_HUD_MAPEDIT_SCROLL_LOCK = 7;
    public static final int TEXTURE_HUD_MAPEDIT_STAMP = 8;
    public static final int TEXTURE_HUD_MAPEDIT_UNDO = 9;
    public static final int TEXTURE_HUD_SHOW_PRODUCTIONS = 10;
    public static final int TEXTURE_INDICATOR_LAZY_FACTORY = 11;
    public static final int TEXTURE_INDICATOR_PRODUCTION_CALLOUT = 12;
    public static final int TEXTURE_INDICATOR_WAYPOINT = 13;
    public static final int TEXTURE_MESSAGE_SPOT = 14;
    public static final int TEXTURE_MULTIPLE_AURAS = 15;
    public static final int TEXTURE_MULTIPLE_EFFECTS = 16;
    /**
     * Image path handed to getBitmap, which resolves it through FileManager.
     */
    public static final String IMG_TEXTURE_ACTION_TRANSFORM = "actions/action_transform.png";
    /** ids below this are kept for the named textures above */
    private static final int FIRST_FREE_ID = 1000;

    /**
     * nextID pre-increments, so the first generated id is 1001 and generated ids stay clear of the
     * named ones.
     */
    private static int lastID = FIRST_FREE_ID;
    /**
     * Static and shared by every caller; lookups by id string scan it linearly.
     */
    private static final SparseArrayToGson<PreparedTextureHolder> holders = new SparseArrayToGson<>();

    public static class PreparedTextureHolder {
        public int id;
        /**
         * Optional text key matched by translateTextureIDString; add leaves it null.
         */
        public String idString;
        public String imgName;
        /** a picture picked on the phone, read instead of imgName */
        public String imgURI;
        public int imgColumns;
        public boolean isUnitTexture;
        public Rect cropRect;
        /**
         * Boxed so that an unset common duration (null) falls through to 0.
         */
        public Integer animFrameDuration;
        public int[] animFrameDurations;
        public int[] animLoopCounts;
        public Integer soundPack;
        public Point translateXY;
        /**
         * In seconds; 0.3 unless a definition sets another value.
         */
        public float fadeOutDurationSec = 0.3f;

        /** the frame's own duration, else the common one, else 0 (spread over the action) */
        public int getAnimFrameDuration(int frameIndex) {
            // With animFrameDurations {100, 200} and animFrameDuration 50, frame 1 gives 200 and
            // frame 5 gives 50.
            if (animFrameDurations != null && frameIndex >= 0 && frameIndex < animFrameDurations.length)
                return animFrameDurations[frameIndex];
            return animFrameDuration != null ? animFrameDuration : 0;
        }

        public boolean hasAnimLoopCount() {
            return animLoopCounts != null && animLoopCounts.length > 0;
        }

        /** the loop count of this index (the first one for an index out of range); 0 plays once */
        public int getAnimLoopCount(int loopIndex) {
            if (!hasAnimLoopCount()) return 0;
            // With loop counts {3, 1}, index 1 gives 1 and index 7 gives 3.
            return animLoopCounts[loopIndex >= 0 && loopIndex < animLoopCounts.length ? loopIndex : 0];
        }

        public Integer getSoundPack() {
            return soundPack;
        }

        public boolean hasTranslateXY() {
            return translateXY != null;
        }

        public Point getTranslateXY() {
            return translateXY;
        }

        public float getFadeOutDurationSec() {
            return fadeOutDurationSec;
        }

        /** the engine textures made of this image, by player colour (null: uncoloured) */
        transient HashMap<Defines.EColors, TiledTextureRegion> loaded;

        public void load(TextureManager textureManager) {
            // Preloads the uncoloured version only.
            getTextureAndLoadIfNecessary(textureManager, null);
        }

        /**
         * synchronized so two threads asking for the same colour don't both build a texture for
         * it.
         */
        public synchronized TiledTextureRegion getTextureAndLoadIfNecessary(TextureManager textureManager, Defines.EColors color) {
            if (loaded == null) loaded = new HashMap<>();
            TiledTextureRegion t = loaded.get(color);
            if (t == null) {
                // A picked picture takes precedence over the asset image name.
                Bitmap bmp = imgURI != null ? BitmapHandler.getBitmapFromUri(imgURI) : getBitmap(ZTSApplication.getContext(), imgName);
                // Tinting happens on the bitmap before the atlas is built, so each colour becomes
                // its own texture.
                if (color != null) bmp = Defines.toColoredBitmap(bmp, color);
                // No cache key is passed, so regionCache is bypassed and this holder's map is the
                // only cache.
                t = getTiledTextureRegion(null, textureManager, imgName, imgColumns, bmp, cropRect, null, null);
                loaded.put(color, t);
            }
            return t;
        }

        public synchronized void cleanTextureIfLoaded() {
            if (loaded == null) return;
            // Unloads every colour's texture and drops the map, so the next request reads and
            // builds them again.
            for (TiledTextureRegion t : loaded.values()) t.getTexture().unload();
            loaded = null;
        }
    }

    public static synchronized int nextID() {
        // synchronized so concurrent callers never receive the same id.
        return ++lastID;
    }

    /** registers a texture under id, replacing an earlier one of that id */
    public static PreparedTextureHolder add(int id, String imgName, int imgColumns, boolean isUnitTexture, Rect cropRect, int[] animFrameDurations, int[] animLoopCounts) {
        PreparedTextureHolder h = new PreparedTextureHolder();
        h.id = id;
        h.imgName = imgName;
        h.imgColumns = imgColumns;
        h.isUnitTexture = isUnitTexture;
        h.cropRect = cropRect;
        h.animFrameDurations = animFrameDurations;
        h.animLoopCounts = animLoopCounts;
        holders.put(id, h);
        return h;
    }

    public static PreparedTextureHolder getHolder(int id) {
        return holders.get(id);
    }

    public static PreparedTextureHolder getHolderByIDString(String idString) {
        return getHolder(translateTextureIDString(idString));
    }

    /** the id of the texture of this id string, 0 when there is none */
    public static int translateTextureIDString(String idString) {
        // The first holder whose idString matches wins; idString must not be null, because equals
        // is called on it.
        for (int i = 0; i < holders.size(); i++)
            if (idString.equals(holders.valueAt(i).idString)) return holders.keyAt(i);
        // None of the named constants uses 0.
        return 0;
    }

    /** an image under Defines.basePath (or the mod folder) */
    public static Bitmap getBitmap(Context context, String imgName) {
        InputStream in = FileManager.getFileGfxInputStream(imgName, context.getAssets());
        try {
            // A file that can't be decoded gives a null bitmap, which getTiledTextureRegion turns
            // into an exception.
            return BitmapFactory.decodeStream(in);
        } finally {
            // A close failure is ignored, since the bitmap has already been decoded.
            if (in != null) try { in.close(); } catch (IOException ignored) { }
        }
    }

    public static TiledTextureRegion get(Context context, TextureManager textureManager, int id) {
        return get(context, textureManager, id, null);
    }

    public static TiledTextureRegion get(Context context, TextureManager textureManager, int id, Defines.EColors color) {
        PreparedTextureHolder h = getHolder(id);
        // An unregistered id is an error rather than a blank texture.
        if (h == null) throw new RuntimeException("Missing texture ID: " + id);
        return h.getTextureAndLoadIfNecessary(textureManager, color);
    }

    public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager textureManager, String imgName, int columns, Bitmap bitmap) {
        // No crop, no cache key and default options.
        return getTiledTextureRegion(context, textureManager, imgName, columns, bitmap, null, null, null);
    }

    /**
     * An engine texture of the bitmap (read from imgName when null), cut to cropRect and split into
     * columns frames (0: square frames). With a cache key the texture is made once per key and image.
     */
    public static TiledTextureRegion getTiledTextureRegion(Context context, TextureManager textureManager, String imgName, int columns, Bitmap bitmap, Rect cropRect, String cacheKey, TextureOptions textureOptions) {
        // Caching needs both a cache key and an image name; key "hud" with "a.png" is stored as
        // "hud/a.png".
        String key = cacheKey == null || imgName == null ? null : cacheKey + "/" + imgName;
        if (key != null && regionCache.containsKey(key)) return regionCache.get(key);
        // A null context falls back to the application context.
        if (bitmap == null) bitmap = getBitmap(context == null ? ZTSApplication.getContext() : context, imgName);
        if (bitmap == null) throw new RuntimeException("Image resource not found:" + imgName);
        // Cropping happens before the size is taken, so the atlas and frames fit the cut area.
        if (cropRect != null) bitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Zero or fewer columns means square frames in one row: a 256 by 64 image gives 4 columns,
        // and a 30 by 64 image gives max(1, 0) = 1.
        if (columns <= 0) columns = Math.max(1, w / Math.max(1, h));
        BitmapTextureAtlas atlas = new BitmapTextureAtlas(textureManager, w, h, textureOptions == null ? TextureOptions.DEFAULT : textureOptions);
        // One row of columns frames, starting at the atlas origin and filling the atlas sized
        // exactly to the bitmap.
        TiledTextureRegion t = BitmapTextureAtlasTextureRegionFactory.createTiledFromSource(atlas, new BitmapSource(bitmap), 0, 0, columns, 1);
        // Without a texture manager the atlas is built but not loaded.
        if (textureManager != null) atlas.load();
        if (key != null) regionCache.put(key, t);
        return t;
    }

    /**
     * Static and not cleared by this class, so cached regions last as long as the class is loaded.
     */
    static final HashMap<String, TiledTextureRegion> regionCache = new HashMap<>();

    /** hands a read image to the engine's texture atlas */
    static class BitmapSource extends BaseTextureAtlasSource implements IBitmapTextureAtlasSource {
        private final Bitmap bitmap;

        BitmapSource(Bitmap bitmap) {
            super(0, 0, bitmap.getWidth(), bitmap.getHeight());
            this.bitmap = bitmap;
        }

        @Override
        public Bitmap onLoadBitmap(Bitmap.Config config) {
            // Gives the engine a copy in the requested config, so the kept bitmap remains
            // available for later loads.
            return bitmap.copy(config, false);
        }

        @Override
        public BitmapSource deepCopy() {
            // The new source shares the same bitmap.
            return new BitmapSource(bitmap);
        }
    }
}
