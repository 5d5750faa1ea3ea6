package com.alterio.sdk.gpPayUtil;

/**
 * IabHelper 一步的结果码：0 成功，正数是 Play 的回答，负数是 IabHelper 自己的 ERR_*。
 */
public class IabResult {
	private final int code;

	IabResult(int code) {
		this.code = code;
	}

	public int getResponse() {
		return code;
	}

	/**
	 * Only 0 counts as success; any positive Play code or negative ERR_* code is a failure, so
	 * isFailure() is always the exact opposite.
	 */
	public boolean isSuccess() {
		return code == 0;
	}

	public boolean isFailure() {
		return code != 0;
	}

	@Override
	public String toString() {
		return "code " + code;
	}
}
