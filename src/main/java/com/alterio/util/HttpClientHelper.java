/*
 * Creates one process-wide HttpClient on first use, with a pooling connection manager so several
 * threads can send requests through it at once.
 */
package com.alterio.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * 线程安全的共享HttpClient
 */
public class HttpClientHelper {

	private static HttpClient httpClient;

	/**
	 * synchronized makes concurrent first calls create just one client.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		}
		return httpClient;
	}
}
