/*
 * Fills an update notice panel inside an existing view. The constructor keeps the context and view
 * and calls initView, which finds the text views by resource name and fills them with the
 * configured notice and the app's version.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.util.CommonUtils;

public class UpdateNoticeView {

	private Context context;
	private LinearLayout llGxPage;
	private TextView tvGxVersion;
	private TextView tvGxContent;
    private View viewBg;
    private ImageView ivGxBtn;
	private View view;
	private ImageView ivGxArrow;

	public UpdateNoticeView(Context context, View view) {
		this.context = context;
		this.view = view;
		initView();
	}

	public void initView() {
		llGxPage = (LinearLayout) view.findViewById(ResourceUtil.getId(context, "ll_gx_page"));
		tvGxVersion = (TextView) view.findViewById(ResourceUtil.getId(context, "tv_gx_version"));
		tvGxContent = (TextView) view.findViewById(ResourceUtil.getId(context, "tv_gx_content"));
		setPageData();
	}

	private void setPageData() {
		String str = AutoUpdate.config.notice;
        if(CommonUtils.isNotEmpty(str)) {
			// Literal backslash-n pairs in the notice become real line breaks; an empty or missing
			// notice leaves the text view as inflated.
			str = str.replace("\\n", "\n");
            tvGxContent.setText(str);
        }
		try {
			// Shows versionName, not the numeric version code.
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			tvGxVersion.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
