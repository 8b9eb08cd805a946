package com.tellevan.strategylibrary.account.shop;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.ShopItems;

import java.util.ArrayList;
import java.util.Collections;

public class ShopItemManager {

    // UPGRADE: a permanent unlock, owned once; CONSUMABLE: a re-sellable item that is used up
    public enum EShopItemClass {
        UPGRADE, CONSUMABLE
    }

    /**
     * Up to quantity different items of the class costing at most maxGemCost, in random order.
     * Upgrades the account already owns are left out.
     */
    public static ArrayList<ShopItems.ShopItem> getRandomBuyableShopItem(AccountDataHandler adh, int maxGemCost, EShopItemClass itemClass, int quantity) {
        ArrayList<ShopItems.ShopItem> candidates = new ArrayList<ShopItems.ShopItem>();
        for (ShopItems.ShopItemList list : ShopItems.getLists()) {
            for (ShopItems.ShopItem item : list.items) {
                if (item.gemCost > maxGemCost || item.reSellable != (itemClass == EShopItemClass.CONSUMABLE))
                    continue;
                if (itemClass == EShopItemClass.UPGRADE && adh.hasShopItem(item))
                    continue;
                candidates.add(item);
            }
        }
        Collections.shuffle(candidates);
        return new ArrayList<ShopItems.ShopItem>(candidates.subList(0, Math.min(quantity, candidates.size())));
    }
}
