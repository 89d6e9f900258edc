/*
 * Localized unchecked exception built the same way as its siblings, from key and default text.
 */
package com.mellavex.exception;

/**
 * 数据校验失败
 */
public class ValidationException extends RuntimeException4I18N {

	private static final long serialVersionUID = 1L;

	public ValidationException(String key, String def) {
		super(key, def);
	}
}
