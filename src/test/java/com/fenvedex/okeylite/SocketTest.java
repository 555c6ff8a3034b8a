/*
 * Exercises the game socket both ways: the app answers ping with pong, passes each \0-ended
 * message to the page's onNativeData in encoded form, sends what the page gives it, and calls
 * onNativeClose once the server side closes.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SocketTest extends Host {
	@Test
	public void gameServerTalksWithThePageThroughTheSocket() throws Exception {
		connectGame();
		sendToApp("ping||");
		assertEquals("pong||", nextReceived());
		awaitCall("javascript:onNativeData('ping%7C%7C%7Bchr%7D');");
		sendToApp("30||1||"); // short of its five fields: skipped, the connection goes on
		awaitCall("javascript:onNativeData('30%7C%7C1%7C%7C%7Bchr%7D');");
		sendToApp("ping||");
		assertEquals("pong||", nextReceived());
		sendToApp("47||a||\0ping||"); // two messages in one read: each is handled
		assertEquals("pong||", nextReceived());
		await(() -> chat().equals("a\n"));

		activity.jsBridge.socketSend("30||1||");
		assertEquals("30||1||", nextReceived());
		// A send can also come through confirm as "socket.send,,<text>". The server reads it after
		// flushData.
		activity.jsBridge.confirm("socket.send,,31||it's||");
		activity.jsBridge.flushData();
		assertEquals("31||it's||", nextReceived());
		sendToApp("12||it's||");
		// In text that reaches the page, an apostrophe arrives as {trk}, not in percent form.
		awaitCall("javascript:onNativeData('12%7C%7Cit%7Btrk%7Ds%7C%7C%7Bchr%7D');");

		gameClient.close();
		awaitCall("javascript:onNativeClose();");
	}
}
