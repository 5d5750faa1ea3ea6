/*
 * A banner added straight to the window manager, centred at the top of the window. setPlayerName
 * fills in the formatted welcome text. starAnimation adds the view unless it is already shown,
 * slides the text into place and schedules removal after three seconds. isShowing keeps the view
 * from being added or removed twice.
 */
package com.alterio.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alterio.sdk.util.ResourceUtil;

/**
 * 登录成功后的欢迎横幅：屏幕顶部滑入，带玩家名，显示几秒后移除
 */
public class WelcomeView extends FrameLayout {

	private static final int SHOW_DURATION = 3000;	// ms

	private WindowManager windowManager;
	private TextView nameView;
	private boolean isShowing = false;
	/**
	 * Tied to the main looper so the delayed removal runs on the UI thread, whichever thread built
	 * the view.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Because of this check, a late or repeated run does nothing once the view has been
			// removed.
			if (isShowing) {
				windowManager.removeView(WelcomeView.this);
				isShowing = false;
			}
		}
	};

	public WelcomeView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		nameView = new TextView(context);
		nameView.setBackgroundColor(0xCC000000);
		nameView.setTextColor(Color.WHITE);
		nameView.setGravity(Gravity.CENTER);
		nameView.setPadding(30, 15, 30, 15);
		addView(nameView);
	}

	public void setPlayerName(String name) {
		nameView.setText(getContext().getString(ResourceUtil.getStringId(getContext(), "ddl_usersys_welcome"), name));
	}

	public void starAnimation() {
		// The pending removal is dropped first, so calling again while the banner is shown
		// restarts the three-second wait instead of letting it hide early.
		handler.removeCallbacks(hideRunnable);
		if (!isShowing) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			windowManager.addView(this, params);
			isShowing = true;
		}
		// Only the text view moves, from 200 pixels above its place down into position over 500
		// ms; the window itself does not move.
		TranslateAnimation in = new TranslateAnimation(0, 0, -200, 0);
		in.setDuration(500);
		nameView.startAnimation(in);
		handler.postDelayed(hideRunnable, SHOW_DURATION);
	}
}
