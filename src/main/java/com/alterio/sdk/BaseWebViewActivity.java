package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alterio.sdk.util.CalledByJS;
import com.alterio.sdk.util.DDLLog;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.PageFinshLisetner;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.util.ConstantUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public abstract class BaseWebViewActivity extends Activity {
	// the client certificate's password is a setting (assets/config.properties), not code
	private final String CERTFILE_PASSWORD = ConstantUtil.getStringValue("certpassword");
	/**
	 * Holds key managers from the client certificate. It stays null if building the context
	 * failed.
	 */
	private SSLContext sslContext;
	public final static String SCHEME = "ddl://";
	private final static String WWW = "file:///android_asset/www/";
	public static String TAG = "BaseWebViewActivity";

	/**
	 * Queued native-to-page calls. They are flushed and cleared together by
	 * nativeInvokeJSWhenFinish.
	 */
	private List<PageFinshLisetner> finshLisetners; 
	/**
	 * This flag gates that flush. It becomes true on the first onPageFinished and nothing here
	 * sets it back to false, so later queued calls run at once.
	 */
	private boolean pageFinished;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Without a "uri" extra no WebView is created. In that case loadUri and the queued
		// listeners stay inert until a subclass calls setWebView.
		final String uri = getIntent().getStringExtra("uri");
		DDLLog.V(this, "onCreate", TAG);
		finshLisetners = new ArrayList<PageFinshLisetner>();
		// On a fresh instance the field is always null here, so both steps run on every onCreate.
		if (sslContext == null) {
			sslContext = createSSLContext();
			setWebViewSSLCert();
		}
		if (Strings.isNotEmpty(uri)) {
			setWebView(uri);
		}
	}

	@SuppressLint("NewApi") protected void setWebView(final String uri) {
		try {			
			DDLLog.V(this, "setWebView", TAG);
			web = new WebView(this);
			web.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			BaseWebViewActivity.this.addContentView(web, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setWebSetting();
			web.loadUrl(WWW + uri);
			DDLLog.V(this, "setWebView_loadUrl", TAG);
			web.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					DDLLog.V(BaseWebViewActivity.this, "shouldOverrideUrlLoading", TAG);
					// Returning true consumes a ddl URL so the WebView does not try to navigate to
					// it. Any other URL falls through to default handling.
					return shouldUrlLoading(url) ? true : super.shouldOverrideUrlLoading(
							view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					DDLLog.V(BaseWebViewActivity.this, "onPageFinished", TAG);
					// Queued calls can only be sent to a loaded page, so the flag is set before
					// the queue is flushed.
					pageFinished = true;
					nativeInvokeJSWhenFinish();
					// The pageFinished hook is skipped for any URL containing "show", wherever
					// that text appears in the URL.
					if (!url.contains("show")) {
						pageFinished();
					}
				}

				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					// the default handling cancels the load
					super.onReceivedSslError(view, handler, error);
					DDLLog.E(BaseWebViewActivity.this, "onReceivedSslError", TAG);
				}
			});
		} catch(Exception e) {
			DDLLog.E(this, "setWebView catch = " + Log.getStackTraceString(e), TAG);
		}
	}

	/**
	 * This is a hook for subclasses. It runs after each finished page load whose URL does not
	 * contain "show".
	 */
	public void pageFinished() {
	}

	public void loadUri(String uri) {
		if (web != null) {
			web.loadUrl(WWW + uri);
		}
	}

	protected boolean shouldUrlLoading(String url) {
		boolean isDDL = false;
		if (url.startsWith("http://ddl//")) {
			url = url.replaceFirst("http://ddl//", SCHEME);
		}
		if (url.startsWith(SCHEME)) {
			isDDL = true;
			int parmasIndex = url.indexOf("?");
			String methodName;
			if (parmasIndex == -1) {
				methodName = url.substring(SCHEME.length());
			} else {
				methodName = url.substring(SCHEME.length(), parmasIndex);
			}
			methodName = methodName.replace(".json", "");
			Object[] params = null;
			if (parmasIndex != -1) {
				try {
					Map<String, String> paramsMap = getUrlRequestParams(url);
					int i = 0;
					params = new Object[paramsMap.size()];
					// Values are passed by position in the order their keys first appear, because
					// the map is a LinkedHashMap. Key names are ignored, and a repeated key keeps
					// its first position but takes its last value.
					for (String key : paramsMap.keySet()) {
						params[i] = paramsMap.get(key);
						i++;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			jsInvokeNative(methodName, params);
		}

		return isDDL;
	}

	private WebView web;
	private WebSettings webSetting;

	@SuppressLint("SetJavaScriptEnabled") private void setWebSetting() {
		try {
			webSetting = web.getSettings();
			// JavaScript must be on for the javascript: URLs built in nativeInvokeJS to run.
			webSetting.setJavaScriptEnabled(true);
			webSetting.setBuiltInZoomControls(true);
			webSetting.setLightTouchEnabled(true);
			webSetting.setSupportZoom(false);
			webSetting.setLoadWithOverviewMode(true);
			webSetting.setSavePassword(false);
			web.setHapticFeedbackEnabled(false);
		} catch(Exception e) {
			DDLLog.E(this, "setWebSetting catch = " + Log.getStackTraceString(e), TAG);
		}
	}

	@SuppressLint("TrulyRandom") 
	private SSLContext createSSLContext() {
		SSLContext sslContext = null;
		try {
			/** 加载p12证书 */
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			InputStream in = getResources().openRawResource(ResourceUtil.getRawId(this, "ddl_www"));
			try {
				ks.load(in, CERTFILE_PASSWORD.toCharArray());
			} finally {
				// Closing in finally releases the raw resource even when a wrong password makes
				// load throw.
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password unlocks both the keystore and its private key.
			kmf.init(ks, CERTFILE_PASSWORD.toCharArray());
			KeyManager[] kms = kmf.getKeyManagers();
			sslContext = SSLContext.getInstance("TLS");
			// null selects the platform's default trust managers
			sslContext.init(kms, null, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sslContext;
	}

	public boolean setWebViewSSLCert() {
		boolean success = false;
		// On Ice Cream Sandwich and later nothing is changed and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			success = false;
		} else {
			try {
				Class<?> httpsConnection = Class.forName("android.net.http.HttpsConnection");
				Field[] fields = httpsConnection.getDeclaredFields();
				for (int j = 0; j < fields.length; ++j) {
					if (fields[j].getName().equals("mSslSocketFactory")) {
						fields[j].setAccessible(true);
						// This builds a second context rather than reusing the field. If
						// createSSLContext returns null, the exception is caught below and success
						// stays false.
						SSLSocketFactory sslSocketFactory = createSSLContext().getSocketFactory();
						// The field is static, so null is passed as the target, and the factory
						// then applies to every HttpsConnection in the process.
						fields[j].set(null, sslSocketFactory);
						success = true;
						break;
					}
				}
			} catch(Exception e) {
				DDLLog.E(this, "setWebViewSSLCert catch = " + Log.getStackTraceString(e), TAG);
				e.printStackTrace();
			}
		}
		return success;
	}

	protected void nativeInvokeJS(final String jsMethodName, final Object...parmas) {
		if (jsMethodName != null) {
			setPageFinshListening(new PageFinshLisetner() {
				@Override
				public void pageFinshListening() {
					String url = null;
					if (parmas != null) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("javascript:");
						buffer.append(jsMethodName);
						int length = parmas.length;
						// Every value is wrapped in single quotes. For example, ("f", 1, "x")
						// gives javascript:f('1','x'), and an empty argument list gives
						// javascript:f().
						if (length != 1) {
							buffer.append("(");
							for (int i = 0; i < length; i++) {
								String str = "'" + parmas[i] + "'";
								buffer.append(str);
								if (i < length - 1) {
									buffer.append(",");
								}
							}
							String buf = buffer.toString();
							url = buf + ")";
						} else {
							buffer.append("(");
							String str = "'" + parmas[0] + "'";
							buffer.append(str);
							buffer.append(")");
							url = buffer.toString();
						}
						web.loadUrl(url);
					}
				}
			});
		}
		// This sends the new call immediately if the page has already finished. Otherwise it waits
		// for onPageFinished.
		nativeInvokeJSWhenFinish();
	}

	private void nativeInvokeJSWhenFinish() {
		if (finshLisetners != null && finshLisetners.size() > 0 && pageFinished) {
			for (PageFinshLisetner listLisetner : finshLisetners) {
				listLisetner.pageFinshListening();
			}
			finshLisetners.clear();
		}
	}

	public void setPageFinshListening(PageFinshLisetner pageFinshLisetner) {
		finshLisetners.add(pageFinshLisetner);
	}

	@CalledByJS protected void jsInvokeNative(String methodName, Object... params) {
		// The first lookup runs on the runtime class and the fallback on this class.
		// getDeclaredMethods sees only methods declared directly on each, so a method in an
		// intermediate class is never found.
		if (!invoke(getClass(), methodName, params)) {
			Log.d("DDLLog", methodName + "-->>>>-------methodName-----");
			if (!invoke(BaseWebViewActivity.class, methodName, params)){
				Log.w("DDLLog", "! -->>" + getClass().getName() + " invoke 失败! 方法 \"" + methodName + "\" 没有找到");
			}
		}
		// This is sent after every dispatch, found or not, with the method name as its only
		// argument.
		nativeInvokeJS("destoryInvokeFrame", methodName);
	}

	@CalledByJS private boolean invoke(Class<?> clazz, String methodName, Object... params) {
		boolean invokeSuccess = false;
		for (Method method : clazz.getDeclaredMethods()) {
			// Every matching overload is tried in turn, so more than one method with the same name
			// could run.
			if (method.getName().equals(methodName) && method.isAnnotationPresent(CalledByJS.class)) {
				Class[] parameTypes = method.getParameterTypes();
				try {
					if (params != null && parameTypes != null) {
						// A method runs only when its parameter count equals the number of query
						// values. Otherwise it is skipped without being reported as invoked.
						if (parameTypes.length == params.length) {
							Object result = method.invoke(this, params);
							// a value the page asks for (getValue) goes back to its <method>Callback
							if (result != null) {
								nativeInvokeJS(methodName + "Callback", result);
							}
							invokeSuccess = true;
						}
					} else {
						Log.d("DDLLog", "methodName------------>" + methodName);
						// With no query string the method is called with no arguments. If it
						// declares parameters, the call throws, which is caught and logged.
						method.invoke(this);
						invokeSuccess = true;
					}
					Log.i("DDLLog", "-->>" + getClass().getName() + " invoke: " + methodName + " ok");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("DDLLog", "-->>" + getClass().getName() + " invoke: " + methodName + " exception!!!");
				}
			}
		}
		return invokeSuccess;
	}

	@CalledByJS
	public void close() {
		LoadingDialog.hideLoading();
		finish();
	}

	/**
	 * 将url中的请求参数作为map返回
	 * 
	 * @param url
	 * @return Map
	 * @throws UnsupportedEncodingException
	 */
	private Map<String, String> getUrlRequestParams(String url) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		int index = url.indexOf("?");
		// This is called only when a '?' exists, so the substring starts just after the first '?'.
		String[] values = url.substring(index + 1, url.length()).split("&");
		for (int i = 0; i < values.length; i++) {
			// split before decoding, so an encoded '=' stays in its value
			String[] par = values[i].split("=", 2);
			// A bare key such as "b" in "a=1&b" maps to an empty string.
			if (par.length == 1) {
				String key = par[0];
				par = new String[] { key, "" };
			}
			params.put(URLDecoder.decode(par[0], "UTF-8"), URLDecoder.decode(par[1], "UTF-8"));
		}
		return params;
	}

	@CalledByJS
	public void saveValue(String key, String value) {
		SharedPreferencesUtil.saveValue(this, key, value);
	}

	@CalledByJS
	public String getValue(String key, String defaultValue) {
		// A non-null result is sent back to the page through getValueCallback by invoke.
		return SharedPreferencesUtil.getValue(this, key, defaultValue);
	}

	@CalledByJS
	public void removeValue(String key) {
		SharedPreferencesUtil.removeValue(this, key);
	}
	
	@CalledByJS
	public void showLoading(){
		LoadingDialog.show(this);
	}
	
	@CalledByJS
	public void hideLoading(){
		LoadingDialog.hideLoading();
	}
	
	@CalledByJS
	public void showToast(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();		
	}
}
