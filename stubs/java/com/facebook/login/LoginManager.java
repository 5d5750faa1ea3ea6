/*
 * Stand-in for Facebook's LoginManager (the Facebook SDK is not part of this build). There is no
 * Facebook account here: a sign-in succeeds only with the token a test gives through
 * setTestAccessToken; without one the registered callback gets an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

	private static LoginManager instance;
	private static AccessToken testAccessToken;

	private FacebookCallback<LoginResult> callback;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/** Test hook: the account the next sign-in gives (null: none). */
	public static void setTestAccessToken(AccessToken accessToken) {
		testAccessToken = accessToken;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		Log.i("Facebook", "LoginManager registerCallback");
		this.callback = callback;
	}

	public void logOut() {
		Log.i("Facebook", "LoginManager logOut");
		AccessToken.setCurrentAccessToken(null);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		Log.i("Facebook", "LoginManager logInWithPublishPermissions " + permissions);
		if (callback == null) {
			return;
		}
		if (testAccessToken == null) {
			callback.onError(new FacebookException("no Facebook account"));
			return;
		}
		AccessToken.setCurrentAccessToken(testAccessToken);
		callback.onSuccess(new LoginResult(testAccessToken));
	}
}
