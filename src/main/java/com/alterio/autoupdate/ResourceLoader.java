/*
 * Drives a list of update tasks as a singleton: it splits 100 progress points among the tasks,
 * starts them one after another, and reports combined progress to the progress dialog and as
 * analytics events. Setup is getInstance, init or init(tasks, handler), addTask, then start; when
 * any DownloadTask is present, needConfirm holds start back until DOWN_CONFIRM_PROCESS has summed
 * the download sizes and confirmUpdate asks the user. Tasks report back through completedCallBack,
 * stopedCallBack and messages to mHandler, which shows retry dialogs, updates the dialog and runs
 * a one-second Timer for size refreshes. All-complete and all-stopped states go on to
 * externalHandler.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alterio.common.inface.SDKManager;
import com.alterio.util.Strings;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ResourceLoader {
	/**
	 * Created lazily on the first getInstance call, which also needs AutoUpdate.activity to be
	 * set.
	 */
	private static ResourceLoader instance;
	private Vector<Task> allTask;
	/**
	 * Receives ALLTASK_COMPLETED, ALLTASK_STOPED and EXTPACKAGE_CANCEL_LISTENER.
	 */
	private Handler externalHandler; // 对外的mHandler
	private Timer timer;
	/**
	 * retryMessageBox builds a new prompt only when this one exists and is not showing, so one
	 * retry prompt is visible at a time.
	 */
	private AlertDialog alertDialog;
	private boolean needConfirm = false;
	/**
	 * Last value sent by mEventUpdate, so the same value is not sent twice in a row.
	 */
	private int downLoadFlag = 0;//下载进度控制

	private long totalBytes; 	///总需要下载大小
	private long curDownSize; //已下载的大小
	/**
	 * Set in start from the resource URL suffix; selects the event name in oldEventUpdate.
	 */
	private boolean isAllZip = false;
	/**
	 * 当前总进度
	 */
	private volatile int currentProcess;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
			// This first dialog is not shown here; it only lets the non-null check in
			// retryMessageBox pass.
			instance.alertDialog = new android.app.AlertDialog.Builder(
					AutoUpdate.activity)
					.setTitle(
							AutoUpdate.activity
									.getResources()
									.getString(
											ResourceUtil
													.getStringId(
															AutoUpdate.activity,
															"ddl_prompt")))
					.setIcon(
							ResourceUtil.getDrawableId(AutoUpdate.activity,
									"app_icon")).create();
		}
		return instance;
	}

	/**
	 * 初始化,可配合init(Vector<Task> tasks)使用
	 */
	public void init() {
		setCurrentProcess(0);
		allTask = new Vector<Task>();
	}

	/**
	 * 初始化,可配合init()使用
	 */
	public void init(Vector<Task> tasks, Handler externalHandler) {
		this.allTask = tasks;
		this.externalHandler = externalHandler;
		// A null list falls back to an empty one, and reComputeSize then returns at once.
		if (tasks == null)
			init();
		reComputeSize();
	}

	public void setNeedConfirm(boolean needConfirm) {
		this.needConfirm = needConfirm;
	}

	/**
	 * 添加任务
	 */
	public void addTask(Task task) {
		if (task != null) {
			// The id is the list size when added, so in a list with no removals it equals the
			// index.
			task.taskId = allTask.size();
			allTask.add(task);
			reComputeSize();
		}
	}

	private void reComputeSize() {
		if (allTask == null || allTask.size() == 0)
			return;
		// Integer split, and the last task takes the remainder: 3 tasks get 33, 33 and 34.
		int processAvg = 100 / allTask.size();// 平均每个任务占用总进度
		totalBytes = 0;
		curDownSize = 0;
		// Cleared here and set only when a DownloadTask is found, so it overrides setNeedConfirm.
		needConfirm = false;
		for (int i = 0; i < allTask.size(); i++) {
			Task t = allTask.get(i);
			if (i == allTask.size() - 1) {
				t.setTotalProcess(100 - (allTask.size() - 1) * processAvg);// 把末尾的进度不够的补上
			} else {
				t.setTotalProcess(processAvg);
			}
			if (t instanceof DownloadTask) {
				DownloadTask downTask = (DownloadTask) t;
				needConfirm = true;
				downTask.computeTotalSize();
				downTask.computeDownloadedSize();
			}
		}
	}

	private long getCurDownSize() {
		// Summed afresh on each call, so confirmUpdate's sum does not carry into the first tick.
		curDownSize = 0;
		for (Task t : allTask) {
			if (t instanceof DownloadTask) {
				DownloadTask downTask = (DownloadTask) t;
				curDownSize += downTask.getDownloadedBytes();
			}
		}
		return this.curDownSize;
	}
	public void confirmUpdate() {
		// Up to 1 MiB (1048576 bytes) starts at once with no dialog; this path does not call
		// showProcess.
		if (totalBytes <= 1024 * 1024) {
			ResourceLoader.this.start();
			return;
		}
		// The message shows the bytes still to fetch; confirm starts and shows progress, cancel
		// ends the process, and the dialog cannot be dismissed.
		new AlertDialog.Builder(AutoUpdate.activity)
				.setTitle(
						AutoUpdate.activity
								.getResources()
								.getString(
										ResourceUtil
												.getStringId(
														AutoUpdate.activity,
														"ddl_prompt")))
				.setIcon(
						ResourceUtil.getDrawableId(AutoUpdate.activity,
								"app_icon"))
				.setMessage(
						AutoUpdate.activity
								.getResources()
								.getString(
										ResourceUtil.getStringId(
												AutoUpdate.activity,
												"ddl_new_res_why"),
										Strings.getUnitFileSize(totalBytes- getCurDownSize())))
				.setPositiveButton(
						AutoUpdate.activity
								.getResources()
								.getString(
										ResourceUtil.getStringId(
												AutoUpdate.activity,
												"ddl_confirm")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								ResourceLoader.this.start();
								AutoUpdate.dialog.showProcess();
							}
						} )
				.setNegativeButton(
						AutoUpdate.activity
								.getResources()
								.getString(
										ResourceUtil.getStringId(
												AutoUpdate.activity,
												"ddl_cancel")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								System.exit(0);
							}
						}).setCancelable(false).show();
	}

	/**
	 * 删除任务
	 */
	public void removeTask(int taskId) {
		for (Task t : allTask) {
			if (t.taskId == taskId) {
				allTask.remove(t);
				// The break is needed: removing from the Vector and iterating on would throw
				// ConcurrentModificationException.
				break;
			}
		}
		// Redistributes the progress points among the remaining tasks.
		reComputeSize();
	}

	/**
	 * 汇总各任务的进度并更新界面
	 */
	public synchronized void update() {
		// Sums each task's share into currentProcess, reports it, then resets it so the next call
		// starts from zero.
		for (Task t : allTask) {
			setCurrentProcess(getCurrentProcess() + t.getCurrenttotalProcess());
		}
		mEventUpdate(getCurrentProcess());
		AutoUpdate.dialog.setProgress(currentProcess);

		setCurrentProcess(0);
	}

	private void oldEventUpdate(int currentProcess){
		String eventName;
		String eventValue;
		// Fires at 1 and each multiple of 10 up to 100; with isAllZip at 30 the event is
		// xzjd_all_30.
		if(currentProcess%10 == 0 || currentProcess == 1){
			if(currentProcess != 0 && currentProcess <= 100){
				if(AssetsResToSdCardTask.isAssetsUnzip){
					eventName = "xzjd_assets";
					eventValue = "assets资源解压进度_";
				}else if(isAllZip){
					eventName = "xzjd_all";
					eventValue = "AllZip下载进度_";
				}else {
					eventName = "xzjd_small";
					eventValue = "SmallZip下载进度_";
				}
				Log.d("Unity1","===^^^===="+eventName +"_"+currentProcess+"==="+eventValue+currentProcess);
				SDKManager.event(eventName+"_"+currentProcess,eventValue+currentProcess);
			}
		}
	}

	private void mEventUpdate(int currentProcess) {
		String eventName;
		String eventValue;
		// Only 1 and multiples of 5 pass, and downLoadFlag drops a repeat of the last value.
		if (currentProcess % 5 == 0 || currentProcess == 1) {
			if (currentProcess != 0 && currentProcess <= 100 && currentProcess != downLoadFlag) {
				Log.d("Unity1","====mEventUpdate currentProcess:"+currentProcess+"==isDownloading"+ AutoUpdate.isDownloading+
				"==isUnzipping"+AutoUpdate.isUnzipping+"==isAllZipUnzipping"+AutoUpdate.isAllZipUnzipping);
				if (currentProcess != 0) {
					//赋值给downLoadFlag ,这样就可以控制1 和 5的倍数只上传一次
					downLoadFlag = currentProcess;
					int mProcess = currentProcess;
					oldEventUpdate(mProcess);
					// While downloading the value is doubled, 25 giving xzjd_50, while 1 stays 1.
					if (AutoUpdate.isDownloading && !AutoUpdate.isUnzipping && !AutoUpdate.isAllZipUnzipping) {
						if(mProcess == 1){

						}else {
							mProcess = 2*currentProcess;
						}
						eventName = "xzjd";
						eventValue = "下载进度";
						Log.d("Unity1","====isDownloading mProcess:"+mProcess);
						SDKManager.event(eventName+"_"+mProcess,eventValue+"_"+mProcess);
					} else if (!AutoUpdate.isDownloading && AutoUpdate.isUnzipping && !AutoUpdate.isAllZipUnzipping) {
						// While unzipping, 50 or more maps to 2*(p-50), e.g. 75 gives 50 and 50
						// gives 0; below 50 it is doubled.
						if(mProcess == 1){

						}else if(mProcess >= 50){
							mProcess = 2*(currentProcess - 50);
						}else if(mProcess <= 50){
							mProcess = 2*currentProcess;
						}
						eventName = "jyjd";
						eventValue = "解压进度";
						Log.d("Unity1","====isUnzipping mProcess:"+mProcess);
						SDKManager.event(eventName+"_"+mProcess,eventValue+"_"+mProcess);
					} else if (!AutoUpdate.isDownloading && !AutoUpdate.isUnzipping && AutoUpdate.isAllZipUnzipping) {
						eventName = "ajyjd";
						eventValue = "Assets解压进度";
						Log.d("Unity1","====isAllZipUnzipping mProcess:"+mProcess);
						// Assets unzipping is sent only at 1 and multiples of 10, unchanged.
						if(currentProcess%10 == 0 || currentProcess == 1){
							SDKManager.event(eventName+"_"+mProcess,eventValue+"_"+mProcess);
						}
					}
				}
			}
		}
	}

	/**
	 * 提供给Task的回调函数,此时某个任务已完成,可以开始下一个任务
	 */
	public void completedCallBack(Task t) {
		// Walks the list in order and starts the first task neither started nor completed, if it
		// needs no task or the one it needs is complete; the break stops the count, so
		// ALLTASK_COMPLETED goes out only when every task is completed.
		int n = 0;
		for (Task task : allTask) {
			if (task.started == false && task.completed == false) {
				// The task about to start is the one whose dependency counts.
				if (task.needTaskId >= 0) {
					Task needTask = getTask(task.needTaskId);
					if (needTask.completed == true) {
						start(task);
					}
				} else {
					start(task);
				}
				break;
			}
			if (task.completed == true) {
				n++;
			}
		}
		if (n == allTask.size()) {
			// 所有任务完成
			externalHandler.sendEmptyMessage(AutoUpdateState.ALLTASK_COMPLETED);
		}
	}

	private void start(Task t) {
		// Starts a task only once, but the tip message below is posted even when it had already
		// started.
		if (!t.started && !t.completed) {
			t.started = true;
			t.start();
		}
		// 立即显示任务的提示文字
		Message msg = new Message();
		msg.what = AutoUpdateState.START_TASK;
		msg.obj = t;
		mHandler.sendMessage(msg);
	}


	/**
	 * 开启第一个任务,并开启计时器
	 */
	public void start() {

		// While confirmation is pending nothing starts; case DOWN_CONFIRM_PROCESS clears the flag and calls
		// confirmUpdate, and that calls start again.
		if (!needConfirm) {

			SDKManager.event("gxks", "更新开始");
			String resUrl = AutoUpdate.getResUrl(AutoUpdate.config.curresver);
			if (resUrl.endsWith("all.zip")
					||  resUrl.endsWith("baseall.zip")) {
				isAllZip = true;
			} else {
				isAllZip = false;
			}
			Log.d("Unity","======all zip:"+isAllZip);
			// 对任务队列的第一个任务进行开启
			for (Task t : allTask) {
				start(t);
				break;
			}
			// 开启计时器,每隔1秒更新下载大小
			mHandler.sendEmptyMessage(AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS_TIMER);
			// Shows the current progress at once rather than after the first timer tick.
			update();
		}
	}

	/**
	 * 对某个任务进行重试
	 */
	public void retry(final Task t) {
		Message msg = new Message();
		msg.what = AutoUpdateState.START_TASK;
		msg.obj = t;
		mHandler.sendMessage(msg);

		// Runs t.retry off the caller's thread, since retry is called from a dialog click.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("Unity","==Task retry1111==");
				t.retry();
			}
		});
		thread.start();
	}

	/**
	 * 停止所有任务,包括关闭计时器
	 */
	public void stop() {
		for (Task t : allTask) {
			// Each task reports back through stopedCallBack.
			t.stop();
		}
		// 取消计时器
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 提供给Task的回调函数,此时某个任务已关闭,需要检查是否全部任务被停止
	 */
	void stopedCallBack(Task t) {
		int n = 0;
		for (Task task : allTask) {
			// Counts stopped or completed tasks; once all are, the list is cleared, so later calls
			// see no tasks.
			if (task.stoped == true || task.completed == true) {
				n++;
				Log.d("Unity","stopedCallBack stopCount2:"+task.stoped);
			}
		}
		if (n == allTask.size()) {
			// 所有任务已停止
			externalHandler.sendEmptyMessage(AutoUpdateState.ALLTASK_STOPED);
			allTask.clear();
		}
	}

	/**
	 * 根据id获取任务对象
	 */
	private Task getTask(int taskId) {
		for (Task t : allTask) {
			if (t.taskId == taskId) {
				return t;
			}
		}
		// Returns null when no task has that id.
		return null;
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception is printed and gives false.
		return false;
	}

	/**
	 * 提示设置网络
	 */
	private void networkMessageBox(final Task t) {

		// Shows the retry prompt only when there is no connection; otherwise nothing is shown.
		if (!isNetworkAvailable(AutoUpdate.activity)) {
			retryMessageBox(t);
		}
	}

	/**
	 * 提示重试
	 */

	private void retryMessageBox(final Task t) {

		if (ResourceLoader.this.alertDialog != null
				&& !ResourceLoader.this.alertDialog.isShowing()) {
			alertDialog = new AlertDialog.Builder(AutoUpdate.activity)
					.setTitle(
							AutoUpdate.activity
									.getResources()
									.getString(
											ResourceUtil
													.getStringId(
															AutoUpdate.activity,
															"ddl_prompt")))
					.setIcon(
							ResourceUtil.getDrawableId(AutoUpdate.activity,
									"app_icon")).setMessage(t.errorText)
					.setPositiveButton(
							AutoUpdate.activity.getResources().getString(
									ResourceUtil.getStringId(
											AutoUpdate.activity, "ddl_retry")),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									retry(t);
								}
							})
					.setNegativeButton(
							AutoUpdate.activity
									.getResources()
									.getString(
											ResourceUtil.getStringId(
													AutoUpdate.activity,
													"ddl_cancel")),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
									System.exit(0);
								}
							}).setCancelable(false).show();

		}
	}

	public synchronized int getCurrentProcess() {
		return currentProcess;
	}

	public synchronized void setCurrentProcess(int currentProcess) {
		this.currentProcess = currentProcess;
	}

	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AutoUpdateState.APK_DOWN_OVER:
				AutoUpdate.needInstallApk = true;
				break;
			case AutoUpdateState.DOWNLOAD_FAIL:
				// Clears the downloading flag before the prompt, so mEventUpdate stops sending
				// download events.
				AutoUpdate.isDownloading = false;
				SDKManager.event("sbxz", "下载失败");
				retryMessageBox((Task) msg.obj);
				break;
			case AutoUpdateState.UNZIPFAIL:
				retryMessageBox((Task) msg.obj);
				break;
			case AutoUpdateState.CHECKDATA:
				AutoUpdate.dialog.setTipMessage(AutoUpdate.activity
						.getString(ResourceUtil.getStringId(
								AutoUpdate.activity, "ddl_checking_file")));
				break;
			case AutoUpdateState.NETWORK_FAIL:
				networkMessageBox((Task) msg.obj);
				break;
			case AutoUpdateState.PROPORTIONSIZE:
				update();
				break;
			case AutoUpdateState.START_TASK:
				Task t = (Task) msg.obj;
				AutoUpdate.dialog.setTipMessage(t.tipText);
				break;
			case AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER:

				externalHandler
						.sendEmptyMessage(AutoUpdateState.EXTPACKAGE_CANCEL_LISTENER);

				break;
			case AutoUpdateState.DOWN_CONFIRM_PROCESS: {
				// 统计需要下载的总大小,全部统计完成后确认更新
				int computeTotalDownTaskCount = 0;
				int downTaskCount = 0;
				totalBytes = 0;
				for (Task task : allTask) {
					if (task instanceof DownloadTask) {
						DownloadTask downTask = (DownloadTask) task;
						if (downTask.getTotalBytes() > 0) {
							computeTotalDownTaskCount++;
							totalBytes = totalBytes + downTask.getTotalBytes();
						}
						downTaskCount++;
					}
				}
				if (downTaskCount == computeTotalDownTaskCount && needConfirm) {
					// Cleared first so the start called by confirmUpdate is no longer held back.
					needConfirm = false;
					confirmUpdate();
				}
				break;
			}
			case AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS:
				getCurDownSize();
				AutoUpdate.dialog.setDownUpdate(curDownSize, totalBytes);
				// Both are reset after use, so the next tick sums afresh.
				curDownSize = 0;
				setCurrentProcess(0);
				break;
			case AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS_TIMER:
				// Cancelling the old timer keeps repeated messages from stacking timers; the first
				// tick comes after 1 s, then every second.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// Timer threads must not touch the UI, so each tick only posts DOWN_TEXT_UPDATE_PROCESS back to
				// this handler.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(AutoUpdateState.DOWN_TEXT_UPDATE_PROCESS);
					}
				}, 1000, 1000);
				break;
			default:
				break;
			}
		}
	};
}
