/*
 * Checks that the grant flags of UserPermissions follow the latest text passed to
 * setOnlinePermissionsText: each call replaces the grants the previous call gave.
 */
package com.tellevan.strategylibrary.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserPermissionsTest {

	@Test
	public void serverGrantTextGivesOnlyTheGrantsItHolds() {
		UserPermissions.setOnlinePermissionsText("MODDER CHAT_MOD");
		assertTrue(UserPermissions.isUserModder());
		assertTrue(UserPermissions.isUserChatModerator());
		assertFalse(UserPermissions.isUserAbleToModifMaps());

		UserPermissions.setOnlinePermissionsText("MAP_SEND");
		assertFalse(UserPermissions.isUserModder());

		// A null text must be accepted and must grant nothing.
		UserPermissions.setOnlinePermissionsText(null);
		assertFalse(UserPermissions.isUserAbleToSendMapToDev());
	}
}
