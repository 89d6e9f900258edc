/*
 * ByteArrayOutputStream that remembers its starting size, so an oversized buffer can be shrunk
 * between reuses.
 */
package com.mellavex.io;

import java.io.ByteArrayOutputStream;

/**
 * 可限制缓冲区占用的ByteArrayOutputStream，便于重复使用
 */
public class MyByteArrayOutputStream extends ByteArrayOutputStream {

	private final int initSize;

	public MyByteArrayOutputStream(int size) {
		super(size);
		initSize = size;
	}

	/**
	 * 缓冲区超过max时丢弃它，换一个小的（保留已写入的内容）
	 */
	public synchronized void ensureMaxCapacity(int max) {
		if (buf.length > max) {
			// New length is the larger of count and min(initSize, max), e.g. initSize 1024, max
			// 4096, count 10 gives 1024, so written bytes are never lost.
			byte[] nb = new byte[Math.max(count, Math.max(0, Math.min(initSize, max)))];
			System.arraycopy(buf, 0, nb, 0, count);
			buf = nb;
		}
	}
}
