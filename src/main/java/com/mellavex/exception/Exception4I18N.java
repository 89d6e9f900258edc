/*
 * Checked exception; the message is resolved once, at construction, from key or def.
 */
package com.mellavex.exception;

import com.mellavex.util.i18n.I18N;

/**
 * 支持国际化的受检异常
 */
public class Exception4I18N extends Exception {

	private static final long serialVersionUID = 1L;

	public Exception4I18N(String key, String def) {
		super(I18N.getString(key, def));
	}
}
