/*
 * Stand-in for Unity's host activity (the engine is not rebuilt here): an Activity holding the
 * player that subclasses create.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {

	protected UnityPlayer mUnityPlayer;
}
