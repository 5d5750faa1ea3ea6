/*
 * Stand-in for Facebook's CallbackManager (the Facebook SDK is not part of this build): dialogs
 * register a handler under their request code; onActivityResult hands the result to it.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Facebook", "CallbackManager onActivityResult " + requestCode + " " + resultCode);
		Callback callback = callbacks.get(requestCode);
		return callback != null && callback.onActivityResult(resultCode, data);
	}
}
