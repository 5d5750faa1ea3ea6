/*
 * Downloads one file over HTTP with several PieceLoader threads, then checks the result before
 * reporting to its DownloadTask. A fresh download runs init0, which reads the content length, cuts
 * the file into equal byte pieces and reaches STATE_READY. A resumed download loads its saved
 * pieces from a Config and adds up what they have already read. toStart prepares the working files
 * in checkAndCreateConfig, then loading starts the loaders on the shared tasks queue plus a timer
 * that saves piece progress. growReadBytes passes progress to the task roughly every one percent,
 * and processWhenOk renames the finished file and checks its MD5 and contents.
 */
package com.alterio.autoupdate;

import android.os.Handler;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.LogWriteFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Downloader {
    private Handler mHandler;
    private XMLConfig mXmlConfig;
    /**
     * The state goes from NONE to READY (after init0 or a resumed load), then to LOADING in
     * toStart, then to PAUSED or STOPPED. The state field itself is read without a lock.
     */
    private final static int STATE_NONE = 0;
    private final static int STATE_READY = 1;
    private final static int STATE_LOADING = 2;
    private final static int STATE_PAUSED = 3;
    private final static int STATE_STOPPED = 4;
    public static int _CURDOWNLOAD = -1;

    /**
     * The number of pieces and of PieceLoader threads that init0 and loading create.
     */
    private int threads = 0;
    private File fileSave;
    /**
     * The save path with a trailing underscore. processWhenOk renames it to fileSave when
     * bHasTempDownLoadData is still true.
     */
    private File fileProcess;
    private String name;
    private String taskid;
    private String url;

    private Timer timer;

    // 是否第一次
    private AtomicBoolean isFirst = new AtomicBoolean(true);
    // 是否初始化
    private AtomicBoolean isInit = new AtomicBoolean(false);
    // 是否已处理完成
    private AtomicBoolean isFinished = new AtomicBoolean(false);
    // 是否计算尺寸的大小。
    private AtomicBoolean isComputeToastSize = new AtomicBoolean(false);

    /**
     * Both are volatile and also go through synchronized accessors, because growReadBytes adds to
     * readBytes while the timer and the task read the counts.
     */
    private volatile long totalBytes = 0;
    private volatile long readBytes = 0;
    /**
     * Counts only bytes added by growReadBytes in this run. readBytes also includes what a resumed
     * download had already read.
     */
    private long readBytesNow = 0;

    //进度
    private long nLastNoticeCount = 0L;
    /**
     * One percent of the total. growReadBytes notifies the task each time readBytes has grown by
     * at least this much since nLastNoticeCount.
     */
    private long nPerCount = 0L;
    /**
     * Cleared when the process file is missing on resume, so processWhenOk does not try to rename
     * it.
     */
    private boolean bHasTempDownLoadData = true;

    /**
     * tasks is the queue handed to every PieceLoader. tasksAll holds every piece and is what gets
     * saved to the config and added up.
     */
    private Vector<Piece> tasks = new Vector<Piece>();
    private Vector<Piece> tasksAll = new Vector<Piece>();

    private Vector<PieceLoader> frees = new Vector<PieceLoader>();
    private List<PieceLoader> loaders = new ArrayList<PieceLoader>();

    private int state = STATE_NONE;

    /**
     * Null until init0, checkAndCreateConfig or the resume constructor sets it. toStop, addTask,
     * processWhenOk and the timer all use it.
     */
    private Config config;

    DownloadTask task;

    private String TAG = "Downloader";

    /**
     * A fresh download has no Config and stays in state NONE until toStart runs init0. Its total
     * starts from whatever size the task already holds.
     */
    public Downloader(Handler _mHandler, XMLConfig _mXmlConfig, String taskid,
            String name, String url, String save, int threads,
            DownloadTask task) {
        mHandler = _mHandler;
        mXmlConfig = _mXmlConfig;
        this.taskid = taskid;
        this.name = name;
        this.url = url;
        this.fileSave = new File(save);
        this.threads = threads;
        this.task = task;
        this.setTotalBytes(task.getTotalBytes());
    }

    /**
     * Resumes from a saved Config, taking the first URL, the save path, the thread count and the
     * length from it. If the length is larger than the available size, the task fails at once and
     * the state stays NONE.
     */
    public Downloader(Handler _mHandler, XMLConfig _mXmlConfig,
            Config config, DownloadTask task) {
        this.task = task;
        mHandler = _mHandler;
        mXmlConfig = _mXmlConfig;
        this.config = config;
        this.taskid = config.getId();
        this.name = config.getName();
        this.url = config.getURLs().get(0);
        this.fileSave = new File(config.getSave());
        this.threads = config.getThreads();
        this.setTotalBytes(config.getLength());

        // The size in the message is rounded up to megabytes, so 5,500,000 bytes shows as 6.0.
        if (getTotalBytes() > AutoUpdate.getCurrentAvailableMemorySize()) {
            task.errorText = AutoUpdate.activity
                    .getString(ResourceUtil.getStringId(
                                    AutoUpdate.activity,
                                    "ddl_extract_sd_failed"),
                            String.valueOf(Math.ceil(totalBytes / (1024.0 * 1024))));
            task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
        } else {
            List<Piece> pieces = config.loadPieces();
            for (Piece p : pieces) {
                tasksAll.add(p);
                tasks.add(p);
            }

            for (Piece p : tasksAll) {
                long nPieceHasRead = 0;
                // A piece whose pos has moved past end + 1 counts only its full length. With start
                // 0 and end 999, pos 400 counts 400 and pos 1200 counts 1000.
                if (p.getPos() <= p.getEnd() + 1) {
                    nPieceHasRead = p.getPos() - p.getStart();
                } else {
                    nPieceHasRead = p.getEnd() - p.getStart() + 1;
                }
                this.readBytesIncrment(nPieceHasRead);
            }
            nPerCount = getTotalBytes() / 100;
            isInit.set(true);
            // With isFirst false, checkAndCreateConfig keeps the existing files instead of
            // deleting them.
            isFirst.set(false);
            state = STATE_READY;
            this.task.update();
        }

    }

    /**
     * On every failure this reports to the task and returns with isInit still false, so the next
     * toStart calls init0 again.
     */
    private void init0() {
        try {
            URL u = new URL(url);
            HttpURLConnection uc = (HttpURLConnection) u.openConnection();
            // Asking for identity encoding keeps the reported length equal to the bytes that will
            // be read, because a compressed response would report a different size.
            uc.setRequestProperty("Accept-Encoding", "identity");
            // the length request is the connection: its timeouts are set before it
            uc.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
            uc.setReadTimeout(AutoUpdate.OVARTIME_READ);
            // getContentLength connects if needed and returns -1 when the server sends no length.
            // The checks below treat -1 as a network failure.
            long totalBytes = uc.getContentLength();
            setTotalBytes(totalBytes);
            config = ConfigFactory.createConfig(taskid, name, url,
                    fileSave.getAbsolutePath(), totalBytes, threads);
            uc.connect();
            uc.disconnect();

            if (getTotalBytes() > AutoUpdate
                    .getCurrentAvailableMemorySize()) {
                task.errorText = AutoUpdate.activity
                        .getString(
                                ResourceUtil.getStringId(
                                        AutoUpdate.activity,
                                        "ddl_extract_sd_failed"),
                                String.valueOf(Math.ceil(totalBytes
                                        / (1024.0 * 1024))));
                task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
                return;
            } else if (getTotalBytes() <= 0) {
                state = STATE_NONE;
                task.errorText = AutoUpdate.activity
                        .getResources()
                        .getString(
                                ResourceUtil.getStringId(
                                        AutoUpdate.activity,
                                        "ddl_network_error"));
                task.errorCallBack(AutoUpdateState.NETWORK_FAIL);
                return;
            }
        } catch (final FileNotFoundException e) {
            task.errorText = AutoUpdate.activity
                    .getResources().getString(
                            ResourceUtil.getStringId(
                                    AutoUpdate.activity,
                                    "ddl_res_error"));
            task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
            return;
        } catch (Exception e) {
            task.errorText = AutoUpdate.activity
                    .getResources().getString(
                            ResourceUtil.getStringId(
                                    AutoUpdate.activity,
                                    "ddl_update_exception"));
            task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
            return;
        }

        // Example: 1,000,000 bytes gives a notice step of 10,000 bytes.
        nPerCount = this.totalBytes / 100;
        this.SendDownLoadMsg(AutoUpdateState.PROPORTIONSIZE);

        // 每个线程大小
        long pieceSize = (long) Math.ceil((double) this.totalBytes / threads);
        tasksAll.clear();
        tasks.clear();
        for (int i = 0; i < threads; i++) {
            long pStart = pieceSize * i;
            long pEnd = 0;
            if (i == threads - 1) {
                pEnd = this.totalBytes - 1; // 最后一条线程结尾。
            } else {
                pEnd = pStart + pieceSize - 1; // 计算结尾
            }
            Piece p = new Piece(pStart, pStart, pEnd);
            tasksAll.add(p);
            tasks.add(p);
        }
        isInit.set(true);
        // isFirst true makes checkAndCreateConfig clear any old files and save these pieces as a
        // new config.
        isFirst.set(true);
        state = STATE_READY;
    }

    public synchronized void SendDownLoadMsg(int nMsg) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(nMsg);
        }
    }

    /**
     * 检查, 创建配置(第一次启动时创建)
     */
    private synchronized boolean checkAndCreateConfig() {

        // Returns true only when loading may start. On a first run it deletes any old save,
        // process and _config files, creates an empty process file and saves the new pieces. On a
        // resume it needs the process file to exist.
        try {
            if (isFirst.get()) {
                String spath = fileSave.getAbsolutePath();
                File saveFile = new File(spath);
                File processFile = new File(spath + "_");
                File configFile = new File(spath + "_config");
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                if (processFile.exists()) {
                    processFile.delete();
                }
                if (configFile.exists()) {
                    configFile.delete();
                }
                try {
                    // A failed create is ignored, and the pieces are still saved.
                    processFile.createNewFile();
                } catch (Exception e) {
                }
                this.fileSave = saveFile;
                this.fileProcess = processFile;
                isFirst.set(false);
                //create pieces
                config = ConfigFactory.createConfig(taskid, name, url,
                        fileSave.getAbsolutePath(), getTotalBytes(), threads);
                config.savePieces(tasksAll);
            } else {
                // 配置文件
                this.fileProcess = new File(fileSave.getAbsolutePath()
                        + "_");
                // 处理配置
                if (!fileProcess.exists()) {
                    // Without the process file, a read count that reaches the total goes straight
                    // to processWhenOk, which skips the rename because this flag is now false. A
                    // lower count deletes the config and the save file.
                    bHasTempDownLoadData = false;
                    //临时文件不在，按照存档判读
                    if (getReadBytes() < getTotalBytes()) { // 没有离线存档
                        config.delete();
                        if (fileSave.exists()) {
                            fileSave.delete();
                        }
                        task.errorText = AutoUpdate.activity
                                .getResources().getString(
                                        ResourceUtil.getStringId(
                                                AutoUpdate.activity,
                                                "ddl_down_error"));
                        task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
                        return false;
                    } else {
                        processWhenOk();
                        // Returns false so toStart starts no loaders for a download that is
                        // already complete.
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // the download cannot start: the user is told, as for the other failures
            task.errorText = AutoUpdate.activity.getResources().getString(
                    ResourceUtil.getStringId(AutoUpdate.activity, "ddl_update_exception"));
            task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
        }
        return false;
    }

    /**
     * <b>function:</b>启动下载线程和计时器
     */
    private void loading() {
        // The list is cleared so that only this run's loaders are continued or stopped. The timer
        // runs once at once and then every 6,000 ms.
        loaders.clear();
        for (int j = 0; j < threads; j++) {
            PieceLoader pl = new PieceLoader(Downloader.this, tasks);
            pl.start();
            loaders.add(pl);
        }
        timer = new Timer();
        timer.schedule(new MyTimerTask(), 0, 6000);
    }

    /**
     * <b>function:</b>判断状态
     */
    public boolean isNone() {
        return state == STATE_NONE;
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isStopped() {
        return state == STATE_STOPPED;
    }

    /**
     * Judged by counts alone: true once readBytes reaches totalBytes, and also when both are zero.
     */
    public synchronized boolean isOk() {
        if (this.getReadBytes() >= this.getTotalBytes()) {
            return true;
        }
        return false;
    }

    public void toStart() {

        // A paused download just resumes its existing loaders. Otherwise init0 runs until it
        // succeeds once, and a READY download sends its current count to the task and starts
        // loading if checkAndCreateConfig allows it.
        if (!isLoading()) {
            if (isPaused()) {
                state = STATE_LOADING;
                for (PieceLoader pl : loaders) {
                    pl.toContinue();
                }
            } else {
                if (!isInit.get()) {
                    init0();
                }
                if (isInit.get() && state == STATE_READY) {
                    // Sending getReadBytes first shows a resumed download's earlier progress
                    // before any new bytes arrive.
                    task.setDownloadedBytes(getReadBytes());
                    task.update();
                    if (checkAndCreateConfig()) {
                        state = STATE_LOADING;
                        loading();
                    }
                }
            }
        }
    }

    public void toPause() {
        state = STATE_PAUSED;
    }

    /**
     * Only a loading or paused download has a timer and loaders to stop. Piece positions are saved
     * before the loaders are told to end, and any exception is swallowed.
     */
    public synchronized void toStop() {
        try {
            if (isLoading() || isPaused()) {
                timer.cancel();
                config.savePieces(tasksAll); // 将子进程信息保存
                state = STATE_STOPPED;
                for (PieceLoader loader : loaders) {
                    loader.setRunning(false);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops first so the timer is cancelled and the positions are saved before the files and
     * config are removed. Always returns true.
     */
    public boolean toDelete() {
        toStop();
        if (fileSave != null && fileSave.exists()) {
            fileSave.delete();
        }
        if (fileProcess != null && fileProcess.exists()) {
            fileProcess.delete();
        }
        if (config != null) {
            config.delete();
        }
        return true;
    }

    public synchronized void processWhenOk() {
        // isFinished makes the body run once per Downloader even if several threads call this.
        // Pieces are saved and the process file is renamed before the checksum is taken.
        if (!this.isFinished.get()) {
            this.isFinished.set(true);
            config.savePieces(tasksAll);

            if (bHasTempDownLoadData) {
                fileProcess.renameTo(fileSave); // 重新命名
            }
            if (timer != null) {
                timer.cancel();
            }

            boolean bMd5OK = false;
            String path = fileSave.getAbsolutePath();
            String fileNa = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            String fileEx = path.substring(path.lastIndexOf(".") + 1, path.length());
            String md5str = "";
            try {
                // For extall the dialog's cancel listener is removed before the hashing starts.
                if (fileNa.equalsIgnoreCase("extall")) {
                    AutoUpdate.dialog.setOnCancelListener(null);
                }

                SendDownLoadMsg(AutoUpdateState.CHECKDATA);
                md5str = MD5Util.getFileMD5String(fileSave);
            } catch (IOException e) {
            }

            // An apk is accepted only if its MD5 matches md5Apk. Its path is then stored in
            // ApkTempFile and APK_DOWN_OVER is posted before the task completes.
            if (fileEx.equals("apk")) {
                if (md5str.equalsIgnoreCase(mXmlConfig.md5Apk)) {
                    mXmlConfig.ApkTempFile = path;
                    SendDownLoadMsg(AutoUpdateState.APK_DOWN_OVER);
                    task.completedCallBack();
                } else {
                    config.delete();
                    fileSave.delete();
                    task.errorText = AutoUpdate.activity
                            .getResources()
                            .getString(
                                    ResourceUtil.getStringId(
                                            AutoUpdate.activity,
                                            "ddl_down_error"));
                    task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
                }
            } else if (fileEx.equals("zip")) {
                // The zip's name picks the expected MD5. baseall, all and extall each have their
                // own sum, base3 uses GetMd5ResByIndex(3), and a plain number such as 7 uses index
                // 7.
                if (fileNa.equals("baseall")) {
                    // 说明包含版本文件。
                    bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5BaseResAll);
                    if (bMd5OK) {
                        // For baseall the version file is checked only after the MD5 matches, but
                        // for all it is checked either way. A missing version file fails the task
                        // inside checkVersionFile.
                        if (!checkVersionFile(fileSave)) {
                            return;
                        }
                    }
                } else if (fileNa.equals("all")) {
                    // 说明包含版本文件。
                    bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5AllRes);
                    if (!checkVersionFile(fileSave)) {
                        return;
                    }
                } else if (fileNa.equalsIgnoreCase("extall")) {
                    bMd5OK = md5str.equalsIgnoreCase(mXmlConfig.md5ExtResAll);
                } else {
                    if (fileNa.startsWith("base")) {
                        int baseIdx = Integer.parseInt(fileNa.substring(
                                "base".length(),
                                fileNa.length()));
                        bMd5OK = md5str
                                .equalsIgnoreCase(mXmlConfig
                                        .GetMd5ResByIndex(baseIdx));
                    } else {
                        int iPlitIndex = Integer.parseInt(fileNa);
                        bMd5OK = md5str
                                .equalsIgnoreCase(mXmlConfig
                                        .GetMd5ResByIndex(iPlitIndex));
                    }
                }
                // The target version is svrresver, or baseResVersionUpdated when base resources
                // are in use. A package whose name does not end in "all" advances curresver by
                // AddCurVer while it is below that target.
                if (bMd5OK) {
                    int version = AutoUpdate.config.svrresver;
                    if (AppStateSaved.isWithBaseRes()) {
                        version = AutoUpdate.config.baseResVersionUpdated;
                    }
                    if (!fileNa.endsWith("all")) {
                        //设置当前版本
                        if (AutoUpdate.config.curresver < version) {
                            AutoUpdate.config.AddCurVer();
                        }

                    }
                    int resVerTemp = AutoUpdate.getResAllVersion();
                    // A value from getResAllVersion replaces curresver unless that call returned
                    // -1.
                    if (resVerTemp != -1) {
                        AutoUpdate.config.curresver = resVerTemp;
                    }
                    task.completedCallBack();
                } else {
                    // On an MD5 mismatch the save file and config are removed, and toDelete also
                    // removes the process file, so no partial state is left.
                    config.delete();
                    fileSave.delete();
                    this.toDelete();
                    task.errorText = AutoUpdate.activity
                            .getResources()
                            .getString(
                                    ResourceUtil.getStringId(
                                            AutoUpdate.activity,
                                            "ddl_md5_error"));
                    task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
                    //如果下载改文件时失败，添加下载失败UI更新提示
                    if ("extall".equals(fileNa)) {
                        SendDownLoadMsg(AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER);
                    }
                }
            }
        }
    }

    /**
     * Re-queues a piece and saves all pieces straight away so the config includes it.
     */
    public synchronized void addTask(Piece piece) {
        tasksAll.add(piece);
        tasks.add(piece); // 从新加入任务队列
        config.savePieces(tasksAll);
    }

    public synchronized void growReadBytes(long bytes) {
        readBytesNow += bytes;
        this.readBytesIncrment(bytes);

        // With a total of 1,000,000, nPerCount is 10,000. Going from 9,000 to 12,000 notifies the
        // task and sets nLastNoticeCount to 12,000. The last bytes still notify through the second
        // branch, and totals under 100 give nPerCount 0, so every call notifies.
        if ((getReadBytes() - nLastNoticeCount) >= nPerCount) {
            nLastNoticeCount = this.getReadBytes();
            task.setDownloadedBytes(getReadBytes());
            task.update();
        } else if (this.getReadBytes() >= this.getTotalBytes()) {
            // 下载完成，最后一次回发的进度最大值。
            nLastNoticeCount = this.getReadBytes();
            task.setDownloadedBytes(getReadBytes());
            task.update();
        }
    }

    public synchronized boolean isFreeLoader() {
        return frees.size() > 0;
    }

    public synchronized void addFreeLoader(PieceLoader pl) {
        frees.add(pl);
    }

    public synchronized void removeFreeLoader(PieceLoader pl) {
        frees.remove(pl);
    }

    public String getURL() {
        return url;
    }

    public File getFileSave() {
        return fileSave;
    }

    public File getFileProcess() {
        return fileProcess;
    }

    public long getReadBytesNow() {
        return readBytesNow;
    }

    public synchronized long getReadBytes() {
        return readBytes;
    }

    public synchronized void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    /**
     * Because this is synchronized, the read, add and write happen as one step on this
     * Downloader's lock.
     */
    private synchronized long readBytesIncrment(long rb) {
        this.setReadBytes(this.getReadBytes() + rb);
        return this.getReadBytes();
    }

    /**
     * <b>function:</b>计算已下载大小
     */
    public static void computeDownloadedSize(Config _config,
            DownloadTask _task) {
        // Uses the same per-piece rule as the resume constructor without building a Downloader. A
        // null config leaves the task's count unchanged.
        if (_config != null) {
            List<Piece> pieces = _config.loadPieces();
            Vector<Piece> _tasksAll = new Vector<Piece>();
            for (Piece p : pieces) {
                _tasksAll.add(p);
            }
            long _readBytes = 0;
            for (Piece p : _tasksAll) {
                long nPieceHasRead = 0;
                if (p.getPos() <= p.getEnd() + 1) {
                    nPieceHasRead = p.getPos() - p.getStart();
                } else {
                    nPieceHasRead = p.getEnd() - p.getStart() + 1;
                }
                _readBytes += nPieceHasRead;
            }
            _task.setDownloadedBytes(_readBytes);
        }
    }

    /**
     * <b>function:</b>计算下载文件大小
     *
     * @param _url，需要下载的文件地址
     */
    public static void computeTotalSize(final String _url,
            final Handler _handler, final DownloadTask _task) {
        // Runs on its own thread and returns at once. A missing length stores -1 in the task,
        // which update() ignores because it is not positive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(_url);
                    HttpURLConnection uc = (HttpURLConnection) u
                            .openConnection();
                    uc.setRequestProperty("Accept-Encoding", "identity");
                    long totalBytes = uc.getContentLength();
                    uc.disconnect();
                    _task.setTotalBytes(totalBytes);
                    _handler.sendEmptyMessage(AutoUpdateState.DOWN_CONFIRM_PROCESS);
                } catch (Exception e) {
                    _task.errorText = AutoUpdate.activity
                            .getResources()
                            .getString(
                                    ResourceUtil.getStringId(
                                            AutoUpdate.activity,
                                            "ddl_update_exception"));
                    _task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
                }
            }
        }).start();
    }

    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    public synchronized void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    private boolean checkVersionFile(File file) {
        // Succeeds only if the zip has an entry named exactly "Config" + separator +
        // "version.txt". File.separator is "/" on Android, which matches zip entry names. A
        // missing entry or a read error fails the task, logs VERSION8 and returns false.
        try (ZipFile zf = new ZipFile(file)) {
            for (Enumeration<?> entries = zf.entries(); entries
                    .hasMoreElements(); ) {
                final ZipEntry entry = (ZipEntry) entries
                        .nextElement();
                String str = entry.getName();
                if (("Config" + File.separator + "version.txt")
                        .equals(str)) {
                    return true;
                }
            }
        } catch (ZipException e) {
            LogWriteFile.writeLogFile("checkVersionFile ZipException: "
                    + e.getMessage(), TAG);
            e.printStackTrace();
        } catch (Exception e) {
            LogWriteFile.writeLogFile("checkVersionFile Exception: "
                    + e.getMessage(), TAG);
            e.printStackTrace();
        }
        task.errorText = AutoUpdate.activity
                .getResources()
                .getString(
                        ResourceUtil
                                .getStringId(
                                        AutoUpdate.activity,
                                        "ddl_allzip_no_versiontxt_failed"));
        task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
        SDKManager.event (EventCountEnum.VERSION8, "download version8 txt");
        return false;
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (Downloader.this.isOk()) {
                    this.cancel();
                }
                config.savePieces(tasksAll); // 保存子线程进度信息
            } catch (Exception e1) {
            }
        }

    }

}
