/*
 * Detects one particular application server by checking two system properties and then trying to
 * load a known class through several class loaders. The result is computed on the first call and
 * cached in a static field for later calls.
 */
package com.mellavex.util.web;

/**
 * 检测当前运行的应用服务器
 */
public final class ServerDetector {
	private static Boolean apusic;

	private ServerDetector() {
	}

	/**
	 * 是否运行在金蝶Apusic应用服务器中
	 */
	public static boolean isApusic() {
		if (apusic == null) {
			// Property checks come first so the class-loading probe runs only when neither
			// property is set.
			apusic = Boolean.valueOf(System.getProperty("com.apusic.domain.home") != null
					|| System.getProperty("apusic.home") != null || hasClass("com.apusic.server.Main"));
		}
		return apusic.booleanValue();
	}

	private static boolean hasClass(String cls) {
		ClassLoader[] loaders = { Thread.currentThread().getContextClassLoader(), ServerDetector.class.getClassLoader(),
				ClassLoader.getSystemClassLoader() };
		for (ClassLoader cl : loaders) {
			try {
				if (cl != null) {
					// initialize false loads the class without running its static initializer.
					Class.forName(cls, false, cl);
					return true;
				}
			} catch (Throwable e) {
				// 继续尝试下一个类加载器
			}
		}
		return false;
	}
}
