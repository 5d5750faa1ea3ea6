/*
 * Builds a floating bar from an app-icon button and a horizontal menu row that starts hidden, and
 * adds or removes the whole bar as one window. Callers add or replace menu items; each item is a
 * labelled icon whose click folds the menu before running its listener. show attaches the window
 * at the top-left unless isHide is set or it is already attached, and dismiss folds the menu and
 * detaches it.
 */
package com.alterio.sdk.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.sdk.util.ResourceUtil;

/**
 * 游戏画面上的悬浮按钮：点按钮展开/收起菜单，菜单项按加入的顺序排列。
 * 窗口挂在传入的 Activity 上（TYPE_APPLICATION），不抢焦点，不挡住按钮以外的触摸。
 */
public class FloatWindowManager {

	/** true 时 show() 不显示（菜单"隐藏"后由 showFloatWindow 清除） */
	public boolean isHide = false;

	private Context context;
	private WindowManager windowManager;
	private LinearLayout floatView;
	private LinearLayout menuView;
	/**
	 * Tracks whether floatView is attached, so addView and removeView stay paired however often
	 * show and dismiss are called.
	 */
	private boolean isShowing = false;

	public FloatWindowManager(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		floatView = new LinearLayout(context);
		floatView.setOrientation(LinearLayout.HORIZONTAL);
		ImageView button = new ImageView(context);
		button.setImageResource(ResourceUtil.getDrawableId(context, "app_icon"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap switches between VISIBLE and GONE; GONE takes up no width, so the
				// wrap-content window shrinks back to just the button.
				menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		floatView.addView(button);
		menuView = new LinearLayout(context);
		menuView.setOrientation(LinearLayout.HORIZONTAL);
		menuView.setVisibility(View.GONE);
		floatView.addView(menuView);
	}

	private View createItem(String name, int icon, final View.OnClickListener listener) {
		TextView item = new TextView(context);
		item.setText(name);
		item.setGravity(Gravity.CENTER);
		// The icon is drawn above the label, and an icon id of 0 means no icon.
		item.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先收起菜单再执行菜单项
				menuView.setVisibility(View.GONE);
				listener.onClick(v);
			}
		});
		return item;
	}

	public void addMeun(String name, int icon, View.OnClickListener listener) {
		menuView.addView(createItem(name, icon, listener));
	}

	/**
	 * index must name an existing item, and the new item takes its place: replacing index 1 of
	 * three items keeps the new one second.
	 */
	public void replaceMeun(int index, String name, int icon, View.OnClickListener listener) {
		menuView.removeViewAt(index);
		menuView.addView(createItem(name, icon, listener), index);
	}

	public void show() {
		if (isHide || isShowing) {
			return;
		}
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		// Anchored at the window's top-left corner with no x or y offset.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		windowManager.addView(floatView, params);
		isShowing = true;
	}

	public void dismiss() {
		if (!isShowing) {
			return;
		}
		// The menu is folded before removal, so the next show starts with only the button visible.
		menuView.setVisibility(View.GONE);
		windowManager.removeView(floatView);
		isShowing = false;
	}
}
