/*
 * Forwards a tagged log line to SDKManager as message what 101, with CONTENT and TAG in its
 * Bundle.
 */
package com.alterio.util;

import android.os.Bundle;
import android.os.Message;

import com.alterio.common.inface.SDKManager;

public class LogWriteFile {


	public static void writeLogFile(String content, String tag) {
		// Both arguments must be non-null; if either is empty nothing is sent.
		if(!content.equals("") && !tag.equals("")) {
			Message msg = new Message();
			msg.what = 101;
			Bundle bd = new Bundle();
			bd.putString("CONTENT", content);
			bd.putString("TAG", tag);
			msg.setData(bd);
			SDKManager.sendMessage(msg);
		}
	}
}
