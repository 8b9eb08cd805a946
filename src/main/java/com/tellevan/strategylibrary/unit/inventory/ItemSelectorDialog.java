/*
 * Shows a full-screen dialog where the user filters item types by group, picks one or more of them
 * in a grid, and gets back a new Item for each picked type through ItemSelectionListener.
 * showItemSelectorDialog builds a group spinner and an ItemGridAdapter that both use one shared
 * filteredItems list. The spinner handler refills that list in place and clears the adapter's
 * selected positions before redrawing. OK turns the selected positions into Items. Cancel, or OK
 * with nothing selected, calls onSelectionCancelled, and the dialog is dismissed in every case.
 */
package com.tellevan.strategylibrary.unit.inventory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ItemSelectorDialog {


    /**
     * onItemSelected runs once per chosen type, in set iteration order; onSelectionCancelled runs
     * when nothing is chosen.
     */
    public interface ItemSelectionListener {
        void onItemSelected(InventoryHandler.Item item);
        void onSelectionCancelled();
    }


    public static void showItemSelectorDialog(Activity activity, List<InventoryHandler.ItemType> allItems, ItemSelectionListener listener) {

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_item_selector, null);
        
        Spinner spinnerGroups = dialogView.findViewById(R.id.group_filter);
        GridView gridView = dialogView.findViewById(R.id.item_grid);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        // Filtered list of items
        List<InventoryHandler.ItemType> filteredItems = new ArrayList<>(allItems);

        // Extract and set up group filter
        Set<String> groups = new TreeSet<>();
        // TreeSet sorts group names by natural string order, so "All" is placed alphabetically
        // among them rather than always first.
        groups.add("All");
        for (InventoryHandler.ItemType itemType : allItems) {
            // Types with no group can be reached only under "All".
            if (null != itemType.itemGroup) {
                groups.add(itemType.itemGroup);
            }
        }


        ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new ArrayList<>(groups));
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGroups.setAdapter(groupAdapter);

        // Set up GridView
        GridView gvItems = dialogView.findViewById(R.id.item_grid);
        // The callbacks do nothing, so selection state lives only in the adapter's
        // selectedPositions, which the OK handler reads.
        ItemGridAdapter gridAdapter = new ItemGridAdapter(activity, filteredItems, new OnItemSelectionChanged() {
            @Override
            public void onItemSelected(InventoryHandler.ItemType item) {
            }

            @Override
            public void onItemDeselected(InventoryHandler.ItemType item) {
            }
        });
        gvItems.setAdapter(gridAdapter);

        final InventoryHandler.ItemType[] selectedItem = {null};

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            InventoryHandler.ItemType selectedItem1 = filteredItems.get(position);
            selectedItem[0] = selectedItem1;
        });

        spinnerGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial position 0 once it is laid out, so the list
                // is rebuilt right away. Position 0 is the first sorted name: with groups
                // "Accessory" and "Weapon", the grid starts showing only Accessory.
                String selectedGroup = (String) parent.getItemAtPosition(position);
                filteredItems.clear();
                for (InventoryHandler.ItemType itemType : allItems) {
                    // Calling equals on selectedGroup rather than on itemGroup lets types with a
                    // null group be compared without a null check.
                    if ("All".equals(selectedGroup) || selectedGroup.equals(itemType.itemGroup)) {
                        filteredItems.add(itemType);
                    }
                }
                // Selections are stored as positions, so they are dropped when the list is
                // refilled.
                gridAdapter.getSelectedPositions().clear();
                gridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The translucent no-title theme lets the inflated layout fill the window without a title
        // bar.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(dialogView);

        btnOk.setOnClickListener(v -> {
            // Positions are read against filteredItems as it stands when OK is pressed. Each
            // becomes a fresh Item holding only the type name, and getItemType resolves its type
            // later.
            List<InventoryHandler.ItemType> sels = gridAdapter.getSelectedItems();
            if (sels.size() > 0) {
                for (InventoryHandler.ItemType s : sels) {
                    InventoryHandler.Item item = new InventoryHandler.Item();
                    item.typeName = s.typeName;
                    listener.onItemSelected(item);
                }
            }
            else {
                listener.onSelectionCancelled();
            }
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            listener.onSelectionCancelled();
            dialog.dismiss();
        });
        dialog.show();
    }


    // Adapter for the GridView
    public static class ItemGridAdapter extends BaseAdapter {
        /**
         * This is the caller's list itself, so in-place changes from the spinner handler appear
         * after notifyDataSetChanged.
         */
        private final List<InventoryHandler.ItemType> items;
        private final LayoutInflater inflater;
        private final OnItemSelectionChanged selectionListener;
        private final Set<Integer> selectedPositions = new HashSet<>(); // Tracks selected positions

        public ItemGridAdapter(Context context, List<InventoryHandler.ItemType> items, OnItemSelectionChanged listener) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            this.selectionListener = listener;
        }

        public Set<Integer> getSelectedPositions() {
            return selectedPositions;
        }

        /**
         * Order follows HashSet iteration, not grid order. Every stored position must be a valid
         * index into items, which is why the filter handler clears the positions before shrinking
         * the list.
         */
        public List<InventoryHandler.ItemType> getSelectedItems() {
            List<InventoryHandler.ItemType> selected = new ArrayList<>();
            for (int i : selectedPositions) {
                selected.add(items.get(i));
            }
            return selected;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public InventoryHandler.ItemType getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled cells keep their ViewHolder in the tag, so the child views are looked up
            // only when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_cell, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.item_image);
                holder.textView = convertView.findViewById(R.id.item_label);
                holder.container = convertView.findViewById(R.id.item_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final InventoryHandler.ItemType item = getItem(position);
            Bitmap bmp;
            // The bitmap is loaded on every bind; a null image name is passed when the type has no
            // inventory visual.
            bmp = BitmapHandler.getColoredBitmapFromFile((null != item.visualInInventory) ? item.visualInInventory.imgName : null, null);
            holder.imageView.setImageBitmap(bmp);
            holder.textView.setText(item.typeName);

            // Highlight selected items
            boolean isSelected = selectedPositions.contains(position);
            // The background is set on every bind because a recycled cell may still carry the
            // previous position's highlight.
            holder.container.setBackgroundResource(isSelected ? R.drawable.bg_selected : R.drawable.bg_normal);


            final ViewHolder holder1 = holder;
            // The listener captures this bind's position and item, toggles that position in
            // selectedPositions, and updates the highlight at once instead of waiting for a
            // redraw.
            convertView.setOnClickListener(v -> {
                if (selectedPositions.contains(position)) {
                    // position is boxed here, because Set has only remove(Object) and no
                    // index-based remove.
                    selectedPositions.remove(position); // Deselect the item
                    holder1.container.setBackgroundResource(R.drawable.bg_normal);
                    if (null != selectionListener) {
                        selectionListener.onItemDeselected(item);
                    }
                } else {
                    selectedPositions.add(position); // Select the item
                    holder1.container.setBackgroundResource(R.drawable.bg_selected);
                    if (null != selectionListener) {
                        selectionListener.onItemSelected(item);
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches a cell's child views and is stored as the cell's tag.
         */
        static class ViewHolder {
            ImageView imageView;
            TextView textView;
            View container;
        }
    }


    /**
     * Per-click toggle notifications from ItemGridAdapter; the adapter skips them when the
     * listener is null.
     */
    public interface OnItemSelectionChanged {
        void onItemSelected(InventoryHandler.ItemType item);
        void onItemDeselected(InventoryHandler.ItemType item);
    }
}
