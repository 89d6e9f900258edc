/*
 * Holds one locale per thread, created lazily by the ThreadLocal. getLocale prefers the locale
 * resolved by Spring's LocaleResolver for the request bound to the current thread; outside such a
 * request it uses the value from setLocale, and with none set it uses I18N's default. A value set
 * on a thread stays there until setLocale is called again.
 */
package com.mellavex.util.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.support.RequestContextUtils;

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

	/** 当前语言：处理请求时为请求的localeResolver解析出的语言（即会话的），否则为线程的，未设置时为I18N的默认语言 */
	public Locale getLocale() {
		RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
		// RequestContextHolder returns null or another type outside servlet request handling, and
		// then the thread's own value is used.
		if (attrs instanceof ServletRequestAttributes) {
			HttpServletRequest request = ((ServletRequestAttributes) attrs).getRequest();
			LocaleResolver resolver = RequestContextUtils.getLocaleResolver(request);
			if (resolver != null) {
				// When a resolver exists its answer wins, so setLocale has no effect during such a
				// request.
				return resolver.resolveLocale(request);
			}
		}
		return locale != null ? locale : I18N.getDefaultLocale();
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}
