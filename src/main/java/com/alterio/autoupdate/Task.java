/*
 * Base class for update tasks run by ResourceLoader: subclasses implement doing and update, and
 * report back through the ResourceLoader singleton. completedCallBack calls ResourceLoader
 * directly on the calling thread, while stop and errorCallBack go through ResourceLoader's handler
 * and so reach it on that handler's thread. The state flags are volatile because different threads
 * read and write them.
 */
package com.alterio.autoupdate;

import android.os.Handler;
import android.os.Message;

/**
 * 更新任务基类：由ResourceLoader按顺序启动，进度和错误都发到ResourceLoader的handler
 */
public abstract class Task {
	public int taskId;
	public int taskType; // 1 下载, 2 解压
	public int needTaskId = -1; // 依赖的任务id, -1 表示没有
	public String tipText = "";
	public String errorText = "";
	public volatile boolean started = false;
	public volatile boolean completed = false;
	public volatile boolean stoped = false;

	/**
	 * Read once when the task is constructed, so a handler that ResourceLoader gets later is never
	 * seen by this task.
	 */
	protected Handler mHandler = ResourceLoader.getInstance().mHandler;

	private volatile int currentProcess; // 本任务进度 0..100
	private volatile int currenttotalProcess; // 本任务占总进度的部分
	private volatile int totalProcess; // 本任务在总进度中的份额

	public Task(int taskId) {
		this.taskId = taskId;
	}

	public void start() {
		started = true;
		stoped = false;
	}

	public void stop() {
		stoped = true;
		// 回调在ResourceLoader的handler线程上执行，不在ResourceLoader.stop遍历任务列表时改动它
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResourceLoader.getInstance().stopedCallBack(Task.this);
			}
		});
	}

	/**
	 * retry clears completed and stoped but leaves started as it was.
	 */
	public void retry() {
		completed = false;
		stoped = false;
	}

	public abstract void doing();

	public abstract void update();

	public void completedCallBack() {
		completed = true;
		ResourceLoader.getInstance().completedCallBack(this);
	}

	/**
	 * what carries the error code and obj carries the task, so the handler can tell which task
	 * failed.
	 */
	public void errorCallBack(int what) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = this;
		mHandler.sendMessage(msg);
	}

	public int getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(int currentProcess) {
		this.currentProcess = currentProcess;
	}

	public int getCurrenttotalProcess() {
		return currenttotalProcess;
	}

	public void setCurrenttotalProcess(int currenttotalProcess) {
		this.currenttotalProcess = currenttotalProcess;
	}

	public int getTotalProcess() {
		return totalProcess;
	}

	public void setTotalProcess(int totalProcess) {
		this.totalProcess = totalProcess;
	}
}
