package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;

/**
 * The friends the player invited and the prizes for them.
 */
public class InviteListActivity extends FragmentActivityLocalized {

    public static void startInviteListActivity(Activity activity) {
        activity.startActivity(new Intent(activity, InviteListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("gems");
    }
}
