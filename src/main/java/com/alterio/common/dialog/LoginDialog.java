/*
 * Wraps a non-cancelable alert that has a title, one confirm button and a message supplied later
 * through setText. When the dialog is dismissed in any way, including through that button, the
 * registered listener is called so the caller can go on.
 */
package com.alterio.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.alterio.autoupdate.ResourceUtil;

/**
 * 登录前的提示框（版本配置里的 tmsg）；关闭后通知监听者继续登录
 */
public class LoginDialog {

	public interface DialogDismissLinstener {
		void dialogDismissLinstener();
	}

	private AlertDialog dialog;
	private DialogDismissLinstener linstener;

	public LoginDialog(Context context) {
		// The empty message is set at build time so that setText can change it later; an
		// AlertDialog created without a message has no message view to update.
		dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(ResourceUtil.getStringId(context, "ddl_prompt")))
				.setMessage("")
				.setCancelable(false)
				.setPositiveButton(context.getString(ResourceUtil.getStringId(context, "ddl_confirm")), null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The listener may be set after construction or never set at all; when it is null,
				// nothing is called.
				if (linstener != null) {
					linstener.dialogDismissLinstener();
				}
			}
		});
	}

	public void showDialog() {
		dialog.show();
	}

	public void setText(String text) {
		dialog.setMessage(text);
	}

	public void setDialogDismissLinstener(DialogDismissLinstener linstener) {
		this.linstener = linstener;
	}
}
