/*
 * Holds the string keys for events passed to SDKManager.event. In this code KSXZ is sent when a
 * download starts, WCXZ when it completes, and VERSION8 when a downloaded zip has no version file.
 */
package com.alterio.autoupdate;

/**
 * Fields of an interface are implicitly public static final, so each key is a compile-time
 * constant used as, for example, EventCountEnum.KSXZ.
 */
public interface EventCountEnum {
    String QD = "qd";
    String QDYX = "qdyx";
    String JYKS = "jyks";
    String JYJD = "jyjd";
    String JYSB = "jysb";
    String JYSBKJBZ = "jysbkjbz";
    String JYWC = "jywc";
    String KSXZ = "ksxz";// 开始下载
    String SCAZ = "scaz";
    String WCXZ = "wcxz";// 完成下载

    String SBXZ = "sbxz";
    String WJTZREGWEB = "wjtzregweb";
    String WJZCALL = "wjzcall";
    String WJZC = "wjzc";
    String WJYKZC = "wjykzc";
    String WJLEVEL = "wjlevel";
    String WJLEVEL17 = "wjlevel17";
    String WJFBZC = "wjfbzc";
    String WJPUID = "wjpuid";
    String GXKS = "gxks";
    String GXWC = "gxwc";
    String AJYKS = "ajyks";
    String AJYJD = "ajyjd";
    String AJYSBKJBZ = "ajysbkjbz";
    String AJYSB = "ajysb";
    String AJYWC = "ajywc";
    String XZJD = "xzjd";
    String XZJDSAMLL = "xzjd_small";
    String XZJDALL = "xzjd_all";
    String XZJDASSET = "xzjd_assets";
    String VERSION8 = "version8";
    String SDK_LOGIN_SUCCESS="sdk_login_success";
    String SDK_FBLOGIN_SUCCESS="sdk_fblogin_success";
    String SDK_VISITORLOGIN_SUCCESS="sdk_visitorlogin_success";
}
