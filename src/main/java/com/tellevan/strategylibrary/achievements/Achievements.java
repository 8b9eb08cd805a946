package com.tellevan.strategylibrary.achievements;

/**
 * The achievements an account has reached (kept in the account).
 */
public class Achievements {
}
