/*
 * Grants prize rewards to the player's account and builds the localized message shown for them.
 * collectAndReturnMsg creates one AccountDataHandler and passes the message through the gem,
 * shop-item and cosmetic collectors in that order. Each collector acts only when the prize type is
 * in its category, and every EPrizeType constant falls into exactly one category. Category and
 * rarity are read from the enum constant names by prefix and suffix matching. Other helpers give
 * the icon drawable and display name for a prize type.
 */
package com.tellevan.strategylibrary.account;

import android.content.Context;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.shop.ShopItemManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmID;

import java.util.ArrayList;

public class Gifts {

	
	//random shopitem-unlock/consumable
	public static ArrayList<ShopItems.ShopItem> getRandomShopItem(AccountDataHandler dataHandler, final EPrizeType prizeType, final int quantity) {
		// Starts empty, so any prize type other than RND_SHOP_UNLOCK or RND_CONSUMABLE yields an
		// empty list, which addRandomGotShopItems turns into its cannot-add line.
		ArrayList<ShopItems.ShopItem> items = new ArrayList<ShopItems.ShopItem>();
		if (prizeType==EPrizeType.RND_SHOP_UNLOCK) {
			items = ShopItemManager.getRandomBuyableShopItem(dataHandler, 1000, ShopItemManager.EShopItemClass.UPGRADE, quantity);
		}
		if (prizeType==EPrizeType.RND_CONSUMABLE) {
			items = ShopItemManager.getRandomBuyableShopItem(dataHandler, 1000, ShopItemManager.EShopItemClass.CONSUMABLE, quantity);
		}
		return items;
	}
	

	/**
	 * Marks every item as bought through dataHandler and saves once after the loop. With the title
	 * flag set, msg is replaced by the title before the item lines are appended; an empty list
	 * replaces msg with the single cannot-add line.
	 */
	public static String addRandomGotShopItems(String msg, AccountDataHandler dataHandler, ArrayList<ShopItems.ShopItem> items, boolean addmsgTitleRow) {
		ZTSApplication.getContext();
		
		if (items.size()>0) {
			if (addmsgTitleRow) msg = Lang.getString(R.string.invite_collected);
			for (ShopItems.ShopItem item : items) {
				dataHandler.shopItemBought(item, true);
				msg += "\n- " + Lang.getString(R.string.gift_type_prefix_upgrade) + item.getNiceName();
			}
			dataHandler.saveAccountData();
		} else {
			msg = "\n- " + Lang.getString(R.string.gift_type_prefix_upgrade) + Lang.getString(R.string.invite_collected_cannot_add_shopitem);
		}
		return msg;
	}

	
	/**
	 * Falls back to the single-gem icon. GEM picks the many-gems icon only when quantity exceeds
	 * 1, so GEM with 1 gives gift_gem and GEM with 3 gives gift_gem_many.
	 */
	public static int getProperDrawable(final EPrizeType prizeType, final int quantity) {
		int drawableID = R.drawable.gift_gem;
		switch (prizeType) {
		case GEM: 
			drawableID = R.drawable.gift_gem;
			if (quantity>1) drawableID = R.drawable.gift_gem_many;
			break;
		case RND_SHOP_UNLOCK: drawableID = R.drawable.gift_upgrade; break;
		case RND_CONSUMABLE: drawableID = R.drawable.gift_consumable; break;
		case RND_SKIN: drawableID = R.drawable.gift_cosm_skin; break;
		case RND_SKIN_COMMON: drawableID = R.drawable.gift_cosm_skin_c; break;
		case RND_SKIN_UNCOMMON: drawableID = R.drawable.gift_cosm_skin_u; break;
		case RND_SKIN_RARE: drawableID = R.drawable.gift_cosm_skin_r; break;
		case RND_SKIN_EPIC: drawableID = R.drawable.gift_cosm_skin_e; break;
		case RND_SKIN_LEGENDARY: drawableID = R.drawable.gift_cosm_skin_l; break;
		case RND_WALLPAPER: drawableID = R.drawable.gift_cosm_wallp; break;
		case RND_WALLPAPER_COMMON: drawableID = R.drawable.gift_cosm_wallp_c; break;
		case RND_WALLPAPER_UNCOMMON: drawableID = R.drawable.gift_cosm_wallp_u; break;
		case RND_WALLPAPER_RARE: drawableID = R.drawable.gift_cosm_wallp_r; break;
		case RND_WALLPAPER_EPIC: drawableID = R.drawable.gift_cosm_wallp_e; break;
		case RND_WALLPAPER_LEGENDARY: drawableID = R.drawable.gift_cosm_wallp_l; break;
		case RND_COSMETIC: drawableID = R.drawable.gift_cosm; break;
		case RND_COSMETIC_COMMON: drawableID = R.drawable.gift_cosm_c; break;
		case RND_COSMETIC_UNCOMMON: drawableID = R.drawable.gift_cosm_u; break;
		case RND_COSMETIC_RARE: drawableID = R.drawable.gift_cosm_r; break;
		case RND_COSMETIC_EPIC: drawableID = R.drawable.gift_cosm_e; break;
		case RND_COSMETIC_LEGENDARY: drawableID = R.drawable.gift_cosm_l; break;
		}
		return drawableID;
	}
	
	
	public static boolean isItemShopitem(EPrizeType prizeType) {
		return prizeType==EPrizeType.RND_SHOP_UNLOCK || prizeType==EPrizeType.RND_CONSUMABLE;
	}
	
	/**
	 * Category tests compare enum name prefixes, so RND_SKIN_EPIC counts as a skin because its
	 * name starts with RND_SKIN. Any new constant named with one of these prefixes joins that
	 * category.
	 */
	public static boolean isItemCosmetic(EPrizeType prizeType) {
		return isItemCosmeticSkin(prizeType) || isItemCosmeticWallpaper(prizeType)  || isItemCosmeticAny(prizeType);
	}
	
	public static boolean isItemCosmeticAny(EPrizeType prizeType) {
		return prizeType.name().startsWith(EPrizeType.RND_COSMETIC.name());
	}
	
	public static boolean isItemCosmeticSkin(EPrizeType prizeType) {
		return prizeType.name().startsWith(EPrizeType.RND_SKIN.name());
	}
	
	public static boolean isItemCosmeticWallpaper(EPrizeType prizeType) {
		return prizeType.name().startsWith(EPrizeType.RND_WALLPAPER.name());
	}
	
	/**
	 * Returns the first rarity, in declaration order, whose name ends the prize name;
	 * RND_SKIN_LEGENDARY gives LEGENDARY. Returns null when none matches, which the cosmetic
	 * collector treats as no rarity limit.
	 */
	public static CosmCommon.ECosmeticRarity getCosmeticItemRarity(EPrizeType prizeType) {
		for (CosmCommon.ECosmeticRarity rarity : CosmCommon.ECosmeticRarity.values()) {
			if (prizeType.name().endsWith(rarity.name())) return rarity;
		}
		return null;
	}
	
	/**
	 * Types with no matching string fall back to the raw enum constant name.
	 */
	public static String getPrizeNiceName(EPrizeType prizeType) {
		if (prizeType == EPrizeType.GEM) {
			return Lang.getString(R.string.inviterow_gems);
		}
		if (prizeType == EPrizeType.RND_CONSUMABLE) {
			return Lang.getString(R.string.inviterow_cons_upgr);
		}
		if (prizeType == EPrizeType.RND_SHOP_UNLOCK) {
			return Lang.getString(R.string.inviterow_upgr);
		}
		if (isItemCosmetic(prizeType)) {
			if (isItemCosmeticWallpaper(prizeType)) {
				return Lang.getString(R.string.inviterow_cosm_wallpaper);
			} else if (isItemCosmeticSkin(prizeType)) {
				return Lang.getString(R.string.inviterow_cosm_skin);
			} else if (isItemCosmeticAny(prizeType)) {
				return Lang.getString(R.string.inviterow_cosm);
			}
		}
		return prizeType.name();
	}

	/**
	 * Although all three collectors are called, only the one whose category matches prizeType
	 * changes anything, so a single call grants one kind of prize.
	 */
	public static String collectAndReturnMsg(String msg, final EPrizeType prizeType, final int quantity, final GemIncome.EGemSources source, boolean addmsgTitleRow) {
		Context con = ZTSApplication.getContext();
		// One handler is shared by all collectors so they work on the same account state; a null
		// msg becomes "" so the concatenation below works.
		AccountDataHandler dataHandler = new AccountDataHandler();
		msg = msg==null ? "" : msg;
		
		// add some gems?
		msg = collectAndReturnMsgGem(msg, prizeType, quantity, source, con, dataHandler, addmsgTitleRow);
		// add shopitems?
		msg = collectAndReturnMsgShopitem(msg, prizeType, quantity, dataHandler, addmsgTitleRow);
		// add cosmetics?
		msg = collectAndReturnMsgCosmetic(msg, prizeType, quantity, dataHandler, addmsgTitleRow);

		return msg;
	}


	public static String collectAndReturnMsgShopitem(String msg, final EPrizeType prizeType, final int quantity, AccountDataHandler dataHandler, boolean addmsgTitleRow) {
		if (isItemShopitem(prizeType)) {
			ArrayList<ShopItems.ShopItem> items = getRandomShopItem(dataHandler, prizeType, quantity);
			msg = addRandomGotShopItems(msg, dataHandler, items, addmsgTitleRow);
		}
		return msg;
	}


	/**
	 * The returned text comes only from collectAndReturnMsgCosmeticAdd, which starts from an empty
	 * string, so the incoming msg is not carried into it.
	 */
	public static String collectAndReturnMsgCosmetic(String msg, final EPrizeType prizeType, final int quantity, AccountDataHandler dataHandler, boolean addmsgTitleRow) {
		if (isItemCosmetic(prizeType)) {
			ArrayList<CosmID> items = collectAndReturnMsgCosmeticCollect(prizeType, quantity, dataHandler);
			msg = collectAndReturnMsgCosmeticAdd(dataHandler, items, addmsgTitleRow) ;
		}
		return msg;
	}

	
	/**
	 * Skin and wallpaper prizes search one cosmetic type, and RND_COSMETIC prizes search both.
	 * With a rarity, it first asks for that rarity alone and retries with its weaker rarities if
	 * nothing unowned is found; without one it uses the rarities weaker than LEGENDARY.
	 * RND_COSMETIC_EPIC searches UNIT_SKIN and WALLPAPER at EPIC, then at the weaker rarities if
	 * that is empty.
	 */
	public static ArrayList<CosmID> collectAndReturnMsgCosmeticCollect(final EPrizeType prizeType, final int quantity, AccountDataHandler dataHandler) {
		ArrayList<CosmID> items;
		final CosmCommon.ECosmeticRarity rarity = getCosmeticItemRarity(prizeType);
		
		ArrayList<CosmCommon.ECosmeticType> cossTypes = new ArrayList<CosmCommon.ECosmeticType>();
		if (isItemCosmeticSkin(prizeType) || isItemCosmeticAny(prizeType)) cossTypes.add(CosmCommon.ECosmeticType.UNIT_SKIN);
		if (isItemCosmeticWallpaper(prizeType) || isItemCosmeticAny(prizeType)) cossTypes.add(CosmCommon.ECosmeticType.WALLPAPER);
		
		if (rarity != null) {
			ArrayList<CosmCommon.ECosmeticRarity> rarities = new ArrayList<CosmCommon.ECosmeticRarity>();
			rarities.add(rarity);
			items = CosmCommon.getRandomUnownedCosmeticIDOfRarity(dataHandler, cossTypes, rarities, quantity);
			if (items.size()==0) { //try with lower rarities
				rarities = CosmCommon.getWeakerRarities(rarity);
				items = CosmCommon.getRandomUnownedCosmeticIDOfRarity(dataHandler, cossTypes, rarities, quantity);
			}
		} else {
			items = CosmCommon.getRandomUnownedCosmeticIDOfRarity(dataHandler, cossTypes, CosmCommon.getWeakerRarities(CosmCommon.ECosmeticRarity.LEGENDARY), quantity);
		}
		return items;
	}
	
	/**
	 * Adds each cosmetic by type and id to the account data with one line per item, then saves
	 * once. An empty list yields only the cannot-add line.
	 */
	public static String collectAndReturnMsgCosmeticAdd(AccountDataHandler dataHandler, ArrayList<CosmID> items, boolean addmsgTitleRow) {
		String msg = "";
		if (items.size()>0) {
			if (addmsgTitleRow) msg = Lang.getString(R.string.invite_collected);
			for (CosmID item : items) {
				dataHandler.getAccountData().addCosmetic(item.type, item.id);
				msg += "\n- " + CosmCommon.getCosmeticName(item, true);
			}
			dataHandler.saveAccountData();
		} else {
			msg += "\n- " + Lang.getString(R.string.gift_collected_cannot_add_cosmetic);
		}
		return msg;
	}

	
	/**
	 * Only GEM prizes act here. The gems are credited with their source, and the count plus the
	 * gems label is appended with no leading newline, so quantity 5 appends "5 " followed by the
	 * label.
	 */
	public static String collectAndReturnMsgGem(String msg, final EPrizeType prizeType, final int quantity, final GemIncome.EGemSources source, Context con, AccountDataHandler dataHandler, boolean addmsgTitleRow) {
		if (prizeType == EPrizeType.GEM) {
			if (addmsgTitleRow) msg = Lang.getString(R.string.invite_collected);
			dataHandler.getAccountData().gemAdd(quantity, source);
			msg += quantity + " " + Lang.getString(R.string.inviterow_gems);
			dataHandler.saveAccountData();
		}
		return msg;
	}
	
	
	/**
	 * Constant names drive the logic: the category checks match the RND_SKIN, RND_WALLPAPER and
	 * RND_COSMETIC prefixes, and the rarity lookup matches the suffix, so renaming a constant can
	 * change how it is granted.
	 */
	public static enum EPrizeType {
		GEM,
		
		RND_SHOP_UNLOCK,
		RND_CONSUMABLE,
		
		RND_SKIN,
		RND_SKIN_COMMON,
		RND_SKIN_UNCOMMON,
		RND_SKIN_RARE,
		RND_SKIN_EPIC,
		RND_SKIN_LEGENDARY,
		
		RND_WALLPAPER,
		RND_WALLPAPER_COMMON,
		RND_WALLPAPER_UNCOMMON,
		RND_WALLPAPER_RARE,
		RND_WALLPAPER_EPIC,
		RND_WALLPAPER_LEGENDARY,

		RND_COSMETIC,
		RND_COSMETIC_COMMON,
		RND_COSMETIC_UNCOMMON,
		RND_COSMETIC_RARE,
		RND_COSMETIC_EPIC,
		RND_COSMETIC_LEGENDARY,
	}
	
	
}
