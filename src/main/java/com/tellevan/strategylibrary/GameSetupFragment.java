/*
 * Builds the setup screen shown before a game is started, joined, resumed or bought, and turns its
 * controls into a launch. onCreateView reads the fragment arguments and several static hand-off
 * fields (parameterPassMapIdent, paramPass, gameToShow, gameToShowSmallData), then the list type
 * decides whether each toggle button is filled from the map definition, from a saved or network
 * game, or from defaults, and which controls are locked or hidden. The launch button guards
 * against repeated taps, may check the player's badge level, and then runs one Runnable that
 * branches to joining a network game, storing an own network game, reopening a local save, or
 * validating the form into GameForm.createThisGame and starting GameForm. Much state is shared
 * through static fields of this class and of GameForm, so callers must set the hand-off fields
 * before the fragment is created, and the init calls in onCreateView must keep their order.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines.EColors;
import com.tellevan.strategylibrary.Defines.EController;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.WorldMap.EMapStartingUnits;
import com.tellevan.strategylibrary.WorldMap.EMapTechs;
import com.tellevan.strategylibrary.account.BadgeHandler;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.gui.documents.ObjectivesManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.Chat;
import com.tellevan.strategylibrary.server.GameUploadManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.HashMap;

import static android.view.View.VISIBLE;
import static com.library.zts.ZTSPacket.cmpString;
import static com.library.zts.ZTSPacket.isStrEmpty;
import static com.library.zts.ZTSPacket.repStr;

// Decides whether the launched game is a network game or not and passes the setup into the game
public class GameSetupFragment extends Fragment {
    /**
     * Fragment argument keys; onCreateHandleParamters reads the name and the column and row counts
     * only when the key is present, so a missing key leaves mapName null and the sizes at 0.
     */
    public static final String EXTRA_MAP_NAME = "map_name";
    public static final String EXTRA_MAP_SIZE_COL = "map_s_col";
    public static final String EXTRA_MAP_SIZE_ROW = "map_s_row";
    public static final String EXTRA_MAP_PACKET = "map_packet";

    /**
     * Terrain grid handed in through a static field; fillMapCreateParam copies this reference into
     * the create parameters only for a real launch, so a template built by the template button
     * never carries terrain.
     */
    public static WorldMap.Tile[][] tileTerrain;

    /**
     * Map definition behind the screen. It comes from parameterPassMapIdent, or is looked up by
     * map name for saved and network games, and it can be null; campaign paths exit early when it
     * is null.
     */
    private MapIdent mapIdent;
    private String mapName;
    private String gameIDToLoad;
    private int mapSizeColumn;
    private int mapSizeRow;
    /**
     * Decides almost every branch on this screen through the isListType helpers; MAPS, the
     * default, is the path that creates a new game.
     */
    private PredefMapsFragment.EListType listType = PredefMapsFragment.EListType.MAPS;
    /**
     * Fallback hand-off data; each getter below replaces it with the static paramPass whenever
     * that is non-null, so the static value wins.
     */
    private ParamPass mParamPass = new ParamPass(false, false, null, 0, false);
    /**
     * Set by the caller before this fragment is shown; initFromTemplate reads it without a null
     * check, and launchLocalSavedGame overwrites it with an empty instance.
     */
    public static ParamPass paramPass;
    /**
     * One-shot hand-off: onCreateHandleParamters copies it into mapIdent and clears it at once, so
     * a later fragment never sees a stale map.
     */
    public static MapIdent parameterPassMapIdent;

    /**
     * Static view of the game being shown. For network list types the caller sets gameToShow; for
     * a local saved game onCreateLocalSavedGame clears it and fills gameToShowSmallData instead,
     * and code picks between the two with isListTypeReadonlyListBased.
     */
    public static Game gameToShow;
    public static LocalSaveManager.GameListData gameToShowSmallData;
    /**
     * Server version of the shown game, passed to the upload precheck when joining.
     */
    public static int gameToShowVersion;
    /**
     * Wait-minutes value of the listed game; the join path tests it with
     * isWaitingForBeingPassworded and isOpened to decide whether the password field shows and
     * whether the password and friends-only rules apply.
     */
    public static int gameToShowWaitMinutesInfo;
    ViewGroup rootView;
    /**
     * Setup toggles; fillMapCreateParam reads their current state keys, which are enum names or
     * numeric strings, so each button's key set must match what valueOf or Integer.valueOf expects
     * there.
     */
    ZTSMultiToggleButton btPlayerCnt;
    ZTSMultiToggleButton btPlayerFilter;
    ZTSMultiToggleButton btOnlyFriends;
    ZTSMultiToggleButton btSpeed;
    ZTSMultiToggleButton btTurnLimit;
    ZTSMultiToggleButton btUpgrades;
    ZTSMultiToggleButton btSpells;
    ZTSMultiToggleButton btTechs;
    ZTSMultiToggleButton btTowns;
    ZTSMultiToggleButton btRevealed;
    ZTSMultiToggleButton btUnits;
    ZTSMultiToggleButton btPop;
    ZTSMultiToggleButton btDifficulty;
    CheckBox cbPassw;
    CheckBox cbBet;
    CheckBox cbModify;
    CheckBox cbResetGameDefinition;
    TextView txBet;
    EditText edGameName;
    EditText edPassword;
    EditText edBet;
    ImageView imgBet;

    /**
     * Container for the per-player rows; genPlayers clears and refills it together with
     * playerList.
     */
    LinearLayout llPlayers;
    /**
     * One row per player, index i matching index i in mapIdent.starterPlayer, gameToShow.players
     * or gameToShowSmallData.onCreatePlayers; it is rebuilt from scratch by every genPlayers call.
     */
    ArrayList<PlayerRow> playerList;
    /**
     * Its enabled flag doubles as the "input allowed" flag used by isUserInteractionEnabled to
     * block repeated launch taps.
     */
    LinearLayout llDetail;
    LinearLayout llDifficulty;

    /**
     * Set only by initMapDesignerOptions for campaign maps when the user may modify maps;
     * PlayerInfo.make then keeps the typed human name, and initLaunchButtonClickMapedit keeps a
     * saved modified map definition.
     */
    boolean isMapEditingEnabled = false;
    AccountDataHandler adh;

    /**
     * Views of one player row, filled by genPlayers and read back by PlayerInfo.make,
     * isMultiplayerSelected and the join checks.
     */
    class PlayerRow {
        View rowView;
        EditText edPlayerName;
        ZTSMultiToggleButton btRace, btColor, btTeam, btPlayerType;
    }

    // ##########################################################################
    // ###### TOOL FUNCTIONS ####################################################
    // ##########################################################################

    private boolean isListTypeCreatingRandomOrMultiplayer() {
        // True for the MAPS list type, the path that builds a new game locally or for the network.
        return (listType == PredefMapsFragment.EListType.MAPS);
    }


    private boolean isListTypeCreatingMultiplayer() {
        // RunningGamesFragment.isNetworkMode separates network creation from a local game on the
        // same MAPS list type.
        return isListTypeCreatingRandomOrMultiplayer() && RunningGamesFragment.isNetworkMode;
    }

    private boolean isListTypeEnableRandomOrSelectRace() {
        // Decides whether the race lists get the extra select and random choices (keys -100 and
        // -101) in makeRaceStatesList.
        return isListTypeNetworkJoin() || isListTypeNetworkOwn() ||
                RunningGamesFragment.isNetworkMode ||
                isListTypeReadonly() ||
                isListTypeCampaign();
    }

    private boolean isListTypeCampaign() {
        // A market map shown before download is handled like a campaign map, so it gets the intro
        // text, the stars and the locked-down controls.
        return (listType == PredefMapsFragment.EListType.CAMPAIGN || isMarketMapIntroBeforeDownload());
    }

    private boolean isListTypeReadonly() {
        // List types that show an existing game whose settings cannot be edited; their controls
        // are filled from gameToShow or gameToShowSmallData.
        return (listType == PredefMapsFragment.EListType.NETWORK_JOIN ||
                listType == PredefMapsFragment.EListType.NETWORK_OWN
                || listType == PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE
                || listType == PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME
        );
    }

    private boolean isListTypeReadonlyListBased() {
        // Only the local saved game uses the small list data (gameToShowSmallData); the other
        // read-only types use the full gameToShow.
        return (listType == PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME);
    }

    private boolean isListTypeNetworkJoin() {
        return (listType == PredefMapsFragment.EListType.NETWORK_JOIN);
    }

    private boolean isListTypeNetworkOwn() {
        return (listType == PredefMapsFragment.EListType.NETWORK_OWN || listType == PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE);
    }

    private boolean isListTypeLaunchLocalSaved() {
        return (listType == PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME);
    }

    private boolean isListTypeMarketMapOrCustom() {
        return (PredefMapsFragment.isMarketMapOrCustomListing());
    }


    /**
     * Each of these getters first adopts the static paramPass when it is set, then reads the
     * field; a missing ParamPass or a null gem cost yields 0.
     */
    public int getMarketMapGemCost() {
        if (paramPass != null) mParamPass = paramPass;
        if (mParamPass == null || mParamPass.gemCost == null) return 0;

        return mParamPass.gemCost;
    }

    /**
     * Returns the boxed mupID, which can itself be null when the ParamPass was built without one.
     */
    public Integer getMarketMapMupID() {
        if (paramPass != null) mParamPass = paramPass;
        if (mParamPass == null) return 0;

        return mParamPass.mupID;
    }

    public boolean isMarketMapIntroBeforeDownload() {
        if (paramPass != null) mParamPass = paramPass;
        if (mParamPass == null) return false;

        return mParamPass.isMarketMapIntroBeforeDownload;
    }

    public boolean isMarketMapDownloaded() {
        if (paramPass != null) mParamPass = paramPass;
        if (mParamPass == null) return false;

        return mParamPass.isMarketMapDownloaded;
    }


    /**
     * True only when the ParamPass was built with the five-argument constructor and
     * isFromReviseList set; the market purchase then launches the game right away instead of
     * downloading first.
     */
    public boolean isFromReviseList() {
        if (paramPass != null) mParamPass = paramPass;
        if (mParamPass == null) return false;

        return mParamPass.isFromReviseList;
    }

    /**
     * A non-null saved state means the fragment is being recreated by the system; the setup is not
     * rebuilt, the host activity is finished instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Tools.finishActivity(getActivity());
        }
    }

    /**
     * Builds the whole screen in a fixed order. The hand-off values are read first, then the
     * header and field lookups that later steps depend on, then chat, then the map information and
     * toggle buttons, and finally the player rows, launch wiring and template load. Three checks
     * finish the activity and return early: a campaign without a map definition, a campaign or
     * scenario without starter players, and an invalid player count.
     */
    @Override
    public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GameForm.quitIfNoResources(getActivity());

        // The hardware volume keys then change the music stream while this screen is up.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must run first: mapIdent, listType, mapName and gameIDToLoad are read by nearly every
        // step below.
        onCreateHandleParamters();

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game_setup_detail, container, false);
        rootView.setBackgroundColor(getResources().getColor(android.R.color.black));


        // A local saved game fills gameToShowSmallData and mapIdent here; for the network
        // read-only types the map definition is looked up from gameToShow, which the caller must
        // have set.
        if (isListTypeLaunchLocalSaved()) onCreateLocalSavedGame();
        if (isListTypeReadonly() && !isListTypeReadonlyListBased())
            mapIdent = Maps.getMap(gameToShow.mWorldMap.mapName);
        // Shows a warning dialog when the map of a shown game is unknown on this device; the
        // result also decides whether a scenario intro is shown.
        boolean isMapAvailable = isMapDefinitionKnownToPlayer();

        adh = new AccountDataHandler(getActivity());

        String loggedUser = AccountFragment.getLoggedPlayerGlobalID(ZTSApplication.getContext());

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // initHeader and initFindViews must run before initControlsEnableDisable and
        // initControlsPassNBet, which use edGameName, cbPassw, edPassword and the bet views they
        // look up.
        onCreateInitWebView(isMapAvailable);
        initHeader();
        initFindViews();


        TextView txChat = (TextView) rootView.findViewById(R.id.txChat);
        txChat.setMovementMethod(new ScrollingMovementMethod());

        LinearLayout llChat = (LinearLayout) rootView.findViewById(R.id.llChat);


        // The chat flag decides whether players are collected at all; initChat relies on it,
        // because the player map stays null when chat is off.
        boolean isNoChat = isNoChat();
        PlayersData players = initPlayersData(isNoChat);
        initChat(loggedUser, txChat, llChat, isNoChat, players);
        initControlsEnableDisable();
        initControlsPassNBet();

        // Campaign paths read mapIdent fields in the init steps below, so a null map definition
        // must end the screen here.
        if (isListTypeCampaign() && mapIdent == null) {
            Log.e("GameSetupfragment", "Campaign map but there is no mapident (null), so exiting");
            finishActivity();
            return rootView;
        }

        // The map information and these three toggles read mapIdent for campaigns and the shown
        // game for read-only types.
        initMapInformations();
        initButtonRevealed();
        initButtonPop();
        initButtonUnits();

        // Player rows of campaigns and multiplayer scenarios are taken from mapIdent.starterPlayer
        // by index, so a map without starter players cannot be shown.
        if ((isListTypeCampaign() || isCreatingMultipScenario()) && (mapIdent.starterPlayer == null)) {
            Log.e("GameSetupfragment", "Campaign map but there is no starterplayer (null), so exiting (in mapeditor go into player setup, set stars and players)");
            finishActivity();
            return rootView;
        }

        // Sets up btPlayerCnt, which genPlayers reads below; a non-null result is an error message
        // and ends the screen.
        String initPlayerError = initButtonPlayers();
        if (initPlayerError != null) {
            Log.e("GameSetupfragment", "Msg:" + initPlayerError);
            finishActivity();
            return rootView;
        }

        initButtonUpgrades();
        initButtonTowns();
        initButtonTechs();
        initButtonTurnLimit();
        initButtonSpeed();
        initButtonFilter();
        initButtonOnlyFriends();
        initButtonShowHide();
        initComments();

        // Builds the player rows from the current player count; passing null means no template
        // players, so rows come from the map, the shown game or defaults.
        genPlayers(null);
        // Returns whether the campaign map is still locked so the launch button can be set up
        // without asking again.
        boolean isLocked = initButtonUnlockMap();
        initDialogSkip();
        refreshLaunchButton(isLocked);
        initTemplateButton();
        initMapDesignerOptions();
        // Clears the static GameForm modify flags so a previous editing session does not carry
        // into this launch.
        resetMapeditFlags();

        // The launch Runnable is built once and shared by the direct click path, the badge-check
        // path and the market purchase path.
        Runnable launchButtonClick = initLaunchButtonClick();
        initLaunchButtonClickUse(launchButtonClick);
        // Runs after genPlayers because loading a template sets the player count and rebuilds the
        // rows with the template players.
        initFromTemplate();
        initDialogCanNotOpenWaitingGame();

        return rootView;
    }

    /**
     * A local saved game still waiting for joiners cannot be opened: the launch button is disabled
     * and an information dialog explains why.
     */
    private void initDialogCanNotOpenWaitingGame() {
        if (isListTypeReadonlyListBased() && gameToShowSmallData.gameStatus == Game.EGameStatus.WAIT_JOINER) {
            Button btLaunch = (Button) rootView.findViewById(R.id.btLaunch);
            btLaunch.setEnabled(false);

            final ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
            aWarn.txtTitle.setText(R.string.ZTS_Information);
            aWarn.txtMsg.setText(R.string.dialog_game_setup_waiting_joiners);
            aWarn.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aWarn.dismiss();
                }
            });
            aWarn.show();
        }
    }

    /**
     * Copies a template handed in through paramPass into the controls; it reads the static
     * paramPass directly, so it must be non-null by this point.
     */
    private void initFromTemplate() {
        if (paramPass.isFromTemplate()) {
            loadMapCreateParam(paramPass.fromTemplate);
        }
    }

    /**
     * The template button is shown only to modders creating a multiplayer game. A click builds
     * parameters in template mode (no password and no terrain), runs the same checks as a launch,
     * and sends the parameters as pretty-printed Gson JSON by e-mail.
     */
    private void initTemplateButton() {
        Button btTemplate = (Button) rootView.findViewById(R.id.btTemplate);

        if (isListTypeCreatingMultiplayer() && AccountFragment.isUserModder()) {
            btTemplate.setVisibility(View.VISIBLE);
        }

        btTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameForm.MapCreateParam param = new GameForm.MapCreateParam();
                PlayerInfo info = fillMapCreateParam(param, true);
                if (checksOK(param, mapIdent, info)) {
                    Gson gson;
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setPrettyPrinting();
                    gson = gsonBuilder.create();
                    String paramString = gson.toJson(param);
                    ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS}, "Map template sending", paramString);
                }
            }
        });
    }

    /**
     * The close button is optional in the layout; when present it finishes the host activity.
     */
    private void addCloseButton(View layout) {
        View btClose = layout.findViewById(R.id.btClose);
        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });
        }
    }

    /**
     * Only read-only list types are checked. The map name comes from the small list data or from
     * the full game, and when no map definition is known a warning with a market link is shown and
     * false is returned; for every other list type the result is true.
     */
    private boolean isMapDefinitionKnownToPlayer() {
        boolean defOkay = true;
        if (isListTypeReadonly()) {
            MapIdent data = Maps.getMap((isListTypeReadonlyListBased() ? gameToShowSmallData.mapName : gameToShow.mWorldMap.mapName));
            if (data == null) {
                defOkay = false;
                final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                artDialog.txtTitle.setText(R.string.ZTS_Warning);
                artDialog.txtMsg.setText(R.string.dialog_game_setup_warn_map_error);
                artDialog.btCancel.setVisibility(View.GONE);
                MainMenuFragment.addDialogMarketLinkButton(getActivity(), artDialog);

                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        }
        return defOkay;
    }

    /**
     * Looks up the password and bet views and makes both checkboxes visible;
     * initControlsEnableDisable later hides or disables them per list type.
     */
    private void initFindViews() {
        cbPassw = (CheckBox) rootView.findViewById(R.id.cbPassw);
        edPassword = (EditText) rootView.findViewById(R.id.edPassword);
        cbPassw.setVisibility(VISIBLE);

        cbBet = (CheckBox) rootView.findViewById(R.id.cbBet);
        edBet = (EditText) rootView.findViewById(R.id.edBet);
        txBet = (TextView) rootView.findViewById(R.id.txBet);
        imgBet = (ImageView) rootView.findViewById(R.id.gemBet);
        cbBet.setVisibility(VISIBLE);
    }

    /**
     * A tap on the filter label or a long press on the filter button opens the badge information
     * dialog.
     */
    private void initHeader() {
        addCloseButton(rootView);
        edGameName = (EditText) rootView.findViewById(R.id.edGameName);
        btPlayerFilter = (ZTSMultiToggleButton) rootView.findViewById(R.id.btPlayerFilter);
        btOnlyFriends = (ZTSMultiToggleButton) rootView.findViewById(R.id.btOnlyFriends);
        llDetail = (LinearLayout) rootView.findViewById(R.id.detail_ll);

        TextView txtPlayerFilter = (TextView) rootView.findViewById(R.id.txtPlayerFilter);
        txtPlayerFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BadgeHandler.showBadgeInfoDialog(getActivity());
            }
        });
        btPlayerFilter.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BadgeHandler.showBadgeInfoDialog(getActivity());
                return true;
            }
        });
    }

    /**
     * Chat is shown only for own network games and local saved games, and of those only for
     * network games. For example, a local saved network game gives false (chat on), a local saved
     * offline game gives true, and a network join gives true.
     */
    private boolean isNoChat() {
        boolean isNoChat = true;
        if (isListTypeNetworkOwn() || isListTypeLaunchLocalSaved())
            isNoChat = false; // own network games and locally saved games may show the chat

        if (!isNoChat) {
            boolean isNetworkGame = false;
            if (isListTypeReadonlyListBased()) {
                isNetworkGame = gameToShowSmallData.isNetworkGame;
            } else {
                isNetworkGame = gameToShow.isNetworkGame;
            }

            if (!isNetworkGame)
                isNoChat = true; // but only if it is a network game
        }
        return isNoChat;
    }

    /**
     * Collects the players keyed by global ID, from the small list data for a local save or from
     * gameToShow otherwise. When chat is off the map stays null, so hasThisPlayerAmongPlayers may
     * be called only after checking isNoChat; a repeated global ID overwrites the earlier entry.
     */
    private PlayersData initPlayersData(boolean isNoChat) {
        PlayersData players = new PlayersData();
        if (!isNoChat) {
            players.playerDataMap = new HashMap<>();
            if (isListTypeReadonlyListBased()) {
                for (GameForm.MapCreateParamPlayer smallData : gameToShowSmallData.onCreatePlayers) {
                    PlayerData data = new PlayerData(smallData.playerGlobalID, smallData.name, smallData.team, smallData.color);
                    players.playerDataMap.put(smallData.playerGlobalID, data);
                }
            } else {
                for (Player smallData : gameToShow.players) {
                    PlayerData data = new PlayerData(smallData.globalID, smallData.name, smallData.getTeamNumber(), smallData.getColor());
                    players.playerDataMap.put(smallData.globalID, data);
                }
            }
        }
        return players;
    }


    /**
     * Each checkbox enables its text field. Checking it shows an information dialog; unchecking
     * clears the text, so fillMapCreateParam then sees an empty password or bet.
     */
    private void initControlsPassNBet() {
        cbPassw.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edPassword.setEnabled(isChecked);
                if (isChecked) {
                    final ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    aWarn.txtTitle.setText(R.string.ZTS_Information);
                    aWarn.txtMsg.setText(R.string.dialog_game_setup_cb_pass);
                    aWarn.btCancel.setVisibility(View.GONE);
                    aWarn.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aWarn.dismiss();
                        }
                    });
                    aWarn.show();
                } else {
                    edPassword.setText("");
                }
            }
        });

        cbBet.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edBet.setEnabled(isChecked);
                if (isChecked) {
                    final ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    aWarn.txtTitle.setText(R.string.ZTS_Information);
                    aWarn.txtMsg.setText(R.string.dialog_game_setup_cb_bet);
                    aWarn.btCancel.setVisibility(View.GONE);
                    aWarn.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aWarn.dismiss();
                        }
                    });
                    aWarn.show();
                } else {
                    edBet.setText("");
                }
            }
        });
    }

    /**
     * Sets up the name, password and bet controls per list type; the blocks run in order and later
     * ones override earlier ones. Read-only types first show stored values and hide empty ones,
     * then campaigns hide password and bet, a network join shows the password field only while the
     * game waits for a password and always lets it be typed, and new games start with the password
     * disabled until its checkbox is ticked.
     */
    private void initControlsEnableDisable() {
        String gameName = null;
        String password = null;
        Integer bet = null;
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                gameName = gameToShowSmallData.gameName;
                password = gameToShowSmallData.password;
                bet = gameToShowSmallData.bet;
            } else {
                gameName = gameToShow.gameName;
                password = gameToShow.password;
                bet = gameToShow.bet;
            }

            // An empty stored game name hides the field instead of showing an empty box.
            if (gameName == null || gameName.length() == 0) {
                edGameName.setVisibility(View.GONE);
            } else
                edGameName.setText(gameName);

            if (password == null || password.length() == 0) {
                edPassword.setVisibility(View.GONE);
                cbPassw.setVisibility(View.GONE);
            } else {
                if (isListTypeLaunchLocalSaved()) {
                    edPassword.setText(password);
                    edPassword.setEnabled(false);
                    cbPassw.setVisibility(View.GONE);
                } else {
                    edPassword.setVisibility(VISIBLE);
                    edPassword.setEnabled(false);
                    cbPassw.setVisibility(VISIBLE);
                }
            }
            // A null bet or a bet of 0 counts as no bet, so the bet row is hidden.
            if (bet == null || bet == 0) {
                betVisible(false);
            } else {
                if (isListTypeLaunchLocalSaved()) {
                    edBet.setText(String.valueOf(bet));
                    betVisible(true);
                    betEnabled(false);
                } else {
                    edBet.setText(String.valueOf(bet));
                    betVisible(true);
                    betEnabled(true);
                    edBet.setEnabled(false);
                }
            }
        }

        if (isListTypeCampaign()) {
            edPassword.setVisibility(View.GONE);
            cbPassw.setVisibility(View.GONE);
            betVisible(false);
        }

        if (isListTypeNetworkJoin()) {
            // The password field stays for a join only while the listed game still waits for being
            // passworded, judged from its wait-minutes value.
            if (!LocalSaveManager.GameListData.isWaitingForBeingPassworded(gameToShowWaitMinutesInfo)) {
                edPassword.setVisibility(View.GONE);
                cbPassw.setVisibility(View.GONE);
            }
        }

        if (isListTypeNetworkJoin()) {
            cbPassw.setVisibility(View.GONE);
            edPassword.setEnabled(true);
            betEnabled(false);
        }

        if (isListTypeCreatingRandomOrMultiplayer()) {
            edPassword.setEnabled(false);
            cbPassw.setVisibility(VISIBLE);
            betVisible(true);
            betEnabled(true);
            edBet.setEnabled(false);
        }
    }

    /**
     * The chat box is shown only when chat is on and the logged user is among the game's players;
     * otherwise the chat row is hidden. Tapping the chat text opens a full-width dialog with the
     * local history and two send buttons, one to all players and one to allies only.
     */
    private void initChat(final String loggedUser, final TextView txChat, LinearLayout llChat, boolean isNoChat, final PlayersData players) {
        boolean showPencil = true;
        if (!isNoChat) {
            if (players.hasThisPlayerAmongPlayers(loggedUser)) {
                showPencil = false;
            }
        }
        if (showPencil) {
            llChat.setVisibility(View.GONE);
        } else {
            Chat.loadChatToTextView(getActivity(), gameIDToLoad, txChat, players, false, false);
            txChat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity(), R.layout.dialog_dialog_chat);
                    final EditText input = (EditText) artDialog.visibleLayout.findViewById(R.id.edMessage);
                    final TextView txDialogChat = (TextView) artDialog.visibleLayout.findViewById(R.id.txChat);
                    txDialogChat.setMovementMethod(new ScrollingMovementMethod());

                    artDialog.btOK.setText(R.string.dialog_game_setup_chat_new_to_all);
                    artDialog.btNeutral.setText(R.string.dialog_game_setup_chat_new_to_allies);
                    artDialog.btNeutral.setVisibility(View.VISIBLE);
                    artDialog.txtTitle.setText(R.string.dialog_game_setup_chat_new_title);
                    artDialog.txtMsg.setVisibility(View.GONE);
                    artDialog.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Chat.sendChatMessage(getActivity(), gameIDToLoad, input.getText().toString(), Chat.ETargetType.ALL_PLAYERS,
                                    txChat, players, loggedUser, false, false);
                            artDialog.cancel();
                        }
                    });
                    artDialog.btNeutral.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Chat.sendChatMessage(getActivity(), gameIDToLoad, input.getText().toString(), Chat.ETargetType.ALL_ALLIES,
                                    txChat, players, loggedUser, false, false);
                            artDialog.cancel();
                        }
                    });
                    // The width is applied after show() so that the full-width setting acts on the
                    // window of the shown dialog.
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    wmlp.copyFrom(artDialog.getWindow().getAttributes());
                    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    artDialog.show();
                    artDialog.getWindow().setAttributes(wmlp);

                    Chat.loadChatToTextViewLocal(getActivity(), gameIDToLoad, txDialogChat, players,
                            R.string.dialog_game_setup_chat_default_text2, false, false);
                }
            });
        }
    }

    /**
     * A launch tap first checks and clears the input flag so a second tap is ignored while work is
     * running. Market intros go to the purchase flow; when a player filter other than NO_FILTER is
     * set while creating or joining, the badge level is fetched first; otherwise the launch
     * Runnable runs at once.
     */
    private void initLaunchButtonClickUse(final Runnable launchButtonClick) {
        final Button btLaunch = (Button) rootView.findViewById(R.id.btLaunch);
        btLaunch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUserInteractionEnabled()) return;
                setUserInteractionEnabled(false);

                if (isMarketMapIntroBeforeDownload()) {
                    lauchButtonMarketMap();
                    return;
                }

                final String requiredLevel = btPlayerFilter.getCurrentStateKey();
                final String loggedPlayer = AccountDataHandler.getLoggedPlayerGlobalID(getActivity());
                // The key of the filter button is compared with NO_FILTER as a string because the
                // button stores numeric keys as strings.
                if (!cmpString(String.valueOf(Defines.PlayerFilterType.NO_FILTER), requiredLevel) && (isListTypeCreatingRandomOrMultiplayer() || isListTypeNetworkJoin())) {
                    if (loggedPlayer == null) {
                        Toast.makeText(getActivity(), R.string.dialog_game_setup_launch_not_logged_in, Toast.LENGTH_SHORT).show();
                        setUserInteractionEnabled(true);
                    } else {
                        setUserInteractionEnabled(false);
                        getBadgeInfoInBackground(launchButtonClick, requiredLevel, loggedPlayer);
                    }
                } else {
                    setUserInteractionEnabled(false);
                    launchButtonClick.run();
                }
            }

            // Buys the market map when the account holds at least the gem cost. After confirmation
            // the Runnable records the purchase, subtracts the gems, saves the account, stores the
            // map definition, reloads the user maps and broadcasts a list refresh. A map from the
            // revise list is handled at once and also launched; otherwise the download runs first
            // and the Runnable follows when it finishes, after which the activity closes.
            public void lauchButtonMarketMap() {
                final int gems = getMarketMapGemCost();
                final AccountDataHandler adh = new AccountDataHandler(getActivity());
                if (adh.getAccountData().gemCount >= gems) {
                    final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText(R.string.ZTS_Information);
                    artDialog.txtMsg.setText(repStr(getActivity(), R.string.game_setup_market_map_ask_sure_purchase_map, gems));
                    artDialog.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    adh.getAccountData().addMarketBoughtSkirmishMap(mapIdent);
                                    adh.getAccountData().gemSubstract(gems);
                                    adh.saveAccountData();

                                    MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.MARKET, mapIdent.mapKey, mapIdent);
                                    LoadMaps.loadMapsUserCreated(getActivity(), null);
                                    PredefMapsFragment.refreshListsWithBroadcast();

                                    if (GameSetupFragment.this.isFromReviseList()) {
                                        launchButtonClick.run();
                                    }
                                }
                            };

                            if (isFromReviseList()) {
                                r.run();
                                finishActivity();
                            } else {
                                Marketplace.marketMapDownload(getActivity(), mapIdent.mapKey, getMarketMapMupID(),
                                        AccountFragment.getLoggedPlayerGlobalID(getActivity()), getMarketMapGemCost(),
                                        new Marketplace.OnMarketMapDownloadFinishedListener() {
                                            @Override
                                            public void onMarketMapDownloadFinished() {
                                                r.run();
                                                finishActivity();
                                            }
                                        }

                                );
                            }
                        }
                    });
                    artDialog.show();
                } else {
                    final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText(R.string.ZTS_Information);
                    artDialog.txtMsg.setText(R.string.game_setup_market_map_purchase_map_no_funds);
                    artDialog.btCancel.setVisibility(View.GONE);
                    artDialog.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            artDialog.cancel();
                        }
                    });
                    artDialog.show();
                }
            }

            // Fetches the player's badge statistics in the background; a failure shows the
            // internal and server result codes and gives input back.
            private void getBadgeInfoInBackground(final Runnable launchButtonClick, final String requiredLevel, final String loggedPlayer) {
                BadgeHandler.getBadgeInfoInBackground(new BadgeHandler.OnBadgeInfoArrivedListener() {
                    @Override
                    public void onBadgeInfoArrived(BadgeHandler.ResponsePackPlayerStats result) {
                        doWhenBadgeDataArrived(launchButtonClick, requiredLevel, result);
                    }

                    @Override
                    public void onBadgeInfoFail(ZTSHttp.ResponsePack result) {
                        // A missing response is replaced by an empty one so the message can still
                        // be built.
                        if (result == null) result = new ZTSHttp.ResponsePack();
                        final ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        aWarn.txtTitle.setText(R.string.ZTS_Information);
                        aWarn.txtMsg.setText(Lang.getString(R.string.dialog_game_setup_player_filter_load_error) + result.resultInternal + "\n" + result.result + "-" + result.resultData);
                        aWarn.btCancel.setVisibility(View.GONE);
                        aWarn.btOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                aWarn.cancel();
                            }
                        });
                        aWarn.show();
                        setUserInteractionEnabled(true);
                    }

                    // Both levels are parsed as integers and any parse failure leaves them null,
                    // which blocks the launch. For example, a player at level 3 facing a required
                    // level of 5 sees the failure text followed by "(3<5)"; at level 5 or above
                    // the launch Runnable runs.
                    private void doWhenBadgeDataArrived(Runnable launchButtonClick, String requiredLevel, BadgeHandler.ResponsePackPlayerStats result) {
                        Integer loggedLevel = null;
                        Integer reqLevel = null;
                        try {
                            loggedLevel = Integer.valueOf(result.analyzedValue);
                        } catch (Exception e) {
                        }
                        try {
                            reqLevel = Integer.valueOf(requiredLevel);
                        } catch (Exception e) {
                        }
                        boolean loggedPlayerCanLaunch = false;
                        if (loggedLevel != null && reqLevel != null && loggedLevel >= reqLevel) {
                            loggedPlayerCanLaunch = true;
                        }
                        if (!loggedPlayerCanLaunch) {
                            int sureText = R.string.dialog_game_setup_player_filter_load_check_fail;
                            if (isListTypeNetworkJoin()) {
                                sureText = R.string.dialog_game_setup_player_filter_load_join_check_fail;
                            }
                            final ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
                            aWarn.txtTitle.setText(R.string.ZTS_Information);
                            aWarn.txtMsg.setText(Lang.getString(sureText) + "(" + loggedLevel + "<" + reqLevel + ")");
                            aWarn.btCancel.setVisibility(View.GONE);
                            aWarn.btOK.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    aWarn.cancel();
                                }
                            });
                            aWarn.show();
                            setUserInteractionEnabled(true);
                        } else {
                            launchButtonClick.run();
                            setUserInteractionEnabled(true);
                        }
                    }
                }, false);
            }
        });
    }

    /**
     * Finishes the host only while it is alive, so late callbacks after the screen was closed do
     * nothing.
     */
    public void finishActivity() {
        FragmentActivity activity = getActivity();
        if (Tools.isActivityAlive(activity)) activity.finish();
    }

    /**
     * The enabled state of the detail layout serves only as a flag; View.setEnabled on a layout
     * does not change its children.
     */
    public boolean isUserInteractionEnabled() {
        return (llDetail.isEnabled());
    }

    public void setUserInteractionEnabled(boolean isEnabled) {
        llDetail.setEnabled(isEnabled);
    }

    /**
     * Builds the Runnable run by every launch path. It throws when no map definition is known,
     * naming the maps of the shown game for diagnosis, then reloads triggers and units from the
     * map file, clears the modify flags again and chooses the own-network, local-saved, join or
     * new-game branch.
     */
    private Runnable initLaunchButtonClick() {
        Runnable launchButtonClick = new Runnable() {
            @Override
            public void run() {
                if (mapIdent == null) {
                    String mapName;
                    if (gameToShow != null && gameToShow.mWorldMap != null)
                        mapName = " gameToShow:" + gameToShow.mWorldMap.mapName;
                    else
                        mapName = "unknown map";
                    if (gameToShowSmallData != null)
                        mapName += " gameToShowSmallData:" + gameToShowSmallData.mapName;
                    throw new RuntimeException("missing mapident:" + mapName);
                }
                Log.e("MAPEDIT", " loading from mapfile:" + mapIdent.fileName);
                mapIdent.loadTriggersAndUnitsFromMapFile(getActivity(), mapIdent.fileName);
                resetMapeditFlags();

                Log.v("AOS-GameSetupFragment", "decide save type: isnetown:" + isListTypeNetworkOwn()
                        + " isnet:" + isListTypeNetworkJoin() + " launch saved:" + isListTypeLaunchLocalSaved());
                if (isListTypeNetworkOwn() || isListTypeNetworkJoin() || isListTypeLaunchLocalSaved()) {
                    if (isListTypeNetworkOwn()) {
                        initLaunchButtonClickNetworkOwn();
                    } else if (isListTypeLaunchLocalSaved()) {
                        initLaunchButtonClickLocalSaved();

                    } else {
                        checksOnInitLaunchButtonClickNetworkJoin();
                    }
                } else {
                    initLaunchButtonClickNormalGame();
                }
            }
        };
        return launchButtonClick;
    }

    /**
     * Runs the join checks in a fixed order and reports only the first failure: logged in, not
     * already joined, a free slot, a race chosen for that slot, a unique colour, the password
     * unless the game is opened, enough gems for a bet, and level 4 or more for a bet game. When
     * all pass, the upload precheck runs and only an OK result leads to the join confirmation.
     */
    public void checksOnInitLaunchButtonClickNetworkJoin() {
        Log.v("AOS-GameSetupFragment", "decided: network join");
        final String loggedId = AccountDataHandler.getLoggedPlayerGlobalID();
        Integer errorId = null;
        if (ZTSPacket.isStrEmpty(loggedId)) {
            errorId = R.string.dialog_game_setup_launch_not_logged_in;
        } else {
            Player player = gameToShow.getPlayerByID(loggedId);
            if (player != null) {
                errorId = R.string.dialog_game_setup_launch_already_joined;
            } else if (gameToShow.getPlayerNextJoinableMultiplayer() == null) {
                errorId = R.string.dialog_game_setup_launch_no_place_to_join;
            } else if (getGonnaBeRaceForPlayer(gameToShow.getPlayerNextJoinableMultiplayerIndex()) == -100) {
                errorId = R.string.dialog_game_setup_launch_join_no_race_selected;
            } else if (!isUniquePlayerColor(gameToShow.getPlayerNextJoinableMultiplayerIndex(), gameToShow.players)) {
                errorId = R.string.dialog_game_setup_launch_join_no_uniquecolor;
            } else if (gameToShow.isPrivateGame() && !ZTSPacket.cmpString(gameToShow.password, edPassword.getText().toString()) && !LocalSaveManager.GameListData.isOpened(gameToShowWaitMinutesInfo)) {
                errorId = R.string.dialog_game_setup_launch_invalid_password;
            } else if (gameToShow.isBetGame() && adh.getAccountData().gemCount < gameToShow.bet) {
                errorId = R.string.dialog_game_setup_launch_not_enough_gems_to_pay_bet;
            } else if (gameToShow.isBetGame() && adh.getAccountData().getXp().getLevel() < 4) {
                errorId = R.string.dialog_game_setup_launch_bet_game_needs_xp_limit;
            }
        }

        boolean canJoin = true;
        if (errorId != null) {
            canJoin = false;
            final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            artDialog.txtTitle.setText(R.string.ZTS_Warning);
            artDialog.txtMsg.setText(errorId);
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setUserInteractionEnabled(true);
                    artDialog.cancel();
                }
            });
            cancellingDialog(artDialog);
            artDialog.show();
        }

        if (canJoin) {
            // The friends-only rule is dropped once the listed game counts as opened.
            boolean isOnlyFriends = gameToShow.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS);
            if (isOnlyFriends && LocalSaveManager.GameListData.isOpened(gameToShowWaitMinutesInfo))
                isOnlyFriends = false;

            GameUploadManager.netGameUploadPrecheck(getActivity(), gameToShow.globalGameID, GameUploadManager.EMode.JOIN, gameToShowVersion, isOnlyFriends, true,
                    new GameUploadManager.OnPrecheckArrivedListener() {
                        @Override
                        public void onPrecheckArrived(GameUploadManager.EResult result) {
                            if (result == GameUploadManager.EResult.OK) {
                                performJoinNetworkGame(loggedId);
                            }
                        }
                    });
        }
    }

    /**
     * Compares the colour picked in row idx with the colours already stored for the other players
     * of the shown game; any match makes it not unique.
     */
    private boolean isUniquePlayerColor(int idx, Player[] players) {
        PlayerRow row = playerList.get(idx);
        Defines.EColors color = EColors.valueOf(row.btColor.getCurrentStateKey());

        int sameColorCntr = 0;
        for (int i = 0; i < players.length; i++) {
            if (i != idx && players[i].getColor() == color) sameColorCntr++;
        }

        if (sameColorCntr > 0) return false;

        return true;
    }

    /**
     * Opens the saved game by its ID; the screen closes only when the launch was started.
     */
    public void initLaunchButtonClickLocalSaved() {
        Log.v("AOS-GameSetupFragment", "decided: launch local");
        boolean launchOK = launchLocalSavedGame(getActivity(), gameIDToLoad, false);
        if (launchOK)
            finishActivity();
    }

    /**
     * Saves the own network game locally with the save, status-sync and wait-minutes options,
     * raises a notification when it is the logged player's turn, and closes the screen.
     */
    public void initLaunchButtonClickNetworkOwn() {
        Log.v("AOS-GameSetupFragment", "decided: network own");
        LocalSaveManager.saveGameSyncedWithOptions(getActivity(), gameToShow, gameToShow.globalGameID,
                false, 0, LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS,
                LocalSaveManager.ESaveGameOptions.MULTI_WAIT_MINUTES
        );
        if (gameToShow.isLoggedPlayerTurn())
            ServiceNetRefreshGames.showNotification(getActivity(), null);
        finishActivity();
    }

    /**
     * Builds a fresh GameForm.createThisGame, sets the map-edit statics and fills the parameters
     * from the form; if checksOK passes, one of three paths follows. A campaign with a running
     * save asks to restart and deletes the saves of this map first; a multiplayer game runs the
     * create precheck and asks for confirmation; anything else launches at once.
     */
    public void initLaunchButtonClickNormalGame() {
        Log.v("AOS-GameSetupFragment", "decided: normal");
        GameForm.createThisGame = new GameForm.MapCreateParam();
        initLaunchButtonClickMapedit();
        PlayerInfo info = fillMapCreateParam(GameForm.createThisGame, false);
        if (checksOK(GameForm.createThisGame, mapIdent, info)) {
            boolean isMultipGame = GameForm.createThisGame.isMuliplayerGame;
            if (getAlreadyRunningGameIDToContinue() != null) {
                VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText(R.string.dialog_game_setup_restart_confirmation);
                dialog.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LocalSaveManager.getLs(getActivity()).delGamesOfThisMapName(mapName);
                        GameForm.createThisGameModifyMapIdent = null;
                        launchGameForm();
                    }
                });
                cancellingDialog(dialog);
                dialog.show();
            } else if (isMultipGame) {
                boolean isOnlyFriends = GameForm.createThisGame.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS);
                GameUploadManager.netGameUploadPrecheck(getActivity(), (String) null, GameUploadManager.EMode.CREATE,
                        0, isOnlyFriends, true,
                        new GameUploadManager.OnPrecheckArrivedListener() {
                            @Override
                            public void onPrecheckArrived(GameUploadManager.EResult result) {
                                if (result == GameUploadManager.EResult.OK) {
                                    final int askSureCreateId = (GameForm.createThisGame.isBetGame()
                                            ? R.string.dialog_game_setup_ask_sure_create_with_bet
                                            : R.string.dialog_game_setup_ask_sure_create
                                    );
                                    final FragmentActivity activity = getActivity();
                                    if (Tools.isActivityAlive(activity)) {
                                        final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                                        artDialog.txtTitle.setText(R.string.ZTS_Warning);
                                        artDialog.txtMsg.setText(askSureCreateId);
                                        artDialog.btOK.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                launchGameForm();
                                                artDialog.cancel();
                                            }
                                        });
                                        cancellingDialog(artDialog);
                                        artDialog.show();
                                    }
                                }
                            }
                        });
            } else {
                launchGameForm();
            }
        }
    }

    /**
     * A cancelled dialog gives input back; cancel() triggers this listener while dismiss() does
     * not, which is why the dialogs here close with cancel().
     */
    public void cancellingDialog(ArtDialog artDialog) {
        artDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setUserInteractionEnabled(true);
            }
        });
    }

    /**
     * Writes a MapCreateParam back into the controls, the reverse of fillMapCreateParam. The
     * single upgrades value is split over two buttons, for example FEW gives spells FEW and
     * upgrades ONLY_UNITS. Setting the player count and calling genPlayers with the template
     * players rebuilds the rows with their names, types, races and colours.
     */
    public void loadMapCreateParam(GameForm.MapCreateParam mapCreateParam) {
        btOnlyFriends.toStateByKey(mapCreateParam.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS) ? "Y" : "N");
        edGameName.setText(mapCreateParam.gameName);

        if (mapCreateParam.bet != null)
            edBet.setText(String.valueOf(mapCreateParam.bet));

        btUnits.toStateByKey(mapCreateParam.mapStartingUnits.toString());
        btRevealed.toStateByKey(mapCreateParam.mapVisibility.toString());
        btPop.toStateByKey(String.valueOf(mapCreateParam.maxPop));
        btTowns.toStateByKey(String.valueOf(mapCreateParam.numberOfTCs));
        btTechs.toStateByKey(mapCreateParam.mapTechs.toString());
        btTurnLimit.toStateByKey(String.valueOf(mapCreateParam.maxTurnLimit));
        btSpeed.toStateByKey(String.valueOf(mapCreateParam.maxWaitMinutesToTakeTurn));

        switch (mapCreateParam.mapUpgrades) {
            case NO:
                btUpgrades.toStateByKey(mapCreateParam.mapUpgrades.toString());
                btSpells.toStateByKey(mapCreateParam.mapUpgrades.toString());
                break;
            case ONLY_UNITS:
                btUpgrades.toStateByKey(mapCreateParam.mapUpgrades.toString());
                btSpells.toStateByKey(WorldMap.EMapUpgrades.NO.toString());
                break;
            case FEW:
                btSpells.toStateByKey(mapCreateParam.mapUpgrades.toString());
                btUpgrades.toStateByKey(WorldMap.EMapUpgrades.ONLY_UNITS.toString());
                break;
            case MANY:
                btSpells.toStateByKey(mapCreateParam.mapUpgrades.toString());
                btUpgrades.toStateByKey(WorldMap.EMapUpgrades.ONLY_UNITS.toString());
                break;
        }

        btPlayerFilter.toStateByKey(mapCreateParam.reliabilityFilter.toString());

        btPlayerCnt.toStateByKey(String.valueOf(mapCreateParam.players.length));

        genPlayers(mapCreateParam.players);
    }

    /**
     * Reads the controls into the given parameters. The bet becomes null when empty, unparseable
     * or 0, and in template mode the password and terrain are left out. The players array is sized
     * to the rows and filled by PlayerInfo.make, whose summary is returned for checksOK.
     */
    public PlayerInfo fillMapCreateParam(GameForm.MapCreateParam createThisGame, boolean isTemplate) {
        // Difficulty is read only for campaigns because the difficulty button is set up only
        // there.
        if (isListTypeCampaign())
            createThisGame.difficulty = EController.valueOf(btDifficulty.getCurrentStateKey());
        createThisGame.mapName = mapName;
        if (cmpString(btOnlyFriends.getCurrentStateKey(), "Y"))
            createThisGame.addSpecOption(Game.EGameSpecOption.ONLY_FRIENDS);
        createThisGame.gameName = edGameName.getText().toString().trim();
        if (!isTemplate)
            createThisGame.password = edPassword.getText().toString();
        // Reset first so that a template reused across calls cannot keep an old bet.
        createThisGame.bet = null;
        if (!isStrEmpty(edBet.getText().toString())) {
            try {
                createThisGame.bet = Integer.valueOf(edBet.getText().toString());
            } catch (Exception e) {
            }
        }
        // A bet of 0 means no bet, so isBetGame stays false for it.
        if (createThisGame.bet != null && createThisGame.bet == 0) createThisGame.bet = null;
        createThisGame.mapSizeRow = mapSizeRow;
        createThisGame.mapSizeColumn = mapSizeColumn;
        createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.valueOf(btUnits.getCurrentStateKey());
        createThisGame.mapVisibility = WorldMap.EMapVisibility.valueOf(btRevealed.getCurrentStateKey());
        createThisGame.maxPop = Integer.valueOf(btPop.getCurrentStateKey());
        createThisGame.numberOfTCs = WorldMap.EMapTCs.valueOf(btTowns.getCurrentStateKey());
        createThisGame.mapTechs = WorldMap.EMapTechs.valueOf(btTechs.getCurrentStateKey());
        createThisGame.maxTurnLimit = Integer.valueOf(btTurnLimit.getCurrentStateKey());
        createThisGame.maxWaitMinutesToTakeTurn = Integer.valueOf(btSpeed.getCurrentStateKey());
        // The spells choice overrides the upgrades choice unless it is NO; for example upgrades
        // ONLY_UNITS with spells MANY gives MANY, and with spells NO it stays ONLY_UNITS.
        createThisGame.mapUpgrades = WorldMap.EMapUpgrades.valueOf(btUpgrades.getCurrentStateKey());
        if (WorldMap.EMapUpgrades.valueOf(btSpells.getCurrentStateKey()) != WorldMap.EMapUpgrades.NO) {
            createThisGame.mapUpgrades = WorldMap.EMapUpgrades.valueOf(btSpells.getCurrentStateKey());
        }
        if (!isTemplate)
            createThisGame.tileTerrain = tileTerrain;

        createThisGame.players = new GameForm.MapCreateParamPlayer[playerList.size()];

        createThisGame.reliabilityFilter = Integer.valueOf(btPlayerFilter.getCurrentStateKey());

        // Any row set to MULTIPLAYER makes it a multiplayer game, and network creation always
        // does.
        boolean isMuliplayerGame = isMultiplayerSelected();
        if (isListTypeCreatingMultiplayer()) isMuliplayerGame = true; // network mode
        createThisGame.isMuliplayerGame = isMuliplayerGame;
        PlayerInfo info = new PlayerInfo().make(createThisGame);


        return info;
    }

    /**
     * Decides which modified map definition GameForm receives. The saved game is found by the
     * given ID or by the map key; its modified definition is dropped when a reset is asked for or
     * editing is not enabled. In modify mode the current definition is used and the maps are
     * reinitialised unless a kept definition exists; otherwise whatever the saved game holds, or
     * null, is passed on.
     */
    public void initLaunchButtonClickMapedit() {

        String gameKeepThisGameID = gameIDToLoad;
        if (gameKeepThisGameID == null)
            gameKeepThisGameID = LocalSaveManager.getLs(getActivity()).getGlobalIDForMapName(mapIdent.mapKey, false);
        Log.e("MAPEDIT", " gameIDToLoad exists?:" + (gameKeepThisGameID != null));
        Game gameFromLd = null;

        if (gameKeepThisGameID != null)
            gameFromLd = LocalSaveManager.getLs(getActivity()).loadGameFromPhone(gameKeepThisGameID, null);
        Log.e("MAPEDIT", " gameLoaded exists?:" + (gameFromLd != null));
        // Clearing only affects the loaded copy in memory, which the steps below read.
        if (gameFromLd != null && (needResetMapident() || !isMapEditingEnabled)) {
            Log.e("MAPEDIT", " modifMapident reseted 1");
            gameFromLd.modifiedMapIdent = null;
        }


        GameForm.isModifyMode = cbModify.isChecked();
        GameForm.isModifyUnitsMode = GameForm.isModifyMode;
        if (GameForm.isModifyMode) {
            if (needResetMapident() || gameFromLd == null || gameFromLd.modifiedMapIdent == null) {
                Log.e("MAPEDIT", " reseted");
                GameForm.createThisGameModifyMapIdent = mapIdent; // a reference, not a copy
                Game.callReinitializer(getActivity(), Game.EReinitializeType.MAPS, true);
            } else {
                Log.e("MAPEDIT", " kept");
                GameForm.createThisGameModifyMapIdent = gameFromLd.modifiedMapIdent;
            }
        } else {
            if (gameFromLd != null)
                GameForm.createThisGameModifyMapIdent = gameFromLd.modifiedMapIdent;
            else
                GameForm.createThisGameModifyMapIdent = null;
        }
    }

    /**
     * A reset is asked for either by the checkbox or by forceMapidentReset in the static hand-off
     * data.
     */
    public boolean needResetMapident() {
        boolean needResetMapident = false;
        if (cbResetGameDefinition.isChecked() || (paramPass != null && paramPass.forceMapidentReset)) {
            needResetMapident = true;
        }
        return needResetMapident;
    }

    /**
     * Starts GameForm without a game ID extra, so it works from the static create parameters set
     * before, then closes this screen; CLEAR_TOP removes activities above an existing GameForm.
     */
    public void launchGameForm() {
        Intent gameform = new Intent(getActivity(), GameForm.class);
        gameform.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        befLaunch(getActivity());
        startActivity(gameform);
        finishActivity();
    }

    /**
     * The modify and reset checkboxes are shown, and editing enabled, only for campaign maps and
     * only to testers or users allowed to modify maps.
     */
    private void initMapDesignerOptions() {
        cbModify = (CheckBox) rootView.findViewById(R.id.cbModify);
        cbResetGameDefinition = (CheckBox) rootView.findViewById(R.id.cbResetGameDefinition);
        if (isListTypeCampaign()) {
            if (AccountFragment.isUserTester() || AccountFragment.isUserAbleToModifMaps()) {
                cbModify.setVisibility(VISIBLE);
                cbResetGameDefinition.setVisibility(VISIBLE);
                isMapEditingEnabled = true;
            }
        }
    }

    /**
     * For a local saved game whose turn timed out and is not the logged player's turn, a dialog
     * says the turn can be skipped and offers a button that reminds the other player.
     */
    private void initDialogSkip() {
        if (isListTypeReadonlyListBased() && gameToShowSmallData.isTimeoutedToBeSkippable()
                && !cmpString(gameToShowSmallData.currentPlayerGlobalID, AccountFragment.getLoggedPlayerGlobalID(getActivity()))) {
            final ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
            aWarn.txtTitle.setText(R.string.ZTS_Information);
            aWarn.txtMsg.setText(R.string.dialog_game_setup_you_can_skip_turn);
            aWarn.btCancel.setVisibility(View.GONE);
            aWarn.btOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    aWarn.dismiss();
                }
            });
            aWarn.btNeutral.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Google.remindOtherPlayer(getActivity(), gameIDToLoad);
                }
            });
            aWarn.btNeutral.setText(R.string.dialog_game_setup_you_can_skip_remind);
            aWarn.btNeutral.setVisibility(View.VISIBLE);
            aWarn.show();
        }
    }

    /**
     * Only campaign maps that are neither market intros nor market or custom listings can be
     * locked. The unlock button appears only when the map is locked and the account owns the
     * unlock item; a tap clears the lock, consumes the item, hides the button and recomputes the
     * launch button.
     */
    private boolean initButtonUnlockMap() {
        boolean isLocked = false;
        if (isListTypeCampaign() && !isMarketMapIntroBeforeDownload() && !isListTypeMarketMapOrCustom()) {
            isLocked = adh.getAccountData().getIsLockedMap(mapIdent.mapKey, getActivity());
        }

        boolean hasUnlockItem = adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_UNLOCK));
        final Button btUnlock = (Button) rootView.findViewById(R.id.btUnlock);
        if (hasUnlockItem && isLocked)
            btUnlock.setVisibility(View.VISIBLE);
        else
            btUnlock.setVisibility(View.GONE);
        btUnlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adh.getAccountData().getMapDataForWriting(mapIdent.mapKey).isLocked = false;
                adh.consumeShopItemOutGame(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_UNLOCK).id);
                btUnlock.setVisibility(View.GONE);
                refreshLaunchButton(null);
            }
        });
        return isLocked;
    }

    /**
     * Market maps, before or after download, show the comments section with refresh and
     * add-comment buttons.
     */
    private void initComments() {
        if (GameSetupFragment.this.isMarketMapIntroBeforeDownload() ||
                GameSetupFragment.this.isMarketMapDownloaded()) {
            rootView.findViewById(R.id.llComments).setVisibility(View.VISIBLE);
            final TextView txComments = (TextView) rootView.findViewById(R.id.txComments);
            txComments.setMovementMethod(new ScrollingMovementMethod());

            final ImageButton btRefreshView = (ImageButton) rootView.findViewById(R.id.btRefreshView);
            final ImageButton btAddChat = (ImageButton) rootView.findViewById(R.id.btAddChat);

            Marketplace.loadCommentsToTextView(getActivity(), mapIdent.mapKey, txComments, null);

            txComments.setOnClickListener(new OnClickListener() {
                int maxLines = 6;

                @Override
                public void onClick(View view) {
                    // Tapping the text toggles between the short and long view: 6 lines become 50,
                    // and 50 become 6 again.
                    if (maxLines < 50) maxLines = 50;
                    else maxLines = 6;
                    txComments.setMaxLines(maxLines);
                }
            });

            btRefreshView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Marketplace.loadCommentsToTextView(getActivity(), mapIdent.mapKey, txComments, null);
                }
            });

            btAddChat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Marketplace.marketChatClick(getActivity(), getMarketMapMupID(), mapIdent.mapKey, txComments);
                }
            });
        }
    }

    /**
     * Shows or hides the advanced option rows and swaps the "more" and "less" labels. On API 21
     * and up the change slides in from the right, on API 19 and 20 the default transition is used,
     * and below that it changes at once. Bet and password rows belong to the advanced group only
     * when creating a game.
     */
    private void showMoreOptions(boolean visible) {
        if (Build.VERSION.SDK_INT >= 21) {
            Slide slideTransition = new Slide(Gravity.RIGHT);
            TransitionManager.beginDelayedTransition(rootView, slideTransition);
        } else if (Build.VERSION.SDK_INT >= 19) {
            TransitionManager.beginDelayedTransition(rootView);
        }

        int showMore = View.VISIBLE;
        int showLess = View.GONE;

        int viz = View.GONE;
        if (visible) {
            viz = View.VISIBLE;
            showMore = View.GONE;
            showLess = View.VISIBLE;
        }
        rootView.findViewById(R.id.txMoreOptions).setVisibility(showMore);
        rootView.findViewById(R.id.txMoreOptionsLess).setVisibility(showLess);
        showMoreOptionsItem(rootView.findViewById(R.id.llPop), viz);
        showMoreOptionsItem(rootView.findViewById(R.id.llTurnLimit), viz);
        showMoreOptionsItem(rootView.findViewById(R.id.llSpells), viz);
        showMoreOptionsItem(rootView.findViewById(R.id.llUpgrades), viz);
        showMoreOptionsItem(rootView.findViewById(R.id.llPlayerFilter), viz);
        showMoreOptionsItem(rootView.findViewById(R.id.llOnlyFriends), viz);
        showMoreOptionsItem(rootView.findViewById(R.id.llSpeed), viz);

        if (isListTypeCreatingRandomOrMultiplayer()) {
            showMoreOptionsItem(rootView.findViewById(R.id.llBet), viz);
            showMoreOptionsItem(rootView.findViewById(R.id.llPassw), viz);
        }
    }

    private void showMoreOptionsItem(View view, int visible) {
        view.setVisibility(visible);
        view.setBackgroundColor(0x10000000);
    }

    /**
     * Outside campaigns the advanced rows start collapsed behind the "more" label. Campaigns that
     * are not market intros hide every option row; read-only types and market intros disable the
     * option buttons; campaigns also hide the name, filter, friends, speed and turn-limit
     * controls.
     */
    private void initButtonShowHide() {
        if (!isListTypeCampaign()) {
            showMoreOptions(false);
            TextView txMore = (TextView) rootView.findViewById(R.id.txMoreOptions);
            txMore.setVisibility(View.VISIBLE);
            txMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreOptions(true);
                }
            });
            TextView txLess = (TextView) rootView.findViewById(R.id.txMoreOptionsLess);
            txLess.setVisibility(View.GONE);
            txLess.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreOptions(false);
                }
            });
        }

        if (isListTypeCampaign() && !isMarketMapIntroBeforeDownload()) {
            rootView.findViewById(R.id.llPlayerCounter).setVisibility(View.GONE);
            rootView.findViewById(R.id.llTowns).setVisibility(View.GONE);
            rootView.findViewById(R.id.llUnits).setVisibility(View.GONE);
            rootView.findViewById(R.id.llVisibility).setVisibility(View.GONE);
            rootView.findViewById(R.id.llPop).setVisibility(View.GONE);
            rootView.findViewById(R.id.llTurnLimit).setVisibility(View.GONE);
            rootView.findViewById(R.id.llSpells).setVisibility(View.GONE);
            rootView.findViewById(R.id.llTechs).setVisibility(View.GONE);
            rootView.findViewById(R.id.llUpgrades).setVisibility(View.GONE);

            rootView.findViewById(R.id.llPlayerFilter).setVisibility(View.GONE);
            rootView.findViewById(R.id.llOnlyFriends).setVisibility(View.GONE);
            rootView.findViewById(R.id.llSpeed).setVisibility(View.GONE);
        }

        if (isListTypeReadonly() || isMarketMapIntroBeforeDownload()) {
            edGameName.setEnabled(false);
            btPlayerFilter.setEnabled(false);
            btOnlyFriends.setEnabled(false);
            btSpeed.setEnabled(false);
            btTurnLimit.setEnabled(false);
            btRevealed.setEnabled(false);
            btPop.setEnabled(false);
            btUnits.setEnabled(false);
            btPlayerCnt.setEnabled(false);
            btTowns.setEnabled(false);
            btTechs.setEnabled(false);
            btUpgrades.setEnabled(false);
            btSpells.setEnabled(false);
        }
        if (isListTypeCampaign()) {
            edGameName.setVisibility(View.GONE);
            btPlayerFilter.setVisibility(View.GONE);
            btOnlyFriends.setVisibility(View.GONE);
            btSpeed.setVisibility(View.GONE);
            btTurnLimit.setVisibility(View.GONE);
        }
    }

    /**
     * The count button offers 1 to MAX_PLAYERS with keys "1", "2" and so on, so the start index is
     * the count minus one; for example three starter players give index 2, key "3". New games
     * start at index 1, two players. A tap rebuilds all rows, which drops any edits.
     */
    private String initButtonPlayers() {
        llPlayers = (LinearLayout) rootView.findViewById(R.id.llPlayers);
        ZTSMultiToggleButton.StateItem[] states = new ZTSMultiToggleButton.StateItem[Defines.MAX_PLAYERS];
        for (int i = 0; i < states.length; i++) {
            states[i] = new ZTSMultiToggleButton.StateItem(String.valueOf(i + 1), null, String.valueOf(i + 1));
        }
        btPlayerCnt = (ZTSMultiToggleButton) rootView.findViewById(R.id.btPlayerCnt);

        if (isListTypeCampaign() || isCreatingMultipScenario()) {
            Log.v("MAPIDENT", "mapident null?:" + (mapIdent == null));
            Log.v("MAPIDENT", "mapident.starterPlayer null?:" + (mapIdent.starterPlayer == null));
            btPlayerCnt.initButton(states, mapIdent.starterPlayer.length - 1);
            btPlayerCnt.setEnabled(false);
        } else if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                btPlayerCnt.initButton(states, gameToShowSmallData.onCreatePlayers.length - 1);
            } else {
                // A shown game with more non-neutral players than the button offers ends the
                // screen through the returned message.
                if (gameToShow.getNonNeutralPlayerCount() > Defines.MAX_PLAYERS) {
                    return "Invalid player count: " + gameToShow.getNonNeutralPlayerCount();
                }
                btPlayerCnt.initButton(states, gameToShow.getNonNeutralPlayerCount() - 1);
            }
        } else {
            btPlayerCnt.initButton(states, 1);
        }
        btPlayerCnt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                genPlayers(null);
            }
        });
        return null;
    }

    /**
     * The first state has the "-" label and the NO_FILTER key, followed by one icon state per
     * filter keyed by its id. Read-only types select the stored filter by key, new games start at
     * index 0. A tap that lands on index 1, the first real filter, shows a toast.
     */
    private void initButtonFilter() {
        AssetManager assets = getActivity().getAssets();
        ArrayList<ZTSMultiToggleButton.StateItem> stateList = new ArrayList<>();
        stateList.add(new ZTSMultiToggleButton.StateItem("-", null, String.valueOf(Defines.PlayerFilterType.NO_FILTER)));
        for (int i = 0; i < Defines.playerFilterTypes.size(); i++) {
            int key = Defines.playerFilterTypes.keyAt(i);
            Defines.PlayerFilterType filter = Defines.playerFilterTypes.get(key);
            addMultiToggleOption(assets, stateList, filter.assetImageName, filter.id);
        }
        ZTSMultiToggleButton.StateItem[] states = stateList.toArray(new ZTSMultiToggleButton.StateItem[stateList.size()]);

        Integer reliabilityFilter = null;
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                reliabilityFilter = gameToShowSmallData.reliabilityFilter;
            } else {
                reliabilityFilter = gameToShow.reliabilityFilter;
            }
        }
        if (reliabilityFilter != null) {
            btPlayerFilter.initButton(states, String.valueOf(reliabilityFilter));
        } else btPlayerFilter.initButton(states, 0);

        btPlayerFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ZTSMultiToggleButton button = (ZTSMultiToggleButton) v;
                int idx = button.getStateIndexByKey(button.getCurrentStateKey());
                if (idx == 1) {
                    Toast.makeText(getActivity(), Lang.getString(R.string.dialog_game_setup_player_filter_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Keys "N" and "Y"; a shown non-campaign game selects the state from its friends-only option,
     * everything else starts at "N".
     */
    private void initButtonOnlyFriends() {
        ZTSMultiToggleButton.StateItem[] states = new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_only_friends_no), null, "N"),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_only_friends_yes), null, "Y"),
        };
        btOnlyFriends = (ZTSMultiToggleButton) rootView.findViewById(R.id.btOnlyFriends);
        String ofRestricted = "N";
        if (!isListTypeCampaign() && isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                ofRestricted = gameToShowSmallData.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS) ? "Y" : "N";
            } else
                ofRestricted = gameToShow.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS) ? "Y" : "N";
        }
        btOnlyFriends.initButton(states, ofRestricted);
    }

    /**
     * Labels are hours and keys are minutes; for example "1/2" is key 30 and "24" is key 1440, the
     * default. Multiplayer creation rejects the keys from 30 to 360 in isValidSpeedSetting.
     */
    private void initButtonSpeed() {
        ZTSMultiToggleButton.StateItem[] statesSpeed = {
                new ZTSMultiToggleButton.StateItem("1/2", null, "30"),
                new ZTSMultiToggleButton.StateItem("1", null, "60"),
                new ZTSMultiToggleButton.StateItem("2", null, "120"),
                new ZTSMultiToggleButton.StateItem("6", null, "360"),
                new ZTSMultiToggleButton.StateItem("12", null, "720"),
                new ZTSMultiToggleButton.StateItem("24", null, "1440"),
                new ZTSMultiToggleButton.StateItem("36", null, "2160"),
                new ZTSMultiToggleButton.StateItem("48", null, "2880"),
                new ZTSMultiToggleButton.StateItem("72", null, "4320"),
        };
        btSpeed = (ZTSMultiToggleButton) rootView.findViewById(R.id.btSpeed);

        Integer maxWaitTake = 1440;
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                maxWaitTake = gameToShowSmallData.maxWaitMinutesToTakeTurn;
            } else
                maxWaitTake = gameToShow.maxWaitMinutesToTakeTurn;
        }
        btSpeed.initButton(statesSpeed, String.valueOf(maxWaitTake));
    }

    /**
     * Key "0" stands for no turn limit; read-only types select the stored limit by key.
     */
    private void initButtonTurnLimit() {
        ZTSMultiToggleButton.StateItem[] statesLimit = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_turn_limit_unlimited), null, "0"),
                new ZTSMultiToggleButton.StateItem("30", null, "30"),
                new ZTSMultiToggleButton.StateItem("50", null, "50"),
                new ZTSMultiToggleButton.StateItem("100", null, "100"),
                new ZTSMultiToggleButton.StateItem("150", null, "150"),
        };
        btTurnLimit = (ZTSMultiToggleButton) rootView.findViewById(R.id.btTurnLimit);
        Integer maxTurnLimit = 0;
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                maxTurnLimit = gameToShowSmallData.maxTurnLimit;
            } else
                maxTurnLimit = gameToShow.maxTurnLimit;
        }
        btTurnLimit.initButton(statesLimit, String.valueOf(maxTurnLimit));
    }

    /**
     * New games start at index 1, NO techs; campaigns take the map's value and read-only types the
     * stored one.
     */
    private void initButtonTechs() {
        ZTSMultiToggleButton.StateItem[] statesTechs = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_techs_all), null, EMapTechs.ALL.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_techs_no), null, EMapTechs.NO.name()),
        };
        btTechs = (ZTSMultiToggleButton) rootView.findViewById(R.id.btTechs);
        if (isListTypeCampaign()) {
            btTechs.initButton(statesTechs, mapIdent.mapTechs.name());
        } else if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                btTechs.initButton(statesTechs, gameToShowSmallData.mapTechs.name());
            } else
                btTechs.initButton(statesTechs, gameToShow.onCreateMapTechs.name());
        } else {
            btTechs.initButton(statesTechs, 1);
        }
    }

    /**
     * New games start at index 0, FEW towns.
     */
    private void initButtonTowns() {
        ZTSMultiToggleButton.StateItem[] statesTC = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_towns_few), null, WorldMap.EMapTCs.FEW.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_towns_normal), null, WorldMap.EMapTCs.NORMAL.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_towns_many), null, WorldMap.EMapTCs.MANY.name()),
        };
        btTowns = (ZTSMultiToggleButton) rootView.findViewById(R.id.btTowns);
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                btTowns.initButton(statesTC, gameToShowSmallData.numberOfTCs.name());
            } else
                btTowns.initButton(statesTC, gameToShow.onCreateNumberOfTCs.name());
        } else
            btTowns.initButton(statesTC, 0);
    }

    /**
     * The single EMapUpgrades value is shown on two buttons. The upgrades button shows ONLY_UNITS
     * only for exactly that value and NO for any other; the spells button shows the value itself
     * except that ONLY_UNITS is shown as NO. For example FEW shows upgrades NO and spells FEW. New
     * games start with upgrades ONLY_UNITS and spells NO.
     */
    private void initButtonUpgrades() {
        ZTSMultiToggleButton.StateItem[] statesUp = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_no), null, WorldMap.EMapUpgrades.NO.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_yes), null, WorldMap.EMapUpgrades.ONLY_UNITS.name()),
        };
        btUpgrades = (ZTSMultiToggleButton) rootView.findViewById(R.id.btUpgrades);
        WorldMap.EMapUpgrades up = WorldMap.EMapUpgrades.ONLY_UNITS;
        if (isListTypeCampaign()) {
            up = mapIdent.mapUpgrades;
        } else if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                up = gameToShowSmallData.mapUpgrades;
            } else
                up = gameToShow.onCreateMapUpgrades;
        }
        if (up != WorldMap.EMapUpgrades.ONLY_UNITS) up = WorldMap.EMapUpgrades.NO;
        btUpgrades.initButton(statesUp, up.name());

        ZTSMultiToggleButton.StateItem[] statesSp = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_no), null, WorldMap.EMapUpgrades.NO.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_few), null, WorldMap.EMapUpgrades.FEW.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_many), null, WorldMap.EMapUpgrades.MANY.name()),
        };

        btSpells = (ZTSMultiToggleButton) rootView.findViewById(R.id.btSpells);
        WorldMap.EMapUpgrades sp = WorldMap.EMapUpgrades.NO;
        if (isListTypeCampaign()) {
            sp = mapIdent.mapUpgrades;
        } else if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                sp = gameToShowSmallData.mapUpgrades;
            } else
                sp = gameToShow.onCreateMapUpgrades;
        }
        if (sp == WorldMap.EMapUpgrades.ONLY_UNITS) sp = WorldMap.EMapUpgrades.NO;
        btSpells.initButton(statesSp, sp.name());
    }

    /**
     * New games start at index 0, MINIMAL starting units.
     */
    private void initButtonUnits() {
        ZTSMultiToggleButton.StateItem[] unitStates = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_starters_min), null, EMapStartingUnits.MINIMAL.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_starters_few), null, EMapStartingUnits.FEW.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_starters_many), null, EMapStartingUnits.MANY.name()),
        };
        btUnits = (ZTSMultiToggleButton) rootView.findViewById(R.id.btUnits);
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                btUnits.initButton(unitStates, gameToShowSmallData.mapStartingUnits.name());
            } else
                btUnits.initButton(unitStates, gameToShow.onCreateMapStartingUnits.name());
        } else
            btUnits.initButton(unitStates, 0);
    }

    /**
     * The population limit is mapped to a button index; 50 gives 0, 100 gives 1, 800 gives 3, and
     * any other value, such as 250, falls to index 2, which shows DEFAULT_MAX_POP.
     */
    private void initButtonPop() {
        ZTSMultiToggleButton.StateItem[] maxPopStates = new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem("50", null, "50"),
                new ZTSMultiToggleButton.StateItem("100", null, "100"),
                new ZTSMultiToggleButton.StateItem(String.valueOf(Defines.DEFAULT_MAX_POP), null, String.valueOf(Defines.DEFAULT_MAX_POP)),
                new ZTSMultiToggleButton.StateItem("800", null, "800"),
        };

        btPop = (ZTSMultiToggleButton) rootView.findViewById(R.id.btPop);
        int max = Defines.DEFAULT_MAX_POP;
        if (isListTypeCampaign()) {
            max = mapIdent.maxPop;
        } else if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                max = gameToShowSmallData.maxPop;
            } else
                max = gameToShow.maxPop;
        }
        int ind = 0;
        switch (max) {
            case 50:
                ind = 0;
                break;
            case 100:
                ind = 1;
                break;
            case 800:
                ind = 3;
                break;
            default:
                ind = 2;
                break;
        }

        btPop.initButton(maxPopStates, ind);
    }

    /**
     * New games start at index 1, REVEALED. Campaigns and read-only types map FOG to 0, TERRAIN to
     * 2 and any other visibility to 1.
     */
    private void initButtonRevealed() {
        ZTSMultiToggleButton.StateItem[] revealStates = {
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_fog), null, WorldMap.EMapVisibility.FOG.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_reveal), null, WorldMap.EMapVisibility.REVEALED.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_terrain), null, WorldMap.EMapVisibility.TERRAIN.name()),
        };

        btRevealed = (ZTSMultiToggleButton) rootView.findViewById(R.id.btRevealed);
        int ind = 1;
        if (isListTypeCampaign()) {
            ind = 0;
            WorldMap.EMapVisibility mapVisiblity = mapIdent.mapVisiblity;
            switch (mapVisiblity) {
                case FOG:
                    ind = 0;
                    break;
                case TERRAIN:
                    ind = 2;
                    break;
                default:
                    ind = 1;
                    break;
            }
        } else if (isListTypeReadonly()) {
            ind = 0;
            WorldMap.EMapVisibility mapVisiblity = WorldMap.EMapVisibility.REVEALED;
            if (isListTypeReadonlyListBased()) {
                mapVisiblity = gameToShowSmallData.mapVisibility;
            } else
                mapVisiblity = gameToShow.mWorldMap.mapVisiblity;
            switch (mapVisiblity) {
                case FOG:
                    ind = 0;
                    break;
                case TERRAIN:
                    ind = 2;
                    break;
                default:
                    ind = 1;
                    break;
            }
        }
        btRevealed.initButton(revealStates, ind);
    }

    /**
     * The nice name falls back to the raw map name when no definition is known; the size line
     * reads columns by rows, for example "40x30".
     */
    private void initMapInformations() {
        String niceName = mapName;
        if (mapIdent != null)
            niceName = mapIdent.niceName;
        ((TextView) rootView.findViewById(R.id.txtMap1)).setText(niceName);
        ((TextView) rootView.findViewById(R.id.txtMap2)).setText(mapSizeColumn + "x" + mapSizeRow);

        initMapInformationsStars();
        initMapInformationsObjectives();
    }

    private void initMapInformationsObjectives() {
        ArrayList<TriggerManager.Trigger> objectiveTriggers = getObjectiveTriggers();

        ObjectivesManager.displayObjectives(getActivity(), rootView, objectiveTriggers);
    }

    /**
     * A campaign with a running save takes its triggers from that saved game, otherwise from the
     * map definition; with neither, null is passed to getObjectives.
     */
    private ArrayList<TriggerManager.Trigger> getObjectiveTriggers() {
        String gameKeepThisGameID = getAlreadyRunningGameIDToContinue();
        TriggerManager.Trigger[] triggers = null;
        if (gameKeepThisGameID != null) {
            Game gameFromLd = LocalSaveManager.getLs().loadGameFromPhone(gameKeepThisGameID, null);
            if (gameFromLd != null) {
                triggers = gameFromLd.getTriggers();
            }
        } else {
            if (mapIdent != null) triggers = mapIdent.triggers;
        }
        ArrayList<TriggerManager.Trigger> objectiveTriggers = TriggerManager.getObjectives(triggers);

        return objectiveTriggers;
    }

    /**
     * Campaigns show the reward lines built from the turn limits for two and three stars, plus the
     * difficulty button, and each difficulty change refreshes the gem icons; other list types hide
     * the whole block.
     */
    private void initMapInformationsStars() {
        llDifficulty = (LinearLayout) rootView.findViewById(R.id.llDifficulty);
        btDifficulty = (ZTSMultiToggleButton) rootView.findViewById(R.id.btDifficulty);

        LinearLayout llReward0 = (LinearLayout) rootView.findViewById(R.id.llReward0);
        LinearLayout llReward1 = (LinearLayout) rootView.findViewById(R.id.llReward1);
        LinearLayout llReward2 = (LinearLayout) rootView.findViewById(R.id.llReward2);

        if (isListTypeCampaign()) {
            String s0 = repStr(getActivity(), R.string.dialog_game_setup_reward0, mapIdent.maxTurnsFor2Star);
            String s1 = repStr(getActivity(), R.string.dialog_game_setup_reward, mapIdent.maxTurnsFor2Star);
            String s2 = repStr(getActivity(), R.string.dialog_game_setup_reward, mapIdent.maxTurnsFor3Star);
            ((TextView) rootView.findViewById(R.id.txtMapReward0)).setText(s0);
            ((TextView) rootView.findViewById(R.id.txtMapReward1)).setText(s1);
            ((TextView) rootView.findViewById(R.id.txtMapReward2)).setText(s2);

            ZTSMultiToggleButton.StateItem[] difficultyStates = {
                    new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_difficulty_AI1), null, EController.AI1.name()),
                    new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_difficulty_AI2), null, EController.AI2.name()),
            };

            String currentDifficulty = getDifficultyOfRunningGame();
            btDifficulty.initButton(difficultyStates, currentDifficulty);
            final boolean giveGems = mapIdent.isPayable();
            btDifficulty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshGems(giveGems);
                }
            });

            refreshGems(giveGems);
        } else {
            llDifficulty.setVisibility(View.GONE);
            llReward0.setVisibility(View.GONE);
            llReward1.setVisibility(View.GONE);
            llReward2.setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.txtReward)).setVisibility(View.GONE);
        }
    }

    /**
     * Defaults to AI1 and takes the difficulty of the running campaign save when one exists and
     * has a difficulty.
     */
    private String getDifficultyOfRunningGame() {
        String currentDifficulty = EController.AI1.name();
        String gameKeepThisGameID = getAlreadyRunningGameIDToContinue();
        if (gameKeepThisGameID != null) {
            Game gameFromLd = LocalSaveManager.getLs(getActivity()).loadGameFromPhone(gameKeepThisGameID, null);
            if (gameFromLd != null && gameFromLd.difficulty != null)
                currentDifficulty = gameFromLd.difficulty.name();
        }
        return currentDifficulty;
    }

    /**
     * Gems are shown only for payable maps. All seven icons are shown first, and on AI2 three of
     * them (gem11, gem22, gem34) are hidden again, so four remain.
     */
    private void refreshGems(boolean giveGems) {
        if (!giveGems) {
            findGemImage(R.id.gem11).setVisibility(View.GONE);
            findGemImage(R.id.gem21).setVisibility(View.GONE);
            findGemImage(R.id.gem22).setVisibility(View.GONE);
            findGemImage(R.id.gem31).setVisibility(View.GONE);
            findGemImage(R.id.gem32).setVisibility(View.GONE);
            findGemImage(R.id.gem33).setVisibility(View.GONE);
            findGemImage(R.id.gem34).setVisibility(View.GONE);
        } else {
            findGemImage(R.id.gem11).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem21).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem22).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem31).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem32).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem33).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem34).setVisibility(View.VISIBLE);
            if (cmpString(btDifficulty.getCurrentStateKey(), EController.AI2.name())) {
                findGemImage(R.id.gem11).setVisibility(View.GONE);
                findGemImage(R.id.gem22).setVisibility(View.GONE);
                findGemImage(R.id.gem34).setVisibility(View.GONE);
            }
        }
    }

    private ImageView findGemImage(int id) {
        return (ImageView) rootView.findViewById(id);
    }

    /**
     * The intro HTML is shown for campaigns, and for multiplayer scenario maps that are known on
     * the device and have an intro; otherwise the web view and progress bar are hidden. Links open
     * inside the same view, and the progress bar hides once a page has loaded.
     */
    private void onCreateInitWebView(boolean isMapAvailable) {
        WebView webView = (WebView) rootView.findViewById(R.id.webViewDescription);
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        if (mapIdent != null && (isListTypeCampaign() || ( isMapAvailable && (mapIdent.mapType == Maps.EMapTypes.MP_SCENARIO) && mapIdent.hasIntroText()))) {
            String introText = mapIdent.getIntroText(getActivity());
            webView.loadDataWithBaseURL(null, introText, "text/html", "utf-8", null);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            Log.e("MAPTEXT", "not camp, mapidentnull:" + (mapIdent == null) + "is camp:" + isListTypeCampaign());
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onCreateLocalSavedGame() {
        if (gameIDToLoad == null)
            throw new RuntimeException("Almost Launching game - but no game id given");
        gameToShow = null;
        gameToShowSmallData = LocalSaveManager.getLs(getActivity()).getGameListData(gameIDToLoad);
        if (gameToShowSmallData == null)
            throw new RuntimeException("Almost Launching game - but no gameToShowSmallData found:" + gameIDToLoad);
        mapSizeColumn = gameToShowSmallData.mapSizeColumns;
        mapSizeRow = gameToShowSmallData.mapSizeRows;
        mapName = gameToShowSmallData.mapName;
        mapIdent = Maps.getMap(gameToShowSmallData.mapName);

        // defaults for unset fields
        if (gameToShowSmallData.mapVisibility == null)
            gameToShowSmallData.mapVisibility = WorldMap.EMapVisibility.REVEALED;
        if (gameToShowSmallData.mapStartingUnits == null)
            gameToShowSmallData.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
        if (gameToShowSmallData.numberOfTCs == null)
            gameToShowSmallData.numberOfTCs = WorldMap.EMapTCs.FEW;
        if (gameToShowSmallData.mapTechs == null)
            gameToShowSmallData.mapTechs = WorldMap.EMapTechs.NO;
        if (gameToShowSmallData.mapUpgrades == null)
            gameToShowSmallData.mapUpgrades = WorldMap.EMapUpgrades.FEW;
        if (gameToShowSmallData.maxPop == 0)
            gameToShowSmallData.maxPop = Defines.DEFAULT_MAX_POP;


        if (gameToShowSmallData.onCreatePlayers == null) {
            gameToShowSmallData.onCreatePlayers = new GameForm.MapCreateParamPlayer[1];
            gameToShowSmallData.onCreatePlayers[0] = new GameForm.MapCreateParamPlayer("(Fake data)", 0, 0, EController.HUMAN, EColors.GREEN, "-", "");
        }
    }

    /**
     * getArguments() must be non-null; every key is optional, and "list_type" holds a serialized
     * EListType.
     */
    private void onCreateHandleParamters() {
        if (getArguments().containsKey(EXTRA_MAP_NAME))
            mapName = getArguments().getString(EXTRA_MAP_NAME);
        if (getArguments().containsKey(EXTRA_MAP_SIZE_COL))
            mapSizeColumn = getArguments().getInt(EXTRA_MAP_SIZE_COL);
        if (getArguments().containsKey(EXTRA_MAP_SIZE_ROW))
            mapSizeRow = getArguments().getInt(EXTRA_MAP_SIZE_ROW);
        mapIdent = parameterPassMapIdent;
        parameterPassMapIdent = null;
        if (getArguments().containsKey("list_type"))
            listType = (PredefMapsFragment.EListType) (getArguments().getSerializable("list_type"));
        if (getArguments().containsKey("ld_game"))
            gameIDToLoad = getArguments().getString("ld_game");
    }

    /**
     * A new game on a multiplayer scenario map; its player rows come from the starter players just
     * like a campaign.
     */
    public boolean isCreatingMultipScenario() {
        return (mapIdent != null && mapIdent.mapType == Maps.EMapTypes.MP_SCENARIO && !isListTypeReadonly());
    }

    /**
     * True when any row is set to MULTIPLAYER.
     */
    public boolean isMultiplayerSelected() {
        boolean isMuliplayerGame = false;

        for (int i = 0; i < playerList.size(); i++) {
            PlayerRow row = playerList.get(i);
            if (EController.valueOf(row.btPlayerType.getCurrentStateKey()) == EController.MULTIPLAYER) {
                isMuliplayerGame = true;
            }
        }
        return isMuliplayerGame;
    }

    /**
     * The first row is the local creator, so multiplayer creation requires it to be HUMAN.
     */
    public boolean isMultiplayerFirstPlayerIsHuman() {
        PlayerRow row = playerList.get(0);
        return (EController.valueOf(row.btPlayerType.getCurrentStateKey())==EController.HUMAN);
    }

    /**
     * In a multi-race game the creator must pick a concrete race; the select and random choices
     * fail this check.
     */
    public boolean isMultiplayerFirstPlayerRaceCheckOk() {
        boolean ok = true;
        if(Races.isMultiRaceGame()) {
            PlayerRow row = playerList.get(0);
            int race = Integer.valueOf(row.btRace.getCurrentStateKey());
            if (Races.isRaceRandomOrSelect(race)) ok = false;
        }
        return ok;
    }

    /**
     * Clears the static modify state of GameForm, including its reference to a modified map
     * definition.
     */
    public void resetMapeditFlags() {
        GameForm.isModifyMode = false;
        GameForm.isModifyUnitsMode = false;
        GameForm.createThisGameModifyMapIdent = null;
    }

    /**
     * Shows or hides all four bet views together.
     */
    private void betVisible(boolean visible) {
        if (!visible) {
            edBet.setVisibility(View.GONE);
            cbBet.setVisibility(View.GONE);
            txBet.setVisibility(View.GONE);
            imgBet.setVisibility(View.GONE);
        } else {
            edBet.setVisibility(VISIBLE);
            cbBet.setVisibility(VISIBLE);
            txBet.setVisibility(VISIBLE);
            imgBet.setVisibility(VISIBLE);
        }
    }

    /**
     * Enables or disables the bet field and label, and shows or hides the checkbox rather than
     * disabling it.
     */
    private void betEnabled(boolean visible) {
        if (!visible) {
            edBet.setEnabled(false);
            cbBet.setVisibility(View.GONE);
            txBet.setEnabled(false);
        } else {
            edBet.setEnabled(true);
            cbBet.setVisibility(VISIBLE);
            txBet.setEnabled(true);
        }
    }

    /**
     * Null means the lock state must be worked out again, and market or custom listings are never
     * locked. The label follows the list type; a local saved game keeps the layout's label. For a
     * new game a locked map disables the button, and an existing campaign save turns it into a
     * restart button beside a continue button.
     */
    private synchronized void refreshLaunchButton(Boolean isLocked) {
        if (isLocked == null) {
            if (isListTypeMarketMapOrCustom()) isLocked = false;
            else
                isLocked = adh.getAccountData().getIsLockedMap(mapIdent.mapKey, getActivity());
        }
        final Button btLaunch = (Button) rootView.findViewById(R.id.btLaunch);
        if (isListTypeNetworkOwn() || isMarketMapIntroBeforeDownload())
            btLaunch.setText(R.string.dialog_game_setup_bt_download_own_game);
        else if (isListTypeNetworkJoin())
            btLaunch.setText(R.string.dialog_game_setup_bt_join);
        else if (isListTypeLaunchLocalSaved()) {
            // the launch button is left unchanged
        } else {
            if (isLocked) {
                btLaunch.setText(R.string.dialog_game_setup_bt_launch_locked);
                btLaunch.setEnabled(false);
            } else {
                String existingGameID = getAlreadyRunningGameIDToContinue();
                if (existingGameID != null) {
                    refreshContinueButton(btLaunch, existingGameID);
                } else
                    btLaunch.setText(R.string.dialog_game_setup_bt_launch);
                btLaunch.setEnabled(true);
            }
        }
    }

    /**
     * Only campaigns can continue a save; the lookup is by map key and returns null when no save
     * exists.
     */
    private String getAlreadyRunningGameIDToContinue() {
        String existingGameID = null;
        if (isListTypeCampaign()) existingGameID = LocalSaveManager.getLs(getActivity()).getGlobalIDForMapName(mapIdent.mapKey, false);
        return existingGameID;
    }

    /**
     * Continue opens the saved game by its ID in GameForm, shows the loading toast and closes this
     * screen.
     */
    private void refreshContinueButton(Button btLaunch, final String existingGameID) {
        Button btContinue = (Button) rootView.findViewById(R.id.btContinue);
        btLaunch.setText(R.string.dialog_game_setup_bt_launch_restart);
        btContinue.setVisibility(View.VISIBLE);
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (existingGameID != null) {
                    Intent gameform = new Intent(getActivity(), GameForm.class);
                    gameform.putExtra("ld_game", existingGameID);
                    gameform.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    befLaunch(getActivity());
                    startActivity(gameform);
                    finishActivity();
                }
            }
        });
    }

    /**
     * The toast is posted to the UI thread, so callers on any thread can use it.
     */
    public static void befLaunch(final Activity c) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, "Loading...", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Rebuilds every row for the current count, dropping earlier edits. Row 0 is the local human.
     * The sub-steps run in order team, type, race, colour, name, and when template players are
     * given each step applies the template value after its default.
     */
    public void genPlayers(GameForm.MapCreateParamPlayer[] players) {
        boolean isPlayersDefined = false;
        if (players != null) isPlayersDefined = true;
        int playerCount = Integer.valueOf(btPlayerCnt.getCurrentStateKey());

        llPlayers.removeAllViews();
        playerList = new ArrayList<>();

        AssetManager assets = getActivity().getAssets();

        for (int i = 0; i < playerCount; i++) {
            boolean isLocalHuman = (i == 0);
            final PlayerRow row = new PlayerRow();
            row.rowView = getLayoutInflater().inflate(R.layout.fragment_game_setup_player, llPlayers, false);
            row.edPlayerName = (EditText) row.rowView.findViewById(R.id.edPlayerName);
            row.btColor = (ZTSMultiToggleButton) row.rowView.findViewById(R.id.btColor);
            row.btTeam = (ZTSMultiToggleButton) row.rowView.findViewById(R.id.btTeam);
            row.btPlayerType = (ZTSMultiToggleButton) row.rowView.findViewById(R.id.btPlayerType);
            row.btRace = (ZTSMultiToggleButton) row.rowView.findViewById(R.id.btRace);

            genPlayersTeam(players, isPlayersDefined, i, row);
            genPlayersType(players, isPlayersDefined, isLocalHuman, i, row);
            genPlayersRace(assets, i, row, players);
            genPlayersColors(players, isPlayersDefined, i, row);
            genPlayersNameAndController(players, isPlayersDefined, isLocalHuman, i, row);

            llPlayers.addView(row.rowView);
            playerList.add(row);
        }
    }

    /**
     * Team keys run from "0" to MAX_TEAMS, with 0 shown as "-" for no team. Campaigns and
     * scenarios take the starter team, read-only types the stored team, and both lock the button;
     * new games use the template team or 0.
     */
    public void genPlayersTeam(GameForm.MapCreateParamPlayer[] players, boolean isPlayersDefined, int i, PlayerRow row) {
        ZTSMultiToggleButton.StateItem[] teamStates = new ZTSMultiToggleButton.StateItem[Defines.MAX_TEAMS + 1];
        for (int j = 0; j < teamStates.length; j++) {
            String teamLbl = String.valueOf(j);
            if (j == 0) teamLbl = "-";
            teamStates[j] = new ZTSMultiToggleButton.StateItem(teamLbl, null, String.valueOf(j));
        }
        int team = 0;
        if (isListTypeCampaign() || isCreatingMultipScenario()) {
            team = mapIdent.starterPlayer[i].team;
            row.btTeam.setEnabled(false);
        } else if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                team = gameToShowSmallData.onCreatePlayers[i].team;
            } else
                team = gameToShow.players[i].getTeamNumber();
            row.btTeam.setEnabled(false);
        } else {
            if (isPlayersDefined)
                team = players[i].team;
        }
        row.btTeam.initButton(teamStates, team);
    }

    /**
     * States are human, hard AI, easy AI and multiplayer at indexes 0 to 3; rows after the first
     * default to index 1. Campaign and scenario rows map HUMAN to 0, MULTIPLAYER to 3 and every
     * other controller to 1, and scenario rows stay editable unless the starter is an AI.
     * Read-only rows show human or multiplayer as 3 for network games and 0 otherwise, AI1 as 1
     * and anything else as 2.
     */
    public void genPlayersType(GameForm.MapCreateParamPlayer[] players, boolean isPlayersDefined, boolean isLocalHuman, int i, PlayerRow row) {
        ZTSMultiToggleButton.StateItem[] typeStates;
        typeStates = new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_human), null, EController.HUMAN.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_hard), null, EController.AI1.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_easy), null, EController.AI2.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_multiplayer), null, EController.MULTIPLAYER.name())};


        int typeIndex = 0;
        if (!isLocalHuman) typeIndex = 1;

        if (isListTypeCampaign() || isCreatingMultipScenario()) {
            typeIndex = 3;
            if (mapIdent.starterPlayer[i].controllerType == EController.HUMAN) typeIndex = 0;
            else if (mapIdent.starterPlayer[i].controllerType == EController.MULTIPLAYER)
                typeIndex = 3;
            else
                typeIndex = 1;
            if (isCreatingMultipScenario()) {
                row.btPlayerType.setEnabled(!mapIdent.starterPlayer[i].isAiPlayer());
            } else
                row.btPlayerType.setEnabled(false);
        } else if (isListTypeReadonly()) {
            Defines.EController type = null;
            if (isListTypeReadonlyListBased()) {
                type = gameToShowSmallData.onCreatePlayers[i].controllerType;
            } else
                type = gameToShow.players[i].controller;
            if (type == Defines.EController.HUMAN || type == EController.MULTIPLAYER) {
                if (gameToShowSmallData != null && gameToShowSmallData.isNetworkGame) typeIndex = 3;
                else if (gameToShow != null && gameToShow.isNetworkGame) typeIndex = 3;
                else typeIndex = 0;
            } else if (type == Defines.EController.AI1) {
                typeIndex = 1;
            } else typeIndex = 2;
            row.btPlayerType.setEnabled(false);
        }

        row.btPlayerType.initButton(typeStates, typeIndex);
        if (isPlayersDefined)
            row.btPlayerType.toStateByKey(players[i].controllerType.toString());
    }

    /**
     * The default name is the localized label plus the row number, so row 0 gets "…1", and the
     * local human row uses the stored account name when there is one. Campaigns and scenarios use
     * the starter name and controller, and read-only types the stored ones with the field locked.
     * Human and multiplayer rows open the friends actions on tap; template names win last.
     */
    public void genPlayersNameAndController(GameForm.MapCreateParamPlayer[] players, boolean isPlayersDefined, boolean isLocalHuman, int i, final PlayerRow playerRow) {
        String playerName = Lang.getString(R.string.dialog_game_setup_playername_default) + (i + 1);

        String accountName = Prefs.getString(getActivity(), "acc_name", null);
        if (accountName != null) {
            if (isLocalHuman) playerName = accountName;
        }

        Defines.EController controller = EController.AI1;
        if (isListTypeCampaign() || isCreatingMultipScenario()) {
            playerName = mapIdent.starterPlayer[i].name;
            controller = mapIdent.starterPlayer[i].controllerType;
        }
        if (isListTypeReadonly()) {
            if (isListTypeReadonlyListBased()) {
                playerName = gameToShowSmallData.onCreatePlayers[i].name;
                controller = gameToShowSmallData.onCreatePlayers[i].controllerType;
            } else {
                playerName = gameToShow.players[i].name;
                controller = gameToShow.players[i].controller;
            }
            playerRow.edPlayerName.setFocusable(false);
            playerRow.edPlayerName.setLongClickable(false);
        }

        if (controller == EController.MULTIPLAYER || controller == EController.HUMAN) {
            playerRow.edPlayerName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String playerName = playerRow.edPlayerName.getText().toString();
                    FriendsManager.askAction(getActivity(), playerName, true);
                }
            });
        }

        playerRow.edPlayerName.setText(playerName);
        if (isPlayersDefined)
            playerRow.edPlayerName.setText(players[i].name);
    }

    /**
     * Each row starts at colour index i, so rows get distinct colours by default. Campaign and
     * read-only rows look up the stored colour among the definitions and keep index i when it is
     * null or not found. Read-only rows are locked, except that the next joinable slot stays
     * editable in a join.
     */
    public void genPlayersColors(GameForm.MapCreateParamPlayer[] players, boolean isPlayersDefined, int i, PlayerRow row) {
        EColors[] colorDefs = Defines.getPlayerColors(false);
        ZTSMultiToggleButton.StateItem[] colorStates = new ZTSMultiToggleButton.StateItem[colorDefs.length];
        for (int j = 0; j < colorStates.length; j++) {
            Drawable colorDrawable = BitmapHandler.getPlayerColorChooserDrawable(colorDefs[j]);
            colorStates[j] = new ZTSMultiToggleButton.StateItem("", colorDrawable, colorDefs[j].name());
        }
        int colorIndex = 0;
        boolean playerColorChangeAllowed = true;
        if (isListTypeCampaign()) {
            colorIndex = i;
            Defines.EColors color = mapIdent.starterPlayer[i].color;
            if (color != null) {
                for (int k = 0; k < colorDefs.length; k++) {
                    if (color == colorDefs[k]) {
                        colorIndex = k;
                    }
                }
            }
        } else if (isListTypeReadonly()) {
            colorIndex = i;
            EColors color = EColors.GREEN;
            if (isListTypeReadonlyListBased()) {
                color = gameToShowSmallData.onCreatePlayers[i].color;
            } else
                color = gameToShow.players[i].getColor();
            if (color != null) {
                for (int k = 0; k < colorDefs.length; k++) {
                    if (color == colorDefs[k]) {
                        colorIndex = k;
                    }
                }
            }
            playerColorChangeAllowed = false;
        } else {
            colorIndex = i;
        }
        boolean isEnabled = playerColorChangeAllowed;
        if (isListTypeNetworkJoin()) {
            if (isPlayerTheNextJoinable(gameToShow.players[i])) {
                isEnabled = true;
            }
        }
        row.btColor.setEnabled(isEnabled);


        row.btColor.initButton(colorStates, colorIndex);
        if (isPlayersDefined)
            row.btColor.toStateByKey(players[i].color.toString());
    }

    /**
     * Hidden unless the game has several races. State keys are race IDs as strings, with -100 for
     * select and -101 for random, and new games start on key "-100". Campaign and scenario rows
     * are editable only for a human starter whose race is still "select". Local saved rows are
     * locked, and network rows are editable only for the next joinable slot that still has race
     * "select".
     */
    public void genPlayersRace(AssetManager assets, int i, PlayerRow row, GameForm.MapCreateParamPlayer[] players) {
        boolean isPlayersDefined = false;
        if (players != null) isPlayersDefined = true;

        if (Races.isMultiRaceGame()) {
            ArrayList<ZTSMultiToggleButton.StateItem> stateList = new ArrayList<>();

            makeRaceStatesList(assets, stateList, isListTypeEnableRandomOrSelectRace());

            row.btRace.setShowToastOnClick(true);

            ZTSMultiToggleButton.StateItem[] raceStates = stateList.toArray(new ZTSMultiToggleButton.StateItem[stateList.size()]);
            int raceIndex = -100;
            int raceCurrent = -100;
            if (isListTypeCampaign() || isCreatingMultipScenario()) {
                raceCurrent = mapIdent.starterPlayer[i].race;
                boolean isEnabled = false;
                if (raceCurrent == -100 && (mapIdent.starterPlayer[i].controllerType == EController.HUMAN)) {
                    isEnabled = true;
                }
                row.btRace.setEnabled(isEnabled);
                row.btRace.initButton(raceStates, String.valueOf(raceCurrent));
            } else if (isListTypeReadonly()) {
                if (isListTypeReadonlyListBased()) {
                    raceCurrent = gameToShowSmallData.onCreatePlayers[i].race;
                    row.btRace.setEnabled(false);
                } else {
                    Player player = gameToShow.players[i];
                    raceCurrent = player.raceOfPlayer;
                    boolean isEnable = false;
                    if (isNextJoinableRaceIsSelectType(player)) isEnable = true;
                    row.btRace.setEnabled(isEnable);
                }
                row.btRace.initButton(raceStates, String.valueOf(raceCurrent));
            } else
                row.btRace.initButton(raceStates, String.valueOf(raceIndex));
            if (isPlayersDefined) {
                row.btRace.toStateByKey(String.valueOf(players[i].race));
            }
        } else {
            row.btRace.setVisibility(View.GONE);
        }
    }

    /**
     * The order is the select choice first, then one state per race with its icon and name, then
     * the random choice; the two extra choices are added only when isRandomOrSelectEnabled is
     * true.
     */
    public static void makeRaceStatesList(AssetManager assets, ArrayList<ZTSMultiToggleButton.StateItem> stateList, boolean isRandomOrSelectEnabled) {
        if (isRandomOrSelectEnabled) {
            addMultiToggleOption(assets, stateList, Defines.IMG_RACE_SELECT, -100).setText(Lang.getString(R.string.race_select));
        }

        for (int i = 0; i < Races.races.size(); i++) {
            int key = Races.races.keyAt(i);
            Races.RaceHolder racePlane = Races.races.get(key);
            String assetIconName = racePlane.assetIconName;
            int raceID = racePlane.raceID;

            addMultiToggleOption(assets, stateList, assetIconName, raceID).setText(Races.get(raceID).name);
        }
        if (isRandomOrSelectEnabled) {
            addMultiToggleOption(assets, stateList, Defines.IMG_RACE_RANDOM, -101).setText(Lang.getString(R.string.race_random));
        }
    }

    /**
     * True only for the next joinable slot whose race is still the select key -100.
     */
    public boolean isNextJoinableRaceIsSelectType(Player player) {
        if (player.raceOfPlayer == -100) {
            if (isPlayerTheNextJoinable(player)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlayerTheNextJoinable(Player player) {
        // Compared by identity against the slot the shown game reports as next joinable.
        if (player == gameToShow.getPlayerNextJoinableMultiplayer()) return true;
        else return false;
    }

    /**
     * Adds a state with no label, an icon loaded from the asset path, and the integer key as a
     * string; it returns the state so the caller can set its toast text.
     */
    public static ZTSMultiToggleButton.StateItem addMultiToggleOption(AssetManager assets, ArrayList<ZTSMultiToggleButton.StateItem> stateList, String assetIconName, int raceID) {
        Drawable drawable = FileManager.getDrawable(assets, Defines.basePath + assetIconName);
        ZTSMultiToggleButton.StateItem state = new ZTSMultiToggleButton.StateItem("", drawable, String.valueOf(raceID));
        stateList.add(state);
        return state;
    }

    /**
     * Summary of the player rows, built by make and read by checksOK: whether the logged human was
     * identified, the number of human rows, whether all rows sit on one team, and whether a bet
     * game has unequal teams.
     */
    private class PlayerInfo {
        private boolean isHumanAlreadyIdentified;
        private int countHumans;
        private boolean stupidTeaming;
        private boolean errorBetTeamsShouldBeEqual;

        public boolean isErrorBetTeamsShouldBeEqual() {
            return errorBetTeamsShouldBeEqual;
        }

        public boolean isHumanAlreadyIdentified() {
            return isHumanAlreadyIdentified;
        }

        public int getCountHumans() {
            return countHumans;
        }

        public boolean isStupidTeaming() {
            return stupidTeaming;
        }

        /**
         * Fills mapCreateParam.players from the rows, which must already be sized to the rows. The
         * first HUMAN row gets the logged global ID and registration ID, and also the account name
         * unless map editing is on; further human rows, or all of them when nobody is logged in,
         * get "RNDPLAYER" plus the row index, and non-humans get a null ID.
         */
        public PlayerInfo make(GameForm.MapCreateParam mapCreateParam) {
            isHumanAlreadyIdentified = false;
            countHumans = 0;
            checkAndSetErrorBetTeamsShouldBeEqual(mapCreateParam);

            int firstTeam = Integer.valueOf(playerList.get(0).btTeam.getCurrentStateKey());
            stupidTeaming = true;
            for (int i = 0; i < playerList.size(); i++) {
                PlayerRow row = playerList.get(i);
                EController controller = EController.valueOf(row.btPlayerType.getCurrentStateKey());
                String playername = row.edPlayerName.getText().toString();
                String globalID;
                String gcmRegID = "";
                if (controller == EController.HUMAN) {
                    countHumans++;
                    globalID = AccountDataHandler.getLoggedPlayerGlobalID();
                    if (isStrEmpty(globalID) || isHumanAlreadyIdentified) {
                        globalID = "RNDPLAYER" + String.valueOf(i);
                    } else {
                        if (!isMapEditingEnabled) {
                            playername = Prefs.getString(getActivity(), "acc_name", null);
                        }
                        gcmRegID = Prefs.getString(getActivity(), "gcm_reg_id", "");
                        isHumanAlreadyIdentified = true;
                    }
                } else {
                    globalID = null;
                }
                int race = 0;
                if (Races.isMultiRaceGame()) {
                    race = Integer.valueOf(row.btRace.getCurrentStateKey());
                }
                int team = Integer.valueOf(row.btTeam.getCurrentStateKey());
                // Teaming is flagged only when every row shares the first row's team and it is not
                // 0; for example teams 1,1,1 are flagged, while 1,2 or 0,0 are not.
                if (team != firstTeam || team == 0) {
                    stupidTeaming = false;
                }

                mapCreateParam.players[i] = new GameForm.MapCreateParamPlayer(playername, race, team, controller,
                        EColors.valueOf(row.btColor.getCurrentStateKey()), globalID, gcmRegID);
            }
            return this;
        }

        /**
         * For bet games each row's team size is compared with that of the first row, and team 0
         * counts as a team of one. For example teams 1,1,2 give sizes 2 and 1, which flags an
         * error, while 0,0 give 1 and 1 and pass.
         */
        public void checkAndSetErrorBetTeamsShouldBeEqual(GameForm.MapCreateParam mapCreateParam) {
            errorBetTeamsShouldBeEqual = false;
            if (mapCreateParam.isBetGame()) {
                int counted = -1;
                for (int i = 0; i < playerList.size(); i++) {
                    PlayerRow row = playerList.get(i);
                    int team = Integer.valueOf(row.btTeam.getCurrentStateKey());

                    if (counted == -1) {
                        counted = countPlayersOfTeam(team);
                        continue;
                    } else {
                        if (counted != countPlayersOfTeam(team)) {
                            errorBetTeamsShouldBeEqual = true;
                            break;
                        }
                    }
                }
            }
        }

        public int countPlayersOfTeam(int team) {
            if (team == 0) return 1;
            int cnt = 0;
            for (int i = 0; i < playerList.size(); i++) {
                PlayerRow row = playerList.get(i);
                int loopTeam = Integer.valueOf(row.btTeam.getCurrentStateKey());
                if (loopTeam == team) cnt++;
            }
            return cnt;
        }
    }

    /**
     * Multiplayer creation rejects the four shortest speed keys, from 30 to 360 minutes, so 720
     * minutes is the lowest accepted choice.
     */
    private boolean isValidSpeedSetting(String speedSetting) {
        if (cmpString(speedSetting, "30")) return false;
        if (cmpString(speedSetting, "60")) return false;
        if (cmpString(speedSetting, "120")) return false;
        if (cmpString(speedSetting, "360")) return false;
        return true;
    }

    /**
     * Runs the create checks in a fixed order and shows only the first failure; a dialog then
     * gives input back when cancelled. Multiplayer needs a multiplayer row, an identified logged
     * human, a publishable map, a name of 5 to 25 characters, one human as the first row with a
     * concrete race, and a long enough speed. All games need more than one row, sensible teams, no
     * password or bet when local, a bet within MAX_BET that the gems cover, level 4 for bets, and
     * a non-zero bet when its box is ticked.
     */
    private boolean checksOK(GameForm.MapCreateParam param, MapIdent mapIdent, PlayerInfo info) {
        boolean okToLaunch = true;
        boolean isMuliplayerGame = param.isMuliplayerGame;
        Integer errorId = null;
        if (isMuliplayerGame && !isMultiplayerSelected()) {
            errorId = R.string.dialog_game_setup_launch_no_multi_player;
        } else if (isMuliplayerGame && !info.isHumanAlreadyIdentified()) {
            errorId = R.string.dialog_game_setup_launch_no_human_player;
        } else if (isMuliplayerGame && mapIdent != null && !mapIdent.canBeMultiplayerMapIfCustomMap()) {
            errorId = R.string.dialog_game_setup_launch_not_published_custom_map;
        } else if (isMuliplayerGame && (param.gameName == null || param.gameName.length() < 5 || param.gameName.length() > 25)) {
            errorId = R.string.dialog_game_setup_launch_no_game_name2;
        } else if (isMuliplayerGame && info.getCountHumans() > 1) {
            errorId = R.string.dialog_game_setup_launch_one_human_while_multi;
        } else if (isMuliplayerGame && !isMultiplayerFirstPlayerIsHuman()) {
            errorId = R.string.dialog_game_setup_launch_multi_first_should_be_human;
        } else if (isMuliplayerGame && !isMultiplayerFirstPlayerRaceCheckOk()) {
            errorId = R.string.dialog_game_setup_launch_multi_first_should_be_race_selected;
        } else if (isMuliplayerGame && !isValidSpeedSetting(btSpeed.getCurrentStateKey())) {
            errorId = R.string.dialog_game_setup_launch_multi_invalid_speed_setting;
        } else if (playerList.size() == 1) {
            errorId = R.string.dialog_game_setup_launch_stupid_playernumber;
        } else if (info.isStupidTeaming()) {
            errorId = R.string.dialog_game_setup_launch_stupid_teaming;
        } else if (info.isErrorBetTeamsShouldBeEqual()) {
            errorId = R.string.dialog_game_setup_launch_stupid_bet_teaming;
        } else if (!isMuliplayerGame && !isStrEmpty(param.password)) {
            errorId = R.string.dialog_game_setup_launch_stupid_pwd_in_local_game;
        } else if (!isMuliplayerGame && param.isBetGame()) {
            errorId = R.string.dialog_game_setup_launch_stupid_bet_in_local_game;
        } else if (isMuliplayerGame && param.isBetGame() && param.bet > Defines.MAX_BET) {
            errorId = R.string.dialog_game_setup_launch_too_big_bet10;
        } else if (param.isBetGame() && adh.getAccountData().gemCount < param.bet) {
            errorId = R.string.dialog_game_setup_launch_not_enough_gems_to_pay_bet;
        } else if (param.isBetGame() && adh.getAccountData().getXp().getLevel() < 4) {
            errorId = R.string.dialog_game_setup_launch_bet_game_needs_xp_limit;
        } else if (isMuliplayerGame && cbBet.isChecked() && (param.bet == null || param.bet < 1)) {
            errorId = R.string.dialog_game_setup_launch_bet_is_zero;
        }
        if (errorId != null) {
            final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            artDialog.txtTitle.setText(R.string.ZTS_Warning);
            artDialog.txtMsg.setText(errorId);
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    artDialog.cancel();
                }
            });
            cancellingDialog(artDialog);
            artDialog.show();
            okToLaunch = false;
        }
        return okToLaunch;
    }

    /**
     * Asks for confirmation and on OK claims the next joinable slot. The slot takes the logged ID,
     * the chosen colour, status 0, the account name and a final race; if no slot is left open
     * afterwards the game starts with the joiner as current player. The game is saved with status
     * sync, the bet is paid, and it is sent to the server; on success the game opens when it is
     * the joiner's turn and the screen closes.
     */
    private void performJoinNetworkGame(final String loggedID) {
        final int askSureJoinID = (gameToShow.isBetGame()
                ? R.string.dialog_game_setup_ask_sure_join_with_bet
                : R.string.dialog_game_setup_ask_sure_join
        );
        final FragmentActivity activity = getActivity();
        // The dialog is built only while the host activity is alive, since this can run after an
        // asynchronous precheck.
        if (activity == null || activity.isFinishing()) return;

        final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
        artDialog.txtTitle.setText(R.string.ZTS_Warning);
        artDialog.txtMsg.setText(askSureJoinID);
        cancellingDialog(artDialog);

        artDialog.btOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Player nextJoin = gameToShow.getPlayerNextJoinableMultiplayer();
                int nextJoinIdx = gameToShow.getPlayerNextJoinableMultiplayerIndex();
                gameToShow.changePlayerGlobalID(nextJoin, loggedID);
                nextJoin.setColor(Defines.EColors.valueOf(playerList.get(nextJoinIdx).btColor.getCurrentStateKey()));
                nextJoin.setStatus(0);
                nextJoin.name = Prefs.getString(activity, "acc_name", nextJoin.name);
                randomizeRaceForPlayer(nextJoin, nextJoinIdx);

                if (gameToShow.getPlayerNextJoinableMultiplayer() == null) {
                    gameToShow.turnHandler.currentPlayer = nextJoin;
                    gameToShow.turnHandler.currentPlayerIndex = gameToShow.getPlayerIndex(nextJoin);
                    gameToShow.status = Game.EGameStatus.WAIT_PLAYER_TURN;
                }

                Log.w("GAME_STATUS_LOG", "status:" + gameToShow.status + " gameid:" + gameToShow.globalGameID);

                LocalSaveManager.saveGameSyncedWithOptions(activity, LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS, gameToShow,
                        gameToShow.globalGameID, true, 0);
                if (gameToShow.isBetGame()) {
                    adh.getAccountData().payBet(gameToShow.globalGameID, gameToShow.bet);
                    adh.saveAccountData();
                }

                final String globalGameId = gameToShow.globalGameID;
                // Taken before the asynchronous send so the callback uses the turn state right
                // after the join.
                final boolean isLoggedPlayerTurn = gameToShow.isLoggedPlayerTurn();
                LocalSaveManager.getLs(activity).netSendGameToServerIfNeeded(activity, globalGameId, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {
                    @Override
                    public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt result) {
                        if (result == LocalSaveManager.ENetSendGameToServerAttempt.OK
                                || result == LocalSaveManager.ENetSendGameToServerAttempt.NULLRESULT) { // a null result counts as success
                            if (isLoggedPlayerTurn) {
                                if (activity != null) {
                                    Intent gameform = new Intent(activity, GameForm.class);
                                    gameform.putExtra("ld_game", globalGameId);
                                    gameform.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    befLaunch(activity);
                                    activity.startActivity(gameform);
                                }
                            }
                            try {
                                finishActivity();
                            } catch (Exception e) {
                            }
                        }
                        if (result == LocalSaveManager.ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH) {
                            LocalSaveManager.getLs(activity).delGame(gameToShow.globalGameID); // delete the game, it needs a refresh
                            final ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                            dialog.txtTitle.setText(R.string.ZTS_Information);
                            dialog.txtMsg.setText(R.string.dialog_game_setup_launch_cannot_save_refresh);
                            dialog.btCancel.setVisibility(View.GONE);
                            dialog.btOK.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }
                    }
                }, false, false);
                artDialog.cancel();
            }
        });
        artDialog.show();
    }

    /**
     * Random (-101) is resolved by the player itself, and a slot still on select (-100) takes the
     * race picked in its row; single-race games are left unchanged.
     */
    public void randomizeRaceForPlayer(Player nextJoin, int nextJoinIdx) {
        if (Races.isMultiRaceGame()) {
            if (nextJoin.raceOfPlayer == -101) nextJoin.randomizeRaceIfSelectOrRandomType();
            if (nextJoin.raceOfPlayer == -100) nextJoin.raceOfPlayer = getGonnaBeRaceForPlayer(nextJoinIdx);
        }
    }

    /**
     * Resets the static hand-off fields and starts GameForm for the given saved game ID, returning
     * true whenever the ID is non-null. In modify mode the game is loaded and its modified map
     * definition is turned into fresh create parameters, draft flag set and game ID kept, so
     * GameForm opens it for editing without the ID extra.
     */
    public static boolean launchLocalSavedGame(Activity activity, String createThisGameKeepThisGameID, boolean isModifyMode) {
        boolean isLaunched = false;
        if (createThisGameKeepThisGameID != null) {
            GameSetupFragment.parameterPassMapIdent = null;
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0, false);
            isLaunched = true;
            if (isModifyMode) {
                GameForm.isModifyMode = true;
                GameForm.isModifyUnitsMode = true;
                Game game = LocalSaveManager.getLs(activity).loadGameFromPhone(createThisGameKeepThisGameID, null);
                GameForm.createThisGameModifyMapIdent = game.modifiedMapIdent;
                GameForm.createThisGameKeepThisGameID = createThisGameKeepThisGameID;

                GameForm.createThisGame = new GameForm.MapCreateParam();
                GameForm.createThisGame.mapName = game.modifiedMapIdent.mapKey;
                GameForm.createThisGame.gameName = game.gameName;
                GameForm.createThisGame.password = game.password;
                GameForm.createThisGame.isMapDesignDraft = true;
                GameForm.createThisGame.bet = game.bet;
                GameForm.createThisGame.reliabilityFilter = game.reliabilityFilter;
                GameForm.createThisGame.mapSizeRow = game.modifiedMapIdent.sizeRows;
                GameForm.createThisGame.mapSizeColumn = game.modifiedMapIdent.sizeColumns;
                GameForm.createThisGame.mapStartingUnits = EMapStartingUnits.MINIMAL;
                GameForm.createThisGame.mapVisibility = game.modifiedMapIdent.mapVisiblity;
                GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
                GameForm.createThisGame.mapTechs = game.modifiedMapIdent.mapTechs;
                GameForm.createThisGame.mapUpgrades = game.modifiedMapIdent.mapUpgrades;
                GameForm.createThisGame.tileTerrain = game.modifiedMapIdent.tileTerrain;
                GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[game.players.length - 1];

                GameForm.createThisGame.players = convertGamePlayersToMapCreateParamPlayer(game);
            }
            Intent gameform = new Intent(activity, GameForm.class);
            if (!isModifyMode) gameform.putExtra("ld_game", createThisGameKeepThisGameID);
            gameform.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            befLaunch(activity);
            activity.startActivity(gameform);
        }
        return isLaunched;
    }

    /**
     * Copies every player except the last entry of game.players; for a game with four players,
     * entries 0 to 2 are converted with name, race, team, controller, colour, global ID and
     * registration ID.
     */
    public static GameForm.MapCreateParamPlayer[] convertGamePlayersToMapCreateParamPlayer(Game game) {
        GameForm.MapCreateParamPlayer[] result = new GameForm.MapCreateParamPlayer[game.players.length - 1];
        for (int i = 0; i < result.length; i++) {
            Log.v("convertGamePlayers", "ToMapCreateParamPlayer i:" + i + " idx:" + game.players[i].playerIndex
                            + " name:" + game.players[i].name
            );
            result[i] = new GameForm.MapCreateParamPlayer(game.players[i].name, game.players[i].raceOfPlayer, game.players[i].getTeamNumber(),
                    game.players[i].controller, game.players[i].getColor(), game.players[i].globalID, game.players[i].gcmRegID);
        }
        return result;
    }

    /**
     * Copies the same leading players as starter players, keeping each player's index, name,
     * controller, team, race and colour.
     */
    public static Maps.StarterPlayer[] convertGamePlayersToStarterPlayers(Game game) {
        Maps.StarterPlayer[] result = new Maps.StarterPlayer[game.players.length - 1];
        for (int i = 0; i < result.length; i++) {
            Log.v("convertGamePlayers", "ToStarterPlayers i:" + i + " idx:" + game.players[i].playerIndex
                            + " name:" + game.players[i].name
            );
            result[i] = new Maps.StarterPlayer(game.players[i].playerIndex, game.players[i].name, game.players[i].controller,
                    game.players[i].getTeamNumber(), game.players[i].raceOfPlayer, game.players[i].getColor());
        }
        return result;
    }


    /**
     * Returns 0 for single-race games or a negative index; otherwise the race key of that row,
     * which can still be -100 for select, a value the join checks reject.
     */
    public int getGonnaBeRaceForPlayer(int nextJoinIdx) {
        int gonnaBeRace = 0;
        if (Races.isMultiRaceGame() && nextJoinIdx >= 0)
            gonnaBeRace = Integer.valueOf(playerList.get(nextJoinIdx).btRace.getCurrentStateKey());
        return gonnaBeRace;
    }

    /**
     * Hand-off data from the caller that mainly concerns market maps. The four-argument
     * constructor always sets isFromReviseList to false; forceMapidentReset and fromTemplate are
     * set directly on the fields.
     */
    public static class ParamPass {
        boolean isMarketMapIntroBeforeDownload;
        boolean isMarketMapDownloaded;
        boolean isFromReviseList;
        Integer mupID;
        Integer gemCost;
        public boolean forceMapidentReset;
        GameForm.MapCreateParam fromTemplate;

        public ParamPass(boolean isMarketMapIntroBeforeDownload, boolean isMarketMapDownloaded, Integer mupID, Integer gemCost) {
            this.isMarketMapIntroBeforeDownload = isMarketMapIntroBeforeDownload;
            this.isMarketMapDownloaded = isMarketMapDownloaded;
            isFromReviseList = false;
            this.mupID = mupID;
            this.gemCost = gemCost;
        }

        public ParamPass(boolean isMarketMapIntroBeforeDownload, boolean isMarketMapDownloaded, Integer mupID, Integer gemCost, boolean isFromReviseList) {
            this.isMarketMapIntroBeforeDownload = isMarketMapIntroBeforeDownload;
            this.isMarketMapDownloaded = isMarketMapDownloaded;
            this.isFromReviseList = isFromReviseList;
            this.mupID = mupID;
            this.gemCost = gemCost;
        }

        /**
         * True when the static paramPass holds a template MapCreateParam; initFromTemplate then
         * loads it into the controls.
         */
        boolean isFromTemplate() {
            return (paramPass.fromTemplate != null);
        }
    }

    /**
     * Players of a shown game keyed by global ID, used by the chat code.
     */
    public static class PlayersData {
        public HashMap<String, PlayerData> playerDataMap;

        public boolean hasThisPlayerAmongPlayers(String loggedID) {
            return playerDataMap.containsKey(loggedID);
        }

        /**
         * The same ID always counts as one team. Otherwise both IDs must be known and share a
         * non-zero team, so two players both on team 0 are not teammates.
         */
        public boolean isPlayerInTeamWithPlayer(String nextPlayerGlobalID, String nextTurnPlayerGlobalID) {
            if (cmpString(nextPlayerGlobalID, nextTurnPlayerGlobalID)) return true;
            if (!hasThisPlayerAmongPlayers(nextPlayerGlobalID) || !hasThisPlayerAmongPlayers(nextTurnPlayerGlobalID))
                return false;
            if (playerDataMap.get(nextPlayerGlobalID).team == playerDataMap.get(nextTurnPlayerGlobalID).team) {
                if (playerDataMap.get(nextPlayerGlobalID).team != 0) return true;
            }
            return false;
        }
    }

    public static class PlayerData {
        public String globalID;
        public String name;
        int team;
        public EColors color;

        public PlayerData(String globalID, String name, int team, EColors color) {
            this.globalID = globalID;
            this.name = name;
            this.team = team;
            this.color = color;
        }

        /**
         * Parses the global ID as an integer; null or non-numeric IDs give 0.
         */
        public int getSafePlayerGlobalID() {
            try {
                return Integer.valueOf(globalID);
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
