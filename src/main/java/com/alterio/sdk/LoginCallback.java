/*
 * Login result callback that also receives logout and account-binding events from the parent
 * interfaces.
 */
package com.alterio.sdk;

import com.alterio.sdk.data.UserInfo;

public interface LoginCallback extends LogoutCallback,UserBindCallback {

	/**
	 * 登录成功
	 * 
	 * @param userInfo
	 *            用户信息
	 */
	void loginSuccess(UserInfo userInfo);

	/**
	 * 登录失败
	 */
	void loginFailed();

}
