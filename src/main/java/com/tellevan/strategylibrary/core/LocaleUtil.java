/*
 * Builds a Context or Configuration forced to one locale given as a language tag, working on a
 * copy so the caller's configuration stays unchanged.
 */
package com.tellevan.strategylibrary.core;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleUtil {
    public static final LocaleUtil INSTANCE = new LocaleUtil();

    public Context constrainConfigurationLocale(Context context, String locale) {
        return context.createConfigurationContext(constrainConfigurationLocale(context.getResources().getConfiguration(), locale));
    }

    public Configuration constrainConfigurationLocale(Configuration config, String locale) {
        Configuration result = new Configuration(config);
        result.setLocale(Locale.forLanguageTag(locale));
        return result;
    }
}
