package com.alterio.sdk.util;

/**
 * A callback with no arguments and no result, invoked through pageFinshListening.
 */
public interface PageFinshLisetner {
	public void pageFinshListening();
}
