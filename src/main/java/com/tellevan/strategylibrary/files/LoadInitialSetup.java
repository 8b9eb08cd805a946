package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the initial unit setups */
public class LoadInitialSetup {
    public static ThrowedExceptions throwLoadInitialSetupException = new ThrowedExceptions();
}
