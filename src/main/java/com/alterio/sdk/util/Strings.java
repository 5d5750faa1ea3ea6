/*
 * HTTP helpers built on the Apache client, plus string, size and device-id utilities. Network and
 * parse failures are printed and turn into a null result rather than an exception. The network
 * calls block, so they belong on a worker thread, for example one started through dispath.async.
 */
package com.alterio.sdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Strings {

	public static String stringWithContentsOfURL(String urlval) {

		return stringWithContentsOfURL(urlval, "UTF-8");
	}

	public static String stringWithContentsOfURL(String urlval, String encode) {
		String result;
		if (urlval.startsWith("https://")) {
			result = stringWithContentsOfURLOfHttps(urlval, encode, null, null);
		} else {
			result = stringWithContentsOfURL(urlval, encode, null);
		}
		return result;
	}

	public static JSONObject jsonWithContentsOfURL(String urlval) {
		
		// An empty map still sends a POST, with an empty form body.
		return jsonWithContentsOfURL(urlval, new HashMap<String, String>());
	}
	
	/**
	 * Posts data as a form and parses the reply as JSON; returns null when the request or the
	 * parse fails.
	 */
	public static JSONObject jsonWithContentsOfURL(String urlval, Map<String, String> data) {
		String result = stringWithContentsOfURLOfHttps(urlval, data);
		JSONObject json = null;
		try {
			// a failed POST (null) gives null, like a bad reply
			if (result != null) {
				json = new JSONObject(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return json;
	}
	
	/**
	 * Sends data as a JSON body using a new client on each call. Only the listed checked
	 * exceptions are caught, and a null data argument throws NullPointerException at toString.
	 */
	public static JSONObject jsonWithContentsOfURL(String urlval, JSONObject data) {
		
		JSONObject json = null;
		try {
			String jsonStr = data.toString();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlval);    
			httppost.addHeader("Content-Type", "application/json");
			StringEntity se = new StringEntity(jsonStr, "UTF-8");  
			se.setContentType("application/json");
			se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(se);      

			HttpResponse response = httpClient.execute(httppost);          

			// The body is read whatever the status code, so a reply that is not JSON ends in a
			// JSONException and a null result.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");       

			json = new JSONObject(result);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return json;
	}
	

	/**
	 * A GET that optionally copies the WebView cookies stored for cookieUrl; a null or empty
	 * cookieUrl skips this. encode is used only to decode the response body.
	 */
	public static String stringWithContentsOfURL(String urlval, String encode, String cookieUrl) {
		String responseMsg = null;
		HttpGet getMethod = new HttpGet(urlval);
		if (cookieUrl != null && !"".equals(cookieUrl)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String cookie = cookieManager.getCookie(cookieUrl);
			getMethod.setHeader("Cookie", cookie);// 设置cookie值
		}
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(getMethod);
			responseMsg = EntityUtils.toString(response.getEntity(), encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseMsg;
	}
	
	

	/**
	 * Scales by powers of 1024. For example, 1536 gives log10(1536)/log10(1024) ≈ 1.06, which
	 * truncates to 1, and 1536/1024 = 1.5, so the result is "1.5 KB"; 1023 stays in group 0 and
	 * gives "1,023 B".
	 */
	public static String getUnitFileSize(long size) {
		
		if (size <= 0) {
			
			return "0 B";
			
		} else {

			final String[] units = { "B", "KB", "MB", "GB", "TB" };

			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

			// The pattern groups thousands and keeps at most one decimal digit.
			return new DecimalFormat("#,##0.#")
					.format(size / Math.pow(1024, digitGroups)) + " "
					+ units[digitGroups];
		}
	}
	
	public static String stringWithContentsOfURLOfHttps(String urlval, Map<String, String> data) {
		return stringWithContentsOfURLOfHttps(urlval, "UTF-8", null, data);
	}
	
	/**
	 * Form fields are always encoded as UTF-8; encode affects only how the reply is decoded. Field
	 * order follows the map's key iteration order.
	 */
	@SuppressWarnings("deprecation")
	public static String stringWithContentsOfURLOfHttps(String urlval, String encode,String cookieUrl,
			Map<String, String> data) {
		String responseMsg = null;
		HttpPost postMethod = new HttpPost(urlval);
		if (cookieUrl != null && !"".equals(cookieUrl)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String cookie = cookieManager.getCookie(cookieUrl);
			postMethod.setHeader("Cookie", cookie);// 设置cookie值
		}
		if (data != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (String key : data.keySet()) {
				params.add(new BasicNameValuePair(key, data.get(key)));
			}
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						HTTP.UTF_8);
				postMethod.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Unlike the GET path, this client comes from HttpClientHelper instead of a new
		// DefaultHttpClient.
		HttpClient httpClient = HttpClientHelper.getHttpClient();
		try {
			HttpResponse response = httpClient.execute(postMethod);
			responseMsg = EntityUtils.toString(response.getEntity(), encode);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseMsg;
	}

	/**
	 * True for null, "" or an empty List. A blank " " and objects of any other type, such as an
	 * empty Map, count as not empty.
	 */
	public static boolean isEmpty(Object value) {
		boolean flag = true;
		if (value != null) {
			if (value instanceof String) {
				flag = "".equals(value);
			} else if (value instanceof List<?>) {
				flag = ((List<?>) value).size() == 0;
			} else {
				flag = false;
			}
		}
		return flag;
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	/**
	 * Trims non-empty strings; null and "" are returned unchanged.
	 */
	public static String trimString(String str) {
		if (isNotEmpty(str)) {
			str = str.trim();
		}
		return str;
	}

	/**
	 * The first call stores the telephony device id joined with the current milliseconds under
	 * "deviceId", and later calls return that stored value. Clearing the preferences produces a
	 * new id.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = SharedPreferencesUtil.getValue(context, "deviceId", "");
		if (!isNotEmpty(deviceId)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String did = tm.getDeviceId();
			deviceId = did + System.currentTimeMillis();
			SharedPreferencesUtil.saveValue(context, "deviceId", deviceId);
		}
		return deviceId;
	}

}
