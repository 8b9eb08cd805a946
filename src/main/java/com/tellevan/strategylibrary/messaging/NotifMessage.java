package com.tellevan.strategylibrary.messaging;

/**
 * A notice kept in the account data until it is shown, e.g. a reached achievement.
 */
public class NotifMessage {

	public enum ENotifMessageType { ACHIEVEMENT_REACHED }

	public ENotifMessageType type;
	public String title;
	public String text;
}
