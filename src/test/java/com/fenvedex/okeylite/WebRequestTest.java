/*
 * An ajaxRequest made through confirm fetches from a local server and hands the body to
 * onRequestResult with its callback name.
 */
package com.fenvedex.okeylite;

import org.junit.Test;

public class WebRequestTest extends Host {
	@Test
	public void ajaxRequestHandsThePageTheEncodedBody() throws Exception {
		String url = serveWeb();
		answers.put("/r", "it's \"\u00e7ok\"\tiyi\r\nsatir");
		activity.jsBridge.confirm("ajaxRequest,,," + url + "/r,,,cb");
		// The tab becomes {chr9}, CR and LF are dropped, and other signs are percent-encoded.
		awaitCall("javascript:onRequestResult('it%27s%20%22%C3%A7ok%22{chr9}iyisatir','cb');");
	}
}
