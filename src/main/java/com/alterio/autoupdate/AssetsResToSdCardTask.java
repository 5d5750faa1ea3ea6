/*
 * Unpacks a resource zip bundled in the app's assets onto external storage as one step of the
 * auto-update flow. Progress and results are reported through the Task base class and its handler.
 * start marks the unpack as running in AutoUpdate.isAllZipUnzipping and runs copyAssetsResToSdCard
 * on a new thread. That method picks baseall.zip or all.zip and extracts it with unZip. On success
 * it records the package type and resource version through AppStateSaved and AutoUpdate, then
 * calls completedCallBack. Every failure path clears isAllZipUnzipping, sets errorText where unZip
 * has not already done so, and calls errorCallBack with UNZIPFAIL.
 */
package com.alterio.autoupdate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.LogWriteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsResToSdCardTask extends Task {

    // ZIP压缩文件输入流
    private ZipInputStream zipInputStream;

    /**
     * Stored byte length of the zip asset, used as the 100% mark; unzipSize counts the compressed
     * bytes of the entries written so far.
     */
    private long fileSize=0l;
    private long unzipSize=0l;
    private static String TAG = "AssetsResToSdCardTask";
    /**
     * Set true when copyAssetsResToSdCard begins and set false only in completedCallBack, so a
     * failed unpack leaves it true.
     */
    public static boolean isAssetsUnzip = false;

    public AssetsResToSdCardTask(int id) {
        super(id);
        taskType = 2;
    }
    @Override
    public void start() {
        super.start();
        AutoUpdate.isAllZipUnzipping = true;
        SDKManager.event("ajyks", "Assets解压开始");
        // doing runs on a separate thread so start returns at once; progress goes out as mHandler
        // messages.
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                AssetsResToSdCardTask.this.doing();
            }
        });
        thread.start();
    }
    @Override
    public void doing() {
        copyAssetsResToSdCard();
    }
    @Override
    public void update() {
        // Nothing is reported until unZip has set fileSize. With 50 MB of a 200 MB asset written,
        // the current process is 25; with a total process of 80, the total becomes (int)(0.25*80)
        // = 20.
        if(fileSize>0){
            setCurrentProcess((int)((double)unzipSize/fileSize*100.00D));
            setCurrenttotalProcess((int)((getCurrentProcess()/100.00f)*getTotalProcess()));
            mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
        }
    }
    public void copyAssetsResToSdCard(){
        isAssetsUnzip = true;
        String obbPath = XMLConfig.DIR2 + File.separator;
        String assetZipName = "";
        boolean isLarge = false;
        // baseall.zip is used when the asset named by XMLConfig.ASSETSALLRES_BASE can be opened;
        // otherwise all.zip, the large package, is used.
        if(isBaseAllExists(AutoUpdate.activity)){
            assetZipName = "baseall.zip";
            obbPath += assetZipName;
        } else {
            assetZipName = "all.zip";
            obbPath += assetZipName;
            isLarge = true;
        }
        String fileSDPath = AutoUpdate.getSDPath()+AutoUpdate.config.dirbase;
        // Sets Version_Path to the Config folder under the unpack target and fromVersionDir to
        // version8.txt, before INITRESTOSDCARD is sent and extraction starts.
        AutoUpdate.Version_Path = AutoUpdate.getSDPath()+AutoUpdate.config.dirbase+"Config"+File.separator;
        AutoUpdate.fromVersionDir="version8.txt";
        mHandler.sendEmptyMessage(AutoUpdateState.INITRESTOSDCARD);
        try {
            boolean unzipped = unZip(AutoUpdate.activity, obbPath, fileSDPath);
            // After a good unpack, the in-memory state is cleared and reread from disk before the
            // package type is set on top. refresh runs last, so the file matches the map, and with
            // a LARGE type it deletes the file instead.
            if(unzipped) {
                //解压完成之后重置文件夹的标记状态
                AppStateSaved.reset();
                //设置first值为false
                AutoUpdate.save_isFirst();
                int resVersionCode = AutoUpdate.getResAllVersion();
                if(isLarge){//表示打的资源包版本是大包
                    AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_LARGE);
                } else {//表示合包里面是只有纯净资源的
                    AppStateSaved.put(AppStateSaved.KEY_RES_PACKAGE_TYPE, AppStateSaved.RES_TYPE_BASE);
                }
                // A result of -1 leaves curresver and the saved version unchanged.
                if (resVersionCode != -1) {
                    AutoUpdate.config.curresver = resVersionCode;//设置当前游戏的版本号
                    AutoUpdate.SaveLocalVer();//更新完成之后保持版本号
                }
                AppStateSaved.refresh();
                // Forces progress to 100% before completion, because the running sum of compressed
                // entry sizes stays below the archive's full length, which also counts zip
                // headers.
                unzipSize=fileSize;
                update();
                completedCallBack();
            }else{
                // unZip has put why in errorText; it is reported here, once
                errorCallBack(AutoUpdateState.UNZIPFAIL);
                AutoUpdate.isAllZipUnzipping = false;
                SDKManager.event("ajysb","Assets解压失败");

            }
        } catch (FileNotFoundException e) {
            // openFd or open throws FileNotFoundException when the asset is absent, and that case
            // gets the not-found message.
            Log.e(TAG,"AssetsResToSdCardTask:"+e.getMessage());
            AutoUpdate.isAllZipUnzipping = false;
            SDKManager.event("ajysb","Assets解压失败");
            errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_zip_notfound_failed"));
            errorCallBack(AutoUpdateState.UNZIPFAIL);
        } catch (Exception e) {
            Log.e(TAG,"AssetsResToSdCardTask:"+e.getMessage());
            // a read or write error leaves the zip input open
            try {
                if (zipInputStream != null) zipInputStream.close();
            } catch (IOException e1) {
            }
            AutoUpdate.isAllZipUnzipping = false;
            SDKManager.event("ajysb","Assets解压失败");
            errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
            errorCallBack(AutoUpdateState.UNZIPFAIL);
        }

    }
    public boolean unZip(Context activity,
                         String assetName,
                         String outputDir
    ) throws IOException {
        Boolean isunzip=false;
        File directory=new File(outputDir);
        SafeMkdirs(directory);
        boolean isHasVersionTxt = false;
        AssetManager assetManager = activity.getAssets();
        AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
        long totalNumeber = assetFileDescriptor.getLength();
        assetFileDescriptor.close();
        fileSize = totalNumeber;
        // Requires free space of 2.5 times the zip's stored length: a 400 MB asset asks for 1000
        // MB. The shortfall message shows that need in whole MB, using integer division.
        long needMemorySize = (long)(totalNumeber * 2.5);
        LogWriteFile.writeLogFile("AssetsResToSdCardTask unZip needMemorySize: "+needMemorySize+" and available size:"+AutoUpdate.getCurrentAvailableMemorySize(), TAG);
        if(needMemorySize > AutoUpdate.getCurrentAvailableMemorySize()){
            errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"), needMemorySize/(1024*1024));
            SDKManager.event("ajysbkjbz", "Assets解压失败空间不足");
            isunzip = false;
        } else {
            InputStream inputStream = assetManager.open(assetName);
            zipInputStream =new ZipInputStream(inputStream);
            ZipEntry zipEntry=zipInputStream.getNextEntry();
            long znsize = 0l;
            // One 1 MB buffer is reused for every entry.
            byte[] buffer = new byte[1024*1024];
            while (zipEntry != null) {
                // Entry names are joined to outputDir as they stand, and no parent folders are
                // made for file entries. A file whose folder was not created by an earlier
                // directory entry therefore makes createNewFile throw IOException.
                File file=new File(outputDir+File.separator+zipEntry.getName());
                // Compares against Config plus the platform separator, so it only matches entry
                // names written with that separator.
                if(("Config" + File.separator + "version.txt").equals(zipEntry.getName())){
                    isHasVersionTxt = true;
                    LogWriteFile.writeLogFile("AssetsResToSdCardTask unZip has version txt:"+zipEntry.getName(), TAG);
                }
                if(zipEntry.isDirectory()){//如果是一个目录
                    SafeMkdirs(file);
                }else{//如果是一个文件
                    //创建文件
                    file.createNewFile();
                    //创建文件输出流
                    FileOutputStream outputStream=new FileOutputStream(file);
                    //将zip文件内容写入到创建的文件中
                    int count;
                    try {
                        while((count=zipInputStream.read(buffer))>0){
                            outputStream.write(buffer,0,count);
                        }
                    } finally {
                        //关闭输出流
                        outputStream.close();
                    }
                    // Progress counts compressed sizes so that it is on the same scale as
                    // fileSize, and it is capped there so the percentage cannot pass 100.
                    znsize += zipEntry.getCompressedSize();
                    unzipSize=znsize;
                    if(unzipSize>=fileSize){
                        unzipSize=fileSize;
                    }
                    update();
                }
                //获取下一个入口
                zipEntry=zipInputStream.getNextEntry();
            }
            zipInputStream.close();
            // Without Config/version.txt the unpack has failed; the caller reports it.
            if(isHasVersionTxt == false){
                errorText = AutoUpdate.activity.getResources().getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_allzip_no_versiontxt_failed"));
            }
            // True only when the space check passed and Config/version.txt was among the entries.
            isunzip=isHasVersionTxt;
        }
        return isunzip;
    }

    /**
     * Opening and closing the stream only tests presence; any IOException counts as absent.
     */
    public boolean isBaseAllExists(Context context){
        boolean isExists = false;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(XMLConfig.ASSETSALLRES_BASE);
            inputStream.close();
            isExists = true;
        } catch (IOException e) {

        }
        return isExists;
    }

    @Override
    public void completedCallBack() {
        super.completedCallBack();
        AutoUpdate.isAllZipUnzipping = false;
        SDKManager.event("ajywc", "Assets解压完成");
        isAssetsUnzip = false;
    }

    /**
     * Counters and both progress values go back to zero before start launches a fresh extraction
     * thread.
     */
    @Override
    public void retry() {
        super.retry();
        fileSize=0l;
        unzipSize=0l;
        setCurrentProcess(0);
        setCurrenttotalProcess(0);
        start();
    }

	/**
	 * The mkdirs result is not checked, so a folder that could not be made only surfaces when a
	 * file is later created in it.
	 */
	static void SafeMkdirs(File fil) {
		if(fil.exists()==false){
			fil.mkdirs();
		}
	}
}
