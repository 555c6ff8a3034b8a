/*
 * Checks single page calls made through confirm and the other bridge methods: toasts, links,
 * navigation inside the page, adverts, the pending-script queue, touch drags and the soft
 * keyboard.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PageCallsTest extends Host {
	@Test
	public void toastLinkAndAdvertCalls() {
		activity.jsBridge.confirm("toast,,hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		activity.jsBridge.confirm("openLink,,http://example.org/a?b=1");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/a?b=1", view.getDataString());
		// a link followed inside the page: the game's own pages stay, outside ones go to the browser
		Page.loads.clear();
		shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://example.org/c");
		assertEquals("http://example.org/c", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(Page.loads.isEmpty());
		shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, GAME_PAGE);
		assertEquals(GAME_PAGE, lastLoad());
		activity.jsBridge.confirm("showReklam,,http://ads.example/v1");
		idle();
		assertEquals("http://ads.example/v1", activity.adUrl);
	}

	@Test
	public void pendingScriptsComeBackOnceAsOneUrl() {
		// An empty queue still yields "javascript: ". Each queued script gets "; " after it, and
		// reading empties the queue, so the second read is empty again.
		assertEquals("javascript: ", activity.jsBridge.getPendingJS());
		activity.jsBridge.execJS("a()");
		activity.jsBridge.execJS("b()");
		assertEquals("javascript: a(); b(); ", activity.jsBridge.getPendingJS());
		assertEquals("javascript: ", activity.jsBridge.getPendingJS());
	}

	@Test
	public void dragOverThePageHandsItThePosition() {
		long now = SystemClock.uptimeMillis();
		// A DOWN followed by a MOVE makes a drag; the expected call carries the move point, the
		// WebView's width and height, and a last value of 35.
		activity.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 30, 40, 0));
		String w = String.valueOf(activity.webView.getWidth());
		String h = String.valueOf(activity.webView.getHeight());
		assertTrue(Page.calls.contains("onTouchMoveFromAndroid('30','40','" + w + "','" + h + "','35');"));
	}

	@Test
	public void openKeyboardShowsTheSoftKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, so the assertion shows that openKeyboard itself showed it.
		keyboard.hideSoftInputFromWindow(activity.webView.getWindowToken(), 0);
		activity.jsBridge.confirm("openKeyboard,,");
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
	}
}
