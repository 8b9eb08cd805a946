package com.tellevan.strategylibrary.core;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/** a FragmentActivity that shows the language Defines.getTargetLocale asks for */
public class FragmentActivityLocalized extends FragmentActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Tools.constrainConfigurationLocale(newBase));
    }
}
