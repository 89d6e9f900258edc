/*
 * Holds a shared random helper that draws doubles from the calling thread's own ThreadLocalRandom,
 * so callers never share one generator.
 */
package com.mellavex.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 数学工具
 */
public final class MathUtil {
	private MathUtil() {
	}

	/**
	 * [0,1)之间的随机数
	 */
	public static double random() {
		return ThreadLocalRandom.current().nextDouble();
	}
}
