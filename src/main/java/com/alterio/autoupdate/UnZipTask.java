/*
 * Extracts a downloaded zip archive into a folder on a background thread, and reports progress,
 * failure and completion through the Task callbacks and the shared AutoUpdate state. start sets
 * AutoUpdate.isUnzipping and runs doing on a new thread. doing calls upZipFile and turns any
 * exception into an UNZIPFAIL error. upZipFile totals the entry sizes, checks free space, copies
 * each entry and calls update as it goes. On success it deletes the archive, stores the resource
 * version and calls completedCallBack; retry zeroes the counters and starts again.
 */
package com.alterio.autoupdate;

import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.LogWriteFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 解压缩任务
 */

public class UnZipTask extends Task {

	private static String TAG = UnZipTask.class.getSimpleName();

	/**
	 * These are fields rather than locals so that the catch in doing can close whatever was still
	 * open when upZipFile threw.
	 */
	private InputStream is;
	private OutputStream os;
	private ZipFile zfile;
	int BUFF_SIZE = 1024;
	private File zipFile;
	private String folderPath;
	private long fileSize; // 文件总长度
    private long unzipSize; // 已解压长度

    private AtomicBoolean isRunning = new AtomicBoolean(true);

	public UnZipTask(int taskId, File zipFile, String folderPath) {
		super(taskId);
		taskType = 2;
		this.zipFile = zipFile;
		this.folderPath = folderPath;
	}
	
	@Override
	public void completedCallBack() {
		super.completedCallBack();
		AutoUpdate.isUnzipping = false;
		SDKManager.event("jywc", "解压完成");
	}

	@Override
	public void start() {
		System.out.println("UnZipTask 任务" + taskId + " 开始.....");
		super.start();
		AutoUpdate.isUnzipping = true;
		SDKManager.event("jyks", "开始解压统计");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				doing();
			}
		});
		t.start();
	}

	@Override
	public void doing() {
		try {
			upZipFile(zipFile, folderPath);
		} catch (Exception e) {
			e.printStackTrace();
			AutoUpdate.isUnzipping = false;
			SDKManager.event("jysb", "解压失败");
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			super.errorCallBack(AutoUpdateState.UNZIPFAIL);
			// a read, write or path error leaves the entry streams and the archive open
			try {
				if (is != null) is.close();
				if (os != null) os.close();
				if (zfile != null) zfile.close();
			} catch (IOException e1) {
			}
		}
	}

	@Override
	public void retry() {
		super.retry();
		// With fileSize at 0, update does nothing until upZipFile has summed the new total.
		fileSize = 0l;
		unzipSize = 0l;
		setCurrentProcess(0);
		setCurrenttotalProcess(0);
		start();
	}

	@Override
	public void update() {
		// This avoids dividing by zero before the total is known or for an empty archive. Example:
		// 5,000,000 of 10,000,000 bytes gives 50; with a total process of 80, the overall value is
		// 50/100*80 = 40.
		if (fileSize > 0) {
			setCurrentProcess((int) (unzipSize / (double) fileSize * 100));
			setCurrenttotalProcess((int) (getCurrentProcess() / 100.f * getTotalProcess()));
			mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
		}
	}
	
	/**
	 * 解压所有资源文件
	 * 
	 * @throws ZipException
	 * @throws IOException
	 */
	public int upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		zfile = new ZipFile(zipFile);
		Enumeration<?> zList = zfile.entries();
		byte buffer[] = new byte[BUFF_SIZE];
		
		long length = 0;
		while (zList.hasMoreElements()) {
			ZipEntry ze = (ZipEntry) zList.nextElement();
			if (ze.isDirectory()) {
				continue;
			}
			// Uncompressed sizes are summed into a long, so archives over 2 GB add up too; an
			// entry of unknown size returns -1 and lowers the total.
			length += ze.getSize();
		}
		Log.i("Unity", "==UnZipTask==计算结束" + length);

		Log.i("Unity", "==手机可用空间：" + AutoUpdate.getCurrentAvailableMemorySize());

		fileSize = length;
		// Free space needed is 2.5 times the compressed archive size, e.g. a 40 MB zip needs 100
		// MB; the message shows this figure in whole megabytes.
		long needMemorySize = (long) (zipFile.length() * 2.5);
		LogWriteFile.writeLogFile("upZipFile needMemorySize: " + needMemorySize, TAG);
		if (needMemorySize > AutoUpdate.getCurrentAvailableMemorySize()) {
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"), String.valueOf(needMemorySize/(1024 * 1024)));
			// This path returns normally, so completedCallBack is never reached and the archive is
			// kept.
			zfile.close();
			super.errorCallBack(AutoUpdateState.UNZIPFAIL);
			AutoUpdate.isUnzipping = false;
			SDKManager.event("jysbkjbz", "解压失败空间不足");
		} else {
			zList = zfile.entries();
			// With a zero total, nothing is extracted, but the archive is still deleted and the
			// task completes.
			if (length > 0) {
				long nCount = 0;
				// Notices come about every 1% of the total: with 10,000,000 bytes, update runs
				// each time the count grows by 100,000 since the last notice; below 100 bytes the
				// step is 0 and every read notifies.
				long nPerCount = length/100; 
				long nPerNoticeCount = 0;
				while (zList.hasMoreElements()) {
					if(!isRunning.get()){
						zfile.close();
						return 0;
					}
					ZipEntry ze = (ZipEntry) zList.nextElement();
					// 如果是文件夹就新建
					if (ze.isDirectory()) {
						String dirstr = folderPath + ze.getName();
						// The directory name's characters are turned back into ISO-8859-1 bytes,
						// and those bytes are decoded as GB2312; file entries get their path from
						// AutoUpdate.getRealFileName instead.
						String decodedDir = new String(dirstr.getBytes("8859_1"),"GB2312"); 
						File f = new File(decodedDir);
						// The check runs before mkdir, so a name that resolves outside desDir
						// throws before anything is created.
						ensureInsideFolder(desDir, f);
						if (!f.exists()) {
							f.mkdir();
						}
						continue;
					}
					
					File outFile = new File(String.valueOf(AutoUpdate.getRealFileName(folderPath, ze.getName())));
					ensureInsideFolder(desDir, outFile);
					os = new BufferedOutputStream(new FileOutputStream(outFile));
					is = new BufferedInputStream(zfile.getInputStream(ze));
					int readLen = 0;
					while (true) {
						readLen = is.read(buffer, 0, BUFF_SIZE);
						if (readLen == -1) {
							break;
						} else {
							os.write(buffer, 0, readLen);
							nCount += readLen;
							if (nCount - nPerNoticeCount >= nPerCount) {
								nPerNoticeCount = nCount;
								unzipSize = nCount;
								update();
							} else if(nCount >= length) {
								nCount = length;
								unzipSize = nCount;
								update();
							}

						}
					}
					is.close();
					os.close();
				}
				
			}
			zfile.close();
			
			// The config sibling goes first (res.zip_config next to res.zip), then the archive;
			// curresver changes only when getResAllVersion returns something other than -1.
			if(zipFile != null && zipFile.exists()) {
				String configName = zipFile.getName() + "_config";
				File configFile = new File(zipFile.getParent() + File.separator + configName);
				if (configFile.exists()) {
					configFile.delete();
				}
				
				zipFile.delete();
				int version = AutoUpdate.getResAllVersion();
				if (version != -1) {
					AutoUpdate.config.curresver = version;
				}
				AutoUpdate.SaveLocalVer();
			}
			
			completedCallBack();
		}
		return 0;
	}

	/**
	 * Canonical paths resolve .. parts and links. With dir /data/res, /data/res/a/b.png passes,
	 * while /data/resX/b.png fails because the prefix must end in a separator.
	 */
	private static void ensureInsideFolder(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String base = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		String path = target.getCanonicalPath();
		if (!path.equals(dirPath) && !path.startsWith(base)) {
			throw new IOException("Zip entry is outside of the target folder: " + target.getPath());
		}
	}
}
