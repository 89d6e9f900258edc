package com.mellavex.util.i18n;

import java.util.Locale;

/**
 * 当前线程的语言环境
 */
public final class LocaleContext {

	private static final ThreadLocal<LocaleContext> current = new ThreadLocal<LocaleContext>() {
		protected LocaleContext initialValue() {
			return new LocaleContext();
		}
	};

	private Locale locale;

	private LocaleContext() {
	}

	/** 当前线程的语言环境 */
	public static LocaleContext getLocaleContext() {
		return current.get();
	}

	/** 当前语言，未设置时为I18N的默认语言 */
	public Locale getLocale() {
		return locale != null ? locale : I18N.getDefaultLocale();
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
