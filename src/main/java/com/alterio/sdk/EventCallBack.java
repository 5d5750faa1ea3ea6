package com.alterio.sdk;

/**
 * Callback the host app receives SDK events through, as a type and content string pair.
 */
public  interface EventCallBack {
	/**
	 * 事件处理
	 * @param eventType 事件类型
	 * @param eventContent 事件内容
	 */
	void eventCallback(String eventType, String eventContent);
}
