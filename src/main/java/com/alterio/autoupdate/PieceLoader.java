/*
 * Runs as a worker thread that takes Piece jobs from a task list shared with other loaders and
 * fetches each byte range over HTTP with a Range request, writing it into the Downloader's file at
 * the piece's own offset. The shared list is also the lock: idle loaders wait on it and are woken
 * when a split-off piece is added. Between buffer reads the loader adds to the byte and time
 * totals, may split its piece for an idle loader, and waits on its own monitor while paused until
 * toContinue. On an I/O error it closes its streams and stops the whole download.
 */
package com.alterio.autoupdate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 下载器
 */
public class PieceLoader extends Thread {
	/**
	 * Set to false through setRunning; checked before each piece and after each buffer, and ends
	 * run.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true); // 下载线程状态
	private List<Piece> tasks; // 下载线程任务队列
	/**
	 * Counts only bytes inside the piece range (trueReads), never the overshoot past the end.
	 */
	private long readBytes; // 传输的字节数
	/**
	 * Milliseconds summed over read-and-write steps only; pause waits and connection setup are not
	 * included.
	 */
	private long timeUsed;// 耗时多久
	private Downloader dl;
	private RandomAccessFile out;
	private BufferedInputStream in;
	private byte[] buff = new byte[8192]; // 单次传输缓存8kb

	public PieceLoader(Downloader dl, List<Piece> tasks) {
		this.dl = dl;
		this.tasks = tasks;
	}

	public long getReadBytes() {
		return readBytes;
	}

	public long getTimeUsed() {
		return timeUsed;
	}

	/**
	 * 计算下载速度
	 * 
	 * @return 返回下载速度
	 */
	public long getSpeed() {
		// Bytes per millisecond by integer division, e.g. 50000 bytes in 200 ms gives 250; 0
		// before any time is recorded avoids dividing by zero.
		return (timeUsed > 0) ? readBytes / timeUsed : 0;
	}

	/**
	 * 唤醒下载线程
	 */
	public synchronized void toContinue() {
		// Wakes this thread from either pause wait in run; notifyAll needs this object's lock,
		// hence synchronized.
		notifyAll();
	}

	/**
	 * 下载执行过程
	 */
	@Override
	public void run() {
		while (!dl.isOk()) {
			synchronized (this) {
				if (dl.isPaused()) {
					try {
						// A single wait: after waking, the stop check below still runs before any
						// work is taken.
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (!isRunning.get() || dl.isStopped())
				break;
			Piece p;
			synchronized (tasks) {
				while (tasks.isEmpty()) {
					// Returns without taking work once the download is complete, so idle loaders
					// end instead of waiting forever.
					if (dl.isOk())
						return;
					try {
						tasks.wait();
					} catch (InterruptedException e) {
					}
				}
				// Taking the piece and leaving the free set under the list lock means two loaders
				// never get the same piece.
				p = tasks.remove(0);
				dl.removeFreeLoader(this);
			}

			try {
				// 设置http连接属性
				HttpURLConnection uc = (HttpURLConnection) (new URL(dl.getURL()))
						.openConnection();
				uc.setConnectTimeout(AutoUpdate.OVARTIME_CONNECT);
				uc.setReadTimeout(AutoUpdate.OVARTIME_READ);
				uc.setAllowUserInteraction(true);
				// Both ends are inclusive: pos 0 and end 1023 ask for 1024 bytes.
				uc.setRequestProperty("Range", "bytes=" + p.getPos() + "-"
						+ p.getEnd());
				// Asks for the raw bytes so counts match file offsets.
				uc.setRequestProperty("Accept-Encoding", "identity");
				uc.connect();

				// 定义输入输出流
				in = new BufferedInputStream(uc.getInputStream());
				// Opening in rw mode does not truncate, so ranges written by other loaders stay
				// intact.
				out = new RandomAccessFile(dl.getFileProcess(), "rw");

				// Seeks to the current pos, which may lie past the first start when a piece is
				// resumed.
				out.seek(p.getPos());
				while (p.getPos() <= p.getEnd()) {
					long start = System.currentTimeMillis();
					int len = in.read(buff, 0, buff.length);
					// On early end of stream the piece is left short, but the loader still closes
					// and frees itself below.
					if (len == -1) {
						break;
					}
					if (len <= 0) {
						continue;
					}
					long newPos = p.getPos() + len;
					int trueReads = len;
					p.setPos(newPos);// 更新下载数据指标
					// Trims the overshoot: pos 1000, end 1023, len 100 gives newPos 1100, offset
					// 77, trueReads 24, bytes 1000 to 1023; pos past end also ends the loop.
					if (newPos > p.getEnd()) {
						long offset = newPos - p.getEnd();
						trueReads = (int) (len - offset + 1);
					}
					dl.growReadBytes(trueReads);// 更新总下载字节数
					readBytes += trueReads; // 更新线程下载字节数
					out.write(buff, 0, trueReads); // 数据写入文件
					// 计算当前线程下载耗费的时间
					long end = System.currentTimeMillis();
					timeUsed += (end - start);
					// 判断是否有空闲线程，并尝试分解Piece
					if (dl.isFreeLoader()) {
						Piece p2 = p.cutPiece(); // 断点分解
						if (p2 != null) {
							synchronized (tasks) {
								dl.addTask(p2); // 新增任务
								tasks.notifyAll();
							}
						}
					}
					synchronized (this) {
						if (dl.isPaused()) {
							try {
								this.wait();
							} catch (InterruptedException e) {
							}
						}
					}
					// The stop path returns without addFreeLoader or processWhenOk.
					if (!isRunning.get() || dl.isStopped()) {
						// 关闭文件流和网络流
						in.close();
						out.close();
						return;
					}
				}

				// 关闭文件流和网络流
				out.close();
				in.close();
				// Back in the free set before the completion check, so the next pass may be split
				// work.
				dl.addFreeLoader(this);
				// 触发下载完成事件
				if (dl.isOk()) {
					dl.processWhenOk();
				}

			} catch (IOException e) {
				// The piece keeps its place (pos) in the saved pieces. The download stops, so that
				// the error's retry goes on from there, and the user is told once.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e1) {
				}
				// Locking the Downloader makes the isLoading check and toStop one step, so two
				// failing loaders cannot both report.
				synchronized (dl) {
					if (dl.isLoading()) {
						dl.toStop();
						dl.task.errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_down_error"));
						dl.task.errorCallBack(AutoUpdateState.DOWNLOAD_FAIL);
					}
				}
			}
		}
	}

	/**
	 * 停止loader
	 */
	public void setRunning(boolean running) {
		this.isRunning.set(running);
	}

}
