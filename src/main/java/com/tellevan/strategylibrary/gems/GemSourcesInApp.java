/*
 * Shows a dialog of seven gem packs that the player can buy in-app through the Play Billing
 * library. Tapping a pack passes its product code to initiateInAppPayment, which asks the billing
 * client for that one product's details. The callback hands the first returned entry to
 * initiateInAppPaymentInternal, which launches the purchase flow. Both steps reach the billing
 * client through the host activity cast to GemSources, so the dialog must be shown from that
 * activity. A failed lookup ends in a toast, and a non-OK launch code ends in an information
 * dialog.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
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
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;
import java.util.List;

public class GemSourcesInApp extends DialogFragment{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Posts the toast to the UI thread through the host activity so it can be raised from the
	 * billing query callback. The text is shown with the application context, and getActivity()
	 * must still return the activity when this runs.
	 */
	public void safeMakeToast( final Context context, final String msg, final int duration ) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText( ZTSApplication.getContext() , msg , duration).show();
			}
		});
	}

	private void initiateInAppPayment( final String skuCode )
	{
		// The query is built for exactly one product of the in-app type, so a non-empty reply is
		// expected to hold just that product.
		List<String> list = new ArrayList<>();
		list.add(skuCode);
		SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        p.setSkusList(list)
         .setType(BillingClient.SkuType.INAPP);

        ( (GemSources)getActivity()).billingClient.querySkuDetailsAsync(
                p.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        // A null or empty list covers both a failed query and a product code the
                        // store does not return. Either way no purchase flow starts and only the
                        // toast appears.
                        if ( list != null && list.size() > 0 )
						{
							initiateInAppPaymentInternal( list.get(0) );
						}
						else
						{
							safeMakeToast( getActivity(), Lang.getString( R.string.gemsources_entrance_bt_donateGPInApp_error ) + " - Product can not be queried from Market", Toast.LENGTH_LONG );
						}
                    }
                }
        );
	}

    /**
     * Checks only the immediate result of launching the store's purchase screen. What happens to
     * the purchase afterwards is not handled in this method.
     */
    private void initiateInAppPaymentInternal(SkuDetails skuDetail) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails( skuDetail).build();

        BillingResult result = ( (GemSources)getActivity()).billingClient.launchBillingFlow( getActivity(), params);
        int responseCode = result.getResponseCode();
		String errorTitle = null;
		// Any code other than OK becomes an error title with the numeric code appended, e.g. a
		// code of 7 gives the localized error text followed by ", launchBillingFlow code:7".
		if ( responseCode != BillingClient.BillingResponseCode.OK )
		{
			errorTitle = Lang.getString( R.string.gemsources_entrance_bt_donateGPInApp_error ) + ", launchBillingFlow code:" + responseCode;
		}

		if ( errorTitle != null )// another response
		{
			final String errorText = errorTitle;
			// The dialog is built on the UI thread with its cancel button hidden, so OK, which
			// just closes it, is the only button.
			getActivity().runOnUiThread(new Runnable() { 
				  public void run() { 
						final VisualPack.ArtDialog alert = VisualPack.ArtDialog.makeArtDialog( getActivity() );
						
						alert.txtTitle.setText( R.string.ZTS_Information );
						alert.txtMsg.setText( errorText );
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
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gemsources_in_app, container);
		
		// Buttons one to seven map in order to the pack constants from DONATE_GP_IN_APP_10_GEMS up
		// to DONATE_GP_IN_APP_3200_GEMS, and each is routed through initiateInAppPayment.
		Button btGemPack1 = (Button) v.findViewById(R.id.btGemPack1);		
		btGemPack1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_10_GEMS );
			}
		});

		Button btGemPack2 = (Button) v.findViewById(R.id.btGemPack2);		
		btGemPack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_50_GEMS );
			}
		});

		Button btGemPack3 = (Button) v.findViewById(R.id.btGemPack3);		
		btGemPack3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_120_GEMS );
			}
		});

		Button btGemPack4 = (Button) v.findViewById(R.id.btGemPack4);		
		btGemPack4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_400_GEMS );
			}
		});

		Button btGemPack5 = (Button) v.findViewById(R.id.btGemPack5);		
		btGemPack5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_800_GEMS );
			}
		});

		Button btGemPack6 = (Button) v.findViewById(R.id.btGemPack6);		
		btGemPack6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_1600_GEMS );
			}
		});

		Button btGemPack7 = (Button) v.findViewById(R.id.btGemPack7);		
		btGemPack7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initiateInAppPayment( Defines.DONATE_GP_IN_APP_3200_GEMS );
			}
		});
		
		// The menu font is loaded from assets once and shared by all seven buttons.
		Typeface font = FileManager.typefaceCreate( getActivity().getAssets(), Defines.FONT_MENU );
		Button[] btArr = new Button[]{ btGemPack1, btGemPack2, btGemPack3, btGemPack4, btGemPack5, btGemPack6, btGemPack7 };
		for( int i=0;i<btArr.length;i++ )
		{ 
			btArr[i].setTypeface( font );
		}
		
		
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // The dialog uses a transparent theme and a black window background at alpha 130 of 255,
	    // about 51% opacity. It wraps its content, sits centered and closes on a touch outside it.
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
