/*
 * Runs a Unity player inside an Android activity and gives the Unity side methods for update
 * checks, server lists, photo capture and saving, and birthday screens, with replies sent through
 * SDKManager.sendUnityMessage. onCreate reads verUrl, testverurl and platformTag through
 * ConstantUtil, builds the player and the SDK bridge, then DDLNetworkAndInit either shows a
 * no-network dialog or creates the AutoUpdate in au and runs its check. The update methods and the
 * version query share au; the query fetches the version document on a worker thread and answers
 * Unity through sHandler. Lifecycle, focus, configuration and key events are passed on to the
 * player, and pause and resume are reported to Unity with the time spent in the background.
 * Subclasses name the SDK implementation class through getSDKInterface.
 */
package com.alterio.common.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.AutoUpdateState;
import com.alterio.autoupdate.ParseXML;
import com.alterio.autoupdate.ResourceUtil;
import com.alterio.autoupdate.ServerBean;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.ConstantUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import alterio.phone.message.PhoneGLSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class BaseActivity extends UnityPlayerActivity {
	
	public static boolean isPause = false;
	/**
	 * Static, so only the first onResume in the process sends "0"; every later resume, even in a
	 * recreated activity, reports the time since the last pause.
	 */
	public static boolean isFirst = true;
	
	// static like isFirst, so a recreated activity measures from the pause of the one before it
	private static long pauseCurrentTime;
	
	/**
	 * Same object that getApkServer refills through AppConfig.getInstance().setProperties, so
	 * getServers reads whatever properties were set last.
	 */
	private AppConfig appConfig = AppConfig.getInstance();

	private ProgressDialog progressDialog;
	protected AutoUpdate au = null;
	/**
	 * Text for the toast shown by mHandler case 3; it keeps its last value, so a later case 3
	 * without showToast shows the same text again.
	 */
	private String _message = "";

	protected String verUrl = "";
	protected String testverurl = "";
	/**
	 * Null and empty both make DDLNetworkAndInit use the AutoUpdate constructor without a tag.
	 */
	protected String platformTag;
	
	/**
	 * Rebuilt on every getServers call.
	 */
	private List<ServerBean> serverList;

	protected void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before any content is set, and initGLSurfaceView below
		// calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//must to init context
		ConstantUtil.init(this);

		super.onCreate(savedInstanceState);

		// Set before DDLNetworkAndInit so the AutoUpdate created there can reach this activity
		// through the static field.
		AutoUpdate.activity = this;
		
		verUrl = ConstantUtil.getStringValue("verUrl");
		testverurl = ConstantUtil.getStringValue("testverurl");
		
		//读取配置文件，获得tag
		platformTag = ConstantUtil.getStringValue("platformTag");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,  
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The inflated layout with a PhoneGLSurfaceView stays on screen until StartGame replaces
		// it with the Unity player view.
		initGLSurfaceView();
		
		UnityPlayer.currentActivity = this;
		
		SDKManager.currentActivity = this;

		// Create the Unity player
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		// A missing "gles_mode" setting falls back to 1.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		
		// The class passed is chosen by the subclass through getSDKInterface.
		SDKManager.init(this.getSDKInterface());

		// With no network this shows a dialog, and au stays null. Methods that use au
		// (isBasePackage, getExtraPackageSize, showDownloadExtraPackage) then answer as for a
		// package that cannot be had until startPatch runs again with a connection.
		DDLNetworkAndInit();

		try{
			// The log file is deleted once it reaches 20 KB (20*1024 bytes) at startup. It runs
			// after DDLNetworkAndInit, whose AutoUpdate sets what getSDPath needs. Failures here
			// are only printed so that startup goes on.
			File doc = new File(AutoUpdate.getSDPath() + File.separator + "config");
			if(doc.exists()){
				File file = new File(AutoUpdate.getSDPath() + File.separator + "config" +File.separator + "ddlpt_log.txt");
				if(file.exists()){
					if(file.length()>=20*1024){
						file.delete();
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Repeats the network check and update start, so Unity can retry after the no-network dialog
	 * left au null.
	 */
	@CalledByU3D
	public void startPatch(){
		DDLNetworkAndInit();
	}
	
	/**
	 * Both are filled by getApkServer's worker thread and read by sHandler; null until a fetch
	 * succeeds, when they are sent as empty strings.
	 */
	private Integer localapkver;
	private Integer localresver;
	
	// Reports the local and server versions to Unity for every message it receives
	public Handler sHandler = new Handler(){
		// msg.what is not read, so INIT_OK and INIT_FAIL produce the same reply shape. With au
		// null the failure inside the try is swallowed and Unity gets an empty string.
		public void handleMessage(Message msg){
			String jsonresult = "";
			JSONObject object = new JSONObject();
			try {
				object.put("localapkver", localapkver != null?localapkver.toString():"");
				object.put("localresver", localresver != null?localresver.toString():"");
				// apkver and resver come from au.config, while the local fields come from the
				// document that getApkServer parsed.
				object.put("apkver", au.config.svrapkver);
				object.put("resver",  au.config.svrresver);
				
				jsonresult = object.toString();
			}catch (Exception e){
			}
			
			SDKManager.sendUnityMessage("GetAPKInfo", jsonresult);
			Log.e("Unity", "getAPKInfo:"+jsonresult);
		}
	};
	
	/**
	 * Created with the no-argument Handler constructor while the activity is built, so messages
	 * sent from other threads run here on the main thread, where dialogs and toasts may be shown.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Ends the whole process after dropping the spinner, if one is showing.
			case 1:
				if(progressDialog != null){
					progressDialog.cancel();
				}
	    		System.exit(0);
				break;
			case 2:
				shorProgressBar();
				break;
			// The toast text is read from _message when the message is handled, not when it is
			// sent.
			case 3:
				if(!"".equals(_message)){
					Toast.makeText(UnityPlayer.currentActivity, _message, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
        };
	};
	
	/**
	 * Shows a spinner that cannot be dismissed by the user, so the screen stays blocked until case
	 * 1 cancels it and exits.
	 */
	private void shorProgressBar(){
		progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(ResourceUtil.getStringId(this,"ddl_prompt")));
        progressDialog.setMessage(getResources().getString(ResourceUtil.getStringId(this,"ddl_fix_prompt")));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
	}
	
	/**
	 * Safe to call from any thread, since the toast itself is shown by mHandler on the main
	 * thread.
	 */
	public void showToast(String message){
		_message = message;
		mHandler.sendEmptyMessage(3);
	}
	
	/**
	 * Does nothing while au is null, that is, when no network was found at the last
	 * DDLNetworkAndInit.
	 */
	public void showDownloadExtraPackage(){
		if (au != null) {
			au.showDownloadExtraPackage();
		}
	}
	
	@CalledByU3D
	public boolean isBasePackage(){
		return au != null && au.isBasePackage();
	}
	
	@CalledByU3D
	public String getExtraPackageSize(){
		// "-1" is what getExtraPackageSize answers when the size cannot be read
		return au != null ? au.getExtraPackageSize() : "-1";
	}
	
	public void getShowChooseOptions(){
	}
	
	/**
	 * True only when there is an active network that reports itself connected; any exception, such
	 * as a missing system service, yields false.
	 */
	public static boolean isNetworkAvailable(Context context) {  
        try {  
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(  
                    Context.CONNECTIVITY_SERVICE);  
            NetworkInfo info = cm.getActiveNetworkInfo();  
            return info != null && info.isConnected();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return false;  
    }
	
	/**
	 * Expects a JSON object with type, savePath, aspetRatioX, aspetRatioY, clipwidth, clipheight
	 * and photolist. A missing or mistyped key throws JSONException, which is logged, and
	 * CameraActivity is not started.
	 */
	public void captureTexture( String strOptions ){
			Intent intent = new Intent();
			intent.setClass(this , CameraActivity.class);
			try {
				Log.e("DDLLog", "captureTexture json===="+strOptions);
				JSONObject jsonObject = new JSONObject( strOptions );
				// type is narrowed to a byte, so only values from -128 to 127 survive unchanged.
				intent.putExtra("type", (byte) jsonObject.getInt("type"));
				intent.putExtra("savePath",  jsonObject.getString("savePath") );
                intent.putExtra("aspetRatioX", jsonObject.getInt("aspetRatioX"));
                intent.putExtra("aspetRatioY", jsonObject.getInt("aspetRatioY"));
                intent.putExtra("clipwidth", jsonObject.getInt("clipwidth"));
                intent.putExtra("clipheight", jsonObject.getInt("clipheight"));
                intent.putExtra("photolist", jsonObject.getString("photolist"));
				startActivity(intent);
			
			} catch (Exception e) {
				Log.e("Unity", "captureTexture error===="+e.getMessage());
			}
		
	}
	
	/**
	 * Gives the external storage root as a string, or throws when the storage state is anything
	 * other than mounted.
	 */
	private String getSDPath() throws FileNotFoundException {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		// When external storage is not mounted there is no folder to save to.
		if (sdDir == null) {
			throw new FileNotFoundException("external storage is not mounted");
		}
		return sdDir.toString();
	}
	
	/**
	 * Writes the bytes as-is to DCIM/Camera/<mPhotoName> and returns the absolute path, or "" when
	 * storage is not mounted or the write fails.
	 */
	public  String savePhoto(byte[] photo ,String mPhotoName) {
		FileOutputStream outputStream = null;
		String filePath = "";
		try {
			// The DCIM/Camera folder must already exist; otherwise FileOutputStream throws and the
			// empty path is returned, because filePath is set only once the bytes are written.
			File mFile= new File(getSDPath()+"/DCIM/Camera/" + mPhotoName);
			Log.e("Unity", "[patch]----->" + mFile.getAbsolutePath());
			outputStream = new FileOutputStream(mFile);
			outputStream.write(photo);
			filePath = mFile.getAbsolutePath();
			// Queues the mHandler toast, which shows whatever text showToast stored last and
			// nothing if none was set.
			mHandler.sendEmptyMessage(3);
			
			//update file record from MediaProvider
			ContentValues values = new ContentValues() ;
			values.put(Media.DATA,mFile.toString()) ;
			values.put(Media.DESCRIPTION,"save image ---") ;
			values.put(Media.MIME_TYPE,"image/jpeg") ;
			ContentResolver mContentResolver = getContentResolver() ;
			mContentResolver.insert(Media.EXTERNAL_CONTENT_URI,values) ;
		} catch (FileNotFoundException e) {
			Log.e("Unity", "FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("Unity", "IOException");
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return  filePath;
	}
	
	/**
	 * Implemented by each subclass; onCreate passes the returned class to SDKManager.init.
	 */
	public abstract Class<? extends SDKInterface> getSDKInterface();

	/**
	 * Without network au is left as it was and the dialog offers the system settings screen
	 * (request code 0) or an exit that kills the process. With network a new AutoUpdate replaces
	 * au and its check starts at once.
	 */
	protected void DDLNetworkAndInit(){
		if (!isNetworkAvailable(this)) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(ResourceUtil.getStringId(this,"ddl_prompt")))
					.setIcon(ResourceUtil.getDrawableId(this, "app_icon"))
					.setMessage(getResources().getString(ResourceUtil.getStringId(this,"ddl_net_prompt")))
					.setPositiveButton(getResources().getString(ResourceUtil.getStringId(this,"ddl_setting")),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Settings.ACTION_SETTINGS);
									startActivityForResult(intent, 0);
								}
							})
					.setNegativeButton(getResources().getString(ResourceUtil.getStringId(this,"ddl_exit")),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
						    		System.exit(0);
								}
							}).show();
		} else{
			// The order of tests sends null to the else branch too, because "".equals(null) is
			// false and the null test then fails.
			if(!"".equals(platformTag) && platformTag!=null){
				au = new AutoUpdate(this,ResourceUtil.getDrawableId(this, "app_icon")
				, verUrl, testverurl, this, platformTag);
			}else{
				au = new AutoUpdate(this, ResourceUtil.getDrawableId(this, "app_icon")
			, verUrl, testverurl, this);
			}
			initAutoUpdat();
		}
	}

	/**
	 * Needs au to be set already; DDLNetworkAndInit calls it only right after building au.
	 */
	protected void initAutoUpdat(){
		au.Check();
	}

	/**
	 * Needs a layout named "main" with a LinearLayout whose id is "activity_layout"; ResourceUtil
	 * looks both up by name.
	 */
	protected void initGLSurfaceView(){
		GLSurfaceView glView = new PhoneGLSurfaceView(this);
		View v  = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(this,"main"), null);
		LinearLayout layout = (LinearLayout)v.findViewById(ResourceUtil.getId(this,"activity_layout"));
		layout.addView(glView);
		setContentView(v);
	}
	
	/**
	 * Reuses the player made in onCreate and creates one only if it is null, then runs init again
	 * and swaps the content view from the GL layout to the player, giving it focus for input.
	 */
	public void StartGame() {
		Log.i("Unity", "========StartGame======="+mUnityPlayer);
		// Create the Unity player
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		
		if(mUnityPlayer == null)
		{
			mUnityPlayer = new UnityPlayer(this);
		}
		
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
			
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		Log.i("Unity", "========StartGame end======="+mUnityPlayer);
	}
	
	/**
	 * Opens BirthdayActivity with type "create" and no date.
	 */
	@CalledByU3D
	public void showBirthdaySet(){
		Intent m_Intent = new Intent(this, BirthdayActivity.class);
		m_Intent.putExtra("type", "create");
		startActivity(m_Intent);
	}
	
	/**
	 * Opens BirthdayActivity with type "change" and hands on the birthday string unparsed.
	 */
	@CalledByU3D
	public void changeBirthdaySet(String birthday){
		Intent m_Intent = new Intent(this, BirthdayActivity.class);
		m_Intent.putExtra("type", "change");
		m_Intent.putExtra("birthday", birthday);
		startActivity(m_Intent);
	}
	
	/***
	 * 获取服务器列表
	 * @return
	 */
	public String getServers(){
		// Without a "section" property the count stays 0 and the reply has an empty servers array;
		// a non-numeric value throws NumberFormatException out of this method.
		int serverCount = 0;
		String section  = appConfig.getPropertie("section");
		if (CommonUtils.isNotEmpty(section)) {
			serverCount = Integer.parseInt(section);
			Log.d("Unity", "========serverCount=======" + serverCount);
		}
		
		// Keys are numbered from 1: with section "2" the loop reads sectionname1 and sectionname2
		// and so on, and gives serverid "1" and "2".
		serverList = new ArrayList<ServerBean>(serverCount);
		String ismaintain = appConfig.getPropertie("ismaintain");
		String strmaintain = appConfig.getPropertie("strmaintain");
		for (int i = 0; i < serverCount; i++) {
			ServerBean serverBean = new ServerBean();
			serverBean.name = appConfig.getPropertie("sectionname" + (i + 1));
			serverBean.ip = appConfig.getPropertie("sectionip" + (i + 1));
			// Each sectionstateN must hold an integer, since parseInt throws on a missing or
			// non-numeric value.
			serverBean.state = Integer.parseInt(appConfig.getPropertie("sectionstate" + (i + 1)));
			serverBean.stateMessage = appConfig.getPropertie("sectionstatestr" + (i + 1));
			serverBean.section = appConfig.getPropertie("sectionrecommend" + (i + 1));
			serverBean.id = appConfig.getPropertie("sectionsortid" + (i + 1));
			serverBean.sectionid = appConfig.getPropertie("sectionid" + (i + 1));
			serverBean.serverid = String.valueOf(i + 1);
			// When ismaintain is "1" every server is forced to state 1 with the shared strmaintain
			// text, whatever its own entry says.
			if ("1".equals(ismaintain)){
				// 1:维护
				serverBean.state = 1;
				serverBean.stateMessage = strmaintain;
			}
			
			serverList.add(serverBean);
		}
		
		return getServerJson(serverList);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mUnityPlayer != null)
			mUnityPlayer.quit();
	}

	/**
	 * The player is paused before the pause is reported, and is also shut down if the activity is
	 * finishing. The pause time is only recorded when a player exists.
	 */
	protected void onPause() {
		super.onPause();
		if (mUnityPlayer != null) {
			mUnityPlayer.pause();
			if(this.isFinishing()){
				mUnityPlayer.quit();
			}
			
			SDKManager.sendUnityMessage("OnPause", "0");//切换后台
			pauseCurrentTime = System.currentTimeMillis();
		}
	}

	protected void onResume() {
		super.onResume();
		if (mUnityPlayer != null) {
			mUnityPlayer.resume();
			
			if(isFirst) {
				isFirst = false;
				SDKManager.sendUnityMessage("OnResume", "0");//切换前台
			} else {
				// The value is sent in whole seconds, truncated.
				long pauseTime = (System.currentTimeMillis() - pauseCurrentTime) / 1000;
				// The value after the underscore is whole seconds spent in the background,
				// truncated: a pause of 2500 ms reports "1_2". pauseCurrentTime is set only in
				// onPause, of this activity or of the one it was recreated from.
				SDKManager.sendUnityMessage("OnResume", "1_" + pauseTime);//切换前台
			}
		}
	}

	/**
	 * Forwarded so the player can adapt to rotation and other changes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null)
			mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null)
			mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	/**
	 * Without a player the key is reported unhandled; super is never called, so default key
	 * handling such as Back does not take place here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if  (mUnityPlayer != null)
			return mUnityPlayer.onKeyDown(keyCode, event);
		return  false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if  (mUnityPlayer != null)
			return mUnityPlayer.onKeyUp(keyCode, event);
		return  false;
	}
	

	/**
	 * Takes the two ids and does nothing with them.
	 */
	@CalledByU3D
	public void showFeedBackDialog(String accountId,String serverId){ }
	
	/***
	 * 获取服务器列表json
	 * @param list
	 * @return
	 */
	private String getServerJson(List<ServerBean> list) {
		// Builds {"servers":[...],"upload":[{ip,port}],"download":[{ip,port}],"versioncode":...};
		// upload and download are one-element arrays read from uploadip/uploadport and
		// downloadip/downloadport.
		String jsonresult = "";
		JSONObject object = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (ServerBean bean : list) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", bean.id);
				jsonObject.put("name", bean.name);
				jsonObject.put("ip", bean.ip);
				// state is sent as a string, so 1 becomes "1".
				jsonObject.put("state", String.valueOf(bean.state));
				jsonObject.put("str", bean.stateMessage);
				jsonObject.put("section", bean.section);
				jsonObject.put("sectionid", bean.sectionid);
				jsonObject.put("serverid", bean.serverid);
				array.put(jsonObject);
			}

			object.put("servers", array);

			// 添加 upload 属性
			JSONArray uploadArray = new JSONArray();
			JSONObject uploadObject = new JSONObject();
			uploadObject.put("ip", appConfig.getPropertie("uploadip"));
			uploadObject.put("port", appConfig.getPropertie("uploadport"));
			uploadArray.put(uploadObject);
			object.put("upload", uploadArray);
			
			// 添加 download 属性
			JSONArray downloadArray = new JSONArray();
			JSONObject downloadObject = new JSONObject();
			downloadObject.put("ip", appConfig.getPropertie("downloadip"));
			downloadObject.put("port", appConfig.getPropertie("downloadport"));
			downloadArray.put(downloadObject);
			object.put("download", downloadArray);
			
			//get versioncode
			PackageManager manager = this.getPackageManager(); 
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0); 
			// The key "versioncode" carries the package's versionName, not its numeric
			// versionCode.
			String versioncode = info.versionName;
			object.put("versioncode", versioncode);
			
			jsonresult = object.toString();

		} catch (Exception e) {
			// Any failure ends here with a toast, and the caller gets "" instead of JSON.
			Toast.makeText(this, "json数据格式错误", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return jsonresult;
	}

	/**
	 * Returns at once; the answer arrives later as a "GetAPKInfo" message from sHandler.
	 */
	@CalledByU3D
	public void getAPKInfo(){
		 Log.e("Unity", "getAPKInfo=====start");
		 getApkServer();
		 Log.e("Unity", "getAPKInfo=====end");
	}
	
	/**
	 * Runs the network work off the main thread. Every path through run sends exactly one INIT_OK
	 * or INIT_FAIL message to sHandler, so Unity always gets one reply per call.
	 */
	public void getApkServer() {
		new Thread(new Runnable() {
			public void run() {
				String strURLVersion = "";
				try {
				strURLVersion = au.config.verurl;
				// URLUtil.isNetworkUrl accepts only http and https URLs; a null au fails in this
				// try and also yields INIT_FAIL.
				if (!URLUtil.isNetworkUrl(strURLVersion)) {
					sHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);// 服务器下载失败
					return;
				}
				} catch (Exception e) {
					e.printStackTrace();
					sHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);// 服务器下载失败
					return;
				}
				
				try {
					URL url = new URL(strURLVersion);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Asks for an uncompressed reply with no caching, with timeouts taken from
					// AutoUpdate.
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.setUseCaches(false);
					conn.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
					conn.setReadTimeout(AutoUpdate.OVARTIME_READ);
					conn.connect();
					InputStream is = conn.getInputStream();
					
					if (is == null) {
						sHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);// 服务器下载失败
					} else {
						// The connection only confirms that the server answers: it is let go
						// unread, and ParseXML fetches the version document again by URL.
						is.close();
						conn.disconnect();
						ParseXML parser = new ParseXML();
						try {
							parser.parse(strURLVersion);
						} catch (Exception e) {
							sHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);// 服务器下载失败
							return;
						}
						// The parsed properties replace those in AppConfig, so a later getServers
						// reads the server list from this document.
						Properties pro = parser.getProps();
						AppConfig.getInstance().setProperties(pro);
						// -------------------------------apkver应用析版本号------------------------------------------
						localapkver = Integer.parseInt(pro.getProperty("apkver"));
						// -------------------------------resver资源版本号-----------------------------------------
						localresver = Integer.parseInt(pro.getProperty("resver"));
						
						Log.e("Unity", "getAPKInfo localapkver:"+String.valueOf(localapkver));
						Log.e("Unity", "getAPKInfo localresver:"+String.valueOf(localresver));
						sHandler.sendEmptyMessage(AutoUpdateState.INIT_OK);
					}
				} catch (Exception e) {
					// unreachable server or versions that are not numbers: Unity still gets its reply
					e.printStackTrace();
					sHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);// 服务器下载失败
				}
			}
		}).start();
	}
	
}
