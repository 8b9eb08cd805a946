/*
 * Builds the screen that lists the ways to earn gems and wires each button to its action: starting
 * activities, showing dialogs, opening a link, playing a rewarded AppLovin video or showing a
 * Pollfish survey. onCreateView calls the addButton methods, each of which finds its view in the
 * inflated layout, attaches a listener and returns the button. addButtonMarket and addButtonMyApps
 * also store the two check-mark image fields that onResume refreshes, so onResume relies on
 * onCreateView having run first. Rewards from videos, surveys and server gifts are credited the
 * same way: create an AccountDataHandler, add gems with a source tag, then save. The nested
 * netGifts task fetches a user's pending gifts over HTTP, parses the JSON reply with Gson, and on
 * the UI thread credits the gems and reports the outcome in a dialog.
 */
package com.tellevan.strategylibrary.gems;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.library.zts.ZTSPacket;
import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.gift.GiftPromoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Of the three Pollfish listeners implemented here, the closed and not-available callbacks show an
 * information dialog naming the event, and the not-eligible callback does nothing.
 */
public class GemSourcesFragment extends Fragment implements PollfishClosedListener, PollfishSurveyNotAvailableListener, PollfishUserNotEligibleListener {

    /**
     * Check mark beside the market review entry; assigned in addButtonMarket and switched to the
     * checked drawable by updateCheckBoxMarket.
     */
    ImageView checkBoxMarket;
    /**
     * Check mark beside the my-apps entry; assigned in addButtonMyApps before the feature flag is
     * tested, so it is set whether or not the entry is shown.
     */
    ImageView checkBoxApps;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate any custom layout
        View view = inflater.inflate(R.layout.gemsources, container, false);

        // These calls also collect the buttons for the typeface loop below, which needs every one
        // of them to be non-null.
        Button btDonate = addButtonDonate(view);
        Button btDonateGP = addButtonDonateGP(view);
        Button btDonateInApp = addButtonDonateInApp(view);
        // Only one of the two Google Play donation buttons is visible, chosen by the build flag:
        // the in-app purchase dialog when it is set, the external link dialog otherwise.
        if(Defines.DONATE_GP_IN_APP) {
            btDonateGP.setVisibility(View.GONE);
            btDonateInApp.setVisibility(View.VISIBLE);
        }
        else {
            btDonateGP.setVisibility(View.VISIBLE);
            btDonateInApp.setVisibility(View.GONE);
        }

        Button btPromote = addButtonPromote(view);
        Button btInvites = addButtonInvite(view);

        Button btVideo = addButtonVideo(view);
        Button btMyApps = addButtonMyApps(view);
        Button btMarket = addButtonMarket(view);
        Button btPollfish = addButtonPollfish(view);
        Button btPromo = addButtonPromo(view);

        // Buttons that their addButton method hid with GONE are still in this array and receive
        // the typeface as well.
        Typeface tfButtons = FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU);
        Button [] buttonSet = {
                btDonate,
                btPromote,
                btInvites,

                btDonateGP,
                btDonateInApp,
                btMarket,

                btVideo,
                btMyApps,
                btPollfish,
                btPromo
        };
        for(Button b:buttonSet){
            b.setTypeface(tfButtons);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing here picks up rewards recorded while the fragment was paused; both updates
        // can only switch a mark to checked and never back to unchecked.
        updateCheckBoxMarket();
        updateCheckBoxApps();

    }

    public Button addButtonDonateInApp(View view){
        final Button btDonateGPInApp = (Button)view.findViewById(R.id.btDonateGPInApp);
        btDonateGPInApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown through the activity's platform FragmentManager, not through
                // the androidx fragment manager that owns this fragment.
                GemSourcesInApp dialog = new GemSourcesInApp();
                dialog.setRetainInstance(true); // keeps the dialog alive across screen rotation
                dialog.show(getActivity().getFragmentManager(), "tag");
            }
        });
        return btDonateGPInApp;
    }

    public Button addButtonDonateGP(View view){
        final Button btDonateGP = (Button)view.findViewById(R.id.btDonateGP);
        btDonateGP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An OK-only dialog explains the donation; OK opens Defines.URL_DONATE_GP_LINK
                // through ZTSPacket.showWebUrl and then closes the dialog.
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                dialog.txtTitle.setText(R.string.gemsources_entrance_bt_donateGP);
                dialog.txtMsg.setText(R.string.gemsources_entrance_bt_donateGP_txt);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATE_GP_LINK);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        return btDonateGP;
    }

    public Button addButtonDonate(View view){
        final Button btDonate = (Button)view.findViewById(R.id.btDonate);
        btDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Donate.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if a Donate activity is already in the task, the
                // activities above it are finished and it is brought forward instead of a second
                // copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        return btDonate;
    }

    public Button addButtonMarket(View view){
        final Button btMarket = (Button)view.findViewById(R.id.btMarket);
        this.checkBoxMarket = (ImageView) view.findViewById(R.id.checkBoxMarket);
        btMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the review flow reports that it has finished, the check mark is
                // re-evaluated from the stored account data rather than being set unconditionally.
                GemsourceCallManager.callMarketReview(getActivity(), new GemsourceCallManager.OnMarketReviewFinishedListener() {
                    @Override
                    public void onMarketReviewFinished() {
                        updateCheckBoxMarket();
                    }
                });
            }
        });
        return btMarket;
    }

    /**
     * A fresh AccountDataHandler is read each time; if the review is not rewarded, the image keeps
     * whatever drawable it already has.
     */
    private void updateCheckBoxMarket(){
        AccountDataHandler adh = new AccountDataHandler();
        if(GemsourceCallManager.isMarketReviewRewarded(adh)) {
            this.checkBoxMarket.setImageResource(R.drawable.checkmark_check);
        }
    }

    public Button addButtonMyApps(View view) {
        final Button btMyApps = (Button) view.findViewById(R.id.btMyApps);
        this.checkBoxApps = (ImageView) view.findViewById(R.id.checkBoxApps);

        // When the app has no my-apps gem source, the button, its check mark and both text views
        // are hidden and no click listener is attached.
        if (Defines.hasGemSourceMyApps()){
            btMyApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final GemSourcesMyApps dialog = GemSourcesMyApps.callMyAppsDialog(getActivity());
                    // The dialog receives a back reference to this fragment after callMyAppsDialog
                    // has created it.
                    dialog.gemSourcesFragment = GemSourcesFragment.this;
                }
            });
        }
        else{
            btMyApps.setVisibility(View.GONE);
            view.findViewById(R.id.checkBoxApps).setVisibility(View.GONE);
            view.findViewById(R.id.txMyApps).setVisibility(View.GONE);
            view.findViewById(R.id.txMyAppsTitle).setVisibility(View.GONE);
        }
        return btMyApps;
    }

    public void updateCheckBoxApps(){
        if(Defines.hasGemSourceMyApps()) {
            // The outer flag check keeps this from running when the entry is hidden; the mark
            // turns checked only when isAllOfMyAppRewarded returns true.
            if (GemSourcesMyApps.isAllOfMyAppRewarded(null)) {
                this.checkBoxApps.setImageResource(R.drawable.checkmark_check);
            }
        }
    }

    // video
    public Button addButtonVideo(View view){
        // The original label is captured once so the countdown can append to it and later restore
        // it exactly.
        final Button btVideo = (Button)view.findViewById(R.id.btVideo);
        final String btVideoTxt = btVideo.getText().toString();
        final Timer timer = new Timer();
        // The task first runs at once and then every 1000 ms. With cnt starting at 5, the label
        // reads "(5)", "(4)" down to "(1)" over the first five runs. The sixth run, about five
        // seconds in, restores the plain text and cancels the timer.
        timer.scheduleAtFixedRate(new TimerTask() {
            int cnt = 5;
            @Override
            public void run() {
                String s = null;
                if(cnt == 0) {
                    s = btVideoTxt; // restores the original text
                    timer.cancel();
                }
                else{
                    // For example, a label "Video" with cnt 3 becomes "Video(3)".
                    s = btVideoTxt + "(" + cnt+")";
                    cnt--;
                }

                // Timer tasks run on a background thread, so the text change is posted to the UI
                // thread. The empty catch absorbs the exception thrown when getActivity() returns
                // null because the fragment has been detached.
                try {
                    final String finalS = s;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btVideo.setText(finalS);
                        }
                    });
                }
                catch(Exception exc) { }
            }
        }, 0, 1000);

        // Without AppLovin, the video button, its check mark and its two text views are hidden,
        // and no ad is created or preloaded.
        if(Defines.needAdAppLovin()) {
            // One incentivized interstitial is created per inflated view and preloaded
            // immediately, so an ad may already be ready when the user taps. The same instance is
            // reloaded after each viewing.
            final AppLovinIncentivizedInterstitial myIncent = AppLovinIncentivizedInterstitial.create(getActivity());
            myIncent.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Log.e("VIDEO", "received!");
                }

                @Override
                public void failedToReceiveAd(int i) {
                    // msgID stays 0 for any code other than the two listed, which selects the
                    // generic failure text with the raw code appended; for example, code 3 gives
                    // the generic message followed by "3".
                    int msgID = 0;
                    /* 204 	-1009
		    	    No videos could be found for the current user.
                    No network available. Check internet connection. */
                    if(i == 204)
                        msgID = R.string.gemsources_entrance_video_no_more;
                    else if (i == -1009)
                        msgID = R.string.gemsources_entrance_video_no_net;

                    // The load can fail after the user has left the screen; the check keeps a
                    // Toast from being built on an activity that is no longer alive.
                    if(Tools.isActivityAlive(getActivity())) {
                        if (msgID > 0) {
                            Toast.makeText(getActivity(), msgID, Toast.LENGTH_LONG).show();
                            Log.e("VIDEO", "fail receive code: " + i + " msg:" + Lang.getString(msgID));
                        } else {
                            Toast.makeText(getActivity(), Lang.getString(R.string.gemsources_entrance_video_fail) + i, Toast.LENGTH_LONG).show();
                            Log.e("VIDEO", "fail receive code: " + i);
                        }
                    }
                }
            });

            btVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLovinAdRewardListener rewardListener = new AppLovinAdRewardListener() {
                        @Override
                        public void userRewardVerified(final AppLovinAd appLovinAd, final Map map) {
                            AccountDataHandler adh = new AccountDataHandler(getActivity());
                            adh.getAccountData().gemAdd(1, GemIncome.EGemSources.VID);
                            adh.saveAccountData();
                            GemSourcesVideoFragment.videoSuccessfulStartTimer(Defines.APP_AD_APPLOVIN_PRODUCT_KEY);
                            Log.e("VIDEO", "gem added!");
                        }
                        @Override
                        public void userOverQuota(AppLovinAd appLovinAd, Map map) {
                            Log.e("VIDEO", "exceeded quota");
                        }
                        @Override
                        public void userRewardRejected(final AppLovinAd appLovinAd, final Map map) {
                            Log.e("VIDEO", "reward rejected");
                        }
                        @Override
                        public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
                            Log.e("VIDEO", "validation falied");
                        }
                    };
                    AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {
                        @Override
                        public void adDisplayed(AppLovinAd appLovinAd) {
                            Log.e("VIDEO", "displaying");
                        }

                        @Override
                        public void adHidden(AppLovinAd appLovinAd) {
                            // The reload after the ad closes passes no listener, so a failure to
                            // fetch the next ad produces no toast.
                            myIncent.preload(null);
                            Log.e("VIDEO", "hidden, loading next");
                        }
                    };

                    // An ad is shown only when one is loaded and GemSourcesVideoFragment allows
                    // this provider; otherwise the user is asked to wait.
                    if (myIncent.isAdReadyToDisplay() && GemSourcesVideoFragment.getIfVideoProviderCanProvideVideo(Defines.APP_AD_APPLOVIN_PRODUCT_KEY)) {
                         // The third argument is the video playback listener slot, left empty
                         // because only reward and display events are handled.
                         myIncent.show(getActivity(), rewardListener, null, displayListener);
                    } else {
                        // Handle no ad being available.
                        Toast.makeText(getActivity(), R.string.gemsources_entrance_video_wait_more1, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else{
            btVideo.setVisibility(View.GONE);
            view.findViewById(R.id.checkBoxVideo).setVisibility(View.GONE);
            view.findViewById(R.id.txVideo).setVisibility(View.GONE);
            view.findViewById(R.id.txVideoTitle).setVisibility(View.GONE);
        }
        return btVideo;
    }

    public Button addButtonPromote(View view){
        final Button btPromote = (Button)view.findViewById(R.id.btPromote);
        btPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Promote.class);
                // Same CLEAR_TOP behaviour as the Donate button: an existing Promote activity is
                // reused instead of being stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        return btPromote;
    }

    public Button addButtonInvite(View view){
        final Button btInvites = (Button)view.findViewById(R.id.btInvites);
        btInvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteListActivity.startInviteListActivity(getActivity());
            }
        });

        return btInvites;
    }

    /**
     * Shows an OK-only information dialog saying that no account is logged in; OK only closes it.
     */
    public void msgNotLogged(){
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
        dialog.txtTitle.setText(R.string.ZTS_Information);
        dialog.txtMsg.setText(R.string.account_logged_none);
        dialog.btCancel.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Walks the enum values in declaration order and compares each name with s through
     * ZTSPacket.cmpString, logging each comparison at verbose level. It returns null when nothing
     * matches, and onPostExecute treats null like BAD_USER.
     */
    public ENetGiftsResult getENetGiftsResultFromString (String s){
        for (ENetGiftsResult e : ENetGiftsResult.values()) {
            Log.v("ENUMING", "enumval?:"+e.name() + " ? " + s);
            if(ZTSPacket.cmpString(e.name(), s))
                return e;
        }
        return null;
    }

    /**
     * Carries the outcome from the background thread to onPostExecute. result stays null when the
     * reply cannot be parsed, and gems keeps its default 0.
     */
    class NetGiftsResult{
        ENetGiftsResult result;
        int gems;
        String data; // not evaluated yet
    }

    /**
     * OK_GOT and OK_CLEARED are handled alike, and BAD_USER gives an empty message.
     * NO_NET_CONNECTION is never read from the server reply; doInBackground sets it itself on
     * network errors.
     */
    enum ENetGiftsResult
    {
        OK_GOT,
        OK_CLEARED,
        BAD_USER,
        NO_NET_CONNECTION
    }

    /**
     * Async Task that fetches and clears the gem gifts waiting for a user
     * Parameters: user id
     */
    class netGifts extends AsyncTask<String, Void, NetGiftsResult> {
        private Exception exception;
        private GemSourcesFragment donateFragment;

        public netGifts(GemSourcesFragment donateFragment) {
            super();
            this.donateFragment = donateFragment;
        }

        @Override
        protected void onPostExecute(NetGiftsResult result) {

            String gemsWonMsg = "";

            // Switching on a null enum would throw NullPointerException, so a missing result is
            // mapped to BAD_USER, which falls through to default.
            switch (result.result != null ? result.result : ENetGiftsResult.BAD_USER) {
                case OK_GOT:
                case OK_CLEARED:
                    // For example, a server gems value of "3" puts 3 into the message through
                    // repStr and credits 3 gems tagged DEVGIFT. A value of 0, or one that failed
                    // to parse, gives the no-gem text instead.
                    if (result.gems > 0) {
                        gemsWonMsg = ZTSPacket.repStr(Lang.getString(R.string.donate_gift_got_n_cleared), result.gems);
                        // The gems are credited and saved before the activity-alive check below.
                        AccountDataHandler adh = new AccountDataHandler(getActivity());
                        adh.getAccountData().gemAdd(result.gems, GemIncome.EGemSources.DEVGIFT);
                        adh.saveAccountData();
                    } else
                        gemsWonMsg = Lang.getString(R.string.donate_gift_got_n_cleared_no_gem);
                    break;
                case NO_NET_CONNECTION:
                    gemsWonMsg = Lang.getString(R.string.account_fail_net);
                    break;
                default:
                    break;
            }


            // The task can finish after the screen has closed, so the dialog is skipped then. For
            // BAD_USER or an unknown result the dialog still appears, with an empty message.
            if (!Tools.isActivityAlive(getActivity()))
                return;
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            dialog.txtTitle.setText(R.string.ZTS_Information);
            dialog.txtMsg.setText(gemsWonMsg);
            dialog.btCancel.setVisibility(View.GONE);
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }

        /**
         * Gson fills these fields from the JSON keys of the same names, and absent keys leave them
         * null. gems arrives as a string and is converted in doInBackground.
         */
        class ResultingGifts{
            String success;
            String gems;
            String data;
        }

        @Override
        protected NetGiftsResult doInBackground(String... params) {
            // params[0] is the user id, appended unchanged to the query string together with
            // Defines.APP_PREFIX as the project.
            String uid = params[0];

            NetGiftsResult result = new NetGiftsResult();

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                //Create a URL object holding our url

                URL url = new URL(Defines.SERVER_BASE + "/aos/account_gift_receive.php?task=GET_AND_CLEAR&uid=" + uid + "&project=" + Defines.APP_PREFIX);
                //Create a connection
                urlConnection = (HttpURLConnection) url.openConnection();
                //Set methods and timeouts
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                // This bounds only the connection phase; a SocketTimeoutException from it becomes
                // NO_NET_CONNECTION below.
                urlConnection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
                //Connect to our url
                urlConnection.connect();
                //Create a new InputStreamReader
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                //Read Server Response
                String returning = "";
                String s;
                // Lines are joined without separators, which does not affect parsing because
                // newlines are only whitespace in JSON.
                while((s = reader.readLine()) != null) {
                    //Append Server Response To Content String
                    returning += s;
                }

                Log.v("GETGIFT", "return:"+returning);

                // Gson returns null for an empty reply, so the check returns the result with a
                // null outcome, which leads to the empty BAD_USER dialog.
                ResultingGifts returningObject = new Gson().fromJson(returning, ResultingGifts.class);
                if (returningObject == null)
                    return result;
                Log.v("GETGIFT", "return s:"+returningObject.success);
                Log.v("GETGIFT", "return g:"+returningObject.gems);

                result.result = getENetGiftsResultFromString(returningObject.success);
                // gems defaults to 0. A non-numeric string makes Integer.valueOf throw
                // NumberFormatException, which is swallowed; for example "5" gives 5 and "five"
                // leaves 0.
                result.gems = 0;

                if(returningObject.gems != null) {
                    try {
                        result.gems = Integer.valueOf(returningObject.gems);
                    } catch (Exception e) {
                    }
                }

                result.data = returningObject.data;

                return result;
            }
            catch (JsonParseException e) {
                return result;
            }
            catch (SocketTimeoutException e) {
                result.result = ENetGiftsResult.NO_NET_CONNECTION;
                return result;
            } catch (IOException e) {
                result.result = ENetGiftsResult.NO_NET_CONNECTION;
                return result;
            }
            finally {
                // The finally block closes the reader and disconnects on every path, including the
                // early returns, and ignores errors from either step.
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (IOException e) {
                    }
                }
                if(urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Users who are not eligible for a survey get no feedback.
     */
    @Override
    public void onUserNotEligible() {
    }

    public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice){
        this.showPollfishDialog("onPollfishSurveyReceived");
    }

    @Override
    public void onPollfishClosed(){
        this.showPollfishDialog("onPollfishClosed");
    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        this.showPollfishDialog("onPollfishSurveyNotAvailable");
    }

    /**
     * The dialog is posted through runOnUiThread so callers on any thread can use this. The text
     * is "Pollfish:" followed by addMsg, for example "Pollfish:onPollfishClosed".
     */
    private void showPollfishDialog(final String addMsg){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                dialog.txtTitle.setText(R.string.ZTS_Information);
                dialog.txtMsg.setText("Pollfish:" + addMsg);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
            });
    }

    /// PROMO
    private Button addButtonPromo(View view){
        final Button btPromo = (Button)view.findViewById(R.id.btPromo);
        btPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All promo behaviour is delegated to GiftPromoManager with the current activity.
                GiftPromoManager.promoClicking(getActivity());
            }
        });

        return btPromo;
    }


    private Button addButtonPollfish(View view){
        final Button btPollfish = (Button)view.findViewById(R.id.btPollfish);
        // When Pollfish is not needed, the button keeps its layout state and gets no listener; it
        // is not hidden like the video and my-apps entries.
        if(Defines.needAdPollfish()) {
            btPollfish.setEnabled(true);
            btPollfish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "..." toast gives immediate feedback while the survey is initialised.
                    Toast.makeText(getActivity(), "...", Toast.LENGTH_LONG).show();

                    // Custom mode is enabled, and the survey is opened explicitly with
                    // PollFish.show right after initialisation rather than waiting for the user to
                    // open an indicator.
                    PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder(Defines.APP_AD_POLLFISH_PRODUCT_KEY)
                            .indicatorPadding(5)
                            .customMode(true)
                            .releaseMode(true)
                            .build();

                    paramsBuilder.pollfishCompletedSurveyListener(new PollfishCompletedSurveyListener() {
                        @Override
                        public void onPollfishSurveyCompleted(SurveyInfo surveyInfo) {
                            // A completed survey shows the payment text in the Pollfish dialog and
                            // then credits 2 gems tagged SRV, saving right away.
                            String msg = Lang.getString(R.string.gemsources_entrance_pollfish_pay_gem);
                            GemSourcesFragment.this.showPollfishDialog(msg);

                            AccountDataHandler adh = new AccountDataHandler(GemSourcesFragment.this.getActivity());
                            adh.getAccountData().gemAdd(2, GemIncome.EGemSources.SRV);
                            adh.saveAccountData();

                        }
                    });

                    // initWith must come before show so that the parameters, including the
                    // completion listener, are in place when the survey opens.
                    PollFish.initWith(getActivity(), paramsBuilder);

                    PollFish.show();


                }
            });
        }
        return btPollfish;
    }
}
