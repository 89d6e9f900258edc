/*
 * Static-only holder; the private constructor blocks instantiation and decoding goes through the
 * JDK MIME decoder.
 */
package com.mellavex.codec;

/**
 * Base64编解码
 */
public final class Base64 {

	private Base64() {
	}

	/** 解码，允许换行等MIME格式，null返回null */
	public static byte[] decodeBase64(byte[] data) {
		return data == null ? null : java.util.Base64.getMimeDecoder().decode(data);
	}
}
