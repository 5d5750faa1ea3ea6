/*
 * Appends log lines to ddlpt_log.txt in a config folder under the app's external files directory.
 * The V, D, I, W and E methods differ only in the level letter they pass to writeTxtToFile. Every
 * failure is reported to logcat and swallowed, so logging never throws into the caller.
 */
package com.alterio.sdk.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DDLLog {

	public static void V(Context context, String strcontent,String tag){
		writeTxtToFile(context,strcontent,tag,"V");
	}
	
	public static void D(Context context, String strcontent,String tag){
		writeTxtToFile(context,strcontent,tag,"D");
	}
	
	public static void I(Context context,String strcontent,String tag){
		writeTxtToFile(context,strcontent,tag,"I");
	}
	
	public static void W(Context context,String strcontent,String tag){
		writeTxtToFile(context,strcontent,tag,"W");
	}
	
	public static void E(Context context,String strcontent,String tag){
		writeTxtToFile(context,strcontent,tag,"E");
	}
	/**
	 * Each call opens the file, appends one line and closes it. When context is null, external
	 * storage is not mounted, or getExternalFilesDir returns null, only a logcat note is written.
	 */
	public static void writeTxtToFile(Context context,String strcontent,String tag,String level) {
		try {
			if (context==null) {
				Log.d("DDLLog", "=====context is null");
			}else {
				String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					Log.d("DDLLog", "=====writeTxtToFile state:"+state);
				}else {
				    if (context.getExternalFilesDir(null)==null) {
				    	Log.d("DDLLog", "=====getExternalFilesDir is null");
					}else {
						String basepath = context.getExternalFilesDir(null).getAbsolutePath()+File.separator+"config"+File.separator;
						// The pattern has no year, so lines show only month, day and time.
						SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
						Date curDate = new Date(System.currentTimeMillis());// get current date
						String dateString = formatter.format(curDate);
						String txtname = "ddlpt_log"+".txt";
						// This creates the config directory and an empty file when they are
						// absent, before the existence check below runs.
						makeFilePath(basepath, txtname);
						String strFilePath = basepath+txtname;
						// Line layout: level letter, time, tag and text separated by five spaces,
						// ending in CRLF.
						strcontent = level+"     "+dateString+"     "+tag+"     "+strcontent+"\r\n";
						File file = new File(strFilePath);
						if (!file.exists()) {
							Log.d("DDLLog", "Create the file:" + strFilePath);
							file.getParentFile().mkdirs();
							file.createNewFile();
						}
						// Mode "rwd" writes content through to storage on each write. Seeking to
						// the current length makes the write an append.
						RandomAccessFile raf = new RandomAccessFile(file, "rwd");
						try {
							raf.seek(file.length());
							// getBytes() encodes with the platform default charset.
							raf.write(strcontent.getBytes());
						} finally {
							raf.close();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("DDLLog", "writeTxtToFile:" + e);
		}
	}

	 /**
	  * Returns the File even when creation failed; exceptions are only printed.
	  */
	 public static File makeFilePath(String filePath, String fileName) {
	        File file = null;
	        makeRootDirectory(filePath);
	        try {
	            file = new File(filePath + fileName);
	            if (!file.exists()) {
	                file.createNewFile();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return file;
	    }

	    /**
	     * mkdir creates only the last path segment, so the parent must already exist. Here the
	     * parent is the app's external files directory.
	     */
	    public static void makeRootDirectory(String filePath) {
	        try {
	            File file = new File(filePath);
	            if (!file.exists()) {
	                file.mkdir();
	            }
	        } catch (Exception e) {
	            Log.i("DDLLog makeRootDirectory",""+e);
	        }

	    }
}
