/*
 * Stand-in for Kochava's Tracker (the Kochava SDK is not part of this build): keeps the setup and
 * every event it is sent (in SENT, for tests to read) and logs them.
 */
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Tracker {

	/** Events sent since the start of the process, oldest first. */
	public static final List<Event> SENT = Collections.synchronizedList(new ArrayList<Event>());

	private static Configuration configuration;
	private static String deviceId;

	public static void configure(Configuration config) {
		configuration = config;
		deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
		Log.i("Kochava", "configure appGuid=" + config.appGuid + " logLevel=" + config.logLevel);
	}

	public static void sendEvent(Event event) {
		if (configuration == null) {
			Log.w("Kochava", "sendEvent before configure: " + event);
			return;
		}
		SENT.add(event);
		Log.i("Kochava", "sendEvent " + event);
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static final class Configuration {
		final Context context;
		String appGuid;
		int logLevel;

		public Configuration(Context context) {
			this.context = context;
		}

		public Configuration setAppGuid(String appGuid) {
			this.appGuid = appGuid;
			return this;
		}

		public Configuration setLogLevel(int logLevel) {
			this.logLevel = logLevel;
			return this;
		}
	}

	public static final class Event {
		public final String eventName;
		public String name;
		public double price;
		public String currency;
		public String orderId;

		public Event(String eventName) {
			this.eventName = eventName;
		}

		public Event setName(String name) {
			this.name = name;
			return this;
		}

		public Event setPrice(double price) {
			this.price = price;
			return this;
		}

		public Event setCurrency(String currency) {
			this.currency = currency;
			return this;
		}

		public Event setOrderId(String orderId) {
			this.orderId = orderId;
			return this;
		}

		@Override
		public String toString() {
			return eventName + " name=" + name + " price=" + price + " currency=" + currency + " orderId=" + orderId;
		}
	}
}
