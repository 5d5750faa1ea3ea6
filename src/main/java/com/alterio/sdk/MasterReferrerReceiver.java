/*
 * Broadcast receiver that forwards each received intent, with its context, to the imported
 * ReferralReceiver and logs once before doing so.
 */
package com.alterio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kochava.base.ReferralReceiver;

public class MasterReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Unity", "====MasterReferrerReceiver onReceive");
		// A new ReferralReceiver is made for every broadcast.
		ReferralReceiver rr = new ReferralReceiver();
		rr.onReceive(context, intent);
	}

}
