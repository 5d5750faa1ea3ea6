package com.alterio.sdk.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏页面弹出软键盘时，把页面高度缩到键盘以上的可见区域，收起时恢复
 */
public class KeyBoardListener {

	private Activity activity;
	private View content;
	private ViewGroup.LayoutParams params;
	private int usableHeightPrevious;

	public static KeyBoardListener getInstance(Activity activity) {
		return new KeyBoardListener(activity);
	}

	private KeyBoardListener(Activity activity) {
		this.activity = activity;
	}

	public void init() {
		FrameLayout contentFrame = (FrameLayout) activity.findViewById(android.R.id.content);
		content = contentFrame;
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
		params = content.getLayoutParams();
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		content.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom - r.top;
		if (usableHeightNow != usableHeightPrevious && usableHeightNow > 0) {
			int full = content.getRootView().getHeight();
			// 可见区域比整屏少四分之一以上：键盘弹出
			if (full - usableHeightNow > full / 4) {
				params.height = usableHeightNow;
			} else {
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			content.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
}
