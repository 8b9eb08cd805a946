/*
 * Keeps a static, in-memory registry of shop item lists and the items in each one, and answers
 * lookups by item id, by special tag and by unit type. Each ShopItemList puts itself into `lists`
 * when it is built, and each ShopItem adds itself to the list named by its list id, so a list must
 * be created before any of its items. All lookups scan the lists in `getLists()` order and return
 * the first match. The unit-type relation map links a unit type to the shop item ids that sell it,
 * and the buildability check reads it.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.FileHandling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ShopItems {
	
	//given unit type allows to find shop item ID which can purchase given unit
	public static HashMap<Integer, ArrayList<Integer>> shopUnitShopitemRelation = new HashMap<Integer, ArrayList<Integer>>();
	public static HashMap<Integer, ArrayList<Integer>> shopShopitemUnitRelation = new HashMap<Integer, ArrayList<Integer>>();	

	/**
	 * Keyed by list id and filled only by the ShopItemList constructor, which also recreates the
	 * map if it is null.
	 */
	public static SparseArrayToGson<ShopItemList> lists = new SparseArrayToGson<ShopItemList>();
	
	
	public static int numberOfPages = 1;
	
	public static boolean isListAdded(int listID){
		return (lists != null && lists.get(listID) != null);
	}
	
	/**
	 * Example: 9 lists give 9/4 = 2.25, which ceil turns into 3 pages, and 0 lists give 0.
	 */
	public static int getNumberOfPages(){
		if (lists == null){
			return 0;
		}
		//4 lists per page
		return (int)Math.round(Math.ceil(Float.valueOf(lists.size())/4f));
	}
	
	public static class ShopItemList{
		public int listId;		
		public ArrayList<ShopItem> items; 		
		//non transient		
		boolean isLocking;
		String listIdNamePrefixInLayout;
		
		/**
		 * `put` replaces any list already stored under the same id. `items` starts empty and is
		 * filled only by ShopItem constructors that name this list id.
		 */
		public ShopItemList(int listId, boolean isLocking, String listIdNamePrefixInLayout){
			this.listId = listId;
			this.isLocking = isLocking;
			this.listIdNamePrefixInLayout = listIdNamePrefixInLayout;
			if (lists == null){
				lists = new SparseArrayToGson<ShopItems.ShopItemList>();
			}
			lists.put(listId, this);
			items = new ArrayList<ShopItems.ShopItem>();
		} 
	}
	
	
	
	/**
	 * Linear scan over every item of every list. If the same id appears in two lists, the list
	 * that comes first in `getLists()` order wins, and null means no registered item has this id.
	 */
	public static ShopItem getShopItem(int shopItemId){
		for (ShopItemList list : getLists()){
			for(ShopItem item : list.items){
				if (item.id == shopItemId){
					return item;
				}
			}
		}
		return null;
	}	
	
	/**
	 * Same scan as `getShopItem`, but it matches on the spec tag and logs the missing tag before
	 * returning null.
	 */
	public static ShopItem getSpecShopItem(ShopItem.ESpec espec){
		for (ShopItemList list : getLists()){
			for(ShopItem item : list.items){
				if (item.spec == espec){
					return item;
				}
			}
		}
		Log.e("SHOP_SPEC", "notfound: " + espec.name());
		return null;
	}


	
	/**
	 * Returns the list's own item list, not a copy, so changes are seen by the registry. The list
	 * id must be registered, because the result of `lists.get` is dereferenced directly.
	 */
	public static ArrayList<ShopItem> getListOfItems(int listId){
		return lists.get(listId).items;
	}
	
	
	
	
	/**
	 * Builds a new ArrayList in the map's index order on each call. Callers can reorder or trim it
	 * without touching `lists`, but the ShopItemList objects in it are shared.
	 */
	public static ArrayList<ShopItemList> getLists() {
		ArrayList<ShopItemList> result = new ArrayList<ShopItemList>();
		for (int i = 0; i < lists.size(); i++){
			result.add(lists.valueAt(i));
		}
		return result;
	}
	
	
	public static class ShopItem{
		public ESpec spec;
		public int id;
		public int listID;
		public String txtNiceNameStringToPrint;		
		public int txtNiceName;
		public String txtDescriptionStringToPrint;
		public int txtDescription;
		public int gemCost;
		public boolean reSellable;
		public String trnUnitType;
		/**
		 * Being transient, it is skipped by serializers that honour the modifier, such as Java
		 * serialization and Gson's defaults.
		 */
		public transient Integer unitType;
		
		public int drawableResource;
		public String drawableAsset;

		/**
		 * Delegates first, so the item is already registered in its list before `trnUnitType` is
		 * set.
		 */
		public ShopItem(int id, int shopListId, int txtNiceName, int txtDescription,
				int gemCost, boolean reSellable, int drawableResource, String drawableAsset, String trnUnitType) {
			this(id, shopListId, txtNiceName, txtDescription, gemCost, reSellable, drawableResource, drawableAsset);
			this.trnUnitType = trnUnitType;
		}
		/**
		 * Tries the resolved name text first, then the numeric unit type, then the unit type name
		 * translated to an id. If none is present it returns a placeholder that shows both unit
		 * values.
		 */
		public String getNiceName(){
			if (txtNiceNameStringToPrint != null){
				return txtNiceNameStringToPrint;
			}else{
				if (unitType != null){
					return FileHandling.getUnitNiceName(unitType);
				}else{
					if (!ZTSPacket.isStrEmpty(trnUnitType)){
						return FileHandling.getUnitNiceName(FileHandling.translateUnitTypeNameToId(trnUnitType));
					}else{
						return "<name notfound " + unitType + " " + trnUnitType + ">";
					}
				}
			}
		}
		
		/**
		 * Text ids above 0 are resolved through Lang right away, so the language strings must be
		 * loaded first. An id of 0 leaves the printable text null, and `getNiceName` then falls
		 * back to the unit type. Registration happens last, and a missing list throws after the
		 * fields are already set.
		 */
		public ShopItem(int id, int shopListId, int txtNiceName, int txtDescription,
				int gemCost, boolean reSellable, int drawableResource, String drawableAsset){
			this.id = id;
			this.listID = shopListId;
			this.txtNiceName = txtNiceName;
			this.txtNiceNameStringToPrint = null;
			if (txtNiceName > 0){
				this.txtNiceNameStringToPrint = Lang.getString(txtNiceName);
			}
			this.txtDescription = txtDescription;
			this.txtDescriptionStringToPrint = null; 
			if (txtDescription > 0){
				this.txtDescriptionStringToPrint = Lang.getString(txtDescription);
			}
			this.gemCost = gemCost;
			this.reSellable = reSellable;
			this.drawableResource = drawableResource;
			this.drawableAsset = drawableAsset;
			
			ShopItemList currentlyAddingList = lists.get(shopListId);
			if (currentlyAddingList != null){
				currentlyAddingList.items.add(this);
			}else{
				throw new RuntimeException("Shopitem list not found:" + shopListId);
			}
		}		
		
		public enum ESpec{
			SHOP_REVEAL,
			SHOP_CURE,
			SHOP_STRENGTH,
			SHOP_UNLOCK,
			SHOP_STUFFY_DOLL,
			SHOP_INCINERATE,
			SHOP_CONVERT,
			SHOP_PROD_TRN,
			SHOP_CLONE	
		}
	}
	
	/**
	 * Adds every item's gem cost across all lists; for example, items costing 5, 10 and 0 give 15.
	 */
	public static int getSumAllGemCosts(){
		int result = 0;
		for (ShopItemList list : getLists()){
			for (ShopItem item : getListOfItems(list.listId)){
				result += item.gemCost;
			}
		}
		return result;
	} 
	
	/**
	 * A unit type with no relation entry counts as purchasable. With an entry, it is purchasable
	 * when at least one listed id is registered. For example, ids [7, 9] where only 9 exists
	 * returns true, and an empty id list returns false.
	 */
	public static boolean isBuildableIsPublishedToShopOrDefault(int challengeUnitType){
		ArrayList<Integer> shopItemIdsToPurchaseUnit = shopUnitShopitemRelation.get(challengeUnitType);
		if (shopItemIdsToPurchaseUnit == null){
			return true; //id not relation id, so default purchase state
		}
		for (Integer shopItemId : shopItemIdsToPurchaseUnit){
			ShopItem shopItemChallenge = getShopItem(shopItemId);
			if (shopItemChallenge != null){
				return true;//at least one of shop items to purchase given unit is published to shop, so it means that available to purchase
			}						
		}
		return false; //there are shop item ids, but none of them is published = one of unit types to play game is not available (purchasable)
	}
}
