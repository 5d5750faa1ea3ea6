/*
 * Resizes the activity's content view to the visible window height while the soft keyboard covers
 * part of the screen, and sets it back to MATCH_PARENT once it does not. getInstance binds a
 * listener to the content view, and init must be called once to register it for global layout
 * callbacks.
 */
package com.alterio.sdk.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 全屏页面上软键盘弹出时，页面只占键盘以上看得见的部分，键盘收起后再占满
 */
public class KeyBoardListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final View page;

	private KeyBoardListener(View page) {
		this.page = page;
	}

	public static KeyBoardListener getInstance(Activity activity) {
		return new KeyBoardListener(activity.findViewById(android.R.id.content));
	}

	public void init() {
		page.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		Rect shown = new Rect();
		page.getWindowVisibleDisplayFrame(shown);
		int screen = page.getRootView().getHeight();
		// 看得见的部分比整屏矮四分之一以上，就是键盘开着
		int height = screen - shown.height() > screen / 4 ? shown.height() : ViewGroup.LayoutParams.MATCH_PARENT;
		// Example: a 1920 px root with 1100 px visible gives 820 > 480, so the height is 1100;
		// with 1800 px visible it gives 120, so MATCH_PARENT.
		ViewGroup.LayoutParams params = page.getLayoutParams();
		// 还没有可见区域（高度为 0）时不动
		if (shown.height() > 0 && params.height != height) {
			// Only a changed height is written, because requestLayout leads to another global
			// layout and so to another call here.
			params.height = height;
			page.requestLayout();
		}
	}
}
