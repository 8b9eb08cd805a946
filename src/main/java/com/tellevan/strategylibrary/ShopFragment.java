/*
 * Shows the shop. refresh() rebuilds the gem count, the page line, up to four shop item lists of
 * the current page, and the wallpaper and avatar rows, reading account data afresh each time.
 * Every purchase goes through buy(), which checks the gem count, runs the purchase callback and
 * then the after callback that redraws. Cosmetic rows share addCosmeticRow, whose button buys,
 * selects or unselects according to the state when the row was built. Unit skins are reached
 * through a BuildableListFragment in COSMETICS mode and shown in a dialog that refills itself
 * after each action.
 */
package com.tellevan.strategylibrary;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmID;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;

import java.util.ArrayList;

/**
 * The shop: the shop item lists page by page (4 lists a page), bought for gems; the cosmetics:
 * unit skins (through the buildable list's COSMETICS mode), wallpapers and avatars, bought for
 * gems, then selected or unselected.
 */
public class ShopFragment extends Fragment {

    /**
     * Kept because refresh() looks up every view on it after creation.
     */
    View rootView;
    /**
     * Zero-based page of shop item lists; the text shows page + 1.
     */
    int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.shop, container, false);
        // Neither listener checks bounds; page stays in range only because refresh() disables Prev
        // on the first page and Next on the last.
        rootView.findViewById(R.id.btShopPrev).setOnClickListener(v -> { page--; refresh(); });
        rootView.findViewById(R.id.btShopNext).setOnClickListener(v -> { page++; refresh(); });
        rootView.findViewById(R.id.btShopSkins).setOnClickListener(v -> showSkinList());
        refresh();
        return rootView;
    }

    void refresh() {
        // A new handler each refresh, so the gem count and owned amounts include the latest
        // purchase.
        AccountDataHandler adh = new AccountDataHandler(getActivity());
        ((TextView) rootView.findViewById(R.id.txtShopGems)).setText(Lang.getString(R.string.shop_gems, adh.getAccountData().gemCount));
        int pages = ShopItems.getNumberOfPages();
        ((TextView) rootView.findViewById(R.id.txtShopPage)).setText(Lang.getString(R.string.shop_page, page + 1, pages));
        rootView.findViewById(R.id.btShopPrev).setEnabled(page > 0);
        // With 3 pages, Next is enabled on pages 0 and 1 only; with 0 pages both buttons are
        // disabled.
        rootView.findViewById(R.id.btShopNext).setEnabled(page < pages - 1);
        LinearLayout llLists = (LinearLayout) rootView.findViewById(R.id.llShopLists);
        llLists.removeAllViews();
        ArrayList<ShopItems.ShopItemList> lists = ShopItems.getLists();
        // Four lists per page: on page 1 with 6 lists, i runs from 4 up to min(6, 8) = 6, showing
        // lists 4 and 5.
        for (int i = page * 4; i < Math.min(lists.size(), page * 4 + 4); i++) {
            ShopItems.ShopItemList list = lists.get(i);
            addText(llLists, Tools.getTextFromStringID(list.listIdNamePrefixInLayout, list.listIdNamePrefixInLayout));
            for (final ShopItems.ShopItem item : list.items) {
                int owned = adh.getShopitemOwnedAmount(item);
                // The description line appears only when the item has one; cost and owned amount
                // always follow.
                String info = (item.txtDescriptionStringToPrint == null ? "" : item.txtDescriptionStringToPrint + "\n")
                        + Lang.getString(R.string.shop_cost, item.gemCost) + ", " + Lang.getString(R.string.shop_owned, owned);
                // The purchase records the item through this refresh's handler, and refresh() then
                // redraws the whole page with the new gem count and owned amount.
                Button bt = addRow(llLists, FileManager.getDrawable(getActivity().getAssets(), Defines.basePath + item.drawableAsset), item.getNiceName(), info,
                        R.string.shop_buy, v -> buy(item.gemCost, () -> adh.shopItemBought(item, false), this::refresh));
                // an upgrade is owned once; a consumable (re-sellable) is sold again
                bt.setEnabled(item.reSellable || owned == 0);
            }
        }
        // Both cosmetic sections are rebuilt on every refresh, so buying a shop item also updates
        // their rows, and buying one of them updates the gem count.
        fillAnyCosmetics((LinearLayout) rootView.findViewById(R.id.llShopWallpapers), CosmCommon.ECosmeticType.WALLPAPER);
        fillAnyCosmetics((LinearLayout) rootView.findViewById(R.id.llShopAvatars), CosmCommon.ECosmeticType.AVATAR);
    }

    void fillAnyCosmetics(LinearLayout ll, CosmCommon.ECosmeticType type) {
        ll.removeAllViews();
        // Cosmetics whose event check fails get no row at all.
        for (AnyCosmeticHandler.AnyCosmetic any : AnyCosmeticHandler.getAllAnyCosmeticsFromPath(type)) {
            if (any.isEventCheckPassed())
                addCosmeticRow(ll, type, any.id, Defines.basePath + any.getAbsoluteFileNamePath(), this::refresh);
        }
    }

    /** the COSMETICS list shows the unit types that have skins; a tap shows that unit's skins */
    void showSkinList() {
        // The parameters and the click listener are set in static fields before show(), because
        // the fragment is created with its no-argument constructor.
        BuildableListFragment.staticB = new BuildableListFragment.BuildParams(null, false, true, true, null, 0, 0, null, BuildableListFragment.EListModes.COSMETICS, null);
        BuildableListFragment.setOnBuildableClickListener((buildable, isLongClick, isCancelProduction) -> {
            // A long click opens nothing but still returns true.
            if (!isLongClick) showSkins(buildable.clazz);
            return true;
        });
        new BuildableListFragment().show(getActivity().getFragmentManager(), "tag");
    }

    void showSkins(int unitType) {
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
        dialog.txtTitle.setText(FileHandling.getUnitNiceName(unitType));
        dialog.btCancel.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(v -> dialog.cancel());
        fillSkins(dialog.llInject, unitType);
        dialog.show();
    }

    void fillSkins(LinearLayout ll, int unitType) {
        ll.removeAllViews();
        // unitType comes from the COSMETICS list, whose entries are unit types that have skins.
        for (Ui.UiUnit.UnitDefinition skin : CosmUnitHandler.getAll().get(unitType).defs)
            addCosmeticRow(ll, CosmCommon.ECosmeticType.UNIT_SKIN, skin.cosmeticID, Defines.basePath + skin.cosmeticImageName, () -> {
                // The main page and the dialog are both redrawn, so the gem count and every skin
                // button reflect the change.
                refresh();
                fillSkins(ll, unitType);
            });
    }

    /** an unowned cosmetic is bought; an owned one is selected or unselected */
    void addCosmeticRow(LinearLayout ll, final CosmCommon.ECosmeticType type, final int id, String imagePath, final Runnable after) {
        // owned and selected are captured when the row is built, so the button's action is fixed
        // until the row is rebuilt, which every after callback does.
        final AccountDataHandler adh = new AccountDataHandler(getActivity());
        final AccountDataHandler.AccountData ad = adh.getAccountData();
        final int price = CosmCommon.getPrice(type, id);
        final boolean owned = ad.hasCosmetic(type, id);
        final boolean selected = ad.isCosmeticSelected(type, id);
        // Unowned shows the price, selected shows the selected label, and owned but unselected
        // shows an owned count of 1.
        String info = !owned ? Lang.getString(R.string.shop_cost, price) : selected ? Lang.getString(R.string.shop_selected) : Lang.getString(R.string.shop_owned, 1);
        addRow(ll, FileManager.getDrawable(getActivity().getAssets(), imagePath), CosmCommon.getCosmeticName(new CosmID(type, id), true), info,
                !owned ? R.string.shop_buy : selected ? R.string.shop_unselect : R.string.shop_select, v -> {
                    if (!owned) {
                        // The purchase path returns here, skipping the selection changes and the
                        // save below.
                        buy(price, () -> adh.cosmeticBought(type, id, false), after);
                        return;
                    }
                    if (selected) {
                        ad.unselectCosmetic(type, id);
                    } else {
                        // a unit type wears one skin: the one chosen now
                        if (type == CosmCommon.ECosmeticType.UNIT_SKIN)
                            ad.unselectCosmeticUnitSelection(CosmUnitHandler.getUnitTypeFromCosmeticID(id));
                        ad.selectCosmetic(type, id);
                    }
                    // The selection change was made on the in-memory data; it is saved before
                    // after redraws the rows from a fresh read.
                    adh.saveAccountData();
                    after.run();
                });
    }

    /** as the bet and market checks do, too few gems refuse the purchase */
    void buy(int gemCost, Runnable purchase, Runnable after) {
        // An equal balance is enough: 10 gems buy an item costing 10.
        if (new AccountDataHandler(getActivity()).getAccountData().gemCount < gemCost) {
            VisualPack.ArtDialog.showInfo(getActivity(), Lang.getString(R.string.shop_not_enough_gems));
            return;
        }
        // The after callback runs only when the purchase was allowed.
        purchase.run();
        after.run();
    }

    void addText(LinearLayout ll, String text) {
        TextView tx = new TextView(getActivity());
        tx.setTextSize(18);
        tx.setText(text);
        ll.addView(tx);
    }

    /** a row: the picture, the name and info lines, and a button */
    Button addRow(LinearLayout ll, Drawable image, String name, String info, int buttonText, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView img = new ImageView(getActivity());
        img.setImageDrawable(image);
        // Converts 48 dp to pixels: at density 2.0 the picture is 96 by 96 pixels.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        row.addView(img, new LinearLayout.LayoutParams(size, size));
        TextView tx = new TextView(getActivity());
        tx.setText(name + "\n" + info);
        // Zero width with weight 1 gives the text all the space between the picture and the
        // button.
        row.addView(tx, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button bt = new Button(getActivity());
        bt.setText(buttonText);
        bt.setOnClickListener(listener);
        row.addView(bt);
        ll.addView(row);
        // Returned so the caller can disable the button, as refresh() does for upgrades already
        // owned.
        return bt;
    }
}
