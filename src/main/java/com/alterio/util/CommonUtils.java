/*
 * Static helpers for network and Wi‑Fi checks, app version lookup, date formatting, toasts, empty
 * checks, permission checks and reading the device's line number. getVersionName(), toast,
 * checkPermission and the resource lookup behind toast(int) all read the shared
 * AutoUpdate.activity, and getPlayerPhoneNumber reads UnityPlayer.currentActivity, so those must
 * be set before these are called; getVersionName(Context) takes its Context instead. isEmpty is
 * the single test that isNotEmpty and trimString build on.
 */
package com.alterio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.alterio.autoupdate.AutoUpdate;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
    /**
     * 判断网络是否连通
     */
    public static boolean connectedToNetwork(Context context) {
        // A null context gives false instead of throwing.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which is also
            // reported as not connected.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 判断Wifi是否连通
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Asks only about the Wi‑Fi network type, so a live mobile connection still gives
            // false here.
            NetworkInfo mWiFiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    public static String getVersionName() {
        // Stays "" if the package lookup fails, so callers get an empty string, not null.
        String version = "";
        PackageManager manager = AutoUpdate.activity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AutoUpdate.activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 时间转为字符串
     */
    public static String formate(Date date) {
        if (date == null) {
            return "";
        }
        // Minute precision in the default locale; a new formatter each call avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * 弹出吐司提示
     */
    public static void toast(String text) {
        Toast.makeText(AutoUpdate.activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 弹出文本提示
     */
    public static void toast(int rid) {
        // The id is resolved through Strings.getString, which also depends on AutoUpdate.activity.
        toast(Strings.getString(rid));
    }

    /**
     * 对象是否为空（null,"",list empty）
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        // A string of spaces counts as not empty; any type other than String or List is never
        // empty unless null.
        if (value instanceof String) {
            return "".equals(value);
        } else if (value instanceof List<?>) {
            return ((List<?>) value).size() == 0;
        }
        return false;
    }

    /**
     * 对象不为空（null,"",list empty）
     */
    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * String去空字符
     */
    public static String trimString(String str) {
        // null and "" come back unchanged, so the result can still be null.
        return isNotEmpty(str) ? str.trim() : str;
    }

    /**
     * 权限检测方法
     */
    public static boolean checkPermission(String permissionName) {
        PackageManager pm = AutoUpdate.activity.getPackageManager();
        // Checks the permission against the package name of this process's uid.
        return (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
                permissionName, pm.getNameForUid(android.os.Process.myUid())));
    }

    public static String getPlayerPhoneNumber()
    {
        TelephonyManager tManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string when the SIM does not expose the
        // number.
        return tManager.getLine1Number();
    }

    public static String getVersionName(Context context) {
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
