/*
 * Shows a donation screen with three buttons. One opens the donation web link. One writes an email
 * whose subject holds the logged-in player's name and global ID. One asks the server for gifts
 * waiting for that player. The gift request runs in the netGifts background task. It reads the
 * JSON reply, turns the success string into an ENetGiftsResult, and then, on the UI thread, adds
 * any gems to the account data, saves it and shows a dialog.
 */
package com.tellevan.strategylibrary.gems;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DonateFragment extends Fragment {

	/**
	 * Each value is matched by name against the success field of the server reply in
	 * getENetGiftsResultFromString.
	 */
	enum ENetGiftsResult {
		OK_GOT,
		OK_CLEARED,
		BAD_USER,
		NO_NET_CONNECTION
	}
	
	/**
	 * The result is left null when the reply is empty or cannot be parsed, and onPostExecute then
	 * treats it as BAD_USER. The gems field defaults to 0.
	 */
	class NetGiftsResult {
		ENetGiftsResult result;
		int gems;
		String data;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView;
       	rootView = inflater.inflate(R.layout.donate, container, false);

		Button button = (Button) rootView.findViewById(R.id.btDonate);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATELINK);
			}
		});
		
        button = (Button) rootView.findViewById(R.id.btDonateEmail);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// A null global ID means no player is logged in. In that case no email is composed
				// and the not-logged dialog is shown instead.
				String globalName = AccountFragment.getLoggedPlayerGlobalID(getActivity());
				String gamerName = AccountFragment.getLoggedPlayerName(getActivity());
				if (globalName != null) {
					String subj = Defines.APP_PREFIX + " DONATION! from  " + gamerName + "(" + globalName + ")";
	    			ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS}, subj, "Hello developer! " +
																"\n\nI gave you donation:" +
																"\n<Please write here the sender name you used to donate>" +
																"\nplease send me the gift for it" +
																"\n\nThanks!" +
																"\n");
				} else {
					msgNotLogged();
				}
			}
		});
		
        button = (Button) rootView.findViewById(R.id.btDonateGift);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				String globalName = AccountFragment.getLoggedPlayerGlobalID(getActivity());
				// A msg of 0 means every precheck passed. The network is checked first, so a
				// player who is offline and also logged out sees only the network message.
				int msg = 0;
				
				boolean online = ZTSPacket.isInternetConnected(getActivity(), false);
				if (!online) {
					msg = R.string.account_fail_net_precheck_error;
				} else if (globalName == null) {
					msg = R.string.account_logged_none;
				}
				if (msg != 0) {
					final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(msg);

					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.cancel();
						}
					});
					dialog.show();
				} else {
					// The global ID is passed as the single parameter, which doInBackground reads
					// as uid[0].
					netGifts ng = new netGifts(DonateFragment.this);
					ng.execute(globalName);
				}
			}
		});

        // The same three buttons are looked up again only to give them the menu font.
        Typeface tf = FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU);
		Button btLoc[] = new Button[]{
				(Button) rootView.findViewById(R.id.btDonate),
				(Button) rootView.findViewById(R.id.btDonateEmail),
				(Button) rootView.findViewById(R.id.btDonateGift)
		};
		for (Button b:btLoc) {
			b.setTypeface(tf);
		}
		
        return rootView;
    }

	/**
	 * Shows an information dialog with the cancel button hidden, and its OK button just closes it.
	 */
	public void msgNotLogged() {
		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
		dialog.txtTitle.setText(R.string.ZTS_Information);
		dialog.txtMsg.setText(R.string.account_logged_none);

		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	
	/**
	 * doInBackground does the HTTP call off the UI thread. Its NetGiftsResult is handed to
	 * onPostExecute, which runs on the UI thread and may update the account and show dialogs
	 * there.
	 */
	class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
		private Exception exception;
		private DonateFragment donateFragment;
		
		public netGifts(DonateFragment donateFragment) {
			this.donateFragment = donateFragment;
		}

		protected void onPostExecute(NetGiftsResult res) {
			String msg = "";
			
			// BAD_USER, and a null result mapped to it, leave msg empty, so the dialog shows no
			// text.
			switch (res.result != null ? res.result : ENetGiftsResult.BAD_USER) {
			case BAD_USER:
				break;
			case NO_NET_CONNECTION:
                msg = Lang.getString(R.string.account_fail_net);
				break;
			case OK_CLEARED:
			case OK_GOT:
				// OK_GOT and OK_CLEARED are handled the same way. For example, gems 50 puts 50
				// into the message and adds 50 gems through gemAddFromDonation before saving. With
				// gems 0 the no-gem message is shown and the account is not changed.
				if (res.gems > 0) {
					msg = ZTSPacket.repStr(Lang.getString(R.string.donate_gift_got_n_cleared), res.gems);
					
					AccountDataHandler accountDataHandler = new AccountDataHandler(getActivity());
					accountDataHandler.getAccountData().gemAddFromDonation(res.gems);
					accountDataHandler.saveAccountData();
				} else {
					msg = Lang.getString(R.string.donate_gift_got_n_cleared_no_gem);
				}
				break;
			default:
				break;
			}

			// The account update above has already run by this point. This check only skips the
			// dialog when the activity is no longer alive.
			if (!Tools.isActivityAlive(getActivity()))
				return;
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
			dialog.txtTitle.setText(R.string.ZTS_Information);
			dialog.txtMsg.setText(msg);
			
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.cancel();
				}
			});
			dialog.show();
		}

		/**
		 * Gson fills these fields by name from the JSON reply. Fields missing from the reply stay
		 * null, and the gems count comes as a string.
		 */
		class ResultingGifts {
			String success;
			String gems;
			String data;
		}
		
		protected NetGiftsResult doInBackground(String... uid) {
			final String playerUID = uid[0];
			NetGiftsResult result = new NetGiftsResult();

		    BufferedReader reader = null;
		    HttpURLConnection c = null;

            try {
		        final String data_task = "GET_AND_CLEAR";
		        final String data_uid = playerUID;
		        final String data_project = Defines.APP_PREFIX;

		        // The request sends the task, the player uid and the project prefix as GET query
		        // parameters.
		        URL url = new URL(Defines.SERVER_BASE + "/aos/account_gift_receive.php" + "?task=" + data_task + "&uid=" + data_uid + "&project=" + data_project);
	            c = (HttpURLConnection) url.openConnection();
		        c.setRequestMethod("GET");
		        c.setDoOutput(true);
		        // A SocketTimeoutException from this call is caught below and reported as
		        // NO_NET_CONNECTION.
		        c.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
		        c.connect();
		        reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
		        StringBuilder buf = new StringBuilder();
		        String line;
		        // readLine strips line breaks, so the reply is joined into a single string before
		        // it is parsed.
		        while ((line = reader.readLine()) != null) {
		            buf.append(line);
		        }
		        final String ret = buf.toString();
				Log.v("GETGIFT", "return:" + ret);
				
		        Gson gson = new Gson(); 
		        ResultingGifts gifts = gson.fromJson(ret, ResultingGifts.class);
		        // An empty reply makes Gson return null, so the result goes back with a null
		        // result, which is shown as BAD_USER.
		        if (gifts == null)
		        	return result;
		        Log.v("GETGIFT", "return s:" + gifts.success);
		        Log.v("GETGIFT", "return g:" + gifts.gems);
		        
				// A success value that matches no enum name gives null here, which also ends up as
				// BAD_USER.
				result.result = getENetGiftsResultFromString(gifts.success);
				result.gems = 0;
				
				// A numeric string such as "25" gives 25. A value that cannot be parsed is ignored
				// and leaves 0.
				if (gifts.gems != null) {
					try {
					result.gems = Integer.valueOf(gifts.gems);
					} catch(Exception e) {
					}
				}
				result.data = gifts.data;
			} catch (JsonParseException e) {
				// not a gift answer: result stays empty, shown as BAD_USER
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is a subclass of IOException, so it is caught first. Both
				// end up as NO_NET_CONNECTION.
				result.result = ENetGiftsResult.NO_NET_CONNECTION;
			}
            catch (IOException e1) {
            	//will return no connection as we had problem with IO
				result.result = ENetGiftsResult.NO_NET_CONNECTION;
		    } finally {
		        // The reader is closed and the connection dropped on every path, including after
		        // exceptions. Errors while closing are ignored.
		        if (reader != null) {          
		            try {
		                reader.close();
		            } catch (IOException e) {
		            }
		        }  
		        if (c != null) { 
		        	try {
		        		c.disconnect();
		        	} catch (Exception e) {
		        	}
		        }
		    }

		    return result;
		}
	}

	/**
	 * Compares each enum name with s using ZTSPacket.cmpString and returns the first match, or
	 * null if none match.
	 */
	public ENetGiftsResult getENetGiftsResultFromString(String s) {
		for(ENetGiftsResult enetGifts : ENetGiftsResult.values()) {
			Log.v("ENUMING", "enumval?:" + enetGifts.name() + " ? " + s);

			if (ZTSPacket.cmpString(enetGifts.name(), s)) {
				return enetGifts;
			}
		}
		return null;
	}
	
	
}
