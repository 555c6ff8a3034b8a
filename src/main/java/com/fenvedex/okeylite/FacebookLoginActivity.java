package com.fenvedex.okeylite;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.login.LoginManager;

import java.util.Arrays;

/*
 * Runs the Facebook login that MainActivity.loginWithFacebook starts; the login callbacks that
 * MainActivity registered get its outcome. It sets no result, so the launcher's callback ignores it.
 */
public class FacebookLoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
		finish();
	}
}
