/*
 * Builds the HUD layout. Either loader fills three lists with entries that each carry an id, a
 * screen position and a scale, and button and image entries also carry a loaded texture. The
 * lookup methods then scan those lists by id. Positions come from CAMERA_WIDTH and CAMERA_HEIGHT
 * plus a 0 or 31 px delta read from preferences. The loaders only append and never clear, so
 * calling them twice leaves two copies of every id, and the lookups return whichever copy was
 * added first.
 */
package com.tellevan.strategylibrary.gui.hud;

import static com.tellevan.strategylibrary.GameForm.CAMERA_HEIGHT;
import static com.tellevan.strategylibrary.GameForm.CAMERA_WIDTH;

import android.graphics.Color;

import com.library.zts.Prefs;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.Ui;

public class LayoutManager {
    /**
     * Supplies the texture manager used by getTx and by the empty-button load, so it must be
     * usable before either loader runs.
     */
    GameForm gameForm;
    /**
     * Button entries, plus the shared alignment, spacing, fade and empty-button values that the
     * loaders set on this container.
     */
    public ButtonDefinitions buttons = new ButtonDefinitions();
    /**
     * Image entries that getImgDef scans in insertion order.
     */
    public ImageDefinitions images = new ImageDefinitions();
    /**
     * Text entries that getTextDef scans in insertion order.
     */
    public TextDefinitions texts = new TextDefinitions();




    /**
     * Fills nothing. Until a loader runs, getBtnDef, getImgDef and getTextDef throw, and
     * getBtnDefSafe returns null.
     */
    public LayoutManager(GameForm gameForm) {
        this.gameForm = gameForm;
    }


    /**
     * Loads the same ids at the same positions as loadDefinitions. It differs in four ways: the
     * zoom, menu and more buttons omit the true flag, the spot texts use scale 0.8 instead of 0.5,
     * the ability text uses 0.4, and the population text sits at x 120 rather than 118.
     */
    public void loadDefinitionsWW2() {

        // Read once per load, so toggling the preference only moves buttons after the definitions
        // are built again.
        float delta = getHackButtonDelta();
        float tmpScale = 0.5f;

        // These values are shared by every button that does not pass its own ButtonAlign; the four
        // next-turn and fast-forward buttons below do pass one.
        buttons.buttonAlign.buttonScale = tmpScale;
        buttons.buttonAlign.contentScaleModifier = 0.7f;
        buttons.buttonAlign.contentPadding=15;

        // Matches the 31 px step that the hard-coded coordinates below use between neighbouring
        // buttons.
        buttons.spellButtonDistPx = 31;
        buttons.spellButtonFade = .5f;

        // Loaded directly instead of through getTx, so there is no null check here: a missing
        // holder fails on load with a NullPointerException rather than a descriptive message.
        buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        buttons.emptyButton.load(gameForm.getTextureManager());

        // The zoom pair sits top-left at x 0 and 31 on row y 0. Row y 31 below it holds the more,
        // war-factory, productions and ownership buttons.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn",        0,                        0,                        getTx("TEXTURE_HUD_BUTT_ZOOM_IN") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut",       0 + 31,                   0,                        getTx("TEXTURE_HUD_BUTT_ZOOM_OUT") ));
        // 16 + 31 + 15 adds up to 62, so prev sits at CAMERA_WIDTH - 62 - delta and next at
        // CAMERA_WIDTH - 31 - delta. That puts next in the same spot as TEXTURE_HUD_FFW.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV",            CAMERA_WIDTH - 16 - 31 - 15 - delta,      0 + 31,                   getTx("TEXTURE_HUD_BUTT_UNIT_PREV") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT",            CAMERA_WIDTH - 16 - 15 - delta,           0 + 31,                   getTx("TEXTURE_HUD_BUTT_UNIT_NEXT") ));
        // Bottom-left corner: y is CAMERA_HEIGHT minus one 31 px button.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU",     0,                        CAMERA_HEIGHT - 31,        getTx("TEXTURE_HUD_BUTT_MENU") ));

        // Second row, stepping 31 px from the left edge: x is 0, 31, 62 and 93.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE",                 0,                   (0 + 31),                   getTx("TEXTURE_HUD_BUTT_MORE") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", (0 + 31),              (0 + 31),                   getTx("TEXTURE_HUD_BUTT_WAR_FACT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS",          (0 + 31 + 31),              (0 + 31),                   getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_PASS_OWNERSHIP",       (0 + 31 + 31 + 31),         (0 + 31),                   getTx("TEXTURE_HUD_PASS_OWNERSHIP") ));

        // CAMERA_WIDTH - 276 is the same position as imgHUDWaypoint, so these two overlap.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING",     CAMERA_WIDTH - 200 - (38 * 2) , 0,             getTx("TEXTURE_HUD_BUTT_OBJECTIVES") ));

        // Right column, under the highlight button: y 131 is one 31 px step below y 100.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages",         CAMERA_WIDTH - 31 - delta,          100 + 31,  getTx("TEXTURE_HUD_BUTT_MSG") ));
        // Takes its texture holder straight from Ui rather than through getTx, so nothing here
        // checks or loads it.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight",   CAMERA_WIDTH - 31 - delta,          100, Ui.imgHUDNextHighlight     ));

        // Kill and control share the same position, as do the shop pairs at CAMERA_WIDTH - 405, -
        // 374 and - 343. Entries are told apart only by id, so overlapping entries coexist in the
        // list.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit",         CAMERA_WIDTH - 200,                 0, getTx("TEXTURE_HUD_BUTT_KILL") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDControlUnit",      CAMERA_WIDTH - 200,                 0, getTx("TEXTURE_HUD_BUTT_CONVERT") ));
        // Going left from x CAMERA_WIDTH - 200: unit info at - 238, waypoint at - 276, stand
        // ground at - 307 (38, 38, then 31 px steps).
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo",         CAMERA_WIDTH - 200 - (38),          0, true, getTx("TEXTURE_HUD_BUTT_UNITINFO")  ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint",         CAMERA_WIDTH - 200 - (38 * 2),      0, true, getTx("TEXTURE_HUD_BUTT_WAYPOINT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround",      CAMERA_WIDTH - 200 - (38 * 2) - 31, 0, getTx("TEXTURE_HUD_BUTT_STAND_GND")  ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert",      CAMERA_WIDTH - 405,                 0, Ui.imgHUDShopConvert    ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy",       CAMERA_WIDTH - 405 + 31,            0, Ui.imgHUDShopStuffy     ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate",   CAMERA_WIDTH - 405 + 31 + 31,       0, Ui.imgHUDShopIncinerate ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone",        CAMERA_WIDTH - 405,                 0, Ui.imgHUDShopClone      ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure",         CAMERA_WIDTH - 405 + 31,            0, Ui.imgHUDShopCure       ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen",   CAMERA_WIDTH - 405 + 31 + 31,       0, Ui.imgHUDShopStrengthen ));

        // Same position as imgHUDNextTurn.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO",           CAMERA_WIDTH - 31 - delta,     0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO ) ));

        // Editor tools run right to left at 286, 255, 204, 173, 142, 111 and 80. Each step is 31
        // px except the 51 px gap between scroll lock and pick.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING",    286,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING   ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK",    255,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK   ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK",           204,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK          ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT",     173,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT    ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR",    142,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR   ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL",           111,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL          ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP",           80,                                 0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP          ) ));

        // y is 48 + 23 = 71, which puts it 31 px under choose-unit at y 40. Both use the
        // empty-button texture.
        buttons.buttonDefinitions.add( new ButtonDefinition("addButtonChooseTerrain",     0,                                  48 +   (0 + 23), true, getTx( "TEXTURE_HUD_BUTT_EMPTY" )));
        buttons.buttonDefinitions.add( new ButtonDefinition("addButtonChooseUnit",        0,                                  40, true, getTx( "TEXTURE_HUD_BUTT_EMPTY" ) ));

        // Next-turn and its animated variant share one spot, and the two fast-forward buttons
        // share the spot 31 px below it. Each of the four passes its own ButtonAlign instead of
        // the shared one.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", CAMERA_WIDTH - 31 - delta, 0,
                false, getTx("TEXTURE_HUD_BUTT_NEXTTURN"), new ButtonAlign(null, 1f, 1f, 15) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", CAMERA_WIDTH - 31 - delta, 0,
                false, getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), new ButtonAlign(null, 1f, 1f, 15) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", CAMERA_WIDTH - 31 - delta, 31,
                false, getTx("TEXTURE_HUD_BUTT_FFW"), new ButtonAlign(null, 1f, 1f, 15) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", CAMERA_WIDTH - 31 - delta, 31,
                false, getTx("TEXTURE_HUD_BUTT_FFWW"), new ButtonAlign(null, 1f, 1f, 15) ));


        // Moves by only half the delta, so with delta 31 the x is CAMERA_WIDTH - 155.5.
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1", CAMERA_WIDTH - 140 - (delta / 2), 0,    tmpScale,     getTx( "TEXTURE_HUD_IMG_LABEL1"         ) ));
        // The decor images sit at x 19, 60 and 110 on y 15, each passed a scale of 0f instead of
        // tmpScale.
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY", 19,    15,    0f,     getTx( "TEXTURE_HUD_LABEL_DECOR_FACTORY" 	) ));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE",	 60,    15,    0f,     getTx( "TEXTURE_HUD_LABEL_DECOR_CASTLE" 	) ));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP",	     110,   15,    0f,     getTx( "TEXTURE_HUD_LABEL_DECOR_POP" 	    ) ));

        // Each decor text sits a few pixels right of its image: 25 vs 19, 70 vs 60, 120 vs 110.
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY",       25,  0, 0.8f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE",        70,  0, 0.8f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP",           120, 0, 0.8f,   Color.WHITE));

        // The spot texts only get x offsets of 3, or 18 for heal, and y 0, relative to wherever
        // the caller places them.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS",               3,  0, 0.8f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET",      3,  0, 0.8f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER",     3,  0, 0.8f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL",               18, 0, 0.8f,   Color.GREEN));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG",                3,  0, 0.8f,   Color.WHITE));

        // Right edge minus 2 px. The ability text at CAMERA_HEIGHT - 47 sits one 31 px step above
        // the status line at CAMERA_HEIGHT - 16.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC",    CAMERA_WIDTH - 2,  CAMERA_HEIGHT - 31 - 16,    0.4f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_STATUS",    CAMERA_WIDTH - 2,  CAMERA_HEIGHT - 16,    0.4f,   Color.WHITE));
        // Horizontal centre, one third of the way down the screen.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL",    CAMERA_WIDTH / 2,  CAMERA_HEIGHT / 3,    1f,   Color.WHITE));

        // Bottom-left, on the same line height as the status text.
        texts.textDefinitions.add(new TextDefinition("TX_MSG_LOADING",    2,  CAMERA_HEIGHT - 16,    0.4f,   Color.WHITE));

    }

    /**
     * Returns 31 (one button width) when the reposition preference is on, and 0 by default.
     * Loaders subtract it from right-anchored x coordinates.
     */
    public float getHackButtonDelta() {
        float delta = Prefs.get(SettingsFragment.PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS, false) ? 31 : 0;
        return delta;
    }

    /**
     * Appends the full button, image and text set. Calling it after loadDefinitionsWW2, or twice,
     * leaves duplicates in which the earlier entries win lookups.
     */
    public void loadDefinitions() {

        float delta = getHackButtonDelta();
        float tmpScale = 0.5f;

        buttons.buttonAlign.buttonScale = tmpScale;
        buttons.buttonAlign.contentScaleModifier = 0.7f;
        buttons.buttonAlign.contentPadding=15;

        buttons.spellButtonDistPx = 31;
        buttons.spellButtonFade = .5f;

        buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        buttons.emptyButton.load(gameForm.getTextureManager());

        // Unlike loadDefinitionsWW2, zoom, menu and more pass the true flag here.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn",        0,                        0,                        true, getTx("TEXTURE_HUD_BUTT_ZOOM_IN") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut",       0 + 31,                   0,                        true, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV",            CAMERA_WIDTH - 16 - 31 - 15 - delta,      0 + 31,                   getTx("TEXTURE_HUD_BUTT_UNIT_PREV") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT",            CAMERA_WIDTH - 16 - 15 - delta,           0 + 31,                   getTx("TEXTURE_HUD_BUTT_UNIT_NEXT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU",     0,                        CAMERA_HEIGHT - 31,                true, getTx("TEXTURE_HUD_BUTT_MENU") ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE",                 0,                   (0 + 31),                   true, getTx("TEXTURE_HUD_BUTT_MORE") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", (0 + 31),              (0 + 31),                   getTx("TEXTURE_HUD_BUTT_WAR_FACT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS",          (0 + 31 + 31),              (0 + 31),                   getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_PASS_OWNERSHIP",       (0 + 31 + 31 + 31),         (0 + 31),                   getTx("TEXTURE_HUD_PASS_OWNERSHIP") ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING",     CAMERA_WIDTH - 200 - (38 * 2) , 0,             getTx("TEXTURE_HUD_BUTT_OBJECTIVES") ));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages",         CAMERA_WIDTH - 31 - delta,          100 + 31,  getTx("TEXTURE_HUD_BUTT_MSG") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight",   CAMERA_WIDTH - 31 - delta,          100, Ui.imgHUDNextHighlight     ));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit",         CAMERA_WIDTH - 200,                 0, getTx("TEXTURE_HUD_BUTT_KILL") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDControlUnit",      CAMERA_WIDTH - 200,                 0, getTx("TEXTURE_HUD_BUTT_CONVERT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo",          CAMERA_WIDTH - 200 - (38),          0 ,true, getTx("TEXTURE_HUD_BUTT_UNITINFO")  ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint",         CAMERA_WIDTH - 200 - (38 * 2),      0, true, getTx("TEXTURE_HUD_BUTT_WAYPOINT") ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround",      CAMERA_WIDTH - 200 - (38 * 2) - 31, 0 , getTx("TEXTURE_HUD_BUTT_STAND_GND")  ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert",      CAMERA_WIDTH - 405,                 0, Ui.imgHUDShopConvert    ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy",       CAMERA_WIDTH - 405 + 31,            0, Ui.imgHUDShopStuffy     ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate",   CAMERA_WIDTH - 405 + 31 + 31,       0, Ui.imgHUDShopIncinerate ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone",        CAMERA_WIDTH - 405,                 0, Ui.imgHUDShopClone      ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure",         CAMERA_WIDTH - 405 + 31,            0, Ui.imgHUDShopCure       ));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen",   CAMERA_WIDTH - 405 + 31 + 31,       0, Ui.imgHUDShopStrengthen ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO",           CAMERA_WIDTH - 31 - delta,     0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO ) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING",    286,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING   ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK",    255,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK   ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK",           204,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK          ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT",     173,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT    ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR",    142,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR   ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL",           111,                                0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL          ) ));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP",           80,                                 0,       getTx( PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP          ) ));

        buttons.buttonDefinitions.add( new ButtonDefinition("addButtonChooseTerrain",     0,                                  48 +   (0 + 23), true, getTx( "TEXTURE_HUD_BUTT_EMPTY" )));
        buttons.buttonDefinitions.add( new ButtonDefinition("addButtonChooseUnit",        0,                                  40, true, getTx( "TEXTURE_HUD_BUTT_EMPTY" ) ));

        // The same CAMERA_WIDTH - 31 - delta column as undo, messages and highlight. With delta 31
        // the whole column moves to CAMERA_WIDTH - 62.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", CAMERA_WIDTH - 31 - delta, 0,
                false, getTx("TEXTURE_HUD_BUTT_NEXTTURN"), new ButtonAlign(null, 1f, 1f, 15) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", CAMERA_WIDTH - 31 - delta, 0,
                false, getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), new ButtonAlign(null, 1f, 1f, 15) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", CAMERA_WIDTH - 31 - delta, 31,
                false, getTx("TEXTURE_HUD_BUTT_FFW"), new ButtonAlign(null, 1f, 1f, 15) ));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", CAMERA_WIDTH - 31 - delta, 31,
                false, getTx("TEXTURE_HUD_BUTT_FFWW"), new ButtonAlign(null, 1f, 1f, 15) ));


        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1", CAMERA_WIDTH - 140 - (delta / 2), 0,    tmpScale,     getTx( "TEXTURE_HUD_IMG_LABEL1"         ) ));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY", 19,    15,    0f,     getTx( "TEXTURE_HUD_LABEL_DECOR_FACTORY" 	) ));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE",	 60,    15,    0f,     getTx( "TEXTURE_HUD_LABEL_DECOR_CASTLE" 	) ));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP",	     110,   15,    0f,     getTx( "TEXTURE_HUD_LABEL_DECOR_POP" 	    ) ));

        texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY",       25,  0, 0.8f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE",        70,  0, 0.8f,   Color.WHITE));
        // 118 here against 120 in loadDefinitionsWW2.
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP",           118, 0, 0.8f,   Color.WHITE));

        // Scale 0.5 here, where loadDefinitionsWW2 uses 0.8.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS",               3,  0, 0.5f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET",      3,  0, 0.5f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER",     3,  0, 0.5f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL",               18, 0, 0.5f,   Color.GREEN));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG",                3,  0, 0.5f,   Color.WHITE));

        // 0.5 here against 0.4 in loadDefinitionsWW2. The status line below stays at 0.4 in both.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC",    CAMERA_WIDTH - 2,  CAMERA_HEIGHT - 31 - 16,    0.5f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_STATUS",    CAMERA_WIDTH - 2,  CAMERA_HEIGHT - 16,    0.4f,   Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL",    CAMERA_WIDTH / 2,  CAMERA_HEIGHT / 3,    1f,   Color.WHITE));

        texts.textDefinitions.add(new TextDefinition("TX_MSG_LOADING",    2,  CAMERA_HEIGHT - 16,    0.4f,   Color.WHITE));

         }

    /**
     * Looks up the holder by numeric id and throws with that id if it is absent. Otherwise it
     * loads the holder into the game form's texture manager, so every definition receives a holder
     * that has already been loaded.
     */
    public PreparedTextures.PreparedTextureHolder getTx(int tx) {
        PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(tx);
        if (holder==null) throw new RuntimeException("Missing texture ID: "+tx);
        holder.load(gameForm.getTextureManager());
        return holder;
    }

    /**
     * Same as the int overload, but first translates the name into an id. The error message
     * reports the name, not the translated id.
     */
    public PreparedTextures.PreparedTextureHolder getTx(String str) {
        PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString(str));
        if (holder==null) throw new RuntimeException("Missing texture: "+str);
        holder.load(gameForm.getTextureManager());
        return holder;
    }

    /**
     * Strict form of getBtnDefSafe: a missing id becomes a RuntimeException naming that id.
     */
    public ButtonDefinition getBtnDef(String idString) {
        ButtonDefinition res = getBtnDefSafe(idString);
        if (res==null) throw new RuntimeException("Button identifier is not loaded:"+idString);
        return res;
    }

    /**
     * Linear scan in insertion order that returns the first entry whose idString matches under
     * ZTSPacket.cmpString. Returns null if none does.
     */
    public ButtonDefinition getBtnDefSafe(String idString) {
        for(ButtonDefinition btn : buttons.buttonDefinitions) {
            if (ZTSPacket.cmpString(btn.idString, idString)) return btn;
        }

        return null;
    }

    /**
     * Same scan as the button lookup, but it throws when the id is missing; there is no
     * null-returning variant for images.
     */
    public ImageDefinition getImgDef(String idString) {
        for(ImageDefinition btn : images.imageDefinitions) {
            if (ZTSPacket.cmpString(btn.idString, idString)) return btn;
        }
        throw new RuntimeException("image identifier is not loaded:"+idString);
    }

    /**
     * Same scan over text entries, throwing when no id matches.
     */
    public TextDefinition getTextDef(String idString) {
        for(TextDefinition btn : texts.textDefinitions) {
            if (ZTSPacket.cmpString(btn.idString, idString)) return btn;
        }
        throw new RuntimeException("text identifier is not loaded:"+idString);
    }

}
