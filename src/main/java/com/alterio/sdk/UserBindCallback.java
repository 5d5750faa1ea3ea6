package com.alterio.sdk;

public interface UserBindCallback {

	/**
	 * 游客账号绑定成功
	 * 
	 * @param userType
	 *            绑定后的用户类型
	 */
	void visitorBindSuccess(String userType);
}
