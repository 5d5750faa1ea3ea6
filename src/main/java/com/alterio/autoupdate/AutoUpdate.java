/*
 * Runs the launch-time update of a Unity game on Android. It reads a version-config URL, fetches
 * and parses the server's version properties on a background thread, then compares the installed
 * APK version and the stored resource version with the server's to decide what to fetch. Work is
 * queued as download/unzip task pairs, or a single asset-copy task, and handed to the
 * ResourceLoader singleton, which reports back through mHandler, so every step after the network
 * fetch runs as a handler message. State is shared through static fields: chiefly config,
 * activity, context, the loading dialog and the storage root cached by getSDPath, so the last
 * constructed instance sets them for everyone. Bookkeeping lives in small text files under the
 * storage root plus config.dirbase plus "Config/", and every error dialog exits the process once
 * confirmed.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKManager;
import com.alterio.util.CommonUtils;
import com.alterio.util.LogWriteFile;
import com.alterio.util.Strings;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * 文 件 名：AutoUpdate.java
 * 功能说明：自动更新主类!
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class AutoUpdate {
    /** 调试用Tag */
    private static String TAG = "AutoUpdate";
    // Static, so each constructor call replaces it for every AutoUpdate and for the static helpers
    // such as showWaitDialog, InstallAPK and save_isFirst.
    public static BaseActivity activity = null; //主窗口
    /** 连接时间超过100秒判断为超时 **/
    public static final int OVARTIME_CONNECT = 1000 * 100;
    /** 读取时间超过5分钟判断为超时 **/
    public static final int OVARTIME_READ = 1000 * 300;
    // Holds both the parsed server values and the local resource version (curresver); InitVariable
    // can swap it for a fresh XMLConfig when it falls back to the test URL, so a reference kept to
    // an older instance goes stale.
    public static XMLConfig config;       //配置信息
    public static boolean isDownloading = false;
    public static boolean isUnzipping = false;
    public static boolean isAllZipUnzipping = false;
    // Recreated, not reused, by each showWaitDialog call; it stays null until the first call,
    // which is why every close below checks it first.
    static WelcomeLoadingView dialog; //滚动条
    // Set only by the six-argument constructor; the five-argument one leaves whatever an earlier
    // instance stored, or null.
    static String channel;
    // Read by the static storage helpers firstRecordResPath and findExistingResPath, so an
    // instance must be constructed before getSDPath first has to choose a path.
    private static Context context;
    static String DATA_PATH = "";
    static String MKDIR = "";
    static String Version_Path = "";
    static String fromVersionDir = "";
    static String[] _iMkDirs;
    /** 需要被安装文件 */
    static boolean needInstallApk;
    /** 下载文件的配置信息 */
    public static Config downloadxml;
    // Chunk size for the whole-file reads of urlxml.txt, version8.txt and apktemp.txt.
    int BUFF_SIZE = 1024;
    // True from copyAssetsResToSdCard until its completion message arrives; ALLTASK_COMPLETED uses
    // it to tell the asset-copy run from a download run.
    private boolean apkUnzipable; //是否正在从assets复制资源
    /**
     * 构造器
     */
    //初始变量
    public AutoUpdate(BaseActivity activity, int appIconId, String verUrl, String testVerUrl, Context context, String channel) {
        // Assigning statics through this writes the shared class-wide value, not a per-instance
        // copy.
        this.channel = channel;
        this.activity = activity;  //应用程序主窗口
        // A new XMLConfig per construction discards any server values parsed by an earlier
        // instance.
        this.config = new XMLConfig();
        this.config.verurl = verUrl;
        this.config.testverurl = testVerUrl;
        this.context = context;
    }

    // Same as the six-argument form, minus the channel.
    public AutoUpdate(BaseActivity activity, int appIconId, String verUrl, String testVerUrl, Context context) {
        this.activity = activity;  //应用程序主窗口
        this.config = new XMLConfig();
        this.config.verurl = verUrl;
        this.config.testverurl = testVerUrl;
        this.context = context;
    }

    /**
     * 检查
     */
    public void Check() {
        // The analytics event is sent before the storage check, so it is counted even when the run
        // stops at the no-sdcard dialog.
        SDKManager.event("qd", "启动");
        //1、判断sdcard是否存在
        if (! Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Without mounted external storage the update cannot run; this dialog exits the app on
            // confirm.
            DDLMessageBox(activity.getResources().getString(
                    ResourceUtil.getStringId(activity, "ddl_no_sdcard")));
        } else {
            // The no-argument getAvailableMemorySize reports free RAM in MB, not storage; below
            // 200 it only shows a toast and the update still begins.
            if (getAvailableMemorySize() < 200) {
                Toast.makeText(activity, activity.getResources().getString(
                        ResourceUtil.getStringId(activity, "ddl_money_short")),
                        Toast.LENGTH_SHORT).show();
            }
            // Begin is reached only with storage mounted, since every later path builds on
            // getSDPath.
            Begin(); //开始更新
        }
    }

    /**
     * 开始
     */
    private void Begin() {
        // ReadVersionUrl may replace config.verurl with the text of a locally stored urlxml.txt;
        // its getSDPath call is also the first one in the run, so the storage root is cached
        // before the server's dirbase is known.
        Log.d("DDLLog", "AutoUpdate:Begin");
        //1、读取本地配置文件信息url
        if(!ReadVersionUrl() || config.verurl.equals("")){
            // A failed read or an empty URL ends here, since there is nothing to fetch.
            DDLMessageBox(activity.getResources().getString(
                    ResourceUtil.getStringId(activity, "ddl_connection_timeout")));
        }else
        {
            // The network work runs off the calling thread; its outcome returns only as INIT_OK,
            // SELECTSERVER_OK, TESTSERVERCONNECTION or INIT_FAIL on mHandler.
            InitVariableInThread(); //从服务器获取配置信息
        }
    }
    // Called from chackCopyRes and again after the asset copy completes; the second time isFirst
    // is false because save_isFirst wrote the flag file, so control falls through to resUpdate.
    private void Start(){
        // The bundled package is copied only when the assets hold all.zip or baseall.zip and the
        // flag file named by isFirst.txt is still missing on storage.
        boolean isAllExists = isAllExists(activity);
        if (isAllExists && isFirst()) {
            //复制res
            copyAssetsResToSdCard();
        } else {
            //资源更新 即先把资源下到本地，之后在解压
            resUpdate();
        }
    }


    // Decides what to fetch from three numbers: installed versionCode against config.svrapkver,
    // and config.curresver against the resource target; it queues task pairs into allTask and
    // starts the loader, or goes straight to the game when nothing is due. Also re-entered on
    // DOWN_UPDATE.
    public void resUpdate(){
        //3、读取本地信息，判断是否需要更新
        boolean need = false;
        // ReadLocalVer loads config.curresver, treating a missing, empty or non-numeric file as 0;
        // it fails only when reading throws or creating the file fails.
        if(ReadLocalVer()){

            LogWriteFile.writeLogFile("version8.txt exist:" + ReadLocalVer(),TAG);
            // An invalid config goes to the boot-configuration dialog below, which exits.
            if(config.IsConfigValid())//判断url文件是否有效
            {
                //检查是否需更新app
                if(getCurrentVersion() < config.svrapkver) {
                    String apkUrl = getAppUrl();
                    if (null != apkUrl && apkUrl.contains("play.google.com") && !apkUrl.endsWith(".apk")) {
                        mHandler.sendEmptyMessage(AutoUpdateState.DOWNLOAD_GOOGLE_APK);
                        return;
                    }
                }
                //1)删除多余的apk文件
                int nextTaskId = 0;
                // Stale APK files are cleared before new tasks are queued, unless the pending APK
                // is still valid for the current server version.
                DeleteTempApkFile();
                int resversion = 0;
                // Base-resource builds aim at baseResVersionUpdated; all others at svrresver. The
                // same choice is repeated in the ALLTASK_COMPLETED check.
                if (AppStateSaved.isWithBaseRes()) {
                    resversion = config.baseResVersionUpdated;
                } else {
                    resversion = config.svrresver;
                }
                Log.i("Unity", "==当前资源版本号：" + config.curresver + "==服务器资源版本号："+resversion);

                // Example: curresver 5 and target 8 means an update is due; curresver 8 skips this
                // block entirely.
                if(config.curresver < resversion){
                    // The first URL decides the mode: a full-package URL when curresver is below
                    // the full-package threshold, otherwise the next incremental zip.
                    String resUrl = getResUrl(config.curresver);//记录服务器资源下载地址
                    Log.i("Unity", "==资源下载路径："+resUrl);

                    //判断是否分富包下载
                    // Each package takes two ids, its download's and its unzip's.
                    if (resUrl.endsWith("all.zip") || resUrl.endsWith("baseall.zip")) {
                        // A full package is one download/unzip pair that jumps straight to the
                        // target.
                        createDownLoadTask(nextTaskId, resUrl);
                        nextTaskId += 2;
                    } else {
                        // Example: curresver 5, target 8, incremental mode gives 3 iterations
                        // fetching packages 6, 7 and 8 with task ids 0/1, 2/3 and 4/5.
                        int resversionUpdate = getResVersionSub();
                        for (int i = 0; i < resversionUpdate; i++) {
                            resUrl = getResUrl(config.curresver + i);
                            createDownLoadTask(nextTaskId, resUrl);
                            nextTaskId += 2;
                        }
                    }
                    need = true;
                }

                // Checked after the resource tasks so the APK task takes the id after the last
                // pair.
                if(getCurrentVersion() < config.svrapkver){
                    //config.apkurl为空
                    if(CommonUtils.isEmpty(config.apkurl)) {
                        DDLMessageBox(activity.getResources().getString(
                                ResourceUtil.getStringId(activity, "ddl_apk_url_error")));
                        return;
                    }
                    Log.d("DDLLog", "AutoUpdate:222 " + getAppUrl());
                    String apkUrl = getAppUrl();
                    // The APK is queued only for a URL ending in ".apk" or containing "cdn"; any
                    // other URL adds no task, and with no resource work either the game starts on
                    // the old APK.
                    if (apkUrl != null && (apkUrl.endsWith(".apk") || apkUrl.contains("cdn"))) {
                        need = true;
                        // Example: after three resource pairs (ids 0 to 5) nextTaskId is 6, so the
                        // APK download gets id 6.
                        Task apkTask = new DownloadTask(nextTaskId, getAppUrl());
                        String tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_updating_main"));
                        apkTask.tipText = tipText;
                        allTask.add(apkTask);
                    }
                }

                // ResourceLoader runs allTask and reports progress and completion back through
                // mHandler.
                if(need){
                    showWaitDialog("");
                    ResourceLoader rl = ResourceLoader.getInstance();
                    rl.init(allTask, mHandler);
                    rl.start();
                }else {
                    // Resources and APK are both current.
                    StartMainGame();
                }
            }else//--------------------------------------------配置文件解析 错误
            {
                DDLMessageBox(activity.getResources().getString(
                        ResourceUtil.getStringId(activity, "ddl_boot_configuration_errors")));
            }
        }
        else //-----------------------------------------------------版本读取错误
        {
            DDLMessageBox(activity.getResources().getString(
                    ResourceUtil.getStringId(activity, "ddl_local_res_error")));
        }
    }

    // Both buttons end the process; the positive one first opens the store page for
    // DOWNLOAD_GOOGLE_APK, and any other updateType just exits.
    public void confirmUpdateAPKFromGP(final int updateType) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_prompt")))
                .setIcon(ResourceUtil.getDrawableId(activity, "app_icon"))
                .setMessage(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_new_gp_apk_update")))
                .setPositiveButton(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_confirm")),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                                switch (updateType) {
                                    case AutoUpdateState.DOWNLOAD_GOOGLE_APK:
                                        googleAPKDownload();
                                        break;
                                    default:
                                        break;
                                }
                                // Exit follows startActivity, so the store page is already
                                // launched when the game process ends.
                                System.exit(0);
                            }
                        })
                .setNegativeButton(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_cancel")),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int i)
                            {
                                dialog.cancel();
                                System.exit(0);
                            }
                        }).show();
    }

    private void googleAPKDownload() {
        // Uses the Unity player's current activity rather than the activity field to launch the
        // store.
        Context mContext = UnityPlayer.currentActivity;
        final String appPackageName = mContext.getPackageName();
        try {
            // The market: scheme opens the store app for this package name.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            // With no store app to handle market:, config.apkurl is opened as a plain view intent
            // instead.
            String url = config.apkurl;
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * 资源下载
     */
    private Vector<Task> allTask = new Vector<Task>();

    // Appends a download task and its unzip task to the shared allTask vector (also used by
    // createExtpackageDownloadTask, which clears it first); the unzip id is always taskId + 1 and
    // it waits on the download.
    void createDownLoadTask(int taskId, String resUrl) {
        Task downloadResTask = new DownloadTask(taskId, resUrl);
        String tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_updating_res"));
        downloadResTask.tipText = tipText;
        allTask.add(downloadResTask);
        // Both tasks get the zip location from DownloadTask.getSavePath of the same URL, so the
        // unzip reads exactly the file the download writes.
        String zipPath = DownloadTask.getSavePath(resUrl);
        File zipFile = new File(zipPath);
        // Extraction goes into the storage root plus config.dirbase, the same base the version
        // files use.
        Task unZipTask = new UnZipTask(taskId + 1, zipFile, getSDPath() + config.dirbase);
        // needTaskId makes the loader hold the unzip until its download with that id has finished.
        unZipTask.needTaskId = downloadResTask.taskId;
        String unZipTipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
        unZipTask.tipText = unZipTipText;
        allTask.add(unZipTask);
    }

    ProgressDialog proDialog = null;
    // The no-argument Handler binds to the looper of the thread that constructs this object, so
    // messages posted from the InitVariable thread are handled there, where the dialogs in these
    // cases are shown.
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AutoUpdateState.DOWN_UPDATE: {
                    // Re-runs the whole decision in resUpdate against the current config.
                    resUpdate();
                    break;
                }
                case AutoUpdateState.ALLTASK_COMPLETED: { //下载任务完成
                    // This completion belongs to the asset-copy run started by
                    // copyAssetsResToSdCard.
                    if(apkUnzipable) {  //zip包解压之后资源版本更新
                        // version.txt comes with the copied package; -1 (file missing or blank
                        // first line) leaves curresver as it was.
                        int version = getResAllVersion();
                        if (version != -1) {
                            config.curresver = version;
                            SaveLocalVer();
                        }
                        // Writing the flag makes isFirst false, so the Start call below goes to
                        // resUpdate instead of copying the assets again.
                        save_isFirst();
                        apkUnzipable = false;
                        // start here
                        Start();
                    }else {
                        // Compares curresver with the same target resUpdate used; any mismatch
                        // ends in the version-exception dialog, which exits.
                        if(config.curresver != (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated : config.svrresver))
                        {   //如果资源库版本没有更新到最新版,提示资源错误的编程错误
                            DDLMessageBox(activity.getString(ResourceUtil.getStringId(activity, "ddl_version_exception_tip")));
                        } else if (extpackageDownloading) {
                            // 下载额外资源包成功
                            extpackageDownloading = false;
                            AppStateSaved.deleteAppStateFile();
                            onExtPackageDownloaded();
                            if (dialog != null) {
                                dialog.colseDialog();
                            }
                        } else {
                            // The APK is installed only when needInstallApk is set; installAPK
                            // then exits the process.
                            if (needInstallApk) {
                                SDKManager.event("gxwc", "更新完成");
                                installAPK();
                            } else {
                                SDKManager.event("gxwc", "更新完成");
                                StartMainGame();

                            }
                        }
                    }
                    break;
                }
                // Posted by resUpdate when the APK must come from the store.
                case AutoUpdateState.DOWNLOAD_GOOGLE_APK: //google market更新apk
                    confirmUpdateAPKFromGP(AutoUpdateState.DOWNLOAD_GOOGLE_APK);
                    break;
                // Posted when there are several server sections; SELECTSERVER_OK follows a single
                // section or selectServerSuccess, and both lead to chackCopyRes.
                case AutoUpdateState.INIT_OK:
                    chackCopyRes();
                    break;
                case AutoUpdateState.NETWORK_FAIL:
                    DDLMessageBox(activity.getResources().getString(
                            ResourceUtil.getStringId(activity, "ddl_network_error")));
                    break;
                case AutoUpdateState.INIT_FAIL:
                    DDLMessageBox(activity.getResources().getString(
                            ResourceUtil.getStringId(activity, "ddl_server_connection_failed")));
                    break;
                // Posted by InitVariable after it swapped config for the test URL; the fetch and
                // parse run again against that URL.
                case AutoUpdateState.TESTSERVERCONNECTION:
                    InitVariableInThread();
                    break;
                case AutoUpdateState.SELECTSERVER_OK:
                    chackCopyRes();
                    break;
                // Posted after ResourceLoader.stop; clearing the flag keeps a later completion
                // from being taken for the extra package.
                case AutoUpdateState.ALLTASK_STOPED:
                    if (extpackageDownloading) {
                        // 取消下载额外资源包
                        extpackageDownloading = false;
                    }
                    if (dialog != null) {
                        dialog.colseDialog();
                    }
                    break;
                // Lets the loader put the cancel prompt back on the dialog.
                case AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER:
                    addCancelExtPackageListener();
                    break;
                // Posted by showDownloadExtraPackage; the flag is set before the tasks start so
                // the completion case can tell this run apart.
                case AutoUpdateState.BEGIN_EXTPACKAGE:
                    extpackageDownloading = true;
                    createExtpackageDownloadTask();
                    break;

                default:
                    break;
            }
        }
    };

    // Reuses allTask after clearing it, so the extra package always gets ids 0 and 1;
    // setNeedConfirm(false) is passed to the loader for this run, and showWaitDialog must run
    // before dialog is used here.
    private void createExtpackageDownloadTask() {
        allTask.clear();
        showWaitDialog("");
        createDownLoadTask(0, config.extResUrl);
        ResourceLoader rl = ResourceLoader.getInstance();
        rl.init(allTask, mHandler);
        rl.setNeedConfirm(false);
        rl.start();
        addCancelExtPackageListener();
        dialog.showProcess();
    }

    // Back/cancel on the loading dialog opens the cancel prompt instead of closing the dialog
    // outright.
    private void addCancelExtPackageListener() {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelExtPackageMessageBox();
            }
        });
    }

    // Number of incremental packages still needed, e.g. target 8 and curresver 5 give 3; used as
    // the loop count in resUpdate.
    private int getResVersionSub() {
        return AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated - config.curresver : config.svrresver - config.curresver;
    }

    // Routes to the base or normal URL scheme by AppStateSaved.isWithBaseRes, the same switch
    // resUpdate uses for the target version.
    static String getResUrl(int curresver) {
        return AppStateSaved.isWithBaseRes() ? getBaseResUrl(curresver) : getAllResUrl(curresver);
    }

    // The full-package test reads config.curresver, not the parameter, so within one run every
    // call takes the same branch. Incremental example: parameter 6 gives config.GetResUrl() +
    // "7.zip".
    private static String getAllResUrl(int curresver) {
        String resUrl = "";
        if (config.curresver < config.allresver) //更新到全包
        {
            resUrl = AppConfig.getInstance().getPropertie("allresurl");
        } else //增量更新
        {
            resUrl = config.GetResUrl() + Integer.toString(curresver + 1) + ".zip";//增量更新拼包路径
        }
        return resUrl;
    }

    // Same rule for base resources: below baseResVersionAll the full base package URL, otherwise
    // baseResUrl + "base" + (version + 1) + ".zip", e.g. 3 gives "base4.zip".
    private static String getBaseResUrl(int curresver) {
        String resUrl = "";
        if (config.curresver < config.baseResVersionAll) // 更新到全包
        {
            resUrl = AppConfig.getInstance().getPropertie("baseallresurl");
        } else // 增量更新
        {
            resUrl = config.baseResUrl + "base" + Integer.toString(curresver + 1) + ".zip";//base1.zip
        }
        return resUrl;
    }

    // With a market name the APK name is built from it, e.g. apkurl "…/game_" and market "m1" give
    // "…/game_m1.apk"; otherwise apkurl is used unchanged.
    private String getAppUrl() {

        return CommonUtils.isNotEmpty(config.momoMarket) ? (config.apkurl + config.momoMarket + ".apk") : config.apkurl;
    }

    // Empty when the asset is absent or unreadable, so the APK URL and the md5apk key then take no
    // suffix.
    private String getMarket() {
        String market = readAssetTxt(context, "momo_market_info.txt");
        if (CommonUtils.isEmpty(market)) {
            market = "";
        }
        Log.e("Unity", "market:" + market);
        return market;
    }

    /**
     * 在线程中读取服务器配置
     */
    private void InitVariableInThread() {
        // Exceptions inside the thread are dropped; InitVariable reports its own failures as
        // INIT_FAIL messages.
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        InitVariable();
                    } catch (Exception e) {

                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 服务器配置属性
     */
    private Properties pro;
    // Blocking fetch-and-parse, run only off the main thread. Parsed properties go into the pro
    // field, AppConfig and config, and the result is always reported as a message on mHandler.
    private void InitVariable() {
        //<version>
        //<allresver>8</allresver>//所有包不包括更新包都没有的包
        //<resver>8</resver>//游戏资源包版本
        //<apkver>53</apkver>// apk网络版本号
        //allresurl 及更新到全包
        //resurl 资源包地址
        //apkurl apk下载地址
        //</version>
        String strURLVersion = config.verurl;
        LogWriteFile.writeLogFile("strURLVersion: " + strURLVersion, TAG);
        // URLUtil.isNetworkUrl accepts only http and https URLs; anything else fails at once.
        if (!URLUtil.isNetworkUrl(strURLVersion)) // 网络错误
        {
            mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
        } else {
            try {
                URL url = new URL(strURLVersion);
                // 初始化并建立连接对象,并设置编码
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Asking for identity encoding keeps the response uncompressed.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setUseCaches(false);
                // Connect timeout 100,000 ms and read timeout 300,000 ms.
                connection.setConnectTimeout(OVARTIME_CONNECT);
                connection.setReadTimeout(OVARTIME_READ);
                connection.connect();
                InputStream inputStream = connection.getInputStream();

                if (inputStream == null) {
                    mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
                    // ------------SERVICE stop!
                } else {
                    // the server answers: this connection is let go unread, ParseXML fetches by URL
                    inputStream.close();
                    connection.disconnect();
                    // A parse failure stops here with INIT_FAIL, before any config field changes.
                    ParseXML parser = new ParseXML();
                    try {
                        parser.parse(strURLVersion);
                    } catch (Exception ex) {
                        mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
                        return;
                    }
                    //此处为同步请求

                    // 读取资源文件
                    pro = parser.getProps();
                    // AppConfig初始化
                    AppConfig.getInstance().setProperties(pro);
                    // These keys are required: Integer.parseInt(null) throws
                    // NumberFormatException, which the outer catch turns into INIT_FAIL. The same
                    // holds for ismaintain, isopen, apkver, resver, section and iver below.
                    config.allresver = Integer.parseInt(pro.getProperty("allresver"));
                    // resver is copied into Downloader as well as config.svrresver.
                    Downloader._CURDOWNLOAD = Integer.parseInt(pro.getProperty("resver"));
                    config.nIsServerMaintain = Integer.parseInt(pro.getProperty("ismaintain"));
                    config.strServerMaintain =  pro.getProperty("strmaintain");
                    config.nIsServerOpen = Integer.parseInt(pro.getProperty("isopen"));
                    config.strServerOpen =  pro.getProperty("stropen");

                    config.svrapkver = Integer.parseInt(pro.getProperty("apkver"));// 网络版本号
                    config.svrresver = Integer.parseInt(pro.getProperty("resver"));
                    config.apkurl = pro.getProperty("apkurl");
                    config.resurl = pro.getProperty("resurl");
                    config.dirbase = pro.getProperty("dirbase");
                    Log.d("DDLLog", "===config.dirbase:" + config.dirbase);
                    // The market name is read before the md5apk lookup because the key carries it
                    // as a suffix.
                    config.momoMarket = getMarket();
                    config.md5Apk = pro.getProperty("md5apk" + config.momoMarket);
                    config.md5AllRes = pro.getProperty("md5allres");
                    // One checksum slot per resource version, indexed by version: resver 8 gives 9
                    // slots, md5res0 through md5res8.
                    config.md5Res = new String[config.svrresver + 1];
                    for (int i = 0; i <= config.svrresver; i++)
                        config.md5Res[i] = pro.getProperty("md5res" + Integer.toString(i));

                    // Built after dirbase is parsed so the saved app state lives under the right
                    // base.
                    AppStateSaved.newInstance(getSDPath(), config.dirbase);

                    config.serverip = pro.getProperty("serverip");
                    config.section = Integer.parseInt(pro.getProperty("section"));

                    // At least one section is kept; section arrays are 1-based and slot 0 stays
                    // unused.
                    if (config.section <= 0)
                        config.section = 1;
                    config.sectionName = new String[config.section + 1];
                    for (int i = 1; i <= config.section; i++)
                        config.sectionName[i] = pro.getProperty("sectionname" + Integer.toString(i));
                    config.sectionIp = new String[config.section + 1];
                    for (int i = 1; i <= config.section; i++)
                        config.sectionIp[i] = pro.getProperty("sectionip" + Integer.toString(i));
                    config.apkUrlBase = pro.getProperty("apkurlbase");
                    config.md5ApkBase = pro.getProperty("md5apkbase");

                    // The extra package is optional; without extresurl these fields keep their
                    // XMLConfig values.
                    if (pro.containsKey("extresurl")) {
                        config.extResUrl = pro.getProperty("extresurl");
                        config.md5ExtResAll = pro.getProperty("extmd5");
                    }
                    if(pro.containsKey("baseresurl")) {
                        config.baseResUrl = pro.getProperty("baseresurl");
                        config.md5BaseResAll = pro.getProperty("basemd5allres");
                        // Base versions are trimmed before parsing, unlike the other numbers, so
                        // surrounding whitespace is tolerated here only.
                        config.baseResVersionUpdated = Integer.valueOf(pro.getProperty("baseresver").trim()); // base包更新到的版本
                        config.baseResVersionAll = Integer.valueOf(pro.getProperty("baseallresver").trim()); // 低于此版本需要更新到all zip包
                        config.md5BaseResUpdated = new String[config.baseResVersionUpdated + 1];
                    }

                    // One base checksum per version, 0 through baseResVersionUpdated, filled from
                    // basemd5res0, basemd5res1 and so on.
                    for (int i = 0; i <= config.baseResVersionUpdated; i++)
                        config.md5BaseResUpdated[i] = pro.getProperty("basemd5res" + i);
                    config.iver = Integer.parseInt(pro.getProperty("iver"));

                    config.UploadIp = pro.getProperty("uploadip");
                    config.UploadPort = pro.getProperty("uploadport");
                    config.DownloadIp = pro.getProperty("downloadip");
                    config.DownloadPort = pro.getProperty("downloadport");
                    if (pro.containsKey("picurl")) { // 判断是否有图片下载的设置
                        config.picurl = pro.getProperty("picurl");
                        if (pro.containsKey("picsize"))
                            config.picsize = Integer.parseInt(pro.getProperty("picsize"));
                        else
                            config.picsize = 0;
                        // Without picsize the array has length 1 and the loop does nothing.
                        config.md5Pic = new String[config.picsize + 1];
                        for (int i = 1; i <= config.picsize; i++)
                            config.md5Pic[i] = pro.getProperty("md5pic" + i);
                    }

                    if (pro.containsKey("notice"))
                        config.notice = pro.getProperty("notice");
                    if (pro.containsKey("tips"))
                        config.tips = pro.getProperty("tips");

                    if (pro.containsKey("mmpreregistration")) { // MM预注册开关
                        config.mmPreRegistration = Integer.parseInt(pro.getProperty("mmpreregistration"));
                        Log.d("DDLLog", "mmPreRegistration:" + config.mmPreRegistration);
                    }
                    if (pro.containsKey("mmpreregistrationurl")) { // MM预注册页面
                        config.mmPreRegistrationURL = pro.getProperty("mmpreregistrationurl");
                        Log.d("DDLLog", "mmPreRegistrationURL:" + config.mmPreRegistrationURL);
                    }
                    if (pro.containsKey("fbinviteurl")) {// facebook邀请信息中的链接
                        config.fbinviteurl = pro.getProperty("fbinviteurl");
                        Log.d("DDLLog", "fbinviteurl:" + config.fbinviteurl);
                    }
                    if (pro.containsKey("paylevellimit")) {
                        config.payLevelLimit = Integer.parseInt(pro.getProperty("paylevellimit"));
                        Log.d("DDLLog", "payLevelLimit:" + config.payLevelLimit);
                    }

                    // Example: installed versionCode 55, svrapkver 53, iver 2 gives 55 − 53 = 2 ≥
                    // 2, so this build is ahead of the live server and is sent to the test URL.
                    int nCurApkVer = getCurrentVersion();
                    // 比较本地版本号和服务器版本号
                    if ((nCurApkVer - config.svrapkver) >= config.iver) //
                    {
                        String testVerUrl = config.testverurl;
                        // The fresh config drops everything parsed above except the test URL; the
                        // next round parses the test server's values from scratch.
                        config = new XMLConfig();
                        config.verurl = testVerUrl;
                        mHandler.sendEmptyMessage(AutoUpdateState.TESTSERVERCONNECTION);
                    } else {
                        // 判断是否有反馈的url，没有也不报错，但是用户会无法发反馈
                        if (pro.containsKey("feedbackurl"))
                            config.feedbackUrl = pro.getProperty("feedbackurl");

                        Log.d("Unity", "version=" + config.verurl);
                        // Runs once per storage location, since cleanBadFiles writes clean.txt.
                        if (isClean()) {
                            cleanBadFiles();
                        }
                        // The "scaz" preference makes the first-install event fire only once.
                        if(CommonUtils.isEmpty(com.alterio.util.PreferencesUtil.get("scaz"))){
                            com.alterio.util.PreferencesUtil.save("scaz", "YES");
                            SDKManager.event("scaz", "首次安装");
                        }
                        // With a single section its IP is taken directly and server selection is
                        // skipped.
                        if (config.section <= 1) {
                            config.serverip = config.sectionIp[1];
                            mHandler.sendEmptyMessage(AutoUpdateState.SELECTSERVER_OK);
                        } else
                            mHandler.sendEmptyMessage(AutoUpdateState.INIT_OK);
                    }

                }
            } catch (Exception e) {

                e.printStackTrace();
                // Any exception after the URL check, including a missing required key, is reported
                // as INIT_FAIL.
                mHandler.sendEmptyMessage(AutoUpdateState.INIT_FAIL);
            }
        }
    }

    /**
     * 获取配置文件里的属性
     * @param key
     * @return
     */
    public String getProperties(String key){
        // Null before the server config is parsed or when the key is absent.
        String s =  null;
        if(null != pro) s = (String)pro.get(key);
        return s;
    }

    /**
     * 读取本地保存的版本配置地址
     */
    private boolean ReadVersionUrl() {
        // Returns true whenever a storage root is known and no IOException occurred, even when
        // urlxml.txt is absent; config.verurl then keeps the constructor's value.
        boolean result = false;
        try {
            Log.d("DDLLog", "AutoUpdate:ReadVersionUrl");
            String sdPath = getSDPath();
            if (sdPath != null) {
                File ret = new File(sdPath + config.dirbase + "Config/urlxml.txt");
                Log.d("DDLLog", "AutoUpdate:ReadVersionUrl path:" + ret.getAbsolutePath());
                FileInputStream istream = null;
                if (ret.exists()) {
                    istream = new FileInputStream(ret);
                    if (istream != null) {
                        byte[] buffer = new byte[BUFF_SIZE];
                        int len = 0;
                        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                        while ((len = istream.read(buffer)) != -1) {
                            ostream.write(buffer, 0, len);
                        }
                        // Whitespace, including trailing newlines, is stripped so the URL can be
                        // used as is.
                        String strTemp = new String(ostream.toByteArray());
                        config.verurl = ReplaceBlank(strTemp);
                        Log.d("DDLLog", "AutoUpdate:" + config.verurl);
                        istream.close();
                        ostream.close();
                    }
                } else {
                    Log.d("DDLLog", "AutoUpdate:ReadVersionUrl " + getSDPath() + config.dirbase + "Config/urlxml.txt");
                }
                result = true;
            }
        } catch (IOException e) {

        }
        return result;
    }

    /**
     * 保存当前资源版本号到sd卡version8.txt
     */
    public static boolean SaveLocalVer() {
        // Writes curresver as decimal text, e.g. 8 becomes "8"; getRealFileName creates the Config
        // directory when needed. Returns false only on an IOException.
        boolean result = false;
        try {
            FileOutputStream fos = new FileOutputStream(getRealFileName(
                    getSDPath() + config.dirbase,
                    "Config/version8.txt"));
            if (fos != null) {
                Log.d("DDLLog", "SaveLocalVer:" + Integer.toString(config.curresver).getBytes());
                fos.write(Integer.toString(config.curresver).getBytes());
                fos.close();
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Loads config.curresver from version8.txt; a missing file is created holding "0" and the
    // result of that write is returned.
    private boolean ReadLocalVer() {

        boolean result = false;
        try {
            File ret = new File(getSDPath() + config.dirbase
                    + "Config/version8.txt");
            LogWriteFile.writeLogFile("ReadLocalVer version8:" + ret.getAbsolutePath(), TAG);
            FileInputStream istream = null;
            if (ret.exists()) {

                istream = new FileInputStream(ret);
                if (istream != null) {
                    byte[] buffer = new byte[BUFF_SIZE];
                    int len = 0;
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    while ((len = istream.read(buffer)) != -1) {
                        ostream.write(buffer, 0, len);
                    }
                    String versionText = new String(ostream.toByteArray());
                    // 过滤换行符空格号
                    versionText = ReplaceBlank(versionText);
                    LogWriteFile.writeLogFile("ReadLocalVer:" + versionText, TAG);
                    // Empty content after stripping whitespace counts as version 0, so everything
                    // is fetched again from the start.
                    if (versionText == null || "".equals(versionText) || versionText.length() <= 0)// 无效信息
                        config.curresver = 0;
                    else {
                        try {
                            config.curresver = Integer.parseInt(versionText);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // Unparsable content also falls back to 0 instead of failing the read.
                            config.curresver = 0;
                            LogWriteFile.writeLogFile("ReadLocalVer config.curresver numberformat exception:" + versionText, TAG);
                        }
                    }
                    istream.close();
                    ostream.close();
                }
                result = true;
            } else
            {
                // First run on this storage: version 0 is recorded at once so later reads find the
                // file.
                config.curresver = 0;
                result = SaveLocalVer();
            }
        } catch (Exception e) {
            // Any other exception leaves result false, which resUpdate shows as a local-resource
            // error.
            LogWriteFile.writeLogFile("ReadLocalVer exception:" + e.getMessage(), TAG);
        }
        return result;
    }

    /***
     * 获取当前apk的版本编号
     *
     * @return int
     */
    private int getCurrentVersion() {
        // 通过PackageManager获取的版本号
        int nCurVersion = 0;
        // Returns 0 when the package lookup fails, so any positive server APK version then looks
        // newer.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            nCurVersion = info.versionCode; // 以此为当前版本编号
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return nCurVersion;
    }

    /**
     * 显示message信息提示不允许启动游戏
     */
    private void DDLMessageBox(String strMessage) {
        // Used for errors and for the server maintenance and closed texts; the only button exits
        // the process.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(
                        ResourceUtil.getStringId(activity, "ddl_prompt")))
                .setIcon(ResourceUtil.getDrawableId(activity, "app_icon"))
                .setMessage(strMessage)
                .setPositiveButton(
                        activity.getResources().getString(
                                ResourceUtil.getStringId(activity, "ddl_confirm")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                                System.exit(0);
                            }
                        }).show();
    }

    // Confirm stops the running extra-package download; Back-dismiss is disabled, so the user must
    // choose.
    private void cancelExtPackageMessageBox() {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(
                        ResourceUtil.getStringId(activity, "ddl_prompt")))
                .setIcon(ResourceUtil.getDrawableId(activity, "app_icon"))
                .setMessage(activity.getString(ResourceUtil.getStringId(activity, "ddl_cancel_extpackage_tip")))
                .setPositiveButton(
                        activity.getResources().getString(
                                ResourceUtil.getStringId(activity, "ddl_confirm")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d,
                                                int whichButton) {
                                // The dialog shows a canceling message until ResourceLoader
                                // answers stop with ALLTASK_STOPED, whose case closes it.
                                dialog.showLoading(activity.getString(ResourceUtil.getStringId(activity, "ddl_canceling_extpackage")));
                                d.dismiss();
                                // Removing the listener keeps a further cancel from opening this
                                // prompt again while stopping.
                                dialog.setOnCancelListener(null);
                                ResourceLoader.getInstance().stop();
                            }
                        })
                .setNegativeButton(
                        activity.getResources().getString(
                                ResourceUtil.getStringId(activity, "ddl_cancel")), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keeps downloading; the cancel listener stays in place for the
                                // next attempt.
                                dialog.dismiss();

                            }
                        }).setCancelable(false).show();
    }


    // Closes any earlier loading view and builds a new one on the static activity.
    public static void showWaitDialog(String strMessage) {
        if(dialog != null)
            dialog.colseDialog();
        dialog = new WelcomeLoadingView(activity);
        dialog.initDialog();
        dialog.myDialogShow();
    }

    // Clears the APK left by an earlier update, whose path is kept in Config/apktemp.txt.
    private void DeleteTempApkFile() {
        try {
            String strApkTempFile = getSDPath() + config.dirbase + "Config"
                    + File.separator + "apktemp.txt";
            File ret = new File(strApkTempFile);
            String strApkTempFileName = null;
            FileInputStream istream = null;
            if (ret.exists()) {
                istream = new FileInputStream(ret);
                if (istream != null) {
                    byte[] buffer = new byte[BUFF_SIZE];
                    int len = 0;
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                    while ((len = istream.read(buffer)) != -1) {
                        ostream.write(buffer, 0, len);
                    }
                    istream.close();
                    ostream.close();
                    strApkTempFileName = new String(ostream.toByteArray());
                    strApkTempFileName = ReplaceBlank(strApkTempFileName);
                    //防误删标志
                    File apkFile = new File(strApkTempFileName);
                    // The APK, apktemp.txt and the sidecar are all kept when an APK update is
                    // still due and the file on disk matches the server's md5apk, compared without
                    // case.
                    if(getCurrentVersion() < config.svrapkver //没更新apk文件
                            && apkFile.exists() /* apk文件存在*/
                            && config.md5Apk.equalsIgnoreCase(MD5Util.getFileMD5String(apkFile))/*判定是否是apk文件*/){
                        return;
                    }
                    // Paths shorter than 5 characters are not deleted.
                    if (strApkTempFileName.length() >= 5)
                        delFile(strApkTempFileName);
                }
                // apktemp.txt goes once its APK has been handled.
                delFile(strApkTempFile);
                // The "_config" sidecar beside the APK holds download progress and is removed with
                // it.
                File configfile = new File(strApkTempFileName + "_config");// 此文件根据下载实时动态保存
                if (configfile != null && configfile.exists()) {
                    if (configfile.exists())
                        configfile.delete();
                }
            }
        } catch (IOException e) {
        }
    }


    // Records the APK path just before installing so the next launch's DeleteTempApkFile can find
    // and remove it.
    private static void SaveTempApkFile(String strTempApkFile) {
        try {
            FileOutputStream fos = new FileOutputStream(getRealFileName(
                    getSDPath() + config.dirbase,
                    "Config/apktemp.txt"));
            if (fos != null) {
                fos.write(strTempApkFile.getBytes());
                fos.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * 获得资源初始版本
     */
    public static int getResAllVersion() {
        // Reads the version number shipped in Config/version.txt and deletes the file afterwards,
        // so a second call returns -1. Also -1 when the file is missing or its first line is
        // blank.
        String path = getSDPath() + config.dirbase + "Config/version.txt";
        int version = -1;
        File file = new File(path);
        if (file.exists()) {
            FileInputStream is = null;
            DataInputStream dis = null;
            try {
                is = new FileInputStream(file);
                dis = new DataInputStream(is);
                String line = dis.readLine();
                if(line != null && !line.trim().equals(""))
                    version = Integer.valueOf(line.trim());
            } catch (IOException e) {
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
            }
            file.delete();
        }
        return version;
    }

    /**
     * 资源更新完毕，启动游戏
     */
    private void StartMainGame() {
        // AppStateSaved is reset before launch; the game starts only when the server's isopen
        // value is 1, otherwise its closed text is shown in an exiting dialog.
        if (dialog != null) {
            dialog.myDialogCancel();
            dialog.colseDialog();
        }
        AppStateSaved.reset();
        if (config.nIsServerOpen == 1) {
            SDKManager.event("qdyx", "启动unity进入游戏");
            activity.StartGame();
            return;
        } else { // 服务器关闭
            DDLMessageBox(config.strServerOpen);
        }
    }

    /**
     * 读取本地下载的配置文件
     */
    private static Config GetDownLoadXmlConfig(String configPath) {
        // Null for a null or empty path or when loading throws.
        Config downloadConfig = null;
        if(configPath != null && !configPath.equals("")) {
            try {
                downloadConfig = ConfigFactory.loadConfig(configPath);
            } catch (Exception e) {
            }
        }
        return downloadConfig;
    }

    /**
     * 根据本地下载的配置文件判断是否继续下载
     */

    public static boolean IsContinueDownLoad(String strPath) {
        // 从配置文件中查找id对比
        String fileName = strPath.substring(strPath.lastIndexOf("/") + 1,
                strPath.lastIndexOf("."));
        // The name is split at the last "/" and ".", e.g. ".../8.zip" gives "8" and "zip", and the
        // sidecar is looked up at Config/8.zip_config under the storage root.
        String fileExt = strPath.substring(strPath.lastIndexOf(".") + 1,
                strPath.length());
        downloadxml = GetDownLoadXmlConfig(getSDPath() + config.dirbase + "Config"
                + File.separator + fileName + "." + fileExt + "_config");
        boolean continueDownload = false;
        try {
            // Resuming needs three checks: the same file name, for an APK the stored id equal to
            // svrapkver, and a stored length above 0; failing either of the last two deletes the
            // sidecar.
            if (downloadxml != null && downloadxml.getName().equals(fileName)) { // 首先判断文件名称是否相同
                if (fileExt.equals("apk") && config.svrapkver != Integer.parseInt(downloadxml.getId())) { // 待下载的APK文件中的id不是curapkver必须重新下
                    downloadxml.delete();
                } else if (downloadxml.getLength() <= 0) { // 读取配置文件的长度>0表示有效。
                    downloadxml.delete();
                } else {
                    continueDownload = true;
                }
            }
        } catch (Exception e) {
            // Any error, such as a non-numeric id, also deletes the sidecar and forces a fresh
            // download.
            e.printStackTrace();
            continueDownload = false;
            downloadxml.delete();
        }
        return continueDownload;
    }

    /**
     * 安装APK包
     */
    private static void InstallAPK(File f) {
        // Opens the system package installer for the file, then finishes the activity and ends the
        // process so the install runs without the game.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(f),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
        activity.finish();
        System.exit(0);
    }

    // Does nothing when the file does not exist.
    private void delFile(String strFileName) {
        File myFile = new File(strFileName);
        if (myFile.exists())
            myFile.delete();
    }

    // Storage root chosen once per process; every path helper in this class is built on it.
    private static String resPath;
    // The first call decides: a saved path is kept only if its dirbase Config directory exists,
    // otherwise a new one is chosen and saved. Later calls return the cached value even if dirbase
    // changes afterwards.
    public static String getSDPath() {
        if (CommonUtils.isEmpty(resPath)) {
            String savePath = com.alterio.util.PreferencesUtil.get("resPath");
            if (CommonUtils.isEmpty(savePath)) {
                savePath = firstRecordResPath();
                com.alterio.util.PreferencesUtil.save("resPath", savePath);
            } else {
                if (!checkResVaild()) {
                    savePath = firstRecordResPath();
                    com.alterio.util.PreferencesUtil.save("resPath", savePath);
                }
            }
            resPath = savePath;
        }
        return resPath;
    }

    // A saved path counts as valid only if its Config directory under the current config.dirbase
    // exists.
    private static boolean checkResVaild() {
        String savePath = com.alterio.util.PreferencesUtil.get("resPath");
        if(CommonUtils.isEmpty(savePath)){
            return false;
        }

        File configDir = new File(savePath + config.dirbase + "Config");
        return configDir.exists();
    }

    // Chooses the storage root: first an existing resource tree on any volume, then the app's
    // external files directory if it has 600 MB free, then the volume with the most free space
    // above 600 MB, then the external files directory again as a fallback.
    private static String firstRecordResPath() {
        StorageManager storeManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String[] sdPaths = null;
        try {
            Class<?> storageClass = StorageManager.class;
            Class<?>[] paramClasses = new Class[0];
            // Volume paths come from getVolumePaths by reflection; any failure leaves sdPaths null
            // and skips the volume steps.
            Method getVolumePathsMethod = storageClass.getMethod("getVolumePaths", paramClasses);
            getVolumePathsMethod.setAccessible(true);
            Object[] params = new Object[0];
            Object invoke = getVolumePathsMethod.invoke(storeManager, params);
            sdPaths = (String[]) invoke;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String existPath = findExistingResPath(sdPaths);
        if (CommonUtils.isEmpty(existPath)) {

            long maxSize = 0;
            // 1024 × 1024 × 600 = 629,145,600 bytes, the minimum free space required.
            long memorySize = 1024 *1024 * 600;

            // 优先使用应用的外部data路径
            File externalFilesDir = context.getExternalFilesDir(null);
            if (getAvailableMemorySize(externalFilesDir) >= memorySize && externalFilesDir != null) {
                existPath = externalFilesDir.getAbsolutePath();
            } else {
                String sdPath = null;
                if (sdPaths != null && sdPaths.length > 0) {
                    for (String sd : sdPaths) {
                        File f = new File(sd);
                        long sdMemorySize = getAvailableMemorySize(f);
                        // Example: free space of 700 MB and 900 MB picks the 900 MB volume; 500 MB
                        // alone picks none.
                        if (sdMemorySize > maxSize && sdMemorySize >= memorySize) {
                            maxSize = sdMemorySize;
                            sdPath = sd;
                        }
                    }
                }
                if (CommonUtils.isEmpty(sdPath) && externalFilesDir != null) {
                    existPath = externalFilesDir.getAbsolutePath();
                } else {
                    // The app's files path on the chosen volume is built by hand; mkdir creates
                    // only its last directory.
                    existPath = sdPath + "/Android/data/" + activity.getPackageName() + "/files";
                    File f = new File(existPath);
                    if (!f.exists())
                        f.mkdir();
                }
            }
        }
        return existPath;
    }

    /*
     * 查找已存在的资源路径
     * 应用版本更新或者app data路径变化之类时，会出现这种情况
     * */
    private static String findExistingResPath(String[] sdPaths) {
        // Looks on every volume for resources kept under this app's data path, which survives when
        // the primary data directory moves. Example: files dir
        // "/storage/emulated/0/Android/data/pkg/files" gives the suffix "/Android/data/pkg/files",
        // tried on each volume. Null when none matches or on error.
        try {
            if (!CommonUtils.isEmpty(sdPaths)) {
                File file = context.getExternalFilesDir(null);
                if (file != null) {
                    String dataPath = file.getAbsolutePath();
                    dataPath = dataPath.substring(dataPath.indexOf("/Android/data"));
                    for (String sd : sdPaths) {
                        File sdDir = new File(sd + dataPath + config.dirbase + "Config");
                        if (sdDir.exists()) {
                            return sd + dataPath;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Uses the saved preference path, not the cached root; 0 when that path does not exist.
    static long getCurrentAvailableMemorySize() {
        String savePath = com.alterio.util.PreferencesUtil.get("resPath");
        return getAvailableMemorySize(new File(savePath));
    }

    // Resolves a "/"-separated relative name under baseDir and creates the parent directories.
    // Example: "Config/version8.txt" creates baseDir/Config and returns
    // baseDir/Config/version8.txt; a name without "/" is joined directly without creating
    // anything.
    public static File getRealFileName(String baseDir, String absFileName) {
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if (dirs.length > 1) {
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                try {
                    // Each segment is re-read as GB2312 from its ISO-8859-1 bytes; if the encoding
                    // is unsupported the segment is used unchanged.
                    substr = new String(substr.getBytes("8859_1"), "GB2312");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);

            }
            if (!ret.exists())
                ret.mkdirs();
            substr = dirs[dirs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);
        } else if (dirs.length == 1)
            ret = new File(ret, absFileName);
        return ret;
    }

    /**
     * 去除字符串中的空白字符
     */
    public static String ReplaceBlank(String str) {
        // Removes all whitespace, e.g. " 12\r\n" becomes "12"; null gives the empty string.
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * 可用内存大小(MB)
     *
     * @return
     */
    private long getAvailableMemorySize() {
        // Free RAM in MB from ActivityManager, e.g. 524,288,000 bytes become 500.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(minfo); // 当前系统的可用内存
        long amem = minfo.availMem / (1024 * 1024);

        return amem;
    }

    /**
     * 获取SDCard可用大小
     *
     * @return
     */

    public static long getAvailableMemorySize(File path) {
        // Free bytes on the volume holding path, as block size times available blocks in long
        // arithmetic; 0 for a null or missing path.
        long size = 0;
        if (path != null && path.exists()) {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = blockSize * availableBlocks;
        }
        return size;
    }

    /**
     * 读取assets目录下的文本文件
     *
     * @param context
     * @param fileName
     *            文件名
     * @return String
     */

    public String readAssetTxt(Context context, String fileName) {
        // Returns the file's lines joined without separators, or null when the asset cannot be
        // opened or read.
        try {
            InputStreamReader inputReader = new InputStreamReader(context
                    .getResources().getAssets().open(fileName));

            BufferedReader bufReader = new BufferedReader(inputReader);
            LineNumberReader reader = new LineNumberReader(bufReader);
            String line = "";
            String result = "";
            while ((line = reader.readLine()) != null) {
                result += line;
            }

            reader.close();
            bufReader.close();

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Queues one asset-copy task with id 3 and shows the progress dialog. When this runs from
    // mHandler, as it does via Start, the completion message cannot be handled before the flag
    // below is set.
    public void copyAssetsResToSdCard() {
        Vector<Task> tasks = new Vector<Task>();
        Task copyAssetsTask = new AssetsResToSdCardTask(3);
        String tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
        copyAssetsTask.tipText = tipText;
        showWaitDialog("");
        ResourceLoader rl = ResourceLoader.getInstance();
        tasks.add(copyAssetsTask);
        rl.init(tasks, mHandler);
        rl.start();
        dialog.showProcess();

        apkUnzipable = true;
    }

    // The first line of the isFirst.txt asset names a flag file under Config; true means that file
    // does not exist yet. An IOException, e.g. a missing asset, gives false.
    public boolean isFirst() {
        boolean first = false;
        try {
            InputStream in = activity.getAssets().open("isFirst.txt");
            BufferedReader brd = new BufferedReader(new InputStreamReader(in));
            String isfirst = "Config" + File.separator + brd.readLine();
            brd.close();

            File ret = new File(getSDPath()  + config.dirbase + isfirst);
            if (!ret.exists()) {

                first = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return first;
    }

    public void chackCopyRes() {
        // Maintenance mode shows the server's message and ends the run there.
        if (config.nIsServerMaintain == 1)// 服务器维护
        {
            DDLMessageBox(config.strServerMaintain);
            return;
        } else {
            // Pre-registration with a non-empty URL opens that page and stops; no update or game
            // start follows.
            if (config.mmPreRegistration == 1 && !config.mmPreRegistrationURL.equals("") && config.mmPreRegistrationURL.length() > 0) {
                stepToPreWeb();
                return;
            }
            Start();
        }
    }


    private void stepToPreWeb() {
        String preRegUrl = config.mmPreRegistrationURL;
        Log.d("DDLLog", "preRegUrl:" + preRegUrl);
        // Opened as a plain view intent.
        Uri uri = Uri.parse(preRegUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        Log.d("DDLLog", "=====wjtzregweb");
        SDKManager.event("wjtzregweb", "玩家跳转预注册页面");
    }

    // save the flag to isFirst.txt
    static boolean save_isFirst() {
        // Writes "true" into the flag file named by isFirst.txt so later runs skip the asset copy;
        // false when the asset or the write fails.
        boolean result = false;
        try {
            InputStream in = activity.getAssets().open("isFirst.txt"); // parse the saved path of isFirst.txt.
            BufferedReader brd = new BufferedReader(new InputStreamReader(in));
            String isfirst = "Config" + File.separator + brd.readLine();
            brd.close();

            FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, isfirst)); // Create file here
            if (fos != null) {
                try {
                    fos.write("true".getBytes());
                } finally {
                    fos.close();
                }
            }
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * 判断 assets文件下面是否存在 all.zip 或baseall.zip
     * @param context
     * @return
     */
    public boolean isAllExists(Context context) {
        // Checks only the XMLConfig.DIR2 asset folder for all.zip or baseall.zip; a listing error
        // counts as not found.
        boolean found = false;//标示是否存在

        AssetManager assetManager = context.getAssets();
        try {
            String[] fileNames = assetManager.list(XMLConfig.DIR2);//所有文件路径
            if (fileNames != null && fileNames.length != 0) {
                for (int i = 0; i < fileNames.length; ++i) {
                    String name = fileNames[i];
                    if ("all.zip" .equals(name) || "baseall.zip".equals(name)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {

        }
        return found;
    }

    /**
     * 判断是否需要清理（clean.txt 文件不存在）
     *
     * @return
     */

    public boolean isClean() {
        // Config/clean.txt不存在表示需要清理
        int clean = 1;
        // Needs cleaning while Config/clean.txt is absent.
        try {
            File ret = new File(getSDPath()  + config.dirbase
                    + "Config/clean.txt");

            if (ret.exists()) {
                clean = 0;
            }
        } catch (Exception e) {
            return clean == 1;
        }
        return clean == 1;
    }

    /**
     * 清理遗留无用的文件
     */
    private boolean cleanBadFiles() {
        // Clears leftover zips, their partial files and sidecars under Config, then records
        // clean.txt so it runs once.
        DeleteFile.deleteFileWithSign(getSDPath()  + config.dirbase + "Config/*.zip");
        DeleteFile.deleteFileWithSign(getSDPath()  + config.dirbase + "Config/*.zip_");
        DeleteFile.deleteFileWithSign(getSDPath()  + config.dirbase + "Config/*.zip_Config");
        return save_isClean();
    }

    //  保存clean.txt 标识
    private boolean save_isClean() {
        // False when clean.txt cannot be written, leaving cleaning due on the next launch.
        boolean result = false;
        try {
            FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath()  + config.dirbase, "Config/clean.txt"));
            if (fos != null) {
                fos.write("true".getBytes());
                fos.close();
            }
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    // Called once the user picks a server; it joins the flow that single-section configs take
    // directly.
    public void selectServerSuccess(String serverIp, String serverName) {
        config.serverip = serverIp;
        mHandler.sendEmptyMessage(AutoUpdateState.SELECTSERVER_OK);

    }

    public static void eventCount(String eventId) {
        if (CommonUtils.isNotEmpty(channel) && CommonUtils.isNotEmpty(eventId)) {

        }
    }

    /**
     * 使用命令执行一条linux命令
     *
     * @param command
     * @return
     */
    public boolean execCommand(String command) {
        // Returns true whenever exec and waitFor return without throwing.
        boolean success = false;

        try {
            Runtime.getRuntime().exec(command).waitFor();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    // True while an extra-package download runs; ALLTASK_COMPLETED and ALLTASK_STOPED read and
    // clear it.
    static boolean extpackageDownloading;

    static void installAPK() {
        // Installs only when the downloaded file exists at config.ApkTempFile; otherwise nothing
        // happens and the process keeps running.
        File myFile = new File(config.ApkTempFile);
        if (myFile.exists()) {
            SaveTempApkFile(config.ApkTempFile);
            InstallAPK(myFile);
        }
    }

    /** 需要下载的资源包  */
    public void showDownloadExtraPackage() {
        // Posts to mHandler so the download starts on the handler's thread whatever thread calls
        // this.
        mHandler.sendEmptyMessage(AutoUpdateState.BEGIN_EXTPACKAGE);
    }

    public boolean isBasePackage() {
        return AppStateSaved.isWithBaseRes();
    }


    // Reads the Content-Length of the extra package URL without downloading the body; any
    // exception gives "-1".
    public String getExtraPackageSize() {
        String result;
        try {
            URL u = new URL(config.extResUrl);
            HttpURLConnection uc = (HttpURLConnection) u.openConnection();
            uc.setRequestProperty("Accept-Encoding", "identity");
            long totalBytes = uc.getContentLength();
            uc.disconnect();
            result = Strings.getUnitFileSize(totalBytes);
        } catch (Exception e) {
            Log.d("DDLLog", "AutoUpdate:getExtraPackageSize -1");
            result = "-1";
        }
        return result;
    }

    public void onExtPackageDownloaded() {
        // Tells Unity's MainLogic object that the extra package has finished downloading.
        UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloaded", "");
    }
}
