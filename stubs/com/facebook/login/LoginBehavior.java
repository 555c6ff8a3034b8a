package com.facebook.login;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public enum LoginBehavior {
	NATIVE_WITH_FALLBACK
}
