/*
 * Resolves localized text from the properties bundle i18n/messages for three supported locales.
 * Callers pick a locale, or let getString take the current thread's one from LocaleContext;
 * getResourceBundles loads and caches one bundle per locale, putting an empty bundle in place of a
 * missing one. getString looks up the key, falls back to the caller's default, and runs
 * MessageFormat only when arguments are given.
 */
package com.mellavex.util.i18n;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 国际化工具：读取资源包 i18n/messages 中的文本
 */
public final class I18N {

	/** 支持的语言代码 */
	public static final String[] LANGUAGE_CODES = { "zh_CN", "zh_TW", "en" };

	/** 支持的语言名称，与LANGUAGE_CODES顺序一致 */
	public static final String[] LANGUAGE_NAMES = { "简体中文", "繁體中文", "English" };

	private static final String BUNDLE = "i18n/messages";

	/**
	 * Must stay in the same order as LANGUAGE_CODES and LANGUAGE_NAMES; index 0 is the default
	 * locale.
	 */
	private static final Locale[] LOCALES = { Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH };

	/**
	 * Keyed by the exact Locale asked for, so an unsupported locale gets its own cache entry.
	 */
	private static final Map<Locale, ResourceBundle> bundles = new ConcurrentHashMap<Locale, ResourceBundle>();

	private I18N() {
	}

	/** 默认语言：简体中文 */
	public static Locale getDefaultLocale() {
		return LOCALES[0];
	}

	public static Locale[] getSupportLocales() {
		// Returns a copy so callers cannot reorder or replace the shared array.
		return LOCALES.clone();
	}

	/**
	 * 返回l对应的支持的语言，先按完整代码匹配，再按语种匹配（zh→zh_CN，en_US→en），都不支持时返回def
	 */
	public static Locale getSupportLocale(Locale l, Locale def) {
		if (l == null) {
			return def;
		}
		for (Locale s : LOCALES) {
			if (s.toString().equals(l.toString())) {
				return s;
			}
		}
		for (Locale s : LOCALES) {
			// Second pass matches by language only and returns the first hit, so en_US maps to en
			// and zh_HK maps to zh_CN, which comes before zh_TW.
			if (s.getLanguage().equals(l.getLanguage())) {
				return s;
			}
		}
		return def;
	}

	/**
	 * 返回某语言的资源包，没有时返回空的资源包
	 */
	public static ResourceBundle getResourceBundles(Locale locale) {
		if (locale == null) {
			locale = getDefaultLocale();
		}
		ResourceBundle rb = bundles.get(locale);
		if (rb == null) {
			try {
				rb = ResourceBundle.getBundle(BUNDLE, locale,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			}
			catch (MissingResourceException e) {
				rb = new ResourceBundle() {
					protected Object handleGetObject(String key) {
						return null;
					}

					public Enumeration<String> getKeys() {
						return Collections.<String> emptyEnumeration();
					}
				};
			}
			bundles.put(locale, rb);
		}
		return rb;
	}

	public static String getString(String key, String def) {
		return getString(key, def, null, null);
	}

	public static String getString(String key, String def, Object[] args) {
		return getString(key, def, null, args);
	}

	/**
	 * 返回key在locale（为空时取当前线程的语言）下的文本，没有时用def；
	 * args不为空时才用MessageFormat填充{0}等占位符
	 */
	public static String getString(String key, String def, Locale locale, Object[] args) {
		if (locale == null) {
			locale = LocaleContext.getLocaleContext().getLocale();
		}
		String s = def;
		if (key != null && key.length() > 0) {
			ResourceBundle rb = getResourceBundles(locale);
			if (rb.containsKey(key)) {
				s = rb.getString(key);
			}
		}
		// Without args the text is returned raw, so braces and apostrophes in it are kept
		// literally.
		if (args == null || s == null) {
			return s;
		}
		try {
			return new MessageFormat(s, locale).format(args);
		}
		catch (IllegalArgumentException e) {
			return s; // 文本不是合法的MessageFormat格式
		}
	}
}
