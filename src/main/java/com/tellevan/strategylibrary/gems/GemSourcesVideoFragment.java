/*
 * Keeps, for each video provider, the time of its last successful video start and gives a two-hour
 * cooldown check on it, alongside a screen of donation buttons. The times live in a map inside
 * VideoTimerHash, which is turned into JSON with Gson and compressed through ZTSPacket before
 * being stored under one preference key. videoSuccessfulStartTimer loads the map, stamps the
 * provider with the current time and saves it back. getIfVideoProviderCanProvideVideo loads the
 * same map and compares the stored time with now.
 */
package com.tellevan.strategylibrary.gems;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.HashMap;

public class GemSourcesVideoFragment extends Fragment {
	
	/**
	 * Wrapper that lets Gson store the map as a single object. Keys are provider names and values
	 * are epoch milliseconds.
	 */
	static class VideoTimerHash{
		HashMap<String, Long> videoTimerHash = new HashMap<String, Long>();
		public VideoTimerHash() {
		}
	};

	static VideoTimerHash getVideoTimerHash()
	{
		VideoTimerHash vth = new VideoTimerHash();
		// The stored string is unzipped and parsed only while the static field is null. With no
		// stored value, a new empty holder is returned.
		if ( videoTimerHash == null )
		{
			String jsn = Prefs.get( SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS, null);
			if ( jsn != null )
			{
				jsn = ZTSPacket.Serializing.getStringUnzipped(jsn);
				vth = new Gson().fromJson(jsn, VideoTimerHash.class);
			}
		}
		return vth;
	}
	
	static void saveVideoTimerHash( VideoTimerHash vth )
	{
		String jsn = new Gson().toJson(vth);
		jsn = ZTSPacket.Serializing.getStringZipped( jsn );
		// If compression yields null, nothing is written and the previously stored map stays in
		// place.
		if ( jsn == null )
		{
			return;
		}
		Prefs.setString( ZTSApplication.getContext(), SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS, jsn);
	}
	
	static HashMap<String, Long> videoTimerHash = null;
	public static boolean getIfVideoProviderCanProvideVideo( String prov )
	{
		VideoTimerHash vth = getVideoTimerHash();
		// An unknown provider or a stored 0 counts as available. Otherwise the gap must exceed
		// 7,200,000 ms strictly: a start at T gives false at exactly T+7,200,000 and true one
		// millisecond later.
		boolean present = vth.videoTimerHash.containsKey(prov);
		// a provider may serve a video again two hours after the last start
		if ( !present || vth.videoTimerHash.get( prov ).longValue() == 0L || 0L + vth.videoTimerHash.get( prov ).longValue() +( 2L * 60L * 60L * 1000L ) < System.currentTimeMillis() )
		{
			return true;
		}
		return false;
	}
	
	public static void videoSuccessfulStartTimer( String prov )
	{
		VideoTimerHash vth = getVideoTimerHash();
		// Overwrites any earlier stamp for the provider, so its cooldown restarts from this call.
		vth.videoTimerHash.put( prov, Long.valueOf( System.currentTimeMillis() ));
		saveVideoTimerHash( vth );

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
 	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gemsources_video, container, false);
		
		// The donate button opens the donation link. The email button shows the not-logged-in
		// notice only when no global player id is found.
		final Button btDonate = (Button) v.findViewById(R.id.btDonate);		
		btDonate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZTSPacket.showWebUrl( getActivity(), Defines.URL_DONATELINK );
			}
		});

		Button btDonateEmail = (Button) v.findViewById(R.id.btDonateEmail);		
		btDonateEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String guid = AccountFragment.getLoggedPlayerGlobalID( getActivity() );
				AccountFragment.getLoggedPlayerName( getActivity() );
				if ( guid == null )
				{
					msgNotLogged();
				}
			}
		});
		
		Button btDonateGift = (Button) v.findViewById(R.id.btDonateGift);		
		btDonateGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		Typeface font = FileManager.typefaceCreate( getActivity().getAssets(), Defines.FONT_MENU );
		Button[] btArr = new Button[]{ btDonate, btDonateEmail, btDonateGift };
		for( int i=0;i<btArr.length;i++ )
		{ 
			btArr[i].setTypeface( font );
		}
		
		
		return v;
	}
	
	public void msgNotLogged()
	{
		  // Info dialog with only an OK button, which closes it.
		  final VisualPack.ArtDialog alert = VisualPack.ArtDialog.makeArtDialog( getActivity() );
		  
		  alert.txtTitle.setText( R.string.ZTS_Information );
		  alert.txtMsg.setText( R.string.account_logged_none );
		  alert.btCancel.setVisibility( View.GONE );
		  
		  alert.btOK.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  alert.cancel();
		  }
		  });

		  alert.show();
	}

}
