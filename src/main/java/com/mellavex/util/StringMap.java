/*
 * Stores request-style parameters by string key, where a value is usually a string but may be a
 * string array. Setters store strings; getValue reduces an array to its first item, and the typed
 * getters parse that text through StrFunc with a default. toUrlParams serializes every entry,
 * repeating the key once per array item.
 */
package com.mellavex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 以字符串为键的参数表，值一般是字符串，也可以是字符串数组
 */
public class StringMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 2383190271938472364L;

	public void setValue(String key, String value) {
		put(key, value);
	}

	public void setValue(String key, long value) {
		// Numbers are stored as text so getValue and toUrlParams treat them like any other string
		// value.
		put(key, String.valueOf(value));
	}

	/**
	 * 取值的文本，字符串数组取第一项，不存在时返回null
	 */
	public String getValue(String key) {
		Object v = get(key);
		if (v instanceof String[]) {
			String[] a = (String[]) v;
			// An empty array reads as absent, the same as a missing key.
			return a.length == 0 ? null : a[0];
		}
		return v == null ? null : v.toString();
	}

	public int getInt(String key, int def) {
		return StrFunc.parseInt(getValue(key), def);
	}

	public boolean getBool(String key, boolean def) {
		return StrFunc.parseBoolean(getValue(key), def);
	}

	/**
	 * 复制m中的所有项
	 */
	public void merge(Map<String, ?> m) {
		if (m != null)
			putAll(m);
	}

	/**
	 * 转为url参数：a=1&b=2，值用UTF-8编码，字符串数组每项一对
	 */
	public String toUrlParams() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : entrySet()) {
				Object v = e.getValue();
				// Any object array, not only String[], expands into one pair per item; other
				// values, including null, form a single pair.
				Object[] vs = v instanceof Object[] ? (Object[]) v : new Object[] { v };
				String k = URLEncoder.encode(e.getKey(), "UTF-8");
				for (Object o : vs) {
					if (sb.length() > 0)
						sb.append('&');
					// Order follows HashMap iteration, not insertion; {a:["1","2"], b:"x y"} can
					// give "a=1&a=2&b=x+y", since URLEncoder turns a space into +, and a null
					// value yields "k=".
					sb.append(k).append('=').append(o == null ? "" : URLEncoder.encode(o.toString(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
