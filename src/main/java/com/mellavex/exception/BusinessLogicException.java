/*
 * Unchecked exception whose message is resolved from key, with def as fallback.
 */
package com.mellavex.exception;

/**
 * 业务逻辑异常，提示给用户的简单错误
 */
public class BusinessLogicException extends RuntimeException4I18N {

	private static final long serialVersionUID = 1L;

	public BusinessLogicException(String key, String def) {
		super(key, def);
	}
}
