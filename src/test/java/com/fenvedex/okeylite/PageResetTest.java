/*
 * Covers the two ways the page gets reloaded. onFacebookInfo posts the user data and a hash of the
 * id to the social handler, then reloads the game page with the answered token. The back key first
 * closes chat, then tells the page, or reloads the page while back-press listening is on.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PageResetTest extends Host {
	static final String HANDLER = "https://social.game-server.example/okey_oyna/face_androidhandler.php";
	static final String INFO = "{\"id\":\"1234\",\"name\":\"Ali\"}";

	/**
	 * Sends a down and then an up event, as a real key press would.
	 */
	void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void facebookInfoPostsTheHashAndReloadsThePageWithTheAnsweredToken() throws Exception {
		serveWeb();
		answers.put("/okey_oyna/face_androidhandler.php", "tok7");
		Page.loads.clear();
		activity.jsBridge.confirm("onFacebookInfo,," + INFO);
		idle();
		// The expected hash is md5Hex applied four times to the id in INFO.
		String hash = MainActivity.md5Hex(MainActivity.md5Hex(MainActivity.md5Hex(MainActivity.md5Hex("1234"))));
		assertEquals(HANDLER + " faceinfo=" + INFO + "&hash=" + hash, requests.get(0));
		// The token is kept with a trailing line end, so the comparison trims it and the script
		// carries it escaped as \n.
		assertEquals("tok7", activity.authToken.trim());
		assertEquals(GAME_PAGE, lastLoad());
		pageFinished();
		assertTrue(Page.calls.contains("javascript:onFacebookHash('tok7\\n');"));

		// A FAIL answer is expected to clear the token, show a toast and still reload the page,
		// and the finished page must get no hash.
		answers.put("/okey_oyna/face_androidhandler.php", "FAIL");
		Page.calls.clear();
		Page.loads.clear();
		activity.jsBridge.confirm("onFacebookInfo,," + INFO);
		idle();
		assertEquals("", activity.authToken);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Okey-Face G\u00fcvenlik"));
		assertEquals(GAME_PAGE, lastLoad());
		pageFinished();
		assertFalse(String.join(" ", Page.calls).contains("onFacebookHash"));

		activity.jsBridge.confirm("onFacebookHash,,h5");
		assertEquals("h5", activity.authToken);
		// With no answer the server returns a 404 with an empty body; the token is expected to be
		// cleared at once, without idling the looper.
		answers.clear(); // the handler gives no answer: taken as FAIL
		activity.jsBridge.confirm("onFacebookInfo,," + INFO);
		assertEquals("", activity.authToken);
	}

	@Test
	public void backKeyClosesTheChatThenTellsThePageOrReloadsItWhileListening() {
		activity.jsBridge.confirm("chatModeOn,,");
		idle();
		pressBack();
		assertFalse(activity.chatModeActive);
		// With chat closed and no listening, back is expected to be handed to the page as
		// onBackPress.
		pressBack();
		assertEquals("javascript:onBackPress();", lastCall());
		activity.jsBridge.confirm("backPressListen,,");
		Page.loads.clear();
		pressBack();
		assertEquals(GAME_PAGE, lastLoad());
		assertFalse(activity.backPressListening);

		activity.jsBridge.confirm("backPressListen,,");
		Page.loads.clear();
		// gotoGame is expected to reload the game page and end back-press listening, just as back
		// does while listening.
		activity.jsBridge.confirm("gotoGame,,");
		idle();
		assertEquals(GAME_PAGE, lastLoad());
		assertFalse(activity.backPressListening);
	}
}
