/*
 * Stand-in for Kochava's install-referrer receiver (the Kochava SDK is not part of this build):
 * keeps the last referrer it is handed (in lastReferrer, for tests to read) and logs it.
 */
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {

	public static volatile String lastReferrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastReferrer = intent.getStringExtra("referrer");
		Log.i("Kochava", "ReferralReceiver " + intent.getAction() + " referrer=" + lastReferrer);
	}
}
