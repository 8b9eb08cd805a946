package com.tellevan.strategylibrary.core;

import android.content.Context;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.R;

import java.lang.reflect.Field;

public class Lang {
    private static Context getContext() {
        return Tools.constrainConfigurationLocale(ZTSApplication.getContext());
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }

    /** the string resource of this name, or def when there is none */
    public static String getString(String name, String def) {
        int id = Tools.getTextID(name);
        return id == 0 ? def : getString(id);
    }

    /** the name of the one string resource whose text is this; null when none or several have it */
    public static String getKeyIfOnly(String text) {
        if (text == null) return null;
        Context context = getContext();
        String found = null;
        for (Field f : R.string.class.getFields()) {
            try {
                if (text.equals(context.getString(f.getInt(null)))) {
                    if (found != null) return null;
                    found = f.getName();
                }
            } catch (Exception e) {
                // not a readable string resource
            }
        }
        return found;
    }
}
