/*
 * Stand-in for Facebook's ShareDialog (the Facebook SDK is not part of this build). show() starts
 * the share screen for a result (request code REQUEST_CODE); the host activity forwards that result
 * to the CallbackManager, which hands it to the registered callback: RESULT_OK is a success (extra
 * "postId"), anything else a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

	public static final int REQUEST_CODE = 0xface + 1;
	public static final String ACTION = "com.facebook.share.SHARE";

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == SharePhotoContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("postId")));
				} else {
					callback.onCancel();
				}
				return true;
			}
		});
	}

	public void show(SharePhotoContent content) {
		Log.i("Facebook", "ShareDialog show photos=" + content.getPhotos().size()
				+ " bitmap=" + (content.getPhotos().isEmpty() ? null : content.getPhotos().get(0).getBitmap()));
		activity.startActivityForResult(new Intent(ACTION), REQUEST_CODE);
	}
}
