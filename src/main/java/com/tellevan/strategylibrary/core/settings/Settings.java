package com.tellevan.strategylibrary.core.settings;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;

public class Settings {
    public static final String PREF_KEY_AUTO_CONFIRM_MOVEMENT = "PREF_KEY_AUTO_CONFIRM_MOVEMENT";

    /** a move runs on the first tap of its target, without a confirming second tap */
    public static boolean isAutoConfirmMovement() {
        return Prefs.getBool(ZTSApplication.getContext(), PREF_KEY_AUTO_CONFIRM_MOVEMENT, false);
    }
}
