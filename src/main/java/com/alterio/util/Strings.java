/*
 * Text helpers: resource string lookup through AutoUpdate.activity, blocking HTTP GET fetches
 * returned as strings, byte-size formatting and date formatting. The stringWithContentsOfURL
 * overloads chain down to the three-argument form, defaulting to utf-8 and no cookie. The fetch
 * methods return null when the request throws, and as blocking network calls they must run off the
 * Android main thread.
 */
package com.alterio.util;

import android.annotation.SuppressLint;
import android.webkit.CookieManager;

import com.alterio.autoupdate.AutoUpdate;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Strings {
	/**
	 * 取文本(通过文本ID)
	 */
	@SuppressLint("NewApi")
	public static String getString(int rid) {
		return AutoUpdate.activity.getResources().getString(rid);
	}

	/**
	 * 取格式化之后的文本(通过文本ID)
	 */
	public static String format(int rid, Object... args) {
		// Uses the default locale, so number formatting in the result follows the device settings.
		return String.format(getString(rid), args);
	}

	/**
	 * 加载URL内容为String对符
	 */
	public static String stringWithContentsOfURL(String urlval) {
		return stringWithContentsOfURL(urlval, "utf-8");
	}

	/**
	 * 加载URL内容为String对符
	 */
	public static String stringWithContentsOfURL(String urlval, String encode) {
		return stringWithContentsOfURL(urlval, encode, null);
	}

	/**
	 * 加载URL内容为String对符
	 */
	public static String stringWithContentsOfURL(String urlval, String encode,
			String cookieUrl) {
		String result = null;
		HttpGet getMethod = new HttpGet(urlval);
		// WebView cookies for cookieUrl are copied into the request only when cookieUrl is
		// non-empty.
		if (cookieUrl != null && !"".equals(cookieUrl)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			getMethod.setHeader("Cookie", cookieManager.getCookie(cookieUrl));
		}
		HttpClient httpClient = new DefaultHttpClient();// 创建HttpClient
		try {
			HttpResponse response = httpClient.execute(getMethod);
			// Any response status yields its body text; result stays null only when an exception
			// is caught.
			result = EntityUtils.toString(response.getEntity(), encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// the client is this call's own: closing it frees its connection, read or not
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * 将Byte的大小格式化为可读的格式，返回值中包含判断单位
	 */
	public static String getUnitFileSize(long size) {
		String fileSize = "0 B";
		if(size>0){
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB"};
		
			// Counts powers of 1024: for 1536, log10(1536)/log10(1024) is about 1.06, truncated to
			// 1, giving 1536/1024 = 1.5 and "1.5 KB"; 1023 gives 0 and "1,023 B".
			int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
			
			// The pattern groups thousands and keeps at most one decimal digit.
			fileSize = new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		
		return fileSize;
	}

	public static String stringWithContentsOfURLOfHttps(String urlval,
			String encode, String cookieUrl) {
		String result = null;
		HttpGet getMethod = new HttpGet(urlval);
		if (cookieUrl != null && !"".equals(cookieUrl)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			getMethod.setHeader("Cookie", cookieManager.getCookie(cookieUrl));
		}
		// Unlike the plain variant, the client comes from HttpClientHelper instead of being
		// created for this call.
		HttpClient httpClient = HttpClientHelper.getHttpClient();// 创建HttpClient
		try {
			HttpResponse response = httpClient.execute(getMethod);
			result = EntityUtils.toString(response.getEntity(), encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String dateToString(Date date, String format) {
		String result = null;
		if (date != null && format != null) {
			// Uses the default locale; an invalid pattern throws IllegalArgumentException.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			result = sdf.format(date);
		}
		return result;
	}

}
