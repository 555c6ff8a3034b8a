package com.facebook;

import java.util.Date;

/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt here): only the members that the app calls.
 */
public class AccessToken {
	private static AccessToken current;

	private final String token;
	private final String userId;
	private final Date expires;

	public AccessToken(String token, String userId, Date expires) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	// The only way a user is signed in: a test or a run sets the token itself
	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}

	@Override
	public String toString() {
		return "{AccessToken token:" + token + " userId:" + userId + " expires:" + expires + "}";
	}
}
