/*
 * Robolectric tests of the gem sources screen. Each test opens the screen, presses a button, and
 * drives the dialog or activity that button leads to. It then checks the message shown, through ok
 * or a toast, and the change in the account's gem count. The static helpers build activities and
 * click, then drain the main looper so that posted work has run before any count is read. The two
 * gift tests run a ServerStandIn on the port of Defines.SERVER_BASE and stop it in a finally
 * block.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.AccountServerTest.ok;
import static com.tellevan.strategylibrary.AccountServerTest.str;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.android.billingclient.api.Purchase;
import com.facebook.share.widget.ShareDialog;
import com.library.zts.ZTSPacket;
import com.pollfish.classes.SurveyInfo;
import com.pollfish.main.PollFish;
import com.tellevan.strategylibrary.gems.Donate;
import com.tellevan.strategylibrary.gems.GemSources;
import com.tellevan.strategylibrary.gems.Promote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

/** the gem sources screen and the screens and dialogs its buttons open */
@RunWith(RobolectricTestRunner.class)
public class GemsSourcesTest {

	@Before
	public void fresh() {
		AccountServerTest.freshAccount();
	}

	/**
	 * Runs every task queued on the main looper. Results that clicked code posts there only take
	 * effect once this has drained it, so counts and dialogs are read after idle.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a new AccountDataHandler on each read instead of holding one, so the count is
	 * whatever that handler loads at that moment.
	 */
	static int gems() {
		return new AccountDataHandler().getAccountData().gemCount;
	}

	/**
	 * setup() creates, starts and resumes the activity, and idle then runs the work it posted
	 * while being created.
	 */
	static GemSources screen() {
		GemSources a = Robolectric.buildActivity(GemSources.class).setup().get();
		idle();
		return a;
	}

	/** the button of the dialog that the screen's button opens */
	static View dialogButton(Activity a, int screenButton, int button) {
		a.findViewById(screenButton).performClick();
		idle();
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag("tag")).getDialog().findViewById(button);
	}

	/**
	 * The click only records the intent in the shadow. getNextStartedActivity returns the oldest
	 * intent not yet read, so an earlier start that was never read would be built instead of this
	 * one.
	 */
	static <T extends Activity> ActivityController<T> started(Activity a, int button, Class<T> screen) {
		a.findViewById(button).performClick();
		ActivityController<T> t = Robolectric.buildActivity(screen, shadowOf(a).getNextStartedActivity()).setup();
		idle();
		return t;
	}

	static <T extends Activity> T opened(Activity a, int button, Class<T> screen) {
		return started(a, button, screen).get();
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	@Test
	public void boughtPackIsConsumedAndCreditedOnce() throws Exception {
		GemSources a = screen();
		int before = gems();
		BillingClient.testPurchase(Defines.DONATE_GP_IN_APP_50_GEMS, Purchase.PurchaseState.PURCHASED);
		View pack = dialogButton(a, R.id.btDonateGPInApp, R.id.btGemPack2);
		click(pack);
		ok(ZTSPacket.repStr(a, R.string.gemsources_entrance_bt_donateGPInApp_success, 50));
		assertEquals(before + 50, gems());
		// Pressing the pack again and reopening the screen must leave the count at before + 50, so
		// the one purchase is credited only once.
		click(pack);
		screen();
		assertEquals(before + 50, gems());
	}

	@Test
	public void withNoPurchaseNothingIsCredited() {
		GemSources a = screen();
		int before = gems();
		// No purchase was arranged through BillingClient.testPurchase in this test, so the pack
		// ends in the canceled toast and no gems are added.
		click(dialogButton(a, R.id.btDonateGPInApp, R.id.btGemPack7));
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
		assertEquals(before, gems());
	}

	static void share(Promote p, String postId, int message) throws Exception {
		ShareDialog.testShareSucceeds(postId);
		click(p.findViewById(R.id.btFbShare));
		ok(str(message));
	}

	@Test
	public void facebookShareIsRewardedOnceADay() throws Exception {
		Promote p = opened(screen(), R.id.btPromote, Promote.class);
		int before = gems();
		share(p, "post1", R.string.facebook_share_gems);
		share(p, "post2", R.string.facebook_share_no_gems);
		assertEquals(before + Defines.GEM_REWARD_FACEBOOK_SHARE, gems());
		AccountDataHandler adh = new AccountDataHandler();
		// Moves the last rewarded share back 25 hours, which is more than a day, and saves it so
		// the screen reads the older time; the third share pays again.
		adh.getAccountData().rateTimeFacebook -= 25 * 3600000L;
		adh.saveAccountData();
		share(p, "post3", R.string.facebook_share_gems);
		assertEquals(before + 2 * Defines.GEM_REWARD_FACEBOOK_SHARE, gems());
	}

	@Test
	public void installedAppIsRewardedOnce() throws Exception {
		GemSources a = screen();
		int before = gems();
		View app = dialogButton(a, R.id.btMyApps, R.id.btMyApp1);
		click(app);
		// Before the package is installed the press shows the error and credits nothing.
		ok(str(R.string.gemsources_myapps_err));
		PackageInfo info = new PackageInfo();
		// Only the package name of the first entry of Defines.gemSourceMyApps is registered with
		// the shadow package manager.
		info.packageName = Defines.gemSourceMyApps[0].apk;
		shadowOf(a.getPackageManager()).installPackage(info);
		click(app);
		ok(ZTSPacket.repStr(a, R.string.gemsources_myapps_ok, Defines.GEM_REWARD_MY_APP_INSTALL));
		click(app);
		ok(str(R.string.gemsources_myapps_already));
		assertEquals(before + Defines.GEM_REWARD_MY_APP_INSTALL, gems());
	}

	@Test
	public void videoSurveyAndStoreReviewGiveTheirGems() throws Exception {
		AppLovinIncentivizedInterstitial.testProvideAd();
		GemSources a = screen();
		int before = gems();
		click(a.findViewById(R.id.btVideo));
		click(a.findViewById(R.id.btVideo));
		assertEquals(str(R.string.gemsources_entrance_video_wait_more1), ShadowToast.getTextOfLatestToast());
		PollFish.testProvideSurvey(new SurveyInfo());
		click(a.findViewById(R.id.btPollfish));
		ok("Pollfish:" + str(R.string.gemsources_entrance_pollfish_pay_gem));
		click(a.findViewById(R.id.btMarket));
		click(a.findViewById(R.id.btMarket));
		// The expected total adds 1 and 2 and then the review reward once, even though the market
		// button was pressed twice.
		assertEquals(before + 1 + 2 + Defines.GEM_REWARD_MARKET_REVIEW, gems());
	}

	@Test
	public void giftButtonCreditsTheServersGiftOnce() throws Exception {
		// The server listens on the port taken from Defines.SERVER_BASE, and the finally block
		// stops it even when an assertion fails.
		ServerStandIn server = ServerStandIn.start(java.net.URI.create(Defines.SERVER_BASE).getPort());
		try {
			AccountServerTest.createAccount("gina");
			server.addGift(AccountDataHandler.getLoggedPlayerGlobalID(), 30);
			Donate d = opened(screen(), R.id.btDonate, Donate.class);
			int before = gems();
			click(d.findViewById(R.id.btDonateGift));
			ok(ZTSPacket.repStr(d, R.string.donate_gift_got_n_cleared, 30));
			// The second press finds the gift cleared and shows the no-gem message.
			click(d.findViewById(R.id.btDonateGift));
			ok(str(R.string.donate_gift_got_n_cleared_no_gem));
			assertEquals(before + 30, gems());
		} finally {
			server.stop();
		}
	}

	@Test
	public void giftAnswerAfterTheDonateScreenIsGoneStillCreditsTheGems() throws Exception {
		ServerStandIn server = ServerStandIn.start(java.net.URI.create(Defines.SERVER_BASE).getPort());
		try {
			AccountServerTest.createAccount("gina");
			server.addGift(AccountDataHandler.getLoggedPlayerGlobalID(), 30);
			ActivityController<Donate> d = started(screen(), R.id.btDonate, Donate.class);
			int before = gems();
			// No idle follows this click, so the gift answer is still pending when the activity is
			// paused, stopped and destroyed on the next line.
			d.get().findViewById(R.id.btDonateGift).performClick();
			d.pause().stop().destroy();
			// Polls up to 250 times, sleeping 20 ms each time, so about 5 seconds, and drains the
			// looper on each pass until the count changes; if it never changes, the assertion
			// below fails.
			for (int i = 0; i < 250 && gems() == before; i++) {
				idle();
				Thread.sleep(20);
			}
			assertEquals(before + 30, gems());
		} finally {
			server.stop();
		}
	}
}
