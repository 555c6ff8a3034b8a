package com.facebook;

import android.content.Intent;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	// The stand-in's login hands its outcome to the callback directly, so no activity result is its own
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
