/*
 * Stand-in for Facebook's LoginResult (the Facebook SDK is not part of this build).
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.io.Serializable;

public class LoginResult implements Serializable {

	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
