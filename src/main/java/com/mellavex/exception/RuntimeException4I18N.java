/*
 * Unchecked exception whose message is resolved once, at construction, by I18N from key, def and
 * optional arguments; the shorter constructors pass null for args and cause.
 */
package com.mellavex.exception;

import com.mellavex.util.i18n.I18N;

/**
 * 支持国际化的运行时异常，消息为key在当前语言下的文本，没有时用def
 */
public class RuntimeException4I18N extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuntimeException4I18N(String key, String def) {
		this(key, def, null, null);
	}

	public RuntimeException4I18N(String key, String def, Object[] args) {
		this(key, def, args, null);
	}

	public RuntimeException4I18N(String key, String def, Object[] args, Throwable cause) {
		super(I18N.getString(key, def, args), cause);
	}
}
