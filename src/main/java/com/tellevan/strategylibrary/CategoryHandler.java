package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadConsts;

import java.util.ArrayList;
import java.util.List;

public class CategoryHandler {
    private static final int MAX_DEPTH = 10;

    public static SparseArrayToGson<Category> categories = new SparseArrayToGson<>();
    /** category assignments: a category that holds other categories, keyed by its id */
    public static SparseArrayToGson<CategoryAss> categoryAsses = new SparseArrayToGson<>();

    public static class Category {
        public int id;
        public String categoryName;
        public int nameResID;
        public String imageOn;
        public String imageOff;
        public String textureID;
        public boolean isMainCategory;
        public LoadConsts.CategoryLoad.ECategorySpecs[] specs;

        /** registers itself under id, replacing an earlier category of that id */
        public Category(int id, String categoryName, int isDocAndOrder, LoadConsts.CategoryLoad.ECategorySpecs[] specs, String textureID) {
            this.id = id;
            this.categoryName = categoryName;
            this.isMainCategory = isDocAndOrder != 0;
            this.specs = specs;
            this.textureID = textureID;
            categories.put(id, this);
        }

        public Category(int id, String categoryName, int nameResID, String imageOn, String imageOff, boolean isMainCategory) {
            this.id = id;
            this.categoryName = categoryName;
            this.nameResID = nameResID;
            this.imageOn = imageOn;
            this.imageOff = imageOff;
            this.isMainCategory = isMainCategory;
            categories.put(id, this);
        }

        public String getNiceName() {
            return nameResID > 0 ? Lang.getString(nameResID) : Tools.getTextFromStringID(categoryName, categoryName);
        }

        public boolean hasSpec(LoadConsts.CategoryLoad.ECategorySpecs spec) {
            if (specs != null)
                for (LoadConsts.CategoryLoad.ECategorySpecs s : specs)
                    if (s == spec) return true;
            return false;
        }
    }

    public static class CategoryAss {
        public int id;
        /** unit types given to this category directly */
        public ArrayList<Integer> units;
        public int[] subCategories;

        /** registers itself under id, replacing an earlier assignment of that id */
        public CategoryAss(int id, ArrayList<Integer> units, int[] subCategories) {
            this.id = id;
            this.units = units != null ? units : new ArrayList<Integer>();
            this.subCategories = subCategories;
            categoryAsses.put(id, this);
        }

        /**
         * The unit types of this category: its own units, those whose unit file names it, and when
         * recursive those of its sub categories (at most MAX_DEPTH levels deep).
         */
        public ArrayList<Integer> getCategoryContents(boolean recursive, int depth) {
            ArrayList<Integer> ret = new ArrayList<>();
            addNew(ret, units);
            addNew(ret, getShallowMembers(id));
            if (recursive && depth < MAX_DEPTH && subCategories != null)
                for (int sub : subCategories) {
                    CategoryAss ass = categoryAsses.get(sub);
                    addNew(ret, ass != null ? ass.getCategoryContents(true, depth + 1) : getShallowMembers(sub));
                }
            return ret;
        }
    }

    /** gives each assignment the unit types whose files name its category, once the units are loaded */
    public static void fillAssignedUnits() {
        for (int i = 0; i < categoryAsses.size(); i++)
            addNew(categoryAsses.valueAt(i).units, getShallowMembers(categoryAsses.valueAt(i).id));
    }

    private static void addNew(ArrayList<Integer> to, List<Integer> from) {
        for (Integer i : from)
            if (!to.contains(i)) to.add(i);
    }

    private static ArrayList<Integer> getShallowMembers(int categoryID) {
        ArrayList<Integer> ret = new ArrayList<>();
        Category c = categories.get(categoryID);
        if (c != null)
            for (Integer unitType : FileHandling.fileCategoriesMap.keySet())
                if (Unit.isInCategoryShallow(unitType, c.categoryName)) ret.add(unitType);
        return ret;
    }

    /** the id of the category of this name, -1 when there is none */
    public static int getCat(String categoryName) {
        for (int i = 0; i < categories.size(); i++)
            if (categories.valueAt(i).categoryName.equals(categoryName)) return categories.keyAt(i);
        return -1;
    }

    public static Category getCatObject(int id) {
        return categories.get(id);
    }

    public static ArrayList<Category> getAllCategories() {
        ArrayList<Category> ret = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) ret.add(categories.valueAt(i));
        return ret;
    }

    /** the categories shown as filters in the buildable list */
    public static ArrayList<Category> getFilterCategories() {
        ArrayList<Category> ret = new ArrayList<>();
        for (Category c : getAllCategories())
            if (c.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER) || c.hasSpec(LoadConsts.CategoryLoad.ECategorySpecs.SHOW_AS_FILTER_N_OTHERS))
                ret.add(c);
        return ret;
    }
}
