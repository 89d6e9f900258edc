/*
 * Localized unchecked exception carrying only a key and a default message text.
 */
package com.mellavex.exception;

/**
 * 没有权限
 */
public class PermissionDenyException extends RuntimeException4I18N {

	private static final long serialVersionUID = 1L;

	public PermissionDenyException(String key, String def) {
		super(key, def);
	}
}
