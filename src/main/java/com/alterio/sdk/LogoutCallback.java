/*
 * Callback for logout, inherited by LoginCallback.
 */
package com.alterio.sdk;

public interface LogoutCallback {

	/**
	 * 注销回调
	 */
	void logout();
	
}
