/*
 * Loads unit and UI images as Android bitmaps, optionally tinted to a player colour with
 * Defines.toColoredBitmap. Images come from the game's graphics files through FileManager or, for
 * a picture chosen on the phone, from a content URI; getFirstFrame then cuts out the single frame
 * to show. getUnitImageTextureRuntime turns such a bitmap into an AndEngine texture region for the
 * map.
 */
package com.tellevan.strategylibrary.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

import java.io.IOException;
import java.io.InputStream;

/** unit and UI images as bitmaps, in a player's colour */
public class BitmapHandler {

    /** the whole image (under Defines.basePath) in this colour; null colour keeps it, null name gives null */
    public static Bitmap getColoredBitmapFromFile(String imgName, Defines.EColors color) {
        if (imgName == null) return null;
        Bitmap bmp;
        try (InputStream in = FileManager.getFileGfxInputStream(imgName, ZTSApplication.getContext().getAssets())) {
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // Read errors become unchecked exceptions carrying the image name and stack trace.
            throw new RuntimeException("getColoredBitmapFromFile:" + imgName + " " + Log.getStackTraceString(e));
        }
        return color == null ? bmp : Defines.toColoredBitmap(bmp, color);
    }

    public static Drawable getPlayerColorChooserDrawable(Defines.EColors color) {
        return new BitmapDrawable(ZTSApplication.getContext().getResources(), getColoredBitmapFromFile(Defines.IMG_UI_TEAMCOLOR_CHOOSER, color));
    }

    /**
     * The first frame of the unit type's default image in this colour; a picture picked on the
     * phone (the visual's imgURI) is read from its URI.
     */
    public static Bitmap getUiUnitBitmap(int unitType, Defines.EColors color, AssetManager assetManager, boolean isUnitList) {
        UnitSamples.getSample(unitType);
        Ui.UiUnit.UnitDefinition ud = Ui.unitDefinitions.get(unitType);
        // A unit type without a loaded definition throws here.
        if (ud == null) throw new RuntimeException("No unit definition for unit type:" + unitType);
        // Only the first visual is checked; a definition with no visuals uses its file image.
        String uri = ud.uiDefinition.visuals.length > 0 ? ud.uiDefinition.visuals[0].imgURI : null;
        if (!Tools.isStrEmpty(uri)) {
            // The URI picture is cut with the prepared texture of the first image part of the
            // first image data, or by the square-frame rule when there is no image data.
            return getFirstFrame(getBitmapFromUri(uri), color, ud.getImgDataFirst() == null ? null
                    : PreparedTextures.getHolder(ud.getImgDataFirst().getImageParts().get(0).getPreparedTextureID()));
        }
        // Otherwise the definition builds the bitmap from its own first image name and data.
        return ud.getUnitBitmapFirst(color, assetManager, isUnitList, ud.getImgNameFirst(), ud.getImgDataFirst());
    }

    /** a picture picked on the phone (a visual's imgURI) */
    public static Bitmap getBitmapFromUri(String uri) {
        try (InputStream in = ZTSApplication.getContext().getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new RuntimeException("getBitmapFromUri:" + uri + " " + Log.getStackTraceString(e));
        }
    }

    public static Bitmap getUiUnitBitmapInternal(String imgName, Defines.EColors color, AssetManager assetManager, boolean isUnitList, PreparedTextures.PreparedTextureHolder pth) {
        try (InputStream in = FileManager.getFileGfxInputStream(imgName, assetManager)) {
            return getFirstFrame(BitmapFactory.decodeStream(in), color, pth);
        } catch (IOException e) {
            throw new RuntimeException("getUiUnitBitmapInternal:" + imgName + " " + Log.getStackTraceString(e));
        }
    }

    /**
     * The image's part that the texture crops to, else its first frame (one of the texture's
     * columns, or a square one without a texture), in this colour.
     */
    static Bitmap getFirstFrame(Bitmap src, Defines.EColors color, PreparedTextures.PreparedTextureHolder pth) {
        Rect r;
        // A crop rectangle takes precedence over column counting and is used as given.
        if (pth != null && pth.cropRect != null) {
            r = pth.cropRect;
        } else {
            // Example: a 192x64 image with no texture info gives 192/64 = 3 columns and a 64x64
            // frame; a 32x64 image gives 0, raised to 1, so the whole image is used; with
            // imgColumns 4 a 250-wide image gives frames 62 wide, the remainder dropped.
            int columns = pth != null && pth.imgColumns > 0 ? pth.imgColumns : Math.max(1, src.getWidth() / Math.max(1, src.getHeight()));
            r = new Rect(0, 0, src.getWidth() / columns, src.getHeight());
        }
        // Copies the chosen rectangle into a new bitmap; the rectangle must lie inside src.
        Bitmap frame = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
        return color == null ? frame : Defines.toColoredBitmap(frame, color);
    }

    public static TiledTextureRegion getColoredImgTexture(TextureManager textureManager, Unit unit, Defines.EColors color) {
        // Only the unit's type is used; its other state does not affect the texture.
        return getUnitImageTextureRuntime(textureManager, unit.type, color);
    }

    public static TiledTextureRegion getUnitImageTextureRuntime(TextureManager textureManager, int unitType, Defines.EColors color) {
        // Builds the bitmap with isUnitList false from the app's assets, already cut to one frame,
        // and wraps it in a texture region.
        Bitmap bmp = getUiUnitBitmap(unitType, color, ZTSApplication.getContext().getAssets(), false);
        return PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), textureManager, null, 1, bmp);
    }
}
