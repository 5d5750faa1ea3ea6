/*
 * Stand-in for Facebook's AppInviteDialog (the Facebook SDK is not part of this build). show()
 * starts the invite screen for a result (request code REQUEST_CODE, the links as extras); the host
 * activity forwards that result to the CallbackManager, which hands it to the callback registered
 * for invites: RESULT_OK is a success with the result's extras as data, anything else a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	public static final int REQUEST_CODE = 0xface + 5;
	public static final String ACTION = "com.facebook.share.APP_INVITE";

	public static final class Result {
		private final Bundle data;

		public Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}

	private final Activity activity;

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow() {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Result(data == null || data.getExtras() == null ? new Bundle() : data.getExtras()));
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public static void show(Activity activity, AppInviteContent content) {
		Log.i("Facebook", "AppInviteDialog show applink=" + content.getApplinkUrl()
				+ " preview=" + content.getPreviewImageUrl());
		activity.startActivityForResult(new Intent(ACTION)
				.putExtra("applinkUrl", content.getApplinkUrl())
				.putExtra("previewImageUrl", content.getPreviewImageUrl()), REQUEST_CODE);
	}
}
