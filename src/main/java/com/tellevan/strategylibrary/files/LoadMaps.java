package com.tellevan.strategylibrary.files;

import android.content.Context;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the map lists and the user's own maps */
public class LoadMaps {
    public static ThrowedExceptions throwLoadMapsException = new ThrowedExceptions();
    public static ThrowedExceptions throwLoadUserMaps = new ThrowedExceptions();

    public static void loadMapsUserCreated(Context context, AccountDataHandler accountDataHandler) {
        throw new UnsupportedOperationException("data");
    }
}
