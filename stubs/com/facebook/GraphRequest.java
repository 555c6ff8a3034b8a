package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	// There is no Graph API here: a request with an unexpired token succeeds, any other fails
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (accessToken == null || accessToken.isExpired()) {
					callback.onCompleted(new GraphResponse(null, new FacebookException("No valid access token")));
					return;
				}
				try {
					callback.onCompleted(new GraphResponse(new JSONObject().put("success", true), null));
				} catch (JSONException e) {
					throw new FacebookException(e.toString());
				}
			}
		});
	}
}
