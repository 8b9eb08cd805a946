/*
 * Models a unit's inventory as a fixed-size backpack grid plus a list of typed equipment slots,
 * along with items and the item type definitions they point to. Inventory keeps the backpack as
 * one flat list addressed by row and column, and adds items to the first empty slot. An Item
 * stores only a type name and looks up its ItemType through LoadItems on demand, caching it in a
 * transient field. ItemType answers slot-fit, spec and effect queries, and translates its effect
 * string into a numeric id the first time it is asked.
 */
package com.tellevan.strategylibrary.unit;

import android.graphics.Bitmap;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;

public class InventoryHandler {

    /**
     * Slot type string shared by every backpack slot; isFittingSlot accepts it for any item type.
     */
    public static String SLOT_TYPE_BACKPACK = "backpack";

    public static class Inventory
    {
        public ArrayList<Slot> slots ;
        public ArrayList<Slot> backpackFlat ;
        public int invBackpackSize;
        public int invBackpackCols;

        /**
         * Creates invBackpackSize empty backpack slots and one slot per given type name.
         * getBackPackSlot stays in range only if the size is at least rows times invBackpackCols.
         */
        public Inventory(ArrayList<String> slots, int invBackpackSize, int invBackpackCols) {
            this.invBackpackSize = invBackpackSize;
            this.invBackpackCols = invBackpackCols;

            backpackFlat = new ArrayList<>(invBackpackSize);
            for (int cc = 0; cc < invBackpackSize; cc++) {
                backpackFlat.add(new Slot(SLOT_TYPE_BACKPACK));
            }

            this.slots = new ArrayList<>();
            for (String s : slots) {
                this.slots.add(new Slot(s));
            }
        }

        public Slot getBackPackSlot(int row, int col) {
            // Row-major index: with 4 columns, row 2 col 1 gives 2*4+1 = 9. col is not checked
            // against the column count, so col 4 lands on the next row's first slot, and an index
            // past the list size throws.
            int index = row * invBackpackCols + col;
            return backpackFlat.get(index);
        }

        public Item getBackPackItem(int row, int col) {
            return getBackPackSlot(row, col).item;
        }

        public void setBackPackItem(int row, int col, Item i) {
            getBackPackSlot(row, col).item = i;
        }

        public boolean hasFreeSlotInBackpack() {
            return null != getBackPackFreeSlot();
        }

        /**
         * Scans in flat order, so the lowest row and then the lowest column wins; returns null
         * when every slot holds an item.
         */
        public Slot getBackPackFreeSlot() {
            for (Slot s : backpackFlat) {
                if (null == s.item) {
                    return s;
                }
            }
            return null;
        }

        /**
         * Returns the slot that received the item, or null when the backpack is full, in which
         * case nothing is stored.
         */
        public Slot addToBackPack(Item item) {
            Slot slot = getBackPackFreeSlot();
            if (null != slot) {
                slot.item = item;
            }
            return slot;
        }

        /**
         * True only when there is at least one non-backpack slot to show.
         */
        public boolean showPlayerSide() {
            return !(null == slots || slots.size() == 0);
        }

    }


    public static class Slot
    {
        public String slotType;
        public Item item;


        public Slot(String slotType) {
            this.slotType = slotType;
        }

        public boolean isBackpack() {
            return Tools.cmpString(SLOT_TYPE_BACKPACK, slotType);
        }

    }

    public static class Item
    {
        public String typeName;

        /**
         * transient keeps the cached type out of serialization, so only typeName is stored and the
         * type is looked up again after loading.
         */
        transient ItemType itemType;

        /**
         * Caches the first successful lookup; a null result is not cached, so the lookup repeats
         * on later calls.
         */
        public ItemType getItemType() {
            if (null == itemType) {
                itemType = LoadItems.getItemType(typeName);
            }
            return itemType;
        }

        public Bitmap getItemBitmap() {
            Bitmap bmp;
            // Looks the type up directly rather than through getItemType, and falls back to the
            // team color chooser image when no inventory image name is found.
            ItemType itemT = LoadItems.getItemType(typeName);
            String imgName = null;
            if (null != itemT && null != itemT.visualInInventory) {
                imgName = itemT.visualInInventory.imgName;
            }
            if (Tools.isStrEmpty(imgName)) {
                imgName = Defines.IMG_UI_TEAMCOLOR_CHOOSER;
            }
            bmp = BitmapHandler.getColoredBitmapFromFile(imgName, null);
            return bmp;
        }

    }

    public static class ItemType {
        public String typeName;
        public ItemVisual visualInInventory;
        public ItemVisual visualOnMap;

        public String itemGroup;
        public float shopBasePrice;

        public ArrayList<String> trnItemSpecs; //this will be translated to IS_CONSUMABLE etc.
        public ArrayList<EItemSpec> itemSpecs = null;

        public String trnEffectDefID = null;
        transient public int effectDefID = 0;


        public ArrayList<String> slotsFitIn;
        public ArrayList<String> slotsActivates;

        public ArrayList<String> fixCondOnGroups;
        public float fixCondBy;

        public int stackableMax = 0;

        public boolean hasSpec(EItemSpec specName) {
            if (null != itemSpecs && !itemSpecs.isEmpty()) {
                for (EItemSpec s : itemSpecs) {
                    if (s == specName) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Any item fits a backpack slot; other slot types must be listed in slotsFitIn.
         */
        public boolean isFittingSlot(String slotType) {
            if (Tools.cmpString(slotType, SLOT_TYPE_BACKPACK)) {
                return true;
            }
            if (null == slotsFitIn) {
                return false;
            }
            return slotsFitIn.contains(slotType);
        }

        public boolean isActivatingSlot(String slotType) {
            if (null == slotsActivates) {
                return false;
            }
            return slotsActivates.contains(slotType);
        }


        public boolean hasEffectDef() {
            return null != getEffectDef();
        }

        public int getEffectDefID() {

            // Zero doubles as the "not yet translated" marker, so a string that translates to 0 is
            // translated again on every call.
            if (0 == effectDefID) {
                if (!Tools.isStrEmpty(trnEffectDefID)) {
                    effectDefID = Const.translateEffectDefIDString(trnEffectDefID);
                }
            }
            return effectDefID;
        }

        public Const.EffectDef getEffectDef() {
            Const.EffectDef ef = null;
            // Only positive ids are looked up, so an id of 0 or below yields no effect definition.
            if (getEffectDefID() > 0) {
                ef = EffectManager.getEffectDef(effectDefID);
            }
            return ef;
        }

        public String getItemNiceName() {
            // Looks up localized text under "ITEM_" plus the type name, e.g. ITEM_sword, and shows
            // the raw type name when no text comes back.
            String name = Tools.getTextFromStringID("ITEM_"+typeName, null);
            if (null == name) {
                name = typeName;
            }
            return name;
        }


        public static enum EItemSpec {
            IS_CONSUMABLE
        }



    }


    public static class ItemVisual
    {
        public String imgName;
        public int imgColumns;
        public Integer animFrameDuration;

        transient public int itemTextureID;
    }


}
