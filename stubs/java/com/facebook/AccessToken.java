/*
 * Stand-in for Facebook's AccessToken (the Facebook SDK is not part of this build): the token and
 * user id of a Facebook sign-in, and the current token that LoginManager sets.
 */
package com.facebook;

import java.io.Serializable;

public final class AccessToken implements Serializable {

	private static AccessToken current;

	private final String token;
	private final String applicationId;
	private final String userId;

	public AccessToken(String token, String applicationId, String userId) {
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		// Held in memory only. Facebook's persists it.
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
