/*
 * Runs one update-file download as a Task and turns the Downloader's byte counts into progress.
 * start() sets AutoUpdate.isDownloading, logs a start event and calls doing() on a new thread.
 * doing() checks the network, then either resumes from the saved piece configuration or builds a
 * fresh Downloader, and starts it. The Downloader writes downloadedBytes and calls update(), which
 * works out a percentage and a share of the total progress and posts PROPORTIONSIZE to the
 * handler. retry() resets the counters, asks for the size again and starts over.
 */
package com.alterio.autoupdate;

import com.alterio.common.inface.SDKManager;

import java.io.File;

public class DownloadTask extends Task {
    /**
     * Both counters are volatile and are also read and written through synchronized accessors,
     * because the download and size-query threads write them while update() reads them.
     */
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    private Downloader downloader;

    private String url;

    public DownloadTask(int taskId, String url) {
        super(taskId);
        this.taskType = 1;
        this.url = url;
    }

    @Override
    public void doing() {
        try {
            if (!ResourceLoader.isNetworkAvailable(AutoUpdate.activity)) {
                errorCallBack(AutoUpdateState.NETWORK_FAIL);
            } else {
                // 计算当前文件名
                String fileNa = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                // 判读是否需要进行续传断点
                if (AutoUpdate.IsContinueDownLoad(url)) {
                    // A resumable download reuses the stored piece configuration, so its name,
                    // URL, save path and thread count come from that configuration, not from this
                    // task.
                    downloader = new Downloader(mHandler, AutoUpdate.config,
                            AutoUpdate.downloadxml, this);
                } else {
                    // A fresh download uses the server apk version as its id, saves to
                    // getSavePath(url) and splits the file over three threads.
                    downloader = new Downloader(mHandler, AutoUpdate.config,
                            Integer.toString(AutoUpdate.config.svrapkver), fileNa,
                            url, getSavePath(url), 3, this);
                }
                downloader.toStart();
            }
        } catch (Exception e) {
            // Any exception while building or starting the Downloader is reported as a download
            // failure with the localised ddl_down_error text.
            errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
            errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
        }
    }

    /**
     * <b>function:</b>获得下载存贮地址
     */
    public static String getSavePath(String url) {
        // For a URL ending in /base1.zip the name is base1 and the extension zip, so the path is
        // SD path + dirbase + "Config" + separator + "base1.zip". The last dot must come after the
        // last slash, or substring throws.
        String fileNa = url.substring(url.lastIndexOf("/") + 1,
                url.lastIndexOf("."));
        String fileEx = url
                .substring(url.lastIndexOf(".") + 1, url.length());
        return AutoUpdate.getSDPath() + AutoUpdate.config.dirbase + "Config" + File.separator
                + fileNa + "." + fileEx;
    }

    @Override
    public synchronized void update() {
        // This is skipped while the total is unknown or not positive, for example zero after retry
        // or -1 from the size query, which also avoids dividing by zero.
        if (getTotalBytes() > 0) {
            // Example: 3,000,000 of 12,000,000 bytes gives 25, and with a total process of 80 the
            // overall share becomes 25 / 100 * 80 = 20.
            setCurrentProcess((int) ((double) getDownloadedBytes() / getTotalBytes() * 100));
            setCurrenttotalProcess((int) ((float) getCurrentProcess() / 100 * getTotalProcess()));
            mHandler.sendEmptyMessage(AutoUpdateState.PROPORTIONSIZE);
        }
    }

    @Override
    public void start() {
        super.start();
        // In this class the flag is cleared only in completedCallBack.
        AutoUpdate.isDownloading = true;
        SDKManager.event (EventCountEnum.KSXZ, "开始下载");
        // doing() may open network connections, so it runs off the caller's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                doing();
            }
        });
        thread.start();
    }

    @Override
    public void stop() {
        if (completed) {
            super.stop();
        } else {
            // Stopping the Downloader saves the piece progress to its config. That work runs on a
            // separate thread, and the base stop runs only after it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // with no downloader yet (no network, or not started) there is nothing to stop
                    if (downloader != null) {
                        downloader.toStop();
                    }
                    DownloadTask.super.stop();
                }
            });
            thread.start();
        }
    }

    @Override
    public void completedCallBack() {
        super.completedCallBack();
        AutoUpdate.isDownloading = false;
        SDKManager.event (EventCountEnum.WCXZ, "完成下载");
    }

    /**
     * 重试下载
     */
    @Override
    public void retry() {
        super.retry();
        // The counters are zeroed first, so update() stays silent until the computeTotalSize
        // thread stores a new total.
        setTotalBytes(0);
        setDownloadedBytes(0);
        setCurrentProcess(0);
        setCurrenttotalProcess(0);
        // This returns at once. Its own thread later sets the total and posts
        // DOWN_CONFIRM_PROCESS.
        computeTotalSize();
        start();
    }

    /**
     * 计算下载文件大小
     */
    public void computeTotalSize() {
        Downloader.computeTotalSize(url, mHandler, this);
    }

    /**
     * 计算已下载大小
     */
    public void computeDownloadedSize() {
        // Only a resumable download has saved pieces to add up. Otherwise downloadedBytes is left
        // unchanged.
        if (AutoUpdate.IsContinueDownLoad(url)) {
            Downloader.computeDownloadedSize(
                    AutoUpdate.downloadxml,
                    this);
        }
    }

    /**
     * <b>function:</b>设置已下载大小
     */
    public synchronized void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * <b>function:</b>设置下载文件大小
     */
    public synchronized void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * <b>function:</b>获取下载文件大小
     *
     * @return 下载文件大小
     */
    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * <b>function:</b>获取已下载大小
     */
    public synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }
}
