/*
 * A horizontal scroll view that animates to whole pages, where a page is the view's own width;
 * gotoPage(2) on a 720-pixel-wide view scrolls to x = 1440.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 按页（一屏宽）滚动的横向滚动视图
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void gotoPage(int page) {
		smoothScrollTo(page * getWidth(), 0);
	}
}
