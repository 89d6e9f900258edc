/*
 * Localized unchecked exception; the message comes from key, or from def when missing.
 */
package com.mellavex.exception;

/**
 * 未登录
 */
public class NoLoginedException extends RuntimeException4I18N {

	private static final long serialVersionUID = 1L;

	public NoLoginedException(String key, String def) {
		super(key, def);
	}
}
