/*
 * Builds the network-games screen. A set of radio buttons chooses which kind of network game list
 * to open, and a global chat panel lets the player read, refresh, moderate and post messages. The
 * search button maps the checked button to a PredefMapsFragment.EListType and hands it to
 * NetworkGamesActivity in two ways: as the "list_type" extra and through the static
 * NetworkGamesFragment.listType. All chat handlers share one PlayersData built for the logged-in
 * player and the static showModeration flag, and each one reloads or sends through Chat with the
 * same list view.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.messaging.Chat;

import java.util.HashMap;

/**
 * Lets the player choose which network games to list and shows the global chat.
 */
public class NetworkGamesSelectorFragment extends Fragment {

	public final static String ARG_ITEM_ID = "item_id";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Static, so the moderation view a moderator toggles is shared by every instance and stays set
	 * when the fragment's view is created again; every chat load and send passes its current value
	 * to Chat.
	 */
	static boolean showModeration = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.network_games_selector,
				container, false);
		rootView.setBackgroundColor(getResources().getColor(android.R.color.black));

		final RadioButton rbSelectOthersGames = (RadioButton) rootView.findViewById(R.id.rbSelectOthersGames);
		final RadioButton rbAdminSelectAll = (RadioButton) rootView.findViewById(R.id.rbAdminSelectAll);
		final RadioButton rbAdminSelectLongWaiting = (RadioButton) rootView.findViewById(R.id.rbAdminSelectLongWaiting);
		final RadioButton rbSelectOwnGamesActive = (RadioButton) rootView.findViewById(R.id.rbSelectOwnGamesActive);
		// The two admin radio buttons are made visible only for admins; for anyone else their
		// visibility stays as the layout defines it.
		if (AccountFragment.isUserAdmin(getActivity()))
		{
			rbAdminSelectAll.setVisibility(View.VISIBLE);
			rbAdminSelectLongWaiting.setVisibility(View.VISIBLE);
		}
		
		Button btSearch = (Button) rootView.findViewById(R.id.btSearch);
		btSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), NetworkGamesActivity.class);
				// NETWORK_OWN is the fallback when none of the four buttons tested below is
				// checked. The checks run in order and the first checked one wins, so with
				// rbAdminSelectAll checked the list type is ADMIN_NETWORK_RUNNING.
				PredefMapsFragment.EListType listType = PredefMapsFragment.EListType.NETWORK_OWN; 
				if (rbSelectOthersGames.isChecked())
				{
					listType = PredefMapsFragment.EListType.NETWORK_JOIN;
				}
				else
				if (rbAdminSelectAll.isChecked())
				{
					listType = PredefMapsFragment.EListType.ADMIN_NETWORK_RUNNING;
				}
				else
				if (rbAdminSelectLongWaiting.isChecked())
				{
					listType = PredefMapsFragment.EListType.ADMIN_NETWORK_LONG_WAITING;
				}
				else
				if (rbSelectOwnGamesActive.isChecked())
				{
					listType = PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE;
				}
				intent.putExtra("list_type", listType);
				NetworkGamesFragment.listType = listType;
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}});

		//Chat
		rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));

        final ListView lvChat  = (ListView) rootView.findViewById(R.id.lvChat);
    	final ImageButton refreshButton = (ImageButton) rootView.findViewById(R.id.btRefreshView);
    	final ImageButton addChatButton = (ImageButton) rootView.findViewById(R.id.btAddChat);
    	final ImageButton moderateButton = (ImageButton) rootView.findViewById(R.id.btModerate);
        
        final String loggedUser = AccountFragment.getLoggedPlayerGlobalID(ZTSApplication.getContext());
        // The chat player map holds a single entry: the logged-in player, keyed by global ID, with
        // number 1 and blue. The same map is reused by every later load and send.
        final GameSetupFragment.PlayersData players = new GameSetupFragment.PlayersData();
        players.playerDataMap = new HashMap<String,GameSetupFragment.PlayerData>();
        GameSetupFragment.PlayerData pdata = new GameSetupFragment.PlayerData(loggedUser,AccountFragment.getLoggedPlayerName(getActivity()),1,Defines.EColors.BLUE);
        players.playerDataMap.put(loggedUser, pdata);
		Chat.loadChatToListView(getActivity(), null, lvChat, players, true, showModeration);
		
	      //refresh
    	refreshButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				Chat.loadChatToListView(getActivity(), null, lvChat, players, true, showModeration);
			}
    	});
    	// The moderate button is shown and wired only for chat moderators, so only they can flip
    	// showModeration and reload the chat with it.
    	if (AccountFragment.isUserChatModerator())
    	{
        	moderateButton.setVisibility(View.VISIBLE);
    		moderateButton.setOnClickListener(new View.OnClickListener()
        	{
    			@Override
    			public void onClick(View v)
    			{
    				showModeration = !showModeration;
    				Chat.loadChatToListView(getActivity(), null, lvChat, players, true, showModeration);
    			}
        	});
    	}

    	addChatButton.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity(), R.layout.dialog_dialog_chat_global);
				final EditText input = (EditText) artDialog.visibleLayout.findViewById(R.id.edMessage);
				artDialog.txtTitle.setText(R.string.dialog_game_setup_chat_new_title);
				artDialog.txtMsg.setVisibility(View.GONE);
				artDialog.btOK.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String msg = input.getText().toString();
					    // Profane text is rejected with a warning and the dialog stays open.
					    // Otherwise the message goes to all players, with the chat list view and
					    // player map passed along, and the dialog closes.
					    if (!Defines.isProfaneTextAndWarn(getActivity(), msg))
					    {
							Chat.sendChatMessageListBased(getActivity(), null, msg, Chat.ETargetType.ALL_PLAYERS, lvChat, players, loggedUser, true, showModeration);
							artDialog.cancel();
					    }
					}});

				// The window attributes are copied with the width widened to MATCH_PARENT and
				// applied after show(), so the dialog takes the full width of its parent.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.copyFrom(artDialog.getWindow().getAttributes());
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				artDialog.show();
				artDialog.getWindow().setAttributes(params);
			}
    	});
    	
		return rootView;
	}
}
