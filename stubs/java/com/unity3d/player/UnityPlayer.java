/*
 * Stand-in for Unity's player (the engine is not rebuilt here): a plain View with the members the
 * shell calls. UnitySendMessage writes one log line with its three arguments.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer extends View {

	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i("Unity", "UnityPlayer init gles_mode=" + glesMode);
	}

	public void quit() {
		Log.i("Unity", "UnityPlayer quit");
	}

	public void pause() {
		Log.i("Unity", "UnityPlayer pause");
	}

	public void resume() {
		Log.i("Unity", "UnityPlayer resume");
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
}
