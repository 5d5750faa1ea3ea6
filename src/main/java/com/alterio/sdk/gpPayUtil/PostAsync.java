/*
 * Sends a form-encoded POST on the AsyncTask worker thread and returns the response body as the
 * task result. The caller sets the URI and a raw name=value string, then runs execute.
 * doInBackground turns that string into form fields, posts them through the shared HttpClient and
 * logs the status and body.
 */
package com.alterio.sdk.gpPayUtil;

import android.os.AsyncTask;
import android.util.Log;

import com.alterio.sdk.util.HttpClientHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 表单 POST：setUri、setPostData（"a=1&b=2" 形式，值不需编码），execute().get() 得到响应正文。
 */
public class PostAsync extends AsyncTask<Void, Void, String> {

	private static final String TAG = "PostAsync";

	private String mUri;
	private String mPostData;

	public void setUri(String uri) {
		mUri = uri;
	}

	public void setPostData(String postData) {
		mPostData = postData;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpPost post = new HttpPost(mUri);
			// 按 & 分字段、按第一个 = 分名与值，值由 UrlEncodedFormEntity 编码（base64 中的 + / = 原样送达）
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			if (mPostData != null) {
				for (String pair : mPostData.split("&")) {
					int eq = pair.indexOf('=');
					// Only the first = splits a piece, and a piece without = or with an empty name
					// is dropped: "a=1&=x&c&b=k=v" sends a=1 and b=k=v.
					if (eq > 0) {
						fields.add(new BasicNameValuePair(pair.substring(0, eq), pair.substring(eq + 1)));
					}
				}
			}
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			HttpResponse response = HttpClientHelper.getHttpClient().execute(post);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "POST " + mUri + " -> " + response.getStatusLine().getStatusCode() + " " + body);
			return body;
		} catch (Exception e) {
			Log.e(TAG, "POST " + mUri + " failed: " + e);
			// Any exception, a null URI included, yields an empty string; a response with an error
			// status still returns its body.
			return "";
		}
	}
}
