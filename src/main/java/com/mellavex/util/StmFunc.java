/*
 * Copies, reads and compresses streams for callers. Copy methods write into a caller-owned output
 * stream and close only streams they open themselves. The text readers all funnel through
 * stm2bytes, which reads the whole stream into memory before decoding. The gzip helpers build an
 * in-memory compressed array or peek at the first bytes of a stream.
 */
package com.mellavex.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 流操作的工具函数
 */
public final class StmFunc {
	private StmFunc() {
	}

	/**
	 * 把in的内容全部复制到out，两个流都不关闭
	 */
	public static void stmTryCopyFrom(InputStream in, OutputStream out) throws IOException {
		IOUtils.copyLarge(in, out);
	}

	/**
	 * 把文件的内容复制到out，out不关闭
	 */
	public static void stmCopyFrom(String filePath, OutputStream out) throws IOException {
		// The file stream is opened here, so the finally below is what closes it even when the
		// copy throws; out stays open for the caller.
		InputStream in = new FileInputStream(filePath);
		try {
			stmTryCopyFrom(in, out);
		} finally {
			in.close();
		}
	}

	public static String stm2Str(InputStream in) throws IOException {
		// Text without a given charset is always decoded as UTF-8.
		return stm2Str(in, "UTF-8");
	}

	public static String stm2Str(InputStream in, String charset) throws IOException {
		return new String(stm2bytes(in), charset);
	}

	public static String readString(InputStream in, String charset) throws IOException {
		return stm2Str(in, charset);
	}

	public static byte[] stm2bytes(InputStream in) throws IOException {
		return IOUtils.toByteArray(in);
	}

	/**
	 * gzip压缩字节数组
	 */
	public static byte[] gzipBytes(byte[] bs) throws IOException {
		// Starts the buffer at half the input plus 32 bytes as a size guess; ByteArrayOutputStream
		// grows past it if needed.
		ByteArrayOutputStream o = new ByteArrayOutputStream(bs.length / 2 + 32);
		GZIPOutputStream gz = new GZIPOutputStream(o);
		gz.write(bs);
		// Closing finishes the deflate data and writes the gzip trailer; reading o before this
		// would give a truncated archive.
		gz.close();
		return o.toByteArray();
	}

	/**
	 * 流是否以gzip的魔数1f 8b开头，会读取流开头的两个字节
	 */
	public static boolean isGzipStm(InputStream in) throws IOException {
		// Short-circuits, so one byte is consumed when the first is not 0x1f and two otherwise;
		// the stream is left past them, so a caller that still needs the content must reset or
		// reopen it.
		return in.read() == 0x1f && in.read() == 0x8b;
	}
}
