package com.facebook;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
