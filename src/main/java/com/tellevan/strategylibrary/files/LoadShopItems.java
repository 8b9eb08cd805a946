package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashMap;

/** loads the shop items */
public class LoadShopItems {
    public static ThrowedExceptions throwLoadShopItemsException = new ThrowedExceptions();

    /** links the shop items that name this unit type to it, both ways */
    public static void loadShopConfigJoinToUnitType(Unit u) {
        for (ShopItems.ShopItemList list : ShopItems.getLists())
            for (ShopItems.ShopItem item : ShopItems.getListOfItems(list.listId)) {
                if (!Tools.cmpString(item.trnUnitType, u.unitTypeName)) continue;
                item.unitType = u.type;
                addRelation(ShopItems.shopUnitShopitemRelation, u.type, item.id);
                addRelation(ShopItems.shopShopitemUnitRelation, item.id, u.type);
            }
    }

    private static void addRelation(HashMap<Integer, ArrayList<Integer>> map, int key, int value) {
        ArrayList<Integer> list = map.get(key);
        if (list == null) map.put(key, list = new ArrayList<>());
        if (!list.contains(value)) list.add(value);
    }
}
