/*
 * Offers small list helpers through one shared INSTANCE: the first gem income with a given reason
 * or null, whether two lists share an element, and their intersection in the first list's order.
 */
package com.tellevan.strategylibrary.core;

import com.tellevan.strategylibrary.account.shop.GemIncome;

import java.util.ArrayList;
import java.util.List;

public class KtTools {
    public static final KtTools INSTANCE = new KtTools();

    public GemIncome findInGemSourceArray(List<GemIncome> gemSources, GemIncome.EGemSources reason) {
        for (GemIncome g : gemSources)
            if (g.reason == reason) return g;
        return null;
    }

    /**
     * Element matching uses contains, so equals decides; an empty a gives false.
     */
    public <T> boolean arraysHaveCommonElement(List<T> a, List<T> b) {
        for (T t : a)
            if (b.contains(t)) return true;
        return false;
    }

    /** the items of list that are also in filter, in list order */
    public <T> ArrayList<T> filterArrayListByArrayList(List<T> list, List<T> filter) {
        ArrayList<T> result = new ArrayList<>();
        for (T t : list)
            if (filter.contains(t)) result.add(t);
        return result;
    }
}
