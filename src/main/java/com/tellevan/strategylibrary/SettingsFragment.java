/*
 * Builds the settings screen, where each checkbox is tied to a boolean preference. A box shows its
 * stored value, or the given default, when the view is created, and writes back on every toggle.
 * The mod-folder field is written only on pause, and only when it differs from the stored value.
 * The public key constants are the preference names; changing one leaves values saved under the
 * old name unread. Any toggle also clears AccountFragment's two cached AI-debugger values, and the
 * all-voices box starts or pauses MusicManager straight away.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.files.FileManager;

/**
 * The settings screen (in the main menu's container) and the preference keys of the app.
 */
public class SettingsFragment extends Fragment {
    public static final String PREF_KEY_ANIMS = "pref_anims";
    public static final String PREF_KEY_UNIT_VOICES = "pref_unit_voices";
    public static final String PREF_KEY_ALL_VOICES = "pref_all_voices";
    public static final String PREF_KEY_MENU_BUTT_ON = "pref_menu_butt_on";
    public static final String PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS = "pref_reposition_right_side_buttons";
    public static final String PREF_KEY_NO_HIDE_NAVIGATION_BAR = "pref_no_hide_navigation_bar";
    public static final String PREF_KEY_GAME_SHOW_PRODUCTIONS = "pref_game_show_productions";
    public static final String PREF_KEY_DEBUG_AI_1 = "pref_debug_ai_1";
    public static final String PREF_KEY_DEBUG_AI_2 = "pref_debug_ai_2";
    public static final String PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST = "pref_buildable_list_last_view_mode_list";
    /**
     * These last keys are neither read nor written in this fragment; only the checkbox keys above
     * are bound to views here.
     */
    public static final String PREF_KEY_GEMSOURCE_VIDEO_TS = "pref_gemsource_video_ts";
    public static final String PREF_KEY_HELP_FILE_CONTENT = "pref_help_file_content";
    public static final String PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION = "pref_help_file_content_for_version";
    public static final String LAST_KNOWN_PREFERRED_APP_VERSION = "last_known_preferred_app_version";
    public static final String LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS = "last_known_preferred_app_version_query_ts";

    /**
     * Kept as a field because onPause reads its text, so onPause depends on onCreateView having
     * run first.
     */
    EditText edModDir;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings, container, false);
        // The last argument is the value shown when the key was never saved: animations, both
        // voice options, the menu button and productions default on, the rest off.
        initCheckBox(rootView, R.id.cbSettingsAnims, PREF_KEY_ANIMS, true);
        initCheckBox(rootView, R.id.cbSettingsUnitVoices, PREF_KEY_UNIT_VOICES, true);
        initCheckBox(rootView, R.id.cbSettingsAllVoices, PREF_KEY_ALL_VOICES, true);
        initCheckBox(rootView, R.id.cbSettingsMenuButton, PREF_KEY_MENU_BUTT_ON, true);
        initCheckBox(rootView, R.id.cbSettingsRightSideButtons, PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS, false);
        initCheckBox(rootView, R.id.cbSettingsNavigationBar, PREF_KEY_NO_HIDE_NAVIGATION_BAR, false);
        initCheckBox(rootView, R.id.cbSettingsProductions, PREF_KEY_GAME_SHOW_PRODUCTIONS, true);
        initCheckBox(rootView, R.id.cbSettingsDebugAi1, PREF_KEY_DEBUG_AI_1, false);
        initCheckBox(rootView, R.id.cbSettingsDebugAi2, PREF_KEY_DEBUG_AI_2, false);
        // the AI debug switches are shown to AI debuggers only
        int debugVisibility = AccountFragment.isUserAiDebugger() ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.cbSettingsDebugAi1).setVisibility(debugVisibility);
        rootView.findViewById(R.id.cbSettingsDebugAi2).setVisibility(debugVisibility);
        // The empty default means that with no stored folder the field is blank, which onPause
        // then sees as unchanged.
        edModDir = (EditText) rootView.findViewById(R.id.edSettingsModDir);
        edModDir.setText(Prefs.getString(getActivity(), FileManager.C_SETTINGS_MOD_DIR, ""));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // the mod folder is stored when the screen is left; an empty field clears it
        String modDir = edModDir.getText().toString().trim();
        // Comparing with the stored value avoids calling FileManager.setModDir when nothing
        // changed; for example "  mods " trims to "mods", which equals a stored "mods", so no call
        // is made.
        if (!modDir.equals(Prefs.getString(getActivity(), FileManager.C_SETTINGS_MOD_DIR, "")))
            FileManager.setModDir(modDir);
    }

    private void initCheckBox(View rootView, int id, final String key, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) rootView.findViewById(id);
        // The state is set before the listener is attached, so loading the stored value neither
        // writes it back nor starts the music.
        checkBox.setChecked(Prefs.getBool(getActivity(), key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBool(getActivity(), key, isChecked);
                // Both caches are set to null on every toggle, whichever box changed, not only the
                // two debug boxes.
                AccountFragment.cacheIsUserAiDebugger1 = null;
                AccountFragment.cacheIsUserAiDebugger2 = null;
                if (key.equals(PREF_KEY_ALL_VOICES)) {
                    // Only the all-voices key drives the music: checked starts it with 0 as the
                    // second argument, unchecked pauses it.
                    if (isChecked) MusicManager.start(getActivity(), 0);
                    else MusicManager.pause();
                }
            }
        });
    }
}
