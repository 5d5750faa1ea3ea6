/*
 * Keeps a process-wide key/value store of resource state, loaded from and written back to a
 * key=value text file at Config/AppState.txt. newInstance must run first, because it builds the
 * file path once and loads the file. When the file is missing, newInstance falls back to a LARGE
 * package type held in memory. The static getters and put then work on the shared map, and refresh
 * persists it. A LARGE package type is kept by deleting the file instead of writing it, so
 * isWithBaseRes is true only while the file exists and holds BASE.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class AppStateSaved {
    /** The value of KEY_RES_PACKAGE_TYPE is large package */
    public static final String RES_TYPE_LARGE = "LARGE";

    public static final String RES_TYPE_BASE = "BASE";

    public static final String KEY_RES_PACKAGE_TYPE = "RES_PACKAGE_TYPE";

    public static final String KEY_BASE_RES_VER = "BASE_RES_VER";

    public static final String APP_STATE_FILENAME = "Config" + File.separator + "AppState.txt";

    private static String path;

    /**
     * Static and shared by all callers; reset clears it and rereads the file without changing
     * path.
     */
    private static HashMap<String, String> kvs = new HashMap<String,String>();

    private static AppStateSaved instance = null;

    private AppStateSaved(){
    }

    public static void newInstance(String sdpath, String path){
        // Only the first call sets the path and loads the file; later calls with other paths
        // change nothing.
        if(instance == null){
            instance = new AppStateSaved();
            instance.readAppStateConfig(sdpath, path);
        }

    }

    public static int getInt(String key){
        String v = kvs.get(key);
        if(v != null && !v.equals("")){
            // "12" gives 12, a missing or empty value gives 0, and a non-numeric value throws
            // NumberFormatException.
            return Integer.valueOf(v).intValue();
        }
        return 0;
    }

    public static String getString(String key){
        return kvs.get(key);
    }

    public static void put(String key, String value){
        kvs.put(key, value);
    }

    public static void put(String key, int value){
        kvs.put(key, value+"");
    }

    public static void reset(){
        kvs.clear();
        readAppStateConfig();
    }

    private void readAppStateConfig(String spath, String path){
        // The parts are joined with no separator added, so sdpath and path must each end with one,
        // as in "/sd/" + "game/" + "Config/AppState.txt".
        AppStateSaved.path = spath + path + APP_STATE_FILENAME;
        readAppStateConfig();
    }

    private static void readAppStateConfig(){
        FileInputStream is = null;
        DataInputStream dis = null;
        boolean isFlag = false;
        boolean disFlag = false;
        try{
            Log.d("Unity", "AppStateSaved path: "+path);
            if(path != null && !"".equals(path)){
                File file = new File(path);
                if(file.exists()){
                    Log.d("Unity", "AppStateSaved file exists = true");
                    is = new FileInputStream(file);
                    isFlag = true;
                    dis = new DataInputStream(is);
                    disFlag = true;
                    String line = "";
                    // Blank lines and any line containing # are skipped. Each line is split on
                    // every =, so A=b=c stores b under A, and a line with no = is dropped. A later
                    // duplicate key overwrites an earlier one.
                    while((line = dis.readLine()) != null){
                        if(line.trim().equals(""))
                            continue;
                        if(line.startsWith("#"))
                            continue;
                        if(line.contains("#"))
                            continue;
                        String [] arr = line.split("=");
                        if(arr.length >= 2){
                            kvs.put(arr[0], arr[1]);
                        }
                    }
                }else{
                    // A missing file is not an error: the map gets LARGE, and refresh then removes
                    // a file instead of writing one.
                    initAndcreate();
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if(isFlag)
                    is.close();
                if(disFlag)
                    dis.close();
            } catch (IOException e) {
            }
        }
    }

    private static void initAndcreate(){
        kvs.put(KEY_RES_PACKAGE_TYPE, RES_TYPE_LARGE);
        refresh();
    }

    public static void refresh(){
        // Nothing is written while the path is unset or the map is empty.
        if(path != null && !path.equals("") && kvs.size() != 0){
            StringBuilder sb = new StringBuilder();
            File f = new File(path);
            for(String key : kvs.keySet()){
                // If any value equals LARGE, the file is deleted and nothing is written, even when
                // other keys exist. Otherwise each pair is written as key=value with CRLF,
                // replacing the whole file in UTF-8; write errors are ignored.
                if (kvs.get(key).equals(RES_TYPE_LARGE)) {
                    if(f.exists())
                        f.delete();
                    return;
                }
                sb.append(key).append("=").append(kvs.get(key)).append("\r\n");
            }
            FileOutputStream fos=null;
            try {
                fos=new FileOutputStream(f);
                fos.write(sb.toString().getBytes("UTF-8"));
                fos.flush();
            } catch (IOException e) {
            }finally{
                try {
                    if(fos!=null){
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    public static void deleteAppStateFile(){
        // Needs newInstance to have set path, since new File(null) throws NullPointerException.
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
    }

    public static boolean isWithBaseRes(){
        // Returns false before newInstance has run. After it, a missing file also gives false,
        // which is how a LARGE type reads here.
        if(instance != null){
            File file = new File(path);
            if(file.exists()){
                String value = getString(KEY_RES_PACKAGE_TYPE);
                if(value != null) {
                    return value.equals(RES_TYPE_BASE);
                } else {
                    return false;
                }
            }
        }
        return false;
    }


}
