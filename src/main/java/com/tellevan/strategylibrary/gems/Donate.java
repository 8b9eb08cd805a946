/*
 * An activity without a title bar that shows a DonateFragment as its whole content.
 */
package com.tellevan.strategylibrary.gems;

import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * Hosts DonateFragment.
 */
public class Donate extends FragmentActivityLocalized {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is added, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Added only on first creation; after a recreation the fragment manager restores the
        // fragment, and adding it again would stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DonateFragment()).commit();
    }
}
