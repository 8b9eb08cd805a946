/*
 * Reads shop_items.json with Gson and rebuilds the shop's lists and items. It then links items to
 * unit types as each unit type is loaded. loadShopItems clears ShopItems.lists and both relation
 * maps, constructs a ShopItemList per list and a ShopItem per item, and skips item ids that are
 * already taken. loadShopConfigJoinToUnitType is called per unit afterwards; it sets item.unitType
 * and fills the two relation maps through addRelation. The join has to run after loadShopItems,
 * since that method clears the maps. Errors become messages in throwLoadShopItemsException.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashMap;

/** loads the shop items */
public class LoadShopItems {
    public static final String fileShopItems = "shop_items.json";
    public static ThrowedExceptions throwLoadShopItemsException = new ThrowedExceptions();

    static class ShopLoad {
        ListLoad[] lists;
    }

    static class ListLoad {
        int listId;
        boolean isLocking;
        String listIdNamePrefixInLayout;
        ItemLoad[] items;
    }

    static class ItemLoad {
        int id;
        /**
         * Gson maps the JSON string to the enum constant of the same name.
         */
        ShopItems.ShopItem.ESpec spec;
        int gemCost;
        boolean reSellable;
        String trnUnitType;
        String drawableAsset;
        String niceName;
        String description;
    }

    public static void loadShopItems(AssetManager am) {
        throwLoadShopItemsException.clear();
        String file = FileManager.readAssetTextFile(am, fileShopItems);
        if (file == null) {
            throwLoadShopItemsException.append("Shop items file missing:" + fileShopItems);
            return;
        }
        ShopLoad load;
        try {
            load = new Gson().fromJson(file, ShopLoad.class);
        } catch (Exception e) {
            throwLoadShopItemsException.append("Shopitems Json ERROR:" + fileShopItems + " x:" + Log.getStackTraceString(e));
            return;
        }
        // These are cleared only once the parse succeeded, so a bad file keeps the previous shop.
        ShopItems.lists.clear();
        ShopItems.shopUnitShopitemRelation.clear();
        ShopItems.shopShopitemUnitRelation.clear();
        if (load.lists == null) return;
        for (ListLoad l : load.lists) {
            // The list is constructed before its items, which then refer to it by l.listId.
            new ShopItems.ShopItemList(l.listId, l.isLocking, l.listIdNamePrefixInLayout);
            if (l.items == null) continue;
            for (ItemLoad i : l.items) {
                // The first item with an id wins. A later item whose id getShopItem already finds,
                // in any list, is reported and left out.
                if (ShopItems.getShopItem(i.id) != null) {
                    throwLoadShopItemsException.append("Shop item id used twice: " + i.id);
                    continue;
                }
                // The fields the constructor does not take from the JSON (spec and the two display
                // texts) are set right after it.
                ShopItems.ShopItem item = new ShopItems.ShopItem(i.id, l.listId, 0, 0, i.gemCost, i.reSellable, 0, i.drawableAsset, i.trnUnitType);
                item.spec = i.spec;
                item.txtNiceNameStringToPrint = i.niceName;
                item.txtDescriptionStringToPrint = i.description;
            }
        }
    }

    /** links the shop items that name this unit type to it, both ways */
    public static void loadShopConfigJoinToUnitType(Unit u) {
        // Scans every item of every list, so one unit type can be joined to several items.
        for (ShopItems.ShopItemList list : ShopItems.getLists())
            for (ShopItems.ShopItem item : ShopItems.getListOfItems(list.listId)) {
                if (!Tools.cmpString(item.trnUnitType, u.unitTypeName)) continue;
                // The item is matched by type name but stores the numeric type, which the relation
                // maps use as well.
                item.unitType = u.type;
                addRelation(ShopItems.shopUnitShopitemRelation, u.type, item.id);
                addRelation(ShopItems.shopShopitemUnitRelation, item.id, u.type);
            }
    }

    /**
     * Creates the value list the first time a key is seen and ignores values already present. For
     * example, adding (3, 10) twice leaves key 3 with [10], so repeating the join for a unit adds
     * no duplicates.
     */
    private static void addRelation(HashMap<Integer, ArrayList<Integer>> map, int key, int value) {
        ArrayList<Integer> list = map.get(key);
        if (list == null) map.put(key, list = new ArrayList<>());
        if (!list.contains(value)) list.add(value);
    }
}
