/*
 * Produces random identifiers by taking a random UUID and dropping its four hyphens, leaving 32
 * hex characters.
 */
package com.mellavex.util;

import java.util.UUID;

/**
 * 唯一id
 */
public final class UNID {
	private UNID() {
	}

	/**
	 * 生成一个随机的唯一id，32位十六进制字符
	 */
	public static String randomID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
