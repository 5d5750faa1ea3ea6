/*
 * A lazily created singleton around a fixed pool of 8 threads; tasks beyond 8 wait in the pool's
 * queue. stop shuts the pool down and clears the instance.
 */
package com.alterio.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolManager {
	private static final int MAX_POOL_SIZE = 8;
	private static final int SLEEP_TIME = 200;
	private ExecutorService threadPool = null;
	
	private static volatile ThreadPoolManager sharedManagerInstance = null;
	
	private ThreadPoolManager() {
		threadPool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
	}
	
	/**
	 * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
	 * built instance.
	 */
	public static ThreadPoolManager sharedManager() {
		if (sharedManagerInstance == null) {
			synchronized (ThreadPoolManager.class) {
				if (sharedManagerInstance == null) {
					sharedManagerInstance = new ThreadPoolManager();
				}
			}
		}
		return sharedManagerInstance;
	}
	
	public Future<?> start(Runnable task) {
		if (task == null) {
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// The returned Future lets callers cancel the task, as dispath.cancel does.
		return threadPool.submit(task);
	}
	
	/**
	 * Shuts the pool down; the next sharedManager() builds a new one.
	 */
	public void stop() {
		// shutdown lets queued tasks finish but rejects new ones, so holders of the old reference
		// must call sharedManager again.
		threadPool.shutdown();
		sharedManagerInstance = null;
	}
	
}
