package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the races */
public class LoadRaces {
    public static ThrowedExceptions throwLoadRacesException = new ThrowedExceptions();
}
