package com.facebook;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public interface LoginStatusCallback {
	void onCompleted(AccessToken accessToken);

	void onFailure();

	void onError(Exception exception);
}
