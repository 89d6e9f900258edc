/*
 * Static helpers that rethrow or raise exceptions, find the root cause and log errors through
 * SLF4J. Every rethrow and throw method is declared void but always throws, so callers may need a
 * dummy return after the call.
 */
package com.mellavex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mellavex.exception.RuntimeException4I18N;

/**
 * 异常处理的工具函数。
 */
public class ExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

	/**
	 * 非受检异常（RuntimeException、Error）原样抛出，受检异常包装为RuntimeException后抛出
	 */
	public static void rethrowRuntimeException(Throwable e) {
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		if (e instanceof Error)
			throw (Error) e;
		// The checked exception becomes the cause, so its stack trace is kept.
		throw new RuntimeException(e);
	}

	/**
	 * 抛出以e为原因的国际化异常
	 */
	public static void rethrowRuntimeException(Throwable e, String key, String def, Object[] args) {
		throw new RuntimeException4I18N(key, def, args, e);
	}

	/**
	 * 抛出消息为msg的异常
	 */
	public static void throwRuntimeException(String msg) {
		// msg is both key and default text, so it is shown as-is unless a translation exists under
		// that key.
		throw new RuntimeException4I18N(msg, msg);
	}

	public static void throwRuntimeException(String key, String def) {
		throw new RuntimeException4I18N(key, def);
	}

	public static void throwRuntimeException(String key, String def, Object[] args) {
		throw new RuntimeException4I18N(key, def, args);
	}

	/**
	 * 返回异常链最深处的原因；没有原因时返回e本身，e为null时返回null
	 */
	public static Throwable getExceptionRoot(Throwable e) {
		// Stops after 100 steps or at a throwable that is its own cause, so a longer cycle ends
		// wherever the cap reaches.
		for (int i = 0; i < 100 && e != null && e.getCause() != null && e.getCause() != e; i++) {//防止循环引用
			e = e.getCause();
		}
		return e;
	}

	/**
	 * 把异常记入日志
	 */
	public static void handleException(Throwable e) {
		// A null e logs a null message with no stack trace.
		log.error(e == null ? null : e.getMessage(), e);
	}

	/**
	 * 把msg和当前的调用堆栈记入日志
	 */
	public static void printCurrentStackTrace(String msg) {
		// The Throwable is never thrown; it only captures the current stack for the log.
		log.warn(msg, new Throwable("current stack trace"));
	}
}
