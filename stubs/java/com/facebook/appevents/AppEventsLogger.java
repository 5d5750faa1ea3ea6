/*
 * Stand-in for Facebook's AppEventsLogger (the Facebook SDK is not part of this build): logs the
 * app activation and each event it is given.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

	public static void activateApp(Context context) {
		Log.i("Facebook", "AppEventsLogger activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.i("Facebook", "AppEventsLogger deactivateApp");
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Log.i("Facebook", "AppEventsLogger logEvent " + eventName + " " + valueToSum + " " + parameters);
	}
}
