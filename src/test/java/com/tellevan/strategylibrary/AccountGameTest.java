/*
 * Drives account progress through the real screens under Robolectric. launch() opens the
 * predefined map list, picks the "Two shores" skirmish and builds GameForm from the intent its
 * setup screen fired. One test forces a win and checks level, collected game, achievement and
 * notification in a freshly read AccountData; the other collects gifts and reads the gem count and
 * owned shop items back. Each test begins and ends with AccountServerTest.freshAccount, so the
 * static account cache carries nothing from one test to the next.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.xp.Xp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** a won game credits XP, shows the level-up and reaches the first-victory achievement; gifts */
@RunWith(RobolectricTestRunner.class)
public class AccountGameTest {

	@Before
	public void load() {
		// Game data is loaded as the splash does only when the static engine or resource cache is
		// missing, so later tests reuse what an earlier one loaded.
		if (GameForm.staticEngine == null || !GameForm.isResourceCacheOk()) DataLoadTest.loadAsTheSplashDoes();
		AccountServerTest.freshAccount();
	}

	@After
	public void forget() {
		AccountServerTest.freshAccount();
	}

	/** the skirmish map's setup screen launches the game */
	static GameForm launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PredefMapsActivity.class)
				.putExtra("list_type", PredefMapsFragment.EListType.MAPS).putExtra("list_id", 0);
		PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, intent).setup().get();
		ListView list = ((ListFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
		// Clicking the matching row opens its setup detail; idling the main looper lets that
		// fragment work run before the launch button is looked up.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("Two shores".equals(list.getAdapter().getItem(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(Looper.getMainLooper()).idle();
		View setup = maps.findViewById(R.id.predef_maps_detail_container);
		setup.findViewById(R.id.btLaunch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity returns the intent the launch button fired, so GameForm gets the
		// game the setup screen created; the engine is stopped so only the test advances it.
		GameForm gf = Robolectric.buildActivity(GameForm.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		gf.getEngine().stop();
		return gf;
	}

	@Test
	public void wonGameCreditsXpShowsTheLevelUpAndReachesAnAchievement() throws Exception {
		AccountDataHandler adh = new AccountDataHandler();
		Xp xp = adh.getAccountData().getXp();
		// Brings the total to one point below Xp.XP_PER_LEVEL, so any XP from the won game crosses
		// into level 2; saving makes the game read it.
		xp.addXp(Xp.XP_PER_LEVEL - 1 - xp.getTotal());
		adh.saveAccountData();
		GameForm gf = launch();
		// The flag makes the next gameOverCheck declare the user the winner, and the call returns
		// true once the game is over.
		gf.game.USER_WIN_GAME_ON_NEXT_CHECK = true;
		assertTrue(gf.game.gameOverCheck(null, null));
		AccountServerTest.dialog(RuntimeEnvironment.getApplication().getString(R.string.account_xp_level_up_msg));

		// A new handler reads the stored account again, so the asserts prove the credit was saved
		// and not only held in memory.
		AccountDataHandler.AccountData data = new AccountDataHandler().getAccountData();
		assertEquals(2, data.getXp().getLevel());
		assertTrue(data.getXp().isGameAlreadyCollected(gf.game.globalGameID));
		assertTrue(data.getAchievements().isReached("ACH_FIRST_WIN"));
		assertEquals(com.tellevan.strategylibrary.messaging.NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED, data.removeNotifMessage().type);
	}

	@Test
	public void giftsOfGemsAndOfAShopItemLandInTheAccount() {
		int gems = new AccountDataHandler().getAccountData().gemCount;
		Gifts.collectAndReturnMsg(null, Gifts.EPrizeType.GEM, 5, GemIncome.EGemSources.SRV, false);
		// The gem gift passes false and its message is dropped; the random shop unlock passes true
		// and its returned message must name the unlocked item.
		String msg = Gifts.collectAndReturnMsg(null, Gifts.EPrizeType.RND_SHOP_UNLOCK, 1, GemIncome.EGemSources.SRV, true);
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(String.valueOf(gems + 5), ((TextView) a.findViewById(R.id.textGems)).getText().toString());
		AccountDataHandler adh = new AccountDataHandler();
		int owned = 0;
		// Every list is scanned; exactly one owned item, named in the message, shows the unlock
		// granted one item to an account that owned none.
		for (ShopItems.ShopItemList list : ShopItems.getLists())
			for (ShopItems.ShopItem item : list.items)
				if (adh.hasShopItem(item)) {
					owned++;
					assertTrue(msg, msg.contains(item.getNiceName()));
				}
		assertEquals(1, owned);
		assertEquals(5, adh.getAccountData().gemSources.get(0).gems);
	}
}
