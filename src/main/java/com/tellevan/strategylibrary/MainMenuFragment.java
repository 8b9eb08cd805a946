/*
 * Builds the main menu from the main_menu layout and wires each button to one of three targets: a
 * map list activity, a screen fragment placed in the parent's container, or another activity. The
 * two button groups are switched by visibility only. The mode field is kept even before the view
 * exists, so an early setMenuMode just stores it and onCreateView applies it at the end. A static
 * flag on RunningGamesFragment is set from this fragment's arguments in onCreate.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.gems.GemSources;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.unit.UnitEditActivity;

/**
 * The main menu: DEFAULT shows play, account, gems, unit editor, settings and help; PLAY shows
 * the campaign, skirmish, custom and market map lists, the saved running games and the network games.
 * The running games, network games and settings screens replace the menu in its container.
 */
public class MainMenuFragment extends Fragment {

    public enum EMenuMode {
        DEFAULT, PLAY
    }

    /**
     * Current button group, kept for this fragment instance; onCreateView applies it again each
     * time the view is rebuilt.
     */
    EMenuMode mode = EMenuMode.DEFAULT;
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isNetworkMode is static, so this argument reaches every RunningGamesFragment created
        // later, including the one opened from the running games button. Without arguments the
        // previous value stays.
        if (getArguments() != null)
            RunningGamesFragment.isNetworkMode = getArguments().getBoolean("isnetworkmode", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_menu, container, false);
        // Only this button switches groups; the play group's buttons leave mode at PLAY until
        // showScreen resets it.
        rootView.findViewById(R.id.btMenuPlay).setOnClickListener(v -> setMenuMode(EMenuMode.PLAY));
        // Campaign uses the CAMPAIGN list type; skirmish, custom and market all use MAPS and
        // differ only by list id.
        rootView.findViewById(R.id.btMenuCampaign).setOnClickListener(v -> startMapList(PredefMapsFragment.EListType.CAMPAIGN, Maps.LIST_ID_CAMPAIGN));
        rootView.findViewById(R.id.btMenuSkirmish).setOnClickListener(v -> startMapList(PredefMapsFragment.EListType.MAPS, Maps.LIST_ID_SKIRMISH));
        rootView.findViewById(R.id.btMenuCustomMaps).setOnClickListener(v -> startMapList(PredefMapsFragment.EListType.MAPS, Maps.LIST_ID_USER));
        rootView.findViewById(R.id.btMenuMarketMaps).setOnClickListener(v -> startMapList(PredefMapsFragment.EListType.MAPS, Maps.LIST_ID_MARKET));
        rootView.findViewById(R.id.btMenuRunningGames).setOnClickListener(v -> showScreen(new RunningGamesFragment()));
        rootView.findViewById(R.id.btMenuNetworkGames).setOnClickListener(v -> showScreen(new NetworkGamesSelectorFragment()));
        rootView.findViewById(R.id.btMenuAccount).setOnClickListener(v -> startActivity(new Intent(getActivity(), AccountActivity.class)));
        rootView.findViewById(R.id.btMenuGems).setOnClickListener(v -> startActivity(new Intent(getActivity(), GemSources.class)));
        rootView.findViewById(R.id.btMenuShop).setOnClickListener(v -> showScreen(new ShopFragment()));
        rootView.findViewById(R.id.btMenuUnitEditor).setOnClickListener(v -> startActivity(new Intent(getActivity(), UnitEditActivity.class)));
        rootView.findViewById(R.id.btMenuSettings).setOnClickListener(v -> showScreen(new SettingsFragment()));
        rootView.findViewById(R.id.btMenuHelp).setOnClickListener(v -> DocHandler.showHelp(getActivity()));
        // Applied last so visibility matches mode, including a mode set by setMenuMode before the
        // view was inflated.
        setMenuMode(mode);
        return rootView;
    }

    public void setMenuMode(EMenuMode mode) {
        this.mode = mode;
        // Before onCreateView only the field is stored; onCreateView applies it later.
        if (rootView == null)
            return;
        // Exactly one group is visible; the other is GONE so it takes no layout space.
        rootView.findViewById(R.id.llMenuDefault).setVisibility(mode == EMenuMode.DEFAULT ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.llMenuPlay).setVisibility(mode == EMenuMode.PLAY ? View.VISIBLE : View.GONE);
    }

    private void startMapList(PredefMapsFragment.EListType listType, int listID) {
        Intent intent = new Intent(getActivity(), PredefMapsActivity.class);
        // The enum goes through the Serializable overload of putExtra; the list id goes as an int.
        intent.putExtra("list_type", listType);
        intent.putExtra("list_id", listID);
        startActivity(intent);
    }

    // the screen takes the menu's place; back brings the menu back
    private void showScreen(Fragment screen) {
        // Resetting first means that when back pops the screen and onCreateView runs again, the
        // default group shows rather than the play group.
        setMenuMode(EMenuMode.DEFAULT);
        // The transaction is unnamed, so it can only be popped in order by back, not by name.
        getParentFragmentManager().beginTransaction().replace(R.id.main_menu_container, screen).addToBackStack(null).commit();
    }

    /**
     * Adds a button to the dialog that opens this app in the store.
     */
    public static void addDialogMarketLinkButton(final Activity activity, VisualPack.ArtDialog dialog) {
        // The dialog's neutral button is reused; any text or listener it had is replaced.
        dialog.btNeutral.setText(R.string.screens_market_link);
        dialog.btNeutral.setVisibility(View.VISIBLE);
        dialog.btNeutral.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.screens_market_missing, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
