/*
 * Holds one static permissions text and answers each permission query by a substring search in it.
 */
package com.tellevan.strategylibrary.account;

public class UserPermissions {
	private static String onlinePermissionsText = "";
	
	/**
	 * A null text becomes empty so the contains checks never see null and all return false.
	 */
	public static void setOnlinePermissionsText(String text) {
		onlinePermissionsText = text==null ? "" : text;
	}
	
	
	/**
	 * Matching is by substring, so any token that merely contains MAP_SEND also grants this
	 * permission.
	 */
	public static boolean isUserAbleToSendMapToDev() {
		return onlinePermissionsText.contains("MAP_SEND");
	}
	
	public static boolean isUserChatModerator() {
		 return onlinePermissionsText.contains("CHAT_MOD");
	}
	
	public static boolean isUserModder() {
		return onlinePermissionsText.contains("MODDER");
	}
	
	public static boolean isUserAiDebugger() {
		 return onlinePermissionsText.contains("AI_DEBUG");
	}
	
	public static boolean isUserAbleToModifMaps() {
		 return onlinePermissionsText.contains("MAP_MOD");
	}
	
	public static boolean isUserHaveDEVButtons() {
		 return onlinePermissionsText.contains("DEV_BTN");
	}
	
}
