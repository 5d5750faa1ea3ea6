/*
 * Stand-in for Facebook's AppEventsConstants (the Facebook SDK is not part of this build).
 */
package com.facebook.appevents;

public class AppEventsConstants {
	public static final String EVENT_NAME_ADDED_PAYMENT_INFO = "fb_mobile_add_payment_info";
}
