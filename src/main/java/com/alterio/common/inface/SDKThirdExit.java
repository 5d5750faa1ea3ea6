/*
 * Lets an SDK report whether it supplies its own exit flow.
 */
package com.alterio.common.inface;

/**
 * SDK是否有第三方退出
 */
public interface SDKThirdExit {
	boolean hasThirdExit();
}
