/*
 * Grants a one-time gem reward for each listed companion app that is installed on the device. The
 * dialog labels up to four buttons from Defines.gemSourceMyApps. A tap checks installation, then
 * looks for the app's id in the account's rewarded-app string; if it is new, the id is appended,
 * the gems are added, the account is saved and the linked GemSourcesFragment is refreshed. That
 * string is the shared state: isRewardedAlready, isAllOfMyAppRewarded and setUnRewarded all read
 * or clear it through their own AccountDataHandler.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;

public class GemSourcesMyApps extends DialogFragment{

	/**
	 * Loaded in onCreateView before the buttons are set up, because setListener applies it to each
	 * visible button.
	 */
	Typeface font;
	/**
	 * Fragment whose app checkboxes are refreshed after a reward; the refresh is skipped while
	 * this is null.
	 */
	GemSourcesFragment gemSourcesFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	private void handleButtonPress( int whichItem )
	{
		// The message starts as the not-installed error. It is replaced only for an installed app,
		// by the success text with the reward amount or by the already-rewarded text, and one info
		// dialog shows whichever applies.
		String msg = Lang.getString( R.string.gemsources_myapps_err );
		Defines.GemSourceMyApp app = Defines.gemSourceMyApps[whichItem];
		if ( isMyAppInstalled( app ))
		{
			AccountDataHandler accountDataHandler = new AccountDataHandler();
			if ( !isRewardedAlready( accountDataHandler, app ))
			{
				msg = ZTSPacket.repStr( ZTSApplication.getContext(),R.string.gemsources_myapps_ok, Defines.GEM_REWARD_MY_APP_INSTALL );
				// The id is recorded before the gems are added, and both changes go out in one
				// save, so a second tap finds the id and pays nothing.
				accountDataHandler.getAccountData().gemSourcesMyAppsRewardedApps += getAppStoreString( app );
				accountDataHandler.getAccountData().gemAdd( Defines.GEM_REWARD_MY_APP_INSTALL, GemIncome.EGemSources.APP );
				accountDataHandler.saveAccountData();
				if ( gemSourcesFragment != null )
				{
					gemSourcesFragment.updateCheckBoxApps();
				}
			}
			else {
				msg = Lang.getString( R.string.gemsources_myapps_already );
			}
		}
		
		final VisualPack.ArtDialog alert = VisualPack.ArtDialog.makeArtDialog( getActivity() );
		alert.txtTitle.setText( R.string.ZTS_Information );
		alert.txtMsg.setText( msg );
		alert.btCancel.setVisibility( View.GONE );
		
		alert.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
			}
		});

		alert.show();

	}
	
	public static boolean isRewardedAlready( AccountDataHandler accountData, Defines.GemSourceMyApp app )
	{
		// The id is matched in its comma-wrapped form so one id cannot match inside another: with
		// ",12," stored, id 1 looks for ",1," and finds nothing. A null string counts as no app
		// rewarded.
		String id = getAppStoreString( app );
		boolean alreadyRewarded = accountData.getAccountData().gemSourcesMyAppsRewardedApps != null && accountData.getAccountData().gemSourcesMyAppsRewardedApps.contains( id );
		return alreadyRewarded;
	}

	public static void setUnRewarded()
	{
		AccountDataHandler accountDataHandler = new AccountDataHandler();
		// Clears every recorded reward at once by nulling the string, which isRewardedAlready then
		// reads as nothing rewarded.
		accountDataHandler.getAccountData().gemSourcesMyAppsRewardedApps = null;
		accountDataHandler.saveAccountData();
	}

	public static GemSourcesMyApps callMyAppsDialog( Activity activity ) {
		GemSourcesMyApps myDiag = new GemSourcesMyApps();
		// The dialog is retained across configuration changes and shown under the fixed tag "tag".
		myDiag.setRetainInstance(true);
		String tag = "tag";
		myDiag.show( activity.getFragmentManager() , tag);
		return myDiag;
	}	
	
	private static String getAppStoreString( Defines.GemSourceMyApp r )
	{
		return "," + r.id + ",";
	}
	
	public static boolean isAllOfMyAppRewarded( AccountDataHandler accountDataHandler )
	{
		if ( accountDataHandler == null )
		{
			accountDataHandler = new AccountDataHandler();
		}
		
		// Returns false at the first unrewarded app. A null or empty app list leaves nothing to
		// check, so the result is true, and a null handler is replaced with a fresh one.
		if ( Defines.gemSourceMyApps != null )
		{
			for ( Defines.GemSourceMyApp app : Defines.gemSourceMyApps )
			{
				if ( !isRewardedAlready( accountDataHandler, app ) )
				{
					return false;
				}
			}
		}
		
		return true;
	}

	public static boolean isMyAppInstalled( Defines.GemSourceMyApp app )
	{
		boolean installed = ZTSPacket.isAppInstalled(ZTSApplication.getContext(), app.apk);
        
		return installed;
	}
	
	private void setListener( final Button bt, final int whichItem )
	{
		// Buttons past the end of the app list are hidden, e.g. with two configured apps buttons
		// three and four disappear; a null list hides all four.
		if ( Defines.gemSourceMyApps == null || Defines.gemSourceMyApps.length <= whichItem )
		{
			bt.setVisibility( View.GONE );
		}
		else
		{
			bt.setText( Defines.gemSourceMyApps[ whichItem ].name );
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleButtonPress( whichItem );
				}
			});
			bt.setTypeface( font );
		}

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gemsources_my_apps, container);

		font = FileManager.typefaceCreate( getActivity().getAssets(), Defines.FONT_MENU );

		Button btMyApp1 = (Button) v.findViewById(R.id.btMyApp1);
		setListener( btMyApp1, 0 );
		Button btMyApp2 = (Button) v.findViewById(R.id.btMyApp2);
		setListener( btMyApp2, 1 );
		Button btMyApp3 = (Button) v.findViewById(R.id.btMyApp3);
		setListener( btMyApp3, 2 );
		Button btMyApp4 = (Button) v.findViewById(R.id.btMyApp4);
		setListener( btMyApp4, 3 );
		
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Same window setup as the in-app dialog: transparent theme, black background at alpha
	    // 130, wrapped size, centered, and it closes on a touch outside it.
	    Dialog dialog = new Dialog( getActivity(), R.style.Theme_Transparent_Light );
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View v = inflater.inflate(R.layout.gemsources_in_app, null);
	    Drawable colorDrawable = new ColorDrawable(Color.BLACK);
	    colorDrawable.setAlpha(130);
	    dialog.getWindow().setBackgroundDrawable(colorDrawable);
	    dialog.getWindow().setContentView(v);
	    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
	    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.gravity = Gravity.CENTER;
	    dialog.setCanceledOnTouchOutside(true);
	    return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
