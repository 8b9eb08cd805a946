/*
 * Builds lists of avatar and wallpaper cosmetics from asset file names, caches them per type, and
 * answers which ones the player has selected. getAllAnyCosmeticsFromPath scans an asset folder
 * once per type and parses each file name into an AnyCosmetic; the selection, lookup and
 * default-marking methods all read those cached lists. To show a wallpaper, the code takes the
 * selected set, or the defaults when none is selected, picks one at random and loads its texture.
 * A cosmetic whose group is a key in eventGroupTimeIntervals is returned by the id lookup with
 * event check only inside that group's yearly date window.
 */
package com.tellevan.strategylibrary.gui;

import static com.tellevan.strategylibrary.Defines.FOLDER_AVATARS;
import static com.tellevan.strategylibrary.Defines.FOLDER_WALLPAPERS;
import static com.tellevan.strategylibrary.Defines.IMG_DEFAULT_LOADING_WALLPAPER;
import static com.tellevan.strategylibrary.Defines.basePath;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticRarity;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticType;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class AnyCosmeticHandler {
    /**
     * Per-type caches filled lazily by getAllAnyCosmeticsFromPath, where null means the folder is
     * not yet scanned. Callers receive these list objects themselves, so changing a returned list
     * changes the cache.
     */
    static ArrayList<AnyCosmetic> cacheAvatar;
    static ArrayList<AnyCosmetic> cacheWallpaper;
    /**
     * Maps a group name to its yearly date window; a cosmetic whose groupName is a key here counts
     * as event-related. The map is public and mutable, so added entries take effect on the next
     * check.
     */
    public static HashMap<String, EventGroupTimeInterval> eventGroupTimeIntervals = new HashMap<String, EventGroupTimeInterval>();
    static {
        eventGroupTimeIntervals.put("Halloween", new EventGroupTimeInterval("Halloween", 10,25,11, 10)); //October 25 to November 10
        eventGroupTimeIntervals.put("Christmas", new EventGroupTimeInterval("Christmas", 12,15,1 , 10)); //December 15 to January 10
        eventGroupTimeIntervals.put("Summer", new EventGroupTimeInterval("Summer", 8,1,8 , 10)); //August 1 to August 10
    }

    /**
     * Holds month (1 to 12) and day bounds, with both ends inclusive. The end may fall earlier in
     * the year than the start, so that the window spans the new year.
     */
    public static class EventGroupTimeInterval {
        String groupName;
        int monthFrom;
        int dayFrom;
        int monthTo;
        int dayTo;
        public EventGroupTimeInterval(String groupName, int monthFrom, int dayFrom, int monthTo, int dayTo) {
            this.groupName = groupName;
            this.monthFrom = monthFrom;
            this.dayFrom = dayFrom;
            this.monthTo = monthTo;
            this.dayTo = dayTo;
        }
    }
    /**
     * Falls back to IMG_DEFAULT_LOADING_WALLPAPER when no wallpaper is selected or marked default.
     */
    public static TiledTextureRegion getWallpaperToShow(TextureManager texMan) {
        String wallPaperImgName = getRandomAnyCosmeticFromPath(CosmCommon.ECosmeticType.WALLPAPER, IMG_DEFAULT_LOADING_WALLPAPER);
        TiledTextureRegion out = PreparedTextures.getTiledTextureRegion(ZTSApplication.getContext(), texMan, wallPaperImgName, 1, null);
        return out;
    }

    private static String getRandomAnyCosmeticFromPath(CosmCommon.ECosmeticType cosmeticType, String defaultValue) {
        String out = defaultValue;
        ArrayList<AnyCosmetic> anyCosmeticList = getOnlySelectedAnyCosmetics(cosmeticType);
        // An empty list means neither selections nor defaults exist, so the fallback name is kept.
        if (anyCosmeticList.size() > 0) {
            AnyCosmetic anyCosmetic = getRandomAnyCosmetic(anyCosmeticList);
            if (anyCosmetic != null) out = anyCosmetic.getAbsoluteFileNamePath();
        }
        return out;
    }

    private static AnyCosmetic getRandomAnyCosmetic(ArrayList<AnyCosmetic> anyCosmeticList) {
        // Converts the list to Object[] for the random picker and casts the result back; every
        // element is an AnyCosmetic, so the cast holds.
        return (AnyCosmetic) ZTSRandomize.arrayGetRandom(anyCosmeticList.toArray());
    }

    private static ArrayList<AnyCosmetic> getOnlySelectedAnyCosmetics(CosmCommon.ECosmeticType cosmeticType) {
        ArrayList<AnyCosmetic> anyCosmeticList, out;
        anyCosmeticList = getAllAnyCosmeticsFromPath(cosmeticType);
        // Each call builds its own AccountDataHandler and checks every listed cosmetic's id
        // against its selections.
        AccountDataHandler adh = new AccountDataHandler();
        out = new ArrayList<>();
        for (AnyCosmetic anyCosmetic: anyCosmeticList) {
            if (adh.getAccountData().isCosmeticSelected(cosmeticType, anyCosmetic.id)) out.add(anyCosmetic);
        }
        //nothing was selected, fall back to the defaults
        if (out.size() == 0) {
            for (AnyCosmetic anyCosmetic: anyCosmeticList) {
                if (anyCosmetic.isDefault) out.add(anyCosmetic);
            }
        }

        return out;
    }

    public static AnyCosmetic getAnyCosmeticById(CosmCommon.ECosmeticType cosmeticType, int id) {
        return getAnyCosmeticById(cosmeticType, id, false);
    }

    /**
     * Returns the first cosmetic with this id. With incudeEventCheck set, a match outside its
     * event window gives null at once, without searching on for another cosmetic with the same id;
     * cosmetics outside any event group always pass the check.
     */
    public static AnyCosmetic getAnyCosmeticById(CosmCommon.ECosmeticType cosmeticType, int id, boolean incudeEventCheck) {
        ArrayList<AnyCosmetic> anyCosmeticList;
        anyCosmeticList = getAllAnyCosmeticsFromPath(cosmeticType);
        for (AnyCosmetic anyCosmetic: anyCosmeticList) {
            if (anyCosmetic.id == id) {
                if (incudeEventCheck && !anyCosmetic.isEventCheckPassed()) return null;
                return anyCosmetic;
            }
        }
        return null;
    }

    public static void autoCheckmarkDefaults(ECosmeticType cosmeticType, AccountDataHandler accountDataHandler) {
        if (cosmeticType == ECosmeticType.AVATAR) autoCheckmarkDefaultsAvatar(accountDataHandler);
        else if (cosmeticType == ECosmeticType.WALLPAPER) autoCheckmarkDefaultsWallpaper(accountDataHandler);
    }

    /**
     * Selects every default wallpaper, but only when none is selected yet, so a player who has
     * made a choice keeps it. The account data is saved in both cases.
     */
    public static void autoCheckmarkDefaultsWallpaper(AccountDataHandler accountDataHandler) {
        ArrayList<AnyCosmetic> anyCosmeticList;
        AccountDataHandler.AccountData ad = accountDataHandler.getAccountData();
        if (ad.getSelectedCosmeticCount(ECosmeticType.WALLPAPER) == 0) {
            anyCosmeticList = getAllAnyCosmeticsFromPath(ECosmeticType.WALLPAPER);
            for (AnyCosmetic anyCosmetic: anyCosmeticList) {
                if (anyCosmetic.isDefault) ad.selectCosmetic(ECosmeticType.WALLPAPER, anyCosmetic.id);
            }
        }
        accountDataHandler.saveAccountData();
    }

    /**
     * Unlike wallpapers, only the first default avatar found is selected, because of the break;
     * which one that is follows the order of the asset listing.
     */
    public static void autoCheckmarkDefaultsAvatar(AccountDataHandler accountDataHandler) {
        ArrayList<AnyCosmetic> anyCosmeticList;
        AccountDataHandler.AccountData ad = accountDataHandler.getAccountData();
        if (ad.getSelectedCosmeticCount(ECosmeticType.AVATAR) == 0) {
            anyCosmeticList = getAllAnyCosmeticsFromPath(ECosmeticType.AVATAR);
            for (AnyCosmetic anyCosmetic: anyCosmeticList) {
                if (anyCosmetic.isDefault) {
                    ad.selectCosmetic(ECosmeticType.AVATAR, anyCosmetic.id);
                    break;
                }
            }
        }
        accountDataHandler.saveAccountData();
    }

    /**
     * Describes one cosmetic parsed from an asset file name; fileName keeps the full name,
     * including the extension.
     */
    public static class AnyCosmetic {
        CosmCommon.ECosmeticType cosmeticType;
        public int id;
        public String fileName;
        public CosmCommon.ECosmeticRarity rarity;
        public boolean isDefault = false;
        public String name, groupName; //animals, space etc

        /**
         * Marks the cosmetic as a default with COMMON rarity; the parsers use it when the rarity
         * part of the file name is "default".
         */
        public AnyCosmetic(CosmCommon.ECosmeticType cosmeticType, int id, String fileName, String groupName, String name) { //default cosmetic
            this.cosmeticType = cosmeticType;
            this.id = id;
            this.fileName = fileName;
            this.name = name;
            this.groupName = groupName;
            this.rarity = CosmCommon.ECosmeticRarity.COMMON;
            this.isDefault = true;
        }

        public AnyCosmetic(CosmCommon.ECosmeticType cosmeticType, int id, String fileName, String groupName, String name, CosmCommon.ECosmeticRarity rarity) {
            this.cosmeticType = cosmeticType;
            this.id = id;
            this.fileName = fileName;
            this.groupName = groupName;
            this.name = name;
            this.rarity = rarity;
        }

        /**
         * Joins the folder constant and the file name without basePath, unlike the scan path in
         * getAllAnyCosmeticsFromPath. Any other type gives a "notfound: " marker string instead of
         * a path.
         */
        public String getAbsoluteFileNamePath() {
            if (this.cosmeticType == ECosmeticType.WALLPAPER) return FOLDER_WALLPAPERS + "/" + this.fileName;
            else if (this.cosmeticType == ECosmeticType.AVATAR) return FOLDER_AVATARS + "/" + this.fileName;
            else return "notfound: " + this.cosmeticType.name();
        }

        public boolean isEventRelated() {
            return eventGroupTimeIntervals.containsKey(this.groupName);
        }

        public boolean isEventCheckPassed() {
            boolean isEventCheck = true;
            if (eventGroupTimeIntervals.containsKey(this.groupName)) {
                isEventCheck = false;
                // Calendar.MONTH counts from 0, so the +1 on the next line turns October 30 into
                // 1030, which compares directly with from and to built the same way.
                AnyCosmeticHandler.EventGroupTimeInterval eventCheckDates = eventGroupTimeIntervals.get(this.groupName);
                // dates as month*100+day; an interval may wrap past the year end
                int today = (Calendar.getInstance().get(Calendar.MONTH) + 1) * 100 + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                int from = eventCheckDates.monthFrom * 100 + eventCheckDates.dayFrom;
                int to = eventCheckDates.monthTo * 100 + eventCheckDates.dayTo;
                // When from <= to, the day must lie between them; otherwise the window wraps, and
                // being on or after from, or on or before to, is enough. Christmas has from 1215
                // and to 110; January 5 is 105, which fails 105 >= 1215 but meets 105 <= 110, so
                // it passes.
                if (from <= to ? (today >= from && today <= to) : (today >= from || today <= to)) {
                    isEventCheck = true;
                }
            }
            return isEventCheck;
        }

        @Override
        public String toString() {
            return "id:" + this.id + " name:" + this.name + " rarity:" + this.rarity + " fname:" + this.fileName;
        }

    }

    /**
     * Any type other than wallpaper or avatar gets a fresh empty list, and those results are never
     * cached.
     */
    public static ArrayList<AnyCosmetic> getAllAnyCosmeticsFromPath(CosmCommon.ECosmeticType cosmeticType) {
        ArrayList<AnyCosmetic> out;
        String[] fileNames;
        String path;

        out = null;
        if (cosmeticType == ECosmeticType.WALLPAPER) {
            path = basePath + FOLDER_WALLPAPERS;
            out = cacheWallpaper;
        } else if (cosmeticType == ECosmeticType.AVATAR) {
            path = basePath + FOLDER_AVATARS;
            out = cacheAvatar;
        } else {
            return new ArrayList<>();
        }
        // The asset folder is scanned only on first use. An empty result is still cached, so later
        // calls do not rescan even when no file name parsed.
        if (out == null) {
            out = new ArrayList<>();
            fileNames = FileManager.listAssetFileNames(ZTSApplication.getContext().getAssets(), path);
            for (String fileName: fileNames) {
                AnyCosmeticHandler.AnyCosmetic anyCosmetic = getAnyCosmeticFromFileName(cosmeticType, fileName);
                // Logs each parsed cosmetic at error level; file names that fail to parse are
                // dropped without a log entry.
                if (anyCosmetic != null) Log.e("AnyCosmetic", " data:" + anyCosmetic.toString());
                if (anyCosmetic != null) out.add(anyCosmetic);
            }
            if (cosmeticType == ECosmeticType.AVATAR)  cacheAvatar = out;
            else if (cosmeticType == ECosmeticType.WALLPAPER)  cacheWallpaper = out;
        }
        return out;
    }

    private static AnyCosmetic getAnyCosmeticFromFileName(CosmCommon.ECosmeticType cosmeticType, String input) {
        if (cosmeticType == ECosmeticType.WALLPAPER) return getAnyCosmeticFromFileNameWallpaper(input);
        else if (cosmeticType == ECosmeticType.AVATAR) return getAnyCosmeticFromFileNameAvatar(input);
        else return null;
    }

    /**
     * Requires exactly one dot and at least three underscore-separated parts, taking rarity, name
     * and group from the end and the id from the start. E.g. "7_animals_cat_default.png" gives id
     * 7, group animals, name cat, default. With only three parts, the group is read from the same
     * part as the id.
     */
    private static AnyCosmetic getAnyCosmeticFromFileNameAvatar(String input) {
        AnyCosmetic out = null;
        String[] parts = input.split("\\.");
        if (parts.length == 2) {
            parts = parts[0].split("_");
            if (parts.length > 2) {
                //id_group_name_rarity.png
                String rarity = parts[parts.length - 1];
                String name = parts[parts.length-2];
                String groupName = parts[parts.length-3];
                int id = 0;
                try {
                    // A non-numeric id leaves 0, and id 0 rejects the file, so 0 never becomes a
                    // cosmetic id.
                    id = Integer.valueOf(parts[0]);
                } catch (Exception ex) {

                }
                if (id != 0) {
                    ECosmeticRarity rarityTemp = null;
                    if (ZTSPacket.cmpString(rarity, "default"))  out = new AnyCosmetic(ECosmeticType.AVATAR, id, input, groupName, name);
                    else {
                        try {
                            // Rarity is matched by its upper-cased enum name. An unknown name
                            // throws, the exception is swallowed, and the file yields no cosmetic.
                            rarityTemp = ECosmeticRarity.valueOf(ECosmeticRarity.class, rarity.toUpperCase());
                        } catch (Exception ex) {
                        }
                        if (rarityTemp != null) out = new AnyCosmetic(ECosmeticType.AVATAR, id, input, groupName, name, rarityTemp);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Same rules as for avatars but with no group: the id is the third part from the end, so any
     * earlier parts are ignored. E.g. "3_sky_default.png" gives id 3, name sky, default.
     */
    private static AnyCosmetic getAnyCosmeticFromFileNameWallpaper(String input) {
        AnyCosmetic out = null;
        String[] parts = input.split("\\.");
        if (parts.length == 2) {
            parts = parts[0].split("_");
            if (parts.length > 2) {
                //id_name_rarity.png
                String rarity = parts[parts.length - 1];
                String name = parts[parts.length-2];
                int id = 0;
                try {
                    id = Integer.valueOf(parts[parts.length-3]);
                } catch (Exception ex) {

                }
                if (id != 0) {
                    ECosmeticRarity rarityTemp = null;
                    // Wallpapers get an empty group name, so they match none of the event keys put
                    // into the map by the static block.
                    if (ZTSPacket.cmpString(rarity, "default"))  out = new AnyCosmetic(ECosmeticType.WALLPAPER, id, input, "", name);
                    else {
                        try {
                            rarityTemp = ECosmeticRarity.valueOf(ECosmeticRarity.class, rarity.toUpperCase());
                        } catch (Exception ex) {
                        }
                        if (rarityTemp != null) out = new AnyCosmetic(ECosmeticType.WALLPAPER, id, input, "", name, rarityTemp);
                    }
                }
            }
        }
        return out;
    }


}
