package com.facebook.login;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LoginStatusCallback;

import java.util.Collection;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	// There is one login screen here, whatever the behaviour
	public void setLoginBehavior(LoginBehavior loginBehavior) {
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void retrieveLoginStatus(Context context, LoginStatusCallback statusCallback) {
		if (isLoggedIn()) {
			statusCallback.onCompleted(AccessToken.getCurrentAccessToken());
		} else {
			statusCallback.onFailure();
		}
	}

	// Stands in for Facebook's login screen: only a token that was set beforehand logs in, none is made up
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback == null) {
			return;
		}
		if (isLoggedIn()) {
			callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
		} else {
			callback.onCancel();
		}
	}

	private boolean isLoggedIn() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null && !token.isExpired();
	}
}
