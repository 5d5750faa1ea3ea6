package com.alterio.sdk.util;

public abstract class MainCallBack implements Runnable {
	
	/**
	 * Runs dispath.hiddenProgress first, then the subclass's callBack; because run is final, this
	 * order cannot be changed.
	 */
	public final void run() {
		dispath.hiddenProgress();
		callBack();
	}

	public abstract void callBack();
}
