/*
 * Builds a list of wallpapers from the image file names in the wallpapers asset folder and picks
 * one at random for the loading screen. getAllWallpapersFromPath parses each file name into a
 * Wallpaper and keeps the list in a static cache. The selection methods filter that list by the
 * wallpaper cosmetics chosen in the account data. If none are chosen they fall back to wallpapers
 * marked default, and if there are none of those either they use a fixed default image path.
 * autoCheckmarkDefaults writes the default choice into the account data when nothing is selected.
 */
package com.tellevan.strategylibrary.gui;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class WallpaperHandler {

    public static class Wallpaper {
        public int id;
        public String name, fileName;
        public boolean isDefault = false;
        public CosmCommon.ECosmeticRarity rarity;

        public Wallpaper(int id, String fileName, String name, CosmCommon.ECosmeticRarity rarity) {
            this.id = id;
            this.fileName = fileName;
            this.name = name;
            this.rarity = rarity;
        }

        /**
         * Used for files whose last name part is "default": such wallpapers are COMMON and flagged
         * isDefault, which is what the fallbacks in getOnlySelectedWallpapers and
         * autoCheckmarkDefaults look for.
         */
        public Wallpaper(int id, String fileName, String name) {
            this.id = id;
            this.fileName = fileName;
            this.name = name;
            this.rarity = CosmCommon.ECosmeticRarity.COMMON;
            this.isDefault = true;
        }

        /**
         * Joins the wallpaper folder with the bare file name; this is the name getWallpaperToShow
         * hands to the texture loader.
         */
        public String getAbsoluteFileNamePath() {
            return Defines.FOLDER_WALLPAPERS + "/" + fileName;
        }

        @Override
        public String toString() {
            return "id:" + id + " name:" + name + " rarity:" + rarity + " fname:" + fileName;
        }
    }

    /**
     * Filled on the first call to getAllWallpapersFromPath and returned as is afterwards, so the
     * asset folder is listed only once while this class stays loaded.
     */
    static ArrayList<Wallpaper> wallpaperCache = null;

    public static TiledTextureRegion getWallpaperToShow(TextureManager textureManager) {
        String wallpaperName = getRandomWallpaperFromPath(Defines.IMG_DEFAULT_LOADING_WALLPAPER);
        return PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), textureManager, wallpaperName, 1, null);
    }

    /**
     * Gives the path of a random selected wallpaper, or defaultName when there is neither a
     * selected nor a default wallpaper.
     */
    private static String getRandomWallpaperFromPath(String defaultName) {
        ArrayList<Wallpaper> lst = getOnlySelectedWallpapers();
        if (lst.size() > 0) {
            Wallpaper wallpaper = getRandomWallpaper(lst);
            return wallpaper.getAbsoluteFileNamePath();
        }
        return defaultName;
    }

    private static Wallpaper getRandomWallpaper(ArrayList<Wallpaper> lst) {
        return (Wallpaper) ZTSRandomize.arrayGetRandom(lst.toArray());
    }

    private static ArrayList<Wallpaper> getOnlySelectedWallpapers() {
        ArrayList<Wallpaper> wallpapers = getAllWallpapersFromPath();
        AccountDataHandler accHandler = new AccountDataHandler();
        ArrayList<Wallpaper> list = new ArrayList<>();
        for (Wallpaper w : wallpapers) {
            if (accHandler.getAccountData().isCosmeticSelected(CosmCommon.ECosmeticType.WALLPAPER, w.id)) {
                list.add(w);
            }
        }
        // Nothing is selected, so every default wallpaper is offered instead and an account with
        // no choices still sees the default ones.
        if (list.size() == 0) {
            for (Wallpaper w : wallpapers) {
                if (w.isDefault) {
                    list.add(w);
                }
            }
        }
        return list;
    }

    /**
     * Linear search over the cached list; returns null when no wallpaper has that id.
     */
    public static Wallpaper getWallpaperById(int cosmeticID) {
        ArrayList<Wallpaper> wallpapers = getAllWallpapersFromPath();
        Wallpaper wp = null;
        for (Wallpaper w : wallpapers) {
            if (w.id == cosmeticID) {
                wp = w;
                break;
            }
        }
        return wp;
    }

    public static void autoCheckmarkDefaults(AccountDataHandler accHandler) {
        AccountDataHandler.AccountData accData = accHandler.getAccountData();
        int i = accData.getSelectedCosmeticCount(CosmCommon.ECosmeticType.WALLPAPER);
        if (i == 0) { // if no wallpapers checkmarked, use default ones.
            ArrayList<Wallpaper> wallpapers = getAllWallpapersFromPath();
            for (Wallpaper w : wallpapers) {
                if (w.isDefault) {
                    accData.selectCosmetic(CosmCommon.ECosmeticType.WALLPAPER, w.id);
                }
            }
        }
        // Saves even when nothing was changed.
        accHandler.saveAccountData();
    }

    public static ArrayList<Wallpaper> getAllWallpapersFromPath() {
        if (wallpaperCache == null) {
            ArrayList<Wallpaper> list = new ArrayList<>();
            String[] filenames = FileManager.listAssetFileNames(ZTSApplication.getContext().getAssets(), Defines.basePath + Defines.FOLDER_WALLPAPERS);
            for (String fileName : filenames) {
                Wallpaper wallpaper = getWallpaperFromFileName(fileName);
                if (wallpaper != null)
                    Log.e("Wallpaper", " data:" + wallpaper.toString());
                if (wallpaper != null)
                    list.add(wallpaper);
            }
            wallpaperCache = list;
        }
        return wallpaperCache;
    }

    /**
     * Expects names of the form id_name_rarity.ext. For example "12_forest_default.png" splits
     * into a base and an extension, then into 12, forest and default, which gives a default
     * wallpaper with id 12. Only the last three underscore parts count, so "5_dark_sky_rare.png"
     * reads "dark" as the id and is rejected.
     */
    private static Wallpaper getWallpaperFromFileName(String fileName) {
        String[] dataNoExt = fileName.split("\\.");
        // A name such as "a.b.png" gives three parts and is rejected, as is a name with no dot at
        // all.
        if (dataNoExt.length != 2) {
            return null; // no dots, or multiple dots..
        }
        String[] data = dataNoExt[0].split("_");
        if (data.length <= 2) {
            return null; // not min id_name_rarity
        }
        // Despite its name, this holds the rarity token, not the file extension.
        String extension = data[data.length - 1];
        String name = data[data.length - 2];
        String idString = data[data.length - 3];
        int cosmeticid = 0;
        try {
            cosmeticid = Integer.valueOf(idString);
        } catch (Exception ex) {
            return null; // id not int
        }
        // Zero is rejected as an id even though it parses.
        if ((cosmeticid == 0)) {
            return null; // id zero!
        }
        if (ZTSPacket.cmpString(extension, "default")) {
            return new Wallpaper(cosmeticid, fileName, name);
        }
        CosmCommon.ECosmeticRarity rarity = null;
        try {
            // Upper-cased so that "rare" would match a constant named RARE; a token that matches
            // no constant throws, leaves rarity null and the file is skipped.
            rarity = CosmCommon.ECosmeticRarity.valueOf(CosmCommon.ECosmeticRarity.class, extension.toUpperCase());
        } catch (Exception ex) {
        }
        if (rarity != null) {
            return new Wallpaper(cosmeticid, fileName, name, rarity);
        }
        return null;
    }
}
