/*
 * checks invite prizes, promo codes and a cosmetic prize against a local server. The server is
 * started before each test on the port of Defines.SERVER_BASE and stopped after it. each test
 * begins with a fresh account created on that server and the gem sources screen open. the helpers
 * of AccountServerTest and GemsSourcesTest click buttons, read the gem count and confirm message
 * dialogs. reloaded clears the cached account through reflection, so the account is read again
 * from storage.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.AccountServerTest.ok;
import static com.tellevan.strategylibrary.AccountServerTest.str;
import static com.tellevan.strategylibrary.GemsSourcesTest.click;
import static com.tellevan.strategylibrary.GemsSourcesTest.gems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.gems.GemSources;

import java.lang.reflect.Field;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

/** invites and promo codes against the server stand-in */
@RunWith(RobolectricTestRunner.class)
public class GemsGiftsTest {
	ServerStandIn server;
	GemSources screen;

	@Before
	public void start() throws Exception {
		// the port comes from the configured base URL, so the app's requests reach this server.
		server = ServerStandIn.start(java.net.URI.create(Defines.SERVER_BASE).getPort());
		AccountServerTest.freshAccount();
		AccountServerTest.createAccount("ivan");
		screen = GemsSourcesTest.screen();
	}

	@After
	public void stop() {
		server.stop();
	}

	static Button collectButton(InviteListActivity a) throws InterruptedException {
		LinearLayout list = a.findViewById(R.id.llInvites);
		// the invite list fills asynchronously: up to 250 rounds of idling and 20 ms sleeps, about
		// five seconds, before the first row is read.
		for (int i = 0; i < 250 && list.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// the collect button is the third child of the first invite row.
		return (Button) ((LinearLayout) list.getChildAt(0)).getChildAt(2);
	}

	@Test
	public void invitedFriendsPrizeIsCollectedOnce() throws Exception {
		// a second account is created through the create endpoint with the test account as r,
		// which gives the test account an invite prize.
		new URL(Defines.URL_ACC_CREATE_LOGIN + "?task=CREATE&name=jill&pass=secret1&r=ivan").openStream().close();
		InviteListActivity list = GemsSourcesTest.opened(screen, R.id.btInvites, InviteListActivity.class);
		int before = gems();
		click(collectButton(list));
		ok(str(R.string.invite_collected));
		// the invite prize adds 10 gems.
		assertEquals(before + 10, gems());
		// reopening the list shows the same row with its button disabled, so the prize can't be
		// collected twice.
		assertFalse(collectButton(GemsSourcesTest.opened(screen, R.id.btInvites, InviteListActivity.class)).isEnabled());
	}

	void redeem(String code, String message) throws Exception {
		click(screen.findViewById(R.id.btPromo));
		VisualPack.ArtDialog d = AccountServerTest.dialog(str(R.string.promo_enter));
		((EditText) d.llInject.getChildAt(0)).setText(code);
		click(d.btOK);
		ok(message);
	}

	@Test
	public void promoCodeGivesItsPrizeOnce() throws Exception {
		server.addPromoCode("SPRING", "GEM", 7);
		int before = gems();
		// an unknown code, then the valid one, then the valid one again: only the middle call
		// pays, so the total rises by exactly 7.
		redeem("WINTER", str(R.string.promo_wrong));
		redeem("SPRING", str(R.string.invite_collected));
		redeem("SPRING", str(R.string.promo_used));
		assertEquals(before + 7, gems());
		// loaded before the upgrade code is redeemed, so an upgrade prize has shop items to refer
		// to.
		LoadShopItems.loadShopItems(screen.getAssets());
		server.addPromoCode("UPGRADE", "RND_SHOP_UNLOCK", 1);
		redeem("UPGRADE", str(R.string.invite_collected) + "\n- " + str(R.string.gift_type_prefix_upgrade));
		assertEquals(1, new AccountDataHandler().getAccountData().ownedShopItemsAndCounts.size());
	}

	/** the account as the program reads it after a restart: the cached one dropped, read again from the preferences */
	static AccountDataHandler.AccountData reloaded() throws Exception {
		Field cached = AccountDataHandler.class.getDeclaredField("accountData");
		cached.setAccessible(true);
		// the field is static, so set(null, null) clears it for every handler.
		cached.set(null, null);
		return new AccountDataHandler().getAccountData();
	}

	@Test
	public void promoCosmeticPrizeIsKeptInTheSavedAccount() throws Exception {
		// the shipped wallpapers: gfx/wallpapers/1_forest_common.png is the one a prize can give
		server.addPromoCode("WALL", "RND_WALLPAPER", 1);
		// the expected message names the prize with its rarity in brackets.
		redeem("WALL", str(R.string.invite_collected) + "\n- forest (COMMON)");
		assertTrue("the prize wallpaper is owned once the account is read again", reloaded().hasCosmetic(CosmCommon.ECosmeticType.WALLPAPER, 1));
	}
}
