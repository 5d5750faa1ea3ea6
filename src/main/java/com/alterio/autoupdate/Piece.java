/*
 * A byte range of a download that threads can split between them: pos moves from start toward the
 * inclusive end, and cutPiece passes the back half of the unread bytes to another piece.
 */
package com.alterio.autoupdate;

/**
 * 下载块：字节区间 start..end（含end），pos 为下一个要读的位置
 */
public class Piece {
	/** 剩余不足两倍此大小时不再分块 */
	private static final long MIN_SIZE = 8192;

	private long start;
	private volatile long pos;
	private volatile long end;

	public Piece(long start, long pos, long end) {
		this.start = start;
		this.pos = pos;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

	public long getEnd() {
		return end;
	}

	/**
	 * 把未读部分的后一半分出去给空闲的下载线程，本块只留前一半；太小时返回null
	 */
	public synchronized Piece cutPiece() {
		long left = end - pos + 1;
		if (left < MIN_SIZE * 2) {
			return null;
		}
		// With pos 0 and end 32767, left is 32768 and mid is 16384, so the new piece covers
		// 16384..32767 and this one keeps 0..16383; below 16384 unread bytes nothing is cut.
		long mid = pos + left / 2;
		Piece p = new Piece(mid, mid, end);
		end = mid - 1;
		return p;
	}
}
