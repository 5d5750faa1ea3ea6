/*
 * Holds the settings of an auto-update step: static relative paths for config files, zip names and
 * the asset directory, plus public instance fields for server-reported versions, download URLs,
 * md5 checksums and maintenance or open status. The instance fields have no setters here and are
 * assigned directly. IsConfigValid checks that the fields needed to start an update are present.
 * GetMd5ResByIndex picks a checksum from one of two arrays, chosen by
 * AppStateSaved.isWithBaseRes().
 */
package com.alterio.autoupdate;

import com.alterio.util.CommonUtils;

import java.io.File;

public class XMLConfig {
	
	public static String isFirst;
	public static final String ISFIRST = "Config/isFirst11.txt";
	public static final String ISFIRST_BASE = "Config=/isBaseFirst11.txt";

	public static final String CONFIG_DIR = "Config";

	public final static String RES_DIR = "Res";

	public static final String ISCLEAN= CONFIG_DIR + "/clean.txt";

	public static final String CLEAN_NAME_ZIP =CONFIG_DIR+"/*.zip";
	public static final String CLEAN_NAME_ZIP_CONFIG=CONFIG_DIR+"/*.zip_Config";
	public static final String CLEAN_NAME_ZIP_=CONFIG_DIR+"/*.zip_";

	public static final String VERSIONFILENAME = CONFIG_DIR+"/version8.txt";
	public static final String VERSION_OF_RES_PKG=CONFIG_DIR+"/version.txt";

	public static final String ALL_ZIP = "all.zip";

	public static final String BASEALL_ZIP = "baseall.zip";
	
	public static final String EXT_RES_ALL_ZIP = "extall.zip";

	/**
	 * Not final, but ASSETSALLRES and ASSETSALLRES_BASE read it once, when the class is
	 * initialised, so a later change does not reach them.
	 */
	public static String DIR2="xdjwt";

	public static final String ASSETSALLRES = DIR2 + File.separator + ALL_ZIP;
	public static final String ASSETSALLRES_BASE = DIR2 + File.separator + BASEALL_ZIP;

	public static final String LOCALSERVERSINI=CONFIG_DIR+"/Servers.ini";

	public String verurl = "";//版本文件路径
	
	public String fbinviteurl = "";	//fb分享分享信息
	
	public String apkurl = "";  //apk包的下载路径
	
	public String resurl = "";  //资源包的下载路径
	
	public String allresurl = "";  //全资源包的下载路径
	
	public String ApkTempFile;		//apk缓存到本地的临时文件
	
	public int svrapkver = 0; //apk的版本，服务器版本
    
    public int svrresver = 0; //资源包的版本，服务器版本
    
    /**
     * Built from DIR2 when each instance is created. With "/" as the separator this gives
     * "/xdjwt/".
     */
    public String dirbase = File.separator + DIR2 + File.separator; //默认基路径
    
    public int nIsServerMaintain = 0;	// 服务维护状态（!= 0 代表维护）
    public String strServerMaintain = "";	// 服务维护提示
    
	public int nIsServerOpen = 1; //服务器是否开启 

	public String strServerOpen = ""; //服务器未开启提示
    
    public int allresver = 0; //全资源包的版本，服务器版本
    
    public String feedbackUrl = ""; //用户反馈入口
    
    public String serverip = "";//官方网站动态分配的Server ip
    
    public String md5Apk = "";//apk md5校验
    public String md5AllRes = "";//全部资源包md5校验
    
    public String momoMarket = "";//魔魔平台专用
    public int mmPreRegistration = 0;		// 魔魔预注册
    public String mmPreRegistrationURL = "";		// 魔魔预注册网址

	public String notice = "";			//服务器宕机公告

	public String tips = "";			//服务器宕机提示语

	public String versionCode = "";			//版本号

	public int curresver = 0; //当前安装的资源包版本
	
	public int nDownloadSpeed = 0; //当前下载资源包的下载速度
	
	public String curdownloadurl = ""; //当前下载的资源包的url
	
	public String[] sectionName;//配置文件中key的名字
    public String[] sectionIp;   //不同的key获取的ip地址
    
    public int section = 0;	//配置中的分区个数
    
    public int baseResVersionAll = 0;
	public int baseResVersionUpdated = 0;
	public int baseIVersion = 0;
	public String apkUrlBase = "";
	public String md5ApkBase = "";
	public String extResUrl = "";
	public String baseResUrl = "";
	public String md5ExtResAll = "";
	public String md5BaseResAll = "";
	public String[] md5BaseResUpdated;
	public String[] md5Res;
    
    /**
     * Raises the installed resource version by one. Nothing here caps it at svrresver.
     */
    public void AddCurVer()
	{
		curresver++;
	}
    
    public String[] md5Pic = new String[0];
    /*
     * url前缀
     */
    public String picurl;
    /*
     *  图片张数
     */
    public int picsize;
    
    public String testverurl = "";		//测试服 版本文件路径
    
    public String UploadIp = "";//流平台IP
    public String UploadPort = "";//流平台端口
    
    public String DownloadIp = "";		//下载入口IP
    public String DownloadPort = "";		//下载入口端口
    public int iver=0;
    
    public int payLevelLimit=0;
    
    public XMLConfig()
    {
    	
    }

	/**
	 * True only if apkurl, dirbase and resurl are non-empty, the server apk version is positive,
	 * and both resource versions are zero or more. For example, svrapkver = 0 makes it false even
	 * when every URL is set.
	 */
	public boolean IsConfigValid()
	{
		//检查配置文件的对象属性值是否全
		return (CommonUtils.isNotEmpty(apkurl) && apkurl.length()>0
				&& dirbase.length()>0
				&& resurl.length()>0 
				&& svrapkver>0 
				&& svrresver>=0
				&& curresver>=0
				);
	}
	

	public String GetResUrl()
	{
		return resurl;
	}


	/**
	 * Indexes are 1-based version numbers, and the array is indexed by nIndex directly, so slot 0
	 * is never read. Each array needs at least (upper bound + 1) entries.
	 */
	public String GetMd5ResByIndex(int nIndex) 
	{
		if(AppStateSaved.isWithBaseRes())
		{
			// With base resources, valid indexes run from 1 to baseResVersionUpdated. Outside that
			// range it returns null instead of throwing.
			if(nIndex<1 || nIndex>baseResVersionUpdated)
				return null;
			return md5BaseResUpdated[nIndex];
		}
		else
		{
			// Example: with svrresver = 5, nIndex 3 returns md5Res[3], while 0 or 6 returns null.
			if(nIndex<1 || nIndex>svrresver)
				return null;
			return md5Res[nIndex];
		}
		
	}

}
