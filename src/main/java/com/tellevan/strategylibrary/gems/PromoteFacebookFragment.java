/*
 * Lets the player share a game link on Facebook and gives gems for a successful share at most once
 * per 24 hours. onCreate initializes the SDK and creates the share dialog and the static callback
 * manager. onCreateView wires the share and cancel buttons and registers the share callback on
 * that manager. On success the reward check runs on the UI thread against the account's last-share
 * time, while cancel or error only shows a short toast.
 */
package com.tellevan.strategylibrary.gems;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.files.FileManager;

public class PromoteFacebookFragment extends Fragment {
	
	ShareDialog shareDialog;
	/**
	 * Static, so every instance shares it. Each onCreate replaces it, and the callback registered
	 * in onCreateView goes to whichever manager is current at that moment.
	 */
	static CallbackManager callbackManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized and the callback manager created here, before the share dialog
		// and the callback registration that use them.
		FacebookSdk.sdkInitialize( getActivity().getApplicationContext() );
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog( getActivity() );

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.promote_facebook, container, false);
		
		TextView tx =  (TextView) v.findViewById(R.id.txPromoteSubtext);
		// The subtext and the share button label both have the reward amount substituted into
		// their strings.
		tx.setText( ZTSPacket.repStr( getActivity(), R.string.promote_subtext_1027, Defines.GEM_REWARD_FACEBOOK_SHARE ) );
		
		Button btFbShare = (Button) v.findViewById(R.id.btFbShare);
		btFbShare.setText( ZTSPacket.repStr( getActivity(), R.string.promote_facebook_button_1027, Defines.GEM_REWARD_FACEBOOK_SHARE ) );
		btFbShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens when the share dialog cannot show link content.
				if ( ShareDialog.canShow( ShareLinkContent.class ) )
				{
					ShareLinkContent.Builder cbuilder = new ShareLinkContent.Builder();
					cbuilder.setContentUrl(Uri.parse( Defines.URL_FACEBOOK_LINK ));
					cbuilder.setImageUrl(Uri.parse( Defines.URL_FACEBOOK_IMAGE_LINK ) );
					shareDialog.show( cbuilder.build() );
				}
			}
		});
		
		Button btCancel = (Button) v.findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel finishes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});
		
		final String LOG_ID = "facebook";
		Log.e(LOG_ID, "init");
		
		// Registration relies on onCreate having already created both shareDialog and
		// callbackManager.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
			@Override
			public void onSuccess(Sharer.Result result) {
				Log.v(LOG_ID, "share success?" + result.getPostId() );
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						int stringId = R.string.facebook_share_no_gems;
						AccountDataHandler accountDataHandler = new AccountDataHandler( getActivity() );
						Long lastShare = accountDataHandler.getAccountData().rateTimeFacebook;
						// Gives gems when the player has never shared (null or 0) or when more
						// than 86,400,000 ms have passed. E.g. after a rewarded share at T, shares
						// until T+86,400,000 get the no-gems message instead.
						if ( ( lastShare == null || lastShare == 0L || 0L + System.currentTimeMillis() - lastShare.longValue() > 1000L * 60L * 60L * 24L )// if never shared or a day has gone by
								)
						{
							accountDataHandler.getAccountData().gemAdd( Defines.GEM_REWARD_FACEBOOK_SHARE, GemIncome.EGemSources.FB );
							// The new time is stored with the gems in the same save, so the next
							// 24-hour window starts from this share.
							accountDataHandler.getAccountData().rateTimeFacebook = System.currentTimeMillis();
							accountDataHandler.saveAccountData();
							stringId = R.string.facebook_share_gems;
						}
							
						
						final VisualPack.ArtDialog alert = VisualPack.ArtDialog.makeArtDialog( getActivity() );
						alert.txtTitle.setText( R.string.ZTS_Information );
							
							
						alert.txtMsg.setText( stringId );
						alert.btCancel.setVisibility( View.GONE );
						
						alert.btOK.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.cancel();
							}
						});

						alert.show(); 
					}
				});
			}
	
			@Override
			public void onCancel() {
				Log.v(LOG_ID, "share cancel");
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText( getActivity() , R.string.facebook_share_cancel, Toast.LENGTH_SHORT).show();
					}
				});
			};
	
			@Override
			public void onError(FacebookException error) {
				Log.v(LOG_ID, "share exception");
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText( getActivity() , R.string.facebook_share_error, Toast.LENGTH_SHORT).show();
					}
				});
			}});
		
		// The menu font is loaded once and applied to both buttons.
		Typeface font = FileManager.typefaceCreate( getActivity().getAssets(), Defines.FONT_MENU );
		Button[] btArr = new Button[]{ btFbShare, btCancel };
		for( int i=0;i<btArr.length;i++ )
			btArr[i].setTypeface( font );
		
		return v;
	}
}
