package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the achievements */
public class LoadAchievements {
    public static ThrowedExceptions throwLoadAchException = new ThrowedExceptions();
}
