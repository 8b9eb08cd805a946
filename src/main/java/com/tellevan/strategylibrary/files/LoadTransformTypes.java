package com.tellevan.strategylibrary.files;

import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

/** loads the transform types */
public class LoadTransformTypes {
    public static ThrowedExceptions throwLoadTransformTypesException = new ThrowedExceptions();
}
