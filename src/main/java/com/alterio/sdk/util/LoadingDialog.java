package com.alterio.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Holds one shared, non-cancelable loading dialog with a spinning image in a static field. show
 * builds it on first use. hideLoading dismisses it and clears the field, so the next show rebuilds
 * it with the new context. A delayed message closes the dialog after 10 seconds.
 */
public class LoadingDialog {
	
	/**
	 * The static field keeps the dialog, and with it its Context, alive until hideLoading clears
	 * it.
	 */
	private static Dialog m_dialog;
	
	private static final int DIALOG_MAX_DURATION = 10 * 1000;		// ms
	
	private static long startTimestap = 0L;

	/**
	 * If the dialog is already showing, nothing happens; the timestamp and timeout restart only
	 * when it was hidden. Any exception while showing falls back to hideLoading.
	 */
	public static void show(Context context) {
		if (m_dialog == null) {
			m_dialog = creatDialog(context);
		}
		try {
			if (m_dialog != null && (!m_dialog.isShowing())) {
				m_dialog.show();
				startTimestap = System.currentTimeMillis();
				// Every show posts a timeout message, and the handler checks the elapsed time so a
				// stale message cannot close a newer dialog early. Example: show at 0 s, hide,
				// show again at 4 s; the first message arrives at 10 s with 6 s elapsed and is
				// ignored, and the second closes the dialog at 14 s.
				mHandler.sendMessageDelayed(new Message(), DIALOG_MAX_DURATION);
			}
		} catch (Exception e) {
			hideLoading();
		}
	}
	
	public static void hideLoading() {
		try {
			if (m_dialog != null) {
				m_dialog.dismiss();
				m_dialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null context, and then show does nothing. Layout, ids, animation and
	 * style are all looked up by name.
	 */
	private static Dialog creatDialog(Context context) {
		Dialog loadingDialog = null;
		if (context != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(ResourceUtil.getLayoutId(context, "ddl_loading"), null);
			RelativeLayout layout = (RelativeLayout) v.findViewById(ResourceUtil.getId(context, "ddl_loading_layout"));
			ImageView iv = (ImageView)v.findViewById(ResourceUtil.getId(context, "ddl_loading_img"));
			Animation rotateAnimation = AnimationUtils.loadAnimation(context, ResourceUtil.getAnimId(context, "loading_animation"));
			loadingDialog = new Dialog(context, ResourceUtil.getStyleId(context, "loading_dialog"));
			loadingDialog.setCancelable(false);
			loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT));
			iv.startAnimation(rotateAnimation);
		}
		return loadingDialog;
	}
	
	/**
	 * Dismisses on timeout but leaves m_dialog set, so a later show reuses the same dialog object.
	 */
	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			long longTime = System.currentTimeMillis() - startTimestap;
			if ( m_dialog!=null && m_dialog.isShowing() && longTime >= DIALOG_MAX_DURATION) {
				m_dialog.dismiss();
			}
		}

	};
}
