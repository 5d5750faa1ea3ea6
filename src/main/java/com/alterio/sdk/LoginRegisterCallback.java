package com.alterio.sdk;

import com.alterio.sdk.data.UserInfo;

/**
 * Registration results for normal, Facebook and visitor accounts. The latter two also report
 * whether binding succeeded.
 */
public interface LoginRegisterCallback {

	/**
	 * 普通账号注册成功
	 * 
	 * @param username
	 *            注册账号
	 */
	void normalRegisterSuccess(String username);

	/**
	 * Facebook账号注册成功
	 * 
	 * @param bindSuccess
	 *            是否绑定成功
	 * 
	 * @param userInfo
	 *            用户信息
	 */
	void facebookRegisterSuccess(boolean bindSuccess, UserInfo userInfo);

	/**
	 * 游客账号注册成功
	 * 
	 * @param bindSuccess
	 *            是否绑定成功
	 * 
	 * @param userInfo
	 *            用户信息
	 */
	void visitorRegisterSuccess(boolean bindSuccess, UserInfo userInfo);

}
