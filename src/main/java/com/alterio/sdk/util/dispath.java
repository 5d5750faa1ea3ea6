/*
 * Static entry points for background work: async queues a CallBack on the shared thread pool, and
 * cancel hides progress before stopping the task.
 */
package com.alterio.sdk.util;

import android.content.Context;

import java.util.concurrent.Future;

public class dispath {

	public static Future<?> async(CallBack callback) {
		ThreadPoolManager poolManager = ThreadPoolManager.sharedManager();
		return poolManager.start(callback);
	}
	
	/**
	 * A null or already cancelled future is ignored. cancel(true) interrupts the task if it is
	 * running.
	 */
	public static void cancel(Future<?> future) {
		hiddenProgress();
		if (future != null && (future.isCancelled() == false)) {
			future.cancel(true);
		}		
	}

	public static void showProgress(Context context, Future<?> future) {
	}
	
	public static void hiddenProgress() {
	}
}
