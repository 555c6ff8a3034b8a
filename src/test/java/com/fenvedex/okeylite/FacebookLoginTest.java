/*
 * Follows the Facebook login that the page's faceLogin call starts. An access token is set
 * beforehand, and the started FacebookLoginActivity is built by hand from the captured intent. The
 * portal adapter's JSON answer decides the outcome. An answer with a pass greets the user by name,
 * keeps the pass as the auth token, hands it to the page and starts the connection. An answer with
 * err is only shown as a toast.
 */
package com.fenvedex.okeylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class FacebookLoginTest extends Host {
	static final String ADAPTER = "/winphone/facebookLoginAdapter.php";

	// The page asks for a login; the login activity runs it and the portal adapter answers
	void logIn(String adapterAnswer) throws Exception {
		serveWeb();
		answers.put(ADAPTER, adapterAnswer);
		// The token is set before the login activity runs so that a current token exists; its
		// value tok1 must appear in the adapter request.
		AccessToken.setCurrentAccessToken(new AccessToken("tok1", "42", new Date(System.currentTimeMillis() + 3600_000)));
		activity.jsBridge.confirm("faceLogin,,");
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
		// Started activities are only recorded, so the test builds this one itself from the intent
		// it captured.
		Robolectric.buildActivity(FacebookLoginActivity.class, login).setup();
		idle();
		// The trailing space is the empty body in the "<uri> <body>" record, so the request
		// carried nothing but the token in its query.
		assertEquals("https://www.game-portal.example" + ADAPTER + "?access_token=tok1 ", requests.get(0));
	}

	@Test
	public void faceLoginHandsThePortalsPassToThePage() throws Exception {
		logIn("{\"first_name\":\"Ali\",\"last_name\":\"Veli\",\"pass\":\"p9\"}");
		assertEquals("Ho\u015f Geldiniz, Ali Veli", ShadowToast.getTextOfLatestToast());
		assertEquals("p9", activity.authToken);
		assertTrue(Page.calls.contains("javascript:onFacebookHash('p9');"));
		assertTrue(Page.calls.contains("javascript:startConnection();"));
	}

	@Test
	public void anErrAnswerIsShownAndStartsNothing() throws Exception {
		logIn("{\"err\":\"Hesap kapali\"}");
		assertEquals("Hesap kapali", ShadowToast.getTextOfLatestToast());
		assertFalse(Page.calls.contains("javascript:startConnection();"));
	}
}
