/*
 * Sets up the game's main menu screen and runs a series of startup checks when it is created.
 * onCreate shows dialogs in a fixed order: an outdated-app notice found in debug data, news, a
 * report of JSON load errors, two account checks, and an old-version warning. The single
 * AccountDataHandler built by handleComprom is also given to handleComprom2 and the gem
 * notifications. After those checks it may save the account and adds MainMenuFragment on first
 * creation. Static helpers test, clear and join the exception holders kept by the loader classes
 * and by this class.
 */
package com.tellevan.strategylibrary;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadRaces;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.messaging.GemAvailableNotifManager;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

public class MainMenu extends com.tellevan.strategylibrary.core.FragmentActivityLocalized
{
	//holds throwed exception, to give better debugging info, maybe not all unit def will reload - at least we can see why
	public static ThrowedExceptions throwAnyException = new ThrowedExceptions();
	/**
	 * Assigned only when onCreate adds the fragment on first creation; after the activity is
	 * recreated the FragmentManager restores the fragment, but this field stays null.
	 */
	MainMenuFragment fragment;
	/**
	 * Returned by ReceiverScreenONOFF.initReceiver; onDestroy passes it to unregisterReceiver only
	 * if it is non-null.
	 */
	BroadcastReceiver receiverOnOff;
	/**
	 * onResume resets this to false, so by default onPause pauses the music; a true value lets the
	 * music keep playing through the pause.
	 */
	boolean continueMusic = false;


	@Override
	protected void onDestroy(){
		// The null check covers the case where onCreate never assigned the receiver.
		if (receiverOnOff != null)
			unregisterReceiver(receiverOnOff);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (continueMusic == false)
			MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		// Restarts the music on every resume, matching the pause in onPause.
		MusicManager.start(this, 0);
		Google.checkPlayServices(this);
		Defines.appStartPointEvent(MainMenu.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that the dark mode setting is in place before the activity
        // builds its views.
        Tools.darkModeTurnoff(this); //no darkmode, as safety
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must not change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu_container);

		GameForm.preventServiceRun = false;
		ZTSConstantsFiller.init();


		//check for latest version
		handleLatestAppCheck();

		//error reporting
		ZTSPacket.ErrorReporterInitAndShow(this);
		handleNews();
		hasJsonErrors();
		// The same handler instance is passed on to handleComprom2 and to the gem notification
		// manager, so the account is read once for all three.
		AccountDataHandler adh = handleComprom();
		handleComprom2(adh);
		handleOldAppVersion();
		GemAvailableNotifManager.showGemAvailableNotifs(MainMenu.this, adh);
		receiverOnOff = ReceiverScreenONOFF.initReceiver(this, null);
		handleGCM();
		saveAccountIfNeeded();

		// On recreation the FragmentManager restores the existing fragment, so adding it again
		// here would put a second copy into the container.
		if (savedInstanceState == null) {
			// During initial setup, plug in the details fragment.
			Bundle arguments = new Bundle();
			// Passes the intent extras on to the fragment; isnetworkmode is false when the
			// launching intent does not set it.
			arguments.putString("parampass",getIntent().getStringExtra("parampass"));
			arguments.putBoolean("isnetworkmode",getIntent().getBooleanExtra("isnetworkmode",false));
			fragment = new MainMenuFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.main_menu_container, fragment).commit();
		}
		Log.v(Defines.APP_PREFIX,"mainemnucreat");


	}

	//saves the account to the server when it is dirty and the last save is older than an hour
	private void saveAccountIfNeeded(){
		// A missing acc_save value gives 0, so the elapsed time is huge and a save follows
		// whenever the account is dirty and a player is logged in.
		long lastSaved = Prefs.get("acc_save", (long) 0);
		// The value is in minutes despite its name: a save made two hours ago gives 7,200,000 ms /
		// 1000 / 60 = 120, which passes the > 60 test.
		float deltaSecond = ((System.currentTimeMillis() - lastSaved) / (float)1000/(float)60);
		// All three conditions must hold: more than 60 minutes since the last save, a logged-in
		// global ID, and unsaved changes.
		if(deltaSecond > 60 && AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext())!=null && AccountDataHandler.isDirty()) {
			Log.e("SAVE_ACC", "Saving deltatime min:" + deltaSecond);
			AccountDataHandler.netSaveAccountToServer(null,null);
		}
		else {
			Log.e("SAVE_ACC", "No Saving, maybe not dirty, deltatime min:" + deltaSecond);
		}
	}

	private void handleNews(){

		// The news dialog is built from the news asset file and shown only when ZTSPacket reports
		// that the news must be shown.
		if (ZTSPacket.getNewsMustShow(this, true)) {

			ZTSPacket.showHelpDialog(this, 0, ZTSConstants.ASSET_FILE_NEWS, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));

		}
	}

	private void handleGCM()
	{
		// Registration is tried only when Defines asks for cloud messaging, Play services pass the
		// check, and there is no stored registration ID yet.
		if (Defines.needGoogleCloudMessaging()) {
            if (Google.checkPlayServices(this)) {
                Log.i(Defines.APP_PREFIX, "Google play services are ok");
                if (Google.getRegistrationId(this).isEmpty()) {
                    Google.registerInBackground(this);
                }
            } else {
                Log.i(Defines.APP_PREFIX, "Google play services failed");

            }
        }
	}

	private void handleOldAppVersion()
	{
		// The dialog shows only an OK button plus the market link button added below, so the user
		// can dismiss it and keep playing.
		if (Application.hasOldAppVersion().hasOldAppVersion)
		{
			VisualPack.ArtDialog uDialog = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
			uDialog.txtTitle.setText(R.string.ZTS_Warning);
			uDialog.txtMsg.setText(R.string.dialog_old_app_version);
			uDialog.btCancel.setVisibility(View.GONE);
			uDialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					uDialog.cancel();
				}
			});
			MainMenuFragment.addDialogMarketLinkButton(MainMenu.this, uDialog);
			uDialog.show();
		}
	}

	private void handleComprom2(final AccountDataHandler adh)
	{
		// The limit is strict: 8001 gems shows the dialog, 8000 does not.
		if(adh.getAccountData().gemCount>8000)
		{
			final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
			a.txtTitle.setText(R.string.ZTS_Warning);
			a.txtMsg.setText(R.string.hack_check_compromised2);
			a.btCancel.setVisibility(View.VISIBLE);
			a.btCancel.setText(R.string.hack_check_clear_gems);
			// The dialog cannot be dismissed, so the user must either quit or clear the gems.
			a.setCancelable(false);
			a.btOK.setText(R.string.hack_check_quit);
			a.btOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GameForm.terminateAppRun(MainMenu.this);
				}
			});
			a.btCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Sets the gems to zero and saves the account before closing, so the same
					// check does not fire on the next start.
					adh.getAccountData().gemSet(0);
					adh.saveAccountData();
					a.cancel();
				}
			});
			a.show();
		}
	}



	private AccountDataHandler handleComprom(){
		final AccountDataHandler adh = new AccountDataHandler(this);
		// The dialog appears only when userIDForIOS is stored and its value differs from what
		// getUserIdForIOS() returns for the same account data; a null stored value skips the
		// check.
		if(adh.getAccountData().userIDForIOS!=null && adh.getAccountData().userIDForIOS.intValue()!=adh.getAccountData().getUserIdForIOS()) {
			final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
			a.txtTitle.setText(R.string.ZTS_Warning);
			a.txtMsg.setText(R.string.hack_check_compromised1);
			a.btCancel.setVisibility(View.VISIBLE);
			a.btCancel.setText(R.string.hack_check_clear_gems);
			a.setCancelable(false);
			a.btOK.setText(R.string.hack_check_quit);
			a.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					GameForm.terminateAppRun(MainMenu.this);
				}
			});
			a.btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					adh.getAccountData().gemSet(0);
					adh.saveAccountData();
					a.cancel();
				}
			});
			a.show();
		}
		// The handler is returned whether or not the dialog was shown, because onCreate needs it
		// for the later checks.
		return adh;
	}


    private boolean hasJsonErrors() {

        // Returns true only when a dialog was shown; when no holder is set nothing is shown.
        if (hasLoadExceptionToThrow()) {
            final VisualPack.ArtDialog uDialog = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
            uDialog.txtTitle.setText(R.string.ZTS_Warning);

            // The report includes every holder's print() output, not only those that are set, so
            // the user sees the full list of load stages.
            final String msg = "Mainmenu JSON error:" +
					"\n" + "GemAvailableNotifs:" + GemAvailableNotifManager.throwGemAvailManagerException.print() +
                    "\n" + "InitialSetup:" + LoadInitialSetup.throwLoadInitialSetupException.print() +
                    "\n" + "Maps:" + LoadMaps.throwLoadMapsException.print() +
                    "\n" + "UserCreatedMapsLoad:" + LoadMaps.throwLoadUserMaps.print() +
                    "\n" + "Sounds:" + LoadSounds.throwLoadSoundsException.print() +
                    "\n" + "Graphics:" + LoadGraphics.throwLoadGraphicsException.print() +
                    "\n" + "Constants:" + LoadConsts.throwLoadConstException.print() +
                    "\n" + "Units:" + LoadUnitDefinitions.throwLoadUnitDefinitionException.print() +
                    "\n" + "Transforms:" + LoadTransformTypes.throwLoadTransformTypesException.print() +
                    "\n" + "Units2:" + Unit.translateAllJsonNamingsErrors.print() +
                    "\n" + "Effects:" + LoadEffectDefs.throwLoadEffectDefinitionException.print() +
                    "\n" + "BuildList:" + LoadBuildables.throwLoadBuildListException.print() +
                    "\n" + "Shopitems:" + LoadShopItems.throwLoadShopItemsException.print() +
					"\n" + "Achievements:" + LoadAchievements.throwLoadAchException.print() +
					"\n" + "TextureLoad:" + LoadGraphics.throwLoadTextureImagesException.print() +
                    "\n" + "Races:" + LoadRaces.throwLoadRacesException.print() +
                    "\n" + "ResourceLoad:" + GameForm.throwResourceLoadException.print() +
					"\n" + "Anyexception:" + throwAnyException.print() +
                    "\n";

            uDialog.txtMsg.setText(msg);
            uDialog.btCancel.setVisibility(View.GONE);
            uDialog.btNeutral.setText("Send");
            uDialog.btNeutral.setVisibility(View.VISIBLE);
            // Send mails the report and then opens a second dialog whose OK also throws, so either
            // way the app ends with msg as the exception message.
            uDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
					ZTSPacket.sendAnyEmail(MainMenu.this, new String[]{"reports@mail.example"}, Defines.APP_PREFIX +
							" Exception on resourceload", msg);
					final VisualPack.ArtDialog uDialog = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
					uDialog.txtTitle.setText(R.string.ZTS_Warning);
					uDialog.txtMsg.setText("Now the game will close");
					uDialog.btCancel.setVisibility(View.GONE);
					uDialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							throw new RuntimeException(msg);
						}
					});
					uDialog.show();
                }
            });
            uDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Throwing from the click handler is uncaught on the UI thread, so the app
                    // stops and the load report becomes the crash message.
                    throw new RuntimeException(msg);
                }
            });
            uDialog.show();
            return true;
        }
        return false;
    }

	private void handleLatestAppCheck() {
		// Reads the debug data without clearing it, so the data is left in place when the marker
		// text is not found.
		String ver = ZTSPacket.readDebuggerData(this, false);
		Log.e("OLD APP VERSION", "q?" + ver);
		// Only the unknown UnitType error text counts as a sign of an outdated app; any other
		// debug content is ignored here.
		if (ver != null && ver.contains("ERROR: UnitType is unknown (OLD app version?) type: ")) {
			Log.e("OLD APP VERSION", "detected");

			final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(MainMenu.this);
			a.txtTitle.setText(R.string.ZTS_Warning);
			a.txtMsg.setText(R.string.old_app_version_u_have);
			a.btCancel.setVisibility(View.GONE);

			a.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					a.cancel();
				}
			});
			MainMenuFragment.addDialogMarketLinkButton(MainMenu.this, a);
			a.show();

			// Clearing happens only after a match, so this warning is shown once for each logged
			// error.
			ZTSPacket.readDebuggerData(this, true); //clear the debug file
		}

	}

	/**
	 * Returns true if at least one loader, GameForm, the gem notification manager or this class
	 * has set its holder; it must check the same holders that getLoadExceptionHolders lists.
	 */
	public static boolean hasLoadExceptionToThrow() {
		return LoadUnitDefinitions.throwLoadUnitDefinitionException.isSet() ||
                Unit.translateAllJsonNamingsErrors.isSet() ||
                LoadEffectDefs.throwLoadEffectDefinitionException.isSet() ||
                LoadConsts.throwLoadConstException.isSet() ||
                LoadTransformTypes.throwLoadTransformTypesException.isSet() ||
                LoadGraphics.throwLoadGraphicsException.isSet() ||
                LoadSounds.throwLoadSoundsException.isSet() ||
                LoadBuildables.throwLoadBuildListException.isSet() ||
                LoadMaps.throwLoadMapsException.isSet() ||
                LoadInitialSetup.throwLoadInitialSetupException.isSet() ||
                LoadShopItems.throwLoadShopItemsException.isSet() ||
                GameForm.throwResourceLoadException.isSet() ||
				LoadAchievements.throwLoadAchException.isSet() ||
				LoadMaps.throwLoadUserMaps.isSet() ||
				LoadRaces.throwLoadRacesException.isSet() ||
				LoadGraphics.throwLoadTextureImagesException.isSet() ||
				GemAvailableNotifManager.throwGemAvailManagerException.isSet() ||
				MainMenu.throwAnyException.isSet();
	}

	/**
	 * A new array is built on each call; it must list the same holders that
	 * hasLoadExceptionToThrow checks, or clearing and reporting will miss some.
	 */
	private static ThrowedExceptions[] getLoadExceptionHolders() {
		return new ThrowedExceptions[]{LoadUnitDefinitions.throwLoadUnitDefinitionException, Unit.translateAllJsonNamingsErrors,
				LoadEffectDefs.throwLoadEffectDefinitionException, LoadConsts.throwLoadConstException, LoadTransformTypes.throwLoadTransformTypesException,
				LoadGraphics.throwLoadGraphicsException, LoadSounds.throwLoadSoundsException, LoadBuildables.throwLoadBuildListException,
				LoadMaps.throwLoadMapsException, LoadInitialSetup.throwLoadInitialSetupException, LoadShopItems.throwLoadShopItemsException,
				GameForm.throwResourceLoadException, LoadAchievements.throwLoadAchException, LoadMaps.throwLoadUserMaps,
				LoadRaces.throwLoadRacesException, LoadGraphics.throwLoadTextureImagesException,
				GemAvailableNotifManager.throwGemAvailManagerException, MainMenu.throwAnyException};
	}

	/** Clears every holder that hasLoadExceptionToThrow checks. */
	public static void loadExceptionsClear() {
		// Clears all holders, so a later call to hasLoadExceptionToThrow returns false until some
		// loader sets one again.
		for (ThrowedExceptions holder : getLoadExceptionHolders())
			holder.clear();
	}

	/** The texts of all holders that hasLoadExceptionToThrow checks, in the same order. */
	public static String getLoadExceptions() {
		StringBuilder result = new StringBuilder();
		// Holders that are not set are skipped, and texts are joined with no separator, so the
		// result is empty when none is set.
		for (ThrowedExceptions holder : getLoadExceptionHolders())
			if (holder.isSet())
				result.append(holder.get());
		return result.toString();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back in a submenu returns the fragment to DEFAULT and consumes the key; in
				// DEFAULT mode, or when the field is null, the key goes to the default handling.
				if (fragment != null  && fragment.mode != MainMenuFragment.EMenuMode.DEFAULT)
				{
					fragment.setMenuMode(MainMenuFragment.EMenuMode.DEFAULT);
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Returns the given text, or "OK" when it is null.
	 */
	String orOk(String clear_gems){
		if(clear_gems==null)
			clear_gems="OK";
		return clear_gems;
	}


}
