package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.content.Context;

/** an Activity that shows the language Defines.getTargetLocale asks for */
public class ActivityLocalized extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Tools.constrainConfigurationLocale(newBase));
    }
}
