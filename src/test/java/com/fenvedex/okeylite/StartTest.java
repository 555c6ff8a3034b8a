/*
 * Checks start-up: the game page loads with the chat input hidden, and the device id and Android
 * version reach the page once it has loaded.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class StartTest extends Host {
	@Test
	public void startLoadsTheGamePageWithTheChatHiddenAndHandsItTheDeviceId() {
		assertFalse(activity.deviceId.isEmpty());
		assertEquals(GAME_PAGE, lastCall());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText1).getVisibility());
		assertFalse(activity.chatModeActive);

		// The javascript calls setKeyNo and setAndroidVersion are asserted only after the page
		// reports it has finished loading.
		pageFinished();
		assertTrue(Page.calls.contains("javascript:setKeyNo('" + activity.deviceId + "');"));
		assertTrue(Page.calls.contains("javascript:setAndroidVersion('35');"));

		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
	}
}
