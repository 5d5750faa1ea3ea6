/*
 * Base class for runnable work that hands a follow-up MainCallBack to another thread through
 * dispath_main. The static Handler binds to the looper of whichever thread first loads this class,
 * so callbacks run on that thread.
 */
package com.alterio.sdk.util;

import android.os.Handler;
import android.os.Message;

public abstract class CallBack implements Runnable {
	
	private static final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			MainCallBack callback = (MainCallBack)msg.obj;
			callback.run();
		}
	};
	
	/**
	 * A null callback is ignored; otherwise the callback travels in Message.obj.
	 */
	public void dispath_main(MainCallBack callback) {
		if (callback != null) {
			Message msg = Message.obtain();
	  		msg.obj = callback;
	  		myHandler.sendMessage(msg);		
		}
	}
}
