/*
 * Gathers the app's fixed settings and small shared helpers: server endpoint strings built from
 * one base, asset paths, game limits, gem pack sizes and feature switches. It also holds the
 * player colours with their conversion to engine colour floats, team-colour recolouring of
 * bitmaps, town-centre name generation, and a profanity check that shows a warning dialog.
 * Everything is static. The gem pack and player filter tables are filled by static initialisers
 * when the class loads. initialUnitSetups is filled from outside and read by
 * getInitialUnitSetupByKey. Verbose logging in appStartPointEvent is gated by isL, which follows
 * DEV_DEBUG.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.tellevan.strategylibrary.core.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.andengine.util.color.Color;

public class Defines {

    // server: a setting (system property "strategylibrary.server") that defaults to this machine
    public static final String SERVER_BASE = System.getProperty("strategylibrary.server", "http://127.0.0.1:8765");
    /**
     * Every endpoint is SERVER_BASE plus a fixed path. SERVER_BASE is read once, when the class
     * initialises, so setting the property later moves none of these strings.
     */
    public static final String URL_APP_INFORMATIONS = SERVER_BASE + "/app_informations";
    public static final String URL_ACC_CREATE_LOGIN = SERVER_BASE + "/acc_create_login";
    public static final String URL_ACC_CHANGE_EMAIL = SERVER_BASE + "/acc_change_email";
    public static final String URL_ACC_VALIDATE_EMAIL = SERVER_BASE + "/acc_validate_email";
    public static final String URL_ACC_FORGOT_PASS_ASK_FOR = SERVER_BASE + "/acc_forgot_pass";
    public static final String URL_USER_GET_PASS = SERVER_BASE + "/user_get_pass";
    public static final String URL_USER_BAN_OR_UNBAN = SERVER_BASE + "/user_ban";
    public static final String URL_SAVE_ACC = SERVER_BASE + "/acc_save";
    public static final String URL_LOAD_ACC = SERVER_BASE + "/acc_load";
    public static final String URL_MARKET_MAP_DOWNLOAD = SERVER_BASE + "/market_map_download";
    public static final String URL_MARKET_MAP_LIST = SERVER_BASE + "/market_map_list";
    public static final String URL_MARKET_COMMENTS = SERVER_BASE + "/market_comments";
    public static final String URL_MARKET_COMMENT_ADD = SERVER_BASE + "/market_comment_add";
    public static final String URL_BADGE_INFO = SERVER_BASE + "/badge_info";
    public static final String URL_FRIEND_ADD = SERVER_BASE + "/friend_add";
    public static final String URL_INVITE_LIST = SERVER_BASE + "/invite_list";
    public static final String URL_INVITE_COLLECT = SERVER_BASE + "/invite_collect";
    public static final String URL_PROMO_CODE = SERVER_BASE + "/promo_code";
    public static final String URL_GAME_UPLOAD = SERVER_BASE + "/game_upload";
    public static final String URL_GAME_UPLOAD_PRECHECK = SERVER_BASE + "/game_upload_precheck";
    public static final String URL_GAME_LIST = SERVER_BASE + "/game_list";
    public static final String URL_GAME_DOWNLOAD = SERVER_BASE + "/game_download";
    public static final String URL_GAME_JOIN = SERVER_BASE + "/game_join";
    public static final String URL_CHAT_SEND = SERVER_BASE + "/chat_send";
    public static final String URL_CHAT_LIST = SERVER_BASE + "/chat_list";
    public static final String URL_REMIND = SERVER_BASE + "/remind";
    public static final String URL_DONATELINK = SERVER_BASE + "/donate";
    public static final String URL_DONATE_GP_LINK = SERVER_BASE + "/donate_gp";
    public static final String URL_FACEBOOK_LINK = SERVER_BASE + "/share";
    public static final String URL_FACEBOOK_IMAGE_LINK = SERVER_BASE + "/share.png";

    public static final String APP_PREFIX = "STRATLIB";
    public static final String EMAIL_ZTS = "support@mail.example";
    public static final String APP_AD_APPLOVIN_PRODUCT_KEY = "applovin";
    public static final String APP_AD_POLLFISH_PRODUCT_KEY = "pollfish";

    // asset paths and files
    public static final String basePath = "gfx/";
    public static final String unitsPath = "units/";
    public static final String soundPath = "sounds/";
    public static final String pathTmx = "maps/";
    public static final String cosmeticsUnitsPath = "cosmetics/units";
    public static final String cosmeticsPackImagesPath = "cosmetics/packs";
    public static final String FOLDER_WALLPAPERS = "wallpapers";
    public static final String FOLDER_AVATARS = "avatars";
    public static final String fileBuildLists = "build_lists.json";
    public static final String fileBuilders = "builders.json";
    public static final String fileConstsDef = "consts.json";
    public static final String fileItemsBin = "items.bin";
    public static final String fileManualStrings = "strings_manual.xml";
    public static final String FONT_MENU = "fonts/menu.ttf";
    public static final String UNIT_STAT_TEMPLATE_FILENAME = "templates/unit_stat.html";
    public static final String UNITS_STATS_TEMPLATE_FILENAME = "templates/units_stats.html";
    public static final String TMPL_SPELL_STAT_TEMPLATE_FILENAME = "templates/spell_stat.html";
    public static final String UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME = "templates/unit_statsheet_example.json";
    public static final String IMG_DEFAULT_LOADING_WALLPAPER = "wallpapers/0_loading_default.png";
    public static final String IMG_HUD_MAPEDIT_SHIPS = "hud/mapedit_ships.png";
    public static final String IMG_HUD_MAPEDIT_CLOSECOMBAT = "hud/mapedit_closecombat.png";
    public static final String IMG_HUD_MAPEDIT_RANGED = "hud/mapedit_ranged.png";
    public static final String IMG_HUD_MAPEDIT_BUILDING = "hud/mapedit_building.png";
    public static final String IMG_RACE_SELECT = "races/race_select.png";
    public static final String IMG_RACE_RANDOM = "races/race_random.png";
    public static final String IMG_UI_TEAMCOLOR_CHOOSER = "ui/teamcolor_chooser.png";

    // limits and values
    public static final int MAX_PLAYERS = 6;
    public static final int MAX_TEAMS = 4;
    public static final int MAX_BET = 100;
    public static final int DEFAULT_MAX_POP = 50;
    public static final int DEFAULT_GEM_COUNT = 10;
    public static final int AI_RETRY_COUNT = 3;
    /**
     * Side of one map tile in pixels; a row of 10 tiles spans 320 pixels.
     */
    public static final int MAP_TILE_PIXELS = 32;
    public static final int MAP_TC_LAKE_VINCINITY = 2;
    /**
     * Milliseconds, so a network call gets ten seconds.
     */
    public static final int MAX_TIMEOUT_MS_ON_NET_CALLS = 10000;
    public static final int HIGHLIGHT_BORDERLINE_WIDTH = 2;
    public static final int INDICATOR_LPAD = 2;
    public static final int INDICATOR_HEIGHT = 3;
    public static final int ANIMATION_SPEED_INDICATORS = 0;
    public static final float MOVE_SPEED = 0.3f;
    public static final int MAPEDITOR_DEFAULT_UNIT_ID = 1;
    public static final float UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED = 1.5f;
    public static final float DEFINE_LIMIT_MEGAS_PER_TC = 0.5f;
    public static final float DEFINE_LIMIT_FACTORIES_PER_TC = 2f;
    public static final int DEFINE_LIMIT_BASE_MEGAS = 1;
    public static final int DEFINE_LIMIT_BASE_FACTORIES = 3;
    public static final float DEFINE_UNIT_BIG_HP_VALUE = 200f;
    public static final float DEFINE_UNIT_SMALL_HP_VALUE = 20f;
    public static final float DEFINE_UNIT_BIG_POWER_VALUE = 40f;
    public static final float DEFINE_UNIT_SMALL_POWER_VALUE = 4f;
    public static final String PLAYER_NAME_PREFIX_WHEN_KICKED = "KICKED_";
    public static final int GEM_REWARD_FACEBOOK_SHARE = 5;
    public static final int GEM_REWARD_MY_APP_INSTALL = 10;
    public static final int GEM_REWARD_MARKET_REVIEW = 5;

    // in-app gem packs (sku -> gems)
    public static final String DONATE_GP_IN_APP_10_GEMS = "gems_10";
    public static final String DONATE_GP_IN_APP_50_GEMS = "gems_50";
    public static final String DONATE_GP_IN_APP_120_GEMS = "gems_120";
    public static final String DONATE_GP_IN_APP_400_GEMS = "gems_400";
    public static final String DONATE_GP_IN_APP_800_GEMS = "gems_800";
    public static final String DONATE_GP_IN_APP_1600_GEMS = "gems_1600";
    public static final String DONATE_GP_IN_APP_3200_GEMS = "gems_3200";
    /**
     * Maps each pack SKU to its gem count; it is filled by the static block below as soon as the
     * class loads.
     */
    public static final HashMap<String, Integer> DONATE_GP_IN_APP_GEMS = new HashMap<>();
    static {
        // Each count g becomes the key "gems_" + g, which equals the matching SKU constant above;
        // for example, 120 gives "gems_120" mapped to 120. A new pack needs both a constant and an
        // entry here.
        int[] gems = {10, 50, 120, 400, 800, 1600, 3200};
        for (int g : gems) DONATE_GP_IN_APP_GEMS.put("gems_" + g, g);
    }

    // switches
    public static final boolean DEV_DEBUG = false;
    /**
     * These switches are compile-time constants, so branches that test them are fixed when the app
     * is built.
     */
    public static final boolean DONATE_GP_IN_APP = true;
    public static final boolean SWITCH_ENABLE_ACCOUNT_EMAIL_MODULE = true;
    public static final boolean IS_ACTION_SAVE_ON = false;
    public static final boolean IS_HELP_FILE_GENERATED_TYPE = true;
    public static final boolean CACHE_ALL_CACHE_VALID = false;
    public static final boolean CACHE_GENERATE_INCODE_SCRIPTS = false;
    public static final boolean ENGINE_BASED_CONVERTING_FOR_AOS = true;
    public static final boolean ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM = false;
    public static final boolean GRAPHICS_MOSTLY_RIGHT = true;
    /** forced app language (e.g. "en"); null follows the device */
    public static String TARGET_LOCALE = null;

    /**
     * Player colours as opaque ARGB ints. GREY must stay last, because getPlayerColors drops the
     * final entry to leave out the neutral colour, and getIntNeutralGreyColor returns GREY.
     */
    public enum EColors {
        RED(0xFFD03030), BLUE(0xFF3060D0), GREEN(0xFF30A030), YELLOW(0xFFE0C020),
        PURPLE(0xFF9040C0), ORANGE(0xFFE07820), CYAN(0xFF20B0C0), WHITE(0xFFE8E8E8), GREY(0xFF808080);
        public final int argb;
        EColors(int argb) { this.argb = argb; }
    }

    /**
     * isControllerAi treats only AI1 and AI2 as computer players; HUMAN and MULTIPLAYER are not.
     */
    public enum EController {
        HUMAN, AI1, AI2, MULTIPLAYER
    }

    /**
     * A selectable player filter with its image. NO_FILTER (0) has no entry in playerFilterTypes,
     * which holds only ids 1 to 3.
     */
    public static class PlayerFilterType {
        public static final int NO_FILTER = 0;
        public int id;
        public String assetImageName;
        public PlayerFilterType(int id, String assetImageName) {
            this.id = id;
            this.assetImageName = assetImageName;
        }
    }
    public static final SparseArray<PlayerFilterType> playerFilterTypes = new SparseArray<>();
    static {
        // Registers levels 1, 2 and 3, each with its own image path; for example, level 2 uses
        // ui/player_filter_2.png.
        for (int level = 1; level <= 3; level++)
            playerFilterTypes.put(level, new PlayerFilterType(level, "ui/player_filter_" + level + ".png"));
    }

    public static class GemSourceMyApp {
        public int id;
        public String name;
        public String apk;
        public GemSourceMyApp(int id, String name, String apk) {
            this.id = id;
            this.name = name;
            this.apk = apk;
        }
    }
    /** other apps whose install is rewarded */
    public static final GemSourceMyApp[] gemSourceMyApps = {new GemSourceMyApp(1, "Other game", "com.tellevan.othergame")};

    public static class MapTilesetDefinition {
        public String tilesetSearchString;
        public String tilesetBodyFileName;
        public MapTilesetDefinition(String tilesetSearchString, String tilesetBodyFileName) {
            this.tilesetSearchString = tilesetSearchString;
            this.tilesetBodyFileName = tilesetBodyFileName;
        }
    }
    public static final MapTilesetDefinition[] mapTilesetDefinitions = {
            new MapTilesetDefinition("<!--TILESET_TERRAIN-->", "tileset_terrain.xml")
    };

    public enum EInitialUnitSetupType {
        BUILTIN_CATEGORY_UNITS
    }

    /**
     * One start layout for a key and a race; race 0 acts as the fallback for any race in
     * getInitialUnitSetupByKey.
     */
    public static class InitialUnitSetup {
        public String key;
        public int race;
        public EInitialUnitSetupType type;
        public int[] unitTypesToPlace;
    }
    /** filled by the initial setup loader; race 0 fits every race */
    public static final ArrayList<InitialUnitSetup> initialUnitSetups = new ArrayList<>();

    /**
     * Returns the first setup that has this key and the exact race. Failing that, it returns the
     * last race-0 setup with this key seen in the scan, or null. Example: with entries (k, race 0)
     * and (k, race 2), race 2 gives the second entry and race 3 the first.
     */
    public static InitialUnitSetup getInitialUnitSetupByKey(String key, int race) {
        InitialUnitSetup any = null;
        for (InitialUnitSetup s : initialUnitSetups) {
            if (!key.equals(s.key)) continue;
            if (s.race == race) return s;
            if (s.race == 0) any = s;
        }
        return any;
    }

    /**
     * Debug gate for logging; it is always false while DEV_DEBUG is false.
     */
    public static boolean isL() {
        return DEV_DEBUG;
    }

    /**
     * Logs at verbose level without checking isL itself, so callers gate it, as appStartPointEvent
     * does.
     */
    public static void logv(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static boolean isControllerAi(EController controller) {
        return controller == EController.AI1 || controller == EController.AI2;
    }

    /**
     * Returns every colour, or all but the last (GREY) when withNeutral is false; the nine values
     * give eight player colours.
     */
    public static EColors[] getPlayerColors(boolean withNeutral) {
        EColors[] all = EColors.values();
        return withNeutral ? all : Arrays.copyOf(all, all.length - 1);
    }

    public static int getIntColor(EColors color) {
        return color.argb;
    }

    public static int getIntNeutralGreyColor() {
        return EColors.GREY.argb;
    }

    /**
     * Builds an engine colour from the RGB channels only; the alpha byte is not carried over.
     */
    public static Color getColor(EColors color) {
        return new Color(getAndengineRed(color.argb), getAndengineGreen(color.argb), getAndengineBlue(color.argb));
    }

    /**
     * Takes the red byte and scales it to 0..1. For example, 0xFFD03030 gives 0xD0 = 208, and 208
     * / 255 ≈ 0.816.
     */
    public static float getAndengineRed(int argb) {
        return ((argb >> 16) & 0xFF) / 255f;
    }

    public static float getAndengineGreen(int argb) {
        return ((argb >> 8) & 0xFF) / 255f;
    }

    public static float getAndengineBlue(int argb) {
        return (argb & 0xFF) / 255f;
    }

    /**
     * Team-colour pixels are the magenta ones (red and blue alike, green clearly lower); they take
     * the player's colour at their own brightness. Other pixels stay.
     */
    public static Bitmap toColoredBitmap(Bitmap src, EColors color) {
        // Pixels are read into one row-major array with stride w, recoloured in place, and then
        // copied into a new bitmap.
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            // Example: r=200, g=40, b=190 passes, since |200-190| < 40, 200 > 60 and 40 < 120. A
            // grey pixel fails, because its green is not below 0.6 of its red.
            if (Math.abs(r - b) < 40 && r > 60 && g < r * 0.6f) {
                // Brightness comes from the stronger of red and blue. For the pixel above it is
                // 200/255 ≈ 0.784, so BLUE (48, 96, 208) becomes (38, 75, 163).
                float light = Math.max(r, b) / 255f;
                int cr = Math.round(((color.argb >> 16) & 0xFF) * light);
                int cg = Math.round(((color.argb >> 8) & 0xFF) * light);
                int cb = Math.round((color.argb & 0xFF) * light);
                // The source pixel's alpha is kept; only its RGB is replaced.
                px[i] = (p & 0xFF000000) | (cr << 16) | (cg << 8) | cb;
            }
        }
        // Returns a new ARGB_8888 bitmap; src itself is not written to.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** drops the trailing nulls of a partly filled array */
    public static Unit[] unitArrayShrink(Unit[] arr) {
        // Counts entries up to the first null, so [a, b, null, c] shrinks to [a, b]; an array with
        // no null is copied whole, and an empty one gives an empty array.
        int n = 0;
        while (n < arr.length && arr[n] != null) n++;
        return Arrays.copyOf(arr, n);
    }

    private static final String[] TC_NAME_HEADS = {"Ash", "Bel", "Cor", "Dun", "El", "Fen", "Gar", "Hol", "Kal", "Lor", "Mar", "Nor", "Ost", "Rav", "Sel", "Tor"};
    private static final String[] TC_NAME_TAILS = {"ton", "ford", "burg", "wick", "dale", "holm", "mere", "gate"};
    private static final Random tcNameRandom = new Random();

    /**
     * Joins one of 16 heads with one of 8 tails, giving 128 possible names; repeats can occur,
     * since no record is kept of names already given.
     */
    public static String genTcName() {
        return TC_NAME_HEADS[tcNameRandom.nextInt(TC_NAME_HEADS.length)] + TC_NAME_TAILS[tcNameRandom.nextInt(TC_NAME_TAILS.length)];
    }

    /**
     * Matched as substrings of the lower-cased text, so a longer word that contains one of these
     * also counts.
     */
    private static final String[] PROFANE_WORDS = {"fuck", "shit", "cunt", "bitch", "asshole", "bastard"};

    /** true when the text holds a profane word; the user is then told so */
    public static boolean isProfaneTextAndWarn(Activity activity, String text) {
        if (text == null) return false;
        // Locale.ROOT keeps the lower-casing the same whatever the device language.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : PROFANE_WORDS) {
            if (lower.contains(w)) {
                // The warning dialog has only an OK button, which just closes it.
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                dialog.txtTitle.setText(R.string.ZTS_Warning);
                dialog.txtMsg.setText(Lang.getString(R.string.profane_text_warning));
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                // Stops at the first match, so a single dialog appears however many words occur.
                return true;
            }
        }
        return false;
    }

    /**
     * Constant answers per service: the first two return true and the remaining three return
     * false.
     */
    public static boolean needAdAppLovin() {
        return true;
    }

    public static boolean needAdPollfish() {
        return true;
    }

    public static boolean needAdOgury() {
        return false;
    }

    public static boolean needAdBuddyz() {
        return false;
    }

    public static boolean needGoogleCloudMessaging() {
        return false;
    }

    /**
     * True with the single entry declared above; the null and length checks cover an empty
     * declaration.
     */
    public static boolean hasGemSourceMyApps() {
        return gemSourceMyApps != null && gemSourceMyApps.length > 0;
    }

    /** marks each return to the app's start point (the main menu) */
    public static void appStartPointEvent(Activity activity) {
        // Logs the activity's class name only when isL is true; otherwise it does nothing.
        if (isL()) logv("appStartPointEvent", activity.getClass().getSimpleName());
    }

    public static String getTargetLocale() {
        return TARGET_LOCALE;
    }
}
