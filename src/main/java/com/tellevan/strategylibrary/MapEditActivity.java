/*
 * Keeps the GameForm under edit in a static field so that both this activity and the static dialog
 * helpers reach the same game. start stores it before opening the activity, and onCreate closes at
 * once if it is missing. The menu dialog leads to the players page, the triggers page, resize,
 * save, test and quit. Save, test, resize and quit each call saveDraft first, then upload,
 * relaunch through GameSetupFragment, or finish the GameForm. onCreate either hosts
 * MapEditTriggersFragment in a bare container or builds a form in code, whose apply button writes
 * straight into the game's MapIdent and players.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;

/**
 * The map editor's screen and menu, working on the GameForm given by setMf: the map's name, type,
 * star turns and players, or its objectives (MapEditTriggersFragment).
 */
public class MapEditActivity extends FragmentActivityLocalized {
    /**
     * Inclusive bounds for the resize dialog: 5 up to 40, or up to 100 when the account may make
     * oversized maps.
     */
    static final int MIN_SIZE = 5, MAX_SIZE = 40, MAX_SIZE_OVERSIZED = 100;
    /**
     * Static, so it outlives any one activity instance and is shared by the static helpers and
     * each instance until replaced.
     */
    static GameForm mf;

    public static void setMf(GameForm gameForm) {
        mf = gameForm;
    }

    public static GameForm getMf() {
        return mf;
    }

    static void start(GameForm gameForm, boolean triggers) {
        setMf(gameForm);
        // With CLEAR_TOP, an existing MapEditActivity in the task and the activities above it are
        // finished before the new one starts, so editor pages do not pile up.
        gameForm.startActivity(new Intent(gameForm, MapEditActivity.class).putExtra("triggers", triggers).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * The design is kept as a draft game whose id is its map key; its units go into its tiles.
     */
    static void saveDraft(GameForm gameForm, Game game) {
        // Runs before the save so the save sees the units already placed in the tiles.
        gameForm.gameManager.storeUnitsInTiles();
        // Saved synchronously with the SAVE option, and the map key goes where the game id goes.
        LocalSaveManager.saveGameSyncedWithOptions(gameForm, LocalSaveManager.ESaveGameOptions.SAVE, null, game, game.modifiedMapIdent.mapKey, false, 0);
    }

    /** opens the saved draft in the editor again, or (test) as a game */
    static void relaunch(GameForm gameForm, Game game, boolean isTest) {
        // Opens a new game screen from the locally saved draft by its global id, which is why
        // every caller saves first. The current GameForm is finished afterwards.
        GameSetupFragment.launchLocalSavedGame(gameForm, game.globalGameID, true);
        // For a test, the static modify flags and the kept game id are cleared so the relaunched
        // screen is not in edit mode. A non-test relaunch leaves them set.
        if (isTest) {
            GameForm.isModifyMode = false;
            GameForm.isModifyUnitsMode = false;
            GameForm.createThisGameKeepThisGameID = null;
        }
        gameForm.finish();
    }

    /**
     * Builds but does not show the dialog; the caller shows it. Every button except save cancels
     * the dialog.
     */
    public static VisualPack.ArtDialog getMenuDialog(final GameForm gameForm, final Game game) {
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
        dialog.txtTitle.setText(R.string.map_edit_menu_title);
        dialog.txtMsg.setText(game.modifiedMapIdent.niceName);
        UiDialogs dialogs = new UiDialogs(gameForm);
        dialogs.addMenuButton(dialog, R.string.map_edit_menu_players, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The players and triggers pages are the same activity, told apart only by the
                // triggers extra.
                start(gameForm, false);
            }
        });
        dialogs.addMenuButton(dialog, R.string.map_edit_menu_triggers, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                start(gameForm, true);
            }
        });
        dialogs.addMenuButton(dialog, R.string.map_edit_menu_resize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showResizeDialog(gameForm, game);
            }
        });
        dialogs.addMenuButton(dialog, R.string.map_edit_menu_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft(gameForm, game);
                // Saves locally first so the account upload gets the current draft. The dialog
                // stays open and shows the returned msg in place of the map name.
                dialog.txtMsg.setText(AccountDataHandler.saveMapDesignDraftToAccount(gameForm, game.globalGameID).msg);
            }
        });
        dialogs.addMenuButton(dialog, R.string.map_edit_menu_test, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Must save before relaunch, since relaunch loads the saved draft rather than the
                // in-memory game.
                saveDraft(gameForm, game);
                relaunch(gameForm, game, true);
            }
        });
        dialogs.addMenuButton(dialog, R.string.map_edit_menu_quit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Quit also saves, then closes the game screen without relaunching.
                saveDraft(gameForm, game);
                gameForm.finish();
            }
        });
        // OK is hidden because the menu buttons are the way to leave besides cancelling.
        dialog.btOK.setVisibility(View.GONE);
        return dialog;
    }

    /** new rows and columns, kept from the top left corner; the editor opens again on the resized draft */
    static void showResizeDialog(final GameForm gameForm, final Game game) {
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
        // The limit is read each time the dialog opens. For example, without the oversized right a
        // 41-row entry is refused.
        final int max = AccountFragment.isUserAbleToMakeOversizedMaps() ? MAX_SIZE_OVERSIZED : MAX_SIZE;
        dialog.txtTitle.setText(R.string.map_edit_menu_resize);
        dialog.txtMsg.setText(gameForm.getString(R.string.map_edit_resize_text, MIN_SIZE, max));
        // Both fields are prefilled with the current size and added to the dialog's inject layout:
        // rows first, then columns.
        final EditText rows = numberField(dialog.llInject, game.mWorldMap.mapSizeRows), cols = numberField(dialog.llInject, game.mWorldMap.mapSizeColumns);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int r = number(rows), c = number(cols);
                // Out-of-range or unparsable input (number gives -1) does nothing and keeps the
                // dialog open. With max 40, rows 4 or blank columns are ignored, while 40 by 40
                // passes.
                if (r < MIN_SIZE || c < MIN_SIZE || r > max || c > max) return;
                dialog.cancel();
                // Undo history is cleared before the map changes size, so undo cannot step back
                // across the resize.
                gameForm.gameManager.undoSavepointClear();
                // The end indices are size minus one: 20 rows by 30 columns gives corners 0,0 and
                // 19,29, keeping the top left.
                game.mWorldMap.resizeMap(game.modifiedMapIdent.terrain, 0, 0, r - 1, c - 1);
                saveDraft(gameForm, game);
                // isTest false keeps the edit flags, so the resized draft opens in the editor
                // again.
                relaunch(gameForm, game, false);
            }
        });
        dialog.show();
    }

    static EditText numberField(ViewGroup parent, int value) {
        EditText ed = new EditText(parent.getContext());
        // The number input type limits the keyboard to digits, but the text can still be empty,
        // which number handles.
        ed.setInputType(InputType.TYPE_CLASS_NUMBER);
        ed.setText(String.valueOf(value));
        parent.addView(ed);
        return ed;
    }

    static int number(EditText ed) {
        try {
            // Blank or non-numeric text, or a value outside int range, throws and yields -1.
            // Callers either reject it as below MIN_SIZE or clamp it to 0 with Math.max.
            return Integer.parseInt(ed.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** the triggers page waits for a tile tapped on the map */
    public void queryXY() {
        // Puts the game screen's HUD into tile-picking mode and finishes this page so the map
        // underneath can be tapped.
        mf.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.MAP_EDITOR_XY);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static GameForm can be absent when the system recreates this activity on its own;
        // then there is nothing to edit.
        if (mf == null || mf.game == null) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("triggers", false)) {
            FrameLayout container = new FrameLayout(this);
            // The llInject id is reused as the container id so the fragment transaction has a
            // target.
            container.setId(R.id.llInject);
            setContentView(container);
            // On recreation the fragment manager restores the fragment itself, so it is added only
            // the first time.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().replace(R.id.llInject, new MapEditTriggersFragment()).commit();
            return;
        }
        final MapIdent mi = mf.game.modifiedMapIdent;
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        label(root, R.string.map_edit_map_name);
        final EditText name = new EditText(this);
        name.setText(mi.niceName);
        root.addView(name);
        label(root, R.string.map_edit_map_type);
        final Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Maps.EMapTypes.values()));
        // Selecting by ordinal works because the adapter lists values() in declaration order. With
        // no type, the spinner keeps its first item, and apply stores that.
        if (mi.mapType != null) type.setSelection(mi.mapType.ordinal());
        root.addView(type);
        label(root, R.string.map_edit_stars);
        final EditText stars2 = numberField(root, mi.maxTurnsFor2Star), stars3 = numberField(root, mi.maxTurnsFor3Star);
        final Player[] players = mf.game.players;
        // These arrays are indexed like players; neutral players leave null slots, which apply
        // skips.
        final EditText[] names = new EditText[players.length], teams = new EditText[players.length];
        final CheckBox[] ais = new CheckBox[players.length];
        for (int i = 0; i < players.length; i++) {
            if (players[i].isNeutral()) continue;
            LinearLayout row = new LinearLayout(this);
            names[i] = new EditText(this);
            names[i].setText(players[i].name);
            row.addView(names[i]);
            ais[i] = new CheckBox(this);
            ais[i].setText(R.string.map_edit_player_ai);
            ais[i].setChecked(players[i].isAiControlled());
            row.addView(ais[i]);
            label(row, R.string.map_edit_player_team);
            teams[i] = numberField(row, players[i].getTeamNumber());
            root.addView(row);
        }
        Button apply = new Button(this);
        apply.setText(R.string.map_edit_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mi.niceName = name.getText().toString();
                // Apply writes into the live MapIdent and Player objects and saves nothing itself;
                // the menu's save, test, resize or quit stores it.
                mi.mapType = (Maps.EMapTypes) type.getSelectedItem();
                // Invalid input (-1) is clamped to 0; for example, a blank 3-star field stores 0.
                mi.maxTurnsFor2Star = Math.max(0, number(stars2));
                mi.maxTurnsFor3Star = Math.max(0, number(stars3));
                for (int i = 0; i < players.length; i++) {
                    if (names[i] == null) continue;
                    players[i].name = names[i].getText().toString();
                    // The checkbox gives only AI1 or HUMAN, so any other controller the player had
                    // is replaced on apply.
                    players[i].controller = ais[i].isChecked() ? Defines.EController.AI1 : Defines.EController.HUMAN;
                    players[i].setTeamNumber(Math.max(0, number(teams[i])));
                }
                finish();
            }
        });
        root.addView(apply);
        setContentView(scroll);
    }

    void label(ViewGroup parent, int text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        parent.addView(tv);
    }
}
